/*
 * Runs Bluetooth LE discovery through the adapter's legacy start and stop scan calls, using one
 * callback object that passes each advertisement's device name, address, signal strength and raw
 * record to the inherited onDeviceDiscovered. startScan and stopScan begin and end each session
 * with a fresh scan id and listener notifications. Both only log a warning and return false when
 * the adapter is missing or switched off.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Low level scanning using BluetoothAdapter.LeScanCallback.
 * State handling is defined in the parent classes.
 */
class JellyBeanBleScanner extends BleScannerBase { @SuppressLint("NewApi")
 private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
 @Override
 public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
 // The name comes from the device object, so it can be null when the remote device has not
 // reported one.
 onDeviceDiscovered(device.getName(), device.getAddress(), rssi, scanRecord); }
 };
 public JellyBeanBleScanner(ScanListener scanListener) { super(scanListener);
 bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
 } @SuppressLint("NewApi") @Override
 protected boolean startScan() {
 boolean result = false;

 if ( bluetoothAdapter != null && bluetoothAdapter.isEnabled() ) {
 try {

 // The new id is stored before the listener is told, so onScanStarted and the later onScanStopped
 // report the same session id.
 UUID scanId = UUID.randomUUID(); setScanId(scanId);
 if (listener != null) {
 AppLogger.logger.debug("ValteNorBLEScannerJellyBean", "started scanning %s", stateName(getScanState())); listener.onScanStarted(scanId.toString(), System.currentTimeMillis());
 }

 // A false return means the stack refused the scan. stopLeScan with the same callback then clears
 // any partial registration, and the method returns false.
 result = bluetoothAdapter.startLeScan(leScanCallback); if (!result) {

 AppLogger.logger.warn("ValteNorBLEScannerJellyBean", "mBtAdapter could not start Le Scan");
 bluetoothAdapter.stopLeScan(leScanCallback);
 } } catch (Exception e) { AppLogger.logger.warn("ValteNorBLEScannerJellyBean", "Could not start scanning: %s", e);
 }
 } else {
 AppLogger.logger.warn("ValteNorBLEScannerJellyBean", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");
 }
 return result;
 }
 @SuppressLint("NewApi") @Override
 protected boolean stopScan() { boolean result = true; if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
 try {
 AppLogger.logger.info("ValteNorBLEScannerJellyBean", "stopped scanning"); if (listener != null) {
 listener.onScanStopped(getScanId().toString(), System.currentTimeMillis());
 }
 bluetoothAdapter.stopLeScan(leScanCallback);
 } catch (Exception e) { AppLogger.logger.error("ValteNorBLEScannerJellyBean", "Could not stop scanning: %s", e);
 result = false;
 } } else {
 AppLogger.logger.warn("ValteNorBLEScannerJellyBean", "error: mBtAdapter == null || !mBtAdapter.isEnabled()"); result = false;
 } return result;
 } }
