/*
 * Tests app-token verification, the encrypted app cache, credential login and logoff, and the
 * lookup lists on the shared BCAccountManager singleton, against the HTTP stub server set up in
 * ApiTestBase. Callbacks are read in order from the calls queue. Cache state is checked directly
 * in the shared preferences file named after the package. Several tests point the API base URL
 * system property somewhere else between calls to steer the outcome of the next request.
 */
package com.valtenor.sdk;

import static com.valtenor.sdk.ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID;
import static com.valtenor.sdk.ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;
import static com.valtenor.sdk.ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest extends ApiTestBase {
    /**
     * Preferences key under which the verified app is cached.
     */
    private static final String CACHED_APP = "BC_CACHED_DATA_APP_VERIFIED_APP";
    /**
     * The singleton is shared by all tests in the process, so state from one test can stay in it
     * for the next.
     */
    private final BCAccountManager manager = BCAccountManager.getInstance();

    private SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        // The same preferences file the manager writes its cache to, named after the app's
        // package.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void verifyAppWithTokenVerifiesAndCachesTheAppEncrypted() throws Exception {
        manager.verifyAppWithToken(TOKEN, calls);
        BCApp app = (BCApp) calls.next();
        // The callback comes from a worker thread whose name starts with "BCOperation #", not from
        // the test thread.
        assertTrue(calls.thread.startsWith("BCOperation #"));
        assertEquals("app-1", app.getAppID());
        assertSame(app, manager.getVerifiedApp());
        assertEquals(BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED, ValteNorSDK.getAppTokenVerificationStatus());
        // 20 is the alarm interval the stub server's verification answer sets in the config.
        assertEquals(20, DataManager.getInstance().getConfig().getAlarmIntervalMinutes());
        // The default "app-1" also makes a missing key fail this check. Passing requires a stored
        // value that doesn't show the app id in plain text.
        assertFalse(prefs().getString(CACHED_APP, "app-1").contains("app-1"));
    }

    @Test
    public void unknownTokenIsInvalidOtherFailuresNotVerifiedBothClearTheCache() throws Exception {
        manager.verifyAppWithToken("unknown-token", calls);
        assertEquals(401, ((BCError) calls.next()).getStatusCode());
        // A token the server rejects with 401 marks the status as invalid.
        assertEquals(BC_APP_TOKEN_VERIFICATION_STATUS_INVALID, manager.getAppTokenStatus());

        manager.verifyAppWithToken(TOKEN, calls);
        calls.next();
        assertTrue(prefs().contains(CACHED_APP));
        // From here on, requests go to a path the stub answers with 404.
        System.setProperty("valtenor.api.url", server.getBaseUrl() + "missing/");
        manager.verifyAppWithToken(TOKEN, calls);
        assertEquals(404, ((BCError) calls.next()).getStatusCode());
        // A failure other than 401 leaves the status as not verified, and the cache cached just
        // before is removed.
        assertEquals(BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED, manager.getAppTokenStatus());
        assertFalse(prefs().contains(CACHED_APP));
    }

    @Test
    public void restoreAcceptsOnlyACacheSavedUnderTheSameToken() throws Exception {
        manager.verifyAppWithToken(TOKEN, calls);
        calls.next();
        String saved = prefs().getString(CACHED_APP, null);
        // This failed verification clears the cache, so the saved value is written back before the
        // restore.
        manager.verifyAppWithToken("unknown-token", calls);
        calls.next();

        prefs().edit().putString(CACHED_APP, saved).commit();
        manager.attemptAppRestoreAndVerifyWithToken(TOKEN);
        // The cache saved under TOKEN restores when the same token is given.
        assertEquals(BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED, manager.getAppTokenStatus());
        manager.attemptAppRestoreAndVerifyWithToken("other-token");
        // A different token drops the cache instead of restoring it.
        assertFalse(prefs().contains(CACHED_APP));

        prefs().edit().putString(CACHED_APP, "unreadable").commit();
        manager.attemptAppRestoreAndVerifyWithToken(TOKEN);
        // A value that can't be read is also removed.
        assertFalse(prefs().contains(CACHED_APP));
    }

    @Test
    public void verifyCredentialsWaitsForTheServiceThenLogsInAndReloadsLookups() throws Exception {
        // No SDK service is running when verifyCredentials is called.
        service.destroy();
        manager.setUserName("demo@example.com");
        manager.setPassword("demo-password");
        List<BCPlatformType> platformTypes = manager.getPlatformTypes();
        List<BCSiteAccessType> siteAccessTypes = manager.getSiteAccessTypes();
        // No callback is taken until the service has been started again.
        manager.verifyCredentials(calls);

        Application app = RuntimeEnvironment.getApplication();
        ValteNorSDK.startPurringWithAppToken(app, TOKEN);
        // The SDK service is built from the intent that startPurringWithAppToken started.
        service = Robolectric.buildService(ValteNorSDKService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        assertTrue(calls.next() instanceof BCPerson);
        assertTrue(manager.isLoggedIn());
        // After login the lookup lists are replaced by new list objects, so identity (!=) shows
        // that they were reloaded.
        await(() -> manager.getPlatformTypes() != platformTypes && manager.getSiteAccessTypes() != siteAccessTypes);
        assertEquals(2, manager.getPlatformTypes().size());
        assertNotNull(DataManager.getInstance().getCredentialsCache().getAuthorization());
    }

    @Test
    public void wrongPasswordFailsAndLogOffClearsTheCredentials() throws Exception {
        manager.setUserName("demo@example.com");
        manager.setPassword("wrong");
        manager.verifyCredentials(calls);
        // A wrong password fails with 401.
        assertEquals(401, ((BCError) calls.next()).getStatusCode());

        manager.setPassword("demo-password");
        manager.verifyCredentials(calls);
        assertTrue(calls.next() instanceof BCPerson);
        CredentialsCache credentials = DataManager.getInstance().getCredentialsCache();
        assertNotNull(credentials.getAuthorization());

        manager.logOff(calls);
        assertEquals("logOff", calls.next());
        assertFalse(manager.isLoggedIn());
        // The same credentials object has its authorization cleared on logoff.
        assertNull(credentials.getAuthorization());
    }

    @Test
    public void loadsLookupListsAndBeaconById() throws Exception {
        List<BCBeaconLoudness> loudnesses = manager.getBeaconLoudnesses();
        List<BCTargetSpeed> speeds = manager.getTargetSpeeds();
        List<BCBeaconMode> modes = manager.getBeaconModes();
        // The loads run in the background. Identity changes are awaited instead of checked right
        // away.
        manager.loadBeaconLoudnesses();
        manager.loadTargetSpeeds();
        manager.loadBeaconModes();
        manager.loadBeaconWithBeaconID("beacon-1", 3);
        await(() -> manager.getBeaconLoudnesses() != loudnesses && manager.getTargetSpeeds() != speeds
                && manager.getBeaconModes() != modes);
        assertEquals(3, manager.getBeaconLoudnesses().size());
        // The beacon is requested by id with its version as a query parameter, as the stub logs
        // it.
        await(() -> server.getRequests().contains("GET beacons/beacon-1?version=3"));
    }
}
