/*
 * Drives one BLE exchange with a lock, acting as both transport and key provider for a
 * JustinMobileProtocol created anew on each start. start must run first: it sets the inherited
 * mobileKey and active fields, marks the state handler busy, registers a receiver and enables
 * notifications. Each broadcast then goes through handleIntent, which does nothing once active is
 * false. The session ends in one of two ways: on the write that follows the CLOSE answer, with tag
 * ID_11 reported to the FlowCallback, or through finish with an error code. Subclasses change only
 * the framing in wrap and unwrap.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.util.UUID;

/**
 * The exchange with a 0100 lock: the lock's commands arrive as notifications of 0002, each
 * answer is written to 0003, and the result is reported once the answer to CLOSE is written.
 */
public class BleSession0100 extends AbstractBleSession implements Transport, KeyProvider {

    private static final UUID NOTIFY_UUID = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID WRITE_UUID = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");
    private static final byte CLOSE_TAG = 0x01;

    private final FlowCallback callback;
    private JustinMobileProtocol protocol;
    private boolean closing;

    public BleSession0100(Context context, JustinBleService bleService, FlowCallback callback,
                          SessionStateHandler sessionStateHandler) {
        super(context, bleService, sessionStateHandler);
        this.callback = callback;
    }

    @Override
    public void start(MobileKey mobileKey) {
        this.mobileKey = mobileKey;
        // active is set before the receiver is registered, because handleIntent drops every
        // broadcast while active is false.
        active = true;
        closing = false;
        stateHandler.setBusy(true);
        protocol = new JustinMobileProtocol(this, this);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleIntent(intent);
            }
        };
        context.registerReceiver(receiver, BluetoothUtils.createIntentFilter());
        // If notifications can't be enabled, the session ends at once with error 409, and the
        // error is not reported.
        if (!bleService.setCharacteristicNotification(characteristic(NOTIFY_UUID), true)) {
            finish(new JustinException(409), false);
        }
    }

    /**
     * The lock's packet as carried in a notification.
     */
    protected byte[] unwrap(byte[] data) {
        return data;
    }

    /**
     * The phone's answer as written to the lock.
     */
    protected byte[] wrap(byte[] data) {
        return data;
    }

    private void handleIntent(Intent intent) {
        if (!active) {
            return;
        }
        switch (intent.getAction()) {
            case "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED":
                finish(new JustinException(406), true);
                break;
            case "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE":
                try {
                    byte[] packet = unwrap(ByteUtils.hexToBytes(intent.getStringExtra(JustinBleService.EXTRA_DATA)));
                    byte[] answer = protocol.processPacket(packet, false);
                    // closing is set only after the protocol answers; an empty packet throws here
                    // and ends the session with 400.
                    closing = packet[0] == CLOSE_TAG;
                    BluetoothGattCharacteristic write = characteristic(WRITE_UUID);
                    write.setValue(wrap(answer));
                    if (!bleService.writeCharacteristic(write)) {
                        finish(new JustinException(406), true);
                    }
                } catch (RuntimeException e) {
                    finish(new JustinException(400), false);
                }
                break;
            case "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED":
                // Write-finished broadcasts for earlier answers change nothing; only the one after
                // CLOSE's answer ends the session.
                if (closing) {
                    active = false;
                    close();
                    // Without an ID_11 tag the result wraps null bytes, so its header and its
                    // audit data are both null.
                    AccessEntry result = mobileKey.getKeyTag(new FileId(FileId.ID_11));
                    callback.onSuccess(new TransactionResult(result == null ? null : result.getValue()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * active is cleared first, so broadcasts that arrive while close runs are dropped.
     */
    private void finish(JustinException error, boolean reportError) {
        active = false;
        close();
        callback.onError(error, reportError);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        // The first GATT service is taken to hold both the notify and the write characteristic.
        return bleService.getSupportedGattServices().get(0).getCharacteristic(uuid);
    }

    @Override
    public MobileKey getKey() {
        return mobileKey;
    }

    @Override
    public Pair<MobileKey, Boolean> selectKey(String identifier) {
        // Every identifier gets this session's key, always flagged true.
        return new Pair<MobileKey, Boolean>(mobileKey, true);
    }

    @Override
    public void onSessionEnd() {
    }
}
