/*
 * React Native bridge module, exposed to JavaScript under the name RCHNotifications, that lets
 * scripts clear the notifications this app has posted, through the system notification service.
 */
package com.lanbefen.app;

import android.app.NotificationManager;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class NotificationsModule extends ReactContextBaseJavaModule {

    Context context;

    NotificationsModule(ReactApplicationContext context) {
        super(context);
        this.context = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return "RCHNotifications";
    }

    @ReactMethod
    public void removeAllDeliveredNotifications() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes only notifications posted by this app, never those of other apps.
        notificationManager.cancelAll();
    }
}
