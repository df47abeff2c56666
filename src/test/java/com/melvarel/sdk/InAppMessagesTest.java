/*
 * Checks in-app messages: they are enabled, fetched, listed, marked seen and unseen, deleted,
 * fetched again when the app returns to the foreground, and finally disabled. The helpers build
 * message JSON for the stub server and read the list asynchronously through getInAppMessages.
 * fetchedAgainInTheForeground sets the stored last fetch time back just over a minute and starts
 * an activity, so a Minutely refresh becomes due. The last test checks the refresh timing in
 * InAppMessageManager directly, for each refresh type.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class InAppMessagesTest extends Sdk {
    /**
     * One timestamp per test, so creation, expiration and last-fetch times are all measured
     * against the same instant.
     */
    private final long now = System.currentTimeMillis();

    /**
     * An expiration of 0 leaves the field out, so the message does not expire.
     */
    static String message(String id, long creation, long expiration) {
        return "{\"id\":\"" + id + "\",\"title\":\"Title " + id + "\",\"body\":\"Body\",\"type\":0,\"creation\":" + creation
                + (expiration == 0 ? "" : ",\"expiration\":" + expiration) + "}";
    }

    static List<SMInAppMessage> list(SMManager sdk) {
        List<SMInAppMessage> messages = new ArrayList<>();
        // The list arrives through a callback; the helper adds it to a local list and returns that
        // list.
        sdk.getInAppMessages(messages::addAll);
        return messages;
    }

    /** The ids of the usable messages once there are that many. */
    private List<String> ids(int count) throws InterruptedException {
        // Waits for the expected size first, since the fetch runs in the background.
        Sdk.await(() -> list(sdk).size() == count);
        return list(sdk).stream().map(SMInAppMessage::getId).collect(Collectors.toList());
    }

    private boolean sent(String action, String key, String value) {
        return server.events().stream().anyMatch(e -> e.get("Action").getAsString().equals(action) && e.get(key).getAsString().equals(value));
    }

    /** A minute after the last fetch, "later" is added and the app returns to the foreground: what the fetch brought. */
    private SMInAppMessage[] fetchedAgainInTheForeground() throws InterruptedException {
        // 61 seconds before now is just past the 60 000 ms Minutely interval checked in the last
        // test, so starting the activity triggers a fetch.
        new StorageManager().write(Sdk.app(), "SMInAppMessageLastFetch", String.valueOf(now - 61_000));
        server.addInAppMessage(message("later", now, 0));
        ActivityController<ComponentActivity> activity = Robolectric.buildActivity(ComponentActivity.class).create();
        List<SMInAppMessage[]> observed = new ArrayList<>();
        // The observer is registered before activity.start(), so the fetch that the foreground
        // start causes is delivered to it.
        sdk.getObserverManager().observeInAppMessages(activity.get(), observed::add, false);
        activity.start();
        Sdk.await(() -> observed.size() == 1);
        return observed.get(0);
    }

    @Test
    public void enabledMessagesAreFetchedListedMarkedAndFetchedAgainInTheForeground() throws Exception {
        server.addInAppMessage("[" + message("new", now - 1000, 0) + "," + message("old", now - 5000, 0) + ","
                + message("expired", now - 9000, now - 1) + "]");
        sdk.start(Sdk.legacy(server), Sdk.app());
        Sdk.await(() -> !sdk.getDeviceId().isEmpty());
        // Starting the SDK does not enable in-app messages on its own.
        assertFalse(sdk.areInAppMessagesEnabled());
        sdk.enableInAppMessages(SMInAppRefreshType.Minutely);
        assertTrue(sdk.areInAppMessagesEnabled());

        // Oldest creation first: old (now - 5000) before new (now - 1000); expired is left out
        // because its expiration has passed.
        assertEquals(Arrays.asList("old", "new"), ids(2));
        SMInAppMessage old = list(sdk).get(0);
        // Marking a message as seen reports PushOpened with its id as PushID.
        sdk.setInAppMessageAsSeen(old);
        assertTrue(list(sdk).get(0).hasBeenSeen());
        Sdk.await(() -> sent("PushOpened", "PushID", "old"));
        sdk.setInAppMessageAsUnseen(old);
        assertFalse(list(sdk).get(0).hasBeenSeen());
        sdk.deleteInAppMessage("old");
        // Deleting removes the message from the list at once.
        assertEquals(Arrays.asList("new"), ids(1));

        // The legacy platform serves every message again; the deleted one stays deleted.
        assertEquals(4, fetchedAgainInTheForeground().length);
        // Of the four messages fetched, old stays deleted and expired stays out, leaving new and
        // later.
        assertEquals(Arrays.asList("new", "later"), ids(2));

        sdk.disableInAppMessages();
        assertFalse(sdk.areInAppMessagesEnabled());
        // Waits until both opt-out values have reached the server over the course of this test.
        Sdk.await(() -> sent("InAppOptOut", "InAppOptOut", "0") && sent("InAppOptOut", "InAppOptOut", "1"));
        // After disabling, the server's device record carries IAMOptOut 1.
        Sdk.await(() -> server.devices().get(sdk.getDeviceId()).get("IAMOptOut").getAsString().equals("1"));
    }

    @Test
    public void sdcRefreshAsksOnlyForTheMessagesSinceTheLastFetch() throws Exception {
        server.addInAppMessage(message("first", now - 120_000, 0));
        SMSettings settings = Sdk.sdc(server);
        settings.InAppMessageRefreshType = SMInAppRefreshType.Minutely;
        sdk.start(settings, Sdk.app());
        // The first SDC fetch takes the message created two minutes ago.
        assertEquals(Arrays.asList("first"), ids(1));

        // Only the message created since the last fetch is asked for.
        SMInAppMessage[] fetched = fetchedAgainInTheForeground();
        assertEquals(1, fetched.length);
        assertEquals("later", fetched[0].getId());
        // The message fetched in the foreground is added to the list already held, rather than
        // replacing it.
        assertEquals(Arrays.asList("first", "later"), ids(2));
    }

    @Test
    public void refreshTypesGateTheFetchOnTheTimeOfTheLastOne() {
        InAppMessageManager manager = new InAppMessageManager();
        Application app = Sdk.app();
        // With no stored fetch time, the result is NO_LAST_FETCH instead of a timestamp.
        assertEquals(manager.NO_LAST_FETCH, manager.isItTimeToGetNewData(app, SMInAppRefreshType.Daily));

        long[] intervals = {60_000L, 3_600_000L, 86_400_000L};
        SMInAppRefreshType[] types = {SMInAppRefreshType.Minutely, SMInAppRefreshType.Hourly, SMInAppRefreshType.Daily};
        for (int i = 0; i < types.length; i++) {
            // 10 s inside the interval: for Hourly, a last fetch at now - 3 590 000 is too recent,
            // so no fetch is needed.
            manager.setLastFetch(app, now - intervals[i] + 10_000);
            assertEquals(types[i].name(), manager.FETCH_NOT_NEEDED, manager.isItTimeToGetNewData(app, types[i]));
            // 10 s past the interval, the result is the last fetch time itself, e.g. now - 3 610
            // 000 for Hourly.
            manager.setLastFetch(app, now - intervals[i] - 10_000);
            assertEquals(types[i].name(), now - intervals[i] - 10_000, manager.isItTimeToGetNewData(app, types[i]));
        }
        // None and a null type never ask for a fetch, whatever the stored time is.
        assertEquals(manager.FETCH_NOT_NEEDED, manager.isItTimeToGetNewData(app, SMInAppRefreshType.None));
        assertEquals(manager.FETCH_NOT_NEEDED, manager.isItTimeToGetNewData(app, null));
        // Contents keep their own fetch time.
        assertEquals(manager.NO_LAST_FETCH, new InAppContentManager().isItTimeToGetNewData(app, SMInAppRefreshType.Daily));
    }
}
