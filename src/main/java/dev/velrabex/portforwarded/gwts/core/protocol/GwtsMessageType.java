/*
 * Maps each frame kind to its one-byte wire id; the decoder looks up incoming ids and the encoder
 * writes id().
 */
package dev.velrabex.portforwarded.gwts.core.protocol;

/**
 * Lightweight binary protocol message types.
 * Each message: [byte type][varint stream_id][varint payload_len][payload bytes]
 */
public enum GwtsMessageType {
    OPEN_TUNNEL((byte) 0x01),
    TUNNEL_CREATED((byte) 0x02),
    NEW_CONNECTION((byte) 0x03),
    DATA((byte) 0x04),
    CLOSE_STREAM((byte) 0x05),
    CLOSE_TUNNEL((byte) 0x06),
    HEARTBEAT((byte) 0x07),
    STATUS_QUERY((byte) 0x08),
    STATUS_RESPONSE((byte) 0x09);

    private final byte id;

    GwtsMessageType(final byte id) {
        this.id = id;
    }

    public byte id() {
        return this.id;
    }

    /**
     * Linear scan over the nine constants; it returns null for unknown ids, which makes the
     * decoder close the channel.
     */
    public static GwtsMessageType from(final byte id) {
        for (final GwtsMessageType type : GwtsMessageType.values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
