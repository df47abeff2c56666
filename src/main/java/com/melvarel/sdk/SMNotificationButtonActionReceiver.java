package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the taps on notification buttons whose action is simple, which open no activity.
 * SMManager.checkAndDisplayMessage removes the notification, reports the push as opened and runs
 * the button through ButtonFactory, which reports the click.
 */
public class SMNotificationButtonActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SMManager.getInstance().checkAndDisplayMessage(intent, context);
    }
}
