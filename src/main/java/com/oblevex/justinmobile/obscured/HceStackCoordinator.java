/*
 * Sets up a protocol stack for the announced stack version, passes each incoming APDU to it, and
 * when the session ends reports the outcome held in the selected key to the callback registered
 * with JustinHce. The stack receives this object twice, as the KeyProvider and the ErrorCodeSetter
 * it implements. selectKey stores the key and identifier that deliverResult later reads when
 * onSessionEnd is called, and setDefaultErrorCode changes the code used when the key holds no
 * readable result. Only STACK_0100 creates a stack, so for any other version processApdu throws,
 * as it also does after reset.
 */
package com.oblevex.justinmobile.obscured;

import android.util.Pair;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.hce.HceConfig;
import com.oblevex.justinmobile.sdk.hce.JustinHce;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * This class sets up the protocol stack for the announced stack version and delivers the operation result to the user callbacks.
 */

public class HceStackCoordinator implements KeyProvider, ErrorCodeSetter {

    private Logger log;
    /**
     * Error code reported when the result tag holds no usable header; the stack may replace it
     * through setDefaultErrorCode.
     */
    private int defaultErrorCode = 400;

    private ProtocolStack stack;
    public KeyRetriever keyRetriever;

    private MobileKey key;
    private String keyId;

    public HceStackCoordinator(StackVersionDetector.StackVersion version) {
        log = LoggerFactory.getLogger(HceStackCoordinator.class);
        log.debug("Initializing HceStackCoordinator layer");
        switch (version) {
            case STACK_0100:
                stack = new ProtocolStack(this, this);
                // A missing KeyRetriever aborts construction, so a version 0100 coordinator always
                // has one for selectKey to use.
                keyRetriever = JustinHce.getKeyRetriever();
                if (keyRetriever == null)
                    throw new CoordinatorException("Cannot retrieve Key: No KeyRetriever defined");
                log.debug("HceStackCoordinator booting JustIN Mobile Protocol v1");
                break;
            // The constructor still succeeds here, with stack left null; the failure only shows up
            // on the first processApdu call.
            case STACK_UNKNOWN:
                log.error("HceStackCoordinator error: Unknown stack version");
                break;
            default:
                break;
        }
        log.debug("HceStackCoordinator layer initialized");
    }

    public byte[] processApdu(byte[] apdu) {
        if (stack == null)
            throw new CoordinatorException("HceStackCoordinator error: NO stack initialized");
        return stack.process(apdu);
    }

    public void reset() {
        // Only the stack is dropped; key and keyId stay set.
        stack = null;
    }

    @Override
    public void onSessionEnd() {
        deliverResult();
    }

    @Override
    public MobileKey getKey() {
        throw new UnsupportedOperationException("This version only supports rw keys");
    }

    @Override
    public Pair<MobileKey, Boolean> selectKey(String identifier) {
        keyId = identifier;
        // Both fields are overwritten on every selection, and keyId is stored even when retrieval
        // fails and the method throws.
        key = keyRetriever.retrieveKey(keyId);
        // The read/write mode flag is read from HceConfig at selection time and returned next to
        // the key.
        Boolean isRwKey = HceConfig.isMobileKeyInRWMode();
        if (key == null)
            throw new CoordinatorException("Cannot retrieve Key: KeyRetriever returned null");

        return new Pair<MobileKey, Boolean>(key, isRwKey);
    }

    /**
     * Returns with only a log line when there is no key, no tag 11, no callback or no keyId, so
     * the callback is reached only when all four are present.
     */
    private void deliverResult() {
        if (key == null) {
            log.debug("HceStackCoordinator error: Process completed prior to obtaining a key");
            return;
        }

        FileId resId = new FileId(FileId.ID_11);
        if (!key.containsKeyTag(resId)) {
            log.error("HceStackCoordinator error: Key doesn't contain no result nor audit data!");
            return;
        }

        ResultCallback callback = JustinHce.getResultCallback();
        if (callback == null) {
            log.error("HceStackCoordinator error: No user callback defined!");
            return;
        }
        if (keyId == null) {
            log.error("HceStackCoordinator error: Opening failed prior to selecting a key!");
            return;
        }


        final AccessEntry result = key.getKeyTag(resId);
        // Stays 0 unless a header is read, and it is only used when validData is true.
        Byte opResult = 0;
        boolean validData = false;
        // A null or empty tag value leaves validData false, which ends in onError with
        // defaultErrorCode.
        if (result.getValue() != null && result.getValue().length > 0) {
            PacketData packetData = new PacketData(result.getValue());
            opResult = packetData.getHeader();

            if (packetData.getHeader() != null) {
                validData = true;

                // save offline audits
                if (packetData.combinedValue() != null) {
                    AuditFieldWriter.saveAudits(key, packetData.combinedValue());
                }
            }
        }

        // deliver key to the callback, if interested
        if (callback instanceof KeyResultCallback) {
            ((KeyResultCallback) callback).onKeyResult(key, keyId);
        }

        // Any KeyResultCallback has already received the key by now. A header of 1 becomes
        // JustinException(414) and 5 becomes 402, while any other value goes to onResult; for
        // example, header 0x90 unboxes to -112.
        if (validData) {
            switch (opResult) {
                case 1:
                    callback.onError(new JustinException(414), keyId);
                    break;
                case 5:
                    callback.onError(new JustinException(402), keyId);
                    break;
                default:
                    callback.onResult(opResult, keyId);
                    break;
            }
        } else {
            callback.onError(new JustinException(defaultErrorCode), keyId);
        }

    }

    @Override
    public void setDefaultErrorCode(int defaultErrorCode) {
        this.defaultErrorCode = defaultErrorCode;
    }

}
