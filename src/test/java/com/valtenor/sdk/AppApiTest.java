/*
 * Tests BCApp's API calls once the app has been verified against the HTTP stub server from
 * ApiTestBase: beacon and site caching, app update, token lookup, insights and error reporting.
 * The request log of the stub server shows which calls reached the network. The callback queue
 * from ApiTestBase gives the results.
 */
package com.valtenor.sdk;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppApiTest extends ApiTestBase {
    private BCApp app;

    @Before
    public void verifyApp() throws Exception {
        // Every test starts with a verified app that is the same object the manager holds.
        BCAccountManager.getInstance().verifyAppWithToken(TOKEN, calls);
        app = (BCApp) calls.next();
        assertSame(app, BCAccountManager.getInstance().getVerifiedApp());
    }

    /**
     * Counts exact matches in the stub server's request log.
     */
    private long requests(String request) {
        return server.getRequests().stream().filter(request::equals).count();
    }

    @Test
    public void getBeaconsFetchesWhileExpiredThenAnswersFromTheFreshCache() throws Exception {
        // A new app starts with an expired beacon cache, so this first call fetches.
        assertTrue(app.hasBeaconsCacheExpired());
        app.getBeacons(true, calls);
        List<?> beacons = (List<?>) calls.next();
        assertEquals("SN-0001", ((BCBeacon) beacons.get(0)).getSerialNumber());
        assertEquals(2, app.getCachedBeacons().size());
        assertFalse(app.hasBeaconsCacheExpired());

        long fetches = requests("GET beacons");
        // With a fresh cache the answer is given before getBeacons returns. remove() fails if the
        // queue is still empty, where next() would wait.
        app.getBeacons(true, calls);
        assertEquals(2, ((List<?>) calls.queue.remove()).size());
        assertEquals(fetches, requests("GET beacons"));
        // Passing false fetches even with a fresh cache, adding one request.
        app.getBeacons(false, calls);
        calls.next();
        assertEquals(fetches + 1, requests("GET beacons"));
    }

    @Test
    public void getSitesAsksOnlyForSitesModifiedAfterTheCachedOnes() throws Exception {
        app.getSites(true, calls);
        assertEquals(2, ((List<?>) calls.next()).size());
        app.getSites(false, calls);
        List<?> changed = (List<?>) calls.next();
        assertEquals("site-3", ((BCSiteInternal) changed.get(0)).getSiteID());
        // The second call asks only for sites modified after the cached ones, with the time
        // URL-encoded in the query.
        assertTrue(server.getRequests().contains("GET sites?modifiedAfter=2026-02-01T08%3A00%3A00.000Z"));
        assertEquals(2, app.getCachedSites().size());
    }

    @Test
    public void updateAppSendsTheAppWhichTheApiKeeps() throws Exception {
        app.setName("Renamed app");
        app.updateApp(app, calls);
        assertEquals("updated", calls.next());
        BCAccountManager.getInstance().verifyAppWithToken(TOKEN, calls);
        // A new verification returns the new name, so the server kept the update.
        assertEquals("Renamed app", ((BCApp) calls.next()).getName());
    }

    @Test
    public void getAppTokenAnswersTheToken() throws Exception {
        app.getAppToken(app, TOKEN, calls);
        assertEquals(TOKEN, calls.next());
    }

    @Test
    public void appInsightsCarryTheirArgumentsBack() throws Exception {
        Date endDate = DateFormatter.parse("2026-12-10T12:00:00.000Z");
        app.getAppInsightsForEndDate(endDate, BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY, 3, calls);
        BCAppInsights insights = (BCAppInsights) calls.next();
        // A period of a day and a duration of 3 give three visit counts.
        assertArrayEquals(new int[]{1, 0, 3}, insights.getVisitCounts());
        assertEquals(endDate, insights.getEndDate());
        assertEquals(BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY, insights.getPeriod());
        // End date, period and duration come back in the answer object unchanged.
        assertEquals(Long.valueOf(3), insights.getDuration());
    }

    @Test
    public void httpErrorsAndBrokenAnswersFailWithTheirStatus() throws Exception {
        // An app id the stub server doesn't know makes the token request fail with 404.
        app.setAppID("unknown-app");
        app.getAppToken(app, TOKEN, calls);
        assertEquals(404, ((BCError) calls.next()).getStatusCode());

        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            // A 200 answer with the 2-byte body "{}", which the SDK can't use as a beacon list.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        broken.start();
        System.setProperty("valtenor.api.url", "http://127.0.0.1:" + broken.getAddress().getPort() + "/");
        app.getBeacons(false, calls);
        // The failure still carries the HTTP status, here 200.
        assertEquals(200, ((BCError) calls.next()).getStatusCode());
        // The base URL property still names this stopped server until the next test's setup resets
        // it.
        broken.stop(0);
    }
}
