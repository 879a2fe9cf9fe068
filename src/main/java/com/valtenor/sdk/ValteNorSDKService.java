/*
 * Runs the SDK as a sticky started service. An intent carrying an app token starts it, or stops
 * and restarts it, and an alarm-wakeup intent resets the current scanner. startSdk builds an exit
 * monitor and a scanner chosen by API level, optionally verifies the token, and then initializes
 * the scanner; once verification succeeds, the beacons and sites are fetched and the scanner reset
 * on the main thread. Static fields expose the live service and scanner to other SDK code, and a
 * count of started activities tells the scanner whether the app is in the background. Registered
 * callbacks hear service start and stop, errors, and scan start and stop.
 */
package com.valtenor.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's service: verifies the app token, loads the app's beacons and sites, and runs the scanner
 * with its exit monitor while the app's activities move between foreground and background.
 */
public class ValteNorSDKService extends Service {
    static final String EXTRA_APP_TOKEN = "EXTRA_APP_TOKEN";
    private static final String TAG = "ValteNorSDKService";

    /**
     * This is set in onCreate and cleared in onDestroy. volatile makes a read from any thread see
     * the latest assignment.
     */
    private static volatile ValteNorSDKService service;
    /**
     * Replaced in startSdk and nulled in stopSdk, so getScanStateManager returns null between a
     * stop and the next start.
     */
    private static volatile BleScannerBase scanner;
    /**
     * Registering again under the same key replaces the earlier callback. The concurrent map lets
     * registration happen while the service iterates over the values.
     */
    private static final Map<String, IValteNorSDKServiceCallback> callbacks = new ConcurrentHashMap<>();

    /**
     * Posted work runs on the main thread, the same thread as the service and activity lifecycle
     * methods that change scanner and startedActivities.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String appToken;
    /**
     * This counts started minus stopped activities, floored at zero; zero means the app is in the
     * background.
     */
    private int startedActivities;

    static Context getServiceContext() {
        return service;
    }

    static void registerCallback(String key, IValteNorSDKServiceCallback callback) {
        callbacks.put(key, callback);
    }

    static ScanStateManager getScanStateManager() {
        // The scanner is exposed through its ScanStateManager type. It is null when no SDK run is
        // active.
        return scanner;
    }

    /**
     * Stops the scanner and starts the SDK again with the same token. A rejected token (true) is
     * not sent again, so the token check keeps the new scanner idle.
     */
    static void requestRestart(final boolean tokenRejected) {
        // Captured once, so the posted task can check that this instance is still the live
        // service. If it was destroyed or replaced by then, the restart is dropped.
        final ValteNorSDKService current = service;
        if (current == null) {
            return;
        }
        current.handler.post(new Runnable() {
            @Override
            public void run() {
                // A null appToken means no token has ever started the SDK, so there is nothing to
                // restart.
                if (current.appToken != null && service == current) {
                    current.stopSdk();
                    // With tokenRejected true, verifyToken is false, so no setAppToken or
                    // verification call is made this time.
                    current.startSdk(!tokenRejected);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        // getMyMemoryState reports this process's importance. A foreground process starts the
        // count at 1, as if one activity were already started, so the first scanner is not put in
        // background mode.
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        startedActivities = processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? 1 : 0;
        // Registered once per service instance and removed in onDestroy.
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The alarm-wakeup check comes first, so an intent carrying both extras only resets the
        // scanner.
        if (intent != null && intent.getBooleanExtra(ScanStateManager.alarmWakeupExtra, false)) {
            AppLogger.logger.info(TAG, "alarm wakeup");
            if (scanner != null) {
                scanner.onReset();
            }
        } else if (intent != null && intent.getStringExtra(EXTRA_APP_TOKEN) != null) {
            // A second token destroys the running scanner before a new one replaces it.
            if (appToken != null) {
                stopSdk();
            }
            appToken = intent.getStringExtra(EXTRA_APP_TOKEN);
            startSdk(true);
        }
        // START_STICKY lets the system recreate the service with a null intent. Both branches skip
        // a null intent, so nothing restarts until a token is sent again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        // Without a token, startSdk never ran and there is no scanner to stop.
        if (appToken != null) {
            stopSdk();
        }
        service = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startSdk(boolean verifyToken) {
        // Each start gets its own exit monitor. It is monitoring before the callbacks hear
        // onDidStartService, and it is handed to the new scanner.
        BeaconExitMonitor exitMonitor = new BeaconExitMonitor();
        exitMonitor.startMonitoring();
        for (IValteNorSDKServiceCallback callback : callbacks.values()) {
            callback.onDidStartService();
        }

        // Lollipop and later use LollipopBleScanner, and older releases JellyBeanBleScanner. Both
        // report to scanListener.
        BleScannerBase newScanner = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new LollipopBleScanner(scanListener) : new JellyBeanBleScanner(scanListener);
        newScanner.setExitMonitor(exitMonitor);
        // Background mode comes from the activity count and is set before the scanner is published
        // or initialized.
        newScanner.setInBackground(startedActivities == 0);
        scanner = newScanner;

        // The token steps run before onInitialize, so the token is set before the new scanner
        // starts.
        if (verifyToken) {
            BCAccountManager accountManager = BCAccountManager.getInstance();
            accountManager.setAppToken(appToken);
            accountManager.attemptAppRestoreAndVerifyWithToken(appToken);
            accountManager.verifyAppWithToken(appToken, accountCallback);
        }
        newScanner.onInitialize();
    }

    private void stopSdk() {
        BleScannerBase oldScanner = scanner;
        // Clearing the field before onDestroy stops lifecycle callbacks and getScanStateManager
        // from reaching a scanner that is being torn down.
        scanner = null;
        if (oldScanner != null) {
            oldScanner.onDestroy();
        }
        for (IValteNorSDKServiceCallback callback : callbacks.values()) {
            callback.onDidStopService();
        }
    }

    private void failWithError(BCError error) {
        for (IValteNorSDKServiceCallback callback : callbacks.values()) {
            callback.onDidFailWithError(error);
        }
    }

    /**
     * Successful loads are only logged; errors are forwarded to every registered callback.
     */
    private final BCAppCallback appCallback = new BCAppCallback() {
        @Override
        public void onDidUpdateApp() {
            AppLogger.logger.info(TAG, "app updated");
        }

        @Override
        public void onDidGetAppToken(String token) {
            AppLogger.logger.info(TAG, "app token received");
        }

        @Override
        public void onDidLoadBeacons(List beacons) {
            AppLogger.logger.info(TAG, "%d beacons loaded", beacons.size());
        }

        @Override
        public void onDidLoadSites(List sites) {
            AppLogger.logger.info(TAG, "%d sites loaded", sites.size());
        }

        @Override
        public void onDidLoadAppInsights(BCAppInsights insights) {
            AppLogger.logger.info(TAG, "app insights loaded");
        }

        @Override
        public void onDidFailWithError(BCError error) {
            failWithError(error);
        }
    };

    private final BCAccountManagerCallback accountCallback = new BCAccountManagerCallback() {
        @Override
        public void onDidVerifyApp(final BCApp app) {
            // Posting to the main-thread handler runs the fetches and the scanner reset on the
            // main thread, whatever thread reports the verification.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    app.getBeacons(true, appCallback);
                    app.getSites(true, appCallback);
                    // The token check now passes: scan for the current state.
                    if (scanner != null) {
                        scanner.onReset();
                    }
                }
            });
        }

        @Override
        public void onDidLogInPerson(BCPerson person) {
            AppLogger.logger.info(TAG, "person logged in");
        }

        @Override
        public void onDidLogOff() {
            AppLogger.logger.info(TAG, "person logged off");
        }

        @Override
        public void onDidFailWithError(BCError error) {
            failWithError(error);
        }
    };

    /**
     * Scan start and stop are forwarded to each registered callback, while Bluetooth changes are
     * only logged.
     */
    private final ScanListener scanListener = new ScanListener() {
        @Override
        public void onScanStarted(String scanID, long timestamp) {
            for (IValteNorSDKServiceCallback callback : callbacks.values()) {
                callback.onScanStart(scanID, timestamp);
            }
        }

        @Override
        public void onScanStopped(String scanID, long timestamp) {
            for (IValteNorSDKServiceCallback callback : callbacks.values()) {
                callback.onScanStop(scanID, timestamp);
            }
        }

        @Override
        public void onBluetoothEnabled() {
            AppLogger.logger.info(TAG, "Bluetooth enabled");
        }

        @Override
        public void onBluetoothDisabled() {
            AppLogger.logger.info(TAG, "Bluetooth disabled");
        }
    };

    /**
     * The app is in the foreground while one of its activities is started: foregrounding asks for
     * state 1, going to the background re-chooses the state.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // Only the step from 0 to 1 switches the scanner to the foreground; further activities
            // just raise the count.
            startedActivities++;
            if (startedActivities == 1 && scanner != null) {
                scanner.setInBackground(false);
                scanner.requestState(1);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Floored at zero, so stops of activities counted before registration cannot drive the
            // count negative.
            startedActivities = Math.max(0, startedActivities - 1);
            if (startedActivities == 0 && scanner != null) {
                scanner.setInBackground(true);
                scanner.refreshNow();
            }
        }

        // The remaining lifecycle events do not affect the foreground count.
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };
}
