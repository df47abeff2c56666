/*
 * Tests RxBeacon against a CollectorServer that records each POST as a JSON object with its path
 * and body. setUp starts the collector with port 0, points a new RxBeacon at its URL and clears
 * the static jws and systemName, which would otherwise carry over from an earlier test. One test
 * waits for start to post the startup and device bodies in that order; the other feeds
 * SafetyNetTask.onPostExecute hand-made JWS strings and checks which of them set systemName.
 */
package com.fenbenor.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.fenbenor.android_sdk.RxBeacon;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.collector.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CollectorServer collector;
    private RxBeacon beacon;

    @Before
    public void setUp() throws Exception {
        collector = CollectorServer.start(0);
        beacon = new RxBeacon(app, collector.url(), false);
        // Static fields outlive a single test, so both are cleared before each one.
        RxBeacon.jws = null;
        RxBeacon.systemName = null;
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    @Test
    public void startPostsStartupWithVendorIdThenDeviceInfo() throws Exception {
        beacon.start();
        // Waits up to 30 s for two posts, idling the main looper each round so work posted to it
        // can run.
        long deadline = System.currentTimeMillis() + 30000;
        while (collector.posts().size() < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<JsonObject> posts = collector.posts();
        assertEquals(2, posts.size());
        assertEquals("/startup", posts.get(0).get("path").getAsString());
        JsonObject startup = posts.get(0).getAsJsonObject("body");
        // The startup body carries the id from VendorIdHelper as rCookie.
        assertEquals(VendorIdHelper.getVendorId(app), startup.get("rCookie").getAsString());
        assertEquals("android_idfv", startup.get("idType").getAsString());
        assertEquals("/device", posts.get(1).get("path").getAsString());
        JsonObject device = posts.get(1).getAsJsonObject("body");
        assertEquals(android.os.Build.MODEL, device.get("model").getAsString());
        // the attestation fails under Robolectric: no system name
        assertFalse(device.has("systemName"));
    }

    @Test
    public void systemNameOnlyFromJsonPayloadWithMatchingNonce() {
        // The task is given the bytes cookie.1; below, only payloads whose nonce is the Base64
        // form of those bytes set systemName.
        SafetyNetTask task = new SafetyNetTask(beacon, "cookie.1".getBytes(), "key");
        // A nonce built from cookie.2 does not match, so systemName stays null.
        RxBeacon.jws = jws("{\"nonce\":\"" + encode("cookie.2") + "\",\"ctsProfileMatch\":true,\"basicIntegrity\":true}");
        task.onPostExecute(null);
        assertNull(RxBeacon.systemName);
        // A payload that is not JSON also leaves systemName null.
        RxBeacon.jws = jws("not json");
        task.onPostExecute(null);
        assertNull(RxBeacon.systemName);
        // A matching nonce with ctsProfileMatch false gives android_unlocked; the same nonce with
        // it true gives android_device.
        RxBeacon.jws = jws("{\"nonce\":\"" + encode("cookie.1") + "\",\"ctsProfileMatch\":false,\"basicIntegrity\":true}");
        task.onPostExecute(null);
        assertEquals("android_unlocked", RxBeacon.systemName);
        RxBeacon.jws = jws("{\"nonce\":\"" + encode("cookie.1") + "\",\"ctsProfileMatch\":true,\"basicIntegrity\":true}");
        task.onPostExecute(null);
        assertEquals("android_device", RxBeacon.systemName);
    }

    private static String encode(String text) {
        // NO_WRAP keeps the Base64 text on one line, so no newline ends up inside the JWS string.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    private static String jws(String payload) {
        // Three dot-separated parts with the Base64 payload in the middle; the outer parts are
        // fixed words.
        return "header." + encode(payload) + ".signature";
    }
}
