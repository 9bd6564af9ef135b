/*
 * Receives the opening's result packet, or an error together with a recoverable flag.
 */
package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

public interface LockOpeningCallback {

    void onSuccess(PacketData opResultReportData);

    void onFailure(JustinException error, boolean recoverable);
}
