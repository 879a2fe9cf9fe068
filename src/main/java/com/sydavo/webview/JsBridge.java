/*
 * Exposes native features to the page loaded in a SwipeWebView. Methods marked
 * @JavascriptInterface are called from page script, while the other public methods are called from
 * the Java side to hand results back by loading "javascript:" URLs. Actions that need permissions
 * check them first; if one is missing, the check asks for it and returns false, so the action
 * stops until the page calls again. Static fields keep the request data (contactData, imageType,
 * scanType, mOutputFile) across the trip to another activity, so later result methods use the
 * values set by the latest request. Activity request codes 2 to 5 separate camera, gallery, crop
 * and contact-pick results.
 */
package com.sydavo.webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.sydavo.gcm.GcmRegistrationService;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class JsBridge {

    private static final String TAG = JsBridge.class.getSimpleName();
    private Activity mActivity;
    private SwipeWebView mWebView;
    /**
     * Raw JSON from the latest addContact call, kept even when that call stopped for a permission
     * request.
     */
    public static String contactData = "";
    /**
     * Type from the latest startCameraActivity call; cropImageUri and updatePhoto read it.
     */
    public static String imageType = "";
    public static String scanType = "";

    public JsBridge(Activity activity, SwipeWebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    @JavascriptInterface
    public void setDeviceToken(final String token) {
        Log.e(TAG, "setDeviceToken");
        // The local token is "" when no registration has been stored yet.
        final String myToken = GcmRegistrationService.getRegistrationId(mActivity);

        Log.e(TAG, " Local Token: " + myToken);
        Log.e(TAG, "Server Token: " + token);

        // Only a mismatch is reported. For example, server "abc" with local "xyz" pushes "xyz"
        // back to the page, and equal tokens do nothing; an empty local token with a non-empty
        // server token pushes an empty string.
        if (!token.equals(myToken)) {
            // Bridge methods run off the UI thread, while WebView calls must run on it, so loadUrl
            // is posted to the activity's UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript: console.log(native.setDeviceToken('" + myToken + "'));");
                }
            });
        }
    }

    @JavascriptInterface
    public void setBaseURL(String baseUrl) {
        Log.e(TAG, "setBaseURL");
        Log.e(TAG, "BaseURL: " + baseUrl);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Stored under "BaseURL" in default preferences; apply writes to disk asynchronously.
        sharedPreferences.edit().putString("BaseURL", baseUrl).apply();
    }

    @JavascriptInterface
    public void updateBadge(String badge) {
        // Integer.parseInt throws NumberFormatException for text such as "" or "3a", and nothing
        // in this method catches it.
        ShortcutBadger.applyCount(mActivity.getApplicationContext(), Integer.parseInt(badge));
    }

    @JavascriptInterface
    public void addContact(String line) {
        contactData = line;
        if (checkContactPermission()) {
            try {
                addContactScreen(new JSONObject(contactData));
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }

        }
    }

    private void addContactScreen(JSONObject contact) {
        try {
            // getString throws if any of the six keys is missing, which skips the contact screen
            // and only logs.
            String email = contact.getString("uEmail");
            String firstName = contact.getString("firstName");
            String lastName = contact.getString("lastName");
            String company = contact.getString("company");
            String title = contact.getString("title");
            String phone = contact.getString("phone");

            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            // The name is joined as "first last", e.g. "Ana" and "Lee" give "Ana Lee".
            intent.putExtra(ContactsContract.Intents.Insert.NAME, firstName + " " + lastName);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company + " ");
            intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, title + " ");
            // ACTION_INSERT opens the contacts editor prefilled with these fields; the user still
            // saves the contact there.
            mActivity.startActivity(intent);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    private boolean checkContactPermission() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 2 identifies this permission request in the activity's permission
            // result callback.
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.WRITE_CONTACTS},
                    2);

            return false;
        }

        return true;
    }

    @JavascriptInterface
    public void startCameraActivity(final String type) {
        imageType = type;
        Log.e(TAG, "imageType: " + imageType);

        // Both storage and camera permission are needed; if either is missing, the call stops
        // after requesting them.
        if (!checkStoragePermission()) {
            return;
        }

        //Check if media available
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Photos go into a "Sydavo Apps" folder under the shared Pictures directory; mkdir
            // creates only that last folder.
            String sdPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Sydavo Apps";

            File dir = new File(sdPath);
            boolean isDirectoryCreated = dir.isDirectory();
            if (!isDirectoryCreated) {
                isDirectoryCreated = dir.mkdir();
            }

            if (isDirectoryCreated) {
                // Named by the current time in milliseconds, e.g. a time of 1234567 gives
                // 1234567.jpg.
                mOutputFile = new File(sdPath, System.currentTimeMillis() + ".jpg");
                boolean isPhotoCreated = mOutputFile.exists();
                if (!isPhotoCreated) {
                    try {
                        isPhotoCreated = mOutputFile.createNewFile();
                        if(!isPhotoCreated) {
                            Toast.makeText(mActivity, "Failed to create a photo.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                    } catch (Exception ex) {
                        // An exception while creating the file is only logged; the flow continues
                        // and builds a URI for the path anyway.
                        Log.e(TAG, ex.getMessage());
                    }
                }
            } else {
                Toast.makeText(mActivity, "Failed to create a photo.", Toast.LENGTH_SHORT).show();
                return;
            }

            // getUriForFile needs a FileProvider registered under this authority whose paths cover
            // this folder; otherwise it throws IllegalArgumentException.
            final Uri uri = FileProvider.getUriForFile(mActivity, "com.sydavo.demoapp", mOutputFile);
            Log.e(TAG, "takePhoto: uri:===" + uri);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
            alertDialogBuilder.setTitle("Upload Photo")
                    .setMessage("Choose one way to upload your photo.")
                    .setCancelable(true);

            // The camera writes its capture into the prepared file through this content URI, and
            // the result comes back with request code 2.
            alertDialogBuilder.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Capture from the camera.
                            Intent photoTakerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            photoTakerIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            mActivity.startActivityForResult(photoTakerIntent, 2);
                        }
                    }
            );
            // Picking from the gallery leaves mOutputFile as it is, and the result comes back with
            // request code 3.
            alertDialogBuilder.setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Pick from the Gallery.
                            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            photoPickerIntent.setType("image/*");
                            mActivity.startActivityForResult(photoPickerIntent, 3);
                        }
                    }
            );

            // Cancelling the dialog removes the empty file created above, so unused placeholder
            // files don't pile up.
            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                            public void onCancel(DialogInterface dialog) {
                            if (mOutputFile.exists()) {
                                // Remove the unused output file.
                                boolean isPhotoDeleted = mOutputFile.delete();
                                // The flag is inverted here so it is true only when the delete
                                // failed, which is the case that gets logged.
                                if (!isPhotoDeleted) {
                                    isPhotoDeleted = true;
                                } else {
                                    isPhotoDeleted = false;
                                }

                                if (isPhotoDeleted) {
                                    Log.e(TAG, "Empty photo didn't delete correctly");
                                }
                            }
                            Toast.makeText(mActivity, "Canceled", Toast.LENGTH_SHORT).show();
                            }
                        }
            );

            alertDialogBuilder.show();
        }
    }

    /**
     * File prepared by the latest startCameraActivity call; the dialog's cancel listener deletes
     * it.
     */
    public static File mOutputFile;
    /**
     * Sends the image to a crop activity, which writes the cropped result back to the same URI;
     * the result returns with request code 4.
     */
    public void cropImageUri(Uri imgUri) {

        // URI permission is granted to the com.android.camera package by name, in addition to the
        // grant flags added to the intent below.
        mActivity.grantUriPermission("com.android.camera", imgUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(imgUri, "image/*");

        intent.putExtra("crop", "true");
        // Only "photo" forces a 1:1 square crop; any other type leaves the aspect ratio free.
        switch (imageType) {
            case "photo":
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                break;
        }
        intent.putExtra("scale", true);
        // return-data false asks for the result to be written to EXTRA_OUTPUT instead of being
        // returned as a bitmap in the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);

        mActivity.startActivityForResult(intent, 4);
    }

    public void updatePhoto(String encodedImage) {
        Log.e(TAG, "native.upload('encodedImage', '" + imageType + "');");
        // Hands the encoded image and the type set by startCameraActivity to the page's
        // native.upload function.
        mWebView.loadUrl("javascript: native.upload('" + encodedImage + "', '" + imageType + "');");
    }

    private boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);

            return false;
        }

        return true;
    }

    @JavascriptInterface
    public void startCameraScan(final String type) {
        scanType = type;
        if (checkCameraPermission()) {
            //Start Barcode Scan Process
            IntentIntegrator integrator = new IntentIntegrator(mActivity);
            // Accepts every barcode format and uses camera 0. initiateScan starts the scanner for
            // a result, so the scanned data arrives through the activity's result callback, not
            // through this method.
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setCameraId(0);
            integrator.initiateScan();
        }
    }

    /**
     * Called from the Java side with a scan result; scanType is the value from the latest
     * startCameraScan call. JSONObject.quote wraps data in double quotes and escapes it, e.g. a"b
     * becomes "a\"b".
     */
    public void updateScan(String data) {
        Log.e(TAG, "javascript: native.scan('" + scanType + "', '" + data + "');");
        // Scanned content is untrusted; pass it as an escaped string literal.
        mWebView.loadUrl("javascript: native.scan('" + scanType + "', " + JSONObject.quote(data) + ");");
    }

    private boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.CAMERA},
                    4);

            return false;
        }

        return true;
    }

    /**
     * Passes the uID to the page's native.accept and logs its return value in the page console;
     * quote turns 7 into "7".
     */
    public void accept(String uID) {
        try {
            Log.e(TAG, "javascript: console.log(native.accept(" + JSONObject.quote(uID) + "));");
            mWebView.loadUrl("javascript: console.log(native.accept(" + JSONObject.quote(uID) + "));");

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    @JavascriptInterface
    public void saveToken(String token) {
        Log.e(TAG, "saveToken");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Kept under "PostToken" in default preferences, separate from the "registration_id" entry
        // written by GcmRegistrationService.
        sharedPreferences.edit().putString("PostToken", token).apply();
    }

    @JavascriptInterface
    public void pickContact() {
        if (checkPickContactPermission()) {
            // Picking from the email data table returns one email row, not a whole contact; the
            // result comes back with request code 5.
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI);
            mActivity.startActivityForResult(contactPickerIntent, 5);
        }
    }

    private boolean checkPickContactPermission() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    5);

            return false;
        }

        return true;
    }

    /**
     * Called from the Java side with the picked email, which reaches native.pickContact as a
     * quoted string literal.
     */
    public void pickedContact(String email) {
        Log.e(TAG, "native.pickContact('" + email + "');");
        mWebView.loadUrl("javascript: native.pickContact(" + JSONObject.quote(email) + ");");
    }

    @JavascriptInterface
    public void scrollbar(final String top) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Swipe is enabled only for a scroll top of exactly "0"; values such as "0.5" or
                // "" disable it. Unlike SwipeWebView's own handling, this enables the swipe at the
                // top even when reloadable is false.
                if (top.equals("0")) {
                    mWebView.mSwipe.setEnabled(true);
                } else {
                    mWebView.mSwipe.setEnabled(false);
                }
            }
        });
    }

}
