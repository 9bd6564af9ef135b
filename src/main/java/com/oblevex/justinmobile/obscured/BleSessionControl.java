/*
 * Starts, queries and closes a BLE session for one key.
 */
package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

public interface BleSessionControl {

    void start(MobileKey mobileKey);

    boolean isActive();

    void close();
}
