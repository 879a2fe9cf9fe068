package com.valtenor.sdk;

import android.content.SharedPreferences;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's sites as fetched so far. Each fetch is merged in by site ID, since a fetch of the sites
 * modified after getModifiedAfter() brings only the changed ones (deleted ones included). It
 * expires an hour after the last fetch of the app's latest sites, and counts as expired while it
 * has never been filled.
 */
class SiteCache extends FetchCache {
    private static final String TAG = "SiteCache";
    private static final String KEY_SITES = "BC_CACHED_SITES";

    public SiteCache() {
        super("BC_CACHED_SITES_AT");
    }

    public void save(BCSiteSyncResult result) {
        SharedPreferences preferences = DataManager.getPreferences();
        if (preferences == null) {
            AppLogger.logger.info(TAG, "save - service is null");
            return;
        }
        Map<String, BCSiteInternal> sites = new LinkedHashMap<>();
        for (BCSiteInternal site : getSites()) {
            sites.put(site.getSiteID(), site);
        }
        for (BCSiteInternal site : result.getSites()) {
            sites.put(site.getSiteID(), site);
        }
        BCSiteInternal[] merged = sites.values().toArray(new BCSiteInternal[0]);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_SITES, JsonCodec.getInstance().toJson(merged, BCSiteInternal[].class));
        if (result.isIncludeLatestForApp()) {
            markUpdated(editor);
        }
        editor.commit();
    }

    /**
     * All cached sites, deleted ones included.
     */
    public List<BCSiteInternal> getSites() {
        SharedPreferences preferences = DataManager.getPreferences();
        String json = preferences == null ? null : preferences.getString(KEY_SITES, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(JsonCodec.getInstance().fromJson(new JsonParser().parse(json), BCSiteInternal[].class)));
    }

    /**
     * The latest modification among the cached sites, or null when none is cached.
     */
    public Date getModifiedAfter() {
        Date latest = null;
        for (BCSiteInternal site : getSites()) {
            if (site.getModifiedAt() != null && (latest == null || site.getModifiedAt().after(latest))) {
                latest = site.getModifiedAt();
            }
        }
        return latest;
    }
}
