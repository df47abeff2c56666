package com.melvarel.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.AGConnectOptions;
import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The SMManager is the main class of the SDK.
 * You can access it using {@link #getInstance()}.
 */
public class SMManager {

    public static final String VERSION_LIB = "4.5.0";

    static final String TAG = "SM_SDK";

    /**
     * Configuration lives in static fields shared by the single instance. start fills the
     * credential fields only while they are empty; reload always overwrites them.
     */
    static String SECURITY_PRIVATE_KEY = "";
    static String SECURITY_API_KEY = "";
    static String APP_ID = "";
    static String SECURITY_DECRYPTION_KEY = "";
    static String WEB_SERVICE_URL = "";
    static SMClearCache CACHE_ITEM_LIFE_SPAN = SMClearCache.Auto;
    static SMInAppRefreshType IN_APP_CONTENT_REFRESH_TYPE = SMInAppRefreshType.None;
    static SMInAppRefreshType IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.None;
    static SMRemoteMessageDisplayType REMOTE_MESSAGE_DISPLAY_TYPE = SMRemoteMessageDisplayType.Automatic;

    static boolean enableNotifications = true;
    static boolean firstSetInfoSent = false;
    static boolean inAppContentActivated = false;
    static boolean inAppMessagesActivated = false;
    static boolean plotApiStarted = false;
    static boolean loadCacheAsynchronously = false;
    static boolean doNotFetchTheToken = false;
    static boolean doNotListenToThePush = false;
    static boolean addInAppMessageFromPushToInAppMessageList = false;

    static int securityProviderUpdateErrorCode = 0;

    static String googleToken = "";
    static boolean newTokenAlreadyReceived = false;

    static String userAgent;
    static SMWebViewNavigationOverride webViewNavigationOverride = null;

    static boolean useHMS = false;
    static boolean useSDC = false;
    static boolean isEmulator = false;

    static String notificationChannelId = "";
    static String notificationChannelName = "";
    static String notificationChannelDescription = "";

    static SMFrameworkType frameworkType = SMFrameworkType.none;
    /**
     * Within this class, sendingStoppedDueTo5xx is only reset, in cleanUpEvents.
     */
    static long lastFailedSendAttempt = 0L;
    static boolean sendingStoppedDueTo5xx = false;

    static final String STATUS_SENT = "sent";
    static final String SDK_VERSION = "SMSDKVersion";
    static final String SYSTEM_VERSION = "SMSystemVersion";
    static final String TIME_ZONE = "SMTimeZone";
    static final String PROPERTY_REG_ID = "RegistrationID";
    static final String PROPERTY_UNIQUE_ID = "SMUniqueID";
    static final String PROPERTY_EXTERNAL_ID = "SMExternalId";
    static final String PROPERTY_TOKEN_SENT = "SMTokenSent";
    static final String PROPERTY_IN_APP_MESSAGE_ENABLED = "InAppMessageEnabled";
    static final String PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE = "InAppMessageRefreshType";
    static final String PROPERTY_NOTIFICATION_ENABLED = "NotificationEnabled";
    static final String PROPERTY_NOTIFICATION_ALLOWED_BY_OS = "NotificationAllowedByOS";
    static final String PROPERTY_LOCATION_PERMISSION = "SMLocationPermission";

    /**
     * @deprecated As of v3.
     */
    @Deprecated(forRemoval = true, since = "3.0.0")
    public static final String BROADCAST_DATA_IN_APP_CONTENTS = "SMDataInAppContents";
    /**
     * @deprecated As of v3.
     */
    @Deprecated(forRemoval = true, since = "3.0.0")
    public static final String BROADCAST_DATA_BUTTON = "SMDataButton";
    /**
     * @deprecated As of v3.
     */
    @Deprecated(forRemoval = true, since = "3.0.0")
    public static final String BROADCAST_DATA_IN_APP_MESSAGES = "SMDataInAppMessages";
    /**
     * @deprecated As of v3.
     */
    @Deprecated(forRemoval = true, since = "3.0.0")
    public static final String BROADCAST_DATA_GCM_TOKEN = "SMDataGCMToken";
    /**
     * @deprecated As of v3.
     */
    @Deprecated(forRemoval = true, since = "3.0.0")
    public static final String BROADCAST_EVENT_WILL_DISPLAY_NOTIFICATION = "SMEventWillDisplayNotification";
    /**
     * @deprecated As of v3.
     */
    @Deprecated(forRemoval = true, since = "3.0.0")
    public static final String BROADCAST_EVENT_WILL_DISMISS_NOTIFICATION = "SMEventWillDismissNotification";
    /**
     * @deprecated As of v3.
     */
    @Deprecated(forRemoval = true, since = "3.0.0")
    public static final String BROADCAST_EVENT_BUTTON_CLICKED = "SMEventButtonClicked";
    /**
     * @deprecated As of v3.
     */
    @Deprecated(forRemoval = true, since = "3.0.0")
    public static final String BROADCAST_EVENT_RECEIVED_IN_APP_CONTENTS = "SMReceivedInAppContent";
    /**
     * @deprecated As of v3.
     */
    @Deprecated(forRemoval = true, since = "3.0.0")
    public static final String BROADCAST_EVENT_RECEIVED_IN_APP_MESSAGE = "SMReceivedInAppMessage";
    /**
     * @deprecated As of v3.
     */
    @Deprecated(forRemoval = true, since = "3.0.0")
    public static final String BROADCAST_EVENT_RECEIVED_GCM_TOKEN = "SMReceivedGCMToken";

    public static Class<? extends Activity> NOTIFICATION_ACTIVITY = SMNotificationActivity.class;
    public static Class<? extends Activity> MAIN_ACTIVITY = null;

    public static boolean DEBUG = false;

    int notificationLargeIconResource;
    int notificationSmallIconResource;
    int notificationColorIconResource;
    Application application;
    /**
     * Set to true by start or reload when all checks pass, and to false only when they throw.
     * enableNotifications and enableInAppMessages do nothing while it is false.
     */
    boolean correctlyStarted;
    final String FIRST_LAUNCH = "FirstLaunch";
    final String FIRST_SET_INFO_STATUS = "SMFirstSetInfoStatus";
    final String COUNTRY = "SMCountry";
    SMObserverManager observerManager;
    boolean noConnectivity;

    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static final SMManager INSTANCE = new SMManager();
    private StorageManager storageManager;
    private WebServiceManager webServiceManager;
    private ApplicationStateHandler applicationStateHandler;
    private NotificationManagerCompat notificationManager;
    private InAppContentManager inAppContentManager;
    private CacheManager cacheManager;

    /**
     * The small icon has a default, while the large icon and colour stay 0 until set.
     */
    SMManager() {
        noConnectivity = false;
        notificationSmallIconResource = R.drawable.ic_stat_name;
        observerManager = new SMObserverManager();
    }

    TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Created on first use and then reused; the first-use creation is not synchronized. Getters
     * that return new objects keep no state between calls.
     */
    StorageManager getStorageManager() {
        if (storageManager == null) {
            storageManager = new StorageManager();
        }
        return storageManager;
    }

    WebServiceManager getWebServiceManager() {
        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager();
        }
        return webServiceManager;
    }

    RegistrationManager getRegistrationManager() {
        return new RegistrationManager();
    }

    ApplicationStateHandler getApplicationStateHandler() {
        if (applicationStateHandler == null) {
            applicationStateHandler = new ApplicationStateHandler();
        }
        return applicationStateHandler;
    }

    /**
     * Requires the application to be set, since the first call builds the manager from it.
     */
    NotificationManagerCompat getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(application);
        }
        return notificationManager;
    }

    InAppMessageManager getInAppMessageManager() {
        return new InAppMessageManager();
    }

    InAppContentManager getInAppContentManager() {
        if (inAppContentManager == null) {
            inAppContentManager = new InAppContentManager();
        }
        return inAppContentManager;
    }

    PermissionManager getPermissionManager() {
        return new PermissionManager();
    }

    NotificationMessageDisplayer getNotificationMessageDisplayer() {
        return new NotificationMessageDisplayer();
    }

    CacheManager getCacheManager() {
        if (cacheManager == null) {
            cacheManager = new CacheManager();
        }
        return cacheManager;
    }

    DeviceManager getDeviceManager() {
        return new DeviceManager();
    }

    /**
     * This overload carries the display mode of in-app content. The one below always tags the
     * event as an in-app message.
     */
    SMEventPushOpened getEventPushOpened(String deliveryId, Hashtable<String, String> data, SMInAppContent.DisplayMode displayMode) {
        return new SMEventPushOpened(deliveryId, data, displayMode);
    }

    SMEventPushOpened getEventPushOpened(String deliveryId, Hashtable<String, String> data) {
        return new SMEventPushOpened(deliveryId, BaseMessage.LogicalType.inAppMessage, data);
    }

    ButtonFactory getButtonFactory() {
        return new ButtonFactory();
    }

    SMNotificationManager getSMNotificationManager() {
        return new SMNotificationManager();
    }

    PushManager getPushManager() {
        return new PushManager();
    }

    FirebaseMessaging getFirebaseMessaging() {
        return FirebaseMessaging.getInstance();
    }

    HmsInstanceId getHmsInstanceId(Context context) {
        return HmsInstanceId.getInstance(context);
    }

    AGConnectOptionsBuilder getAGConnectOptionsBuilder() {
        return new AGConnectOptionsBuilder();
    }

    NotificationMessage getNotificationMessage(Bundle bundle) {
        return new NotificationMessage(bundle);
    }

    HuaweiApiAvailability getHuaweiApiAvailability() {
        return HuaweiApiAvailability.getInstance();
    }

    GoogleApiAvailability getGoogleApiAvailability() {
        return GoogleApiAvailability.getInstance();
    }

    /**
     * Recreated if null, so callers always get an observer manager.
     */
    public SMObserverManager getObserverManager() {
        if (observerManager == null) {
            observerManager = new SMObserverManager();
        }
        return observerManager;
    }

    /**
     * Start the SDK.
     * This method must be called before any other methods.
     *
     * @param smSettings the parameters needed in order to start the SDK
     */
    public void start(SMSettings smSettings) {
        // Passes no application, so setApplication must have been called first.
        start(smSettings, null);
    }

    /**
     * Start the SDK.
     * This method must be called before any other methods
     *
     * @param smSettings  the parameters needed in order to start the SDK
     * @param application the application
     */
    public void start(SMSettings smSettings, Application application) {
        try {
            SMLog.i(TAG, "Starting Marigold Engage SDK...");

            /*
             values that are already set are not overwritten by the settings
             */
            if (WEB_SERVICE_URL == null || WEB_SERVICE_URL.equals("")) {
                if (smSettings.WebServiceUrl.lastIndexOf("/") == smSettings.WebServiceUrl.length() - 1) {
                    WEB_SERVICE_URL = smSettings.WebServiceUrl.substring(0, smSettings.WebServiceUrl.length() - 1);
                } else {
                    WEB_SERVICE_URL = smSettings.WebServiceUrl;
                }
            }

            if (APP_ID == null || APP_ID.equals("")) {
                APP_ID = smSettings.ClientId;
            }
            if (SECURITY_API_KEY == null || SECURITY_API_KEY.equals("")) {
                SECURITY_API_KEY = smSettings.ApiKey;
                // useSDC is derived only when the API key is taken from the settings. Any
                // non-empty API key selects the SDC path: a different device id key in the SetInfo
                // response, queued user events, and no in-app opt-out events.
                useSDC = SECURITY_API_KEY != null && !SECURITY_API_KEY.equals("");
            }
            if (SECURITY_PRIVATE_KEY == null || SECURITY_PRIVATE_KEY.equals("")) {
                SECURITY_PRIVATE_KEY = smSettings.PrivateKey;
            }
            // The cache life span is replaced only while it is still Auto or null.
            if (CACHE_ITEM_LIFE_SPAN == null || CACHE_ITEM_LIFE_SPAN.equals(SMClearCache.Auto)) {
                CACHE_ITEM_LIFE_SPAN = smSettings.ClearCacheIntervalValue;
            }
            // A null refresh type in the settings keeps the current value, None by default. A
            // non-null one is also what activates in-app content further down.
            if (smSettings.InAppMessageRefreshType != null) {
                IN_APP_MESSAGES_REFRESH_TYPE = smSettings.InAppMessageRefreshType;
            }
            if (smSettings.InAppContentRefreshType != null) {
                IN_APP_CONTENT_REFRESH_TYPE = smSettings.InAppContentRefreshType;
            }
            // These values are taken from the settings on every start, unlike the credentials
            // above.
            loadCacheAsynchronously = smSettings.LoadCacheAsynchronously;
            REMOTE_MESSAGE_DISPLAY_TYPE = smSettings.RemoteMessageDisplayType;
            doNotFetchTheToken = smSettings.DoNotFetchTheToken;
            doNotListenToThePush = smSettings.DoNotListenToThePush;
            enableNotifications = smSettings.EnableNotifications;
            addInAppMessageFromPushToInAppMessageList = smSettings.AddInAppMessageFromPushToInAppMessageList;
            webViewNavigationOverride = smSettings.WebViewNavigationOverride;
            notificationChannelId = smSettings.NotificationChannelId;
            notificationChannelName = smSettings.NotificationChannelName;
            notificationChannelDescription = smSettings.NotificationChannelDescription;
            frameworkType = smSettings.FrameworkType;

            // With start(SMSettings) the application must already have been given through
            // setApplication. In that case no lifecycle callbacks are registered.
            if (application != null) {
                this.application = application;
                application.registerActivityLifecycleCallbacks(getApplicationStateHandler());
            }

            // check that everything is set correctly
            if (!isCorrectlyStarted()) {
                SMLog.d(TAG, "Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.");
            } else {
                // correctlyStarted is set to false only by the catch below. A failed check here
                // logs but leaves an earlier true in place.
                correctlyStarted = true;
                SMLog.i(TAG, "Marigold Engage Mobile SDK started correctly.");
            }

            if (correctlyStarted) {
                // useHMS must be known before the token fetch below chooses its provider.
                isEmulator = getDeviceManager().isEmulator(this.application);
                useHMS = shouldUseHms(this.application);
                //saving user agent
                setUserAgent();

                WebServiceManager webServiceManager = getWebServiceManager();

                // get old GCM token if it's there
                StorageManager sm = getStorageManager();
                googleToken = sm.read(this.application, PROPERTY_REG_ID);
                // The "sent" marker is written only by afterFirstSetInfo, once a device id has
                // been received.
                firstSetInfoSent = sm.read(this.application, FIRST_SET_INFO_STATUS).equals(STATUS_SENT);
                // The lambda below uses this local, so the retry uses the application given at
                // this start.
                Application app = this.application;
                // In the asynchronous path the retry runs only after the event cache has loaded,
                // so stored events are present when it runs. The notification cache loads without
                // a callback.
                if (loadCacheAsynchronously) {
                    getCacheManager().asyncLoadEventCache(this.application, result -> {
                        SMLog.i(TAG, "...starting SDK => will check and retry sending events");
                        webServiceManager.retry(app);
                    });
                    getCacheManager().asyncLoadNotificationCache(this.application, null);
                } else {
                    getCacheManager().loadCache(this.application);
                    // retrieve events stored in cache
                    SMLog.i(TAG, "...starting SDK => will check and retry sending events");
                    webServiceManager.retry(this.application);
                }

                // check and store in-app messages status
                String value = sm.read(this.application, PROPERTY_IN_APP_MESSAGE_ENABLED);
                // A stored "true" wins over the settings, and the stored refresh type name is
                // parsed back. valueOf throws on a missing or unknown name. The catch then falls
                // back to the settings value and rewrites the stored name.
                if (value.equals("true")) {
                    inAppMessagesActivated = true;

                    try {
                        IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.valueOf(sm.read(this.application, PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE));
                    } catch (Exception ex) {
                        IN_APP_MESSAGES_REFRESH_TYPE = smSettings.InAppMessageRefreshType;
                        sm.write(this.application, PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, IN_APP_MESSAGES_REFRESH_TYPE.toString());
                    }
                } else if (value.equals("")) {
                    if (smSettings.InAppMessageRefreshType != null) {
                        inAppMessagesActivated = true;

                        IN_APP_MESSAGES_REFRESH_TYPE = smSettings.InAppMessageRefreshType;
                        sm.write(this.application, PROPERTY_IN_APP_MESSAGE_ENABLED, "true");
                        sm.write(this.application, PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, IN_APP_MESSAGES_REFRESH_TYPE.toString());
                    }
                }

                // In-app content has no stored flag; its activation follows the settings on each
                // start.
                if (smSettings.InAppContentRefreshType != null) {
                    inAppContentActivated = true;
                }

                HashMap<String, String> updatedInfos = checkStoredInfos(getInfoCurrentValues());
                // FIRST_LAUNCH is always "false" in the current values, so on a device with
                // nothing stored it differs and the map is never empty on the first run. The
                // changed values are stored before the SetInfo is queued. The next start compares
                // against them whether or not the send succeeded.
                if (updatedInfos.size() > 0 || !firstSetInfoSent) {
                    storeNewInfos(updatedInfos);
                    SMLog.i(TAG, "Sending setInfo...");
                    // the first SetInfo also retrieves the device id
                    if (firstSetInfoSent) {
                        // if there is just one update: the notification changed
                        if (updatedInfos.size() == 1 && updatedInfos.containsKey(PROPERTY_NOTIFICATION_ALLOWED_BY_OS)) {
                            // only send the setInfo if notifications are enabled
                            if (sm.read(this.application, PROPERTY_NOTIFICATION_ENABLED).equals("true")) {
                                webServiceManager.sendEvent(this.application, new SMEventSetInfo());
                            }
                        } else {
                            webServiceManager.sendEvent(this.application, new SMEventSetInfo());
                        }
                    } else {
                        executeFirstSetInfo(null);
                    }
                } else {
                    SMLog.i(TAG, "Infos did not change, setInfo not sent.");
                    SMLog.i(TAG, "Currently stored token is: " + sm.read(this.application, PROPERTY_REG_ID));
                }

                if (useHMS) {
                    fetchHMSToken(this.application);
                } else {
                    fetchFCMToken(this.application);
                }

                // The channels are created on every start that passes the checks.
                getSMNotificationManager().createDefaultNotificationChannel(this.application);
                getSMNotificationManager().createSilentNotificationChannel();
            }
        } catch (Exception e) {
            correctlyStarted = false;
            SMLog.e(TAG, "Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.", e);
        }
    }

    /**
     * The keys double as storage keys for the change check. With SDC, language, app version and
     * in-app flags are reported; without it, the country. Switching modes brings in keys whose
     * stored value is still unset, and these count as changed.
     */
    private HashMap<String, String> getInfoCurrentValues() {
        HashMap<String, String> newInfos = new HashMap<>();
        newInfos.put(FIRST_LAUNCH, "false");
        newInfos.put(PROPERTY_LOCATION_PERMISSION, getPermissionManager().hasPermissions(application, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}) ? "true" : "false");
        newInfos.put(PROPERTY_NOTIFICATION_ALLOWED_BY_OS, getDeviceManager().areNotificationsAllowedByOS(application) ? "true" : "false");
        newInfos.put(SDK_VERSION, getSDKVersion());
        newInfos.put(SYSTEM_VERSION, getSystemVersion());
        // getDisplayName(Locale) gives the long standard-time name, so a daylight-saving switch
        // alone does not change the stored value.
        newInfos.put(TIME_ZONE, getTimeZone().getDisplayName(Locale.ENGLISH));

        if (useSDC) {
            newInfos.put("language", getDeviceManager().getLanguage(application));
            newInfos.put("app_version", getDeviceManager().getAppVersionName(application));
            newInfos.put("iac_enabled", String.valueOf(inAppContentActivated));
            newInfos.put("iam_enabled", String.valueOf(inAppMessagesActivated));
        } else {
            newInfos.put(COUNTRY, getDeviceManager().getCountry(application));
        }

        return newInfos;
    }

    /**
     * HMS is chosen only when it is available and Google Play Services is not. A device with both
     * uses FCM. Any result code other than disabled, missing or invalid counts as available,
     * including codes that ask for an update. NoClassDefFoundError is caught because either
     * library may be absent from the app; an absent library counts as unavailable.
     */
    boolean shouldUseHms(Context context) {
        boolean hasHMS;
        boolean hasGMS;
        try {
            HuaweiApiAvailability availability = getHuaweiApiAvailability();
            int code = availability.isHuaweiMobileServicesAvailable(context);
            hasHMS = !Arrays.asList(ConnectionResult.SERVICE_DISABLED, ConnectionResult.SERVICE_MISSING, ConnectionResult.SERVICE_INVALID).contains(code);
        } catch (NoClassDefFoundError | Exception e) {
            SMLog.d(TAG, "Huawei HMS not available");
            hasHMS = false;
        }

        try {
            GoogleApiAvailability googleApiAvailability = getGoogleApiAvailability();
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
            hasGMS = !Arrays.asList(ConnectionResult.SERVICE_DISABLED, ConnectionResult.SERVICE_MISSING, ConnectionResult.SERVICE_INVALID).contains(resultCode);
        } catch (NoClassDefFoundError | Exception e) {
            SMLog.e(TAG, "Google Play Services not available", e);

            hasGMS = false;
        }

        return hasHMS && !hasGMS;
    }

    /**
     * Every check runs, so each missing item is logged, not just the first. Either the API key or
     * the legacy private key is enough.
     */
    boolean isCorrectlyStarted() {
        boolean correctlyStarted = true;
        if (this.application == null) {
            SMLog.d(TAG, "The instance of Application is missing, the Marigold Engage Mobile SDK will not start correctly");
            correctlyStarted = false;
        }
        if (WEB_SERVICE_URL == null || WEB_SERVICE_URL.equals("")) {
            SMLog.d(TAG, "The web service URL is missing, the Marigold Engage Mobile SDK will not start correctly");
            correctlyStarted = false;
        }
        if (APP_ID == null || APP_ID.equals("")) {
            SMLog.d(TAG, "The client id is missing, the Marigold Engage Mobile SDK will not start correctly");
            correctlyStarted = false;
        }
        if ((SECURITY_PRIVATE_KEY == null || SECURITY_PRIVATE_KEY.equals("")) && (SECURITY_API_KEY == null || SECURITY_API_KEY.equals(""))) {
            SMLog.d(TAG, "The API key and the legacy private key are both missing, you need one of them. The Marigold Engage Mobile SDK will not start correctly");
            correctlyStarted = false;
        }

        return correctlyStarted;
    }

    /**
     * JELLY_BEAN_MR2 is API 18, so userAgent is filled only below it and stays null on newer
     * versions.
     */
    void setUserAgent() {
        int androidVersion = getDeviceManager().getAndroidVersion();
        if (androidVersion < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            userAgent = new WebView(this.application).getSettings().getUserAgentString();
        }
    }

    /**
     * Returns only the entries whose current value differs from the stored one. Example: stored
     * time zone "Central European Time", current "Eastern Standard Time", all else equal: a map
     * with that single key.
     */
    HashMap<String, String> checkStoredInfos(HashMap<String, String> currentInfos) {

        HashMap<String, String> updatedInfos = new HashMap<>();
        StorageManager sm = getStorageManager();

        for (Map.Entry<String, String> entry : currentInfos.entrySet()) {
            String storedValue = sm.read(this.application, entry.getKey());
            if (!entry.getValue().equals(storedValue)) {
                updatedInfos.put(entry.getKey(), entry.getValue());
            }
        }

        return updatedInfos;
    }

    /**
     * Writes each changed key under its own name, so the next checkStoredInfos compares against
     * these values.
     */
    void storeNewInfos(HashMap<String, String> updatedInfos) {
        StorageManager sm = getStorageManager();

        for (Map.Entry<String, String> item : updatedInfos.entrySet()) {
            sm.write(this.application, item.getKey(), item.getValue());
        }
    }

    void executeFirstSetInfo(SMCallback callback) {
        SMLog.d(TAG, "Sending first SetInfo...");
        // The caller's callback gets "" on success, not the server response. afterFirstSetInfo
        // runs first. It still gets onSuccess when no device id could be read from the response.
        getWebServiceManager().sendEvent(application, new SMEventSetInfo(new SMCallback() {
            @Override
            public void onSuccess(String result) {
                afterFirstSetInfo(result);
                if (callback != null) {
                    callback.onSuccess("");
                }
            }

            @Override
            public void onError(int code, Exception ex) {
                if (callback != null) {
                    callback.onError(code, ex);
                }
            }
        }, true));
    }

    void afterFirstSetInfo(String data) {
        StorageManager sm = getStorageManager();
        String returnedUniqueID = getDeviceIdFromJson(data);
        // An empty id means parsing failed or the key was absent. In that case nothing is stored
        // and firstSetInfoSent stays false, so the next start sends a first SetInfo again.
        if (!returnedUniqueID.equals("")) {
            firstSetInfoSent = true;
            sm.write(this.application, PROPERTY_UNIQUE_ID, returnedUniqueID);
            sm.write(this.application, FIRST_SET_INFO_STATUS, STATUS_SENT);

            // The device id is stored before retrying events and fetching in-app data. postValue
            // can be called from any thread; observers get the id on the main thread.
            getObserverManager().getDeviceIdLiveData().postValue(returnedUniqueID);

            // Now we retry to send the events that may have been stored in cache AND fetch the In-App Messages/Contents
            WebServiceManager wsm = getWebServiceManager();
            wsm.retry(this.application);
            getInAppContentManager().fetchNewContent(application);
            getInAppMessageManager().fetchNewMessages(application);
        }
    }

    String getDeviceIdFromJson(String result) {
        String id = "";
        try {
            JSONObject res = new JSONObject(result);
            // The response key depends on the mode: "device_id" with SDC, "Id" without. Example:
            // {"device_id":"abc"} gives "abc" with SDC, and "" without it.
            id = res.getString(useSDC ? "device_id" : "Id");
        } catch (Exception e) {
            SMLog.e(TAG, "Error while parsing the json returned by the SetInfo", e);
        }
        return id;
    }

    void fetchDecryptionKey(SMCallback callback) {
        WebServiceManager wsm = getWebServiceManager();
        wsm.getSecurityKey(application, new SMCallback() {
            @Override
            public void onSuccess(String result) {
                // The key is stored in SECURITY_DECRYPTION_KEY before the callback runs. When the
                // response cannot be parsed it becomes "", and onSuccess is still called with "".
                // The callback must not be null.
                SECURITY_DECRYPTION_KEY = getDecryptionKeyFromJson(result);
                callback.onSuccess(SECURITY_DECRYPTION_KEY);
            }

            @Override
            public void onError(int code, Exception ex) {
                SMLog.e(TAG, "Could not retrieve the security key", ex);
                callback.onError(code, ex);
            }
        });
    }

    String getDecryptionKeyFromJson(String result) {
        String key = "";
        try {
            JSONObject res = new JSONObject(result);
            key = res.getString("EncryptionKey");
        } catch (Exception e) {
            SMLog.e(TAG, "Error while parsing the json containing the security key", e);
        }

        return key;
    }

    /**
     * NoClassDefFoundError here means the Firebase classes are missing or too old; the token is
     * then not fetched. With doNotFetchTheToken the app supplies the token through
     * setFirebaseToken.
     */
    void fetchFCMToken(Context context) {
        if (!doNotFetchTheToken) {
            // retrieving token
            Task<String> task = null;
            try {
                task = getFirebaseMessaging().getToken();
            } catch (NoClassDefFoundError e) {
                SMLog.d(TAG, "Cannot retrieve token using FirebaseMessaging.getInstance().getToken(), Firebase dependency probably too old or missing");
            }

            if (task != null) {
                try {
                    SMLog.i(TAG, "Fetching Firebase token...");
                    // The listener runs later, after start has returned. A failed task or a null
                    // token stores nothing.
                    task.addOnCompleteListener(completedTask -> {
                        if (!completedTask.isSuccessful()) {
                            SMLog.e(TAG, "Token not retrieved", completedTask.getException());
                            return;
                        }

                        String token = completedTask.getResult();
                        if (token != null) {
                            getRegistrationManager().storeRegistrationId(context, token);
                        } else {
                            SMLog.d(TAG, "Result of token fetch is null");
                        }
                    });
                } catch (Exception e) {
                    SMLog.d(TAG, "Cannot retrieve token using Firebase");
                }
            }
        }
    }

    /**
     * getToken returns the token directly, so it waits for the result. The fetch therefore runs on
     * a new thread, one per call. A null or empty token is not stored.
     */
    void fetchHMSToken(Context context) {
        if (!doNotFetchTheToken) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        SMLog.i(TAG, "Fetching Huawei token...");
                        AGConnectOptionsBuilder builder = getAGConnectOptionsBuilder();
                        AGConnectOptions options = builder.build(context);
                        // The app id comes from the AGConnect options read by
                        // builder.build(context).
                        String appId = options.getString("client/app_id");
                        HmsInstanceId hmsInstanceId = getHmsInstanceId(context);
                        String token = hmsInstanceId.getToken(appId, "HCM"); //HCM: Huawei Cloud Messaging
                        SMLog.i(TAG, "Huawei token:" + token);

                        if (token != null && !token.equals("")) {
                            getRegistrationManager().storeRegistrationId(context, token);
                        } else {
                            SMLog.d(TAG, "Result of Huawei token fetch is empty");
                        }
                    } catch (NoClassDefFoundError e) {
                        SMLog.e(TAG, "Huawei token retrieval failed, a dependency might be missing", e);
                    } catch (NullPointerException e) {
                        SMLog.e(TAG, "Huawei token retrieval failed, this can happen when \"apply plugin: 'com.huawei.agconnect'\" is missing from the app gradle file", e);
                    } catch (ApiException e) {
                        SMLog.e(TAG, "Huawei token retrieval failed, this can happen when you are not connected in AppGallery on the device you are using", e);
                    } catch (Exception e) {
                        SMLog.e(TAG, "Huawei token retrieval failed", e);
                    }
                }
            }.start();
        }
    }

    /**
     * Reloads the settings. If the client id or one of the keys changed, the cached data is deleted
     * and a first SetInfo is sent again.
     *
     * @param smSettings the parameters needed in order to start the SDK
     * @param callback   callback with server response of the SetInfo (sent only if the client id or one of the keys changed)
     */
    public void reload(SMSettings smSettings, SMCallback callback) {

        SMLog.i(TAG, "Reloading...");

        try {
            // check if the credentials changed
            boolean shouldResendSetInfo = false;
            // A change in the client id or in either key counts as new credentials. In that case
            // the custom event values, the device id and the cached events from the old
            // credentials are dropped before the new values are applied.
            if (!APP_ID.equals(smSettings.ClientId) || !SECURITY_PRIVATE_KEY.equals(smSettings.PrivateKey) || !SECURITY_API_KEY.equals(smSettings.ApiKey)) {
                shouldResendSetInfo = true;
            }

            StorageManager sm = getStorageManager();
            if (shouldResendSetInfo) {
                // clear event parameters
                SharedPreferences mPrefs = application.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.clear();
                editor.apply();
                // reset device id
                sm.write(this.application, PROPERTY_UNIQUE_ID, "");
                firstSetInfoSent = false;
                sm.write(this.application, FIRST_SET_INFO_STATUS, "");

                // clear the cache so the new appid does not take the datas of the older.
                getCacheManager().clearEventsCache(application);
            }

            if (smSettings.WebServiceUrl.lastIndexOf("/") == smSettings.WebServiceUrl.length() - 1) {
                WEB_SERVICE_URL = smSettings.WebServiceUrl.substring(0, smSettings.WebServiceUrl.length() - 1);
            } else {
                WEB_SERVICE_URL = smSettings.WebServiceUrl;
            }

            // Unlike start, reload overwrites every value, including with null refresh types.
            // enableNotifications, webViewNavigationOverride and frameworkType keep the values
            // from start.
            APP_ID = smSettings.ClientId;
            SECURITY_API_KEY = smSettings.ApiKey;
            SECURITY_PRIVATE_KEY = smSettings.PrivateKey;
            CACHE_ITEM_LIFE_SPAN = smSettings.ClearCacheIntervalValue;
            REMOTE_MESSAGE_DISPLAY_TYPE = smSettings.RemoteMessageDisplayType;
            IN_APP_MESSAGES_REFRESH_TYPE = smSettings.InAppMessageRefreshType;
            IN_APP_CONTENT_REFRESH_TYPE = smSettings.InAppContentRefreshType;
            loadCacheAsynchronously = smSettings.LoadCacheAsynchronously;
            doNotFetchTheToken = smSettings.DoNotFetchTheToken;
            doNotListenToThePush = smSettings.DoNotListenToThePush;
            addInAppMessageFromPushToInAppMessageList = smSettings.AddInAppMessageFromPushToInAppMessageList;
            notificationChannelId = smSettings.NotificationChannelId;
            notificationChannelName = smSettings.NotificationChannelName;
            notificationChannelDescription = smSettings.NotificationChannelDescription;
            // useSDC is recomputed on every reload. start sets it only when it assigns the API
            // key.
            useSDC = SECURITY_API_KEY != null && !SECURITY_API_KEY.equals("");

            // check that everything is set correctly
            if (!isCorrectlyStarted()) {
                SMLog.d(TAG, "Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.");
            } else {
                correctlyStarted = true;
                SMLog.i(TAG, "Marigold Engage Mobile SDK started correctly.");

                // check and store in-app messages status
                if (shouldResendSetInfo) {
                    if (IN_APP_MESSAGES_REFRESH_TYPE != null) {
                        inAppMessagesActivated = true;
                        sm.write(this.application, PROPERTY_IN_APP_MESSAGE_ENABLED, "true");
                        sm.write(this.application, PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, smSettings.InAppMessageRefreshType.toString());
                    } else {
                        inAppMessagesActivated = false;
                        sm.write(this.application, PROPERTY_IN_APP_MESSAGE_ENABLED, "false");
                    }

                    // The callback is only ever invoked on this path. When the credentials are
                    // unchanged it is never called.
                    executeFirstSetInfo(callback);
                }

                // recreating the notification channels
                getSMNotificationManager().createDefaultNotificationChannel(application);
            }
        } catch (Exception e) {
            correctlyStarted = false;
            SMLog.e(TAG, "Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.", e);
        }
    }

    /**
     * @return the deviceId as a string value; "" if device id is not fetched yet
     */
    public String getDeviceId() {
        String deviceId = "";
        try {
            StorageManager sm = getStorageManager();
            deviceId = sm.read(this.application, PROPERTY_UNIQUE_ID);
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while retrieving the stored device id", ex);
        }
        return deviceId;
    }

    /**
     * @return the token as a string value; "" if token is not fetched yet
     */
    public String getGCMToken() {
        String token = "";
        try {
            StorageManager sm = getStorageManager();
            token = sm.read(this.application, PROPERTY_REG_ID);
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while retrieving the stored GCM token", ex);
        }
        return token;
    }

    /**
     * When an other library is fetching the Firebase token, this method allows to give it to the SDK.
     *
     * @param token Firebase token
     */
    public void setFirebaseToken(String token) {
        try {
            getRegistrationManager().storeRegistrationId(this.application, token);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occured while seeting the token", e);
        }
    }

    /**
     * Checks if the activity was launched via a notification.
     * If yes, displays the notification message.
     *
     * @param intent  an intent
     * @param context the context of the the activity
     */
    public void checkAndDisplayMessage(Intent intent, Context context) {
        checkAndDisplayMessage(intent, context, null);
    }

    /**
     * For in-app messages, allows you to override the default in-app message display.
     *
     * @param intent      an intent
     * @param context     the context of the the activity
     * @param inAppMessageDisplay allows you to override the default in-app message display of the SDK
     */
    public void checkAndDisplayMessage(Intent intent, Context context, SMInAppMessageDisplay inAppMessageDisplay) {
        String notificationIdString = intent.getStringExtra("NotificationId");
        if (notificationIdString != null && !notificationIdString.equals("")) {

            // ignore message if activity launched from a recent history
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
                // cancelling the notification that got triggered
                NotificationManagerCompat nm = getNotificationManager();
                // The value of the NotificationId extra is used as the tag, with id 0. Only a
                // notification posted with that exact tag and id 0 is removed.
                nm.cancel(notificationIdString, 0);

                Bundle extras = intent.getExtras();
                try {
                    if (extras != null) {
                        NotificationMessage message = getNotificationMessage(extras);
                        String buttonId = extras.getString("buttonId", "");
                        boolean displayed = false;

                        /*
                         * we don't want to display an in-app message when user clicks a button (example: opening a url in internal webview)
                         */
                        if (extras.getBoolean("DisplayMessage") && buttonId.equals("")) {
                            SMInAppMessage inAppMessage = new SMInAppMessage(message);
                            boolean display = true;
                            if (inAppMessageDisplay != null) {
                                SMLog.i(TAG, "In-app message given to the app");
                                display = inAppMessageDisplay.onBeforeDisplay(inAppMessage);
                                if (!display) {
                                    SMLog.i(TAG, "In-app message not displayed by the SDK because onBeforeDisplay returned false");
                                }
                            }
                            if (display) {
                                SMLog.i(TAG, "In-app message displayed by the SDK");
                                NotificationMessageDisplayer displayer = getNotificationMessageDisplayer();
                                displayer.displayMessage((Activity) context, message);
                                displayed = true;
                            }
                        }

                        // When the SDK has displayed the message, no PushOpened event is sent from
                        // here.
                        if (!displayed) {
                            // sending push opened
                            SMEvent event = new SMEventPushOpened(message.id, message.logicalType, message.data);
                            WebServiceManager wsm = getWebServiceManager();
                            wsm.sendEvent(this.application, event);
                        }

                        // Only the first button whose id matches is handled. A deeplink button
                        // only reports the click. Other actions are run by ButtonFactory.
                        if (!buttonId.equals("") && message.notificationButtons != null) {
                            for (SMNotificationButton button : message.notificationButtons) {
                                if (button.id.equals(buttonId)) {
                                    if (button.action == SMLinkAction.deeplink) {
                                        SMEvent event = new SMEventButtonClick(buttonId, button.label, message.id, BaseMessage.LogicalType.push, message.data, button.data);
                                        WebServiceManager wsm = getWebServiceManager();
                                        wsm.sendEvent(this.application, event);
                                    } else {
                                        ButtonFactory buttonFactory = getButtonFactory();
                                        buttonFactory.onButtonClick(context, button, message);
                                    }
                                    break;
                                }
                            }
                        } else if (message.mainAction != null && message.mainAction.action != SMLinkAction.deeplink) {
                            ButtonFactory buttonFactory = getButtonFactory();
                            buttonFactory.onButtonClick(context, message.mainAction, message);
                        } else if (message.mainAction != null) {
                            SMEvent event = new SMEventButtonClick("", "", message.id, BaseMessage.LogicalType.push, message.data, null);
                            WebServiceManager wsm = getWebServiceManager();
                            wsm.sendEvent(this.application, event);
                        }
                    }

                    // Clearing the extras means a later call with this same intent finds no
                    // NotificationId and does nothing, so the message is not shown or reported
                    // twice. This only happens when nothing above threw; after an exception the
                    // extras stay.
                    intent.replaceExtras((Bundle) null);
                } catch (Exception ex) {
                    SMLog.e(TAG, "An error occurred while trying to display a message", ex);
                }
            }
        }
    }

    /**
     * Enable notifications.
     */
    public void enableNotifications() {
        try {
            if (correctlyStarted) {
                String notificationEnabled = getStorageManager().read(this.application, PROPERTY_NOTIFICATION_ENABLED);
                String storedNotificationsAllowedInOs = getStorageManager().read(this.application, PROPERTY_NOTIFICATION_ALLOWED_BY_OS);
                String notificationsAllowedInOs = String.valueOf(getDeviceManager().areNotificationsAllowedByOS(application));

                // The SetInfo is re-sent when the user flag is not "true" or the OS permission
                // differs from the stored one. Calling this after the user grants the OS
                // permission therefore reports it, even when notifications were already enabled.
                if (!notificationEnabled.equals("true") || !storedNotificationsAllowedInOs.equals(notificationsAllowedInOs)) {
                    SMLog.i(TAG, "Enabling notifications...");
                    getStorageManager().write(this.application, PROPERTY_NOTIFICATION_ENABLED, "true");
                    getStorageManager().write(this.application, PROPERTY_NOTIFICATION_ALLOWED_BY_OS, notificationsAllowedInOs);
                    getWebServiceManager().sendEvent(this.application, new SMEventSetInfo());
                } else {
                    SMLog.i(TAG, "Notifications already enabled.");
                }
            } else {
                SMLog.d(TAG, "Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.");
            }
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while enabling the notifications", ex);
        }
    }

    /**
     * Disable notifications.
     */
    public void disableNotifications() {
        // Unlike enableNotifications, this does not require a correct start.
        try {
            String notificationEnabled = getStorageManager().read(this.application, PROPERTY_NOTIFICATION_ENABLED);

            if (notificationEnabled.equals("true")) {
                SMLog.i(TAG, "Disabling notifications...");
                getStorageManager().write(this.application, PROPERTY_NOTIFICATION_ENABLED, "false");
                getWebServiceManager().sendEvent(this.application, new SMEventSetInfo());
            } else {
                SMLog.i(TAG, "Notifications already disabled.");
            }
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while disabling the notifications", ex);
        }
    }

    /**
     * Verify if device notifications are enabled from the application point of view
     *
     * @return true if notifications are enabled
     */
    public boolean areNotificationEnabled() {
        boolean enabled = false;
        try {
            String notificationEnabled = getStorageManager().read(this.application, PROPERTY_NOTIFICATION_ENABLED);
            enabled = notificationEnabled.equals("true");
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while retrieving the notifications status", ex);
        }
        return enabled;
    }

    /**
     * Verify if device notifications are enabled from the OS point of view
     *
     * @return true if notifications are enabled
     */
    public boolean areNotificationsAllowedByOS() {
        boolean enabled = false;
        try {
            enabled = getDeviceManager().areNotificationsAllowedByOS(application);
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while retrieving the notifications status", ex);
        }
        return enabled;
    }

    /**
     * As of Android 13 (API Level 33), apps must ask for the runtime permission POST_NOTIFICATIONS to enable the notifications.
     * The permission has to be declared in the AndroidManifest.xml in addition to being requested at runtime:
     * <pre>{@code
     * <manifest ... >
     *     <uses-permission android:name="android.permission.POST_NOTIFICATIONS" />
     * </manifest>
     * }</pre>
     *
     * @return true if permission granted or false otherwise (when Android SDK < 33, always returns true)
     */
    public boolean isPostNotificationPermissionGranted() {
        try {
            boolean granted = true;
            int androidVersion = getDeviceManager().getAndroidVersion();
            // S_V2 is API 32, so the check applies from API 33 on. On error the permission is
            // reported as granted.
            if (androidVersion > Build.VERSION_CODES.S_V2) {
                granted = getPermissionManager().hasPermissions(application, new String[]{Manifest.permission.POST_NOTIFICATIONS});
            }
            return granted;
        } catch (Exception e) {
            SMLog.e(TAG, "Error while checking the post notification permission", e);
            return true;
        }
    }

    /**
     * Asks for the POST_NOTIFICATIONS runtime permission introduced in Android 13 (API Level 33).
     * With Android SDK < 33, nothing is done.
     * The permission has to be declared in the AndroidManifest.xml in addition to being requested at runtime:
     * <pre>{@code
     * <manifest ... >
     *     <uses-permission android:name="android.permission.POST_NOTIFICATIONS" />
     * </manifest>
     * }</pre>
     *
     * @param activity    the current activity
     * @param requestCode the request code
     */
    public void requestPostNotificationPermission(Activity activity, int requestCode) {
        try {
            int androidVersion = getDeviceManager().getAndroidVersion();
            // Below API 33 nothing is requested and no result callback follows.
            if (androidVersion > Build.VERSION_CODES.S_V2) {
                getPermissionManager().requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
            }
        } catch (Exception e) {
            SMLog.e(TAG, "Error while requesting the post notification permission", e);
        }
    }

    /**
     * Check if it's needed to explain to the user that the permission POST_NOTIFICATIONS is required.
     * You can do that when the permission doesn't have the androidx.core.content.PermissionChecker.PERMISSION_GRANTED value.
     *
     * @param activity the current activity
     * @return true if explanation required or false otherwise
     */
    public boolean isExplanationNeededForPostNotificationPermission(Activity activity) {
        try {
            int androidVersion = getDeviceManager().getAndroidVersion();
            if (androidVersion > Build.VERSION_CODES.S_V2) {
                return getPermissionManager().isExplanationNeeded(activity, Manifest.permission.POST_NOTIFICATIONS);
            }
            return false;
        } catch (Exception e) {
            SMLog.e(TAG, "Error while checking if an explanation is needed before requesting the notification permission", e);
            return false;
        }
    }

    /**
     * @return a bitmap as the large icon or null if no large icon set
     */
    public Bitmap getNotificationLargeIcon() {
        Bitmap bitmap;
        try {
            Resources resources = this.application.getResources();
            // The large icon resource is 0 until setNotificationLargeIcon is called. Any exception
            // while decoding gives null.
            bitmap = BitmapFactory.decodeResource(resources, this.notificationLargeIconResource);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while decoding the resource for the notification large icon", e);
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Get the last notification stored in the cache and displays it.
     * The cache has to be loaded for this to work.
     */
    public void displayLastReceivedNotification() {
        // Unlike the other cache readers, this one has no try, so exceptions reach the caller.
        Bundle bundle = getCacheManager().getLatestNotification();
        if (bundle != null) {
            NotificationMessage message = new NotificationMessage(bundle);
            getSMNotificationManager().displayNotification(this.application, message, bundle);
        } else {
            SMLog.i(TAG, "No notification to display");
        }
    }

    /**
     * @deprecated As of v4.1.0, replaced by {@link #displayLastReceivedNotificationContent(Activity)}
     */
    @Deprecated(forRemoval = true, since = "4.1.0")
    public void displayLastReceivedRemotePushNotification(Activity activity) {
        displayLastReceivedNotificationContent(activity);
    }

    /**
     * Get the last notification stored in the cache and displays its content.
     * The cache has to be loaded for this to work.
     *
     * @param activity the current activity
     */
    public void displayLastReceivedNotificationContent(Activity activity) {
        try {
            Bundle bundle = getCacheManager().getLatestNotification();
            if (bundle != null) {
                NotificationMessage message = new NotificationMessage(bundle);
                // Only messages of type ShowInApp are displayed. Nothing is logged when the cache
                // is empty.
                if (message.displayType == NotificationMessage.DisplayType.ShowInApp) {
                    getNotificationMessageDisplayer().displayMessage(activity, message);
                } else {
                    SMLog.i(TAG, "No content to display");
                }
            }
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while trying to display a message", ex);
        }
    }

    /**
     * Returns a map containing the id and the title of the latest cached notification or null if none is found.
     * The cache needs to be loaded.
     *
     * @return a map with the id and the title of the latest cached notification
     * @deprecated As of v4.1.0, instead of this method you may use the more flexible {@link #retrieveLastReceivedNotificationContent()}
     */
    @Deprecated(forRemoval = true, since = "4.1.0")
    public HashMap<String, String> getLastRemotePushNotification() {
        HashMap<String, String> map = null;
        try {
            Bundle bundle = getCacheManager().getLatestNotification();
            if (bundle != null) {
                NotificationMessage message = new NotificationMessage(bundle);
                map = new HashMap<>();
                map.put("id", message.id);
                map.put("title", message.notificationTitle);
            }
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while retrieving the latest notification", ex);
        }
        return map;
    }

    /**
     * Returns the notification message content of the latest cached notification.
     * The cache needs to be loaded.
     *
     * @return the latest notification message
     */
    public SMNotificationMessage retrieveLastReceivedNotificationContent() {
        SMNotificationMessage smMessage = null;
        Bundle bundle = getCacheManager().getLatestNotification();
        if (bundle != null) {
            try {
                smMessage = new SMNotificationMessage(bundle);
            } catch (Exception ex) {
                SMLog.e(TAG, "An error occurred while retrieving the latest notification message", ex);
            }
        }
        return smMessage;
    }

    /**
     * Display a Marigold Engage notification.
     * The method should be called only if you want to override the default behavior or you handle the notification display yourself.
     * There is no need of checking if the message comes from Marigold Engage, it is done internally.
     *
     * @param context      the current context
     * @param intentToTest the intent containing or not a Marigold Engage notification
     */
    public void displayNotification(Context context, Intent intentToTest) {
        try {
            PushManager pushManager = getPushManager();
            pushManager.treatPush(intentToTest, context);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occured while treating the push.", e);
        }
    }

    /**
     * Decodes the extras of the intent and prepares the notification message.
     *
     * @param intent                        the intent received with the message
     * @param notificationMessageRetrieved  the listener
     */
    public void retrieveNotificationMessage(Intent intent, OnSMNotificationMessageRetrieved notificationMessageRetrieved) {
        if (intent == null) {
            SMLog.e(TAG, "The intent cannot be null", new IllegalArgumentException("The intent cannot be null"));
            return;
        }

        if (notificationMessageRetrieved == null) {
            SMLog.e(TAG, "The notificationMessageRetrieved cannot be null", new IllegalArgumentException("The notificationMessageRetrieved cannot be null"));
            return;
        }

        try {
            Bundle extras = intent.getExtras();
            SMNotificationMessage message = extras != null ? new SMNotificationMessage(extras) : null;
            if (message == null || message.id == null || message.id.equals("")) {
                SMLog.d(TAG, "Not the payload of a Marigold Engage push, nothing is done.");
                return;
            }

            // The message is rebuilt from the same extras only after fetchDecryptionKey has stored
            // the key. The first instance is only used to decide this.
            if (message.needsDecryption) {
                SMLog.i(TAG, "The message needs decrypting");
                fetchDecryptionKey(new SMCallback() {
                    @Override
                    public void onSuccess(String result) {
                        SMNotificationMessage message = new SMNotificationMessage(extras);
                        notificationMessageRetrieved.onSuccess(message);
                    }

                    @Override
                    public void onError(int code, Exception exception) {
                        SMLog.e(TAG, "Error while retrieving the security key", exception);
                        notificationMessageRetrieved.onError(exception);
                    }
                });
            } else {
                // This call is inside the try. An exception thrown by the listener's onSuccess
                // therefore also reaches its onError.
                notificationMessageRetrieved.onSuccess(message);
            }
        } catch (Exception ex) {
            notificationMessageRetrieved.onError(ex);
        }
    }

    /**
     * Marks the push as 'received', you can do this when your app receives the push.
     *
     * @param notificationMessage the notificationMessage you have received
     */
    public void setNotificationMessageAsReceived(SMNotificationMessage notificationMessage) {
        if (notificationMessage == null) {
            SMLog.e(TAG, "notificationMessage cannot be null", new IllegalArgumentException("notificationMessage cannot be null"));
            return;
        }

        try {
            SMEvent event = new SMEventPushReceived(notificationMessage.id, notificationMessage.logicalType, notificationMessage.data);
            sendSMEvent(event);
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred when sending the pushReceived event", ex);
        }
    }

    /**
     * Marks the push as 'opened'.
     *
     * @param notificationMessage the notificationMessage you have seen
     */
    public void setNotificationMessageAsSeen(SMNotificationMessage notificationMessage) {
        if (notificationMessage == null) {
            SMLog.e(TAG, "notificationMessage cannot be null", new IllegalArgumentException("notificationMessage cannot be null"));
            return;
        }

        try {
            SMEvent event = new SMEventPushOpened(notificationMessage.id, notificationMessage.logicalType, notificationMessage.data);
            sendSMEvent(event);
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred when sending the pushReceived event", ex);
        }
    }

    /**
     * @param notificationMessage a notification message
     * @param notificationButton  a button from a notification message
     */
    public void setButtonAsClicked(SMNotificationMessage notificationMessage, SMNotificationButton notificationButton) {
        if (notificationMessage == null) {
            SMLog.e(TAG, "notificationMessage cannot be null", new IllegalArgumentException("notificationMessage cannot be null"));
            return;
        }

        if (notificationButton == null) {
            SMLog.e(TAG, "notificationButton cannot be null", new IllegalArgumentException("notificationButton cannot be null"));
            return;
        }

        try {
            SMEvent event = new SMEventButtonClick(notificationButton.id, notificationButton.label, notificationMessage.id, notificationMessage.logicalType, notificationMessage.data, notificationButton.data);
            sendSMEvent(event);
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred when sending the pushReceived event", ex);
        }
    }

    /**
     * Activate the receiving of In-App Messages and set the refresh type.
     * If the In-App Messages are already activated, no SetInfo is sent and refresh type is updated.
     * The SDK must be correctly started, otherwise nothing is done.
     * Note that it's possible to activate the in-app messages from the start() method {@link SMManager#start(SMSettings)} or {@link SMManager#start(SMSettings, Application)}.
     *
     * @param refreshType defines when the in-app messages will be refreshed
     */
    public void enableInAppMessages(SMInAppRefreshType refreshType) {
        try {
            if (correctlyStarted) {
                StorageManager sm = getStorageManager();
                String inAppMessageEnabled = sm.read(this.application, PROPERTY_IN_APP_MESSAGE_ENABLED);

                // The opt-out and SetInfo events go out only on the switch from not enabled. The
                // refresh type is stored and messages are fetched on every call. refreshType must
                // not be null.
                if (!inAppMessageEnabled.equals("true")) {
                    SMLog.i(TAG, "Enabling In-App messages..");
                    WebServiceManager wsm = getWebServiceManager();
                    sm.write(this.application, PROPERTY_IN_APP_MESSAGE_ENABLED, "true");
                    if (!useSDC) {
                        getWebServiceManager().sendEvent(this.application, new SMEventInAppOptOut());
                    }
                    wsm.sendEvent(this.application, new SMEventSetInfo());
                } else {
                    SMLog.i(TAG, "In-App messages already enabled.");
                }

                sm.write(this.application, PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, refreshType.toString());

                inAppMessagesActivated = true;
                IN_APP_MESSAGES_REFRESH_TYPE = refreshType;

                getInAppMessageManager().fetchNewMessages(this.application);
            } else {
                SMLog.d(TAG, "Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.");
            }
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while enabling the In App Messages", ex);
        }
    }

    /**
     * Verify if the In-App Messages are enabled
     *
     * @return true if enabled
     */
    public boolean areInAppMessagesEnabled() {
        boolean enabled = false;
        try {
            String inAppMessageEnabled = getStorageManager().read(this.application, PROPERTY_IN_APP_MESSAGE_ENABLED);
            enabled = inAppMessageEnabled.equals("true");
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while retrieving the In App Messages status", ex);
        }
        return enabled;
    }

    /**
     * Disable In-App Messages and send a SetInfo.
     * When not using SDC, an opt-out event is sent as well.
     */
    public void disableInAppMessages() {
        // Unlike enableInAppMessages, this does not require a correct start. The stored type
        // becomes "None", the same name SMInAppRefreshType.None parses back from in start.
        try {
            StorageManager sm = getStorageManager();
            WebServiceManager wsm = getWebServiceManager();
            String inAppMessageEnabled = sm.read(this.application, PROPERTY_IN_APP_MESSAGE_ENABLED);

            if (inAppMessageEnabled.equals("true")) {
                SMLog.i(TAG, "Disabling In-App messages...");
                sm.write(this.application, PROPERTY_IN_APP_MESSAGE_ENABLED, "false");
                sm.write(this.application, PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, "None");

                inAppMessagesActivated = false;
                IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.None;

                if (!useSDC) {
                    wsm.sendEvent(this.application, new SMEventInAppOptOut());
                }
                wsm.sendEvent(this.application, new SMEventSetInfo());
            } else {
                SMLog.i(TAG, "In-App messages already disabled.");
            }
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while disabling the In App Messages", ex);
        }
    }

    /**
     * @deprecated As of v4.1.0, replaced by {@link #displayInAppMessage(String, Activity)}
     */
    @Deprecated(forRemoval = true, since = "4.1.0")
    public void displayMessage(String messageId, Activity activity) {
        displayInAppMessage(messageId, activity);
    }

    /**
     * Displays a given in-app message.
     *
     * @param messageId the id of the in-app message
     * @param activity  the current activity
     */
    public void displayInAppMessage(String messageId, Activity activity) {
        try {
            getInAppMessageManager().displayMessageById(messageId, activity);
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while trying to display a message", ex);
        }
    }

    /**
     * Returns an async list of in-app messages that can be displayed.
     *
     * @param inAppReturn the listener
     */
    public void getInAppMessages(SMInAppMessageReturn inAppReturn) {
        try {
            InAppMessageManager inAppMessageManager = getInAppMessageManager();
            inAppMessageManager.getUsableMessages(this.application, messages -> {
                if (inAppReturn != null) {
                    // The list given by getUsableMessages must be an ArrayList for this cast. When
                    // the call throws, the listener receives null instead.
                    inAppReturn.onRetrieve((ArrayList<SMInAppMessage>) messages);
                }
            });
        } catch (Exception ex) {
            if (inAppReturn != null) {
                inAppReturn.onRetrieve(null);
            }
            SMLog.e(TAG, "An error occurred while retrieving the In App Messages", ex);
        }
    }

    /**
     * Marks the in-app message as seen so that it is not displayed again.
     *
     * @param message a message you want to mark as seen
     */
    public void setInAppMessageAsSeen(SMInAppMessage message) {
        try {
            // The guard keeps a message already marked as seen from sending another opened event.
            if (!message.seen) {
                InAppMessageManager inAppMessageManager = getInAppMessageManager();
                inAppMessageManager.markAsSeen(this.application, message);
                SMEvent event = getEventPushOpened(message.id, message.data);
                WebServiceManager wsm = getWebServiceManager();
                wsm.sendEvent(this.application, event);
            }
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while marking the In App message as seen", ex);
        }
    }

    /**
     * Marks the in-app message as unseen, next time you fetch the messages,
     * it can be fetched by the {@link #getInAppMessages(SMInAppMessageReturn)}.
     *
     * @param message a message you want to mark as unseen
     */
    public void setInAppMessageAsUnseen(SMInAppMessage message) {
        try {
            if (message.seen) {
                InAppMessageManager inAppMessageManager = getInAppMessageManager();
                inAppMessageManager.markAsUnseen(this.application, message);
            }
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while marking the In App message as unseen", ex);
        }
    }

    /**
     * Executes the configured button action of the in-app message.
     *
     * @param context       the current context
     * @param notifButton   a button from a in-app message
     * @param inAppMessage  a in-app message
     */
    public void executeButtonAction(Context context, SMNotificationButton notifButton, SMInAppMessage inAppMessage) {
        try {
            ButtonFactory buttonFactory = getButtonFactory();
            buttonFactory.onButtonClick(context, notifButton, inAppMessage);
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while executing the action of the button", ex);
        }
    }

    /**
     * Deletes an in-app message.
     *
     * @param messageId the id of the message
     */
    public void deleteInAppMessage(String messageId) {
        try {
            getInAppMessageManager().markAsDeleted(this.application, messageId);
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while deleting the In-App message", ex);
        }
    }

    /**
     * Delete in-app messages.
     *
     * @param messageIds the ids of the messages to delete
     */
    public void deleteInAppMessages(String[] messageIds) {
        try {
            getInAppMessageManager().markAsDeleted(this.application, messageIds);
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while deleting the In-App messages", ex);
        }
    }


    /**
     * Returns a list of in-app contents for the provided filters.
     *
     * @param placeholder the placeholder defined when the contents were created
     * @param position    the type of the contents
     * @param limit       the maximum of contents to return
     * @return the filtered in-app contents
     */
    public ArrayList<SMInAppContent> getInAppContents(String placeholder, SMContentType position, int limit) {
        ArrayList<SMInAppContent> inAppContents = null;
        try {
            InAppContentManager inAppContentManager = getInAppContentManager();
            inAppContents = inAppContentManager.getUsableContent(placeholder, position, limit);
        } catch (Exception ex) {
            // The synchronous variant returns an empty list on error, while the asynchronous one
            // below passes null.
            inAppContents = new ArrayList<>();
            SMLog.e(TAG, "An error occurred while retrieving and filtering the In App Contents", ex);
        }
        return inAppContents;
    }

    /**
     * Returns an async list of in-app contents for the provided filters.
     *
     * @param placeholder the placeholder defined when the contents were created
     * @param position    the type of the contents
     * @param limit       the maximum of contents to return
     * @param inAppReturn the listener
     */
    public void getInAppContents(String placeholder, SMContentType position, int limit, SMInAppContentReturn inAppReturn) {
        try {
            InAppContentManager inAppContentManager = getInAppContentManager();
            inAppContentManager.getUsableContent(this.application, placeholder, position, limit, contents -> {
                if (inAppReturn != null) {
                    inAppReturn.onRetrieve((ArrayList<SMInAppContent>) contents);
                }
            });
        } catch (Exception ex) {
            if (inAppReturn != null) {
                inAppReturn.onRetrieve(null);
            }
            SMLog.e(TAG, "An error occurred while retrieving and filtering the In App Contents", ex);
        }
    }

    /**
     * Marks the in-app content as seen
     *
     * @param inAppContent a content you want to mark as seen
     */
    public void setInAppContentAsSeen(SMInAppContent inAppContent) {
        try {
            // Only the first call for an unseen content sends the opened event, tagged with the
            // content's display mode.
            if (!inAppContent.seen) {
                InAppContentManager inAppContentManager = getInAppContentManager();
                inAppContentManager.markAsSeen(this.application, inAppContent);
                SMEvent event = getEventPushOpened(inAppContent.id, inAppContent.data, inAppContent.displayMode);
                WebServiceManager wsm = getWebServiceManager();
                wsm.sendEvent(this.application, event);
            }
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while marking the In App Content as seen", ex);
        }
    }

    /**
     * Executes the configured link action of the in-app content.
     *
     * @param context      the current context
     * @param inAppContent a in-app content
     * @param link         a link from a in-app content
     */
    public void executeLinkAction(Context context, SMLink link, SMInAppContent inAppContent) {
        try {
            ButtonFactory buttonFactory = getButtonFactory();
            buttonFactory.onButtonClick(context, link, inAppContent);
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while executing the action of the link", ex);
        }
    }

    /**
     * Creates and send an event to Marigold Engage
     *
     * @param sme an event you want to send
     */
    public void sendSMEvent(SMEvent sme) {
        try {
            //we compare the custom event params with the latest to send only the changed value otherwise nothing is sent.
            if (sme.Action == SMEventActionEnum.UserCustomEvent && !useSDC && sme.Data != null) {
                boolean shouldSend = false;
                SharedPreferences mPrefs = application.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPrefs.edit();
                for (Map.Entry<String, String> entry : sme.Data.entrySet()) {
                    if (!entry.getValue().equals(mPrefs.getString(entry.getKey(), ""))) {
                        shouldSend = true;
                        editor.putString(entry.getKey(), entry.getValue());
                    }
                }

                // The new values are saved before the event is handed to the sender. A later send
                // failure does not undo them, so the same values count as unchanged next time.
                if (shouldSend) {
                    editor.apply();
                } else {
                    SMLog.i(TAG, "No value changed since the last time they were sent so this custom event will not be sent");
                    return;
                }
            }

            // On the SDC path the event goes into the in-memory queue and the persistent events
            // cache before the service is started. On Android 8 and later, startService throws
            // IllegalStateException while the app is in the background. The catch below logs it,
            // and the event is still in the cache.
            if (useSDC) {
                getCacheManager().userEventQueue.add(sme);
                getCacheManager().addToEventsCache(application, sme);
                Intent openIntent = new Intent(application, SMUserEventService.class);
                application.startService(openIntent);
            } else {
                getWebServiceManager().sendEvent(this.application, sme);
            }
        } catch (Exception ex) {
            SMLog.e(TAG, "An error occurred while sending an event", ex);
        }
    }

    /**
     * @deprecated As of v4.0.0
     */
    @Deprecated(forRemoval = true, since = "4.0.0")
    public void sendDeviceInfos(SMDeviceInfos smDeviceInfos) {
        // Only used without SDC. A SetInfo is sent only when the external id differs from the
        // stored one.
        if (smDeviceInfos != null && !useSDC) {
            try {
                HashMap<String, String> infoValues = new HashMap<String, String>();
                infoValues.put(PROPERTY_EXTERNAL_ID, smDeviceInfos.ExternalId);

                // storing un/updated infos
                HashMap<String, String> updatedInfos = checkStoredInfos(infoValues);
                if (updatedInfos.size() > 0) {
                    storeNewInfos(updatedInfos);

                    // sending setInfo if some information has been modified
                    SMEvent event = new SMEventSetInfo();
                    WebServiceManager wsm = getWebServiceManager();
                    wsm.sendEvent(this.application, event);
                }
            } catch (Exception ex) {
                SMLog.e(TAG, "An error occurred while sending an event", ex);
            }
        }
    }

    void cleanUpEvents() {
        getCacheManager().clearEventsCache(application);
        // The flag is cleared after the cache is emptied. Sending is resumed with nothing left
        // from before.
        sendingStoppedDueTo5xx = false;
    }

    void cleanUpInAppMessages() {
        // The cache is emptied in memory first, so the save writes an empty cache.
        getCacheManager().inAppMessagesCache.clear();
        getCacheManager().saveInAppMessageCache(application);
    }

    /**
     * Returns the singleton instance of the SMManager.
     *
     * @return a SMManager instance
     */
    public static SMManager getInstance() {
        return INSTANCE;
    }

    /**
     * No longer does anything.
     */
    @Deprecated(forRemoval = true, since = "4.2.0")
    public void enableGeolocation() {
    }

    /**
     * @return always false
     */
    @Deprecated(forRemoval = true, since = "4.2.0")
    public boolean isGeolocationEnabled() {
        return false;
    }

    /**
     * No longer does anything.
     */
    @Deprecated(forRemoval = true, since = "4.2.0")
    public void disableGeolocation() {
    }

    public int getNotificationIconColor() {
        return notificationColorIconResource;
    }

    public int getNotificationSmallIcon() {
        return notificationSmallIconResource;
    }

    public SMRemoteMessageDisplayType getRemoteMessagesDisplayType() {
        return REMOTE_MESSAGE_DISPLAY_TYPE;
    }

    String getSDKVersion() {
        return SMManager.VERSION_LIB;
    }

    /**
     * Needed before start(SMSettings) when no application is passed there.
     */
    public void setApplication(Application application) {
        this.application = application;
    }

    public void setNotificationIconColor(int resId) {
        notificationColorIconResource = resId;
    }

    public void setNotificationLargeIcon(int resId) {
        notificationLargeIconResource = resId;
    }

    public void setNotificationSmallIcon(int resId) {
        notificationSmallIconResource = resId;
    }
}
