/*
 * Shared base for in-app content managers: it decides from a stored last-fetch timestamp whether a
 * refresh is due, records new fetch times and sends local broadcasts. Each subclass passes a type
 * string that prefixes its storage key, so each kind keeps its own timestamp. Collaborators come
 * from small factory methods that subclasses can override; only the web service manager is cached,
 * and the others are built on every call.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

abstract class InAppManager {

    /**
     * Sentinel results of isItTimeToGetNewData: 0 means no fetch was ever stored and -1 means no
     * fetch is due. A real stored timestamp is positive, so neither clashes with it.
     */
    final long NO_LAST_FETCH = 0;
    final long FETCH_NOT_NEEDED = -1;

    private final String inAppType;
    /**
     * Appended to the type to form the storage key, so "SMInAppMessage" is stored under
     * "SMInAppMessageLastFetch".
     */
    private  final String LAST_FETCH = "LastFetch";
    private WebServiceManager webServiceManager;

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    /**
     * Created on first use and reused afterwards.
     */
    WebServiceManager getWebServiceManager(){
        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager();
        }
        return webServiceManager;
    }

    StorageManager getStorageManager() {
        return new StorageManager();
    }

    long getTime() {
        return System.currentTimeMillis();
    }

    Intent getIntent(String action) {
        return new Intent(action);
    }

    SMLocalBroadcastManager getSmLocalBroadcastManager() {
        return new SMLocalBroadcastManager();
    }

    public InAppManager(String inAppType) {
        this.inAppType = inAppType;
    }

    /**
     * Returns FETCH_NOT_NEEDED when refresh is off or the interval has not passed, NO_LAST_FETCH
     * when nothing is stored, and otherwise the stored timestamp. Example with Hourly (3,600,000
     * ms) and a stored 10,000,000: at 13,700,000 the gap of 3,700,000 exceeds the interval and
     * 10,000,000 is returned; at 13,600,000 the gap equals it and no fetch is due.
     */
    long isItTimeToGetNewData(Context context, SMInAppRefreshType refreshType) {

        if (refreshType != null && refreshType != SMInAppRefreshType.None) {
            // A type that no case matches leaves 0, so any positive elapsed time counts as due.
            long refreshTime = 0;
            switch (refreshType) {
                case Minutely:
                    refreshTime = 1000 * 60;
                    break;
                case Hourly:
                    refreshTime = 1000 * 60 * 60;
                    break;
                case Daily:
                    refreshTime = 1000 * 60 * 60 * 24;
                    break;
            }

            String lastCheck = getStorageManager().read(context, inAppType + LAST_FETCH);

            // An empty stored value is read as never fetched.
            long lastFetch = !"".equals(lastCheck) ? Long.parseLong(lastCheck) : NO_LAST_FETCH;

            if (lastFetch == NO_LAST_FETCH) {
                return NO_LAST_FETCH;
            }

            if (getTime() - lastFetch > refreshTime) {
                return lastFetch;
            }
        }

        return FETCH_NOT_NEEDED;
    }

    /**
     * Stored as a decimal string, which isItTimeToGetNewData parses back with Long.parseLong.
     */
    void setLastFetch(Context context, long currentTimeMillis) {
        getStorageManager().write(context, inAppType + LAST_FETCH, String.valueOf(currentTimeMillis));
    }

    void sendBroadcast(Context context, String broadcastName, String name, Serializable data) {
        Intent i = getIntent(broadcastName);
        // The payload is read back by receivers under the extra key given in name.
        i.putExtra(name, data);
        SMLog.i("SM_SDK", "Sending broadcast " + broadcastName);
        getSmLocalBroadcastManager().sendBroadcast(context, i);
    }

}
