/*
 * Keeps the SDK's account state: the logged-in person, the verified app with its token status, and
 * cached lookup lists fetched from the API. verifyCredentials runs the credential check at once if
 * the SDK service has a context; otherwise it stores the callback and registers a service callback
 * that runs the check when the service starts. verifyAppWithToken first sets a provisional status
 * by comparing the hashed token with the in-memory app, then asks the server. On success it stores
 * the returned app in memory and in SharedPreferences; on failure it clears that stored entry.
 * attemptAppRestoreAndVerifyWithToken rebuilds the verified app from the stored entry when its
 * stored hash matches the token. The lookup lists are replaced whole by each successful load and
 * read through synchronized getters.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared instance is reached through DataManager, so callers should use getInstance rather
 * than building their own, or they will see separate state.
 */
public class BCAccountManager {
    protected static final String TAG = "BCAccountManager";
    /**
     * SharedPreferences key for the last verified app, stored as JSON passed through
     * SecurityUtils.encrypt. saveCachedApp writes it, clearCachedApp removes it and
     * restoreCachedApp reads it, all in the same package-named preference file.
     */
    private static final String BC_CACHED_DATA_APP_VERIFIED_APP = "BC_CACHED_DATA_APP_VERIFIED_APP";

    /**
     * Holds the callback of a verifyCredentials call made before the service started; a second
     * early call overwrites the first, so only the latest callback is notified.
     */
    private BCAccountManagerCallback mVerifyCredentialsCallback;
    private BCPerson mLoggedInPerson;
    private BCAppInternal mVerifiedApp;
    private String mAppToken;
    private String mUserName;
    private String mPassword;
    /**
     * Stays null until verifyAppWithToken runs or a cached app is restored; after that it is one
     * of VERIFIED, NOT_VERIFIED or INVALID.
     */
    private ValteNorSDK.BCAppTokenVerificationStatus mAppTokenStatus;
    /**
     * Each list stays null until its load operation succeeds, and is then replaced, never merged,
     * by the list from the response bundle.
     */
    private volatile List<BCPlatformType> mPlatformTypes;
    private volatile List<BCBeaconLoudness> mBeaconLoudnesses;
    private volatile List<BCTargetSpeed> mTargetSpeeds;
    private volatile List<BCSiteAccessType> mSiteAccessTypes;
    private volatile List<BCBeaconMode> mBeaconModes;

    public static BCAccountManager getInstance() {
        return DataManager.getInstance().getAccountManager();
    }

    public String getAppToken() {
        return mAppToken;
    }

    public void setAppToken(String appToken) {
        mAppToken = appToken;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public BCPerson getLoggedInPerson() {
        return mLoggedInPerson;
    }

    private void setLoggedInPerson(BCPerson person) {
        mLoggedInPerson = person;
    }

    public BCApp getVerifiedApp() {
        return mVerifiedApp;
    }

    private void setVerifiedApp(BCAppInternal app) {
        mVerifiedApp = app;
    }

    public ValteNorSDK.BCAppTokenVerificationStatus getAppTokenStatus() {
        return mAppTokenStatus;
    }

    private void setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus status) {
        mAppTokenStatus = status;
    }

    /**
     * Returns the stored list object itself, so callers share the instance that the load callback
     * put there.
     */
    public synchronized List<BCPlatformType> getPlatformTypes() {
        return mPlatformTypes;
    }

    private synchronized void setPlatformTypes(List<BCPlatformType> platformTypes) {
        mPlatformTypes = platformTypes;
    }

    public synchronized List<BCBeaconLoudness> getBeaconLoudnesses() {
        return mBeaconLoudnesses;
    }

    private synchronized void setBeaconLoudnesses(List<BCBeaconLoudness> beaconLoudnesses) {
        this.mBeaconLoudnesses = beaconLoudnesses;
    }

    public synchronized List<BCTargetSpeed> getTargetSpeeds() {
        return mTargetSpeeds;
    }

    private synchronized void setTargetSpeeds(List<BCTargetSpeed> targetSpeeds) {
        this.mTargetSpeeds = targetSpeeds;
    }

    public synchronized List<BCSiteAccessType> getSiteAccessTypes() {
        return mSiteAccessTypes;
    }

    private synchronized void setSiteAccessTypes(List<BCSiteAccessType> siteAccessTypes) {
        this.mSiteAccessTypes = siteAccessTypes;
    }

    public synchronized List<BCBeaconMode> getBeaconModes() {
        return mBeaconModes;
    }

    private synchronized void setBeaconModes(List<BCBeaconMode> beaconModes) {
        this.mBeaconModes = beaconModes;
    }

    /*
    * Convenience method to get the logged in state of the person.
    */
    public boolean isLoggedIn() {
        // True only between a successful credential check, which sets the person, and logOff,
        // which sets it back to null.
        return mLoggedInPerson != null;
    }

    public void verifyCredentials(BCAccountManagerCallback callback) {
        AppLogger.logger.info(TAG, "verifyCredentials");
        // A null service context means the SDK service has not started yet. The check is then
        // deferred: the callback is kept and onDidStartService in mValteNorSDKServiceCallback runs
        // it later.
        if (ValteNorSDKService.getServiceContext() == null) {
            AppLogger.logger.info(TAG, "waiting for valtenor sdk service to start");
            mVerifyCredentialsCallback = callback;
            ValteNorSDKService.registerCallback(getClass().getName(), mValteNorSDKServiceCallback);
            return;
        }

        doOperationForVerifyingCredentials(callback);
    }

    /**
     * Without a service context nothing is written, so the app then lives only in memory and
     * cannot be restored later.
     */
    private void saveCachedApp(final BCAppInternal bcApp) {
        Context ctx = ValteNorSDKService.getServiceContext();
        if (ctx == null) {
            AppLogger.logger.info(TAG, "saveCachedApp - service is null");
        } else {
            // The file name and mode must match those in clearCachedApp and restoreCachedApp, or
            // the three methods would work on different stores.
            SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            String dataCode = SecurityUtils.encrypt(JsonCodec.getInstance().toJson(bcApp, BCAppInternal.class));

            editor.putString(BC_CACHED_DATA_APP_VERIFIED_APP, dataCode);
            // commit writes synchronously, so the entry is on disk before the method logs and
            // returns.
            editor.commit();

            AppLogger.logger.info(TAG, "saveCachedApp - saved");
        }
    }

    public void clearCachedApp() {
        Context ctx = ValteNorSDKService.getServiceContext();
        if (ctx == null) {
            AppLogger.logger.info(TAG, "clearCacheApp - service is null");
        } else {
            SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.remove(BC_CACHED_DATA_APP_VERIFIED_APP);
            editor.commit();

            AppLogger.logger.info(TAG, "clearCacheApp - cleared");
        }
    }

    /**
     * Returns null when there is no service context or when anything in decrypting or parsing
     * throws. A missing entry hands null to decrypt, and any exception that follows is logged and
     * swallowed.
     */
    private BCAppInternal restoreCachedApp() {
        BCAppInternal result = null;

        Context ctx = ValteNorSDKService.getServiceContext();
        if (ctx == null) {
            AppLogger.logger.info(TAG, "restoreAppVerificationStatus-service is null");
        } else {
            SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);

            String dataString = settings.getString(BC_CACHED_DATA_APP_VERIFIED_APP, null);

            try {
                String decrypted = SecurityUtils.decrypt(dataString);

                JsonParser parser = new JsonParser();
                JsonElement jsonRoot = parser.parse(decrypted);
                result = JsonCodec.getInstance().fromJson(jsonRoot, BCAppInternal.class);
            } catch (Exception ex) {
                AppLogger.logger.info(TAG, "restore bcapp fail. %s", ex);
            }
        }
        return result;
    }

    public void attemptAppRestoreAndVerifyWithToken(String token) {
        // A null or empty token returns early, leaving the status and the stored entry untouched.
        if (StringUtils.isNullOrEmpty(token)) {
            return;
        }

        // The stored verification code is a hash of the token, compared without regard to case.
        // For example, a restored app whose code equals SecurityUtils.hash("abc") matches only
        // when token is "abc".
        BCAppInternal app = restoreCachedApp();
        if (app != null &&
                app.getVerificationCode() != null &&
                app.getVerificationCode().equalsIgnoreCase(SecurityUtils.hash(token))) {
            if (getVerifiedApp() == null) {
                setVerifiedApp(app);
            } else {
                // An existing verified app object is updated in place from the restored copy
                // instead of being replaced.
                getVerifiedApp().copyApiPropertiesFromApp(app);
            }
            setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
        } else {
            // clean up app cache
            clearCachedApp();
        }
    }

    /**
     * Verifies the supplied token.
     *
     * @param token    the app token.
     * @param callback an object upon which ValteNorSDK will callback regarding the status of the operation.
     */
    public void verifyAppWithToken(final String token, final BCAccountManagerCallback callback) {
        AppLogger.logger.info(TAG, "verifyAppWithToken");

        // previous status
        if (getVerifiedApp() != null &&
                getVerifiedApp().getVerificationCode() != null &&
                getVerifiedApp().getVerificationCode().equalsIgnoreCase(SecurityUtils.hash(token))) {
            setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
        } else {
            setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED);
        }

        OperationRequest op = new OperationRequest();
        op.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN);
        // The token itself forms the request path.
        op.setPath("apps/" + token);
        op.setCallback(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation operation, Bundle bundle) {
                AppLogger.logger.info(TAG, "Operation succeeded for %s.", operation.getOperationType());
                BCAppInternal app = bundle.getParcelable("ValteNorSDK_APP");
                // The hash of the token and the current time are stamped on the app, so later
                // calls can compare the hash without keeping the token.
                app.setVerificationCode(SecurityUtils.hash(token));
                app.setVerifiedAt(new Date());
                setVerifiedApp(app);
                setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
                // Note can only save persistence when app service is running.
                saveCachedApp(app);

                // Update options cache too
                RemoteOptionsCache roc = DataManager.getInstance().getRemoteOptionsCache();
                // The remote options that came with the app are written to the shared
                // RemoteOptionsCache as part of the same success path.
                roc.save(app.getRemoteOptions());

                if (callback != null) {
                    callback.onDidVerifyApp(getVerifiedApp());
                }
            }

            @Override
            public void onProgress(BCOperation operation, Bundle bundle) {
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
                AppLogger.logger.info(TAG, "Operation failed with error %s.", error.toString());

                // A 401 marks the token INVALID and asks the service to restart; any other error
                // only marks it NOT_VERIFIED.
                if (error.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID);
                    ValteNorSDKService.requestRestart(true);
                } else {
                    setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED);
                }

                // The stored entry is cleared on every failure, though an app already in
                // mVerifiedApp stays in memory.
                clearCachedApp();

                if (callback != null) {
                    callback.onDidFailWithError(error);
                }
            }
        });
        op.execute();
    }

    /**
     * Logs the currently logged in user out.  This operation clears a local credentials cache, sets the
     * loggedInPerson property to null and notifies BCAccountManagerCallback#onDidLogOff of the log off.
     */
    public void logOff(BCAccountManagerCallback callback) {
        AppLogger.logger.info(TAG, "logOff");

        // Only the person and the credentials cache are cleared; the verified app and token status
        // stay as they were.
        mLoggedInPerson = null;
        DataManager.getInstance().getCredentialsCache().clear();

        if (callback != null) {
            callback.onDidLogOff();
        }
    }

    /**
     * Reload platform types and site access types
     */
    public void reloadLookupModels() {
        // Only these two lists are refreshed; beacon loudnesses, target speeds and beacon modes
        // load only through their own methods.
        loadPlatformTypes();
        loadSiteAccessTypes();
    }

    /*
     * Retrieve all platform types from the API
     */
    public void loadPlatformTypes() {
        // On failure the previous list is kept; on success it is replaced with whatever the bundle
        // holds under the key, which may be null.
        OperationRequest op = new OperationRequest();
        op.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES);
        op.setPath("platformtypes");
        op.setCallback(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation operation, Bundle bundle) {
                ArrayList<BCPlatformType> platformTypes = bundle
                        .getParcelableArrayList("ValteNorSDK_PLATFORM_TYPES");
                setPlatformTypes(platformTypes);
            }

            @Override
            public void onProgress(BCOperation operation, Bundle bundle) {
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
            }
        });
        op.execute();
    }

    /**
     * Retrieve all beacon loudnesses from the API
     */
    public void loadBeaconLoudnesses() {
        // Same pattern as loadPlatformTypes: success replaces mBeaconLoudnesses, failure leaves it
        // as it was.
        OperationRequest op = new OperationRequest();
        op.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES);
        op.setPath("beaconloudnesses");
        op.setCallback(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation operation, Bundle bundle) {
                ArrayList<BCBeaconLoudness> beaconLoudnessList = bundle
                        .getParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES");
                setBeaconLoudnesses(beaconLoudnessList);
            }

            @Override
            public void onProgress(BCOperation operation, Bundle bundle) {
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
            }
        });
        op.execute();
    }

    /**
     * Retrieve all target speeds from the API
     */
    public void loadTargetSpeeds() {
        // Same pattern: a successful response replaces mTargetSpeeds wholesale; a failure keeps
        // the old list.
        OperationRequest op = new OperationRequest();
        op.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS);
        op.setPath("targetspeeds");
        op.setCallback(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation operation, Bundle bundle) {
                ArrayList<BCTargetSpeed> targetSpeeds = bundle
                        .getParcelableArrayList("ValteNorSDK_TARGET_SPEEDS");
                setTargetSpeeds(targetSpeeds);
            }

            @Override
            public void onProgress(BCOperation operation, Bundle bundle) {
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
            }
        });
        op.execute();
    }

    /**
     * Load site access types.
     *
     */
    public void loadSiteAccessTypes() {
        // Same pattern for site access types; reloadLookupModels also calls this after each
        // successful credential check.
        OperationRequest op = new OperationRequest();
        op.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES);
        op.setPath("siteaccesstypes");
        op.setCallback(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation operation, Bundle bundle) {
                ArrayList<BCSiteAccessType> siteAccessTypes = bundle
                        .getParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES");
                setSiteAccessTypes(siteAccessTypes);
            }

            @Override
            public void onProgress(BCOperation operation, Bundle bundle) {
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
            }
        });
        op.execute();
    }

    /**
     * Load beacon modes.
     */
    public void loadBeaconModes() {
        // Same pattern for beacon modes; nothing in this class calls it, so callers trigger it
        // themselves.
        OperationRequest op = new OperationRequest();
        op.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES);
        op.setPath("beaconmodes");
        op.setCallback(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation operation, Bundle bundle) {
                ArrayList<BCBeaconMode> beaconModes = bundle
                        .getParcelableArrayList("ValteNorSDK_BEACON_MODES");
                setBeaconModes(beaconModes);
            }

            @Override
            public void onProgress(BCOperation operation, Bundle bundle) {
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
            }
        });
        op.execute();
    }

    /**
     * Load beacon with beacon id.
     */
    public void loadBeaconWithBeaconID(String beaconID, int version) {
        // The version is sent as a "version" query parameter. All three handlers are empty, so
        // nothing in this class keeps the response.
        OperationRequest op = new OperationRequest();
        op.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
        op.setPath("beacons/" + beaconID);
        Map<String, String> params = new HashMap<>();
        params.put("version", String.valueOf(version));
        op.setParams(params);
        op.setCallback(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation operation, Bundle bundle) {

            }

            @Override
            public void onProgress(BCOperation operation, Bundle bundle) {

            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {

            }
        });
        op.execute();
    }

    /**
     * Shared by the immediate path of verifyCredentials and the deferred path in
     * onDidStartService; both hand in the callback to notify.
     */
    private void doOperationForVerifyingCredentials(final BCAccountManagerCallback callback) {
        OperationRequest op = new OperationRequest();
        op.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS);
        op.setPath("account/verifycredentials");
        op.setCallback(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation operation, Bundle bundle) {
                BCPerson person = bundle.getParcelable("ValteNorSDK_PERSON");

                // The person is set before the callback runs, so isLoggedIn is true inside
                // onDidLogInPerson.
                setLoggedInPerson(person);
                if (callback != null) {
                    callback.onDidLogInPerson(person);
                }

                // Reload BCLookupModels
                reloadLookupModels();
            }

            @Override
            public void onProgress(BCOperation operation, Bundle bundle) {
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
                // A failed check leaves any earlier logged-in person in place.
                AppLogger.logger.info(TAG, "Response operation failed with error %s.", error.toString());

                if (callback != null) {
                    callback.onDidFailWithError(error);
                }
            }
        });
        op.execute();
    }

    /**
     * Registered only by verifyCredentials when the service had not started; of its handlers, only
     * onDidStartService does any work.
     */
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback =
            new IValteNorSDKServiceCallback() {
                @Override
                public void onDidStartService() {
                    // now we can login
                    AppLogger.logger.info(TAG, "onDidStartService");

                    // The service can start without a pending verify call, in which case nothing
                    // is run.
                    if (mVerifyCredentialsCallback != null) {
                        doOperationForVerifyingCredentials(mVerifyCredentialsCallback);
                    }
                }

                @Override
                public void onDidStopService() {

                }

                @Override
                public void onScanStart(String scanID, long timestamp) {

                }

                @Override
                public void onScanStop(String scanID, long timestamp) {

                }

                @Override
                public void onScanResult(String scanResult) {

                }

                @Override
                public void onDidFailWithError(BCError error) {

                }
            };
}
