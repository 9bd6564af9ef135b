package com.oblevex.justinmobile.obscured;

public class BitUtils {

    /**
     * Bit 0 is the least significant bit.
     */
    public static boolean isBitSet(byte value, int bit) {
        // For bit 7 of (byte) 0x80: -128 >> 7 is -1, and -1 & 1 is 1.
        return ((value >> bit) & 1) == 1;
    }
}
