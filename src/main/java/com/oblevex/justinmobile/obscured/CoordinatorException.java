/*
 * An unchecked exception that carries a message and no cause.
 */
package com.oblevex.justinmobile.obscured;

public class CoordinatorException extends RuntimeException {

    public CoordinatorException(String message) {
        super(message);
    }
}
