package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where a beacon sits on one of the site's maps. Parcelled as its JSON.
 */
public class BCMapPoint implements Parcelable {

  private String mapID;
  private BCPoint point;

  public static final Parcelable.Creator<BCMapPoint> CREATOR = JsonCodec.parcelCreator(BCMapPoint.class);

  public String getMapID() {
    return mapID;
  }

  public BCPoint getPoint() {
    return point;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(JsonCodec.getInstance().toJson(this, BCMapPoint.class));
  }
}
