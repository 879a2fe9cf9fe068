package com.valtenor.sdk;

import android.os.Bundle;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request method overwrites the single mAppCallback field first. When requests overlap, all
 * results and errors go to whichever callback was set last.
 */
public class BCAppApi {
    private static final String TAG = "BCAppApi";

    protected String id;
    protected String teamID;
    protected BCAppCallback mAppCallback;

    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long mDuration;

    /**
     * Shared by all requests and dispatched on operation type. A success of any type not listed
     * here is ignored, while every failure goes to the current callback.
     */
    private OperationCallback mOperationCallback = new OperationCallback() {
        @Override
        public void onSuccess(BCOperation operation, Bundle responseBundle) {
            if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP) {
                if (mAppCallback != null) {
                    mAppCallback.onDidUpdateApp();
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN) {
                String appToken = responseBundle.getString("ValteNorSDK_APP_TOKEN");
                if (mAppCallback != null) {
                    mAppCallback.onDidGetAppToken(appToken);
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
                // A null list skips both the cache write and the callback, so the caller hears
                // nothing for that response.
                ArrayList beacons = responseBundle.getParcelableArrayList("ValteNorSDK_BEACONS");
                if (beacons != null) {
                    BeaconCache cache = DataManager.getInstance().getBeaconCache();

                    BeaconSyncResult result = new BeaconSyncResult();
                    result.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    result.setBeacons(beacons);
                    result.setIsIncludeLatestForApp(true);

                    // The cache is saved before the callback, so getCachedBeacons called inside
                    // onDidLoadBeacons already returns the new set.
                    cache.save(result);

                    if (mAppCallback != null) {
                        mAppCallback.onDidLoadBeacons(beacons);
                    }
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES) {
                // As with beacons, a null list means no cache write and no callback.
                ArrayList sites = responseBundle.getParcelableArrayList("ValteNorSDK_SITES");
                if (sites != null) {
                    SiteCache cache = DataManager.getInstance().getSiteCache();

                    BCSiteSyncResult result = new BCSiteSyncResult();
                    result.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    result.setSites(sites);
                    result.setIsIncludeLatestForApp(true);

                    // Saved before notifying, for the same reason as with beacons.
                    cache.save(result);

                    if (mAppCallback != null) {
                        mAppCallback.onDidLoadSites(sites);
                    }
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS) {
                BCAppInsights value = responseBundle.getParcelable("ValteNorSDK_APP_INSIGHTS");
                // These fields hold the arguments of the most recent getAppInsightsForEndDate
                // call. With overlapping calls, that may not be the request this response answers.
                if (mEndDate != null)
                    value.setEndDate(mEndDate);
                if (mPeriod != null)
                    value.setPeriod(mPeriod);
                if (mDuration != null)
                    value.setDuration(mDuration);

                if (mAppCallback != null)
                    mAppCallback.onDidLoadAppInsights(value);
            }
        }

        @Override
        public void onProgress(BCOperation operation, Bundle resultBundle) {
        }

        @Override
        public void onFailure(BCOperation operation, BCError error) {
            if (mAppCallback != null) {
                mAppCallback.onDidFailWithError(error);
            }
        }
    };

    public String getAppID() {
        return id;
    }

    public void setAppID(String appID) {
        this.id = appID;
    }

    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String teamID) {
        this.teamID = teamID;
    }

    /**
     * Gets the timestamp for the time the beacons were cached. Use this in conjunction
     * with hasBeaconsCacheExpired to determine if the cache contains stale beacons.
     *
     * @return the timestamp
     */
    public Date getCachedBeaconsAt() {
        return DataManager.getInstance().getBeaconCache().getLastUpdatedAt();
    }

    /**
     * Gets a list of all the beacon objects associated with the app. To get the list of beacons,
     * an asynchronous request must be made by calling
     * {@link BCAppApi#getBeacons(boolean , BCAppCallback)}.
     */
    public List<? extends BCBeacon> getCachedBeacons() {
        return DataManager.getInstance().getBeaconCache().getBeacons((BCPredicate) null);
    }

    /**
     * Checks if the cache containing beacons has expired.
     *
     * @return true if cache containing beacons has expired; otherwise, false
     */
    public boolean hasBeaconsCacheExpired() {
        return DataManager.getInstance().getBeaconCache().isExpired();
    }

    /**
     * Gets the timestamp for the time the sites were cached. Use this in conjunction
     * with hasSitesCacheExpired to determine if the cache contains stale sites data.
     *
     * @return the timestamp
     */
    public Date getCachedSitesAt() {
        return DataManager.getInstance().getSiteCache().getLastUpdatedAt();
    }

    /**
     * Gets a list of all the site objects associated with the app. To get the list sites,
     * an asynchronous request must be made by calling
     * {@link BCAppApi#getSites(boolean , BCAppCallback)}.
     */
    public List<BCSiteInternal> getCachedSites() {
        return SiteUtils.filterSites(DataManager.getInstance().getSiteCache().getSites(), true);
    }

    /**
     * Checks if the cache containing sites has expired.
     *
     * @return true if cache containing sites has expired; otherwise, false
     */
    public boolean hasSitesCacheExpired() {
        return DataManager.getInstance().getSiteCache().isExpired();
    }

    /**
     * Updates the app with the given BCApp.
     *
     * @param bcApp BCApp
     * @param appCallback the BCAppCallback that receives the request result
     */
    public void updateApp(BCApp bcApp, BCAppCallback appCallback){
        mAppCallback = appCallback;

        try {
            // The cast throws ClassCastException for a BCApp that is not a BCAppInternal. A
            // JSONException is only logged, and the callback is never told.
            JSONObject body = new JSONObject(JsonCodec.getInstance().toJson((BCAppInternal) bcApp, BCAppInternal.class));
            UpdateAppOperation updateAppOperation = new UpdateAppOperation();
            updateAppOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP);
            updateAppOperation.setPath("apps/" + id);
            updateAppOperation.setBody(body);
            updateAppOperation.setCallback(mOperationCallback);
            updateAppOperation.execute();
        } catch (JSONException e) {
            AppLogger.logger.error(TAG, e.toString());
        }
    }

    /**
     * Downloads all the beacons that are associated with the app or returns cached copy.
     * The callback will receive the beacons via the BCAppCallback#onDidLoadBeacons(java.util.List) method.
     *
     * @param useCacheIfValid Use cache if not stale.
     * @param appCallback the BCAppCallback that receives the request result
     */
    public void getBeacons(boolean useCacheIfValid, BCAppCallback appCallback) {
        mAppCallback = appCallback;

        // With a fresh cache, the callback runs synchronously on the calling thread and no request
        // is made. Passing false always fetches.
        if (useCacheIfValid && !hasBeaconsCacheExpired()) {
            if (mAppCallback != null) {
                mAppCallback.onDidLoadBeacons((List) getCachedBeacons());
            }
        } else {
            CachedFetchOperation op = new CachedFetchOperation();
            op.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            op.setPath("beacons");
            // Results are delivered through the shared mOperationCallback, which caches them
            // before notifying.
            op.execute(mOperationCallback, null);
        }
    }

    /**
     * Downloads all the sites that are associated with the app or returns cached copy.
     * The callback will receive the sites via the BCAppCallback#onDidLoadSites(java.util.List) method.
     *
     * @param useCacheIfValid Use cache if not stale.
     * @param appCallback the BCAppCallback that receives the request result
     */
    public void getSites(boolean useCacheIfValid, BCAppCallback appCallback) {
        mAppCallback = appCallback;

        if (useCacheIfValid && !hasSitesCacheExpired()) {
            if (mAppCallback != null) {
                mAppCallback.onDidLoadSites((List) getCachedSites());
            }
        } else {
            CachedFetchOperation op = new CachedFetchOperation();
            op.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES);
            op.setPath("sites");

            // When the cache holds a modifiedAfter mark, only sites changed since then are
            // requested. Without a mark, the full list is fetched.
            Date modifiedAfter = DataManager.getInstance().getSiteCache().getModifiedAfter();
            if (modifiedAfter != null) {
                Map<String, String> params = new HashMap<>();
                params.put("modifiedAfter", DateFormatter.format(modifiedAfter));
                op.setParams(params);
            }

            op.execute(mOperationCallback, null);
        }
    }

    /**
     * Get an app token for the given app
     *
     * @param bcApp BCApp
     * @param appToken String app token
     * @param appCallback the BCAppCallback that receives the request result
     */
    public void getAppToken(BCApp bcApp, String appToken, BCAppCallback appCallback) {
        mAppCallback = appCallback;

        OperationRequest op = new OperationRequest();
        op.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN);
        op.setPath("apps/" + id + "/requestapptoken");
        op.setCallback(mOperationCallback);
        op.execute();
    }

    /**
     * Get app insights with parameters
     *
     * @param endDate Date
     * @param period BCInsightsPeriod
     * @param duration long
     * @param appCallback the BCAppCallback that receives the request result
     */
    public void getAppInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period,
                                         long duration, BCAppCallback appCallback) {
        // Keep parameters so that we can update BCAppInsights result
        mAppCallback = appCallback;
        mEndDate = endDate;
        mPeriod = period;
        // mDuration is boxed, so its null check in the callback only means no insights call has
        // been made yet. After any call it is always set.
        mDuration = duration;

        OperationRequest op = new OperationRequest();
        op.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS);
        op.setPath("teams/" + teamID + "/apps/" + id + "/insights");

        String formattedDate = DateFormatter.format(endDate);
        // The period is sent as its integer code from BCInsights.getPeriodAsInt, not as its name.
        String periodInt = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        String offset = TimeOffsetUtils.getOffset();

        Map<String, String> params = new HashMap<>();
        params.put("endDate", formattedDate);
        params.put("period", periodInt);
        params.put("duration", durationString);
        params.put("offset", offset);
        op.setParams(params);

        op.setCallback(mOperationCallback);
        op.execute();
    }
}
