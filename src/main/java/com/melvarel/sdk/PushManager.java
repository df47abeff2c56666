package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Handles a received push: from the SDK's messaging service, or from the app through
 * SMManager.displayNotification. Only a payload with an SDK message id is handled.
 */
class PushManager {

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    /**
     * An encrypted message is rebuilt from the same extras once the key has been fetched from the
     * platform, as in SMManager.retrieveNotificationMessage.
     */
    void treatPush(Intent intent, Context context) {
        Bundle extras = intent.getExtras();
        SMNotificationMessage message = extras != null ? new SMNotificationMessage(extras) : null;
        if (message == null || message.id == null || message.id.equals("")) {
            SMLog.d("SM_SDK", "Not the payload of an SDK push, nothing is done.");
            return;
        }

        if (message.needsDecryption) {
            SMLog.i("SM_SDK", "The push needs decrypting");
            getSMManager().fetchDecryptionKey(new SMCallback() {
                @Override
                public void onSuccess(String key) {
                    handlePush(context, new SMNotificationMessage(extras), extras);
                }

                @Override
                public void onError(int code, Exception exception) {
                    SMLog.e("SM_SDK", "The push could not be decrypted, it is not displayed", exception);
                }
            });
        } else {
            handlePush(context, message, extras);
        }
    }

    /**
     * Caches the push as the latest notification, reports it as received, tells the push
     * observers, adds its in-app message to the in-app message list when the settings ask for it,
     * and posts the system notification unless the remote message display type is None.
     */
    void handlePush(Context context, SMNotificationMessage message, Bundle extras) {
        SMManager smManager = getSMManager();
        CacheManager cacheManager = smManager.getCacheManager();

        cacheManager.setLatestNotification(context, extras);
        smManager.getWebServiceManager().sendEvent(context, new SMEventPushReceived(message.id, message.logicalType, message.data));
        smManager.getObserverManager().getPushReceivedLiveData().postValue(message);

        if (SMManager.addInAppMessageFromPushToInAppMessageList && message.displayType == NotificationMessage.DisplayType.ShowInApp) {
            // Added only once the cache is loaded, so that saving it keeps the stored messages.
            cacheManager.asyncLoadInAppMessageCache(context, loaded -> cacheManager.addToInAppMessageCache(context, new SMInAppMessage(message)));
        }

        if (smManager.getRemoteMessagesDisplayType() != SMRemoteMessageDisplayType.None) {
            smManager.getSMNotificationManager().displayNotification(context, message, extras);
        } else {
            SMLog.i("SM_SDK", "Remote message display type is None, no notification is displayed");
        }
    }
}
