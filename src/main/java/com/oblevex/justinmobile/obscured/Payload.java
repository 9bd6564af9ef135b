/*
 * A byte payload that reports its length and its bytes.
 */
package com.oblevex.justinmobile.obscured;

public interface Payload {

    int length();

    byte[] getBytes();
}
