package com.google.android.gms.gcm;

/**
 * STAND-IN for Google Play services' GoogleCloudMessaging, which no registry serves: only the
 * token scope the app asks InstanceID for.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
