/*
 * Encodes status queries and responses into frame payloads as varints and length-prefixed UTF-8
 * strings, and decodes them back, returning null whenever a field is truncated or invalid. A
 * response starts with the same request id a query carries.
 */
package dev.velrabex.portforwarded.gwts.core.util;

import dev.velrabex.portforwarded.gwts.core.protocol.StatusInfo;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * Helper to (de)serialize status query/response payloads.
 */
public final class StatusPayloadCodec {
    private StatusPayloadCodec() {}

    /**
     * Example: request id 300 is written as 0xAC 0x02.
     */
    public static void writeQuery(final ByteBuf out, final int requestId) {
        VarInts.writeVarInt(out, requestId);
    }

    public static record StatusQuery(int requestId) {
    }

    public static StatusQuery readQuery(final ByteBuf in) {
        final int id = VarInts.readVarInt(in);
        if (id == Integer.MIN_VALUE) {
            return null;
        }
        return new StatusQuery(id);
    }

    /**
     * Field order here must match readResponse; motd and versionName must be non-null since
     * writeString encodes them directly.
     */
    public static void writeResponse(final ByteBuf out, final int requestId, final StatusInfo info) {
        VarInts.writeVarInt(out, requestId);
        writeString(out, info.motd());
        // A null favicon is written as an empty string and read back as null.
        writeString(out, info.faviconBase64() == null ? "" : info.faviconBase64());
        // Write version name
        writeString(out, info.versionName());
        VarInts.writeVarInt(out, info.protocol());
        VarInts.writeVarInt(out, info.playersOnline());
        VarInts.writeVarInt(out, info.playersMax());
    }

    public static record StatusResponse(int requestId, StatusInfo info) {
    }

    public static StatusResponse readResponse(final ByteBuf in) {
        final int reqId = VarInts.readVarInt(in);
        if (reqId == Integer.MIN_VALUE)
            return null;
        final String motd = readString(in);
        final String icon = readString(in);
        final String version = readString(in);
        final int protocol = VarInts.readVarInt(in);
        final int online = VarInts.readVarInt(in);
        final int max = VarInts.readVarInt(in);
        // Every field is read before checking, so on failure the reader index is left past
        // whatever was consumed, not reset.
        if (motd == null || icon == null || version == null || protocol == Integer.MIN_VALUE
                || online == Integer.MIN_VALUE || max == Integer.MIN_VALUE)
            return null;
        final StatusInfo clientInfo = StatusInfo.builder()
                .motd(motd)
                .faviconBase64(icon.isEmpty() ? null : icon)
                .versionName(version)
                .protocol(protocol)
                .playersOnline(online)
                .playersMax(max)
                .build();
        return new StatusResponse(reqId, clientInfo);
    }

    /**
     * The prefix is the UTF-8 byte count, not the char count; for example, "é" gives prefix 2.
     */
    private static void writeString(final ByteBuf out, final String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        VarInts.writeVarInt(out, bytes.length);
        out.writeBytes(bytes);
    }

    private static String readString(final ByteBuf in) {
        final int len = VarInts.readVarInt(in);
        // Byte lengths outside 0..32767, or longer than the readable bytes, yield null.
        if (len == Integer.MIN_VALUE || len < 0 || len > Short.MAX_VALUE)
            return null;
        if (in.readableBytes() < len)
            return null;
        return in.readCharSequence(len, StandardCharsets.UTF_8).toString();
    }
}
