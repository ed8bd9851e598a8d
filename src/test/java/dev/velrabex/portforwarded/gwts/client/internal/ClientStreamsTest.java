/*
 * Tests the client's stream plumbing in both directions. One test hands a new stream's first bytes
 * to ClientState and reads them on a real local ServerSocket. The other pushes bytes read from the
 * local side through LocalToServerRelay into an encoder and checks the buffer is released after
 * sending. ClientState needs a server channel attached before it is given a new connection.
 */
package dev.velrabex.portforwarded.gwts.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velrabex.portforwarded.common.log.ClientLoggerFactory;
import dev.velrabex.portforwarded.fabric.FabricLoggerAdapter;
import dev.velrabex.portforwarded.gwts.client.PortForwardedClientConfig;
import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsFrameEncoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ClientStreamsTest {

    private final ClientLogger logger = ClientLoggerFactory.fromAbstractLogger(new FabricLoggerAdapter());

    @Test
    void aNewConnectionsFirstBytesReachTheLocalServer() throws Exception {
        // ClientState dials the local server on this group, so it must be a real NIO loop; it is
        // shut down in finally so its thread does not outlive the test.
        EventLoopGroup group = new NioEventLoopGroup(1);
        try (ServerSocket local = new ServerSocket(0)) {
            ClientState state = new ClientState(PortForwardedClientConfig.defaults("localhost", 7000, "127.0.0.1", local.getLocalPort()),
                    group, logger, event -> { });
            // An empty embedded channel takes the place of the server connection that
            // handleNewConnection works against.
            state.attachServerChannel(new EmbeddedChannel());
            // Stream 1 arrives with "hello" as its first bytes, which must be written to the local
            // server once the dial succeeds.
            state.handleNewConnection(1, Unpooled.copiedBuffer("hello", StandardCharsets.UTF_8));
            try (Socket accepted = local.accept()) {
                // A ten-second timeout makes a lost write fail the test instead of blocking
                // forever.
                accepted.setSoTimeout(10_000);
                // readNBytes blocks until five bytes or end of stream, so a short read shows up as
                // a mismatched string.
                assertEquals("hello", new String(accepted.getInputStream().readNBytes(5), StandardCharsets.UTF_8));
            }
        } finally {
            group.shutdownGracefully();
        }
    }

    @Test
    void bytesReadFromTheLocalServerAreReleasedOnceSent() {
        EmbeddedChannel server = new EmbeddedChannel(new GwtsFrameEncoder());
        // The relay forwards reads on the local channel to the server channel as stream 1, and the
        // encoder turns them into bytes.
        EmbeddedChannel local = new EmbeddedChannel(new LocalToServerRelay(server, 1, logger));
        ByteBuf read = Unpooled.copiedBuffer("abc", StandardCharsets.UTF_8);

        local.writeInbound(read);

        // The encoded frame starts with its header, so only the end of the output is the payload.
        assertTrue(((ByteBuf) server.readOutbound()).toString(StandardCharsets.UTF_8).endsWith("abc"));
        // A count of 0 shows the buffer read from the local side was released after being encoded,
        // not leaked.
        assertEquals(0, read.refCnt());
    }
}
