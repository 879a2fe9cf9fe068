/*
 * Shared setup for SDK tests that talk to the HTTP stub server. One server runs per test class on
 * a free port, and each test creates a fresh SDK service with the API base URL system property
 * pointed at that server. Calls implements both SDK callback interfaces and puts each callback's
 * value, in arrival order, into a blocking queue. A test reads that queue with next() to wait for
 * asynchronous results, and waits for other state changes with await.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valtenor.stub.ApiStubServer;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Runs the SDK service (for its context) against the API stand-in; records callbacks in order. */
abstract class ApiTestBase {
    static final String TOKEN = "YOUR_VALTENOR_APP_TOKEN";
    static ApiStubServer server;
    ServiceController<ValteNorSDKService> service;
    final Calls calls = new Calls();

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the system pick a free port, which getBaseUrl then reports.
        server = ApiStubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startService() {
        // Reset before every test, because some tests point this property at another server.
        System.setProperty("valtenor.api.url", server.getBaseUrl());
        // The service is created but not started with a command.
        service = Robolectric.buildService(ValteNorSDKService.class).create();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /**
     * Polls every 20 ms for up to 10 seconds. It fails with "timed out" only after the deadline
     * has passed while the condition is still false.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static class Calls implements BCAccountManagerCallback, BCAppCallback {
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        /**
         * Name of the thread that delivered the latest callback. It is volatile because it is
         * written on worker threads and read by the test.
         */
        volatile String thread;

        void add(Object value) {
            thread = Thread.currentThread().getName();
            queue.add(value);
        }

        Object next() throws InterruptedException {
            // Waits up to 10 seconds. A null from poll means no callback came, and the test fails.
            Object value = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no callback", value);
            return value;
        }

        public void onDidVerifyApp(BCApp app) { add(app); }
        public void onDidLogInPerson(BCPerson person) { add(person); }
        /**
         * Callbacks with no value queue fixed strings such as "logOff" and "updated" so a test can
         * tell them apart.
         */
        public void onDidLogOff() { add("logOff"); }
        public void onDidFailWithError(BCError error) { add(error); }
        public void onDidUpdateApp() { add("updated"); }
        public void onDidGetAppToken(String appToken) { add(appToken); }
        public void onDidLoadBeacons(List beacons) { add(beacons); }
        public void onDidLoadSites(List sites) { add(sites); }
        public void onDidLoadAppInsights(BCAppInsights insights) { add(insights); }
    }
}
