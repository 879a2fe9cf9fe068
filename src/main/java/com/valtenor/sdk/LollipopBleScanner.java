/*
 * Runs Bluetooth LE discovery through the platform BluetoothLeScanner with no filters.
 * scanCallback unwraps single and batched results into the inherited onDeviceDiscovered. startScan
 * creates a fresh scan id, notifies the listener, and picks a scan mode from the shared scan state
 * and the background flag. stopScan reports that same id and unregisters the callback. The scanner
 * object is fetched in the constructor and fetched again on start if it is still missing.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import java.util.List;
import java.util.UUID;

/**
 * Low level scanning using BluetoothLeScanner and ScanCallback.
 * State handling is defined in the parent classes.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP) class LollipopBleScanner extends BleScannerBase { private BluetoothLeScanner leScanner;
 public LollipopBleScanner(ScanListener scanListener) { super(scanListener);
 bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
 if (bluetoothAdapter != null) {

 // With no adapter, leScanner stays null; startScan then fails its adapter check and returns
 // false.
 leScanner = bluetoothAdapter.getBluetoothLeScanner(); } else { AppLogger.logger.warn("ValteNorBLEScannerScheduledLollipop", "error: mBtAdapter == null");

 }
 }
 private final ScanCallback scanCallback = new ScanCallback() { @Override
 public void onScanResult(int callbackType, ScanResult result) {
 // Results without a scan record are dropped. The name is taken from the advertised record rather
 // than the device, so it reflects only what was broadcast.
 if (result != null && result.getScanRecord() != null) {
 onDeviceDiscovered(result.getScanRecord().getDeviceName(), result.getDevice().getAddress(), result.getRssi(), result.getScanRecord().getBytes());
 } }

 @Override
 public void onBatchScanResults(List<ScanResult> results) {
 AppLogger.logger.info("ValteNorBLEScannerScheduledLollipop", "onBatchScanResults: %d", results.size()); for (ScanResult result : results) {
 // Each batched result is replayed through onScanResult, so batched and single deliveries share
 // one path.
 onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result); } } @Override
 public void onScanFailed(int errorCode) {
 // Failures arrive asynchronously and are only logged. startScan has already returned by then, so
 // its result does not reflect them.
 AppLogger.logger.error("ValteNorBLEScannerScheduledLollipop", "error: ScanCallback.onScanFailed with code: %d", errorCode);

 }

 }; @Override
 protected boolean startScan() { boolean result = true;
 // The scanner is fetched again if the constructor got none, for example when the object was built
 // while Bluetooth was off.
 if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) { if (leScanner == null) { leScanner = bluetoothAdapter.getBluetoothLeScanner();
 } try {
 UUID scanId = UUID.randomUUID(); setScanId(scanId);
 if (listener != null) { AppLogger.logger.warn("ValteNorBLEScannerScheduledLollipop", "started scanning %s", stateName(getScanState())); listener.onScanStarted(scanId.toString(), System.currentTimeMillis());
 } int scanMode = scanMode(); ScanSettings settings = new ScanSettings.Builder()
 .setScanMode(scanMode)
 .build();
 // A null filter list means every nearby advertisement is delivered.
 leScanner.startScan(null, settings, scanCallback);
 } catch (Exception e) {
 AppLogger.logger.error("ValteNorBLEScannerScheduledLollipop", "Could not start scanning: %s", e); result = false;
 }
 } else {

 AppLogger.logger.warn("ValteNorBLEScannerScheduledLollipop", "error: mBtAdapter == null || !mBtAdapter.isEnabled()"); result = false;
 }
 return result; } @Override
 protected boolean stopScan() {
 boolean result = true; try {
 AppLogger.logger.warn("ValteNorBLEScannerScheduledLollipop", "stopped scanning"); if (listener != null) {
 listener.onScanStopped(getScanId().toString(), System.currentTimeMillis());
 }
 leScanner.stopScan(scanCallback); } catch (Exception e) { AppLogger.logger.error("ValteNorBLEScannerScheduledLollipop", "Could not stop scanning: %s", e);
 result = false;
 } return result;
 } private int scanMode() {
 // Low latency is the default. The mode drops to low power only when the app is in the background
 // and the state is 4 (background in site) or 0 (background not in site). Example: in the
 // background but still in state 1 after a screen-on, low latency is kept.
 int mode = ScanSettings.SCAN_MODE_LOW_LATENCY; if (isInBackground()) { if ( getScanState() == 4
 || getScanState() == 0) {
 AppLogger.logger.info("ValteNorBLEScannerScheduledLollipop", "scan mode low power");

 mode = ScanSettings.SCAN_MODE_LOW_POWER;
 } else { AppLogger.logger.info("ValteNorBLEScannerScheduledLollipop", "scan mode low latency");
 }
 } return mode;
 } }
