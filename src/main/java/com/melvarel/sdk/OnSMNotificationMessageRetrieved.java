package com.melvarel.sdk;

/**
 * Receives the notification message decoded from an intent.
 */
public interface OnSMNotificationMessageRetrieved {
    void onSuccess(SMNotificationMessage notificationMessage);

    void onError(Exception exception);
}
