/*
 * Maps the protocol version read from a device to the session class that handles it, and builds
 * the broadcast filter that the device managers register in start.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;

public class BluetoothUtils {

    private static Logger logger = LoggerFactory.getLogger(BluetoothUtils.class);

    /**
     * The supported versions are written as the four hex characters the managers derive from the
     * version reply.
     */
    public static final String VERSION_0100 = "0100";
    public static final String VERSION_0200 = "0200";
    public static final String[] SUPPORTED_VERSIONS = new String[] {
                VERSION_0100,
                VERSION_0200
            };

    /**
     * Compares against SUPPORTED_VERSIONS without regard to case. A null or unknown version
     * returns false, because equalsIgnoreCase is false for null.
     */
    public static boolean isSupportedVersion(final String version) {
        for (int i = SUPPORTED_VERSIONS.length - 1; i >= 0; i--) {
            if (SUPPORTED_VERSIONS[i].equalsIgnoreCase(version)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matching here is exact, and a switch on a null String throws, so callers check
     * isSupportedVersion first. Any other string returns null, which the managers treat as a
     * failed run.
     */
    @Nullable
    public static AbstractBleSession createProtocol(@NonNull final String version, @NonNull final Context context,
                                                    @NonNull final JustinBleService bleService,
                                                    @NonNull final FlowCallback callback,
                                                    @NonNull final SessionStateHandler connectionState) {
        AbstractBleSession session;
        switch (version) {
            case VERSION_0100:
                logger.debug("ACME_BLUETOOTH_VERSION_0100");
                session = new BleSession0100(context, bleService, callback, connectionState);
                break;
            case VERSION_0200:
                logger.debug("ACME_BLUETOOTH_VERSION_0200");
                session = new BleSession0200(context, bleService, callback, connectionState);
                break;
            default:
                session = null;
                break;
        }
        return session;
    }

    /**
     * Lists every action the managers' receivers get. The handleIntent methods shown have no case
     * for the descriptor-written action, so it is ignored there.
     */
    @NonNull
    public static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR");
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED");
        return intentFilter;
    }
}
