package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Connects to one lock and runs the opening with it.
 */
public interface DeviceManager {

    /**
     * The callback gets the outcome of this one opening; cancel stops it.
     */
    void start(MobileKey mobileKey, int timeOut, FlowCallback callback);

    void setDevice(ScannedDevice device);

    void cancel();
}
