package com.valtenor.sdk;

/**
 * Chooses the cached beacons that BeaconCache.getBeacons returns.
 */
public interface BCPredicate {
    boolean evaluate(BCBeaconInternal beacon);
}
