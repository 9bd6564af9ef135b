/*
 * Wraps the raw manufacturer data bytes of an advertisement and reads fixed positions from it:
 * bytes 0 and 1 as a header, byte 2 as a counter, and byte 4 as a status byte that StatusFlags
 * parses.
 */
package com.oblevex.justinmobile.obscured;

import android.support.annotation.NonNull;

/**
 * Class that represents the manufacturer specific info broadcast in advertisements by both Proximity and Remote peripherals
 */

public class AdvertisementData {
    private byte[] data;

    public AdvertisementData(@NonNull byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Null argument");
        }
        // Five bytes is the minimum, so index 4, the highest one read, is always in range.
        if (data.length < 5) {
            throw new IllegalArgumentException("Invalid data length");
        }
        this.data = data;
    }

    public boolean hasHeader() {
        return data[0] == (byte) 0x99 && data[1] == (byte) 0x01;
    }

    public byte getCounter() {
        return data[2];
    }

    public boolean isNear() {
        return getStatus().getProximity() == StatusFlags.ProximityState.NEAR;
    }

    public StatusFlags getStatus() {
        return new StatusFlags(data[4]);
    }
}
