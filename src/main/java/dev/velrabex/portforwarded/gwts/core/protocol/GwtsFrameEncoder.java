/*
 * Serializes a frame as a type byte, varint stream id, varint length and payload, then releases
 * the payload, so a frame's payload is given up once it is encoded.
 */
package dev.velrabex.portforwarded.gwts.core.protocol;

import dev.velrabex.portforwarded.gwts.core.util.VarInts;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class GwtsFrameEncoder extends MessageToByteEncoder<GwtsFrame> {

    @Override
    protected void encode(final ChannelHandlerContext ctx, final GwtsFrame msg, final ByteBuf out) {
        out.writeByte(msg.messageType().id());
        VarInts.writeVarInt(out, msg.streamId());
        final int length = msg.payload().readableBytes();
        VarInts.writeVarInt(out, length);
        // The absolute-index copy leaves the payload's reader index unchanged.
        out.writeBytes(msg.payload(), msg.payload().readerIndex(), length);
        msg.payload().release();
    }
}
