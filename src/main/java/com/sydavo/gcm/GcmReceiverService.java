/*
 * Handles incoming push messages. The "aps" entry of the payload is parsed as JSON, its keys are
 * copied into a Bundle, and the app badge is updated when a "badge" key is present. While the app
 * is in the foreground, the data goes out as a local broadcast to the running UI; otherwise a
 * system notification is built from the same Bundle. The aps and apsBundle fields carry the parsed
 * message from onMessageReceived to sendNotification, so the notification reads whatever the last
 * message stored.
 */
package com.sydavo.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sydavo.application.ForegroundApplication;
import com.sydavo.demoapp.MainActivity;
import com.sydavo.demoapp.R;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.Iterator;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class GcmReceiverService extends GcmListenerService {
    private static final String TAG = GcmReceiverService.class.getSimpleName();
    JSONObject aps = null;
    Bundle apsBundle = null;

    @Override
    public void onMessageReceived(String from, Bundle data) {

        Log.e(TAG, "onMessageReceived");

        try {
            aps = new JSONObject(data.getString("aps"));

            apsBundle = new Bundle();
            // Each value is copied with getString, so numbers such as badge end up as strings in
            // the Bundle; the badge count is read again with getInt below.
            Iterator<String> iter = aps.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                apsBundle.putString(key, aps.getString(key));
            }

            if (aps.has("badge"))
                ShortcutBadger.applyCount(getApplicationContext(), aps.getInt("badge"));

            if (ForegroundApplication.isForeground()) {
                Intent intent = new Intent();
                // LocalBroadcastManager delivers this only to receivers registered in this process
                // for this exact action string.
                intent.setAction("Sydavo:Alert Dialog");
                intent.putExtras(apsBundle);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            } else {
                sendNotification();
            }

        } catch (Exception ex) {
            // Any failure, such as a missing or malformed "aps" string, ends here. The message is
            // dropped after logging, and neither a broadcast nor a notification is shown.
            Log.e(TAG, ex.getMessage());
        }

    }

    private void sendNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extra's key is the payload's action value and its value is the uID, e.g. action
        // "accept" and uID "42" give the extra accept=42.
        intent.putExtra(apsBundle.getString("action"), apsBundle.getString("uID"));

        // Using the current time as the request code keeps each PendingIntent separate, so a later
        // notification does not overwrite the extras of an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Set Icon
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.notification)
                .setContentTitle(apsBundle.getString("title"))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(apsBundle.getString("alert")))
                .setContentText(apsBundle.getString("alert"))
                .setAutoCancel(true)
                .setVibrate(new long[]{0, 100, 200, 300})
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.pop))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A time-based id posts each notification alongside earlier ones instead of replacing
        // them.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }

}
