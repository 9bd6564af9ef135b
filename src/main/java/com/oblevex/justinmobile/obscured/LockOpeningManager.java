/*
 * Adapts a DeviceManager to a LockOpeningCallback. startOpening starts the manager with a fresh
 * FlowCallback that forwards each outcome, and cancel goes straight to the manager. The manager is
 * the only state kept, so each opening depends entirely on it.
 */
package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Runs a device manager for the lock opener and passes its outcome on.
 */
public class LockOpeningManager {

    private final DeviceManager deviceManager;

    public LockOpeningManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public void startOpening(MobileKey mobileKey, int timeout, final LockOpeningCallback callback) {
        deviceManager.start(mobileKey, timeout, new FlowCallback() {
            @Override
            public void onSuccess(TransactionResult transactionData) {
                // A TransactionResult is a PacketData, so it is passed on unchanged.
                callback.onSuccess(transactionData);
            }

            @Override
            public void onError(JustinException errorData, boolean reportError) {
                // The flow's reportError flag arrives unchanged as recoverable.
                callback.onFailure(errorData, reportError);
            }
        });
    }

    public void cancel() {
        deviceManager.cancel();
    }
}
