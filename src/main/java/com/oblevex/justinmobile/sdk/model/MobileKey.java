/*
 * Parses key text into a map of AccessEntry values keyed by FileId. Later tag updates change this
 * map in place. Validity requires both a clean parse and an ID_1 tag.
 */
package com.oblevex.justinmobile.sdk.model;

import com.oblevex.justinmobile.obscured.AccessEntry;
import com.oblevex.justinmobile.obscured.FileId;
import com.oblevex.justinmobile.obscured.TagMapCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * A mobile key: the tags read from its key text, and the audits saved after an opening.
 */
public class MobileKey {

    private Map<FileId, AccessEntry> tags = new HashMap<>();
    private boolean parsed;
    private byte[] audits;

    /**
     * Malformed text does not throw: only a RuntimeException from decoding is caught, and it
     * leaves the tags empty and parsed false.
     */
    public MobileKey(String keyText) {
        try {
            tags = TagMapCodec.decode(keyText);
            parsed = true;
        } catch (RuntimeException e) {
            parsed = false;
        }
    }

    public AccessEntry getKeyTag(FileId id) {
        return tags.get(id);
    }

    public boolean containsKeyTag(FileId id) {
        return tags.containsKey(id);
    }

    /**
     * The entry's own key picks the slot, so an update replaces any tag with the same FileId or
     * adds a new one.
     */
    public void updateKeyTag(AccessEntry entry) {
        tags.put(entry.getKey(), entry);
    }

    /**
     * A fresh FileId is used as the lookup key, so this check relies on map equality for FileId,
     * not on identity.
     */
    public boolean isValid() {
        return parsed && tags.containsKey(new FileId(FileId.ID_1));
    }

    public byte[] getAudits() {
        return audits;
    }
}
