package com.valtenor.sdk;

/**
 * Told by a scanner when its scans start or stop and when Bluetooth is turned on or off.
 */
interface ScanListener {
    void onScanStarted(String scanID, long timestamp);

    void onScanStopped(String scanID, long timestamp);

    void onBluetoothEnabled();

    void onBluetoothDisabled();
}
