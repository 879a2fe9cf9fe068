package com.valtenor.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers callbacks for ranged beacons. The registry is shared by all managers: each ranging
 * cycle of the scanner reaches every registered callback.
 */
public class BCBeaconManager {
    static final List<BCBeaconManagerCallback> callbacks = new CopyOnWriteArrayList<>();

    public void registerCallback(BCBeaconManagerCallback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(BCBeaconManagerCallback callback) {
        callbacks.remove(callback);
    }
}
