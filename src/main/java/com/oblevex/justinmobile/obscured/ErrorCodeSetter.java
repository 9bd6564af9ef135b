/*
 * Receives a default error code from the protocol layers.
 */
package com.oblevex.justinmobile.obscured;

public interface ErrorCodeSetter {

    void setDefaultErrorCode(int defaultErrorCode);
}
