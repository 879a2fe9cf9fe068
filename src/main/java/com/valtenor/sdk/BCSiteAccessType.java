package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonParser;

/**
 * A site access type from the API's lookup list. Parcelled as its JSON.
 */
public class BCSiteAccessType implements Parcelable {
    private int id;
    private String name;

    public static final Parcelable.Creator<BCSiteAccessType> CREATOR = new Parcelable.Creator<BCSiteAccessType>() {
        @Override
        public BCSiteAccessType createFromParcel(Parcel in) {
            return JsonCodec.getInstance().fromJson(new JsonParser().parse(in.readString()), BCSiteAccessType.class);
        }

        @Override
        public BCSiteAccessType[] newArray(int size) {
            return new BCSiteAccessType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JsonCodec.getInstance().toJson(this, BCSiteAccessType.class));
    }
}
