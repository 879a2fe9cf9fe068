package com.valtenor.sdk;

import android.content.SharedPreferences;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's beacons as last fetched. It expires an hour after the last fetch of the app's latest
 * beacons, and counts as expired until the first such fetch.
 */
class BeaconCache extends FetchCache {
    private static final String TAG = "BeaconCache";
    private static final String KEY_BEACONS = "BC_CACHED_BEACONS";

    public BeaconCache() {
        super("BC_CACHED_BEACONS_AT");
    }

    public void save(BeaconSyncResult result) {
        SharedPreferences preferences = DataManager.getPreferences();
        if (preferences == null) {
            AppLogger.logger.info(TAG, "save - service is null");
            return;
        }
        BCBeaconInternal[] beacons = result.getBeacons().toArray(new BCBeaconInternal[0]);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_BEACONS, JsonCodec.getInstance().toJson(beacons, BCBeaconInternal[].class));
        if (result.isIncludeLatestForApp()) {
            markUpdated(editor);
        }
        editor.commit();
    }

    /**
     * The cached beacons the predicate accepts; all of them for a null predicate.
     */
    public List<BCBeaconInternal> getBeacons(BCPredicate predicate) {
        List<BCBeaconInternal> result = new ArrayList<>();
        SharedPreferences preferences = DataManager.getPreferences();
        String json = preferences == null ? null : preferences.getString(KEY_BEACONS, null);
        if (json != null) {
            for (BCBeaconInternal beacon : JsonCodec.getInstance().fromJson(new JsonParser().parse(json), BCBeaconInternal[].class)) {
                if (predicate == null || predicate.evaluate(beacon)) {
                    result.add(beacon);
                }
            }
        }
        return result;
    }
}
