package com.valtenor.sdk;

import java.util.List;

/**
 * Told by BeaconExitMonitor of the serial numbers of the beacons that have exited.
 */
public interface ExitListener {
    void onExit(List<String> serialNumbers);
}
