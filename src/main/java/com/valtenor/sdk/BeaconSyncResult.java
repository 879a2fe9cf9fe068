package com.valtenor.sdk;

import java.util.List;

/**
 * The beacons a fetch answered, as saved to the BeaconCache.
 */
public class BeaconSyncResult {
    private int httpStatusCode;
    private List<BCBeaconInternal> beacons;
    private boolean isIncludeLatestForApp;

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public List<BCBeaconInternal> getBeacons() {
        return beacons;
    }

    public void setBeacons(List<BCBeaconInternal> beacons) {
        this.beacons = beacons;
    }

    /**
     * True when the beacons are the app's latest, so the cache counts as fresh from now on.
     */
    public boolean isIncludeLatestForApp() {
        return isIncludeLatestForApp;
    }

    public void setIsIncludeLatestForApp(boolean isIncludeLatestForApp) {
        this.isIncludeLatestForApp = isIncludeLatestForApp;
    }
}
