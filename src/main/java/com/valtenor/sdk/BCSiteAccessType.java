package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A site access type from the API's lookup list. Parcelled as its JSON.
 */
public class BCSiteAccessType implements Parcelable {
    private int id;
    private String name;

    public static final Parcelable.Creator<BCSiteAccessType> CREATOR = JsonCodec.parcelCreator(BCSiteAccessType.class);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JsonCodec.getInstance().toJson(this, BCSiteAccessType.class));
    }
}
