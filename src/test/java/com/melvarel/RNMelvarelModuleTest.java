/*
 * Drives RNMelvarelModule the way JavaScript calls it: each promise method goes through js, which
 * waits for resolve or reject, and events are caught by a ReactApplicationContext whose emitter
 * appends "name data" strings to emitted. setUp starts a PlatformServer holding two in-app
 * messages, resets the SDK and Manager, configures Manager from a settings JSON aimed at that
 * server, resumes a themed AppCompatActivity as host and waits for a device id. Tests then cover
 * messages, events held until executePushAction, event sending, display-type codes and value
 * conversion.
 */
package com.melvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;
import com.melvarel.rnmobilesdk.Manager;
import com.melvarel.sdk.SMManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import stubs.platform.PlatformServer;

/** The bridge as JavaScript calls it, with Manager configured as the app does, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RNMelvarelModuleTest {
    /**
     * Marks an answer not yet given; a fresh Object equals no value the module can resolve, null
     * included.
     */
    private static final Object PENDING = new Object();

    /**
     * Manager is a singleton; reset copies a fresh instance's fields into it, so this reference
     * stays the one in use.
     */
    private final Manager manager = Manager.getInstance();
    private final List<String> emitted = new ArrayList<>();
    private Application app;
    private PlatformServer server;
    private RNMelvarelModule module;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start(0);
        // Message m1 has one button with action 1, m2 has none; m1's creation 1700000000000 is
        // read back below as 1.7e12.
        server.addInAppMessage("[{\"id\":\"m1\",\"title\":\"Welcome\",\"body\":\"Hi\",\"type\":0,\"creation\":1700000000000,"
                + "\"btn\":[{\"id\":\"b1\",\"label\":\"Offers\",\"action\":1,\"value\":\"app://offers\"}]},"
                + "{\"id\":\"m2\",\"title\":\"Offer\",\"body\":\"10%\",\"type\":0,\"creation\":1700000001000}]");
        // Reset comes before configure so state left by an earlier test in the same sandbox cannot
        // leak into this start.
        reset();
        app = RuntimeEnvironment.getApplication();
        // 11 and 21 are the bridge's integer codes, read back elsewhere as Minutely and by
        // getRemoteMessagesDisplayType; #FF0000 comes back as Color.RED, and delayedPushAction
        // true makes events wait for executePushAction.
        manager.configure(app, "{\"webServiceUrl\":\"" + server.url() + "\",\"clientId\":\"client\",\"privateKey\":\"key\","
                + "\"inAppMessageRefreshType\":11,\"remoteMessageDisplayType\":21,\"notificationIconColor\":\"#FF0000\","
                + "\"delayedPushAction\":true}", false);
        // Every getJSModule call answers with an emitter that records "eventName data" in emitted;
        // the cast succeeds only when the event emitter interface is asked for.
        ReactApplicationContext context = new ReactApplicationContext(app) {
            @Override
            public <T> T getJSModule(Class<T> jsInterface) {
                return jsInterface.cast(new DeviceEventManagerModule.RCTDeviceEventEmitter() {
                    @Override
                    public void emit(String eventName, Object data) {
                        emitted.add(eventName + " " + data);
                    }
                });
            }
        };
        ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class);
        // AppCompat widgets need an AppCompat theme, so it is set before setup creates the views.
        activity.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // onHostResume gives the context a current activity for the module to use.
        context.onHostResume(activity.setup().get());
        module = (RNMelvarelModule) new RNMelvarelPackage().createNativeModules(context).get(0);
        // Each test starts only after the SDK holds a device id; the server's record for that id
        // is checked in the first test.
        await(() -> !manager.getDeviceId().isEmpty());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void configureStartsTheSdkFromTheSettingsJson() {
        // The server's device record for this id shows the SDK sent a SetInfo action.
        assertEquals("SetInfo", server.devices().get(manager.getDeviceId()).get("Action").getAsString());
        assertEquals(Color.RED, SMManager.getInstance().getNotificationIconColor());
    }

    @Test
    public void inAppMessagesReachJavaScriptAsMapsAndAreMarkedById() throws Exception {
        await(() -> messages().size() == 2);
        Map<?, ?> first = (Map<?, ?>) messages().get(0);
        assertEquals("m1", first.get("id"));
        // Numbers reach JavaScript as doubles, so the creation value 1700000000000 arrives as
        // 1.7e12.
        assertEquals(1.7e12, first.get("creationDate"));
        // The button's action 1 is reported to JavaScript as type 31, beside its id, label and
        // value.
        assertEquals(List.of(Map.of("id", "b1", "label", "Offers", "value", "app://offers", "type", 31)), first.get("buttons"));

        // Marking resolves with null; after m1 is seen, m2 deleted and the unknown m9 rejected,
        // one message remains, m1, marked seen.
        assertNull(js(p -> module.setInAppMessageAsSeen("m1", p)));
        assertNull(js(p -> module.setInAppMessageAsDeleted("m2", p)));
        assertEquals("rejected: No message with id m9 found", js(p -> module.setInAppMessageAsSeen("m9", p)));
        List<Object> left = messages();
        assertEquals(1, left.size());
        assertEquals(true, ((Map<?, ?>) left.get(0)).get("hasBeenSeen"));
    }

    @Test
    public void eventsAndDisplaysWaitForExecutePushAction() throws Exception {
        await(() -> messages().size() == 2);
        // Observers, a display request and a custom broadcast all happen before executePushAction,
        // so with delayedPushAction on nothing reaches JavaScript and three entries wait in
        // delayedEvents.
        module.initializeObservers();
        module.displayMessage("m1");
        module.registerForEvents(() -> new ArrayList<>(Collections.singletonList("AppEvent")));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("AppEvent").putExtra("screen", "home"));
        await(() -> manager.delayedEvents.size() == 3);
        assertEquals(List.of(), emitted);

        // Releasing the held events sends all three: the display event, the device id and the
        // custom AppEvent with its extra, and empties the queue.
        module.executePushAction();
        await(() -> emitted.contains("SMEventWillDisplayNotification {broadcastEventType=SMEventWillDisplayNotification, data=null}"));
        assertTrue(emitted.contains("SMReceivedDeviceId {broadcastEventType=SMReceivedDeviceId, data={deviceId=" + manager.getDeviceId() + "}}"));
        assertTrue(emitted.contains("AppEvent {screen=home}"));
        assertTrue(manager.delayedEvents.isEmpty());
    }

    @Test
    public void sendEventTurnsJavaScriptMapsIntoSdkEvents() throws Exception {
        // JavaScript numbers arrive as doubles: type 41 with a profile sends UserLogin carrying it
        // as Email, type 44 with data sends UserCustomEvent, and type 99 is rejected.
        js(p -> module.sendEvent(new JavaOnlyMap(Map.of("type", 41.0, "profile", "ann@example.com")), p));
        js(p -> module.sendEvent(new JavaOnlyMap(Map.of("type", 44.0, "data", Map.of("items", 2.0, "note", "gift"))), p));
        assertEquals("rejected: Incorrect event type", js(p -> module.sendEvent(new JavaOnlyMap(Map.of("type", 99.0)), p)));

        Map<String, JsonObject> sent = new HashMap<>();
        // Events may reach the server over several polls, so each round merges what it holds into
        // sent, keyed by Action.
        await(() -> {
            server.events().forEach(event -> sent.put(event.get("Action").getAsString(), event));
            return sent.containsKey("UserLogin") && sent.containsKey("UserCustomEvent");
        });
        assertEquals("ann@example.com", sent.get("UserLogin").get("Email").getAsString());
        // Numbers in the data map are sent as strings: 2.0 becomes "2".
        assertEquals("{\"items\":\"2\",\"note\":\"gift\"}", sent.get("UserCustomEvent").get("Data").toString());
    }

    @Test
    public void displayTypeCodeGoesBothWays() throws Exception {
        // The 21 given in the configure JSON comes back unchanged.
        assertEquals(21, js(module::getRemoteMessagesDisplayType));
    }

    @Test
    public void helpersConvertNestedValuesForJavaScript() {
        Map<String, Object> map = new HashMap<>();
        map.put("nested", Map.of("seen", true));
        map.put("list", List.of(Map.of("n", 1)));
        map.put("parameters", List.of("a", 2, 3L, List.of(true)));
        map.put("long", 5L);
        map.put("other", new Object());
        Map<String, Object> expected = new HashMap<>();
        expected.put("nested", Map.of("seen", true));
        expected.put("list", List.of(Map.of("n", 1)));
        expected.put("parameters", List.of("a", 2, 3.0, List.of(true)));
        expected.put("long", 5.0);
        expected.put("other", null);
        // Nested maps and lists are converted all the way down; a Long becomes a double (5L gives
        // 5.0, 3L in a list gives 3.0), an Integer stays as is, and an Object of no known kind
        // becomes null.
        assertEquals(expected, RNHelpers.convertMapToWritableMap(map).toHashMap());
    }

    private List<Object> messages() throws Exception {
        // The resolved WritableArray is turned into plain Java lists and maps for the assertions.
        return ((WritableArray) js(module::getInAppMessages)).toArrayList();
    }

    /** Calls the module with a promise; returns what it resolves, or "rejected: " and the error text. */
    private static Object js(Consumer<Promise> call) throws Exception {
        // A one-element array so the anonymous Promise can write its answer back.
        Object[] answer = {PENDING};
        call.accept(new Promise() {
            @Override
            public void resolve(Object value) {
                answer[0] = value;
            }

            @Override
            public void reject(String code, String message) {
                answer[0] = "rejected: " + message;
            }
        });
        // The reply may come through the main looper after the call returns, so await idles it
        // until the answer changes.
        await(() -> answer[0] != PENDING);
        return answer[0];
    }

    /** Runs the main looper until the condition holds (the SDK calls the platform off the main thread). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // 500 rounds with 20 ms sleeps give the 10 s limit named in the error, plus the time spent
        // idling.
        for (int i = 0; i < 500; i++) {
            // Idling first runs whatever background work posted back to the main thread, before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    /** The SDK's and Manager's state as new: they outlive a test in Robolectric's sandbox. */
    private static void reset() throws Exception {
        // Sdk and its reset method are reached by reflection; invoke with a null target calls it
        // as a static method.
        Method sdkReset = Class.forName("com.melvarel.sdk.Sdk").getDeclaredMethod("reset");
        sdkReset.setAccessible(true);
        sdkReset.invoke(null);
        // start keeps these once set, and an app started earlier in the sandbox may have set them.
        for (String name : new String[] {"WEB_SERVICE_URL", "APP_ID", "SECURITY_API_KEY", "SECURITY_PRIVATE_KEY"}) {
            Field field = SMManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, "");
        }
        // A Manager built through its non-public constructor supplies fresh field values, copied
        // into the live singleton so references such as manager above see them.
        Constructor<Manager> constructor = Manager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Manager fresh = constructor.newInstance();
        for (Field field : Manager.class.getDeclaredFields()) {
            // Static fields are left alone; only per-instance state is copied.
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(Manager.getInstance(), field.get(fresh));
            }
        }
    }
}
