package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A beacon is reported as exited once it has been missing from more consecutive updateBeacons
 * calls than the threshold allows.
 */
class BeaconExitMonitor {
  private ScanStateManager scanStateManager;

  private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {
    @Override
    public void onDidStartService() {
      AppLogger.logger.log("BCExitMonitor", "onDidStartService");
      BeaconStore beaconStore = DataManager.getInstance().getBeaconStore();

      // populate beacon records with the stored ones
      List<BeaconRecord> beaconRecordList = beaconStore.getBeaconRecords("", null);
      // Stored records are merged into any records already held, keyed by the record key.
      synchronized (beaconRecords) {
        for (BeaconRecord beaconRecord : beaconRecordList) {
          beaconRecords.put(beaconRecord.getKey(), beaconRecord);
        }
      }
      beaconStore.close();
    }

    @Override
    public void onDidStopService() {

    }

    @Override
    public void onScanStart(String scanID, long timestamp) {

    }

    @Override
    public void onScanStop(String scanID, long timestamp) {

    }

    @Override
    public void onScanResult(String scanResult) {

    }

    @Override
    public void onDidFailWithError(BCError error) {

    }
  };

  private Map<String, BeaconRecord> beaconRecords = new ConcurrentHashMap<>();
  private Map<String, ExitListener> exitListeners = new ConcurrentHashMap<>();

  public BeaconExitMonitor() {

  }

  public void startMonitoring() {
    ValteNorSDKService.registerCallback(getClass().getName(), serviceCallback);
  }

  public void addListener(String key, ExitListener exitListener) {
    synchronized (exitListeners) {
      exitListeners.put(key, exitListener);
    }
  }

  public void removeListener(String key) {
    synchronized (exitListeners) {
      exitListeners.remove(key);
    }
  }

  public void updateBeacons(List<? extends BCBeacon> beacons) {
    Map<String, BCBeaconInternal> newBeaconSerialNumbers = new HashMap<>();
    List<String> exitingSerialNumbers = new ArrayList<>();

    // Gather the new beacon serial numbers, for comparison with previous entries
    for (BCBeacon beacon : beacons) {
      // Beacons without a serial number are ignored. The rest must be BCBeaconInternal.
      if (beacon.getSerialNumber() != null) {
        newBeaconSerialNumbers.put(beacon.getSerialNumber(), (BCBeaconInternal)beacon);
      }
    }

    // Check through our cache for existing beacons and see if they are expired
    Set<String> newSerialSet = newBeaconSerialNumbers.keySet();
    synchronized (beaconRecords) {
      Date now = new Date();

      for (String cachedSerial : beaconRecords.keySet()) {
        BeaconRecord record = beaconRecords.get(cachedSerial);
        // Beacon is present in the scan, update the last seen time, reset the counter
        if (newSerialSet.contains(cachedSerial)) {
          // A beacon seen again after exiting is reset here, so it can exit again later.
          record.setMissedCount(0);
          record.setLastSeen(now);
          record.setState(1);
        }
        // Beacon not present in the scan and not yet exited
        else if (record.getState() != 2) {
          // Increment the missed count
          record.setMissedCount(record.getMissedCount() + 1);
          if (isExpired(record, now)) {
            // Beacon has gone missing beyond threshold, update state and add to exiting list
            exitingSerialNumbers.add(cachedSerial);
            record.setState(2);
            AppLogger.logger.log("BCExitMonitor", "exiting beacon %s", cachedSerial);
          }
        }
      }

      // The key set is copied before any new records are added.
      Set<String> existingSerialSet = new HashSet<>(beaconRecords.keySet());
      for (String serialNumber : newSerialSet) {
        // If this beacon is not present in our existing records, add a new entry
        if (!existingSerialSet.contains(serialNumber)) {
          BeaconRecord record = new BeaconRecord(now, serialNumber);
          beaconRecords.put(serialNumber, record);
          // Only new records are saved here. Changes to the counts and state of existing records
          // stay in memory.
          DataManager.getInstance().getBeaconStore().save(record);
          AppLogger.logger.log("BCExitMonitor", "First heard %s", serialNumber);
        }
      }
    }

    // Notify listeners only when beacons have exited
    if (exitingSerialNumbers.size() > 0) {
      synchronized (exitListeners) {
        // Notify all listeners of our exit!
        for (ExitListener exitListener : exitListeners.values()) {
          exitListener.onExit(exitingSerialNumbers);
        }
      }
    }

  }

  /**
   * The threshold counts missed updates, not seconds. For example, at scan state 0 it is 40, so
   * the exit fires on the 41st consecutive miss. With no scan state manager it is 3. The manager
   * is cached once found.
   */
  private long getExitThreshold() {
    long exitScanThreshold = 3;
    if (scanStateManager == null) {
      scanStateManager = ValteNorSDKService.getScanStateManager();
    }
    if (scanStateManager != null) {
      switch (scanStateManager.getScanState()) {
        case 0:
          exitScanThreshold = 8 * 5;
          break;
        case 1:
        case 3:
        case 4:
          exitScanThreshold = 4 * 5;
          break;
        case 2:
          exitScanThreshold = 3;
          break;
        default:
          exitScanThreshold = 8 * 5;
      }
    }
    return exitScanThreshold;
  }

  private boolean isExpired(BeaconRecord item, Date before) {
    if (item == null) {
      return false;
    }

    return item.getMissedCount() > getExitThreshold();
  }
}
