package com.oblevex.justinmobile.obscured;

/**
 * Hands the requests of the ISO 7816 layer to the JustIN Mobile Protocol, in a session.
 */
public class ApplicationLayer implements OpenCommandTransport {

    private final LayerConfig.Params config;
    private JustinMobileProtocol protocol;
    private int timeout;

    public ApplicationLayer(LayerConfig.Params config) {
        this.config = config;
        // The protocol is made here, so process never sees a null one.
        reset();
    }

    public byte[] process(byte[] data) {
        return protocol.processPacket(data, true);
    }

    public void cleanUp() {
        // Both cleanUp and reset start a fresh protocol, which drops any session state.
        reset();
    }

    public void reset() {
        protocol = new JustinMobileProtocol(this, config.keyProvider);
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
