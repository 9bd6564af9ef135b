/*
 * Wraps one int so it can be written to a Parcel and rebuilt from one. writeToParcel and the
 * private Parcel constructor must write and read that single int in matching order.
 */
package com.oblevex.justinmobile.obscured;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableInt implements Parcelable {
    private int value;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }

    public static final Parcelable.Creator<ParcelableInt> CREATOR
            = new Parcelable.Creator<ParcelableInt>() {
        public ParcelableInt createFromParcel(Parcel in) {
            return new ParcelableInt(in);
        }

        public ParcelableInt[] newArray(int size) {
            return new ParcelableInt[size];
        }
    };

    private ParcelableInt(Parcel in) {
        value = in.readInt();
    }
}
