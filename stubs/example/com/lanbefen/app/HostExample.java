// The React Native host's part, played under Robolectric (React Native itself is a stand-in in
// stubs/java): creates the app's packages' modules and calls their methods as JavaScript would.
// The app's Application (MainApplication, from the manifest) configures the SDK against the platform
// stand-in on port 8089, which this example starts (the port must be free).
// beacon() plays the app's part for the device beacon: starts it against the collector stand-in.
// Run: mvn -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
package com.lanbefen.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.elrifen.ElriFenClient;
import com.elrifen.blueconicreactnative.ElriFenClientPackage;
import com.elrifen.blueconicreactnative.ElriFenInteraction;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.fenbenor.android_sdk.RxBeacon;
import com.google.gson.JsonObject;
import com.melvarel.rnmobilesdk.DelayedEvent;
import com.melvarel.rnmobilesdk.Manager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.collector.CollectorServer;
import stubs.platform.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    static PlatformServer platform;

    /**
     * Where the app's settings (res/raw/melvarel_settings.json) point; started before the app is
     * created, serving two in-app messages.
     */
    @BeforeClass
    public static void startPlatform() throws Exception {
        platform = PlatformServer.start(8089);
        platform.addInAppMessage("[{\"id\":\"m1\",\"title\":\"Welcome\",\"body\":\"Hello Ann\",\"type\":0,\"creation\":1700000000000,"
                + "\"btn\":[{\"id\":\"b1\",\"label\":\"Offers\",\"action\":1,\"value\":\"lanbefen://offers\"},"
                + "{\"id\":\"b2\",\"label\":\"Later\",\"action\":0,\"value\":\"\"}]},"
                + "{\"id\":\"m2\",\"title\":\"Offer\",\"body\":\"10% off\",\"type\":0,\"creation\":1700000001000}]");
    }

    /** Finds the module by the name JavaScript uses and calls the method with the arguments. */
    static Object call(ReactPackage reactPackage, ReactApplicationContext context, String module, String method, Object... args) throws Exception {
        for (NativeModule nativeModule : reactPackage.createNativeModules(context)) {
            if (nativeModule.getName().equals(module)) {
                return call(nativeModule, method, args);
            }
        }
        throw new IllegalArgumentException("no " + module);
    }

    static Object call(NativeModule module, String method, Object... args) throws Exception {
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                System.out.println("JS -> " + module.getName() + "." + method);
                return m.invoke(module, args);
            }
        }
        throw new IllegalArgumentException("no " + module.getName() + "." + method);
    }

    /** Runs the main looper until the condition holds (the SDK calls the platform off the main thread). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A JavaScript promise: prints its answer and waits for it. */
    static void promise(NativeModule module, String method, Object... args) throws Exception {
        boolean[] answered = {false};
        Object[] withPromise = Arrays.copyOf(args, args.length + 1);
        withPromise[args.length] = new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println("   resolved: " + value);
                answered[0] = true;
            }

            @Override
            public void reject(String code, String message) {
                System.out.println("   rejected: " + message);
                answered[0] = true;
            }
        };
        call(module, method, withPromise);
        waitFor(() -> answered[0]);
    }

    /**
     * Plays JavaScript for the SDK's bridge. The app has configured the SDK against the platform
     * stand-in, which serves two in-app messages; its settings delay push actions and events until
     * JavaScript calls executePushAction.
     */
    @Test
    public void bridge() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(app);
        // React Native's activity, in the foreground.
        ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class);
        activity.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        context.onHostResume(activity.setup().get());
        NativeModule sdk = app.getPackages().get(1).createNativeModules(context).get(0);
        waitFor(() -> !platform.devices().isEmpty());
        System.out.println("platform: devices " + platform.devices().keySet());

        call(sdk, "initializeObservers");
        Manager manager = Manager.getInstance();
        waitFor(() -> manager.delayedEvents.size() == 2);
        for (DelayedEvent event : manager.delayedEvents) {
            System.out.println("   kept until executePushAction: " + event.Name);
        }
        call(sdk, "displayMessage", "m2");
        System.out.println("   kept until executePushAction");
        call(sdk, "executePushAction");
        shadowOf(Looper.getMainLooper()).idle();

        promise(sdk, "getDeviceId");
        promise(sdk, "sendEvent", new JavaOnlyMap(Map.of("type", 41.0, "profile", "ann@example.com")));
        promise(sdk, "sendEvent", new JavaOnlyMap(Map.of("type", 44.0, "name", "cart", "data", Map.of("items", 2.0))));
        // The platform's answers came before the promises resolved.
        for (JsonObject event : platform.events()) {
            System.out.println("platform: event " + event);
        }
        promise(sdk, "sendEvent", new JavaOnlyMap(Map.of("type", 99.0)));

        promise(sdk, "getInAppMessages");
        promise(sdk, "setInAppMessageAsSeen", "m1");
        promise(sdk, "setInAppMessageAsDeleted", "m2");
        promise(sdk, "setInAppMessageAsSeen", "m9");
        promise(sdk, "getInAppMessages");

        call(sdk, "enableNotifications", true);
        promise(sdk, "areNotificationsEnabled");
        promise(sdk, "getRemoteMessagesDisplayType");
    }

    @Test
    public void notifications() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("example", "Example", NotificationManager.IMPORTANCE_DEFAULT));
        for (int id = 1; id <= 2; id++) {
            manager.notify(id, new Notification.Builder(app, "example").setContentTitle("Notification " + id)
                    .setSmallIcon(android.R.drawable.ic_dialog_info).build());
        }
        System.out.println("posted: " + manager.getActiveNotifications().length + " notifications");
        call(new NotificationsPackage(), new ReactApplicationContext(app), "RCHNotifications", "removeAllDeliveredNotifications");
        System.out.println("left: " + manager.getActiveNotifications().length + " notifications");
    }

    /** Plays the plug-in's client too: hands the plug-in an interaction, loads and destroys it. */
    @Test
    public void plugin() {
        new ElriFenClientPackage().createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        for (String id : new String[] {"interaction-1", null}) {
            ElriFenInteraction plugin = new ElriFenInteraction();
            plugin.init(new ElriFenClient(), new ElriFenClient.InteractionContext(id, "Welcome banner", "banner",
                    "ElriFenInteraction", "dialogue-7", "Welcome dialogue", "#hero", "Hero",
                    Collections.singletonMap("headline", "Hello")));
            System.out.println("client -> onLoad, onDestroy of interaction " + id);
            plugin.onLoad();
            plugin.onDestroy();
        }
        System.out.println("client -> onDestroy of a plug-in never loaded");
        new ElriFenInteraction().onDestroy();
    }

    /** The app starts the device beacon against the collector stand-in; prints the beacon's log and what arrived. */
    @Test
    public void beacon() throws Exception {
        ShadowLog.stream = System.out;
        CollectorServer collector = CollectorServer.start(0);
        new RxBeacon(RuntimeEnvironment.getApplication(), collector.url(), true).start();
        long deadline = System.currentTimeMillis() + 60000;
        while (collector.posts().size() < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (JsonObject post : collector.posts()) {
            System.out.println("collector received: " + post);
        }
        collector.stop();
        ShadowLog.stream = null;
    }
}
