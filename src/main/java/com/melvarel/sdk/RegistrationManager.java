package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * Keeps the push token. It is stored under SMManager.PROPERTY_REG_ID, where start and getGCMToken
 * read it, and held in SMManager.googleToken, which the SetInfo payloads send.
 */
class RegistrationManager {

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    StorageManager getStorageManager() {
        return new StorageManager();
    }

    SMLocalBroadcastManager getSmLocalBroadcastManager() {
        return new SMLocalBroadcastManager();
    }

    /**
     * A token that differs from the stored one is stored and reported with a SetInfo. Token
     * observers and the token broadcast get the token on every call.
     */
    void storeRegistrationId(Context context, String token) {
        StorageManager storageManager = getStorageManager();
        SMManager.googleToken = token;

        if (!token.equals(storageManager.read(context, SMManager.PROPERTY_REG_ID))) {
            storageManager.write(context, SMManager.PROPERTY_REG_ID, token);
            getSMManager().getWebServiceManager().sendEvent(context, new SMEventSetInfo());
        } else {
            SMLog.i("SM_SDK", "Token unchanged, setInfo not sent.");
        }

        getSMManager().getObserverManager().getTokenLiveData().postValue(token);
        Intent intent = new Intent("SMReceivedGCMToken");
        intent.putExtra("SMDataGCMToken", token);
        getSmLocalBroadcastManager().sendBroadcast(context, intent);
    }
}
