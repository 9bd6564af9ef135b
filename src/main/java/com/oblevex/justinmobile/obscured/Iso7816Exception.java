/*
 * An unchecked exception for ISO 7816 layer failures that carries only a message.
 */
package com.oblevex.justinmobile.obscured;

public class Iso7816Exception extends RuntimeException {

    public Iso7816Exception(String message) {
        super(message);
    }
}
