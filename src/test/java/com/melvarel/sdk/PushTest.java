/*
 * Checks push handling against the stub platform server. Pushes are built as bundles with aps,
 * btn, pushType and sm, and are shown through displayNotification, the Firebase service or
 * retrieveNotificationMessage. The tests cover the posted notification and its buttons, downloaded
 * images, encrypted messages that wait for the platform key, the dialog opened from the
 * notification, display types and the events that are reported. Before each test, setUp grants
 * POST_NOTIFICATIONS and starts the legacy SDK, because without the permission no notification is
 * posted. The events helper reduces server events to sorted "Action PushID BtnID" strings, so the
 * tests can compare them regardless of arrival order.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.platform.PlatformServer;

public class PushTest extends Sdk {
    /** A text in-app message with a deeplink and a simple button. */
    static final String TEXT = q("{'id':'m1','title':'Sale inside','body':'Half price until Sunday','type':0,"
            + "'btn':[{'id':'i1','label':'Shop','action':1,'value':'lanbefen://shop'},{'id':'i2','label':'Close','action':0}]}");
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Granted before start, since NotificationIconsTest shows that nothing is posted without
        // this permission.
        shadowOf(Sdk.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = Sdk.app().getSystemService(NotificationManager.class);
        sdk.start(Sdk.legacy(server), Sdk.app());
        Sdk.await(() -> !sdk.getDeviceId().isEmpty());
    }

    static String q(String json) {
        // Lets JSON be written with single quotes; any apostrophe in a text would also become a
        // double quote.
        return json.replace('\'', '"');
    }

    /** A push with a deeplink and a simple notification button, showing its message when opened. */
    static Bundle push(String sm) {
        Bundle push = new Bundle();
        push.putString("aps", q("{'alert':{'title':'Sale','body':'Half price today'},'sound':'default'}"));
        push.putString("btn", q("[{'id':'b1','label':'Open','action':1,'value':'lanbefen://sale'},{'id':'b2','label':'Later','action':0}]"));
        push.putString("pushType", "1");
        // The sm message id also becomes the notification's tag, which receive and awaitShown look
        // up.
        push.putString("sm", sm);
        return push;
    }

    private Notification receive(Bundle push, String id) throws Exception {
        // settle, not await, because some tests expect no notification and read null.
        sdk.displayNotification(Sdk.app(), new Intent().putExtras(push));
        Sdk.settle();
        // Notifications are looked up by the message id as tag and 0 as id.
        return shadowOf(notifications).getNotification(id, 0);
    }

    private Notification awaitShown(String id) throws Exception {
        Sdk.await(() -> shadowOf(notifications).getNotification(id, 0) != null);
        return shadowOf(notifications).getNotification(id, 0);
    }

    /** The events the platform got once it has got count, as "Action PushID BtnID", sorted (they are sent concurrently). */
    static List<String> events(PlatformServer server, int count) throws Exception {
        Sdk.await(() -> server.events().size() >= count);
        List<String> events = new ArrayList<>();
        for (JsonObject event : server.events()) {
            // BtnID is added only when the event has one, so received and opened events have two
            // words.
            events.add(event.get("Action").getAsString() + " " + event.get("PushID").getAsString() + (event.has("BtnID") ? " " + event.get("BtnID").getAsString() : ""));
        }
        // A null comparator sorts the strings in natural order.
        events.sort(null);
        return events;
    }

    @Test
    public void receivedPushIsReportedCachedAndNotified() throws Exception {
        List<SMNotificationMessage> observed = new ArrayList<>();
        // observeForever needs no lifecycle owner, so the LiveData delivers to the list straight
        // away.
        sdk.getObserverManager().getPushReceivedLiveData().observeForever(observed::add);
        Notification notification = receive(push(TEXT), "m1");

        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Open", notification.actions[0].title);
        // The deeplink button's PendingIntent wraps an intent whose data is the button value.
        assertEquals("lanbefen://sale", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getDataString());
        // The simple button broadcasts instead of starting an activity.
        assertTrue(shadowOf(notification.actions[1].actionIntent).isBroadcast());
        assertEquals(List.of("PushReceived m1"), events(server, 1));
        assertEquals("m1", observed.get(0).getId());
        assertEquals("m1", sdk.getLastRemotePushNotification().get("id"));
    }

    @Test
    public void imagePushShowsTheDownloadedPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 20 PNG served by a local HTTP server on a free port.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer images = Sdk.serve(png.toByteArray());
        Bundle push = push(TEXT);
        push.putString("pushMedia", q("{'type':'3','url':'http://localhost:" + images.getAddress().getPort() + "/sale.png'}"));
        try {
            sdk.displayNotification(Sdk.app(), new Intent().putExtras(push));
            assertNotNull(awaitShown("m1").extras.getParcelable(Notification.EXTRA_PICTURE));
        } finally {
            // Stopped in the finally block; the second part below relies on this, because the
            // stopped server makes the image for m2 unreachable.
            images.stop(0);
        }

        // The image can't be had: the notification is shown without it.
        push.putString("sm", TEXT.replace("m1", "m2"));
        sdk.displayNotification(Sdk.app(), new Intent().putExtras(push));
        assertNull(awaitShown("m2").extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void encryptedPushWaitsForThePlatformKey() throws Exception {
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // AES key derived as the SHA-256 of the same passphrase later given to server.setKey.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("k3y".getBytes()), "AES"), new IvParameterSpec(iv));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(TEXT.replace("Sale inside", "Secret sale").getBytes()));
        // The sm field carries only the id, the IV and the ciphertext, both base64-encoded.
        Bundle push = push(q("{'id':'m1','iv':'" + Base64.getEncoder().encodeToString(iv) + "','encrypted':'" + encrypted + "'}"));

        assertNull("no key on the platform: not shown", receive(push, "m1"));
        server.setKey("k3y");
        // The same push is shown once the server has the key.
        sdk.displayNotification(Sdk.app(), new Intent().putExtras(push));
        awaitShown("m1");
        // The title comes from the decrypted message, not from the aps alert.
        assertEquals("Secret sale", sdk.retrieveLastReceivedNotificationContent().getIAMTitle());
    }

    @Test
    public void openedPushShowsItsMessageAndRunsItsButtons() throws Exception {
        Notification notification = receive(push(TEXT), "m1");
        List<Object> dismissed = new ArrayList<>();
        sdk.getObserverManager().getMessageDismissedLiveData().observeForever(dismissed::add);
        // The notification's content intent starts SMNotificationActivity, which shows the message
        // dialog.
        SMNotificationActivity activity = Robolectric.buildActivity(SMNotificationActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        SMDialogFragment dialog = (SMDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(NotificationMessageDisplayer.DIALOG_TAG);
        View view = dialog.getDialog().getWindow().getDecorView();

        assertEquals("Sale inside", ((TextView) view.findViewById(R.id.sm_dialog_title)).getText().toString());
        assertEquals("Half price until Sunday", ((TextView) view.findViewById(R.id.sm_dialog_message)).getText().toString());
        // DisplayTest.button finds the dialog button by its label.
        DisplayTest.button(view, "Shop").performClick();
        // Clicking reports ClickButton with the dialog button id i1 and PushOpened, besides the
        // earlier PushReceived.
        assertEquals(List.of("ClickButton m1 i1", "PushOpened m1", "PushReceived m1"), events(server, 3));
        assertEquals("lanbefen://shop", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
        assertEquals(1, dismissed.size());
        // After the click the activity finishes, the dismissed LiveData fires once and the
        // notification is cancelled.
        assertNull(shadowOf(notifications).getNotification("m1", 0));
    }

    @Test
    public void lastPushIsShownAgain() throws Exception {
        receive(push(TEXT), "m1");
        // Cancelling first means the assertion below shows that displayLastReceivedNotification
        // posted the notification again.
        notifications.cancelAll();
        sdk.displayLastReceivedNotification();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        sdk.displayLastReceivedNotificationContent(activity);
        // Runs the pending fragment commit now, so the dialog can be found by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();

        assertNotNull(shadowOf(notifications).getNotification("m1", 0));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(NotificationMessageDisplayer.DIALOG_TAG));
        assertEquals("Sale", sdk.getLastRemotePushNotification().get("title"));
        assertEquals("Sale inside", sdk.retrieveLastReceivedNotificationContent().getIAMTitle());
    }

    @Test
    public void appReportsThePushItHandles() throws Exception {
        List<SMNotificationMessage> retrieved = new ArrayList<>();
        sdk.retrieveNotificationMessage(new Intent().putExtras(push(TEXT)), new OnSMNotificationMessageRetrieved() {
            @Override
            public void onSuccess(SMNotificationMessage message) {
                retrieved.add(message);
            }

            @Override
            public void onError(Exception exception) {
            }
        });
        SMNotificationMessage message = retrieved.get(0);
        sdk.setNotificationMessageAsReceived(message);
        sdk.setNotificationMessageAsSeen(message);
        // Index 1 is b2, the simple button.
        sdk.setButtonAsClicked(message, message.getNotificationButtons()[1]);

        // The app's own calls report the same three event kinds that the SDK sends for pushes it
        // shows.
        assertEquals(List.of("ClickButton m1 b2", "PushOpened m1", "PushReceived m1"), events(server, 3));
    }

    @Test
    public void atMostThreeNotificationButtons() throws Exception {
        Bundle push = push(TEXT);
        push.putString("btn", q("[{'id':'1','label':'1'},{'id':'2','label':'2'},{'id':'3','label':'3'},{'id':'4','label':'4'}]"));
        // Four buttons are sent but only three become notification actions.
        assertEquals(3, receive(push, "m1").actions.length);
    }

    @Test
    public void displayTypes() throws Exception {
        Bundle push = push(TEXT);
        push.putString("pushType", "0");
        Intent open = shadowOf(receive(push, "m1").contentIntent).getSavedIntent();
        // With pushType 0, the open intent asks not to display the message.
        assertFalse(open.getBooleanExtra(SMNotificationManager.PROPERTY_DISPLAY_MESSAGE, true));
        // The activity finishes at once because there is nothing to show.
        assertTrue("no message to show", Robolectric.buildActivity(SMNotificationActivity.class, open).setup().get().isFinishing());

        // A static setting; with None, no notification is posted for m2.
        SMManager.REMOTE_MESSAGE_DISPLAY_TYPE = SMRemoteMessageDisplayType.None;
        assertNull(receive(push(TEXT.replace("m1", "m2")), "m2"));
        // PushReceived is still reported for m2; PushOpened for m1 comes from starting the
        // activity above.
        assertEquals(List.of("PushOpened m1", "PushReceived m1", "PushReceived m2"), events(server, 3));
    }

    @Test
    public void notificationButtonsReportTheirClick() throws Exception {
        Notification notification = receive(push(TEXT), "m1");
        // The deeplink button opens the app's screen, which hands its intent to the SDK.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The deeplink button's intent, handed over by the app's screen, shows no dialog and
        // starts no activity.
        sdk.checkAndDisplayMessage(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), activity);
        Sdk.settle();
        assertNull("no message shown for a button", activity.getSupportFragmentManager().findFragmentByTag(NotificationMessageDisplayer.DIALOG_TAG));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The simple button goes to the SDK's receiver.
        notification.actions[1].actionIntent.send();
        // PushReceived once, then a ClickButton for each button (b1 via the app screen, b2 via the
        // receiver), with PushOpened appearing twice.
        assertEquals(List.of("ClickButton m1 b1", "ClickButton m1 b2", "PushOpened m1", "PushOpened m1", "PushReceived m1"), events(server, 5));
    }

    @Test
    public void messagingServiceHandsPushesAndTokensToTheSdk() throws Exception {
        SMFirebaseMessagingService service = Robolectric.setupService(SMFirebaseMessagingService.class);
        // A static flag; while it is true the service hands the push on without a notification
        // being posted.
        SMManager.doNotListenToThePush = true;
        service.onMessageReceived(new RemoteMessage(push(TEXT)));
        Sdk.settle();
        assertNull(shadowOf(notifications).getNotification("m1", 0));

        SMManager.doNotListenToThePush = false;
        service.onMessageReceived(new RemoteMessage(push(TEXT)));
        // The new token reaches the server's device record and is returned by getGCMToken.
        service.onNewToken("token-1");
        awaitShown("m1");
        Sdk.await(() -> "token-1".equals(server.devices().get(sdk.getDeviceId()).get("DeviceToken").getAsString()));
        assertEquals("token-1", sdk.getGCMToken());
    }
}
