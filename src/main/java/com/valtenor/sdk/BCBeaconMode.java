package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonParser;

/**
 * A beacon mode from the API's lookup list. Parcelled as its JSON.
 */
public class BCBeaconMode implements Parcelable {
    private int id;
    private String name;

    public static final Parcelable.Creator<BCBeaconMode> CREATOR = new Parcelable.Creator<BCBeaconMode>() {
        @Override
        public BCBeaconMode createFromParcel(Parcel in) {
            return JsonCodec.getInstance().fromJson(new JsonParser().parse(in.readString()), BCBeaconMode.class);
        }

        @Override
        public BCBeaconMode[] newArray(int size) {
            return new BCBeaconMode[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JsonCodec.getInstance().toJson(this, BCBeaconMode.class));
    }
}
