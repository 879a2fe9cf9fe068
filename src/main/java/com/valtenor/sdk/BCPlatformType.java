package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonParser;

/**
 * A platform type from the API's lookup list. Parcelled as its JSON.
 */
public class BCPlatformType implements Parcelable {
    private int id;
    private String name;

    public static final Parcelable.Creator<BCPlatformType> CREATOR = new Parcelable.Creator<BCPlatformType>() {
        @Override
        public BCPlatformType createFromParcel(Parcel in) {
            return JsonCodec.getInstance().fromJson(new JsonParser().parse(in.readString()), BCPlatformType.class);
        }

        @Override
        public BCPlatformType[] newArray(int size) {
            return new BCPlatformType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JsonCodec.getInstance().toJson(this, BCPlatformType.class));
    }
}
