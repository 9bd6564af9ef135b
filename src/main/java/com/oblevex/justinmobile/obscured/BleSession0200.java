/*
 * Reuses the whole exchange of BleSession0100 and overrides only unwrap and wrap; when several
 * containers carry id 1, the first one wins.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;

import java.util.Collections;

/**
 * The exchange with a 0200 lock: as with 0100, with each packet in one container of id 1.
 */
public class BleSession0200 extends BleSession0100 {

    private static final long PACKET_CONTAINER_ID = 1L;

    public BleSession0200(Context context, JustinBleService bleService, FlowCallback callback,
                          SessionStateHandler sessionStateHandler) {
        super(context, bleService, callback, sessionStateHandler);
    }

    @Override
    protected byte[] unwrap(byte[] data) {
        for (ContainerData container : new ContainerEncoder().decode(data)) {
            if (container.id == PACKET_CONTAINER_ID) {
                return container.data;
            }
        }
        // With no id-1 container, an empty packet goes on, and BleSession0100 then ends the
        // session with 400.
        return new byte[0];
    }

    @Override
    protected byte[] wrap(byte[] data) {
        // For example, the answer AA BB goes out as 01 02 AA BB.
        return new ContainerEncoder().encode(Collections.singletonList(new ContainerData(PACKET_CONTAINER_ID, data)));
    }
}
