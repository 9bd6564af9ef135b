/*
 * Computes a 16-bit CRC with a byte-indexed lookup table built from the reflected polynomial.
 * checksum builds the table, runs every byte of data through it, and returns the result low byte
 * first.
 */
package com.oblevex.justinmobile.obscured;

import java.nio.ByteBuffer;

public class Crc16 {

    private final static int POLYNOMIAL = 0x8408;
    private final static int INITIAL_VALUE = 0;


    public static byte[] checksum(byte[] data) {
        int[] table = createTable(POLYNOMIAL);
        return computeCrc(table, INITIAL_VALUE, data, 0, data.length);
    }


    private static int[] createTable(int polynomial) {
        int[] ret = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) == 1) {
                    crc = (crc >>> 1 & 0xffff ^ polynomial & 0xffff) & 0xffff;
                } else {
                    crc = (crc & 0xffff) >>> 1 & 0xffff;
                }
            }
            ret[i] = crc;
        }
        return ret;
    }


    private static byte[] computeCrc(int[] table, int init, byte[] data, int start, int size) {
        // Complementing the initial value 0 starts the register at 0xFFFF; together with the final
        // XOR below, empty input yields {0x00, 0x00}.
        int crc = ~init & 0xffff;
        for (byte datum : data) {
            // Each step shifts the register right eight bits and XORs in the table entry indexed
            // by the low register byte XOR the data byte.
            crc = (crc & 0xffff) >>> 8 & 0xffff & 0xffff ^ table[(datum ^ crc & 0xff) & 0xff] & 0xffff;
        }
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte) ((crc ^ 0xFFFF) & 0xFF));
        buffer.put((byte) ((crc ^ 0xFFFF) >>> 8 & 0xFF));
        return buffer.array();
    }

}
