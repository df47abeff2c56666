package com.melvarel.sdk;

/**
 * The parameters needed to start the SDK. The defaults are those of SMManager.
 */
public class SMSettings {
    /**
     * The URL of the platform web service.
     */
    public String WebServiceUrl = "";
    public String ClientId = "";
    /**
     * A non-empty API key selects the SDC API.
     */
    public String ApiKey = "";
    /**
     * The key of the legacy API.
     */
    public String PrivateKey = "";
    public SMClearCache ClearCacheIntervalValue = SMClearCache.Auto;
    /**
     * Null keeps the in-app messages off unless they were enabled before.
     */
    public SMInAppRefreshType InAppMessageRefreshType = null;
    /**
     * Null keeps the in-app contents off.
     */
    public SMInAppRefreshType InAppContentRefreshType = null;
    public boolean LoadCacheAsynchronously = false;
    public SMRemoteMessageDisplayType RemoteMessageDisplayType = SMRemoteMessageDisplayType.Automatic;
    public boolean DoNotFetchTheToken = false;
    public boolean DoNotListenToThePush = false;
    public boolean EnableNotifications = true;
    public boolean AddInAppMessageFromPushToInAppMessageList = false;
    public SMWebViewNavigationOverride WebViewNavigationOverride = null;
    public String NotificationChannelId = "";
    public String NotificationChannelName = "";
    public String NotificationChannelDescription = "";
    public SMFrameworkType FrameworkType = SMFrameworkType.none;
}
