package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Sends the SDK's broadcasts inside the app only. Nothing is sent without a context, for
 * example from a dialog that is no longer attached to its activity.
 */
@SuppressWarnings("deprecation")
class SMLocalBroadcastManager {

    void sendBroadcast(Context context, Intent intent) {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
