/*
 * An unchecked exception for protocol stack failures that carries only a message.
 */
package com.oblevex.justinmobile.obscured;

public class ProtocolStackException extends RuntimeException {

    public ProtocolStackException(String message) {
        super(message);
    }
}
