/*
 * Starts the beacon SDK once per service run and, for each ranged beacon found in immediate or
 * near range, posts a JSON notification request over HTTPS in the background. onStartCommand
 * guards startup with a static flag and registers the ranging callback, and onDestroy unregisters
 * it and clears the flag. The callback turns each beacon's proximity into a number and skips
 * beacons already posted within 15 seconds. It then reads the base URL and post token from default
 * shared preferences, builds the JSON body, and sends it on AsyncTask's thread pool.
 */
package com.sydavo.valtenor;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconManager;
import com.valtenor.sdk.BCBeaconManagerCallback;
import com.valtenor.sdk.ValteNorSDK;
import com.sydavo.demoapp.MainActivity;
import com.sydavo.gcm.GcmRegistrationService;

import java.io.OutputStream;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

public class BeaconsDetectorService extends Service {
    /**
     * Static, so the flag outlives any one service instance; onDestroy resets it so that the next
     * start registers the callback again.
     */
    public static boolean isRunning = false;

    private static final String TAG = BeaconsDetectorService.class.getSimpleName();
    private final BCBeaconManager mBeaconManager = new BCBeaconManager();
    /**
     * Maps a beacon ID to the time it was last accepted for posting. Entries are only added or
     * overwritten, never removed, so it keeps one timestamp for each beacon ID seen while the
     * service lives.
     */
    private Map<String, Timestamp> beaconIDs = new ConcurrentHashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The lock makes the SDK start and callback registration happen only once while the
        // service runs, even though onStartCommand may run many times.
        synchronized (TAG) {
            if (!isRunning) {
                isRunning = true;

                ValteNorSDK.startPurringWithAppToken(this, "YOUR_VALTENOR_APP_TOKEN");
                mBeaconManager.registerCallback(mBeaconManagerCallback);
                Log.e(TAG, "ValteNor is ON");
            }
        }

        // START_STICKY asks Android to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mBeaconManager.unregisterCallback(mBeaconManagerCallback);
        // Cleared after unregistering so that a later onStartCommand starts over.
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final BCBeaconManagerCallback mBeaconManagerCallback = new BCBeaconManagerCallback() {
        @Override
        public void didRangeValteNorBeacons(List<BCBeacon> beacons) {
            super.didRangeValteNorBeacons(beacons);

            Calendar cal = Calendar.getInstance();
            // Taken once per ranging batch, so every beacon in the batch is compared and stored
            // with the same time.
            Timestamp timestamp = new Timestamp(cal.getTime().getTime());

            for(BCBeacon beacon: beacons) {

                int proximity;

                // IMMEDIATE maps to 1, NEAR to 2, FAR to 3, and UNKNOWN or any other value to 0;
                // only 1 and 2 go on to be posted.
                if (beacon.getProximity() == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE) {
                    proximity = 1;
                } else if (beacon.getProximity() == BCBeacon.BCProximity.BC_PROXIMITY_NEAR) {
                    proximity = 2;
                } else if (beacon.getProximity() == BCBeacon.BCProximity.BC_PROXIMITY_FAR) {
                    proximity = 3;
                } else if (beacon.getProximity() == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                    proximity = 0;
                } else {
                    proximity = 0;
                }

                if ((proximity == 1) || (proximity == 2)) {

                    // skip beacons reported within the last 15 seconds
                    if (beaconIDs.containsKey(beacon.getBeaconID()) && (timestamp.getTime() - beaconIDs.get(beacon.getBeaconID()).getTime() <= 15000))
                        continue;

                    // Stored before the preference check, so a beacon is held back for 15 seconds
                    // even when its request is then skipped. Example: posted at 0 s, seen at 10 s
                    // and skipped, seen at 16 s and posted again; skipped sightings never move the
                    // window.
                    beaconIDs.put(beacon.getBeaconID(), timestamp);

                    String minor = String.valueOf(beacon.getMinor());

                    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String[] base = mPrefs.getString("BaseURL", "").split("/");
                    String token = mPrefs.getString("PostToken", "");

                    if ((base.length != 6)||(token.equals(""))) continue;

                    // The body carries the GCM registration ID, the beacon's minor as a bare
                    // number and a trailing 0, and is built by string concatenation with no
                    // escaping.
                    final String json = "{\"job\":\"" + base[4] + "\",\"action\":\"runFuncs\",\"args\":{\"models\":[{\"notifications\":{\"pushBeaconMessage\":[\"" + GcmRegistrationService.getRegistrationId(getApplicationContext()) + "\","+minor+",0]}}]},\"token\":\"" + token + "\"}";

                    // executeOnExecutor with THREAD_POOL_EXECUTOR lets requests run in parallel
                    // rather than one after another on AsyncTask's default serial executor.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            HttpsURLConnection Http = null;
                            try {
                                URL url = new URL(MainActivity.MODEL);
                                Http = (HttpsURLConnection)url.openConnection();
                                Http.setRequestProperty("User-Agent", "Android");
                                Http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                Http.setRequestMethod("POST");
                                Http.setDoOutput(true);

                                OutputStream os = Http.getOutputStream();
                                os.write(json.getBytes("UTF-8"));
                                os.close();

                                // Reading the response code makes the request complete; the
                                // response body is never read.
                                Http.getResponseCode();

                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            } finally {
                                if (Http != null) Http.disconnect();
                            }
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    };
}
