/*
 * Runs a full launch of the app inside Robolectric and prints what it saw. start() starts
 * ApiStubServer on a free port and publishes its base URL in the valtenor.api.url system property.
 * It then sets up the shadow media player and external storage, and builds MainActivity from the
 * package's launch intent. Next it alternates runStartedServices with idling the main looper, so
 * services started by the activity, by delayed work and by other services all get created. Last it
 * waits for the SDK token, prints the web view, splash, dialog and toast state, and saves the
 * drawn window as a PNG.
 */
package com.sydavo.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sydavo.demoapp.MainActivity;
import com.sydavo.demoapp.R;
import com.valtenor.sdk.ValteNorSDK;
import com.valtenor.stub.ApiStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app under Robolectric, its host here, as Android would: the launcher intent to
 * MainActivity through ForegroundApplication, and each service the app starts run as Android
 * runs it, with the SDK's API stand-in from stubs/server. Not a test: run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port. The property is set before the activity is
        // built, so code that reads it during launch sees this server's URL.
        ApiStubServer api = ApiStubServer.start(0);
        System.setProperty("valtenor.api.url", api.getBaseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Host settings: the media behind raw/pop, and mounted external storage.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.pop),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The storage root becomes the parent of the public Pictures directory, so paths built
            // from the root agree with those built from Pictures.
            ShadowEnvironment.setExternalStorageDirectory(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());

            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() takes the activity through create, start and resume, so the services its
            // onCreate starts are already queued when the next line runs.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            runStartedServices(app);
            // Advancing the clock 3 seconds runs delayed posts, which may start more services;
            // hence the second pass below.
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            runStartedServices(app);

            // Assumes the frame's first child is a WebView; any other view makes this cast throw.
            WebView webView = (WebView) ((FrameLayout) activity.findViewById(R.id.frame)).getChildAt(0);
            System.out.println("Web view loads: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("Splash shown: " + (activity.findViewById(R.id.startup).getVisibility() == View.VISIBLE));
            // Polls at most 50 times, 100 ms apart (about 5 s), while the registration ID is empty
            // or the token is unverified. It ends silently either way, and the lines below print
            // whatever state was reached.
            for (int i = 0; i < 50 && (PreferenceManager.getDefaultSharedPreferences(app).getString("registration_id", "").isEmpty()
                    || ValteNorSDK.getAppTokenVerificationStatus() != ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED); i++) {
                Thread.sleep(100);
            }
            System.out.println("SDK app token: " + ValteNorSDK.getAppTokenVerificationStatus());
            System.out.println("GCM token stored: " + PreferenceManager.getDefaultSharedPreferences(app).getString("registration_id", ""));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog returns null when no dialog was shown; the instanceof test also
            // skips that case.
            if (dialog instanceof AlertDialog) {
                System.out.println("Dialog shown: " + shadowOf((AlertDialog) dialog).getMessage());
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast shown: " + ShadowToast.getTextOfLatestToast());
            }

            View window = activity.getWindow().getDecorView();
            // The decor view must already be laid out with a nonzero width and height, since
            // createBitmap rejects zero. NATIVE graphics mode makes draw() produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target directory must exist
            // or FileOutputStream throws.
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window saved: " + png.getAbsolutePath());
        } finally {
            // The server is stopped even when a step above throws.
            api.stop();
        }
    }

    // Runs each service the app started, as Android would, until none is left.
    @SuppressWarnings("unchecked")
    private static void runStartedServices(Application app) throws Exception {
        Intent intent;
        // Each call removes one queued start intent. Services started while this loop runs join
        // the queue and are handled before it ends.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only explicit intents work here: an intent without a component makes getComponent()
            // return null.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            System.out.println("Service started: " + cls.getSimpleName());
            // Flags 0 and start ID 1, so every service run this way sees start ID 1.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            // Runs work the service posted to the main thread, so any services it starts are
            // queued before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
