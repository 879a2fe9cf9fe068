package com.valtenor.sdk;

import java.util.List;

/**
 * The sites a fetch answered, as saved to the SiteCache.
 */
public class BCSiteSyncResult {
    private int httpStatusCode;
    private List<BCSiteInternal> sites;
    private boolean isIncludeLatestForApp;

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public List<BCSiteInternal> getSites() {
        return sites;
    }

    public void setSites(List<BCSiteInternal> sites) {
        this.sites = sites;
    }

    /**
     * True when the sites bring the cache up to the app's latest, so it counts as fresh from now on.
     */
    public boolean isIncludeLatestForApp() {
        return isIncludeLatestForApp;
    }

    public void setIsIncludeLatestForApp(boolean isIncludeLatestForApp) {
        this.isIncludeLatestForApp = isIncludeLatestForApp;
    }
}
