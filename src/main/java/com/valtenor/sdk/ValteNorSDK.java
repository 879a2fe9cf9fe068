package com.valtenor.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * Entry point of the SDK: starts ValteNorSDKService for an app token and reports the token's status.
 */
public class ValteNorSDK {

    public enum BCAppTokenVerificationStatus {
        BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED,
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED,
        BC_APP_TOKEN_VERIFICATION_STATUS_INVALID
    }

    /**
     * Starts the SDK service, which verifies the token, loads the app's beacons and sites and scans.
     */
    public static void startPurringWithAppToken(Context context, String appToken) {
        Intent intent = new Intent(context, ValteNorSDKService.class);
        intent.putExtra(ValteNorSDKService.EXTRA_APP_TOKEN, appToken);
        context.startService(intent);
    }

    public static BCAppTokenVerificationStatus getAppTokenVerificationStatus() {
        return BCAccountManager.getInstance().getAppTokenStatus();
    }
}
