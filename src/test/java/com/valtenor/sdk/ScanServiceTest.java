/*
 * Runs the beacon-scanning chain end to end under Robolectric. BeaconsDetectorService starts the
 * SDK service, which verifies the app against the stub server and starts a Bluetooth LE scan. The
 * test feeds advertisements through the shadow scanner's callbacks and advances the main looper's
 * clock. Beacon posts go to a local HTTPS server whose address replaces MainActivity.MODEL. It
 * trusts a self-signed certificate that is made once by keytool and also installed as the default
 * client trust. Each test checks posted request bodies, ranged proximities or the scan state
 * manager, and tearDown undoes every static change that setUp made.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sydavo.demoapp.MainActivity;
import com.sydavo.valtenor.BeaconsDetectorService;
import com.valtenor.stub.ApiStubServer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** The scan chain as BeaconsDetectorService starts it, against the API stand-in and an HTTPS server. */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
    /**
     * Static so the key pair is generated only once per test run and reused by every test.
     */
    private static File keyStore;
    private ApiStubServer api;
    private HttpsServer server;
    private SSLSocketFactory savedFactory;
    /**
     * Each request arrives as "<path> <body>". The list is thread-safe because the server handler
     * and the SDK callback run on other threads than the test.
     */
    private final List<String> posts = new CopyOnWriteArrayList<>();
    private final List<BCBeacon> ranged = new CopyOnWriteArrayList<>();
    private ServiceController<BeaconsDetectorService> detector;
    private ServiceController<ValteNorSDKService> sdk;
    private ActivityController<Activity> activity;
    /**
     * Saved so tearDown can restore the static MODEL the test overwrites.
     */
    private String savedModel = MainActivity.MODEL;
    private BCBeaconInternal beacon;
    /**
     * Measured power of the test beacon. All signal strengths are set relative to it.
     */
    private int power;

    @Before
    public void setUp() throws Exception {
        api = ApiStubServer.start(0);
        System.setProperty("valtenor.api.url", api.getBaseUrl());
        if (keyStore == null) {
            keyStore = File.createTempFile("scan", ".p12");
            // The empty temp file is removed so that keytool creates the keystore file itself.
            keyStore.delete();
            keyStore.deleteOnExit();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s",
                    "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "secret")
                    .inheritIO().start().waitFor();
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keyStore), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so the client accepts the server's self-signed
        // certificate.
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends a 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Every HttpsURLConnection in the process now trusts this server. tearDown restores the
        // saved factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        MainActivity.MODEL = "https://127.0.0.1:" + server.getAddress().getPort() + "/api/sample/demo-app/";

        Application app = RuntimeEnvironment.getApplication();
        // The post body takes its job name "job7" from BaseURL, its token from PostToken and the
        // registration id "reg-1".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BaseURL", "/app/sample/demo/job7/main/")
                .putString("PostToken", "post-token").putString("registration_id", "reg-1").commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Records every beacon that a ranging cycle reports. The static callback list is cleared
        // in tearDown.
        new BCBeaconManager().registerCallback(new BCBeaconManagerCallback() {
            @Override
            public void didRangeValteNorBeacons(List<BCBeacon> beacons) {
                ranged.addAll(beacons);
            }
        });

        // A started and resumed activity keeps the app in the foreground. The state test later
        // pauses and stops it.
        activity = Robolectric.buildActivity(Activity.class).setup();
        detector = Robolectric.buildService(BeaconsDetectorService.class).create().startCommand(0, 1);
        // The SDK service is built from the intent that the detector service started.
        sdk = Robolectric.buildService(ValteNorSDKService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Setup is complete only when a scan is running and the verified app has cached beacons.
        waitFor(() -> ValteNorSDKService.getScanStateManager().isScanActive()
                && !BCAccountManager.getInstance().getVerifiedApp().getCachedBeacons().isEmpty());
        beacon = (BCBeaconInternal) BCAccountManager.getInstance().getVerifiedApp().getCachedBeacons().get(0);
        // If the beacon has no measured power, -59 is used.
        power = beacon.getMeasuredPower() != null ? beacon.getMeasuredPower() : -59;
    }

    @After
    public void tearDown() {
        sdk.destroy();
        detector.destroy();
        BCBeaconManager.callbacks.clear();
        MainActivity.MODEL = savedModel;
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        server.stop(0);
        api.stop();
    }

    /**
     * Up to 500 rounds of 20 ms, about 10 seconds, each running pending main-looper tasks. The
     * final assert fails if the condition never became true.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Delivers one iBeacon advertisement to the scanner's callbacks, then lets one ranging cycle pass. */
    private void advertise(int minor, int rssi) {
        // 30 bytes: a 9-byte header, a 16-byte UUID, 2 bytes of major, 2 of minor and 1 of
        // measured power (9 + 16 + 2 + 2 + 1).
        ByteBuffer data = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, -1, 0x4C, 0, 2, 0x15});
        UUID uuid = UUID.fromString(beacon.getProximityUUID());
        data.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        data.putShort((short) beacon.getMajor()).putShort((short) minor).put((byte) power);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(data.array()), rssi, 0L);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // The callbacks are copied first, because the loop may run while the scanner's callback
        // list changes.
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // One second of looper time lets one ranging cycle report the beacon.
        tick(1);
    }

    private void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void advertisedBeaconIsPostedToModel() throws Exception {
        // A signal 3 below measured power gives one post.
        advertise(beacon.getMinor(), power - 3);
        waitFor(() -> posts.size() == 1);
        // The minor of the beacon is sent inside pushBeaconMessage next to the registration id.
        assertEquals("/api/sample/demo-app/ {\"job\":\"job7\",\"action\":\"runFuncs\",\"args\":{\"models\":[{\"notifications\":"
                + "{\"pushBeaconMessage\":[\"reg-1\"," + beacon.getMinor() + ",0]}}]},\"token\":\"post-token\"}", posts.get(0));
        // A service that was stopped and is started again reports beacons again.
        detector.destroy();
        detector = Robolectric.buildService(BeaconsDetectorService.class).create().startCommand(0, 1);
        advertise(beacon.getMinor(), power);
        // The restarted detector posts the same beacon again.
        waitFor(() -> posts.size() == 2);
    }

    @Test
    public void postsWaitForSettingsAndRepeatAfter15Seconds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no PostToken, the first advertisement can't be posted.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("PostToken").commit();
        advertise(beacon.getMinor(), power);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PostToken", "post-token").commit();
        advertise(beacon.getMinor(), power);
        Field field = BeaconsDetectorService.class.getDeclaredField("beaconIDs");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Timestamp> sent = (Map<String, Timestamp>) field.get(detector.get());
        // The stored time for this beacon is moved back by 15001 ms, just past 15 seconds.
        sent.put(beacon.getBeaconID(), new Timestamp(sent.get(beacon.getBeaconID()).getTime() - 15001));
        advertise(beacon.getMinor(), power);
        advertise(beacon.getMinor(), power);
        // Across all four advertisements exactly one post arrives.
        waitFor(() -> posts.size() == 1);
        // The pause gives a late second post time to show up before the count is checked.
        Thread.sleep(500);
        assertEquals(1, posts.size());
    }

    @Test
    public void proximityBandsFollowSignalAgainstMeasuredPower() {
        // Signal offsets from measured power. With power -59 they are -52, -54, -68 and -69, then
        // 0.
        int[] rssi = {power + 7, power + 5, power - 9, power - 10, 0};
        BCBeacon.BCProximity[] expected = {BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE, BCBeacon.BCProximity.BC_PROXIMITY_NEAR,
            BCBeacon.BCProximity.BC_PROXIMITY_NEAR, BCBeacon.BCProximity.BC_PROXIMITY_FAR, BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN};
        for (int i = 0; i < rssi.length; i++) {
            ranged.clear();
            advertise(beacon.getMinor(), rssi[i]);
            assertEquals(1, ranged.size());
            assertEquals(expected[i], ranged.get(0).getProximity());
        }
        ranged.clear();
        // A minor that matches no cached beacon is not reported.
        advertise(beacon.getMinor() + 1000, power);
        assertTrue(ranged.isEmpty());
    }

    @Test
    public void stateFollowsAppAndSitesAndBeaconsExitAfterThreshold() {
        ScanStateManager state = ValteNorSDKService.getScanStateManager();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        tick(20);
        // After 20 seconds with no beacon seen, the state is 3.
        assertEquals(3, state.getScanState());
        advertise(beacon.getMinor(), power);
        assertEquals(2, state.getScanState());
        assertEquals(null, alarms.getNextScheduledAlarm());
        // A ranged beacon in the foreground sets no alarm and scans at low latency.
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanMode());
        activity.pause().stop();
        // Moving to the background gives state 4, schedules an alarm and switches to low-power
        // scanning.
        assertEquals(4, state.getScanState());
        assertNotNull(alarms.getNextScheduledAlarm());
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanMode());
        tick(20);
        assertEquals(4, state.getScanState());
        tick(1);
        // State 4 holds for 20 seconds and becomes 0 one second later.
        assertEquals(0, state.getScanState());
        UUID scanId = state.getScanId();
        // Delivering the alarm's saved intent to the SDK service starts a new scan with a new id,
        // still at low power.
        sdk.withIntent(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent()).startCommand(0, 2);
        assertNotEquals(scanId, state.getScanId());
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanMode());
    }

    private int scanMode() {
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Exactly one scan must be active before its mode is read.
        assertEquals(1, scanner.getActiveScans().size());
        return scanner.getActiveScans().get(0).scanSettings().getScanMode();
    }
}
