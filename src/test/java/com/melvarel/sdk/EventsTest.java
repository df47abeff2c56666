/*
 * Checks that events sent through SMManager reach the stub platform server on both the legacy and
 * the SDC path. The helpers start the SDK and wait for its device id, rebuild the SDK as after a
 * process restart, and run the service the SDK asked Android to start, because Robolectric only
 * records started services and does not run them. Failure tests make the server answer 5xx, then
 * restart and check that the cached event is resent with its retry count. The last test builds SDC
 * payloads directly with WebServiceManager, without a server.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;

import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EventsTest extends Sdk {

    /**
     * Waits for a non-empty device id, because the assertions compare events against getDeviceId
     * and sending presumably needs it.
     */
    private void start(SMSettings settings) throws InterruptedException {
        sdk.start(settings, Sdk.app());
        Sdk.await(() -> !sdk.getDeviceId().isEmpty());
    }

    /** A new SDK in the same app, as after the app's process was started again. */
    private void restart(SMSettings settings) throws Exception {
        // Lets the old instance finish its pending work before Sdk.reset replaces it, so that work
        // cannot land after the new instance has started.
        Sdk.settle();
        sdk = Sdk.reset();
        start(settings);
    }

    /** Runs the service that the SDK started, as Android would. */
    private void runStartedService() throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final locals but
        // has to hand the intent back out.
        Intent[] intent = new Intent[1];
        // getNextStartedService removes the intent it returns, so the condition keeps it in the
        // array rather than calling it twice.
        Sdk.await(() -> (intent[0] = shadowOf(Sdk.app()).getNextStartedService()) != null);
        // create and then startCommand run onCreate and onStartCommand, the order the system uses;
        // startId 1 marks the first start.
        Robolectric.buildService(SMUserEventService.class, intent[0]).create().startCommand(0, 1);
    }

    private JsonObject lastEvent() {
        // The server appends events in arrival order, so the last element is the newest.
        return server.events().get(server.events().size() - 1);
    }

    @Test
    public void customEventAndLoginReachTheServerAndUnchangedValuesAreNotResent() throws Exception {
        start(Sdk.legacy(server));
        Hashtable<String, String> data = new Hashtable<>();
        data.put("plan", "gold");
        sdk.sendSMEvent(new SMEvent("plan", data, null));
        Sdk.await(() -> server.events().size() == 1);
        sdk.sendSMEvent(new SMEventUserLogin("ann@example.org", null, null));
        Sdk.await(() -> server.events().size() == 2);
        // Same name and same data as the first event; the count is still 2 after settling, so the
        // unchanged value was not sent again.
        sdk.sendSMEvent(new SMEvent("plan", data, null));
        // settle rather than await, because the expected outcome is that nothing more arrives.
        Sdk.settle();

        assertEquals(2, server.events().size());
        JsonObject custom = server.events().get(0);
        assertEquals("UserCustomEvent", custom.get("Action").getAsString());
        assertEquals("gold", custom.getAsJsonObject("Data").get("plan").getAsString());
        assertEquals(sdk.getDeviceId(), custom.get("DeviceID").getAsString());
        assertEquals("UserLogin", lastEvent().get("Action").getAsString());
        assertEquals("ann@example.org", lastEvent().get("Email").getAsString());
    }

    @Test
    public void eventFailedWith5xxIsCachedAndRetriedOnTheNextStart() throws Exception {
        start(Sdk.legacy(server));
        server.failWith(503);
        sdk.sendSMEvent(new SMEventUserLogout("ann@example.org", null, null));
        // The event stays in the events cache with status Failed instead of being dropped.
        Sdk.await(() -> sdk.getCacheManager().getEventsCache().get(0).getStatus() == SMEvent.Status.Failed);
        server.failWith(0);

        // Only the new instance's start resends the cached event; nothing is resent before the
        // restart.
        restart(Sdk.legacy(server));
        Sdk.await(() -> server.events().size() == 1);

        assertEquals("UserLogout", lastEvent().get("Action").getAsString());
        // TryCount 2: the first try got the 503 and the resend after the restart is the second.
        assertEquals(2, lastEvent().get("TryCount").getAsInt());
        // The cache is emptied only after the resend has succeeded.
        Sdk.await(() -> sdk.getCacheManager().getEventsCache().isEmpty());
    }

    @Test
    public void sdcUserEventGoesThroughTheServiceAndIsRetriedAfter5xx() throws Exception {
        start(Sdk.sdc(server));
        server.failWith(500, 1);
        sdk.sendSMEvent(new SMEventUserLogin("ann@example.org", null, null));
        runStartedService();
        // After the 500, SDC sending stops, as the static SMManager flag shows.
        Sdk.await(() -> SMManager.sendingStoppedDueTo5xx);

        restart(Sdk.sdc(server));
        // On the SDC path the cached event goes through the service again, so the service must be
        // run once more after the restart.
        runStartedService();
        Sdk.await(() -> server.events().size() == 1);

        assertEquals("sdc.mobile.sdk.custom", lastEvent().get("type").getAsString());
        assertEquals("ann@example.org", lastEvent().getAsJsonObject("data").get("profile").getAsString());
        assertEquals("UserLogin", lastEvent().getAsJsonObject("data").get("name").getAsString());
        assertEquals("sdc/mobile/sdk/device/" + sdk.getDeviceId(), lastEvent().get("source").getAsString());
        // On SDC the count is one less than the tries: two tries give retrycount 1 (see the
        // tryCount 3 case below).
        assertEquals(1, lastEvent().get("retrycount").getAsInt());
    }

    /** Type and schema follow the event and its message kind; retry fields only from the second try. */
    @Test
    public void sdcPayloadNamesTheEventAndCountsRetries() {
        WebServiceManager wsm = new WebServiceManager();
        SMEvent received = new SMEventPushReceived("m1", BaseMessage.LogicalType.inAppMessage, null);
        Map<String, Object> payload = wsm.buildSDCPayload(received, Sdk.app()).payload;
        assertEquals("sdc.mobile.sdk.iam.received", payload.get("type"));
        assertEquals("#/sdc/events/mobilesdk/iamreceived/v1", payload.get("dataschema"));
        // A first try (tryCount not yet raised) carries neither retry field.
        assertFalse(payload.containsKey("retrycount") || payload.containsKey("lastretrytime"));

        received.tryCount = 3;
        // tryCount 3 gives retrycount 2, i.e. tryCount minus one.
        assertEquals(2, wsm.buildSDCPayload(received, Sdk.app()).payload.get("retrycount"));

        SMEvent click = new SMEventButtonClick("b1", "Yes", "p1", BaseMessage.LogicalType.push, null, null);
        WebServiceManager.RequestProperties request = wsm.buildSDCPayload(click, Sdk.app());
        assertEquals("sdc.mobile.sdk.push.clicked", request.payload.get("type"));
        assertEquals("#/sdc/events/mobilesdk/pushclicked/v1", request.payload.get("dataschema"));
        assertEquals("b1", ((Map<?, ?>) request.payload.get("data")).get("button_id"));
        // params holds the request path that is appended to the SDC endpoint.
        assertEquals("/events", request.params);

        // The same event type picks PUT or POST depending on its constructor arguments.
        assertEquals("PUT", wsm.buildSDCPayload(new SMEventSetInfo(), Sdk.app()).method);
        assertEquals("POST", wsm.buildSDCPayload(new SMEventSetInfo(null, true), Sdk.app()).method);
    }
}
