package com.oblevex.justinmobile.obscured;

/**
 * Thrown when no transition leaves the machine's current state on the fired event.
 */
public class InvalidEventException extends Exception {

    /**
     * Checked, unlike the other exceptions here, so code that fires an event must handle it.
     */
    public InvalidEventException(String message) {
        super(message);
    }
}
