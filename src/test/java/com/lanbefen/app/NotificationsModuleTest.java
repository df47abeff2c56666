/*
 * Posts two notifications through the system NotificationManager, then calls
 * removeAllDeliveredNotifications on the first module NotificationsPackage builds and expects no
 * active notification to remain.
 */
package com.lanbefen.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsModuleTest {
    @Test
    public void removeAllDeliveredNotificationsCancelsWhatTheAppPosted() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder below names channel c, so that channel is created first.
        manager.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT));
        for (int id = 1; id <= 2; id++) {
            // Distinct ids 1 and 2 keep both notifications active; posting the same id twice would
            // replace the first.
            manager.notify(id, new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        }
        NativeModule module = new NotificationsPackage().createNativeModules(new ReactApplicationContext(app)).get(0);
        // The name check confirms the first module is the notifications one before the cast below.
        assertEquals("RCHNotifications", module.getName());

        ((NotificationsModule) module).removeAllDeliveredNotifications();

        // Both posted notifications are gone, leaving zero active ones.
        assertEquals(0, manager.getActiveNotifications().length);
    }
}
