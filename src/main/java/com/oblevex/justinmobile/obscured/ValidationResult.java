/*
 * Holds a mutable validation outcome: an error flag and a message, which stay false and null until
 * their setters are called.
 */
package com.oblevex.justinmobile.obscured;

public class ValidationResult {

    private boolean error;
    private String errorMessage;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
