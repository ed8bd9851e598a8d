/*
 * Carries one protocol frame (message type, stream id and payload) between the decoder, which
 * builds it, and the encoder, which writes and releases the payload.
 */
package dev.velrabex.portforwarded.gwts.core.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public final class GwtsFrame {
    private final GwtsMessageType messageType;
    private final int streamId;
    private final ByteBuf payload;

    public GwtsFrame(final GwtsMessageType messageType, final int streamId, final ByteBuf payload) {
        this.messageType = messageType;
        this.streamId = streamId;
        // A null payload becomes the empty buffer, so readableBytes and release need no null
        // check.
        this.payload = payload == null ? Unpooled.EMPTY_BUFFER : payload;
    }

    public GwtsMessageType messageType() {
        return this.messageType;
    }

    public int streamId() {
        return this.streamId;
    }

    public ByteBuf payload() {
        return this.payload;
    }
}
