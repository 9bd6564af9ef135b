/*
 * Base for a BLE session that holds the context, the service, a state handler, a mobile key and a
 * broadcast receiver for subclasses, and reports whether the session is active. Closing clears the
 * busy and connected flags on the state handler and then drops the receiver registration.
 */
package com.oblevex.justinmobile.obscured;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.model.MobileKey;

public abstract class AbstractBleSession implements BleSessionControl {
    public static final int VALUE_0 = 0;
    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    public static final int VALUE_3 = 3;
    public static final int VALUE_5 = 5;
    public static final int VALUE_6 = 6;
    public static final int VALUE_10 = 10;
    public static final int VALUE_14 = 14;
    public static final int VALUE_18 = 18;
    public static final int VALUE_22 = 22;
    public static final int VALUE_7 = 7;
    public static final int VALUE_26 = 26;
    public static final int VALUE_11 = 11;
    public static final int VALUE_30 = 30;
    /**
     * Starts true, and nothing in this class sets it to false.
     */
    protected boolean active = true;
    protected Context context;
    protected JustinBleService bleService;
    protected SessionStateHandler stateHandler;
    protected MobileKey mobileKey;
    protected BroadcastReceiver receiver;

    public AbstractBleSession(
            Context context,
            JustinBleService bleService,
            SessionStateHandler sessionStateHandler) {
        this.context = context;
        this.bleService = bleService;
        this.stateHandler = sessionStateHandler;
    }

    public boolean isActive() {
        return active;
    }

    public void close() {
        // The flags are cleared before the receiver is dropped, so the handler shows the session
        // as idle even if unregistering fails.
        stateHandler.setBusy(false);
        stateHandler.setConnected(false);
        unregisterReceiver();
    }

    protected boolean unregisterReceiver() {
        boolean retVal = false;
        try {
            // Context.unregisterReceiver throws if the receiver was never registered. That
            // exception is swallowed here, and the method then returns false instead of true.
            context.unregisterReceiver(receiver);
            retVal = true;
        } catch (Exception ex) {
        }
        return retVal;
    }
}
