/*
 * Copies the bridge settings into a new SMSettings, turning the cache interval name and the
 * refresh and display enums into the SDK's own types. Settings' activity name, icons and other
 * later fields are not copied here.
 */
package com.melvarel.rnmobilesdk;

import com.melvarel.sdk.SMClearCache;
import com.melvarel.sdk.SMSettings;

/**
 * Builds the SDK's settings from the bridge's settings.
 */
class SMSettingsFactory {

    /**
     * An empty or unknown cache interval name gives Auto.
     */
    static SMSettings getSMSettings(Settings settings) {
        SMSettings smSettings = new SMSettings();
        smSettings.WebServiceUrl = settings.webServiceUrl;
        smSettings.ClientId = settings.clientId;
        smSettings.ApiKey = settings.apiKey;
        smSettings.PrivateKey = settings.privateKey;
        // Matching is exact and case-sensitive on the constant's name. Settings gives "" for a
        // missing key, which matches no constant and leaves Auto.
        smSettings.ClearCacheIntervalValue = SMClearCache.Auto;
        for (SMClearCache clearCache : SMClearCache.values()) {
            if (clearCache.name().equals(settings.clearCacheIntervalValue)) {
                smSettings.ClearCacheIntervalValue = clearCache;
            }
        }
        // Never null, since InAppMessageRefreshType.valueOf falls back to NONE.
        smSettings.InAppMessageRefreshType = settings.inAppMessageRefreshType.getSmInAppRefreshType();
        // Null when the key was missing, so SMSettings keeps whatever content refresh type it
        // starts with.
        if (settings.inAppContentRefreshType != null) {
            smSettings.InAppContentRefreshType = settings.inAppContentRefreshType.getSmInAppRefreshType();
        }
        smSettings.RemoteMessageDisplayType = settings.remoteMessageDisplayType.getSmRemoteMessageDisplayType();
        smSettings.LoadCacheAsynchronously = settings.loadCacheAsynchronously;
        smSettings.DoNotFetchTheToken = settings.doNotFetchTheToken;
        smSettings.DoNotListenToThePush = settings.doNotListenToThePush;
        smSettings.EnableNotifications = settings.enableNotifications;
        smSettings.AddInAppMessageFromPushToInAppMessageList = settings.addInAppMessageFromPushToInAppMessageList;
        smSettings.NotificationChannelId = settings.notificationChannelId;
        smSettings.NotificationChannelName = settings.notificationChannelName;
        smSettings.NotificationChannelDescription = settings.notificationChannelDescription;
        return smSettings;
    }
}
