/*
 * Fetches an instance-ID token for the sender on the IntentService's background thread and stores
 * it in default shared preferences under "registration_id". getRegistrationId reads it back and
 * returns an empty string until a token has been saved.
 */
package com.sydavo.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class GcmRegistrationService extends IntentService {

    private static final String TAG = GcmRegistrationService.class.getSimpleName();

    String SENDER_ID = "YOUR_SENDER_ID";

    private static final String PROPERTY_REG_ID = "registration_id";

    public GcmRegistrationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // TAG is a static constant, so this lock is shared by every instance and token fetches
            // run one at a time.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                Log.e(TAG, "GCM Registration Token: " + token);

                sharedPreferences.edit().putString(PROPERTY_REG_ID, token).apply();
            }
        } catch (Exception ex) {
            // On failure nothing is written, so whatever token was stored before, or none, stays
            // in place.
            Log.e(TAG, ex.getMessage());
        }
    }

    public static String getRegistrationId(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String mRegistrationId = sharedPreferences.getString(PROPERTY_REG_ID, "");
        if (mRegistrationId.isEmpty()) {
            Log.e(TAG, "Registration not found.");
            return "";
        }

        return mRegistrationId;
    }

}
