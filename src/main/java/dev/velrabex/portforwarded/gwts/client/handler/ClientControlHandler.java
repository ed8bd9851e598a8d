/*
 * Netty inbound handler for control frames on the connection to the tunnel server, turning each
 * decoded frame into a call on the shared client state. Activation hands the channel to that
 * state, and losing the channel reports a failure there. Tunnel creation, new connections, tunnel
 * close and status queries go to the state. Heartbeats are answered directly with an empty
 * heartbeat, and any other frame type is passed on to the next handler in the pipeline.
 */
package dev.velrabex.portforwarded.gwts.client.handler;

import dev.velrabex.portforwarded.gwts.client.internal.ClientState;
import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsFrame;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsMessageType;
import dev.velrabex.portforwarded.gwts.core.util.VarInts;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ClientControlHandler extends ChannelInboundHandlerAdapter {

    private final ClientState state;
    private final ClientLogger logger;

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        state.attachServerChannel(ctx.channel());
        ctx.fireChannelActive();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        state.handleFailure(new IllegalStateException("connection lost"));
        ctx.fireChannelInactive();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Anything that is not a decoded frame is released and dropped here rather than passed
        // along.
        if (!(msg instanceof GwtsFrame frame)) {
            ReferenceCountUtil.release(msg);
            return;
        }
        try {
            if (frame.messageType() == GwtsMessageType.TUNNEL_CREATED) {
                handleTunnelCreated(frame);
            } else if (frame.messageType() == GwtsMessageType.NEW_CONNECTION) {
                handleNewConnection(frame);
            } else if (frame.messageType() == GwtsMessageType.CLOSE_TUNNEL) {
                logger.debug("CLOSE_TUNNEL received");
                state.handleCloseTunnel();
            } else if (frame.messageType() == GwtsMessageType.HEARTBEAT) {
                ctx.writeAndFlush(new GwtsFrame(GwtsMessageType.HEARTBEAT, 0, ctx.alloc().buffer(0)));
            } else if (frame.messageType() == GwtsMessageType.STATUS_QUERY) {
                state.handleStatusQuery(frame.streamId());
            } else {
                // The extra reference is for the next handler, because the finally block below
                // always drops this handler's own reference.
                frame.payload().retain();
                ctx.fireChannelRead(frame);
            }
        } finally {
            frame.payload().release();
        }
    }

    private void handleTunnelCreated(GwtsFrame frame) {
        // Subdomain and hostname are read in this order from the same payload, each consuming its
        // length prefix and bytes.
        String subdomain = readString(frame.payload());
        String hostname = readString(frame.payload());
        logger.debug("TUNNEL_CREATED subdomain={} hostname={}", subdomain, hostname);
        state.handleTunnelCreated(subdomain, hostname);
    }

    private void handleNewConnection(GwtsFrame frame) {
        logger.debug("NEW_CONNECTION streamId={}", frame.streamId());
        // retain gives the state its own reference to the first bytes of the stream, which it must
        // write or release; the frame's reference is still released by channelRead.
        state.handleNewConnection(frame.streamId(), frame.payload().retain());
    }

    /**
     * Reads a varint byte length followed by that many UTF-8 bytes. A length outside 0 to 1024, or
     * one longer than the bytes left, yields an empty string; for example, length 5 with 3
     * readable bytes returns an empty string.
     */
    private String readString(ByteBuf buf) {
        int len = VarInts.readVarInt(buf);
        if (len == Integer.MIN_VALUE || len < 0 || len > 1024) return "";
        if (buf.readableBytes() < len) return "";
        return buf.readCharSequence(len, StandardCharsets.UTF_8).toString();
    }
}
