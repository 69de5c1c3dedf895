/*
 * Converts between bytes and Base64 text one block at a time. encodeBlock packs up to three bytes
 * into 24 bits and emits four alphabet characters, and decodeBlock reverses that with the lookup
 * table built once at class load. Neither method reads options.
 */
package com.apptimize;

/**
 * Standard Base64 (RFC 4648) block coding for Base64OutputStream: 3 bytes to 4 characters and back.
 */
final class Base64Codec {
    /**
     * Negative markers, so they can never be mistaken for a character value in 0..63.
     */
    static final byte WHITE_SPACE = -5;
    static final byte EQUALS_SIGN = -1;
    static final byte INVALID = -9;

    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    /**
     * Indexed by 7-bit character code. Every code starts as INVALID, and the loop then overwrites
     * the 64 alphabet codes with their positions.
     */
    private static final byte[] DECODE_TABLE = new byte[128];

    static {
        java.util.Arrays.fill(DECODE_TABLE, INVALID);
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE_TABLE[ALPHABET[i]] = (byte) i;
        }
        DECODE_TABLE['='] = EQUALS_SIGN;
        DECODE_TABLE[' '] = WHITE_SPACE;
        DECODE_TABLE['\t'] = WHITE_SPACE;
        DECODE_TABLE['\n'] = WHITE_SPACE;
        DECODE_TABLE['\r'] = WHITE_SPACE;
    }

    private Base64Codec() {
    }

    // Character value of each 7-bit code: 0..63, EQUALS_SIGN, WHITE_SPACE or INVALID.
    static byte[] getDecodeTable(int options) {
        return DECODE_TABLE;
    }

    // Encodes the first length (1..3) bytes of source into the four characters of b4, padding with '='.
    static byte[] encodeBlock(byte[] b4, byte[] source, int length, int options) {
        // Missing bytes count as zero. For example, "Man" (77, 97, 110) packs to 0x4D616E, whose
        // four 6-bit groups 19, 22, 5 and 46 give "TWFu"; with length 1, "M" gives "TQ==".
        int bits = (length > 0 ? (source[0] & 0xFF) << 16 : 0)
                | (length > 1 ? (source[1] & 0xFF) << 8 : 0)
                | (length > 2 ? (source[2] & 0xFF) : 0);
        b4[0] = ALPHABET[(bits >>> 18) & 0x3F];
        b4[1] = ALPHABET[(bits >>> 12) & 0x3F];
        b4[2] = length > 1 ? ALPHABET[(bits >>> 6) & 0x3F] : (byte) '=';
        b4[3] = length > 2 ? ALPHABET[bits & 0x3F] : (byte) '=';
        return b4;
    }

    // Decodes four characters of source into dest; returns the number of bytes written (1..3).
    static int decodeBlock(byte[] source, int srcOffset, byte[] dest, int destOffset, int options) {
        // Padding decides the count: '=' in the third place means one byte, '=' only in the fourth
        // means two, and no '=' means three. For example, "TQ==" decodes to the single byte 77.
        if (source[srcOffset + 2] == '=') {
            int bits = (DECODE_TABLE[source[srcOffset]] << 18) | (DECODE_TABLE[source[srcOffset + 1]] << 12);
            dest[destOffset] = (byte) (bits >>> 16);
            return 1;
        }
        if (source[srcOffset + 3] == '=') {
            int bits = (DECODE_TABLE[source[srcOffset]] << 18) | (DECODE_TABLE[source[srcOffset + 1]] << 12)
                    | (DECODE_TABLE[source[srcOffset + 2]] << 6);
            dest[destOffset] = (byte) (bits >>> 16);
            dest[destOffset + 1] = (byte) (bits >>> 8);
            return 2;
        }
        int bits = (DECODE_TABLE[source[srcOffset]] << 18) | (DECODE_TABLE[source[srcOffset + 1]] << 12)
                | (DECODE_TABLE[source[srcOffset + 2]] << 6) | DECODE_TABLE[source[srcOffset + 3]];
        dest[destOffset] = (byte) (bits >>> 16);
        dest[destOffset + 1] = (byte) (bits >>> 8);
        dest[destOffset + 2] = (byte) bits;
        return 3;
    }
}
