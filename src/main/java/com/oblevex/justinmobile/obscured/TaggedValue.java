/*
 * Pairs a one-byte tag with its value, for TaggedValueEncoder.
 */
package com.oblevex.justinmobile.obscured;

public class TaggedValue {

    final int tag;
    final byte[] value;

    public TaggedValue(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }
}
