package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Lets the key be supplied after a lock is found, rather than up front.
 */
public interface IJustinBleMobileKeyRetriever {

    /**
     * Gives the key once a lock has been found.
     */
    MobileKey retrieve();
}
