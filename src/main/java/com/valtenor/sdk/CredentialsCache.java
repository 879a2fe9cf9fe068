package com.valtenor.sdk;

import android.content.SharedPreferences;

/**
 * The credentials of the logged-in person, kept encrypted once the API has accepted them, and
 * sent with later requests until log off clears them.
 */
class CredentialsCache {
    private static final String TAG = "CredentialsCache";
    private static final String KEY = "BC_CACHED_CREDENTIALS";

    public void save(String authorization) {
        SharedPreferences preferences = DataManager.getPreferences();
        if (preferences == null) {
            AppLogger.logger.info(TAG, "save - service is null");
        } else {
            preferences.edit().putString(KEY, SecurityUtils.encrypt(authorization)).commit();
        }
    }

    /**
     * The Authorization header value, or null when none is kept or it cannot be read.
     */
    public String getAuthorization() {
        SharedPreferences preferences = DataManager.getPreferences();
        String stored = preferences == null ? null : preferences.getString(KEY, null);
        if (stored == null) {
            return null;
        }
        try {
            return SecurityUtils.decrypt(stored);
        } catch (Exception e) {
            AppLogger.logger.info(TAG, "unreadable credentials. %s", e);
            return null;
        }
    }

    public void clear() {
        SharedPreferences preferences = DataManager.getPreferences();
        if (preferences == null) {
            AppLogger.logger.info(TAG, "clear - service is null");
        } else {
            preferences.edit().remove(KEY).commit();
        }
    }
}
