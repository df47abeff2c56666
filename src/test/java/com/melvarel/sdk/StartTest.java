package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartTest {
    private PlatformServer server;
    private SMManager sdk;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start(0);
        sdk = Sdk.reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startRegistersTheDeviceAndStoresItsId() throws Exception {
        sdk.start(Sdk.legacy(server), Sdk.app());
        Sdk.await(() -> !sdk.getDeviceId().isEmpty());

        assertTrue(server.devices().containsKey(sdk.getDeviceId()));
        assertEquals("SetInfo", server.devices().get(sdk.getDeviceId()).get("Action").getAsString());
    }

    @Test
    public void startWithoutClientIdSendsNothing() throws Exception {
        SMSettings settings = Sdk.legacy(server);
        settings.ClientId = "";
        sdk.start(settings, Sdk.app());
        Sdk.settle();

        assertFalse(sdk.correctlyStarted);
        assertTrue(server.devices().isEmpty());
    }
}
