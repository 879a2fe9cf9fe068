/*
 * Holds a map point's coordinates as nullable Doubles and parcels them as one JSON string.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point on a map. Parcelled as its JSON.
 */
public class BCPoint implements Parcelable {

  /**
   * Boxed values, so a missing coordinate reads as null rather than 0.
   */
  private Double x;
  private Double y;

  public static final Parcelable.Creator<BCPoint> CREATOR = JsonCodec.parcelCreator(BCPoint.class);

  public Double getX() {
    return x;
  }

  public Double getY() {
    return y;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(JsonCodec.getInstance().toJson(this, BCPoint.class));
  }
}
