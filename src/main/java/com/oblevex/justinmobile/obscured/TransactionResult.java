package com.oblevex.justinmobile.obscured;

/**
 * The result tag of an opening: the op result followed by the audits.
 */
public class TransactionResult extends PacketData {

    public TransactionResult(byte[] rawBytes) {
        super(rawBytes);
    }

    public byte[] getAuditData() {
        // Null when the result holds only the op result byte.
        return combinedValue();
    }
}
