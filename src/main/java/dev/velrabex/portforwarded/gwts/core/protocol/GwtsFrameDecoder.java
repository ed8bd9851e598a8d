/*
 * Splits inbound bytes into frames. When a header varint or the payload is incomplete, it rewinds
 * to the mark and waits; an unknown type or out-of-range length closes the channel.
 */
package dev.velrabex.portforwarded.gwts.core.protocol;

import dev.velrabex.portforwarded.gwts.core.util.VarInts;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class GwtsFrameDecoder extends ByteToMessageDecoder {

    /**
     * 2 MiB (2097152 bytes).
     */
    private static final int MAX_FRAME_LENGTH = 2 * 1024 * 1024;

    @Override
    protected void decode(final ChannelHandlerContext ctx, final ByteBuf in, final List<Object> out) {
        if (!in.isReadable()) {
            return;
        }

        in.markReaderIndex();
        final byte typeId = in.readByte();
        final GwtsMessageType type = GwtsMessageType.from(typeId);
        if (type == null) {
            ctx.close();
            return;
        }

        final int streamId = VarInts.readVarInt(in);
        if (streamId == Integer.MIN_VALUE) {
            in.resetReaderIndex();
            return;
        }

        final int length = VarInts.readVarInt(in);
        if (length == Integer.MIN_VALUE) {
            in.resetReaderIndex();
            return;
        }

        if (length < 0 || length > MAX_FRAME_LENGTH) {
            in.skipBytes(in.readableBytes());
            ctx.close();
            return;
        }

        // Example: bytes 04 01 03 then two payload bytes give length 3 with 2 readable, so it
        // rewinds and waits.
        if (in.readableBytes() < length) {
            in.resetReaderIndex();
            return;
        }

        // The retained slice shares the cumulation's memory and holds its own reference, so it
        // outlives the discarded input bytes.
        final ByteBuf payload = in.readRetainedSlice(length);
        out.add(new GwtsFrame(type, streamId, payload));
    }
}
