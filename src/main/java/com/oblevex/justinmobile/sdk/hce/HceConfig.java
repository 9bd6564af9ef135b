/*
 * Keeps the process-wide mobileKeyInRWMode flag, false by default, in a volatile field so every
 * thread sees a change at once.
 */
package com.oblevex.justinmobile.sdk.hce;

/**
 * Settings of the NFC card emulation.
 */
public class HceConfig {

    private static volatile boolean mobileKeyInRWMode = false;

    public static boolean isMobileKeyInRWMode() {
        return mobileKeyInRWMode;
    }

    public static void setMobileKeyInRWMode(boolean rwMode) {
        mobileKeyInRWMode = rwMode;
    }
}
