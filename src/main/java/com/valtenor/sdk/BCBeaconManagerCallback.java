package com.valtenor.sdk;

import java.util.List;

/**
 * Receives the beacons ranged in each ranging cycle; subclasses override what they need.
 */
public class BCBeaconManagerCallback {
    public void didRangeValteNorBeacons(List<BCBeacon> beacons) {
        AppLogger.logger.debug("BCBeaconManager", "ranged %d beacons", beacons.size());
    }
}
