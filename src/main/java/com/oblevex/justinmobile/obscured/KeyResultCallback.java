package com.oblevex.justinmobile.obscured;

import android.support.annotation.NonNull;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * This interface adds the capability of sending the resulting key at the end of the HCE execution to the basic ResultCallback interface.
 */
public interface KeyResultCallback extends ResultCallback {

    /**
     * Callback that receives the resulting mobile key of an operation.
     *
     * @param key     The resulting Key at the end of an operation.
     * @param key_id  The unique identifier representing the opened key.
     */
    void onKeyResult(@NonNull MobileKey key, @NonNull String key_id);

}
