package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonParser;

/**
 * A point on a map. Parcelled as its JSON.
 */
public class BCPoint implements Parcelable {

  private Double x;
  private Double y;

  public static final Parcelable.Creator<BCPoint> CREATOR = new Parcelable.Creator<BCPoint>() {
    @Override
    public BCPoint createFromParcel(Parcel in) {
      return JsonCodec.getInstance().fromJson(new JsonParser().parse(in.readString()), BCPoint.class);
    }

    @Override
    public BCPoint[] newArray(int size) {
      return new BCPoint[size];
    }
  };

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
