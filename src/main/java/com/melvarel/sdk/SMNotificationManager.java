/*
 * Builds and posts an Android notification from a NotificationMessage, and keeps the default
 * notification channel in step with SMManager's static channel settings. The private
 * displayNotification stops early when posting is not permitted, then creates a builder for a
 * channel and fills in text, icons, color and actions, taking each tap target from
 * getPendingIntent. It then either posts at once through buildAndDisplayNotification, or for a
 * media URL of type "3" hands an AfterDownload callback to DownloadImage, which posts once the
 * image arrives. notifBuilder is an instance field that the callback reads when it runs, not when
 * it was created. createDefaultNotificationChannel creates or updates the channel that
 * getChannelId names.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.ListenableWorker;

class SMNotificationManager {
    static final String DEFAULT_CHANNEL_NAME = "SMDefaultChannel";
    static final String DEFAULT_CHANNEL_ID = "SMChannel001";
    static final String DEFAULT_CHANNEL_DESCRIPTION = "";

    /**
     * Keys of the Intent extras that getPendingIntent writes for the activity or receiver that
     * handles a tap.
     */
    static final String PROPERTY_BUTTON_ID = "buttonId";
    static final String PROPERTY_NOTIFICATION_ID = "NotificationId";
    static final String PROPERTY_DISPLAY_MESSAGE = "DisplayMessage";

    /**
     * Builder for the notification being prepared; it is replaced on each displayNotification call
     * and is read later by the download callback.
     */
    private NotificationCompat.Builder notifBuilder;
    final String SILENT_CHANNEL_ID = "SMChannel002";

    /**
     * Each get* helper here returns a new object on every call, except getSMManager, which returns
     * the SMManager singleton; nothing is cached.
     */
    Intent getIntent() {
        return new Intent();
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    DownloadImage getDownloadImage() {
        return new DownloadImage();
    }

    NotificationCompat.BigPictureStyle getBigPictureStyle() {
        return new NotificationCompat.BigPictureStyle();
    }

    TaskStackBuilder getTaskBuilder(Context context) {
        return TaskStackBuilder.create(context);
    }

    DeviceManager getDeviceManager() {
        return new DeviceManager();
    }

    PermissionManager getPermissionManager() {
        return new PermissionManager();
    }

    NotificationCompat.Builder getNotificationCompatBuilder(Context context, String channelId) {
        return new NotificationCompat.Builder(context, channelId);
    }

    NotificationCompat.Builder getNotificationCompatBuilder(Context context) {
        return new NotificationCompat.Builder(context);
    }

    /**
     * NotificationChannel exists only from API 26, so callers must check the version before using
     * this.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    NotificationChannel getNotificationChannel(String channelId, String channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    /**
     * Fire-and-forget overload: any pending download callback is dropped, and there is no
     * completer to signal.
     */
    void displayNotification(final Context context, NotificationMessage notificationMessage, final Bundle data) {
        displayNotification(context, notificationMessage, data, null, null);
    }

    // Returns the pending AfterDownload callback when an image is being downloaded, null otherwise.
    AfterDownload displayNotification(final Context context, NotificationMessage notificationMessage, final Bundle data, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        return displayNotification(context, notificationMessage, data, null, completer);
    }

    /**
     * A non-null silentChannelId posts on SILENT_CHANNEL_ID and skips the pre-O
     * lights, vibration and sound. Both other overloads pass null. The result is non-null only
     * while an image download is pending, and only that path completes the completer.
     */
    private AfterDownload displayNotification(final Context context, final NotificationMessage notificationMessage, final Bundle data, String silentChannelId, final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        AfterDownload ret = null;

        // Versions above S_V2 (API 33 and later) need the runtime POST_NOTIFICATIONS permission;
        // without it, this returns null and leaves the completer untouched.
        if(getDeviceManager().getAndroidVersion() > Build.VERSION_CODES.S_V2) {
            if(!getPermissionManager().hasPermissions(context, new String[]{Manifest.permission.POST_NOTIFICATIONS})) {
                SMLog.d("SM_SDK", "The permission to post notifications was not granted, therefore the notification will not be created as it will not display anyway");
                return null;
            }
        }

        final SMManager smManager = getSMManager();
        final Bitmap largeIcon = smManager.getNotificationLargeIcon();
        // The hash serves as the content intent's request code and in the log; the id string
        // itself is the tag the notification is posted under.
        final int idHash = notificationMessage.id.hashCode();
        // A color of 0 is taken as not configured (see the check further down).
        final int color = smManager.getNotificationIconColor();

        try {
            // getConstructor throws when this NotificationCompat has no (Context, String)
            // constructor; the catch then falls back to the builder that takes no channel.
            if (NotificationCompat.Builder.class.getConstructor(Context.class, String.class) != null) {
                if (silentChannelId != null) {
                    notifBuilder = getNotificationCompatBuilder(context, this.SILENT_CHANNEL_ID);
                } else {
                    notifBuilder = getNotificationCompatBuilder(context, getChannelId());
                }
            }
        }
        catch(Exception ex) {
            try {
                // Fallback builder with no channel id, for a NotificationCompat that predates
                // channels.
                notifBuilder = getNotificationCompatBuilder(context);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occurred while creating the notification", e);
                // ret is still null here, so a caller waiting on a download gets nothing and the
                // completer is not completed.
                return ret;
            }
        }

        try {
            notifBuilder.setSmallIcon(smManager.getNotificationSmallIcon());
            if (largeIcon != null) {
                notifBuilder.setLargeIcon(largeIcon);
            }
            notifBuilder.setContentTitle(notificationMessage.notificationTitle);
            // BigTextStyle shows the full body when expanded, while the content text below is the
            // collapsed one-line form; the image path may later replace this style.
            notifBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(notificationMessage.notificationBody));
            notifBuilder.setContentText(notificationMessage.notificationBody);

            if (color != 0) {
                notifBuilder.setColor(color);
            }

            // On API 26 and later, lights, vibration and sound come from the channel, which
            // createDefaultNotificationChannel sets to the same green light and 0/250 ms pattern;
            // silent posts skip them on every version.
            if (silentChannelId == null && getDeviceManager().getAndroidVersion() < Build.VERSION_CODES.O) {
                final int LED_COLOR = Color.GREEN;
                final int LED_ON = 1000;
                final int LED_OFF = 500;
                final int VIBRATE_WAIT = 0;
                final int VIBRATE_TIME = 250;
                notifBuilder.setLights(LED_COLOR, LED_ON, LED_OFF);
                // The pattern is off 0 ms, then vibrate 250 ms, played once.
                notifBuilder.setVibrate(new long[]{VIBRATE_WAIT, VIBRATE_TIME});
                // Any non-empty sound value only switches on the system default sound; the value
                // itself is not used.
                if (notificationMessage.sound != null && !notificationMessage.sound.equals("")) {
                    notifBuilder.setDefaults(Notification.DEFAULT_SOUND);
                }
            }

            if (null != notificationMessage.notificationButtons) {
                // At most three buttons become actions; with five buttons, the first three are
                // added and the loop breaks on the fourth.
                int added = 0;
                for (SMNotificationButton button : notificationMessage.notificationButtons) {
                    if (added < 3) {
                        // Each action has no icon (0) and uses the hash of its button id as
                        // request code, so the buttons get separate PendingIntents.
                        notifBuilder.addAction(0, button.label, getPendingIntent(context, true, button.id.hashCode(), button, notificationMessage, data));
                        added++;
                    } else {
                        break;
                    }
                }
            }

            // The tap on the body goes through the same builder as the buttons, with aIsButton
            // false and mainAction, which may be null, as the button.
            notifBuilder.setContentIntent(getPendingIntent(context, false, idHash, notificationMessage.mainAction, notificationMessage, data));

            notifBuilder.setAutoCancel(true);

            if (notificationMessage.mediaUrl != null && !notificationMessage.mediaUrl.equals("")) {
                // Only media type "3" defers posting; any other value leaves ret null, so the
                // notification is posted at once without a picture.
                switch (notificationMessage.mediaType.toLowerCase()) {
                    case "3":
                        // The callback captures the message, idHash, largeIcon and completer; the
                        // builder it changes is the notifBuilder field.
                        ret = new AfterDownload() {
                            @Override
                            public void onAfterDownload(Bitmap bitmap) {
                                SMLog.i("SM_SDK", "onAfterDownload...");
                                if (bitmap != null) {
                                    SMLog.i("SM_SDK", "Image downloaded correctly");
                                    NotificationCompat.BigPictureStyle notiStyle = getBigPictureStyle();
                                    notiStyle.bigPicture(bitmap);
                                    // The expanded picture view keeps the configured large icon,
                                    // while the collapsed view shows the downloaded bitmap as its
                                    // large icon.
                                    notiStyle.bigLargeIcon(largeIcon);
                                    notifBuilder.setLargeIcon(bitmap);
                                    notifBuilder.setStyle(notiStyle);
                                }
                                // Without a bitmap the notification is posted without its picture.
                                buildAndDisplayNotification(context, notifBuilder, notificationMessage.id, idHash);
                                // We're notifying the calling class that we've finished downloading the image.
                                if (completer != null)
                                    completer.set(ListenableWorker.Result.success());
                            }
                        };
                        // From here on, DownloadImage triggers posting through onAfterDownload,
                        // and the caller gets ret back to know it is pending.
                        getDownloadImage().execute(notificationMessage.mediaUrl, ret);
                        break;
                }
            }
            // ret is set only in the "3" branch, so this posts for every other case.
            if (ret == null) {
                buildAndDisplayNotification(context, notifBuilder, notificationMessage.id, idHash);
            }

        } catch (Exception e) {
            // Any exception while filling in the builder is logged; nothing is posted unless the
            // download was already started.
            SMLog.e("SM_SDK", "An error occurred while creating the notification", e);
        }
        return ret;
    }

    void buildAndDisplayNotification(Context aContext, NotificationCompat.Builder aCompatBuilder, String aNotificationId, int aIdHash) {
        try {
            final NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(aContext);
            Notification n;

            // FLAG_AUTO_CANCEL is set on the built Notification as well as through setAutoCancel,
            // so a tap dismisses it.
            n = aCompatBuilder.build();
            n.flags |= Notification.FLAG_AUTO_CANCEL;

            SMLog.d("SM_SDK", "Displaying the notification " + aIdHash);
            // Tag is the message id and the numeric id is fixed at 0, so a later message with the
            // same id replaces the shown one, while different ids stay side by side.
            mNotificationManager.notify(aNotificationId, 0, n);
        } catch (Exception ex) {
            SMLog.e("SM_SDK", "Error while trying to display the notification", ex);
        }
    }

    /**
     * Builds the tap target for a notification body (aIsButton false) or for a button. Simple
     * buttons broadcast to SMNotificationButtonActionReceiver, deeplink buttons open their URI
     * with ACTION_VIEW, and everything else opens SMManager.NOTIFICATION_ACTIVITY. aBaseId is the
     * request code.
     */
    PendingIntent getPendingIntent(Context aContext, boolean aIsButton, int aBaseId, SMNotificationButton aButton, NotificationMessage aNotificationMessage, Bundle aData) {
        PendingIntent pendingIntent;

        // Below, && binds tighter than ||, so DISPLAY_MESSAGE is true when the target is not a
        // button and displayType is null, or whenever displayType is ShowInApp.
        final Intent i = getIntent();

        //show in app
        i.putExtra(PROPERTY_DISPLAY_MESSAGE, !aIsButton && aNotificationMessage.displayType == null || aNotificationMessage.displayType == NotificationMessage.DisplayType.ShowInApp);
        //notification id
        i.putExtra(PROPERTY_NOTIFICATION_ID, aNotificationMessage.id);
        //custom data
        i.putExtras(aData);
        // aData is merged after the SDK extras, so a data key equal to a PROPERTY_ name replaces
        // the SDK value. SINGLE_TOP reuses the target activity when it is already on top.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (aIsButton && aButton != null) {
            //button id
            i.putExtra(PROPERTY_BUTTON_ID, aButton.id);
        }

        // A simple button runs in the background as a broadcast and opens no activity.
        if (aIsButton && aButton != null && aButton.action == SMLinkAction.simple) {
            i.setClass(aContext, SMNotificationButtonActionReceiver.class);
            // ONE_SHOT makes the intent usable once; IMMUTABLE stops receivers from filling in its
            // fields.
            pendingIntent = PendingIntent.getBroadcast(aContext, aBaseId, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            //open app
            if (aButton != null && aButton.action == SMLinkAction.deeplink) {
                // A deeplink has no explicit class, so the system picks whatever app handles the
                // button's URI.
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(aButton.value));
            } else {
                i.setClass(aContext, SMManager.NOTIFICATION_ACTIVITY);
            }

            // When the app is in the background, the task stack adds the target's parent
            // activities so Back leads into the app; in the foreground the activity is started on
            // its own.
            if (getSMManager().getApplicationStateHandler().isBackground()) {
                final TaskStackBuilder builder = getTaskBuilder(aContext);
                builder.addNextIntentWithParentStack(i);
                pendingIntent = builder.getPendingIntent(aBaseId, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(aContext, aBaseId, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            }
        }
        return pendingIntent;
    }

    /**
     * Creates the channel named by getChannelId on first use; on later calls it only pushes
     * changes to its name or description.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    void createDefaultNotificationChannel(Context aContext) {
        if (getDeviceManager().getAndroidVersion() >= Build.VERSION_CODES.O) {
            try {
                // getClass is expected to throw when NotificationChannel cannot be loaded, and
                // then no channel work is done.
                getDeviceManager().getClass("android.app.NotificationChannel");
            } catch (Exception e) {
                return;
            }

            NotificationChannel mChannel;

            final String defaultChannelId = getChannelId();
            final NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(aContext);
            // A null result means no channel with this id exists yet on the device.
            mChannel = mNotificationManager.getNotificationChannel(defaultChannelId);
            // If not created, creates a Default Notification Channel
            if (mChannel == null) {
                // Example: notificationChannelName null or "" gives the name "SMDefaultChannel".
                String channelName = SMManager.notificationChannelName != null && !"".equals(SMManager.notificationChannelName) ? SMManager.notificationChannelName : DEFAULT_CHANNEL_NAME;
                mChannel = getNotificationChannel(defaultChannelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.enableLights(true);
                // Sets the notification light color for notifications posted to this channel, if the device supports this feature.
                mChannel.setLightColor(Color.GREEN);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{0, 250});
                // The configured description goes in as it is, even when null or empty.
                mChannel.setDescription(SMManager.notificationChannelDescription);
                mNotificationManager.createNotificationChannel(mChannel);
            } else {
                // An Android Channel has been previously created on the device, we update it in case SMManager.notificationChannelName or SMManager.notificationChannelDescription have been updated
                boolean updated = false;
                // For an existing channel, Android applies only name and description changes from
                // createNotificationChannel, so importance, lights and vibration are left alone
                // here.
                String channelName = mChannel.getName() != null ? mChannel.getName().toString() : "";
                String channelDescription = mChannel.getDescription();
                // The name is changed only to a non-empty, non-default value that differs.
                // Example: "News" over "SMDefaultChannel" renames the channel, while setting
                // DEFAULT_CHANNEL_NAME afterwards leaves "News".
                if (SMManager.notificationChannelName != null && !"".equals(SMManager.notificationChannelName) && !DEFAULT_CHANNEL_NAME.equals(SMManager.notificationChannelName)
                        && !channelName.equals(SMManager.notificationChannelName)) {
                    mChannel.setName(SMManager.notificationChannelName);
                    updated = true;
                }
                // An empty or null configured description never clears an existing one.
                if (SMManager.notificationChannelDescription != null && !"".equals(SMManager.notificationChannelDescription)
                        && (channelDescription == null || !channelDescription.equals(SMManager.notificationChannelDescription))) {
                    mChannel.setDescription(SMManager.notificationChannelDescription);
                    updated = true;
                }
                // The channel is registered again only when a field changed.
                if (updated) {
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }
        }
    }
    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.O)
    void createSilentNotificationChannel() {
    }

    /**
     * Example: a null or "" SMManager.notificationChannelId gives "SMChannel001".
     */
    String getChannelId() {
        return SMManager.notificationChannelId != null && !"".equals(SMManager.notificationChannelId) ? SMManager.notificationChannelId : DEFAULT_CHANNEL_ID;
    }

}
