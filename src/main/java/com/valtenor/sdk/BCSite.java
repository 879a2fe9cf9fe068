/*
 * Holds a site's ID and name for subclasses. It parcels as JSON, using the runtime class so
 * subclass fields are included.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A site of the app. Parcelled as its JSON.
 */
public class BCSite implements Parcelable {
    protected String siteID;
    protected String name;

    public static final Parcelable.Creator<BCSite> CREATOR = JsonCodec.parcelCreator(BCSite.class);

    public String getSiteID() {
        return siteID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // getClass() makes a BCSiteInternal write its modified date and deleted flag too.
        dest.writeString(JsonCodec.getInstance().toJson(this, getClass()));
    }
}
