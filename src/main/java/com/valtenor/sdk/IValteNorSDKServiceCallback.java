package com.valtenor.sdk;

/**
 * Told by ValteNorSDKService when it starts or stops, when its scans start or stop and when it fails.
 */
interface IValteNorSDKServiceCallback {
    void onDidStartService();

    void onDidStopService();

    void onScanStart(String scanID, long timestamp);

    void onScanStop(String scanID, long timestamp);

    void onScanResult(String scanResult);

    void onDidFailWithError(BCError error);
}
