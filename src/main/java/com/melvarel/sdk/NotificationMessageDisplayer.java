package com.melvarel.sdk;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

/**
 * Shows the in-app part of a message: Url, Html and Image messages in SMViewActivity, the others
 * in an SMDialogFragment, which needs a FragmentActivity. Showing a message reports it as opened.
 */
class NotificationMessageDisplayer {
    static final String DIALOG_TAG = "SMDialogFragment";

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    SMLocalBroadcastManager getSmLocalBroadcastManager() {
        return new SMLocalBroadcastManager();
    }

    void displayMessage(Activity activity, InternalInAppMessage message) {
        if (message.type == SMMessageType.Url || message.type == SMMessageType.Html || message.type == SMMessageType.Image) {
            // SMViewActivity reads the message from the "Notification" extra.
            Intent intent = new Intent(activity, SMViewActivity.class);
            intent.putExtra("Notification", message);
            activity.startActivity(intent);
        } else if (activity instanceof FragmentActivity) {
            SMDialogFragment.newInstance(message).show(((FragmentActivity) activity).getSupportFragmentManager(), DIALOG_TAG);
        } else {
            SMLog.d("SM_SDK", "The message cannot be displayed: " + activity + " is not a FragmentActivity");
            return;
        }

        SMLog.i("SM_SDK", "Sending broadcast SMEventWillDisplayNotification");
        getSmLocalBroadcastManager().sendBroadcast(activity, new Intent("SMEventWillDisplayNotification"));
        getSMManager().getObserverManager().getMessageDisplayedLiveData().postValue(null);

        // An in-app message is also marked as seen; setInAppMessageAsSeen sends its opened event.
        if (message instanceof SMInAppMessage) {
            getSMManager().setInAppMessageAsSeen((SMInAppMessage) message);
        } else {
            getSMManager().getWebServiceManager().sendEvent(activity, new SMEventPushOpened(message.id, message.logicalType, message.data));
        }
    }
}
