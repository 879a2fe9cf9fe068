/*
 * Describes a beacon by its IDs, serial number and minor, plus a mutable proximity that ranging
 * updates through setProximity. Parcelling writes one JSON string, which the shared JsonCodec
 * creator reads back.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A beacon of the app, with the proximity it was last ranged at. Parcelled as its JSON.
 */
public class BCBeacon implements Parcelable {
    public enum BCProximity {
        BC_PROXIMITY_IMMEDIATE,
        BC_PROXIMITY_NEAR,
        BC_PROXIMITY_FAR,
        BC_PROXIMITY_UNKNOWN
    }

    protected String beaconID;
    protected String siteID;
    protected String serialNumber;
    protected int minor;
    /**
     * Stays UNKNOWN until setProximity is called.
     */
    protected BCProximity proximity = BCProximity.BC_PROXIMITY_UNKNOWN;

    public static final Parcelable.Creator<BCBeacon> CREATOR = JsonCodec.parcelCreator(BCBeacon.class);

    public String getBeaconID() {
        return beaconID;
    }

    public String getSiteID() {
        return siteID;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getMinor() {
        return minor;
    }

    public BCProximity getProximity() {
        return proximity;
    }

    public void setProximity(BCProximity proximity) {
        this.proximity = proximity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses the runtime class, so a subclass such as BCBeaconInternal writes its own fields
        // too.
        dest.writeString(JsonCodec.getInstance().toJson(this, getClass()));
    }
}
