/*
 * Runs the client end to end over loopback sockets against the standin TunnelServer, with a local
 * echo server as the forwarded port. The test connects, opens a tunnel, relays two public
 * connections through it and closes it, while recording every tunnel state the client reports.
 */
package dev.velrabex.portforwarded.gwts.client;

import static dev.velrabex.TestNetwork.roundTrip;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.velrabex.TestNetwork;
import dev.velrabex.portforwarded.gwts.client.events.TunnelState;

import io.netty.channel.Channel;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import standin.TunnelServer;

class PortForwardedClientTest {

    @Test
    void eachPublicConnectionIsRelayedToTheLocalPort() throws Exception {
        // Port 0 lets the OS pick a free port; TunnelServer.port reads the real one back for the
        // config.
        Channel server = TunnelServer.start(0);
        try (ServerSocket echo = TestNetwork.echoServer()) {
            PortForwardedClient client = PortForwardedClient.create(
                    PortForwardedClientConfig.defaults("localhost", TunnelServer.port(server), "127.0.0.1", echo.getLocalPort()));
            List<TunnelState> states = new CopyOnWriteArrayList<>();
            // A thread-safe list, since tunnel events are recorded from whichever thread fires
            // them.
            client.addTunnelListener(event -> states.add(event.getState()));

            client.connect().get(10, SECONDS);
            Tunnel tunnel = client.openTunnel().get(10, SECONDS);
            // The hostname has the form "localhost:<port>", so "localhost:41234" yields 41234.
            int publicPort = Integer.parseInt(tunnel.hostname().substring("localhost:".length()));
            // Both connections are open before either sends. Answering the second first checks
            // that each stream's bytes reach only its own socket.
            try (Socket first = new Socket("localhost", publicPort); Socket second = new Socket("localhost", publicPort)) {
                assertEquals("second stream", roundTrip(second, "second stream"));
                assertEquals("first stream", roundTrip(first, "first stream"));
            }

            client.closeTunnel().get(10, SECONDS);
            // Exactly two states are expected, in order, with nothing else reported between
            // opening and closing the tunnel.
            assertEquals(List.of(TunnelState.ACTIVE, TunnelState.CLOSING), states);
            client.shutdown().get(10, SECONDS);
        } finally {
            server.close();
        }
    }
}
