package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonParser;

/**
 * A beacon loudness from the API's lookup list. Parcelled as its JSON.
 */
public class BCBeaconLoudness implements Parcelable {
    private int id;
    private String name;

    public static final Parcelable.Creator<BCBeaconLoudness> CREATOR = new Parcelable.Creator<BCBeaconLoudness>() {
        @Override
        public BCBeaconLoudness createFromParcel(Parcel in) {
            return JsonCodec.getInstance().fromJson(new JsonParser().parse(in.readString()), BCBeaconLoudness.class);
        }

        @Override
        public BCBeaconLoudness[] newArray(int size) {
            return new BCBeaconLoudness[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JsonCodec.getInstance().toJson(this, BCBeaconLoudness.class));
    }
}
