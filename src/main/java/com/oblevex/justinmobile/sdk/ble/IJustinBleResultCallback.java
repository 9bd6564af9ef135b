package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

public interface IJustinBleResultCallback {

    /**
     * @param opResult The lock's operation result: 2 granted, 3 refused.
     */
    void onSuccess(int opResult);

    /**
     * The cause of the failure is carried in the exception's error code.
     */
    void onFailure(JustinException e);
}
