package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An app's insights: the number of visits in each period, oldest first. Parcelled as its JSON.
 */
public class BCAppInsights extends BCInsights implements Parcelable {
    private String appID;
    private int[] visitCounts;

    public static final Parcelable.Creator<BCAppInsights> CREATOR = JsonCodec.parcelCreator(BCAppInsights.class);

    public int[] getVisitCounts() {
        return visitCounts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JsonCodec.getInstance().toJson(this, BCAppInsights.class));
    }
}
