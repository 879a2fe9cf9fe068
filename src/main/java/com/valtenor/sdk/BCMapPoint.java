package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonParser;

/**
 * Where a beacon sits on one of the site's maps. Parcelled as its JSON.
 */
public class BCMapPoint implements Parcelable {

  private String mapID;
  private BCPoint point;

  public static final Parcelable.Creator<BCMapPoint> CREATOR = new Parcelable.Creator<BCMapPoint>() {
    @Override
    public BCMapPoint createFromParcel(Parcel in) {
      return JsonCodec.getInstance().fromJson(new JsonParser().parse(in.readString()), BCMapPoint.class);
    }

    @Override
    public BCMapPoint[] newArray(int size) {
      return new BCMapPoint[size];
    }
  };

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
