package com.valtenor.sdk;

import android.content.SharedPreferences;

import java.util.Date;

/**
 * What the caches of fetched lists share: when the app's latest list was last fetched, and whether
 * that was more than an hour ago (or never).
 */
abstract class FetchCache {
    static final long EXPIRY_MILLIS = 60 * 60 * 1000L;
    private final String updatedAtKey;

    FetchCache(String updatedAtKey) {
        this.updatedAtKey = updatedAtKey;
    }

    void markUpdated(SharedPreferences.Editor editor) {
        editor.putLong(updatedAtKey, System.currentTimeMillis());
    }

    public Date getLastUpdatedAt() {
        SharedPreferences preferences = DataManager.getPreferences();
        if (preferences == null || !preferences.contains(updatedAtKey)) {
            return null;
        }
        return new Date(preferences.getLong(updatedAtKey, 0));
    }

    public boolean isExpired() {
        Date lastUpdatedAt = getLastUpdatedAt();
        return lastUpdatedAt == null || System.currentTimeMillis() - lastUpdatedAt.getTime() > EXPIRY_MILLIS;
    }
}
