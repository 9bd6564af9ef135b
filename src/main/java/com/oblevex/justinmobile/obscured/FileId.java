/*
 * Wraps a byte array as a file identifier. Equality and hashing follow the array contents, while
 * ordering compares the bytes as a big-endian number read by ByteUtils.bytesToLongBigEndian.
 */
package com.oblevex.justinmobile.obscured;

import android.support.annotation.NonNull;

import java.util.Arrays;

/**
 * Identifies a file by its byte value.
 * 
 */
public class FileId implements Comparable {

    public static final byte[] ID_0 = new byte[]{0x00};
    public static final byte[] ID_1 = new byte[]{0x01};
    public static final byte[] ID_2 = new byte[]{0x02};
    public static final byte[] ID_3 = new byte[]{0x03};
    @Deprecated
    public static final byte[] ID_10 = new byte[]{0x0A};
    public static final byte[] ID_11 = new byte[]{0x0B};
    public static final byte[] ID_16 = new byte[]{0x10};

    public byte[] value;

    @Override
    public int compareTo(@NonNull Object o) {
        // The cast is unchecked, so comparing with an object that is not a FileId throws
        // ClassCastException.
        return compareValue((FileId) o);
    }

    public FileId(byte[] value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof FileId && Arrays.equals(this.value, ((FileId) o).value);
    }

    @Override
    public int hashCode() {
        int result = 1;

        for (byte element : this.value) {
            // Hashing uses signed byte values; for example, {0x0B} gives 17 * 1 + 11 = 28. Arrays
            // with equal contents give equal hashes, which matches equals.
            result = 17 * result + element;
        }

        return result;
    }

    public int compareValue(@NonNull FileId other) {
        long me = ByteUtils.bytesToLongBigEndian(this.value);
        long him = ByteUtils.bytesToLongBigEndian(other.value);

        // Returns -1, 0 or 1; for example, ID_2 against ID_11 compares 2 with 11 and gives -1.
        return me < him ? -1 : (me > him ? 1 : 0);
    }

    @Override
    public String toString() {
        return this.value == null ? "" : ByteUtils.bytesToHex(this.value);
    }

}
