package com.oblevex.justinmobile.obscured;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * This interface defines the methods that must be implemented to be informed of the result of a Justin NFC operation.
 * <p>
 * It also allows for implementation of a callback for any error raised in the middle of the execution of the HCE service.
 */
public interface ResultCallback {

    /**
     * Sends back the result code of the operation in the HCE service.
     *
     * @param responseCode The response code received from the embedded service.
     * @param keyId       The unique identifier representing the opened key.
     */
    void onResult(int responseCode, @NonNull String keyId);

    /**
     * Receive the error that has occurred in the HCE service during the execution.
     *
     * @param e     The Exception describing the error.
     * @param keyId The unique identifier representing the opened key.
     */
    void onError(JustinException e, @Nullable String keyId);

}
