// The React Native host's part, played under Robolectric (React Native itself is a stand-in in
// stubs/java): creates the app's packages' modules and calls their methods as JavaScript would.
// beacon() plays the app's part for the device beacon: starts it against the collector stand-in.
// Run: mvn -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
package com.lanbefen.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.elrifen.ElriFenClient;
import com.elrifen.blueconicreactnative.ElriFenClientPackage;
import com.elrifen.blueconicreactnative.ElriFenInteraction;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.fenbenor.android_sdk.RxBeacon;
import com.google.gson.JsonObject;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.collector.CollectorServer;

import java.lang.reflect.Method;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** Finds the module by the name JavaScript uses and calls the method with the arguments. */
    static Object call(ReactPackage reactPackage, ReactApplicationContext context, String module, String method, Object... args) throws Exception {
        for (NativeModule nativeModule : reactPackage.createNativeModules(context)) {
            if (!nativeModule.getName().equals(module)) continue;
            for (Method m : nativeModule.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    System.out.println("JS -> " + module + "." + method);
                    return m.invoke(nativeModule, args);
                }
            }
        }
        throw new IllegalArgumentException("no " + module + "." + method);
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
    }
}
