/*
 * Concatenates tag-length-value triplets into one byte array, with no count or terminator.
 */
package com.oblevex.justinmobile.obscured;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Writes each value as tag (1 byte), length (1 byte) and value.
 */
public class TaggedValueEncoder {

    public byte[] encode(List<TaggedValue> values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TaggedValue value : values) {
            out.write(value.tag);
            // write(int) keeps only the low 8 bits, so a value of 300 bytes gets the length byte
            // 44.
            out.write(value.value.length);
            out.write(value.value, 0, value.value.length);
        }
        return out.toByteArray();
    }
}
