package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Map;

/**
 * The app as the API answers it, plus what the SDK keeps with it: the hash of the token it was
 * verified with and when. Parcelled as its JSON.
 */
public class BCAppInternal extends BCApp implements Parcelable {
    private String verificationCode;
    private Date verifiedAt;
    private Map<String, String> remoteOptions;

    public static final Parcelable.Creator<BCAppInternal> CREATOR = JsonCodec.parcelCreator(BCAppInternal.class);

    @Override
    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public void setVerifiedAt(Date verifiedAt) {
        this.verifiedAt = verifiedAt;
    }

    public Map<String, String> getRemoteOptions() {
        return remoteOptions;
    }

    /**
     * Copies the properties the API gives an app.
     */
    @Override
    public void copyApiPropertiesFromApp(BCAppInternal app) {
        setAppID(app.getAppID());
        setTeamID(app.getTeamID());
        setName(app.getName());
        remoteOptions = app.remoteOptions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JsonCodec.getInstance().toJson(this, BCAppInternal.class));
    }
}
