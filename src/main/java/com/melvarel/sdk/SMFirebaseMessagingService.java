package com.melvarel.sdk;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the Firebase pushes and tokens. With DoNotListenToThePush set, the app handles the
 * pushes itself and hands them on through SMManager.displayNotification.
 */
public class SMFirebaseMessagingService extends FirebaseMessagingService {

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (SMManager.doNotListenToThePush) {
            SMLog.d("SM_SDK", "DoNotListenToThePush is set, the push is left to the app");
            return;
        }
        getSMManager().displayNotification(this, remoteMessage.toIntent());
    }

    @Override
    public void onNewToken(String token) {
        SMLog.i("SM_SDK", "New Firebase token received");
        getSMManager().getRegistrationManager().storeRegistrationId(getApplicationContext(), token);
    }
}
