package com.oblevex.justinmobile.sdk.exceptions;

/**
 * An SDK failure, identified by its error code.
 */
public class JustinException extends Exception {

    private final int errorCode;

    public JustinException(int errorCode) {
        // The message carries only the number, for example code 5 gives "JustIN error 5".
        super("JustIN error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
