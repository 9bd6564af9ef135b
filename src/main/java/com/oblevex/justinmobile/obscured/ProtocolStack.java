package com.oblevex.justinmobile.obscured;

/**
 * The NFC protocol stack: ISO 7816 over the application layer.
 */
public class ProtocolStack {

    private final CommandLayer commandLayer;

    public ProtocolStack(KeyProvider keyProvider, ErrorCodeSetter errorCodeSetter) {
        // One Iso7816Layer per stack; keyProvider and errorCodeSetter reach it through Params.
        commandLayer = new Iso7816Layer(new LayerConfig.Params(keyProvider, errorCodeSetter));
    }

    public byte[] process(byte[] apdu) {
        return commandLayer.transceive(apdu);
    }
}
