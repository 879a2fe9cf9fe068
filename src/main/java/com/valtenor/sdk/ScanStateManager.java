/*
 * Shared scan-state machine for the BLE scanners. It picks one of five numbered states, named in
 * stateName, from two inputs: the background flag and a count of sites currently inside. Each
 * applied change triggers the subclass hook onStateChanged. Screen and Bluetooth broadcasts,
 * main-thread handler timers and a wakeup alarm aimed at ValteNorSDKService drive re-evaluation. A
 * typical cycle: the screen turns on, state 1 is requested and a 19.6 s timer starts, and when it
 * expires chooseScanState settles into 2, 3, 4 or 0. Receivers, the alarm and stored scan times
 * all depend on the service context read at construction.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * scanState holds one of the codes 0 to 4 listed in stateName; sitesInsideCount is kept at zero or
 * above by decrementSitesInside.
 */
abstract class ScanStateManager { protected volatile Integer scanState; private volatile Boolean scanActive; private volatile Boolean screenOff; private volatile UUID scanId; private volatile Boolean inBackground; private volatile Integer sitesInsideCount; protected HandlerThread handlerThread; protected Handler handler;

 public static String alarmWakeupExtra = "EXTRA_ALARM_WAKEUP";
 public static String lastScanTimeKey = "PREF_LAST_SCAN_TIME";
 /**
  * Bluetooth base UUID; parseUuid places a 16- or 32-bit short id into the top 32 bits of its most
  * significant half.
  */
 protected BluetoothAdapter bluetoothAdapter; private Context context; public static final ParcelUuid baseUuid = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");
 /**
  * Runs after the delay posted by requestState and re-evaluates only while the state is still 1 or
  * 3.
  */
 private Runnable stateTimerRunnable = new Runnable() {
 @Override public void run() {
 if (getScanState() == 1) {
 chooseScanState(); } else if(getScanState() == 3){ chooseScanState(); }}
 }; private PendingIntent alarmIntent; private AlarmManager alarmManager;
 protected PowerManager powerManager;

 // Receiver to detect the device screen being turned on or off.
 private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
 @Override
 public void onReceive(Context context, Intent intent) {

 // State 0 is applied before screenOff is set, because applyState ignores changes while the screen
 // is off unless the current state is 1.
 if( intent.getAction().equals( Intent.ACTION_SCREEN_OFF ) ) {
 AppLogger.logger.info("ValteNorBLEScanner", "Screen turned off. Application going in to background");
 applyState(0);
 setScreenOff(true);
 }
 else if( intent.getAction().equals( Intent.ACTION_SCREEN_ON ) ) {
 AppLogger.logger.info("ValteNorBLEScanner", "Screen turned on");
 // screenOff is cleared first so the request for state 1 passes the screen check in applyState.
 setScreenOff(false);
 requestState(1);
 }
 }
 }; private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
 @Override
 public void onReceive(Context context, Intent intent) {
 // MIN_VALUE marks a missing intent or extra and matches neither branch, so transitional states
 // such as turning on are ignored as well.
 int state = Integer.MIN_VALUE;
 if (intent != null) {
 state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE); } if(state == BluetoothAdapter.STATE_ON) {
 AppLogger.logger.info("ValteNorBLEScanner", "Bluetooth enabled");
 if (listener != null) { listener.onBluetoothEnabled();
 }
 // Calls the subclass hook directly, bypassing the screen and token checks in applyState.
 onStateChanged();
 } else if (state == BluetoothAdapter.STATE_OFF){
 AppLogger.logger.info("ValteNorBLEScanner", "Bluetooth disabled");
 if (listener != null) {
 listener.onBluetoothDisabled();
 }
 }
 }
 };
 protected ScanListener listener;

 protected int getScanState() {
 synchronized (scanState) {
 return scanState;
 }
 } protected String stateName(Integer state) {
 // Any unknown code falls through to the same name as state 0.
 switch(state) {
 case 1:
 return "BC_SCAN_STATE_APP_FOREGROUNDED";
 case 2:
 return "BC_SCAN_STATE_APP_IN_FOREGROUND_IN_SITE";
 case 3:
 return "BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE";
 case 4:
 return "BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE";

 case 0:
 return "BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE";

 }

 return "BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE";
 }

 private void setScanState(int scanState) {
 synchronized (this.scanState) { this.scanState = scanState;
 }
 }

 protected boolean isScanActive() {
 synchronized (scanActive) { return scanActive;
 }
 } protected void setScanActive(boolean active) {
 synchronized (scanActive) {
 scanActive = active;
 }
 }

 protected boolean isScreenOff() {
 synchronized (screenOff) { return screenOff;
 }
 } protected void setScreenOff(boolean screenOff) {
 synchronized (this.screenOff) { this.screenOff = screenOff;
 }
 }

 protected UUID getScanId() {
 synchronized (scanId) { return scanId;
 }
 } protected void setScanId(UUID scanId) {
 synchronized (this.scanId) { this.scanId = scanId;
 }
 }

 public boolean isInBackground() {
 synchronized (inBackground) {
 return inBackground; } }

 public void setInBackground(boolean inBackground) {
 synchronized (this.inBackground) { this.inBackground = inBackground;
 }
 } private int getSitesInsideCount() { synchronized (sitesInsideCount) { return sitesInsideCount;
 }
 } private void setSitesInsideCount(int sitesInsideCount) {
 synchronized (this.sitesInsideCount) {
 this.sitesInsideCount = sitesInsideCount; } }

 /**
  * Returns 0 both when there is no context and when the key was never written, so callers cannot
  * tell these apart from a stored zero.
  */
 public Long getLastScanTime() { Long time = 0L;
 if (context == null) {
 return 0L;
 }

 SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
 if (preferences.contains(lastScanTimeKey)) {
 time = preferences.getLong(lastScanTimeKey, 0); }

 return time;
 }

 protected void setLastScanTime(Long value) {
 if (context == null) { return;
 }

 SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
 SharedPreferences.Editor editor = preferences.edit();
 editor.putLong(lastScanTimeKey, value);
 // commit writes synchronously, so a getLastScanTime call made right after sees the new value.
 editor.commit();
 }
 public abstract void onInitialize(); public abstract void onDestroy(); public abstract void onReset(); public abstract void onDeviceDiscovered(String name, String address, int rssi, byte[] advertisedData);
 /**
  * Defaults are state 1, not scanning, in the background and no sites, with a random scan id so
  * getScanId has a value before the first scan.
  */
 protected abstract void onStateChanged(); public ScanStateManager(ScanListener listener) {
 this.listener = listener;

 //  Intialize BC States and Scan Session
 AppLogger.logger.info("ValteNorBLEScanner", "ValteNorBLEScanner created"); scanState = 1;
 handler = new Handler(Looper.getMainLooper()); scanActive = false;
 screenOff = false;
 scanId = UUID.randomUUID(); inBackground = true; sitesInsideCount = 0;

 // initialize AlarmManager, PendingIntent Alarm
 context = ValteNorSDKService.getServiceContext();
 // Without the service context, no alarm or power manager is set up: scheduleAlarm returns early
 // and screenOff keeps its false default.
 if (context != null) { alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
 Intent intent = new Intent(context, ValteNorSDKService.class);
 intent.putExtra(alarmWakeupExtra, true);
 // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this service, and the boolean extra
 // marks the start as an alarm wakeup.
 alarmIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT); powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE); screenOff = !powerManager.isScreenOn();
 } }

 public void incrementSitesInside() {
 int siteCount = getSitesInsideCount(); setSitesInsideCount(siteCount + 1);
 // Only the 0 to 1 step refreshes. Entering a further site changes nothing, because the chosen
 // state depends only on whether the count is above zero.
 if (siteCount == 0 && getSitesInsideCount() > 0) { AppLogger.logger.info("ValteNorBLEScanner", "incrementSitesInsideCount -> refreshApplicationState");
 refreshNow();
 } }

 /**
  * A decrement at zero is ignored, and only the 1 to 0 step triggers a refresh.
  */
 public void decrementSitesInside() { int siteCount = getSitesInsideCount(); if (siteCount > 0) { setSitesInsideCount(--siteCount);
 if (getSitesInsideCount() == 0) {

 AppLogger.logger.info("ValteNorBLEScanner", "decrementSitesInsideCount -> refreshApplicationState");
 refreshApplicationState(true);
 } }
 }
 public void refreshNow() { refreshApplicationState(false);
 } public void refreshApplicationState(boolean fromExitSite) {
 // In state 1 this restarts the 19.6 s foreground timer without re-applying the state; in any
 // other state the state is recomputed immediately.
 AppLogger.logger.info("ValteNorBLEScanner", "refreshApplicationState in %s", isInBackground() ? "background" : "foreground"); if (getScanState() == 1) {
 requestState(1); } else { chooseScanState();
 }
 } protected void cancelStateTimer() {

 if( handler != null) {
 handler.removeCallbacks(stateTimerRunnable); } }


 protected void requestState(int scanState) {
 // Any pending timer is cancelled first, so at most one is queued. If a state-3 timer fires and
 // the choice is still 3, the request matches the current state and nothing is applied, but the
 // timer is posted again, so state 3 is rechecked every 39.2 s.
 handler.removeCallbacks(stateTimerRunnable); if (scanState == 1) {
 AppLogger.logger.info("ValteNorBLEScanner", "add timer for BC_SCAN_STATE_APP_FOREGROUNDED"); handler.postDelayed(stateTimerRunnable, 19600L);
 } else if(scanState == 3) {

 AppLogger.logger.info("ValteNorBLEScanner", "add timer for BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE"); handler.postDelayed(stateTimerRunnable, 39200L); }

 if(getScanState() == scanState){ AppLogger.logger.info("ValteNorBLEScanner", "Application state request is the same. Do nothing");
 } else { applyState(scanState);
 }
 }

 protected void applyState(int state) {

 // While the screen is off, a change goes through only from state 1. Example: with the screen off
 // in state 0, a site entry requests 4 and the request is dropped.
 if(isScreenOff() && getScanState() != 1) {

 AppLogger.logger.info("ValteNorBLEScanner", "Screen is off. Application state change ignored. %s", stateName(state)); } else { AppLogger.logger.info("ValteNorBLEScanner", "application state SET to %s", stateName(state)); setScanState(state);

 // The state is stored even while token verification is pending, but onStateChanged runs only when
 // verification is not required or is already verified.
 if(!DataManager.getInstance().getConfig().isTokenVerificationRequired() || ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED ) { onStateChanged(); }
 }
 }
 /**
  * In the background, sites give state 4 and no sites give 0; in the foreground, sites give 2 and
  * no sites give 3.
  */
 private void chooseScanState() { if (isInBackground()) { if (getSitesInsideCount() > 0) { requestState(4);
 } else {
 requestState(0); } } else { if (getSitesInsideCount() > 0) {
 requestState(2); } else {
 requestState(3);
 } }

 }


 protected void registerReceivers() {
 // Unregistering first keeps repeated calls from registering each receiver twice; a missing
 // context is fetched again from the service.
 unregisterReceivers(); if (context == null) { context = ValteNorSDKService.getServiceContext();
 } if (context != null) {
 IntentFilter screenStateFilter = new IntentFilter();
 screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
 screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
 context.registerReceiver(screenReceiver, screenStateFilter);
 IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
 context.registerReceiver(bluetoothStateReceiver, bluetoothFilter); AppLogger.logger.info("ValteNorBLEScanner", "screen-onoff revr is registered");
 } } protected void unregisterReceivers() {

 if (context != null) {
 // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, as on
 // the first registerReceivers call, so the exception is only logged.
 try { context.unregisterReceiver(screenReceiver);
 } catch (IllegalArgumentException e) { AppLogger.logger.info("ValteNorBLEScanner", e.toString());
 } try { context.unregisterReceiver(bluetoothStateReceiver);
 } catch (IllegalArgumentException e) {
 AppLogger.logger.info("ValteNorBLEScanner", e.toString()); }
 } }

 @SuppressLint("NewApi") protected void scheduleAlarm() {
 // Cancelling first leaves at most one wakeup outstanding.
 cancelAlarm();

 if (context == null || alarmManager == null || alarmIntent == null) { return;
 } ScanConfig config = DataManager.getInstance().getConfig();
 // Minutes become milliseconds on the elapsed-realtime clock, which keeps counting during sleep;
 // 15 minutes gives a trigger 900000 ms from now.
 long intervalMilli = config.getAlarmIntervalMinutes() * 60L * 1000L; long triggerTime = SystemClock.elapsedRealtime() + intervalMilli; AppLogger.logger.info("ValteNorBLEScanner", "setAlarmManager for %d mins", config.getAlarmIntervalMinutes()); if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
 // From Android M the alarm may also fire during Doze idle. The alarm is one-shot, so it fires
 // only once per call.
 alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, alarmIntent);
 } else { alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, alarmIntent);
 }
 } protected void cancelAlarm() {
 AppLogger.logger.info("ValteNorBLEScanner", "cancelAlarmManager"); if (alarmManager != null && alarmIntent != null) { alarmManager.cancel(alarmIntent);
 }
 }

 // Parses a 16-, 32- or 128-bit little-endian UUID; short forms are expanded with the Bluetooth base UUID.
 public static UUID parseUuid(byte[] bytes) {

 if( bytes != null) {
 // Null input and any length other than 2, 4 or 16 give null.
 final int length = bytes.length; if ((length != 2) && (length != 4) && (length != 16))
 return null; if (length == 16) {
 // The 16 bytes are stored least significant first, so bytes 8 to 15 form the high half and bytes
 // 0 to 7 the low half, each read little-endian.
 ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN); long mostSigBits = buffer.getLong(8);
 long leastSigBits = buffer.getLong(0); return new UUID(mostSigBits, leastSigBits);
 } long shortUuid; if (length == 2) {

 // Example: the bytes 0x0D, 0x18 give 0x180D, which is shifted into the top 32 bits to form
 // 0000180D-0000-1000-8000-00805F9B34FB.
 shortUuid = (bytes[0] & 0xFF) + ((bytes[1] & 0xFF) << 8);

 } else { shortUuid = (bytes[0] & 0xFF) + ((bytes[1] & 0xFF) << 8); shortUuid += ((bytes[2] & 0xFF) << 16); shortUuid += ((bytes[3] & 0xFF) << 24);
 } final long msb = baseUuid.getUuid().getMostSignificantBits() + (shortUuid << 32);
 // The low half is copied unchanged from the base UUID; only the high half carries the short id.
 final long lsb = baseUuid.getUuid().getLeastSignificantBits(); return new UUID(msb, lsb);
 }

 return null;
 }

 public static ParcelUuid parseParcelUuid(byte[] bytes) {
 // Null from parseUuid is passed on rather than wrapped.
 UUID uuid = parseUuid(bytes);
 if (null != uuid) {
 return new ParcelUuid(uuid); }

 return null;
 }

}
