/*
 * Payload backed by a growable byte array. Bytes arrive through the constructor or the append
 * methods, and are read back raw, as hex, or with their length encoded by ByteUtils.intToBytes3.
 */
package com.oblevex.justinmobile.obscured;

import java.nio.ByteOrder;

public abstract class ByteArrayField implements Payload {

    protected byte[] data;


    public ByteArrayField() {}


    public ByteArrayField(byte[] data) {
        super();
        this.data = data;
    }


    @Override
    public int length() {
        // data stays null after the no-arg constructor until an append, so data must be set before
        // length() is called.
        return data.length;
    }


    public byte[] getEncodedLength() {
        return ByteUtils.intToBytes3(data.length);
    }


    @Override
    public byte[] getBytes() {
        return data;
    }


    public String toHex() {
        return ByteUtils.bytesToHex(data);
    }


    public void appendByte(byte element) {
        this.data = ByteUtils.append(this.data, element);
    }


    public void append(byte[] data) {
        append(data, ByteOrder.nativeOrder());
    }


    public void append(byte[] data, ByteOrder byteOrderOfData) {
        // Incoming bytes are reversed only when their declared order differs from the platform's
        // native order; append(byte[]) passes the native order, so it never reverses.
        if ((ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN && byteOrderOfData == ByteOrder.BIG_ENDIAN) || (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN && byteOrderOfData == ByteOrder.LITTLE_ENDIAN))
            ByteUtils.reverse(data);
        // On the first append the caller's array itself is stored, not a copy of it.
        if (this.data == null)
            this.data = data;
        else
            this.data = ByteUtils.concat(this.data, data);
    }
}
