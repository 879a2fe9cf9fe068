/*
 * Holds a category's ID and name, both read-only from outside. It parcels as a single JSON string
 * through JsonCodec.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A beacon's category. Parcelled as its JSON.
 */
public class BCCategory implements Parcelable {

  private String categoryID;
  private String name;

  public static final Parcelable.Creator<BCCategory> CREATOR = JsonCodec.parcelCreator(BCCategory.class);

  public String getCategoryID() {
    return categoryID;
  }

  public String getName() {
    return name;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The whole object travels as one string; CREATOR rebuilds it from that string.
    dest.writeString(JsonCodec.getInstance().toJson(this, BCCategory.class));
  }
}
