package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Implemented by the app: gives the key for the key id that the lock's OPEN names.
 */
public interface KeyRetriever {

    /**
     * In the example, every key id gets the same key.
     */
    MobileKey retrieveKey(String keyId);
}
