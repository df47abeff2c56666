/*
 * Reads settings from the parsed JSON map through three helpers: strings default to "", integers
 * to null and booleans to a per-key default. Refresh and display codes go through their enums'
 * valueOf. SMSettingsFactory copies the first group of fields into the SDK's settings.
 */
package com.melvarel.rnmobilesdk;

import com.melvarel.sdk.SMManager;

import java.util.HashMap;

/**
 * The bridge's settings, read from the JSON map that configure parses. Keys are the field names.
 * Codes are the integers of InAppMessageRefreshType and RemoteMessageDisplayType; a missing key
 * keeps the default written here.
 */
class Settings {
    String webServiceUrl;
    String clientId;
    String apiKey;
    String privateKey;
    /**
     * Must be an SMClearCache constant name, matched exactly in SMSettingsFactory.
     */
    String clearCacheIntervalValue;
    InAppMessageRefreshType inAppMessageRefreshType;
    InAppMessageRefreshType inAppContentRefreshType;
    RemoteMessageDisplayType remoteMessageDisplayType;
    boolean loadCacheAsynchronously;
    boolean doNotFetchTheToken;
    boolean doNotListenToThePush;
    boolean enableNotifications;
    boolean addInAppMessageFromPushToInAppMessageList;
    String notificationChannelId;
    String notificationChannelName;
    String notificationChannelDescription;

    /**
     * SMSettingsFactory does not copy this group into SMSettings.
     */
    String activityName;
    boolean enableAndroidLogging;
    String notificationSmallIcon;
    String notificationLargeIcon;
    String notificationIconColor;
    boolean delayedPushAction;
    /**
     * Null when the key is missing.
     */
    Boolean customInAppUi;

    Settings(HashMap<String, Object> map) {
        webServiceUrl = getString(map, "webServiceUrl");
        clientId = getString(map, "clientId");
        apiKey = getString(map, "apiKey");
        privateKey = getString(map, "privateKey");
        clearCacheIntervalValue = getString(map, "clearCacheIntervalValue");
        // A missing key gives valueOf(null), which matches no index and falls back to NONE, and
        // 12.0 becomes 12 and gives HOURLY. For the content refresh type below, a key present with
        // a null value also gives NONE, not null.
        inAppMessageRefreshType = InAppMessageRefreshType.valueOf(getInteger(map, "inAppMessageRefreshType"));
        // No in-app content unless the key is there.
        inAppContentRefreshType = map.containsKey("inAppContentRefreshType") ? InAppMessageRefreshType.valueOf(getInteger(map, "inAppContentRefreshType")) : null;
        Integer displayType = getInteger(map, "remoteMessageDisplayType");
        remoteMessageDisplayType = displayType == null ? RemoteMessageDisplayType.AUTOMATIC : RemoteMessageDisplayType.valueOf(displayType);
        loadCacheAsynchronously = getBoolean(map, "loadCacheAsynchronously", false);
        doNotFetchTheToken = getBoolean(map, "doNotFetchTheToken", false);
        doNotListenToThePush = getBoolean(map, "doNotListenToThePush", false);
        // Notifications default to on, and every other boolean here defaults to false.
        enableNotifications = getBoolean(map, "enableNotifications", true);
        addInAppMessageFromPushToInAppMessageList = getBoolean(map, "addInAppMessageFromPushToInAppMessageList", false);
        notificationChannelId = getString(map, "notificationChannelId");
        notificationChannelName = getString(map, "notificationChannelName");
        notificationChannelDescription = getString(map, "notificationChannelDescription");

        // A missing activity name keeps the SDK's notification activity.
        activityName = map.containsKey("activityName") ? getString(map, "activityName") : SMManager.NOTIFICATION_ACTIVITY.getName();
        enableAndroidLogging = getBoolean(map, "enableAndroidLogging", false);
        notificationSmallIcon = getString(map, "notificationSmallIcon");
        notificationLargeIcon = getString(map, "notificationLargeIcon");
        notificationIconColor = getString(map, "notificationIconColor");
        delayedPushAction = getBoolean(map, "delayedPushAction", false);
        // A value that is not a Boolean throws ClassCastException here, while a missing key or a
        // null value gives null.
        customInAppUi = (Boolean) map.get("customInAppUi");
    }

    private static String getString(HashMap<String, Object> map, String key) {
        Object value = map.get(key);
        // A number comes back as its text, so a Double 5.0 reads "5.0".
        return value == null ? "" : value.toString();
    }

    /**
     * JSON numbers come as Double.
     */
    private static Integer getInteger(HashMap<String, Object> map, String key) {
        Object value = map.get(key);
        // intValue truncates toward zero, so 11.9 gives 11, and a value that is not a Number
        // throws ClassCastException.
        return value == null ? null : ((Number) value).intValue();
    }

    private static boolean getBoolean(HashMap<String, Object> map, String key, boolean defaultValue) {
        Object value = map.get(key);
        // A value that is not a Boolean throws ClassCastException rather than falling back to the
        // default.
        return value == null ? defaultValue : (Boolean) value;
    }
}
