/*
 * Checks the notification look settings and the permission gate for notifications. The test sets
 * the large icon, small icon and colour, requests POST_NOTIFICATIONS through an activity, and
 * displays the same push before and after the permission is granted. Before the grant nothing is
 * posted; after it, the posted notification carries the configured icons and colour.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationIconsTest extends Sdk {

    /**
     * A minimal push: the aps alert gives the notification text, and sm holds the message with its
     * id.
     */
    static Intent push() {
        return new Intent().putExtra("aps", "{\"alert\":{\"title\":\"Hi\",\"body\":\"There\"}}")
                .putExtra("sm", "{\"id\":\"p1\",\"title\":\"T\",\"body\":\"B\",\"type\":0}");
    }

    @Test
    public void pushesShowTheIconsAndColourOnceNotificationsArePermitted() throws Exception {
        sdk.start(Sdk.legacy(server), Sdk.app());
        sdk.setNotificationLargeIcon(android.R.drawable.ic_dialog_info);
        sdk.setNotificationIconColor(0xff1565c0);
        sdk.setNotificationSmallIcon(android.R.drawable.stat_notify_chat);
        // The large icon set from a resource id is read back as a bitmap.
        assertEquals(32, sdk.getNotificationLargeIcon().getWidth());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.requestPostNotificationPermission(activity, 7);
        // The request code passed in reaches the activity's permission request.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        Intent push = push();
        NotificationManager notifications = (NotificationManager) Sdk.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(sdk.isPostNotificationPermissionGranted());
        sdk.displayNotification(Sdk.app(), push);
        // settle rather than await, because the expected outcome is that no notification is
        // posted.
        Sdk.settle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // The grant is made on the application, which isPostNotificationPermissionGranted then
        // reports.
        shadowOf(Sdk.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(sdk.isPostNotificationPermissionGranted());
        sdk.displayNotification(Sdk.app(), push);
        Sdk.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(android.R.drawable.stat_notify_chat, shown.getSmallIcon().getResId());
        // The colour is stored as the full ARGB int, including the alpha byte.
        assertEquals(0xff1565c0, shown.color);
        assertNotNull(shown.getLargeIcon());
    }
}
