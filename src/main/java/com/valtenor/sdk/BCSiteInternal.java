package com.valtenor.sdk;

import android.os.Parcelable;

import java.util.Date;

/**
 * A site as the API answers it, with when it was last modified and whether it was deleted (a sync
 * that asks for the sites modified after a date gets deleted ones too). Parcelled as its JSON.
 */
public class BCSiteInternal extends BCSite {
    private Date modifiedAt;
    private boolean deleted;

    public static final Parcelable.Creator<BCSiteInternal> CREATOR = JsonCodec.parcelCreator(BCSiteInternal.class);

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
