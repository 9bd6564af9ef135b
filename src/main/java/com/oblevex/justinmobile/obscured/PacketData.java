/*
 * Reads a packet's raw bytes in place: the array is stored and returned as given, and each getter
 * yields null when its bytes are absent.
 */
package com.oblevex.justinmobile.obscured;

import java.util.Arrays;

/**
 * A packet: a header byte followed by its value.
 */
public class PacketData {

    private final byte[] rawBytes;

    public PacketData(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public Byte getHeader() {
        return rawBytes == null || rawBytes.length < 1 ? null : rawBytes[0];
    }

    public byte[] combinedValue() {
        // For example, {05} has header 5 and value null, while {05, 0A, 0B} has the copied value
        // {0A, 0B}.
        return rawBytes == null || rawBytes.length < 2 ? null : Arrays.copyOfRange(rawBytes, 1, rawBytes.length);
    }
}
