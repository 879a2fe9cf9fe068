package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A beacon loudness from the API's lookup list. Parcelled as its JSON.
 */
public class BCBeaconLoudness implements Parcelable {
    private int id;
    private String name;

    public static final Parcelable.Creator<BCBeaconLoudness> CREATOR = JsonCodec.parcelCreator(BCBeaconLoudness.class);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JsonCodec.getInstance().toJson(this, BCBeaconLoudness.class));
    }
}
