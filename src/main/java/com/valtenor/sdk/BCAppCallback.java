package com.valtenor.sdk;

import java.util.List;

/**
 * Receives the results of the requests made through BCAppApi.
 */
public interface BCAppCallback {
    void onDidUpdateApp();

    void onDidGetAppToken(String appToken);

    void onDidLoadBeacons(List beacons);

    void onDidLoadSites(List sites);

    void onDidLoadAppInsights(BCAppInsights appInsights);

    void onDidFailWithError(BCError error);
}
