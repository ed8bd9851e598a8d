/*
 * Opens an SSH session to the configured host with JSch, requests a remote port forward back to
 * the local host and port, and describes the outcome as a ServeoTunnel. connect does the work and
 * stores the session in a field shared by isConnected, disconnect, getRawSession and the
 * keep-alive thread; each call to connect or getTunnel replaces it. After a successful connect, a
 * daemon thread pings the server until disconnect is called or a ping fails.
 */
package dev.velrabex;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public class ServeoConnection {
    private final ServeoConfig config;
    private Session session;
    private ChannelExec channel;
    private ServeoTunnel tunnel;
    private Thread connectionThread;
    private boolean keepAlive = true;

    public ServeoConnection(ServeoConfig config) {
        this.config = config;
    }

    /**
     * Returns a failure result instead of throwing JSch, I/O or interrupt errors, and disconnects
     * any session already opened so none is left running.
     */
    public ServeoConnectionResult connect() {
        try {
            // Initialize JSch
            JSch jsch = new JSch();
            File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
            knownHosts.getParentFile().mkdirs();
            knownHosts.createNewFile();
            jsch.setKnownHosts(knownHosts.getPath());
            session = jsch.getSession(config.getSshUser(), config.getHost(),
                    config.isUsePort443() ? 443 : config.getSshPort());
            // Keys for non-default ports are stored under the bracketed form, so port 443 on
            // serveo.net is looked up as [serveo.net]:443 while port 22 uses the bare host name.
            String knownHost = session.getPort() == 22 ? session.getHost() : "[" + session.getHost() + "]:" + session.getPort();
            // Strict checking is switched off only when no key is stored yet for this host,
            // letting the first connection through; once a key exists, a mismatching server key
            // makes connect fail.
            session.setConfig("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(knownHost, null).length == 0 ? "no" : "yes");
            session.connect(10000);

            String localHost = config.getLocalHost();
            int localPort = config.getLocalPort();
            int assignedPort = config.getRemotePort();

            // The forward is bound to the custom domain if one is set, else to the subdomain, else
            // to no bind name; the same precedence picks the public addresses below.
            if (config.getCustomDomain() != null && !config.getCustomDomain().isEmpty()) {
                session.setPortForwardingR(
                        config.getCustomDomain(),
                        config.getRemotePort(),
                        localHost,
                        localPort
                );
            } else if (config.getSubdomain() != null && !config.getSubdomain().isEmpty()) {
                session.setPortForwardingR(
                        config.getSubdomain(),
                        config.getRemotePort(),
                        localHost,
                        localPort
                );
            } else {
                session.setPortForwardingR(
                        config.getRemotePort(),
                        localHost,
                        localPort
                );
            }

            // With a remote port of zero the server picks the port, so the number reported in the
            // tunnel has to be read back from the session.
            if (config.getRemotePort() == 0) {
                assignedPort = getAssignedPort(session);
            }

            ChannelExec exec = (ChannelExec) session.openChannel("exec");
            exec.setCommand("echo $SSH_CONNECTION");
            ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
            exec.setOutputStream(responseStream);
            exec.connect();

            while (exec.isConnected()) {
                Thread.sleep(100);
            }

            // Create the tunnel object
            String publicUrl = null;
            String publicTcpAddress = null;

            if (config.getCustomDomain() != null && !config.getCustomDomain().isEmpty()) {
                publicUrl = "https://" + config.getCustomDomain();
                publicTcpAddress = config.getCustomDomain() + ":" + assignedPort;
            } else if (config.getSubdomain() != null && !config.getSubdomain().isEmpty()) {
                publicUrl = "https://" + config.getSubdomain() + ".serveo.net";
                publicTcpAddress = config.getSubdomain() + ".serveo.net:" + assignedPort;
            } else {
                publicTcpAddress = "serveo.net:" + assignedPort;
            }
            ServeoTunnel.TunnelType tunnelType = publicUrl != null ? ServeoTunnel.TunnelType.HTTP : ServeoTunnel.TunnelType.TCP;
            tunnel = new ServeoTunnel(publicUrl, publicTcpAddress, assignedPort, tunnelType);
            startKeepAliveThread();

            return ServeoConnectionResult.success(tunnel);
        } catch (JSchException | InterruptedException | IOException e) {
            if (session != null && session.isConnected()) {
                session.disconnect();
            }
            return ServeoConnectionResult.failure(e,
                    "Failed to connect to Serveo: " + e.getMessage());
        }
    }

    /**
     * The thread sleeps 30 seconds between keep-alive messages; if sending fails or disconnect
     * interrupts the sleep, it closes the session and stops. As a daemon it does not keep the JVM
     * alive.
     */
    private void startKeepAliveThread() {
        connectionThread = new Thread(() -> {
            try {
                while (keepAlive && session != null && session.isConnected()) {
                    try {
                        Thread.sleep(30000); // Send keepalive every 30 seconds
                        session.sendKeepAliveMsg();
                    } catch (Exception e) {
                        if (session != null && session.isConnected()) {
                            session.disconnect();
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // Ignored
            }
        });
        connectionThread.setDaemon(true);
        connectionThread.start();
    }

    public boolean isConnected() {
        return session != null && session.isConnected();
    }

    /**
     * Clearing keepAlive and interrupting the sleeping thread stop the keep-alive loop; the
     * session is then closed if it is still open.
     */
    public void disconnect() {
        keepAlive = false;
        if (connectionThread != null) {
            connectionThread.interrupt();
        }
        if (channel != null && channel.isConnected()) {
            channel.disconnect();
        }
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
    }

    /**
     * Opens a new connection on every call and turns a failure result into a ServeoException
     * carrying the original error as its cause.
     */
    public ServeoTunnel getTunnel() throws ServeoException {
        ServeoConnectionResult result = connect();
        if (result.isSuccess()) {
            return result.getTunnel();
        }
        throw new ServeoException("Failed to establish tunnel: " + result.getErrorMessage(),
                result.getError());
    }

    /**
     * Runs getTunnel on the common fork-join pool; the checked ServeoException travels as the
     * cause of the unchecked nested CompletionException, so the future completes exceptionally.
     */
    public CompletableFuture<ServeoTunnel> getTunnelAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return getTunnel();
            } catch (ServeoException e) {
                throw new CompletionException(e);
            }
        });
    }
    public Session getRawSession() {
        return session;
    }

    /**
     * Takes the text before the first colon of the last forwarding entry, for example 8080 from
     * 8080:localhost:3000, and otherwise tries each entry in order. If none parses, it runs a
     * netstat listing on the server, waits for it and returns 0; any exception also gives 0.
     */
    private int getAssignedPort(Session session) {
        try {
            String[] portForwardings = session.getPortForwardingR();
            if (portForwardings != null && portForwardings.length > 0) {
                String mostRecentForwarding = portForwardings[portForwardings.length - 1];
                String[] parts = mostRecentForwarding.trim().split(":");
                if (parts.length >= 1) {
                    try {
                        return Integer.parseInt(parts[0]);
                    } catch (NumberFormatException e) {
                        // Continue to other parsing methods
                    }
                }
                for (String forwarding : portForwardings) {
                    String[] fwdParts = forwarding.trim().split(":");
                    if (fwdParts.length >= 1) {
                        try {
                            return Integer.parseInt(fwdParts[0]);
                        } catch (NumberFormatException e) {
                            // Try next forwarding
                        }
                    }
                }
            }
            ChannelExec exec = (ChannelExec) session.openChannel("exec");
            exec.setCommand("netstat -tln | grep LISTEN");
            ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
            exec.setOutputStream(responseStream);
            exec.connect();

            // Wait for command to complete
            while (exec.isConnected()) {
                Thread.sleep(100);
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * Unchecked wrapper that lets getTunnelAsync throw from inside a supplier; it is this nested
     * class, not the java.util.concurrent one.
     */
    public static class CompletionException extends RuntimeException {
        public CompletionException(Throwable cause) {
            super(cause);
        }
    }


}
