/*
 * Turns a key text into a map from FileId to AccessEntry, one entry at a time, and adds an
 * opening-mode tag to a MobileKey. decode throws IllegalArgumentException when the text length is
 * not twice the byte count or when an entry's header or value runs past the end. Each entry's
 * permissions come from testing its permission byte against every AccessEntry.Permission mask.
 */
package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a key text (hex: file id, permissions, secure, length and value, entry after entry) into
 * its tags.
 */
public class TagMapCodec {

    public static Map<FileId, AccessEntry> decode(String keyText) {
        byte[] bytes = ByteUtils.hexToBytes(keyText);
        // Any text whose length is not exactly twice the byte count, such as an odd-length text,
        // is refused.
        if (bytes.length * 2 != keyText.length()) {
            throw new IllegalArgumentException("Odd key text length");
        }
        Map<FileId, AccessEntry> tags = new HashMap<>();
        int i = 0;
        // For example, 05 00 01 02 AA BB gives id 05, no permissions, secure true, length 2 and
        // value AA BB, and the next entry starts at index 6.
        while (i < bytes.length) {
            if (i + 4 > bytes.length) {
                throw new IllegalArgumentException("Truncated tag header");
            }
            FileId id = new FileId(new byte[]{bytes[i]});
            List<AccessEntry.Permission> permissions = permissions(bytes[i + 1]);
            boolean secure = bytes[i + 2] != 0;
            // & 0xff reads the length as 0 to 255, so a byte of 0x80 means 128 rather than -128.
            int length = bytes[i + 3] & 0xff;
            if (i + 4 + length > bytes.length) {
                throw new IllegalArgumentException("Truncated tag value");
            }
            byte[] value = Arrays.copyOfRange(bytes, i + 4, i + 4 + length);
            tags.put(id, new AccessEntry(id, value, permissions, secure));
            i += 4 + length;
        }
        return tags;
    }

    /**
     * Puts the opening mode in tag ID_16, readable without a session. A null key is left alone.
     */
    public static void addReadableTag(MobileKey key, int openingMode) {
        if (key != null) {
            key.updateKeyTag(new AccessEntry(new FileId(FileId.ID_16), new byte[]{(byte) openingMode},
                    Arrays.asList(AccessEntry.Permission.READABLE, AccessEntry.Permission.READ_WITHOUT_SECURITY),
                    false));
        }
    }

    private static List<AccessEntry.Permission> permissions(byte mask) {
        List<AccessEntry.Permission> permissions = new ArrayList<>();
        for (AccessEntry.Permission permission : AccessEntry.Permission.values()) {
            // Each Permission whose mask shares a bit with the byte is added, in enum order; a
            // byte of 0 gives an empty list.
            if ((mask & permission.mask) != 0) {
                permissions.add(permission);
            }
        }
        return permissions;
    }
}
