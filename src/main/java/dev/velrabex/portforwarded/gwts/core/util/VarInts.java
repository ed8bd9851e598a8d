package dev.velrabex.portforwarded.gwts.core.util;

import io.netty.buffer.ByteBuf;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Variable-length integer (VarInt) encoding/decoding utilities.
 * Standard VarInt as used in Minecraft protocol.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class VarInts {

    /**
     * Reads a VarInt from the buffer.
     *
     * @return decoded int or Integer.MIN_VALUE if insufficient data or invalid
     */
    public static int readVarInt(final ByteBuf buf) {
        int numRead = 0;
        int result = 0;
        byte read;
        do {
            if (!buf.isReadable()) {
                return Integer.MIN_VALUE; // signal need more data
            }
            read = buf.readByte();
            final int value = (read & 0x7F);
            // Each byte carries 7 bits, lowest group first. In the fifth byte (shift 28), only the
            // low 4 bits survive.
            result |= (value << (7 * numRead));
            numRead++;
            // More than five bytes returns the same signal as missing data, so callers cannot tell
            // the two cases apart.
            if (numRead > 5) {
                return Integer.MIN_VALUE; // invalid VarInt
            }
        } while ((read & 0x80) != 0);
        return result;
    }

    /**
     * Writes a VarInt to the buffer.
     */
    public static void writeVarInt(final ByteBuf out, int value) {
        // The unsigned shift makes negative values end after five bytes. For example, 300 encodes
        // as 0xAC 0x02.
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value & 0x7F);
    }

    /**
     * Calculates the byte length of a VarInt encoding.
     */
    public static int varIntSize(int value) {
        // Returns 1 to 5. For example, 127 gives 1, 128 gives 2, and -1 gives 5.
        int size = 1;
        while ((value & ~0x7F) != 0) {
            size++;
            value >>>= 7;
        }
        return size;
    }
}
