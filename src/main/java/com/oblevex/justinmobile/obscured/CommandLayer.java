/*
 * A protocol layer that exchanges byte frames and can be reset.
 */
package com.oblevex.justinmobile.obscured;

public interface CommandLayer {

    byte[] transceive(byte[] data);

    void cleanUp();

    void reset();

    void setTimeout(int timeout);
}
