package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends Sdk {

    @Test
    public void startRegistersTheDeviceAndStoresItsId() throws Exception {
        sdk.start(Sdk.legacy(server), Sdk.app());
        Sdk.await(() -> !sdk.getDeviceId().isEmpty());

        assertTrue(server.devices().containsKey(sdk.getDeviceId()));
        // The stored record for the device came from a SetInfo call.
        assertEquals("SetInfo", server.devices().get(sdk.getDeviceId()).get("Action").getAsString());
    }

    @Test
    public void startWithoutClientIdSendsNothing() throws Exception {
        SMSettings settings = Sdk.legacy(server);
        settings.ClientId = "";
        sdk.start(settings, Sdk.app());
        // Nothing is expected to arrive, so settle gives background work about half a second
        // instead of waiting for a condition.
        Sdk.settle();

        assertFalse(sdk.correctlyStarted);
        assertTrue(server.devices().isEmpty());
    }

    @Test
    public void sdcStartRegistersWithTheApiKeyAndTellsTheDeviceIdObservers() throws Exception {
        server.setCredentials(null, null, "api-key");
        List<String> ids = new ArrayList<>();
        // The observer is registered before start so that it sees the first id assigned.
        sdk.getObserverManager().observeDeviceId(Robolectric.buildActivity(ComponentActivity.class).setup().get(), ids::add);
        sdk.start(Sdk.sdc(server), Sdk.app());
        Sdk.await(() -> !ids.isEmpty());

        assertEquals(List.of(sdk.getDeviceId()), ids);
        // SDC records carry the client id under app_id.
        assertEquals("client", server.devices().get(ids.get(0)).get("app_id").getAsString());
    }

    @Test
    public void reloadWithNewCredentialsRegistersAgainAndForgetsTheOldValues() throws Exception {
        Hashtable<String, String> data = new Hashtable<>();
        data.put("plan", "gold");
        sdk.start(Sdk.legacy(server), Sdk.app());
        Sdk.await(() -> !sdk.getDeviceId().isEmpty());
        String oldId = sdk.getDeviceId();
        sdk.sendSMEvent(new SMEvent("plan", data, null));
        Sdk.await(() -> server.events().size() == 1);

        server.setCredentials("client2", "private-key", null);
        SMSettings settings = Sdk.legacy(server);
        settings.ClientId = "client2";
        sdk.reload(settings, null);
        // Sent before the new id is known: held until the first SetInfo of the reload is answered.
        sdk.sendSMEvent(new SMEvent("plan", data, null));
        Sdk.await(() -> server.events().size() == 2);

        assertNotEquals(oldId, sdk.getDeviceId());
        assertEquals(sdk.getDeviceId(), server.events().get(1).get("DeviceID").getAsString());
    }

    /** Before the first SetInfo is sent, only that SetInfo passes; offline, nothing does. */
    @Test
    public void onlyTheFirstSetInfoPassesTheGate() throws Exception {
        sdk.start(Sdk.legacy(server), Sdk.app());
        // The flag is cleared after start to recreate the state before the first SetInfo.
        SMManager.firstSetInfoSent = false;
        WebServiceManager wsm = sdk.getWebServiceManager();

        // Only a register-endpoint call whose last argument is true passes, and a blocked call
        // returns false. The first three calls each miss one of these conditions.
        assertFalse(wsm.genericCall(Sdk.app(), wsm.END_POINT_DEVICE_REGISTER, "POST", "{}", "SetInfo", null, "", false));
        assertFalse(wsm.genericCall(Sdk.app(), wsm.END_POINT_EVENT, "POST", "{}", "UserLogin", null, "", true));
        assertFalse(wsm.genericCall(Sdk.app(), wsm.END_POINT_MESSAGE, "GET", "", "Get In-App messages", null, "", false));
        assertTrue(wsm.genericCall(Sdk.app(), wsm.END_POINT_DEVICE_REGISTER, "POST", "{}", "SetInfo", null, "", true));

        SMManager.firstSetInfoSent = true;
        // With no active network, even a call that passes the gate returns false and sets
        // noConnectivity.
        shadowOf(Sdk.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(wsm.genericCall(Sdk.app(), wsm.END_POINT_DEVICE_REGISTER, "POST", "{}", "SetInfo", null, "", true));
        assertTrue(sdk.noConnectivity);
    }
}
