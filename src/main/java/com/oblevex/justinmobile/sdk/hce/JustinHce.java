package com.oblevex.justinmobile.sdk.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import com.oblevex.justinmobile.obscured.HceStackCoordinator;
import com.oblevex.justinmobile.obscured.Iso7816Layer;
import com.oblevex.justinmobile.obscured.KeyRetriever;
import com.oblevex.justinmobile.obscured.ResultCallback;
import com.oblevex.justinmobile.obscured.StackVersionDetector;

/**
 * The card the phone emulates for the lock's NFC reader. The app registers where keys come from
 * and where results go.
 */
public class JustinHce extends HostApduService {

    /**
     * Static, so they must be set before a tap and are shared by every instance of the service.
     * Null until set.
     */
    private static KeyRetriever keyRetriever;
    private static ResultCallback resultCallback;

    /**
     * One coordinator per tap. Null between taps.
     */
    private HceStackCoordinator coordinator;

    public static KeyRetriever getKeyRetriever() {
        return keyRetriever;
    }

    public static void setKeyRetriever(KeyRetriever retriever) {
        keyRetriever = retriever;
    }

    public static ResultCallback getResultCallback() {
        return resultCallback;
    }

    public static void setResultCallback(ResultCallback callback) {
        resultCallback = callback;
    }

    /**
     * The first APDU of a tap is the SELECT, which announces the stack version; the rest go to
     * the coordinator built for it.
     */
    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        try {
            if (coordinator == null) {
                StackVersionDetector.StackVersion version = new StackVersionDetector().detectStackVersion(commandApdu);
                // Only STACK_0100 gets a coordinator. For any other version the coordinator stays
                // null, so the next APDU is treated as a first one again.
                if (version == StackVersionDetector.StackVersion.STACK_0100) {
                    coordinator = new HceStackCoordinator(version);
                }
                // The version's status word is answered even when no coordinator was built.
                return version.getStatusWord();
            }
            return coordinator.processApdu(commandApdu);
        } catch (Exception e) {
            // Any exception becomes fault status bytes, so the reader always gets an answer. The
            // coordinator is kept.
            return Iso7816Layer.faultStatusBytes();
        }
    }

    @Override
    public void onDeactivated(int reason) {
        // Called when the reader leaves or selects another AID. Clearing the coordinator makes the
        // next tap start with detection.
        if (coordinator != null) {
            coordinator.onSessionEnd();
            coordinator = null;
        }
    }
}
