package com.valtenor.sdk;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scanning common to both scanners: starts and stops scans per state, reads the app's beacons out
 * of the advertisements and hands the beacons ranged in each ranging cycle on.
 */
abstract class BleScannerBase extends ScanStateManager {
    private static final String TAG = "ValteNorBLEScanner";
    /**
     * One ranging cycle; BeaconExitMonitor counts its exit threshold in these cycles.
     */
    private static final long RANGING_PERIOD_MS = 1000L;
    /**
     * Proximity bands by estimated distance in metres; beyond NEAR is far.
     */
    private static final double IMMEDIATE_METRES = 0.5;
    private static final double NEAR_METRES = 3.0;

    private final Map<String, BCBeaconInternal> rangedBeacons = new ConcurrentHashMap<>();
    // Serial number of each beacon inside a site -> that site's ID. Touched on the main looper only.
    private final Map<String, String> siteOfSerial = new HashMap<>();
    private BeaconExitMonitor exitMonitor;

    private final Runnable rangingRunnable = new Runnable() {
        @Override
        public void run() {
            if (isScanActive()) {
                List<BCBeacon> beacons = new ArrayList<>();
                for (String key : rangedBeacons.keySet()) {
                    beacons.add(rangedBeacons.remove(key));
                }
                for (BCBeacon beacon : beacons) {
                    enterSite((BCBeaconInternal) beacon);
                }
                for (BCBeaconManagerCallback callback : BCBeaconManager.callbacks) {
                    callback.didRangeValteNorBeacons(beacons);
                }
                if (exitMonitor != null) {
                    exitMonitor.updateBeacons(beacons);
                }
            }
            handler.postDelayed(this, RANGING_PERIOD_MS);
        }
    };

    private final ExitListener exitListener = new ExitListener() {
        @Override
        public void onExit(List<String> serialNumbers) {
            for (String serialNumber : serialNumbers) {
                String siteID = siteOfSerial.remove(serialNumber);
                // The last beacon of a site gone means the site is left.
                if (siteID != null && !siteOfSerial.containsValue(siteID)) {
                    decrementSitesInside();
                }
            }
        }
    };

    public BleScannerBase(ScanListener listener) {
        super(listener);
    }

    protected abstract boolean startScan();

    protected abstract boolean stopScan();

    void setExitMonitor(BeaconExitMonitor monitor) {
        exitMonitor = monitor;
        monitor.addListener(getClass().getName(), exitListener);
    }

    @Override
    public void onInitialize() {
        registerReceivers();
        handler.removeCallbacks(rangingRunnable);
        handler.postDelayed(rangingRunnable, RANGING_PERIOD_MS);
        refreshNow();
        applyState(getScanState());
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(rangingRunnable);
        cancelStateTimer();
        cancelAlarm();
        unregisterReceivers();
        if (isScanActive()) {
            stopScan();
            setScanActive(false);
        }
    }

    /**
     * Starts the scan of the current state afresh (and its alarm), e.g. when the alarm wakes the service.
     */
    @Override
    public void onReset() {
        onStateChanged();
    }

    /**
     * Every state scans (the scanners pick the scan mode); the background states 0 and 4 also set
     * the alarm that wakes the service to scan again.
     */
    @Override
    protected void onStateChanged() {
        AppLogger.logger.info(TAG, "onStateChanged %s", stateName(getScanState()));
        if (isScanActive()) {
            stopScan();
        }
        if (getScanState() == 0 || getScanState() == 4) {
            scheduleAlarm();
        } else {
            cancelAlarm();
        }
        boolean started = startScan();
        setScanActive(started);
        if (started) {
            setLastScanTime(System.currentTimeMillis());
        }
    }

    /**
     * Reads iBeacon-style manufacturer data (0x02 0x15, proximity UUID, major, minor, tx power) from
     * each advertising structure and keeps the app's beacons that it names.
     */
    @Override
    public void onDeviceDiscovered(String name, String address, int rssi, byte[] advertisedData) {
        BCApp app = BCAccountManager.getInstance().getVerifiedApp();
        if (advertisedData == null || app == null) {
            return;
        }
        int i = 0;
        while (i < advertisedData.length) {
            int length = advertisedData[i] & 0xFF;
            if (length == 0 || i + length >= advertisedData.length) {
                break;
            }
            if ((advertisedData[i + 1] & 0xFF) == 0xFF && length >= 26
                    && advertisedData[i + 4] == 0x02 && advertisedData[i + 5] == 0x15) {
                ByteBuffer buffer = ByteBuffer.wrap(advertisedData, i + 6, 21);
                UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
                int major = buffer.getShort() & 0xFFFF;
                int minor = buffer.getShort() & 0xFFFF;
                int txPower = buffer.get();
                rangeBeacon(app, uuid.toString(), major, minor, txPower, rssi);
            }
            i += length + 1;
        }
    }

    private void rangeBeacon(BCApp app, String uuid, int major, int minor, int txPower, int rssi) {
        for (BCBeacon item : app.getCachedBeacons()) {
            BCBeaconInternal beacon = (BCBeaconInternal) item;
            if (uuid.equalsIgnoreCase(beacon.getProximityUUID()) && beacon.getMajor() == major && beacon.getMinor() == minor) {
                int measuredPower = beacon.getMeasuredPower() != null ? beacon.getMeasuredPower() : txPower;
                // Unknown when either value is no real signal level (dBm below 0).
                double accuracy = (rssi >= 0 || measuredPower >= 0) ? -1.0 : Math.pow(10.0, (measuredPower - rssi) / 20.0);
                beacon.setRSSI(rssi);
                beacon.setAccuracy(accuracy);
                if (accuracy < 0) {
                    beacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN);
                } else if (accuracy < IMMEDIATE_METRES) {
                    beacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE);
                } else if (accuracy < NEAR_METRES) {
                    beacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
                } else {
                    beacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_FAR);
                }
                rangedBeacons.put(uuid + ":" + major + ":" + minor, beacon);
            }
        }
    }

    /**
     * The first ranged beacon of a site raises the count of sites inside.
     */
    private void enterSite(BCBeaconInternal beacon) {
        String serialNumber = beacon.getSerialNumber();
        String siteID = beacon.getSiteID();
        if (serialNumber == null || siteID == null || siteOfSerial.containsKey(serialNumber)) {
            return;
        }
        boolean firstOfSite = !siteOfSerial.containsValue(siteID);
        siteOfSerial.put(serialNumber, siteID);
        if (firstOfSite) {
            incrementSitesInside();
        }
    }
}
