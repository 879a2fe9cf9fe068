/*
 * Tests the JavaScript bridge of the demo app's web view under Robolectric. Each bridge call first
 * goes through a permission dialog, then a camera, gallery, crop, scanner or contact screen, and
 * ends in a toast or a JavaScript string that js(a) returns. The helpers next and answer take
 * started activities off the shadow activity's queues in the order the bridge starts them. Results
 * are fed back with receiveResult, so each test moves through one flow step by step. The request
 * codes the tests expect are 2 to 5 for the permission requests of addContact,
 * startCameraActivity, startCameraScan and pickContact, and 2 to 5 for the camera, gallery, crop
 * and contact-pick screens.
 */
package com.sydavo.webview;

import static android.Manifest.permission.*;
import static android.app.Activity.*;
import static android.content.pm.PackageManager.*;
import static android.provider.ContactsContract.Intents.Insert.*;
import static com.sydavo.demoapp.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sydavo.demoapp.MainActivity;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * Action string of the crop screen that both image flows start with request code 4.
     */
    static final String CROP = "com.android.camera.action.CROP";
    MainActivity a;
    ShadowActivity sa;
    JsBridge bridge;

    @Before
    public void open() {
        a = start(null);
        sa = shadowOf(a);
        bridge = bridge(a);
    }

    @After
    public void stop() {
        stopAll();
    }

    /**
     * Takes the next activity started for a result. Action and request code are compared as one
     * joined string, so a failure message shows both values.
     */
    Intent next(String action, int requestCode) {
        var i = sa.getNextStartedActivityForResult();
        assertEquals(action + " " + requestCode, i.intent.getAction() + " " + i.requestCode);
        return i.intent;
    }

    // The system's permission dialog: the user allows or denies.
    void answer(int requestCode, boolean allow, String... permissions) {
        // The permission request shows up as an activity started for a result with the platform's
        // request-permissions action.
        Intent dialog = next(ACTION_REQUEST_PERMISSIONS, requestCode);
        // Startup for a result is also logged as a plain start. Taking it here keeps later
        // getNextStartedActivity calls limited to what the bridge starts after the answer.
        assertEquals(dialog, sa.getNextStartedActivity());
        assertArrayEquals(permissions, dialog.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES));
        int[] results = new int[permissions.length];
        // Every requested permission gets the same answer. There is no mixed grant.
        Arrays.fill(results, allow ? PERMISSION_GRANTED : PERMISSION_DENIED);
        if (allow) {
            // The grant is recorded only when allowed, so later permission checks in the bridge
            // see the user's choice.
            shadowOf(a.getApplication()).grantPermissions(permissions);
        }
        sa.receiveResult(dialog, RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, permissions).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        js(a);
    }

    /**
     * Builds a blank image of the given size as JPEG bytes. The assertions check only its
     * dimensions.
     */
    static byte[] jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    void assertUploaded(String type, String size) {
        // An upload is expected as "javascript: native.upload('<base64>', '<type>');". The base64
        // text is cut out between that prefix and that suffix.
        String js = js(a), start = "javascript: native.upload('", end = "', '" + type + "');";
        assertTrue(js, js.startsWith(start) && js.endsWith(end));
        byte[] image = Base64.decode(js.substring(start.length(), js.length() - end.length()), Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(image, 0, image.length);
        // The size is compared as "WxH", for example "250x125".
        assertEquals(size, b.getWidth() + "x" + b.getHeight());
    }

    @Test
    public void tokenPostTokenAndBadge() {
        var prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // The stored registration id equals the token that is passed in next. That lets the first
        // call be checked as a no-op.
        prefs.edit().putString("registration_id", "tok").commit();
        bridge.setDeviceToken("tok");
        // A matching token loads no script, so js(a) still returns the start page.
        assertEquals(MainActivity.START_PAGE, js(a));
        bridge.setDeviceToken("old");
        // A different token makes the bridge push the stored token "tok" back to the page, not the
        // one it was given.
        assertEquals("javascript: console.log(native.setDeviceToken('tok'));", js(a));
        bridge.saveToken("post");
        assertEquals("post", prefs.getString("PostToken", ""));
        launcher(a);
        bridge.updateBadge("3");
        var sent = shadowOf(a.getApplication()).getBroadcastIntents();
        // Only the latest broadcast is checked, and its badge_count must be the number parsed from
        // "3".
        assertEquals(3, sent.get(sent.size() - 1).getIntExtra("badge_count", 0));
    }

    @Test
    public void addContactOpensInsertScreen() {
        // JSON keys map to the insert screen's extras. firstName and lastName are joined with a
        // space, so "A" and "L" become "A L".
        bridge.addContact("{\"uEmail\":\"e\",\"firstName\":\"A\",\"lastName\":\"L\",\"company\":\"C\",\"title\":\"T\",\"phone\":\"5\"}");
        answer(2, true, WRITE_CONTACTS);
        Intent i = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT + " " + ContactsContract.Contacts.CONTENT_TYPE, i.getAction() + " " + i.getType());
        assertEquals("A L|5|e|C |T ", String.join("|", i.getStringExtra(NAME), i.getStringExtra(PHONE),
                i.getStringExtra(EMAIL), i.getStringExtra(COMPANY), i.getStringExtra(JOB_TITLE)));
    }

    @Test
    public void deniedPermissionsToast() {
        // The four calls line up by index with the permissions they ask for. Their request codes
        // are n + 2, from 2 to 5.
        Runnable[] calls = {() -> bridge.addContact("{}"), () -> bridge.startCameraActivity("logo"),
                () -> bridge.startCameraScan("qr"), () -> bridge.pickContact()};
        String[][] asked = {{WRITE_CONTACTS}, {CAMERA, WRITE_EXTERNAL_STORAGE}, {CAMERA}, {READ_CONTACTS}};
        for (int n = 0; n < calls.length; n++) {
            // Reset so the latest toast can only come from this call.
            ShadowToast.reset();
            calls[n].run();
            answer(n + 2, false, asked[n]);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Access denied."));
            // A denied request must start nothing after the dialog.
            assertNull(sa.getNextStartedActivity());
        }
    }

    @Test
    public void cameraPhotoIsCroppedScaledUploaded() throws IOException {
        bridge.startCameraActivity("logo");
        answer(3, true, CAMERA, WRITE_EXTERNAL_STORAGE);
        // The positive button of the source dialog picks the camera. The gallery test uses the
        // negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        js(a);
        Intent camera = next(MediaStore.ACTION_IMAGE_CAPTURE, 2);
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera gets a content URI that names the bridge's output file. The crop screen is
        // later given the same URI.
        assertEquals("content://com.sydavo.demoapp/photos/" + JsBridge.mOutputFile.getName(), photo.toString());
        sa.receiveResult(camera, RESULT_CANCELED, null);
        // A cancelled capture starts no crop.
        assertNull(sa.getNextStartedActivityForResult());
        // The camera, then crop, write the URI's file.
        Files.write(JsBridge.mOutputFile.toPath(), jpeg(1000, 500));
        // Only after the file holds a picture does a successful capture lead to the crop screen.
        sa.receiveResult(camera, RESULT_OK, null);
        Intent crop = next(CROP, 4);
        assertEquals(photo, crop.getData());
        Files.write(JsBridge.mOutputFile.toPath(), jpeg(800, 400));
        sa.receiveResult(crop, RESULT_OK, null);
        // The 800x400 crop is uploaded as 250x125 for "logo", which keeps its 2:1 shape.
        assertUploaded("logo", "250x125");
    }

    @Test
    public void galleryImageScaledPerTypeCancelDropsFile() {
        // Granted up front, so startCameraActivity shows the source dialog without a permission
        // request.
        shadowOf(a.getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        // Pairs of upload type and expected size. The loop steps by 2 and reads types[n] and
        // types[n + 1].
        String[] types = {"photo", "250x250", "banner", "560x840"};
        for (int n = 0; n < 4; n += 2) {
            bridge.startCameraActivity(types[n]);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            js(a);
            Intent gallery = next(Intent.ACTION_GET_CONTENT, 3);
            // A cancelled pick, and a picked image that can't be read, start no crop.
            sa.receiveResult(gallery, RESULT_CANCELED, null);
            // This URI has no registered stream, so it can't be read.
            sa.receiveResult(gallery, RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/none")));
            assertNull(sa.getNextStartedActivityForResult());
            // Each pass uses a new URI with its own stream, "media/0" and then "media/2".
            Uri picked = Uri.parse("content://media/external/images/media/" + n);
            shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(600, 900)));
            sa.receiveResult(gallery, RESULT_OK, new Intent().setData(picked));
            Intent crop = next(CROP, 4);
            // "photo" asks the crop for a fixed aspectY of 1. "banner" leaves it unset, so the
            // default 0 is read.
            assertEquals(n == 0 ? 1 : 0, crop.getIntExtra("aspectY", 0));
            sa.receiveResult(crop, RESULT_OK, null);
            // The 600x900 image ends as 250x250 for "photo" and as 560x840 for "banner". 560x840
            // keeps the 2:3 shape.
            assertUploaded(types[n], types[n + 1]);
        }
        bridge.startCameraActivity("photo");
        // The output file exists as soon as the dialog is shown, before a source is chosen.
        assertTrue(JsBridge.mOutputFile.exists());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        js(a);
        // Cancelling the dialog deletes that file and shows a "Canceled" toast.
        assertFalse(JsBridge.mOutputFile.exists());
        assertEquals("Canceled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanSendsTextOrCancelled() {
        bridge.startCameraScan("badge");
        answer(4, true, CAMERA);
        var scan = sa.getNextStartedActivityForResult();
        // The scan goes through the barcode library's IntentIntegrator request code, not one of
        // the bridge's own codes.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
        sa.receiveResult(scan.intent, RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A'1"));
        // The scanned text is passed in double quotes, so its single quote does not break the
        // call.
        assertEquals("javascript: native.scan('badge', \"A'1\");", js(a));
        // The camera permission is already granted from the first scan, so this second scan starts
        // directly.
        bridge.startCameraScan("badge");
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedContactEmailIsSent() {
        bridge.pickContact();
        answer(5, true, READ_CONTACTS);
        Intent pick = next(Intent.ACTION_PICK, 5);
        // The picker lists email rows, so the picked URI points at one email data row.
        assertEquals(Email.CONTENT_URI, pick.getData());
        Uri picked = Uri.parse("content://com.android.contacts/data/7");
        var row = new RoboCursor();
        row.setColumnNames(Arrays.asList(Email.DATA));
        row.setResults(new Object[][]{{"e@a"}});
        // One row with one Email.DATA column, served for the picked URI.
        shadowOf(a.getContentResolver()).setCursor(picked, row);
        sa.receiveResult(pick, RESULT_OK, new Intent().setData(picked));
        assertEquals("javascript: native.pickContact(\"e@a\");", js(a));
    }
}
