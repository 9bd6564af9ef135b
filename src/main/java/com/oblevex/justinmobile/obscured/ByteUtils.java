/*
 * Static byte-array helpers for hex conversion, one-step rotation, joining and extending arrays,
 * big- and little-endian integer packing, a right bit shift and an element-wise OR. Most methods
 * build a new array and leave their inputs unchanged. reverse works in place instead, and rotate
 * returns the very same array when it has one element. Some inputs give null instead of an
 * exception: rotate on an empty array, bitwiseOr on arrays of different lengths, and concat when
 * both inputs are null.
 */
package com.oblevex.justinmobile.obscured;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ByteUtils {
    public static String byteToHex(byte b) {
        // Masking with 0xFF maps a negative byte into 0 to 255 first, so (byte) -1 prints as "FF".
        return String.format("%02X", b & 0xFF);
    }

    public static String bytesToHex(@NonNull byte[] bytes) {
        // Each byte becomes two upper-case hex digits: {0x0A, (byte) 0xFF} gives "0AFF".
        StringBuilder s = new StringBuilder();
        for (byte b: bytes) {
            s.append(byteToHex(b));
        }
        return s.toString();
    }

    public static byte[] rotate(final byte[] myArray,
                                final ShiftUtils.Direction direction) {
        final byte[] output;

        // Boundary cases
        if (myArray.length == 0) {
            output = null;
        } else if (myArray.length == 1) {
            output = myArray;
        } else if (direction == ShiftUtils.Direction.LEFT) {
            output = rotateLeftOne(myArray);
        } else {
            output = rotateRightOne(myArray);
        }
        return output;
    }

    /**
     * Rotates one byte to the left.
     * @return  Rotated byte array.
     */
    private static byte[] rotateLeftOne(final byte[] myArray) {
        byte[] output = new byte[myArray.length];
        final byte first = myArray[0];
        // Shifts every element one place down and wraps the first to the end: {1,2,3} becomes
        // {2,3,1}.
        System.arraycopy(myArray, 1, output, 0, output.length - 1);
        output[output.length - 1] = first;
        return output;
    }

    /**
     * Rotates one byte to the right.
     * @return  Rotated byte array.
     */
    private static byte[] rotateRightOne(final byte[] myArray) {
        byte[] output = new byte[myArray.length];
        final byte last = myArray[myArray.length - 1];
        // Shifts every element one place up and wraps the last to the front: {1,2,3} becomes
        // {3,1,2}.
        System.arraycopy(myArray, 0, output, 1, output.length - 1);
        output[0] = last;
        return output;
    }

    public static byte[] concat(byte[] firstBytes, byte[] secondBytes) {
        final byte[] output;
        // A null side is dropped and the other side is cloned, so the caller's array is not
        // returned; if both are null, cloneBytes(null) gives null.
        if (firstBytes == null) {
            output = cloneBytes(secondBytes);
        } else if (secondBytes == null) {
            output = cloneBytes(firstBytes);
        } else {
            output = Arrays.copyOf(firstBytes, firstBytes.length + secondBytes.length);
            System.arraycopy(secondBytes, 0, output, firstBytes.length, secondBytes.length);
        }
        return output;
    }

    public static byte[] prepend(byte b, byte[] array) {
        int length = array.length;
        byte[] newArray = new byte[length + 1];
        // Copies the old contents one place to the right, which leaves index 0 free for b.
        System.arraycopy(array, 0, newArray, 1, length);
        newArray[0] = b;
        return newArray;
    }

    public static byte[] append(byte[] array, byte b) {
        int length = array.length;
        byte[] newArray = Arrays.copyOf(array, length + 1);
        newArray[length] = b;
        return newArray;
    }

    /**
     * Keeps only the low 24 bits, most significant byte first: 0x123456 gives {0x12,0x34,0x56},
     * and 0x01123456 gives the same result.
     */
    public static byte[] intToBytes3(int i) {
        byte[] b = new byte[3];
        b[2] = (byte) (i & 0xFF);
        b[1] = (byte) ((i >> 8) & 0xFF);
        b[0] = (byte) ((i >> 16) & 0xFF);
        return b;
    }

    public static byte[] cloneBytes(final byte[] bytes) {
        return bytes == null ? null : bytes.clone();
    }
    public static byte[] longToBytes(long l) {
        // ByteBuffer is big-endian by default, so 1L becomes seven zero bytes followed by 0x01.
        ByteBuffer b = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        b.putLong(l);
        return b.array();
    }

    public static long bytesToLongLittleEndian(byte[] array) {
        long number = 0;
        for (int i = 0; i < array.length; i++) {
            // Byte i has weight 256 to the power i: {0x01,0x02} gives 0x0201, which is 513.
            number += ((long) array[i] & 0xFF) << (i * 8);
        }
        return number;
    }

    public static long bytesToLongBigEndian(byte[] bytes) {
        long number = 0;
        for (byte b : bytes) {
            // The first byte is the most significant: {0x01,0x02} gives 0x0102, which is 258.
            number = (number << 8) + (b & 0xFF);
        }
        return number;
    }

    /**
     * Shifts bits to the right accommodating for positive / negative numbers
     * @return The shifted bits
     */
    public static byte[] shiftBits(byte[] bytes, int numBits) {
        final int shifted = bytes.length;
        byte[] shift = new byte[shifted];

        // A non-zero shift that is a multiple of 8 becomes an 8-bit shift with one whole byte
        // fewer (see adjustedByteShift). For 8 bits, the carry mask is 0 and each output byte is
        // the previous input byte: {0xAB,0xCD} gives {0x00,0xAB}.
        int bitShift = numBits % 8;
        if (numBits == 0) {
            bitShift = 0;
        } else {
            if (bitShift == 0) {
                bitShift = 8;
            }
        }

        int byteShift = numBits / 8;
        // carryBitMask keeps the low (8 - bitShift) bits taken from the current byte, and mask
        // keeps the high bits carried in from the byte before. The mask also clears the sign bits
        // that >> spreads from a negative byte.
        byte carryBitMask = (byte) ((1 << (8 - bitShift)) - 1);
        byte mask = (byte) (~carryBitMask);

        // The first byteShift output bytes receive only the zeros shifted in from the left.
        for (int i = 0; i < byteShift; i++) {
            shift[i] = 0x00;
        }

        int adjustedByteShift = byteShift;
        if (byteShift != 0 && bitShift == 8) {
            adjustedByteShift -= 1;
        }

        // Shifting {0xAB,0xCD} by 4: i=0 has no byte before it and gives 0x0A, i=1 gives 0xB0|0x0C
        // = 0xBC, so the result is {0x0A,0xBC}. The length is kept, and bits shifted past the end
        // are lost.
        for (int i = byteShift; i < shifted; i++) {
            shift[i] = (byte) (((byteAtOrDefault(bytes, i - adjustedByteShift - 1, (byte) 0x00) << (8 - bitShift)) & mask) |
                    ((byteAtOrDefault(bytes, i - adjustedByteShift, (byte) 0x00) >> bitShift) & carryBitMask));
        }
        return shift;
    }

    /**
     * Helper method to return a byte value from a byte array at a position.
     * If the index is not available, the default byte is returned.
     * @return The byte or the default byte if not found.
     */
    private static byte byteAtOrDefault(final byte[] bytes, final int index, final byte defaultByte) {
        return ((index < 0) || (index >= bytes.length)) ? defaultByte : bytes[index];
    }

    /**
     * Performs a bitwise-or operation on two byte arrays
     * @return The |-d byte array.
     */
    public static byte[] bitwiseOr(final byte[] sbt1, final byte[] sbt2) {
        final byte[] output;
        // The lengths must match; otherwise the result is null rather than an exception.
        if (sbt1.length != sbt2.length) {
            output = null;
        } else {
            final int N = sbt1.length;
            output = new byte[sbt1.length];
            for (int i=0; i<N ; i++){
                output[i] = (byte) (sbt1[i] | sbt2[i]);
            }
        }
        return output;
    }

    /**
     * Reverses the array in place.
     */
    public static void reverse(byte[] array) {
        // Two indices meet in the middle, so an odd-length array keeps its middle element in place
        // and an empty array is left unchanged.
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            byte b = array[i];
            array[i] = array[j];
            array[j] = b;
        }
    }

    public static byte[] hexToBytes(String hex) {
        // Reads two characters per byte, so an odd trailing character is ignored ("0AF" gives
        // {0x0A}). A non-hex pair makes parseInt throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
