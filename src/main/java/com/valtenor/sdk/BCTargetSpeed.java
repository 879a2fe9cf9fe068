package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonParser;

/**
 * A target speed from the API's lookup list. Parcelled as its JSON.
 */
public class BCTargetSpeed implements Parcelable {
    private int id;
    private String name;

    public static final Parcelable.Creator<BCTargetSpeed> CREATOR = new Parcelable.Creator<BCTargetSpeed>() {
        @Override
        public BCTargetSpeed createFromParcel(Parcel in) {
            return JsonCodec.getInstance().fromJson(new JsonParser().parse(in.readString()), BCTargetSpeed.class);
        }

        @Override
        public BCTargetSpeed[] newArray(int size) {
            return new BCTargetSpeed[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JsonCodec.getInstance().toJson(this, BCTargetSpeed.class));
    }
}
