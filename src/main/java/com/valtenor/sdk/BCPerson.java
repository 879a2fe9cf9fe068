/*
 * Holds a person's ID, user name, names and email. These have no accessors, so outside code
 * reaches the data only by parcelling it as JSON.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The person logged in with verifyCredentials. Parcelled as its JSON.
 */
public class BCPerson implements Parcelable {
    private String id;
    private String userName;
    private String firstName;
    private String lastName;
    private String email;

    public static final Parcelable.Creator<BCPerson> CREATOR = JsonCodec.parcelCreator(BCPerson.class);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes a single JSON string, which CREATOR reads back through JsonCodec.
        dest.writeString(JsonCodec.getInstance().toJson(this, BCPerson.class));
    }
}
