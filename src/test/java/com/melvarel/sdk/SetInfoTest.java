package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** The device's state reported to the platform through a SetInfo. */
public class SetInfoTest extends Sdk {

    private void start() throws InterruptedException {
        sdk.start(Sdk.legacy(server), Sdk.app());
        Sdk.await(() -> !sdk.getDeviceId().isEmpty());
    }

    /** Waits until the platform holds this value of the device's SetInfo field. */
    private void awaitDevice(String field, String value) throws InterruptedException {
        // Polls through Sdk.await, so a value that never arrives fails the test after ten seconds.
        Sdk.await(() -> value.equals(server.devices().get(sdk.getDeviceId()).get(field).getAsString()));
    }

    @Test
    public void notificationsOnAndOffAreReportedWithTheOptOut() throws Exception {
        start();
        sdk.enableNotifications();
        awaitDevice("OptOut", "0");
        // Both the app's own switch and the OS permission start out on, so OptOut "0" means
        // neither blocks notifications.
        assertTrue(sdk.areNotificationEnabled() && sdk.areNotificationsAllowedByOS());

        sdk.disableNotifications();
        awaitDevice("OptOut", "1");
        assertFalse(sdk.areNotificationEnabled());

        sdk.enableNotifications();
        awaitDevice("OptOut", "0");
        // Enabled by the app but no longer allowed by the OS: the change is reported, opted out.
        shadowOf(Sdk.app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // A second enable is what sends a new SetInfo. OptOut becomes "1" because the OS now
        // refuses, even though the app's switch is on.
        sdk.enableNotifications();
        awaitDevice("OptOut", "1");
        assertFalse(sdk.areNotificationsAllowedByOS());
    }

    @Test
    public void failedTokenFetchIsLoggedAndAGivenTokenIsSentAndObserved() throws Exception {
        // DEBUG is set before start so that the token failure is logged under SMManager.TAG, which
        // the wait below reads.
        SMManager.DEBUG = true;
        start();
        Sdk.await(() -> ShadowLog.getLogsForTag(SMManager.TAG).stream().anyMatch(log -> log.msg.equals("Token not retrieved")));
        // A start whose token fetch failed still counts as correct, and the token stays empty.
        assertTrue(sdk.correctlyStarted);
        assertEquals("", sdk.getGCMToken());

        List<String> tokens = new ArrayList<>();
        sdk.getObserverManager().observeToken(Robolectric.buildActivity(ComponentActivity.class).setup().get(), tokens::add);
        sdk.setFirebaseToken("token-1");
        awaitDevice("DeviceToken", "token-1");
        assertEquals("token-1", sdk.getGCMToken());
        // The observer saw the given token exactly once.
        assertEquals(List.of("token-1"), tokens);
    }

    @Test
    public void externalIdIsSentOnceChanged() throws Exception {
        start();
        SMDeviceInfos infos = new SMDeviceInfos();
        infos.ExternalId = "user-7";
        sdk.sendDeviceInfos(infos);
        awaitDevice("ExternalId", "user-7");
    }
}
