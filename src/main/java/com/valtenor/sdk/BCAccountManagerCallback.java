package com.valtenor.sdk;

/**
 * Receives the results of BCAccountManager's app verification, log in and log off.
 */
public interface BCAccountManagerCallback {
    void onDidVerifyApp(BCApp app);

    void onDidLogInPerson(BCPerson person);

    void onDidLogOff();

    void onDidFailWithError(BCError error);
}
