/*
 * Main screen: a SwipeWebView hosts the web app and talks to native code through a JsBridge that
 * pages see as "AppBridge". Link handling keeps the app's own site pages and local files in this
 * view, hands browser, phone and mail links to other apps, and sends all other links to
 * BrowserActivity. Results from activities the page starts (browser, image sources, image resize,
 * contact pick, barcode scan) and from permission requests arrive in onActivityResult and
 * onRequestPermissionsResult and go back to the page through the bridge. While the screen is
 * started, a local broadcast receiver turns "Sydavo:Alert Dialog" broadcasts into sound, vibration
 * and dialogs.
 */
package com.sydavo.demoapp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.sydavo.application.TopCropImageView;
import com.sydavo.valtenor.BeaconsDetectorActivity;
import com.sydavo.gcm.GcmRegistrationService;
import com.sydavo.webview.JsBridge;
import com.sydavo.webview.SwipeWebView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends BeaconsDetectorActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * START_PAGE and NO_INTERNET are bundled asset pages. The back key never returns to
     * START_PAGE, and NO_INTERNET replaces the page when a load error is reported.
     */
    public static String START_PAGE = "file:///android_asset/index.html";
    public static String NO_INTERNET = "file:///android_asset/no-internet.html";
    public static String HOST = "https://events.example";
    /**
     * Links that start with SITE or BC_SITE stay in this screen's web view; other web links open
     * in BrowserActivity.
     */
    public static String SITE = HOST + "/app/sample/";
    public static String MODEL = HOST + "/api/sample/demo-app/";
    /**
     * When a finished page's address ends with this suffix, the device token and base URL are
     * pushed to the bridge.
     */
    public static String MAIN_PAGE = "/main/";
    /**
     * Filled by LoadStartPage from the "BaseURL" preference; when it is empty, LoadStartPage falls
     * back to START_PAGE.
     */
    public static String BASE_URL = "";

    // Business Connect
    public static String BC_SITE = HOST + "/business-connect/demo-app/";

    TopCropImageView mStart = null;

    ImageView mMask = null;

    SwipeRefreshLayout mSwipe = null;

    SwipeWebView mWebView = null;

    /**
     * Created in setupWebView; the result handlers and the receiver below pass their data to the
     * page through it.
     */
    JsBridge jsBridge = null;

    IntentFilter filter = null;

    MediaPlayer mPlayer = null;

    /**
     * Address from the "visit" extra, opened once after the next page finishes loading.
     */
    String visit_url = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // When this activity is not the root of its task, it closes at once and sets up none of
        // the views, the bridge or the receiver filter.
        if (!isTaskRoot()) {
            finish();
        }
        else {
            mStart = (TopCropImageView) findViewById(R.id.startup);
            // Hides the startup image 3000 ms after creation.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mStart.setVisibility(View.GONE);
                }
            }, 3000);

            mMask = (ImageView) findViewById(R.id.mask);

            mSwipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
            mWebView = new SwipeWebView(this, mMask, mSwipe, true);
            FrameLayout frame = (FrameLayout) findViewById(R.id.frame);
            // Index 0 places the web view below any children the frame already has.
            frame.addView(mWebView, 0);

            setupWebView();

            GcmService();

            LoadStartPage();

            visit_url = getIntent().getStringExtra("visit");

            filter = new IntentFilter();
            // onStart registers the receiver for local alert broadcasts with this filter.
            filter.addAction("Sydavo:Alert Dialog");
        }
    }

    // Quotes a value as a JavaScript string literal; '%' is kept literal since javascript: URLs are percent-decoded.
    private static String jsString(String value) {
        return JSONObject.quote(value).replace("%", "%25");
    }

    // Writes a value as a JavaScript number literal when it is one, otherwise as a string literal.
    private static String jsValue(String value) {
        if (value == null) {
            return "null";
        }
        // Example: "42" parses to a Number with no input left, so it is written as 42; "42 x" has
        // input left after the number, so it becomes the quoted string "42 x".
        try {
            JSONTokener tokener = new JSONTokener(value);
            Object parsed = tokener.nextValue();
            if (parsed instanceof Number && !tokener.more()) {
                return JSONObject.numberToString((Number) parsed);
            }
        } catch (JSONException ex) {
            // not a number literal
        }
        return jsString(value);
    }

    private void setupWebView() {
        // The bridge is registered before LoadStartPage loads the first page, so scripts on that
        // page can already call AppBridge.
        jsBridge = new JsBridge(this, mWebView);
        mWebView.addJavascriptInterface(jsBridge, "AppBridge");

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(view, url);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(view, request.getUrl().toString());
            }

            private boolean handleUri(WebView view, String url) {
                Log.e(TAG, "shouldOverrideUrlLoading");

                // A link that does not end in ".pdf" and starts with SITE, BC_SITE or "file:"
                // loads in this view. A link ending in ".pdf" always goes to the else branch, even
                // on the app's own site.
                if (!(url.lastIndexOf(".pdf") == (url.length() - 4)) && (
                    (url.indexOf(SITE) == 0) ||
                    (url.indexOf(BC_SITE) == 0) ||
                    (url.indexOf("file:") == 0)
                 )) {
                    view.loadUrl(url);
                } else {
                    if (url.indexOf("browser:") == 0) {
                        view.stopLoading();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http" + url.substring(7)));
                        startActivity(browserIntent);
                    }
                    else if (url.indexOf("browsers:") == 0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https" + url.substring(8)));
                        startActivity(browserIntent);
                    }
                    else if (url.indexOf("tel:") == 0) {
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                    }
                    else if (url.indexOf("mailto:") == 0) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    else { // other links open in BrowserActivity, PDFs through the Drive viewer
                        if (url.lastIndexOf(".pdf") == (url.length() - 4)) {
                            url = "https://drive.google.com/viewerng/viewer?url=" + url;
                        }

                        Intent i = new Intent(MainActivity.this, BrowserActivity.class);
                        i.putExtra("url", url);
                        // BrowserActivity answers request code 1 with its goHome result, which
                        // onActivityResult handles.
                        startActivityForResult(i, 1);
                    }
                }
                // Every branch returns true, so the WebView never navigates on its own; each case
                // above loads the address itself or hands it to another activity.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                handleError(failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures bring up the offline page, so a failing image or script
                // inside a page is ignored. The legacy callback above reacts to every error it is
                // given.
                if (request.isForMainFrame()) {
                    handleError(request.getUrl().toString());
                }
            }

            // Saves the failing address in the web view's failingUrl field, then replaces the page
            // with the bundled offline page.
            private void handleError(String failingUrl) {
                mWebView.failingUrl = failingUrl;
                mWebView.loadUrl(NO_INTERNET);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e(TAG, "PageFinished: " + url);
                // This is true only when the first occurrence of MAIN_PAGE sits at the very end of
                // the address, e.g. ".../app/sample/main/".
                if (url.indexOf(MAIN_PAGE) == (url.length() - MAIN_PAGE.length())) {
                    Log.e(TAG, "PageFinished in MAIN_PAGE");
                    // The try/catch inside the script stops an error from being raised when the
                    // page has no native object or no AppBridge. The script reads
                    // native.deviceToken and native.getBaseURL() and passes both to the bridge.
                    mWebView.loadUrl("javascript:" +
                            "try{ " +
                            "AppBridge.setDeviceToken(native.deviceToken); " +
                            "AppBridge.setBaseURL(native.getBaseURL()); " +
                            "}catch(e){}"
                    );
                }

                if(visit_url != null) {
                    // visit_url is cleared before navigating, because that navigation finishes
                    // another page and would otherwise trigger this block again.
                    String go = visit_url;
                    visit_url = null;
                    mWebView.loadUrl("javascript: window.location.href = " + jsString(go));
                }
            }
        });
    }

    private void GcmService() {
        //Check availability of play services.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // If the problem can be fixed by the user, Play Services shows its own dialog; on an
        // unsupported device the activity closes. The registration service is started after this
        // check in every case.
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000)
                        .show();
            } else {
                Log.e(TAG, "This device is not supported.");
                finish();
            }
        }

        Intent intent = new Intent(this, GcmRegistrationService.class);
        startService(intent);
    }

    private void LoadStartPage() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Example: a saved "BaseURL" of "/app/sample/main/" loads HOST followed by that path. When
        // nothing is saved, the bundled START_PAGE loads.
        BASE_URL = sp.getString("BaseURL", "");
        if (BASE_URL.isEmpty()) {
            mWebView.loadUrl(START_PAGE);
        } else {
            Log.e(TAG, HOST + BASE_URL);
            mWebView.loadUrl(HOST + BASE_URL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the BrowserActivity started for outside links. Its goHome extra
        // decides whether the start page is reloaded; otherwise the current page stays.
        if (requestCode == 1) {
            boolean goHome = data.getExtras().getBoolean("goHome");

            if (goHome)
                LoadStartPage();
        }

        if (requestCode == 2 && resultCode == RESULT_OK) {
            Log.e(TAG, "requestCode: 2");
            // The authority string must match the app's FileProvider declaration, or getUriForFile
            // throws.
            jsBridge.cropImageUri(FileProvider.getUriForFile(this, "com.sydavo.demoapp", JsBridge.mOutputFile));
        }

        if (requestCode == 3 && resultCode == RESULT_OK) {
            Log.e(TAG, "requestCode: 3");
            // Copies the chosen content into JsBridge.mOutputFile in 1 KB chunks, then passes that
            // file to the same crop step as request code 2. A failure is only logged, so the page
            // gets no callback.
            try (InputStream inputStream = getContentResolver().openInputStream(data.getData())) {
                if (inputStream != null) {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(JsBridge.mOutputFile)) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, bytesRead);
                        }
                    }
                    jsBridge.cropImageUri(FileProvider.getUriForFile(this, "com.sydavo.demoapp", JsBridge.mOutputFile));
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }

        // Shrinks the image in JsBridge.mOutputFile to a size chosen by JsBridge.imageType,
        // encodes it as base64 JPEG and gives it to the page through updatePhoto.
        if (requestCode == 4) {
            try {
                // Prepare
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first decode only fills in outWidth and outHeight; it loads no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(JsBridge.mOutputFile.getAbsolutePath(), options);
                // Get
                int width = options.outWidth;
                int height = options.outHeight;
                // Calculate
                int reqWidth, reqHeight, prop;
                // "logo" and the default keep the aspect ratio at a width of 250 or 560 pixels,
                // while "photo" is forced to 250 by 250 whatever its shape. Example: a 1000 by 500
                // logo gives reqHeight round(500 / (1000 / 250.0)) = 125.
                switch (JsBridge.imageType) {
                    case "logo":
                        reqWidth = 250; prop = reqWidth;
                        reqHeight = (int) Math.round(height / ((double) width / prop));
                        break;
                    case "photo":
                        reqWidth = 250; reqHeight = 250;
                        break;
                    default:
                        reqWidth = 560; prop = reqWidth;
                        reqHeight = (int) Math.round(height / ((double) width / prop));
                        break;
                }
                // Doubles the sample size while half the original still exceeds both targets.
                // Example: a 2000 by 1500 image with the default type targets 560 by 420. Half is
                // 1000 by 750, so the size goes from 1 to 2; then 375 > 420 fails, so it stops at
                // 2 and the image decodes at about 1000 by 750.
                int inSampleSize = 1;
                if (height > reqHeight || width > reqWidth) {
                    int halfWidth = width / 2;
                    int halfHeight = height / 2;
                    while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth))
                        inSampleSize *= 2;
                }
                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;
                Bitmap src = BitmapFactory.decodeFile(JsBridge.mOutputFile.getAbsolutePath(), options);
                // Scale
                Bitmap bmp = Bitmap.createScaledBitmap(src, reqWidth, reqHeight, false);
                // createScaledBitmap can return the same object when no resize is needed, so the
                // source is recycled only when a new bitmap was made.
                if (src != bmp)
                    src.recycle();
                Log.e(TAG, "w=" + bmp.getWidth() + ", h=" + bmp.getHeight());
                // Encode base64
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Uses JPEG at quality 100. Base64.DEFAULT inserts line breaks into the encoded
                // text.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                baos.close();

                bmp.recycle();

                jsBridge.updatePhoto(encodedImage);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }

        if (requestCode == 5) {
            // Stays empty when the query returns no row, so the page is still called, with an
            // empty email.
            String contact_email = "";
            ContentResolver cr = getContentResolver();
            try (Cursor cur = cr.query(data.getData(), null, null, null, null)) {
                if (cur != null && cur.moveToFirst())  {
                    // Reads the email column of the first row of the picked contact data.
                    int colIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                    contact_email = cur.getString(colIdx);
                }
                jsBridge.pickedContact(contact_email);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }

        // parseActivityResult returns null for any request code that is not the scanner's; null
        // contents means the user cancelled the scan.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            if (scanResult.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                String codeContent = scanResult.getContents();
                Log.e(TAG, "codeContent: " + codeContent);

                jsBridge.updateScan(codeContent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The sound player and the receiver exist only between onStart and onStop. alert() is
        // called only from the receiver, so mPlayer is valid whenever it plays.
        mPlayer = MediaPlayer.create(this, R.raw.pop);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The receiver is unregistered before the player is released, so no broadcast arrives
        // after the release.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        mPlayer.release();
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final Bundle apsBundle = intent.getExtras();

            // The "action" extra selects the dialog; an unknown or missing action shows nothing.
            if (action.equals("Sydavo:Alert Dialog")) {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                switch (apsBundle.getString("action", "")) {
                    case "request":
                        alertDialogBuilder.setTitle(apsBundle.getString("title"))
                                .setMessage(apsBundle.getString("alert")).setCancelable(false);

                        // The positive "Dismiss" button only closes the dialog; the negative
                        // "Accept" button passes the uID extra to jsBridge.accept.
                        alertDialogBuilder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {}
                        });

                        alertDialogBuilder.setNegativeButton("Accept", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                jsBridge.accept(apsBundle.getString("uID"));
                        }});

                        alert(alertDialogBuilder);
                        break;
                    case "visit":
                        alertDialogBuilder.setTitle(apsBundle.getString("title"))
                                .setMessage(apsBundle.getString("alert")).setCancelable(false);
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {}
                        });

                        // Here uID serves as the target address, and the page navigates to it
                        // through script.
                        alertDialogBuilder.setNegativeButton("Visit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                mWebView.loadUrl("javascript: window.location.href = " +
                                        jsString(apsBundle.getString("uID")));
                        }});

                        alert(alertDialogBuilder);
                        break;
                    case "beacon":
                    case "accept":
                        alertDialogBuilder.setTitle(apsBundle.getString("title"))
                                .setMessage(apsBundle.getString("alert")).setCancelable(false);

                        alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {}
                        });

                        alert(alertDialogBuilder);
                        break;
                    case "message":
                        String page = mWebView.getUrl();
                        // Takes the text after the last '/' of the current address. If that text
                        // starts with "messages", the page gets the message through
                        // native.coming_message instead of a dialog. Example: ".../messages" skips
                        // the dialog, while ".../main/" leaves an empty segment and shows it.
                        if (page.substring(page.lastIndexOf("/") + 1).indexOf("messages") != 0) {
                            alertDialogBuilder.setTitle(apsBundle.getString("title"))
                                    .setMessage(apsBundle.getString("alert")).setCancelable(false);
                            alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {}
                            });
                            alert(alertDialogBuilder);
                        }else{
                            // jsValue writes numeric IDs as numbers and anything else as a quoted
                            // string.
                            mWebView.loadUrl("javascript: native.coming_message(" +
                                    jsValue(apsBundle.getString("uID")) + ", " +
                                    jsValue(apsBundle.getString("mID")) + ");");
                        }
                        break;
                }
            }
        }
    };

    /**
     * Plays the pop sound and vibrates before showing the dialog the caller built.
     */
    private void alert(AlertDialog.Builder alertDialogBuilder) {
        mPlayer.start();

        Vibrator v;
        // Pattern: no delay, 100 ms on, 200 ms off, 300 ms on; -1 plays it once with no repeat.
        // API 26 and later receive the pattern as a VibrationEffect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(VibrationEffect.createWaveform(new long[]{0, 100, 200, 300}, -1));
        } else {
            v = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(new long[]{0, 100, 200, 300}, -1);
        }

        alertDialogBuilder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
                // Gets the entry before the current one; getItemAtIndex returns null when there is
                // none.
                WebHistoryItem historyItem = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1);

                // Going back is refused when it would land on START_PAGE. The activity finishes
                // instead, so the back key never shows the bundled start page again.
                if(mWebView.canGoBack() && historyItem != null && !START_PAGE.equals(historyItem.getUrl())) {
                    mWebView.goBack();
                }
                else {
                    MainActivity.this.finish();
                }
                result = true;
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A granted request resumes the bridge action that asked for it, using state JsBridge
        // keeps in static fields (contactData, imageType, scanType). A denial only shows a toast.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    jsBridge.addContact(JsBridge.contactData);
                else
                    Toast.makeText(this, "Access denied. To allow, change the app’s permissions in Settings.", Toast.LENGTH_LONG).show();
                break;

            case 3:
                // Request 3 goes ahead only when the first two permissions are both granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    jsBridge.startCameraActivity(JsBridge.imageType);
                else
                    Toast.makeText(this, "Access denied. To allow, change the app’s permissions in Settings.", Toast.LENGTH_LONG).show();
                break;

            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    jsBridge.startCameraScan(JsBridge.scanType);
                else
                    Toast.makeText(this, "Access denied. To allow, change the app’s permissions in Settings.", Toast.LENGTH_LONG).show();
                break;

            case 5:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    jsBridge.pickContact();
                else
                    Toast.makeText(this, "Access denied. To allow, change the app’s permissions in Settings.", Toast.LENGTH_LONG).show();
                break;
        }
    }
}
