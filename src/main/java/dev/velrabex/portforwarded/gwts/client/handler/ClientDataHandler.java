/*
 * Netty inbound handler for stream frames. DATA payloads are forwarded to the local connection for
 * their stream id, and CLOSE_STREAM closes that connection.
 */
package dev.velrabex.portforwarded.gwts.client.handler;

import dev.velrabex.portforwarded.gwts.client.internal.ClientState;
import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsFrame;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsMessageType;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ClientDataHandler extends ChannelInboundHandlerAdapter {

    private final ClientState state;
    private final ClientLogger logger;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (!(msg instanceof GwtsFrame frame)) {
            ReferenceCountUtil.release(msg);
            return;
        }
        try {
            if (frame.messageType() == GwtsMessageType.DATA) {
                logger.debug("DATA received stream {} bytes {}", frame.streamId(), frame.payload().readableBytes());
                // forwardToLocal takes its own reference, so releasing the frame's payload below
                // keeps the bytes alive for the local write.
                state.forwardToLocal(frame.streamId(), frame.payload());
            } else if (frame.messageType() == GwtsMessageType.CLOSE_STREAM) {
                logger.debug("CLOSE_STREAM received stream {}", frame.streamId());
                state.closeLocal(frame.streamId());
            }
        } finally {
            // Frames of any other type end here: their payload is released and nothing is passed
            // on.
            frame.payload().release();
        }
    }
}
