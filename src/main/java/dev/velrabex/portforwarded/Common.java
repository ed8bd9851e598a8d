/*
 * Opens one Serveo TCP tunnel for each "external:internal" port rule, each on its own virtual
 * thread, then waits for them all and logs a single report. Per-rule results, successes and errors
 * alike, are collected into a shared list that the threads lock before adding to. The logger given
 * to the constructor is stored in a static field, so getLogger returns the logger passed to the
 * most recently built instance.
 */
package dev.velrabex.portforwarded;

import dev.velrabex.ServeoConfig;
import dev.velrabex.ServeoConnection;
import dev.velrabex.ServeoException;
import dev.velrabex.ServeoTunnel;

import java.util.ArrayList;
import java.util.List;

public class Common {

    /**
     * Static, so it is shared across instances, and each constructor call replaces it for every
     * holder of a Common.
     */
    private static AbstractLogger logger;
    private final String platformName;

    public Common(String platformName, AbstractLogger logger) {
        this.platformName = platformName;
        Common.logger = logger;
    }

    public void processTunnels(List<String> tunnelDefinitions) {
        long startTime = System.currentTimeMillis();
        StringBuilder output = new StringBuilder();

        output.append("\n__________________________________________________________\n\n");
        output.append(getAsciiArt()).append(" \n\n");

        List<String> tunnelOverview = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();

        for (String definition : tunnelDefinitions) {
            // A rule such as "25565:25565" splits into two parts; "25565" or "1:2:3" gives another
            // count and is reported as an incorrect format without starting a thread.
            String[] parts = definition.split(":");
            if (parts.length == 2) {
                Thread thread = Thread.ofVirtual().start(() -> {
                    try {
                        // Parsing runs inside the thread, so a non-numeric rule like "abc:25565"
                        // becomes an error line instead of an exception thrown to the caller.
                        int external = Integer.parseInt(parts[0].trim());
                        int internal = Integer.parseInt(parts[1].trim());

                        ServeoConfig config = new ServeoConfig.Builder(internal)
                                .remotePort(external)
                                .localHost("localhost")
                                .usePort443(false)
                                .build();

                        ServeoConnection connection = new ServeoConnection(config);
                        ServeoTunnel tunnel = connection.getTunnel();

                        // Threads add to a plain ArrayList at the same time, so each add inside a
                        // thread holds the list's lock; entries appear in completion order, not
                        // rule order.
                        synchronized (tunnelOverview) {
                            tunnelOverview.add(String.format("• External: %-6s → Internal: %-6d | Tunnel: %s",
                                    (external == 0 ? "random" : external), internal, tunnel.getPublicTcpAddress()));
                        }
                    } catch (NumberFormatException e) {
                        synchronized (tunnelOverview) {
                            tunnelOverview.add("• ERROR: Invalid format: " + definition + " - " + "Invalid port numbers");
                        }
                    } catch (ServeoException e) {
                        synchronized (tunnelOverview) {
                            tunnelOverview.add("• ERROR: Failed to tunnel " + definition + " - " + e.getMessage());
                        }
                    }
                });
                threads.add(thread);
            } else {
                tunnelOverview.add("• ERROR: Invalid format: " + definition + " - " + "Incorrect format");
            }
        }

        // Joining every thread before building the report ensures each started tunnel has added
        // its entry and makes the duration cover the slowest setup.
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // With the interrupt flag restored, later join calls throw at once, so the report
                // can be logged before every tunnel has finished.
                Thread.currentThread().interrupt();
                logger.error("Thread interrupted: " + e.getMessage());
            }
        }

        long endTime = System.currentTimeMillis();
        // Wall-clock time from the start of processing through the last join, in milliseconds.
        long duration = endTime - startTime;

        output.append(platformName).append(" version - Tunneling process completed in ").append(duration).append(" ms.\n\n");

        output.append("Overview:\n");
        output.append("\n");
        for (String entry : tunnelOverview) {
            output.append(entry).append("\n");
        }
        output.append("\n__________________________________________________________");

        logger.info(output.toString());
    }

    /**
     * Fixed banner placed at the top of each report.
     */
    private String getAsciiArt() {
        return " ____            _\n" +
                "|  _ \\ ___  _ __| |_\n" +
                "| |_) / _ \\| '__| __|\n" +
                "|  __/ (_) | |  | |_\n" +
                "|_|   \\___/|_|   \\__|\n" +
                " _____                                _          _\n" +
                "|  ___|__  _ ____      ____ _ _ __ __| | ___  __| |\n" +
                "| |_ / _ \\| '__\\ \\ /\\ / / _` | '__/ _` |/ _ \\/ _` |\n" +
                "|  _| (_) | |   \\ V  V / (_| | | | (_| |  __/ (_| |\n" +
                "|_|  \\___/|_|    \\_/\\_/ \\__,_|_|  \\__,_|\\___|\\__,_|\n\n\n";
    }

    /**
     * Returns null until some Common has been constructed.
     */
    public static AbstractLogger getLogger() {
        return logger;
    }
}
