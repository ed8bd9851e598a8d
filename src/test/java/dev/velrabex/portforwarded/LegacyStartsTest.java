/*
 * Starts the older Bukkit and Fabric entry points and the older Common tunnel code against a local
 * SSH server and an echo server, then checks the overview they log. The working folder gets a
 * server.properties naming the echo server's port. Each start gets a config.yml with main rule 0
 * and one malformed extra rule, and is expected to report one working tunnel plus one error line
 * for that rule.
 */
package dev.velrabex.portforwarded;

import static dev.velrabex.TestNetwork.roundTrip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velrabex.LogLines;
import dev.velrabex.TestNetwork;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ServeoServer;

/** The older version's starts, called as the launcher calls them, with forwarding rules in their config. */
class LegacyStartsTest {

    private static SshServer serveo;
    private static ServerSocket game;

    @BeforeAll
    static void start() throws IOException {
        serveo = ServeoServer.start(0);
        game = TestNetwork.echoServer();
        // Written in the working folder; the overview is expected to name this port as the
        // internal one.
        Files.writeString(Path.of("server.properties"), "server-port=" + game.getLocalPort() + "\n");
        System.setProperty("serveo.host", "localhost");
        System.setProperty("serveo.port", String.valueOf(serveo.getPort()));
    }

    @AfterAll
    static void stop() throws IOException {
        serveo.stop();
        game.close();
    }

    private static void writeRules(String folder, String additionalRule) throws IOException {
        Files.createDirectories(Path.of(folder));
        // The extra rule sits quoted in a one-item YAML flow list, so any text can be tried as a
        // rule.
        Files.writeString(Path.of(folder, "config.yml"),
                "mainForwardingRule: 0\nadditionalForwardingRules: [\"" + additionalRule + "\"]\n");
    }

    private static void assertOverview(LogLines log, String version, String errorLine) throws Exception {
        // Checked at once, without waiting, so the completion line must already be logged when the
        // start returns.
        assertTrue(log.text().contains(version + " version - Tunneling process completed in "), log.text());
        // " +" allows padding spaces before the escaped "|", and group 1 captures the public port
        // that the round trip then uses.
        String port = log.await("• External: random → Internal: " + game.getLocalPort() + " +\\| Tunnel: serveo.net:(\\d+)");
        assertEquals("to the game", roundTrip(Integer.parseInt(port), "to the game"));
        assertTrue(log.text().contains(errorLine), log.text());
    }

    @Test
    void bukkitPlugin() throws Exception {
        writeRules("plugins/PortForwarded", "bad");
        LogLines log = LogLines.of("PortForwarded");
        new dev.velrabex.portforwarded_bukkit.PortForwarded().onEnable();
        assertOverview(log, "Bukkit", "• ERROR: Invalid format: bad - Incorrect format");
    }

    @Test
    void fabricServerMod() throws Exception {
        writeRules("mods/PortForwarded", "x:1");
        LogLines log = LogLines.ofStandardError();
        new dev.velrabex.portforwarded_fabric.PortForwarded().onInitializeServer();
        // Fires SERVER_STARTED through its registered listeners with a new MinecraftServer, as a
        // running server would after onInitializeServer.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(new MinecraftServer());
        assertOverview(log, "Fabric", "• ERROR: Invalid format: x:1 - Invalid port numbers");
    }

    @Test
    void unreachableServeoGivesAnErrorLine() throws IOException {
        List<String> logged = new ArrayList<>();
        // Points the older code at a port where nothing listens; the finally block restores the
        // real port so later tests still reach the SSH server.
        System.setProperty("serveo.port", String.valueOf(TestNetwork.freePort()));
        try {
            // Only info lines are kept: the failure is expected in the first of them, so warn and
            // error output are dropped.
            new Common("Test", new AbstractLogger() {
                @Override
                public void info(String message) {
                    logged.add(message);
                }

                @Override
                public void warn(String message) {
                }

                @Override
                public void error(String message) {
                }
            }).processTunnels(List.of("0:25565"));
        } finally {
            System.setProperty("serveo.port", String.valueOf(serveo.getPort()));
        }
        assertTrue(logged.get(0).contains("• ERROR: Failed to tunnel 0:25565 - Failed to establish tunnel: Failed to connect to Serveo"),
                logged.get(0));
    }
}
