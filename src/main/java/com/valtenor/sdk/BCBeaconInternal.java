package com.valtenor.sdk;

import android.os.Parcelable;

/**
 * A beacon as the API answers it: where it is, what it advertises (proximity UUID, major, minor and
 * its RSSI at 1 m), and the signal it was last ranged with. Parcelled as its JSON.
 */
public class BCBeaconInternal extends BCBeacon {
    private String siteName;
    private String name;
    private BCCategory[] categories;
    private BCMapPoint mapPoint;
    private String proximityUUID;
    private int major;
    private Integer measuredPower;
    private Integer rssi;
    private Double accuracy;

    public static final Parcelable.Creator<BCBeaconInternal> CREATOR = JsonCodec.parcelCreator(BCBeaconInternal.class);

    public String getSiteName() {
        return siteName;
    }

    public String getName() {
        return name;
    }

    public BCCategory[] getCategories() {
        return categories;
    }

    public BCMapPoint getMapPoint() {
        return mapPoint;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public Integer getMeasuredPower() {
        return measuredPower;
    }

    public Integer getRSSI() {
        return rssi;
    }

    public void setRSSI(Integer rssi) {
        this.rssi = rssi;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }
}
