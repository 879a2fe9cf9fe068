/*
 * These Robolectric tests cover the demo app's MainActivity and BrowserActivity. They check the
 * startup screen and the restored base URL, routing of links into the web view or out to other
 * activities, the offline page and pull-to-refresh, the scripts run after page loads, and the back
 * key. They also check push messages, which show alert dialogs in the foreground and set a badge
 * and post a notification in the background. start() registers fake media and mounted storage
 * before each activity and keeps every controller, so stopAll can pause and stop them after each
 * test. js() drains the main looper and returns the web view's last loaded URL, which is how tests
 * read both navigations and injected javascript: calls.
 */
package com.sydavo.demoapp;

import static android.app.AlertDialog.*;
import static com.sydavo.demoapp.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.*;
import android.webkit.*;

import com.sydavo.gcm.*;
import com.sydavo.webview.JsBridge;
import com.sydavo.webview.SwipeWebView;

import java.nio.file.*;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // The host: media for raw/pop; one mounted storage for the run, as FileProvider keeps its first roots.
    static final Path SDCARD = Paths.get(System.getProperty("java.io.tmpdir"), "sydavo-sdcard");
    /**
     * Holds every activity built by start across a test; stopAll clears it.
     */
    static final ArrayList<ActivityController<MainActivity>> started = new ArrayList<>();
    /**
     * A single key-down event is reused for every back press.
     */
    static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    public static MainActivity start(Intent intent) {
        // Registers the raw pop sound as playable media, 100 ms long with no preparation delay, so
        // the activity's player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.sydavo.demoapp/" + R.raw.pop),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(SDCARD);
        ShadowEnvironment.setExternalStoragePublicDirectory(SDCARD);
        // setup drives the activity through create, start and resume, so the activity returned is
        // fully resumed.
        started.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        return started.get(started.size() - 1).get();
    }

    @After
    public void stop() {
        stopAll();
    }

    // So that no stale receiver hears a later push.
    public static void stopAll() {
        for (ActivityController<MainActivity> c : started) {
            c.pause().stop();
        }
        started.clear();
    }

    public static String js(MainActivity a) {
        // Work posted to the paused main looper runs only when it is idled, so the last URL read
        // next reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a.mWebView).getLastLoadedUrl();
    }

    // The launcher, which takes badge counts.
    public static void launcher(Context context) {
        // Gives the package manager a receiver that resolves the badge-count action, which the
        // background push test then sees broadcast.
        ComponentName badges = new ComponentName("com.example.launcher", "Badges");
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(badges);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(badges, new IntentFilter("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"));
    }

    public static JsBridge bridge(MainActivity a) {
        // Returns the object the activity exposed to page scripts under the name AppBridge.
        return (JsBridge) shadowOf(a.mWebView).getJavascriptInterface("AppBridge");
    }

    @Test
    public void startLoadsStartPageOrSavedBaseUrl() {
        MainActivity a = start(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.startup).getVisibility());
        // The startup view stays up until delayed work runs, and three seconds of looper time is
        // enough to hide it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, a.findViewById(R.id.startup).getVisibility());
        assertEquals(START_PAGE, js(a));
        shadowOf(a.getApplication()).getNextStartedService(); // BeaconsDetectorService
        Intent registration = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(GcmRegistrationService.class.getName(), registration.getComponent().getClassName());
        // Running the registration service and idling every looper lets its work store a non-empty
        // registration ID.
        Robolectric.buildService(GcmRegistrationService.class, registration).create().startCommand(0, 1);
        ShadowLooper.getAllLoopers().forEach(l -> shadowOf(l).idle());
        assertFalse(GcmRegistrationService.getRegistrationId(a).isEmpty());

        // A saved base path makes a fresh activity load HOST plus that path instead of START_PAGE.
        a.jsBridge.setBaseURL("/app/sample/j/main/");
        assertEquals(HOST + "/app/sample/j/main/", js(start(null)));

        // A second launch that is not the task root finishes during create.
        var second = Robolectric.buildActivity(MainActivity.class);
        shadowOf(second.get()).setIsTaskRoot(false);
        assertTrue(second.create().get().isFinishing());
    }

    @Test
    public void linksAreRoutedAndBrowserReturnsToMain() {
        MainActivity a = start(null);
        WebViewClient c = shadowOf(a.mWebView).getWebViewClient();
        // In-app URLs (SITE, BC_SITE and file:) are loaded in the web view itself.
        for (String url : new String[]{SITE + "a", BC_SITE + "b", "file:///x"}) {
            assertTrue(c.shouldOverrideUrlLoading(a.mWebView, url));
            assertEquals(url, js(a));
        }
        // Pairs of a URL and its expected launch: either a component's short class name and url
        // extra, or an action suffix and the data.
        String[] outside = {"browser://a.b/p", "VIEW http://a.b/p", "browsers://a.b/p", "VIEW https://a.b/p",
                "tel:1", "DIAL tel:1", "mailto:x@a.b", "VIEW mailto:x@a.b",
                SITE + "f.pdf", ".BrowserActivity https://drive.google.com/viewerng/viewer?url=" + SITE + "f.pdf"};
        for (int n = 0; n < outside.length; n += 2) {
            assertTrue(c.shouldOverrideUrlLoading(a.mWebView, outside[n]));
            Intent i = shadowOf(a).getNextStartedActivity();
            // substring(22) drops the 22-character "android.intent.action." prefix, leaving VIEW
            // or DIAL.
            assertEquals(outside[n + 1], i.getComponent() != null ? i.getComponent().getShortClassName() + " " + i.getStringExtra("url")
                    : i.getAction().substring(22) + " " + i.getDataString());
        }
        // Drains an earlier for-result launch so that each loop pass reads only its own.
        shadowOf(a).getNextStartedActivityForResult();
        for (String how : new String[]{"Home", "Back", "key"}) {
            // Loads an in-app page first so there is a page to return to, then an outside https
            // URL that opens BrowserActivity for a result.
            c.shouldOverrideUrlLoading(a.mWebView, SITE + "p");
            c.shouldOverrideUrlLoading(a.mWebView, "https://b.c/");
            Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
            BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
            assertEquals("https://b.c/", shadowOf(b.mWebView).getLastLoadedUrl());
            if (how.equals("key")) {
                b.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
            } else {
                ArrayList<View> found = new ArrayList<>();
                b.getWindow().getDecorView().findViewsWithText(found, how, View.FIND_VIEWS_WITH_TEXT);
                found.get(0).performClick();
            }
            assertTrue(b.isFinishing());
            // Hands BrowserActivity's result back. Home returns to START_PAGE, while Back and the
            // key return to the in-app page.
            shadowOf(a).receiveResult(open, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
            assertEquals(how.equals("Home") ? START_PAGE : SITE + "p", js(a));
        }
    }

    @Test
    public void failedLoadShowsNoInternetPullReloads() throws Exception {
        MainActivity a = start(null);
        // A load error shows NO_INTERNET and keeps the failed URL, which the pull below reloads.
        shadowOf(a.mWebView).getWebViewClient().onReceivedError(a.mWebView, -2, "offline", SITE + "p");
        assertEquals(NO_INTERNET, js(a));
        // The user's pull (the layout calls it after an animation Robolectric does not draw).
        java.lang.reflect.Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(a.mSwipe)).onRefresh();
        assertEquals(SITE + "p", js(a));
        // Refresh is disabled while the web view is scrolled down and enabled again at the top.
        a.mWebView.scrollTo(0, 40);
        assertFalse(a.mSwipe.isEnabled());
        a.mWebView.scrollTo(0, 0);
        assertTrue(a.mSwipe.isEnabled());
        // Scrolling a separate SwipeWebView does not touch a.mSwipe; the bridge's scrollbar calls
        // set it, 12 disabling and 0 enabling refresh once the looper runs.
        new SwipeWebView(a).scrollTo(0, 40);
        a.jsBridge.scrollbar("12");
        js(a);
        assertFalse(a.mSwipe.isEnabled());
        a.jsBridge.scrollbar("0");
        js(a);
        assertTrue(a.mSwipe.isEnabled());
    }

    @Test
    public void mainPageRunsBridgeAndVisitIsFollowedOnce() {
        // The visit extra is followed on the first start-page finish through a javascript:
        // location change.
        MainActivity a = start(new Intent().putExtra("visit", SITE + "e/9"));
        WebViewClient c = shadowOf(a.mWebView).getWebViewClient();
        c.onPageFinished(a.mWebView, START_PAGE);
        assertEquals("javascript: window.location.href = " + JSONObject.quote(SITE + "e/9"), js(a));
        // A later finish on another page injects nothing, so the visit is followed only once.
        a.mWebView.loadUrl(SITE + "main/x");
        c.onPageFinished(a.mWebView, SITE + "main/x");
        assertEquals(SITE + "main/x", js(a));
        // A page under j/main/ gets the script that feeds the device token and base URL to the
        // bridge.
        c.onPageFinished(a.mWebView, SITE + "j/main/");
        assertTrue(js(a).contains("AppBridge.setDeviceToken(native.deviceToken); AppBridge.setBaseURL(native.getBaseURL());"));
    }

    @Test
    public void backKeyGoesBackUnlessPreviousIsStartPage() {
        MainActivity a = start(null);
        for (String url : new String[]{START_PAGE, SITE + "a", SITE + "b"}) {
            // Builds a history of three pages, with SITE + "b" current and START_PAGE oldest.
            shadowOf(a.mWebView).pushEntryToHistory(url);
        }
        // The first back press returns to SITE + "a". The second has START_PAGE before it and
        // finishes the activity instead.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(SITE + "a", a.mWebView.getUrl());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(a.isFinishing());
    }

    static void deliver(Context c, String action, String extra) {
        // Payload: badge 4, action, title T, alert Hi and uID 5, plus any extra JSON fields
        // appended.
        Robolectric.buildService(GcmReceiverService.class, new Intent(c, GcmReceiverService.class).putExtra("from", "sender").putExtra("aps",
                "{\"badge\":4,\"action\":\"" + action + "\",\"title\":\"T\",\"alert\":\"Hi\",\"uID\":\"5\"" + extra + "}")).create().startCommand(0, 1);
    }

    static AlertDialog push(MainActivity a, String action, String extra) {
        deliver(a, action, extra);
        js(a);
        // A foreground push shows an AlertDialog, and the latest one is returned.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(MainActivity a, String action, int button, String label) {
        AlertDialog d = push(a, action, "");
        // Compares the title, message and button label as one string, e.g. "T Hi Accept".
        assertEquals("T Hi " + label, shadowOf(d).getTitle() + " " + shadowOf(d).getMessage() + " " + d.getButton(button).getText());
        d.getButton(button).performClick();
        js(a);
    }

    @Test
    public void foregroundPushAlertsPerAction() {
        MainActivity a = start(null);
        click(a, "request", BUTTON_NEGATIVE, "Accept");
        // A request push plays the pop sound and vibrates while its dialog is up.
        assertTrue(a.mPlayer.isPlaying());
        assertTrue(shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Accepting passes the uID to native.accept.
        assertEquals("javascript: console.log(native.accept(\"5\"));", js(a));
        click(a, "visit", BUTTON_NEGATIVE, "Visit");
        assertEquals("javascript: window.location.href = \"5\"", js(a));
        click(a, "beacon", BUTTON_NEUTRAL, "OK");
        click(a, "message", BUTTON_NEUTRAL, "OK");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // On the messages page, a message push opens no new dialog. Instead it calls
        // native.coming_message with the uID and mID.
        a.mWebView.loadUrl(SITE + "messages");
        assertSame(shown, push(a, "message", ",\"mID\":\"m7\""));
        assertEquals("javascript: native.coming_message(5, \"m7\");", js(a));
    }

    @Test
    public void backgroundPushSetsBadgeAndNotifiesWithPopSound() {
        // No activity is started, so the push is handled as a background push.
        Application app = RuntimeEnvironment.getApplication();
        launcher(app);
        deliver(app, "visit", "");
        var sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast carries the payload's badge of 4.
        assertEquals(4, sent.get(sent.size() - 1).getIntExtra("badge_count", 0));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("T Hi", n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("android.resource://com.sydavo.demoapp/" + R.raw.pop, n.sound.toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // Tapping the notification opens MainActivity with the uID as its visit extra, following
        // the push's visit action.
        assertEquals(MainActivity.class.getName() + " 5", open.getComponent().getClassName() + " " + open.getStringExtra("visit"));
        // A later push's notification opens its own data.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        deliver(app, "request", "");
        Notification later = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().filter(x -> x != n).findFirst().get();
        // The request push's intent carries the uID under request rather than visit.
        assertEquals("5", shadowOf(later.contentIntent).getSavedIntent().getStringExtra("request"));
    }
}
