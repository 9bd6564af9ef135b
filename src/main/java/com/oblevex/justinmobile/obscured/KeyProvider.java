package com.oblevex.justinmobile.obscured;

import android.util.Pair;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Gives the protocol its key.
 */
public interface KeyProvider {

    MobileKey getKey();

    /**
     * @return The key for the session identifier, and whether it is in R/W mode.
     */
    Pair<MobileKey, Boolean> selectKey(String identifier);

    /**
     * Called when a session ends; BleSession0100 does nothing here.
     */
    void onSessionEnd();
}
