package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the SDK's one account manager, its caches, the beacon store and the scan configuration.
 * The caches keep their data in the preferences of the SDK service's context, so they start empty
 * in a new install and are unavailable while the service is not running.
 */
class DataManager {
    private static final String PREFERENCES_NAME = "ValteNorSDK_DATA";
    private static DataManager instance;

    private final BCAccountManager accountManager = new BCAccountManager();
    private final CredentialsCache credentialsCache = new CredentialsCache();
    private final RemoteOptionsCache remoteOptionsCache = new RemoteOptionsCache();
    private final BeaconCache beaconCache = new BeaconCache();
    private final SiteCache siteCache = new SiteCache();
    private final ScanConfig config = new ScanConfig();
    private BeaconStore beaconStore;

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public BCAccountManager getAccountManager() {
        return accountManager;
    }

    public CredentialsCache getCredentialsCache() {
        return credentialsCache;
    }

    public RemoteOptionsCache getRemoteOptionsCache() {
        return remoteOptionsCache;
    }

    public BeaconCache getBeaconCache() {
        return beaconCache;
    }

    public SiteCache getSiteCache() {
        return siteCache;
    }

    public ScanConfig getConfig() {
        return config;
    }

    /**
     * The store opened on the service's current context; a new service context gets a new store.
     */
    public synchronized BeaconStore getBeaconStore() {
        Context ctx = ValteNorSDKService.getServiceContext();
        if (beaconStore == null || beaconStore.getContext() != ctx) {
            beaconStore = new BeaconStore(ctx);
        }
        return beaconStore;
    }

    /**
     * The caches' preferences, or null while the SDK service has no context.
     */
    static SharedPreferences getPreferences() {
        Context ctx = ValteNorSDKService.getServiceContext();
        return ctx == null ? null : ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
