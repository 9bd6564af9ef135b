package com.oblevex.justinmobile.sdk.ble;

/**
 * Adds a found-lock notice on top of the result callbacks.
 */
public interface IJustinBleResultAndDiscoverCallback extends IJustinBleResultCallback {

    /**
     * Called when a lock has been found, before connecting to it.
     */
    void onPeripheralFound();
}
