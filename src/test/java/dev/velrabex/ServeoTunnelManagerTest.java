/*
 * Runs the Serveo tunnel manager and connection against a local SSH server from ServeoServer and
 * an echo server. The tests check that tunnels relay bytes, report their addresses and types, and
 * fail cleanly when the server is unreachable or refuses a forward. Both servers are started once
 * on random ports and shared by every test, and the serveo.host and serveo.port system properties
 * carry the SSH server's address.
 */
package dev.velrabex;

import static dev.velrabex.TestNetwork.roundTrip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ServeoServer;

class ServeoTunnelManagerTest {

    private static SshServer serveo;
    private static ServerSocket echo;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getPort.
        serveo = ServeoServer.start(0);
        echo = TestNetwork.echoServer();
        System.setProperty("serveo.host", "localhost");
        System.setProperty("serveo.port", String.valueOf(serveo.getPort()));
    }

    @AfterAll
    static void stop() throws IOException {
        serveo.stop();
        echo.close();
    }

    @Test
    void tcpTunnelOnARandomPortRelaysBytesUntilClosed() throws Exception {
        ServeoTunnelManager manager = new ServeoTunnelManager();
        ServeoTunnel tunnel = manager.createTunnel(new ServeoConfig.Builder(echo.getLocalPort()).build());

        assertEquals(ServeoTunnel.TunnelType.TCP, tunnel.getType());
        // The public address names serveo.net even though the connection goes to localhost; the
        // round trip uses only the port.
        assertEquals("serveo.net:" + tunnel.getPublicTcpPort(), tunnel.getPublicTcpAddress());
        assertEquals("through serveo", roundTrip(tunnel.getPublicTcpPort(), "through serveo"));
        // Connecting must record the host key in the user's real known_hosts file, in the
        // bracketed [host]:port form used for a non-default port.
        assertTrue(Files.readString(Path.of(System.getProperty("user.home"), ".ssh/known_hosts")).contains("[localhost]:" + serveo.getPort()));
        assertEquals(1, manager.getActiveTunnelCount());
        manager.closeAllTunnels();
        assertEquals(0, manager.getActiveTunnelCount());
    }

    @Test
    void createTunnelsOpensEachConfigIncludingAGivenRemotePort() throws Exception {
        // This port was free a moment ago. The second config asks for it as the remote port, while
        // the first leaves the choice to the server.
        int givenPort = TestNetwork.freePort();
        ServeoTunnelManager manager = new ServeoTunnelManager();
        List<ServeoTunnel> tunnels = manager.createTunnels(List.of(
                new ServeoConfig.Builder(echo.getLocalPort()).build(),
                new ServeoConfig.Builder(echo.getLocalPort()).remotePort(givenPort).build()));

        assertEquals(givenPort, tunnels.get(1).getPublicTcpPort());
        for (ServeoTunnel tunnel : tunnels) {
            // Each tunnel echoes its own address text, so a mix-up between the two ports would
            // show as a mismatch.
            assertEquals(tunnel.getPublicTcpAddress(), roundTrip(tunnel.getPublicTcpPort(), tunnel.getPublicTcpAddress()));
        }
        manager.closeAllTunnels();
    }

    @Test
    void subdomainGivesAnHttpTunnel() throws Exception {
        ServeoTunnelManager manager = new ServeoTunnelManager();
        ServeoTunnel tunnel = manager.createTunnel(new ServeoConfig.Builder(echo.getLocalPort()).subdomain("mygame").build());

        assertEquals(ServeoTunnel.TunnelType.HTTP, tunnel.getType());
        assertEquals("https://mygame.serveo.net", tunnel.getPublicUrl());
        // An HTTP tunnel still exposes a TCP port, so bytes are checked the same way.
        assertEquals("through mygame", roundTrip(tunnel.getPublicTcpPort(), "through mygame"));
        manager.closeAllTunnels();
    }

    @Test
    void unreachableServerGivesAFailure() throws IOException {
        // sshPort points the connection at a freshly freed port where nothing listens, so connect
        // is expected to return a failure result instead of throwing.
        ServeoConnection connection = new ServeoConnection(
                new ServeoConfig.Builder(echo.getLocalPort()).sshPort(TestNetwork.freePort()).build());

        ServeoConnectionResult result = connection.connect();
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorMessage().startsWith("Failed to connect to Serveo"), result.getErrorMessage());
        // With no tunnel established, asking for one throws ServeoException.
        assertThrows(ServeoException.class, connection::getTunnel);
    }

    @Test
    void rejectedForwardingGivesAFailureAndDisconnects() throws IOException {
        // Keeping this socket bound holds the port, so a forward from it is refused; the
        // connection is then expected to be closed.
        try (ServerSocket taken = new ServerSocket(0)) {
            ServeoConnection connection = new ServeoConnection(
                    new ServeoConfig.Builder(echo.getLocalPort()).remotePort(taken.getLocalPort()).build());

            assertFalse(connection.connect().isSuccess());
            assertFalse(connection.isConnected());
        }
    }
}
