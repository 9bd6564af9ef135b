/*
 * Receives a flow's result, or its error together with whether to report it.
 */
package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

public interface FlowCallback {

    void onSuccess(TransactionResult transactionData);

    void onError(JustinException errorData, boolean reportError);
}
