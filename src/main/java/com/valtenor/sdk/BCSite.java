package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonParser;

/**
 * A site of the app. Parcelled as its JSON.
 */
public class BCSite implements Parcelable {
    protected String siteID;
    protected String name;

    public static final Parcelable.Creator<BCSite> CREATOR = new Parcelable.Creator<BCSite>() {
        @Override
        public BCSite createFromParcel(Parcel in) {
            return JsonCodec.getInstance().fromJson(new JsonParser().parse(in.readString()), BCSite.class);
        }

        @Override
        public BCSite[] newArray(int size) {
            return new BCSite[size];
        }
    };

    public String getSiteID() {
        return siteID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JsonCodec.getInstance().toJson(this, getClass()));
    }
}
