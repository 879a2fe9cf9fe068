package com.valtenor.sdk;

import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * The verified app's remote options (name to value), which ScanConfig reads.
 */
class RemoteOptionsCache {
    private static final String TAG = "RemoteOptionsCache";
    private static final String KEY = "BC_CACHED_REMOTE_OPTIONS";

    /**
     * Replaces the kept options; null removes them.
     */
    public void save(Map<String, String> options) {
        SharedPreferences preferences = DataManager.getPreferences();
        if (preferences == null) {
            AppLogger.logger.info(TAG, "save - service is null");
        } else {
            String json = options == null ? null : JsonCodec.getInstance().toJson(options, Map.class);
            preferences.edit().putString(KEY, json).commit();
        }
    }

    /**
     * The option's value, or null when it is not kept.
     */
    public String getOption(String name) {
        SharedPreferences preferences = DataManager.getPreferences();
        String json = preferences == null ? null : preferences.getString(KEY, null);
        if (json == null) {
            return null;
        }
        JsonElement value = new JsonParser().parse(json).getAsJsonObject().get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
