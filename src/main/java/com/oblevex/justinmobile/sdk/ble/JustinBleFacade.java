/*
 * Declares six ways to start an opening. The key is passed directly or fetched through a
 * retriever. Results go to a plain callback or to one that also reports discovery, and
 * LockOpeningParams may be added.
 */
package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Opens the nearest lock over BLE.
 */
public interface JustinBleFacade {

    void startLockOpening(MobileKey mobileKey, IJustinBleResultCallback resultCallback);

    void startLockOpening(MobileKey mobileKey, IJustinBleResultCallback resultCallback,
                          LockOpeningParams lockOpeningParams);

    void startLockOpening(MobileKey mobileKey, IJustinBleResultAndDiscoverCallback resultCallback);

    void startLockOpening(MobileKey mobileKey, IJustinBleResultAndDiscoverCallback resultCallback,
                          LockOpeningParams lockOpeningParams);

    /**
     * These overloads get the key from the retriever only after a lock is found, so they require
     * the discovery-aware callback.
     */
    void startLockOpening(IJustinBleMobileKeyRetriever keyCallback,
                          IJustinBleResultAndDiscoverCallback resultCallback);

    void startLockOpening(IJustinBleMobileKeyRetriever keyCallback,
                          IJustinBleResultAndDiscoverCallback resultCallback,
                          LockOpeningParams lockOpeningParams);
}
