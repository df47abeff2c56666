/*
 * Sends SDK events and content requests to the platform's web service. sendEvent builds a payload
 * in one of two formats, chosen by SMManager.useSDC, and caches the event. It then converts the
 * payload to JSON with Gson and passes it to genericCall, which only fires a request when the
 * device is online and the first SetInfo has been sent or is this call. The response callbacks
 * keep the event cache in step: a success or a status below 500 removes the event, while a status
 * of 500 or more, or a call that never went out, marks it Failed. retry later resends the Failed
 * events. StorageManager and DeviceManager are created lazily and then shared by every method
 * here.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

@SuppressWarnings("ResultOfMethodCallIgnored")
class WebServiceManager {
    /**
     * Legacy endpoints each have their own path. SDC calls all use END_POINT_DEVICES_SDC and pick
     * the resource through a params suffix such as "/events", "/iam" or "/iac".
     */
    final String END_POINT_CONTENT = "/IAC";
    final String END_POINT_DEVICE_REGISTER = "/Devices/Register";
    final String END_POINT_DEVICES_SDC = "/api/mobile/v1/sdk/devices";
    final String END_POINT_DEVICES = "/Devices";
    final String END_POINT_EVENT = "/Events";
    final String END_POINT_MESSAGE = "/IAM";

    /**
     * JSON keys of the SDC device payload, filled in by buildSetInfoPayloadForSDC.
     */
    static final String SDC_DEVICE_IDENTITY = "identity";
    static final String SDC_SYSTEM_VERSION = "system_version";
    static final String SDC_OPERATING_SYSTEM = "operating_system";
    static final String SDC_PROVIDER = "provider";
    static final String SDC_APP_ID = "app_id";
    static final String SDC_PUSH_TOKEN = "push_token";
    static final String SDC_DEVICE_NAME = "name";
    static final String SDC_SDK_VERSION = "sdk_version";
    static final String SDC_LANGUAGE = "language";
    static final String SDC_TIMEZONE = "timezone";
    static final String SDC_PUSH_OPTIN = "push_optin";
    static final String SDC_IAM_ENABLED = "iam_enabled";
    static final String SDC_IAC_ENABLED = "iac_enabled";
    static final String SDC_APP_VERSION = "app_version";
    static final String SDC_FRAMEWORK_TYPE = "framework_type";

    /**
     * Created on the first call of getStorageManager or getDeviceManager and reused after that.
     */
    private StorageManager storageManager;
    private DeviceManager deviceManager;

    /**
     * Returns a new caller on every request, so no state is carried from one request to the next.
     */
    WebServiceCaller getWebServiceCaller() {
        return new WebServiceCaller();
    }

    StorageManager getStorageManager() {
        if(storageManager == null) {
            storageManager = new StorageManager();
        }
        return storageManager;
    }

    DeviceManager getDeviceManager() {
        if(deviceManager == null) {
            deviceManager = new DeviceManager();
        }
        return deviceManager;
    }

    TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Runs tasks on the main thread of the given context's app; retry uses it to start
     * SMUserEventService.
     */
    Executor getMainExecutor(Context context) {
        return ContextCompat.getMainExecutor(context);
    }

    /*
        Decides whether a call of the SDK can be made: only when there is a
        connection and either the first SetInfo was already sent or this call
        is that first SetInfo.
     */
    boolean genericCall(final Context context, final String endPoint, final String method, final String payload, final String activity, final SMCallback callback, final String params, final boolean isSetInfo) {
        SMManager smManager = getSMManager();
        DeviceManager deviceManager = getDeviceManager();

        final boolean result;
        // With no connection nothing is sent, and the false result makes sendEvent mark the event
        // Failed.
        if (deviceManager.isConnected(context)) {
            // The first SetInfo passes this check before firstSetInfoSent is set, and every other
            // call has to wait for it. activity must not be null.
            if (SMManager.firstSetInfoSent || (activity.equals("SetInfo") && isSetInfo)) {
                SMLog.d("SM_SDK", "Execute call: " + activity);
                WebServiceCaller webServiceCaller = getWebServiceCaller();
                String sdUID = "";
                // The register endpoint gets no device suffix; every other call gets "/" plus the
                // stored unique ID, so an ID of "abc" gives "/abc". With no stored ID, the suffix
                // is just "/".
                if(!endPoint.equals(END_POINT_DEVICE_REGISTER)) {
                    sdUID = "/" + getStorageManager().read(context, SMManager.PROPERTY_UNIQUE_ID);
                }
                webServiceCaller.execute(endPoint, method, payload, activity, params, sdUID, context, callback);
                result = true;
            } else {
                SMLog.d("SM_SDK", "1st SetInfo not done yet. Call not executed: " + activity);
                result = false;
            }
        } else {
            // Sets the shared SMManager flag that records the lack of connectivity.
            smManager.noConnectivity = true;
            result = false;
        }
        // True only means the request was handed to WebServiceCaller; the outcome arrives later
        // through the callback.
        return result;
    }

    /**
     * Resends the cached events whose status is Failed, but only while online and after the first
     * SetInfo. In SDC mode, failed User* events are queued for SMUserEventService. All other
     * failed events have their tryCount raised and go back through sendEvent as retries, so they
     * are not added to the cache twice.
     */
    void retry(Context context) {
        DeviceManager deviceManager = getDeviceManager();
        if(deviceManager.isConnected(context) && SMManager.firstSetInfoSent) {
            SMManager smManager = getSMManager();
            CacheManager cacheManager = smManager.getCacheManager();
            CopyOnWriteArrayList<SMEvent> events = cacheManager.getEventsCache();

            // The queue is cleared first, so after the loop it holds only the failed user events
            // found in this pass.
            cacheManager.userEventQueue.clear();
            SMLog.d("SM_SDK", "Retry sending " + events.size() + " stored events");
            // A CopyOnWriteArrayList iterates over a snapshot, so callbacks that remove events
            // during the loop do not break it.
            for (SMEvent e : events) {
                if (e.getStatus() == SMEvent.Status.Failed) {
                    if(SMManager.useSDC && e.Action.toString().startsWith("User")) {
                        cacheManager.userEventQueue.add(e);
                        final Intent i = new Intent(context.getApplicationContext(), SMUserEventService.class);
                        // Each queued user event posts its own startService call to the main
                        // thread.
                        getMainExecutor(context.getApplicationContext()).execute(() -> context.startService(i));
                    } else {
                        // The count goes up before the payload is built, so an SDC retry with
                        // tryCount 2 already carries retrycount 1.
                        e.tryCount++;
                        sendEvent(context, e, true, null);
                    }
                }
            }
            // Saved after the loop, so Failed statuses set by calls that were refused during the
            // loop are persisted as well.
            cacheManager.saveEventsCache(context);
        }
    }


    /**
     * A first-time send with no extra callback.
     */
    void sendEvent(final Context context, final SMEvent event) {
        sendEvent(context, event, false, null);
    }

    void sendEvent(final Context context, final SMEvent event, final boolean isRetry, final SMCallback callback) {
        // When start-up failed, neither callback is called and the event is not cached.
        if(!getSMManager().correctlyStarted) {
            SMLog.d("SM_SDK", "The SDK is not correctly started! No event was sent. Please check the documentation or contact the support.");
            return;
        }
        String data;
        RequestProperties requestProperties;

        SMEventActionEnum action = event.getAction();

        // Only a SetInfo marked first counts; it skips the firstSetInfoSent check in genericCall
        // and is never cached.
        boolean isSetinfo = action == SMEventActionEnum.SetInfo && ((SMEventSetInfo) event).first;
        if(SMManager.useSDC) {
            requestProperties = buildSDCPayload(event, context);
        } else {
            requestProperties = buildLegacyPayload(event, context);
        }

        // Retries are already in the cache, so only new events other than the first SetInfo are
        // added here.
        if(!isRetry && !isSetinfo) {
            getSMManager().getCacheManager().addToEventsCache(context, event);
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Gson writes the LinkedHashMap in insertion order, so the JSON fields follow the order of
        // the put calls in the builders.
        gsonBuilder.enableComplexMapKeySerialization();
        data = gsonBuilder.create().toJson(requestProperties.payload);

        SMLog.d("SM_SDK", "Sending event " + action.toString() + " with data : " + data);

        // Let's send the event to the Melvarel Platform
        boolean responseReceived = genericCall(context, requestProperties.endpoint, requestProperties.method, data, action.toString(), new SMCallback() {
            // On success the event is removed from the cache first. Then its own callback and the
            // caller's callback run, each in its own try so that an exception in one does not stop
            // the other.
            @Override
            public void onSuccess(String response) {
                getSMManager().getCacheManager().removeFromEventsCache(context, event);

                if (event.Callback != null) {
                    try {
                        event.Callback.onSuccess(response);
                    } catch (Exception ex) {
                        SMLog.e("SM_SDK", "Error while executing event callback", ex);
                    }
                }

                if (callback != null) {
                    try {
                        callback.onSuccess(response);
                    } catch (Exception ex) {
                        SMLog.e("SM_SDK", "Error while executing callback", ex);
                    }
                }
            }

            // For example, a 404 drops the event for good, while a 503 sets Failed, the status
            // that retry looks for.
            @Override
            public void onError(int statusCode, Exception ex) {
                // Below 500 the event is dropped, otherwise it is kept for a later retry
                if (statusCode < 500) {
                    getSMManager().getCacheManager().removeFromEventsCache(context, event);
                } else {
                    event.setStatus(SMEvent.Status.Failed);
                }

                if (event.Callback != null) {
                    try {
                        event.Callback.onError(statusCode, ex);
                    } catch (Exception ex2) {
                        SMLog.e("SM_SDK", "Error while executing event callback", ex2);
                    }
                }
                if (callback != null) {
                    try {
                        callback.onError(statusCode, ex);
                    } catch (Exception ex2) {
                        SMLog.e("SM_SDK", "Error while executing callback", ex2);
                    }
                }
            }
        }, requestProperties.params, isSetinfo);

        // A call that was refused is reported to both callbacks with status 0 and "Event not
        // sent". Non-retry events other than the first SetInfo stay cached as Failed, so retry can
        // send them again.
        if (!responseReceived) {
            event.setStatus(SMEvent.Status.Failed);

            if (event.Callback != null) {
                try {
                    event.Callback.onError(0, new Exception("Event not sent"));
                } catch (Exception ex2) {
                    SMLog.e("SM_SDK", "Error while executing event callback", ex2);
                }
            }

            if (callback != null) {
                try {
                    callback.onError(0, new Exception("Event not sent"));
                } catch (Exception ex2) {
                    SMLog.e("SM_SDK", "Error while executing callback", ex2);
                }
            }
        }
    }

    /**
     * Builds one flat map: Data if present, then fields that depend on the action, then Action,
     * DeviceID, Time, LastTry and TryCount. The method is always POST and params stay empty. The
     * endpoint is /Devices/Register for SetInfo and /Events for every other action.
     */
    RequestProperties buildLegacyPayload(SMEvent event, final Context context) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();

        SMEventActionEnum action = event.getAction();

        StorageManager storageManager = getStorageManager();
        DeviceManager deviceManager = getDeviceManager();

        String params = "";
        if(event.Data != null) {
            map.put("Data", event.Data);
        }
        String endPoint;
        switch (action) {
            case InAppOptOut:
                endPoint = END_POINT_EVENT;
                // Stored "true" gives "0" (not opted out); any other value, including a missing
                // key read as "", gives "1".
                map.put("InAppOptOut", storageManager.read(context, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED).equals("true") ? "0" : "1");
                break;

            case UserRegistration:
            case UserUnregistration:
            case UserLogin:
            case UserLogout:
                endPoint = END_POINT_EVENT;
                SMEventUser e = (SMEventUser) event;

                // Profile must not be null; a non-empty profile is sent under "Email" in place of
                // the email address.
                String email = !e.Profile.equals("") ? e.Profile : e.Email;
                map.put("Email", email);
                break;

            case ClickButton:
            // There is no break here, so ClickButton and ClickButtonCancel fall through to the
            // push case and also get the /Events endpoint, PushID and the message-type flags. For
            // that, the event is cast to SMEventAction as well.
            case ClickButtonCancel: {
                    if (action == SMEventActionEnum.ClickButton) {
                        map.put("BtnLabel", ((SMEventButtonClick) event).BtnLabel);
                    }

                    SMEventButtonClick eb = (SMEventButtonClick) event;
                    if (eb.BtnData != null) {
                        map.put("BtnData", eb.BtnData);
                    }
                    map.put("BtnID", eb.BtnID);
                }
            case PushReceived:
            case PushOpened:
                endPoint = END_POINT_EVENT;
                SMEventAction eventAction = (SMEventAction) event;
                map.put("PushID", eventAction.PushID);
                // Only in-app messages and in-app content add a flag; any other message type sends
                // just PushID.
                switch (eventAction.MessageType) {
                    case inAppMessage:
                        map.put("IsIAM", true);
                        break;
                    case inAppContent:
                        map.put("IsIAC", true);
                        if(action.equals(SMEventActionEnum.PushOpened)) {
                            SMInAppContent.DisplayMode displayMode = ((SMEventPushOpened) eventAction).displayMode;
                            if (displayMode != null) {
                                // The display mode is sent as its ordinal, so reordering
                                // SMInAppContent.DisplayMode changes the number sent.
                                map.put("DisplayMode", displayMode.ordinal());
                            }
                        }
                        break;
                    default:
                        break;
                }

                break;

            case SetInfo:
                // Register calls are the only ones that genericCall sends without the device-ID
                // suffix.
                endPoint = END_POINT_DEVICE_REGISTER;
                map.put("PlatformName", deviceManager.getOS());
                map.put("ProviderName", SMManager.useHMS ? "Huawei" : "Google");

                map.put("DeviceToken", SMManager.googleToken == null ? "" : SMManager.googleToken);
                map.put("Identity", Build.MODEL + "");
                map.put("SystemVersion", Build.VERSION.RELEASE + "");
                map.put("DeviceType", Build.MANUFACTURER + " " + Build.MODEL);
                map.put("Country", deviceManager.getCountry(context));
                map.put("SDKVersion", SMManager.VERSION_LIB);

                map.put("TimeZone", getTimeZone().getDisplayName(Locale.ENGLISH));
                // "0" only when notifications are enabled in storage and also allowed by the OS;
                // otherwise "1".
                map.put("OptOut", storageManager.read(context, SMManager.PROPERTY_NOTIFICATION_ENABLED).equals("true") && deviceManager.areNotificationsAllowedByOS(context) ? "0" : "1");
                map.put("IAMOptOut", storageManager.read(context, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED).equals("true") ? "0" : "1");

                map.put("IACOptOut", SMManager.inAppContentActivated ? "0" : "1");
                map.put("GeofencingOptOut", getSMManager().isGeolocationEnabled() ? "0" : "1");
                // This flag uses the opposite mapping to the opt-outs: stored "true" gives "1".
                map.put("LocationPermission", storageManager.read(context, SMManager.PROPERTY_LOCATION_PERMISSION).equals("true") ? "1" : "0");

                map.put("ExternalId", storageManager.read(context, SMManager.PROPERTY_EXTERNAL_ID));
                break;

            default:
                endPoint = END_POINT_EVENT;
                break;
        }
        // Common fields are added after the switch, so they come last in the JSON. LastTry is the
        // time at which the payload was built, in milliseconds.
        map.put("Action", action.toString());
        map.put("DeviceID", storageManager.read(context, SMManager.PROPERTY_UNIQUE_ID));
        map.put("Time", event.Time);
        map.put("LastTry", getCurrentTimeInMillis());
        map.put("TryCount", event.tryCount);
        return new RequestProperties(endPoint , params, "POST", map);
    }

    /**
     * SetInfo becomes a flat device map sent to the devices endpoint, with POST for the first call
     * and PUT after that. Every other action becomes an envelope from
     * buildGenericEventPayloadForSDC, plus type and dataschema and a nested data object, posted
     * with params "/events".
     */
    RequestProperties buildSDCPayload(SMEvent event, final Context context) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        String endPoint;

        SMEventActionEnum action = event.getAction();

        String params = "";
        String method = "POST";
        if (action == SMEventActionEnum.SetInfo) {
            if (!((SMEventSetInfo) event).first) {
                method = "PUT";
            }
            buildSetInfoPayloadForSDC(map, context);
            endPoint = END_POINT_DEVICES_SDC;
        } else {
            // Fields specific to the event go into this nested map, which is stored under "data"
            // after the switch.
            LinkedHashMap<String, Object> sdcEventMap = new LinkedHashMap<>();
            buildGenericEventPayloadForSDC(map, event, context);
            String type;
            switch (action) {
                case ClickButton:
                case PushReceived:
                case PushOpened:
                    String messageType = "push";
                    SMEventAction eventAction = (SMEventAction) event;

                    // Lowercasing and then removing "push" turns PushOpened into "opened" and
                    // PushReceived into "received". ClickButton becomes "clickbutton", which is
                    // replaced below.
                    String eventType = action.toString().toLowerCase().replace("push", "");
                    // Message types other than in-app content and in-app messages keep "push". For
                    // example, an in-app message opened gives type "sdc.mobile.sdk.iam.opened" and
                    // dataschema "#/sdc/events/mobilesdk/iamopened/v1".
                    switch (eventAction.MessageType) {
                        case inAppContent:
                            messageType = "iac";
                            break;
                        case inAppMessage:
                            messageType = "iam";
                            break;
                        default:
                            break;
                    }
                    sdcEventMap.put("external_reference", eventAction.PushID);
                    type = "sdc.mobile.sdk." + messageType + "." + eventType;
                    map.put("type", type);
                    map.put("dataschema", "#/sdc/events/mobilesdk/" + messageType + eventType + "/v1");

                    if(event.Data != null) {
                        sdcEventMap.put("data", event.Data);
                    }

                    // ClickButton overwrites the type and dataschema set above with "clicked"
                    // forms, such as "sdc.mobile.sdk.push.clicked".
                    if(action == SMEventActionEnum.ClickButton) {
                        map.put("type", "sdc.mobile.sdk." + messageType + ".clicked");
                        map.put("dataschema", "#/sdc/events/mobilesdk/" + messageType + "clicked/v1");
                        SMEventButtonClick buttonClickedEvent = (SMEventButtonClick) event;
                        sdcEventMap.put("button_id", buttonClickedEvent.BtnID);
                        if(buttonClickedEvent.BtnData != null) {
                            sdcEventMap.put("button_data", buttonClickedEvent.BtnData);
                        }
                    }
                    break;
                // All user events share the custom type, and the action is told apart only by name
                // and profile. properties may be null when the event has no Data.
                case UserRegistration:
                case UserUnregistration:
                case UserLogin:
                case UserLogout:
                case UserCustomEvent:
                    sdcEventMap.put("profile", event.Profile);
                    sdcEventMap.put("name", event.name);
                    sdcEventMap.put("properties", event.Data);
                    map.put("type", "sdc.mobile.sdk.custom");
                    map.put("dataschema", "#/sdc/events/mobilesdk/customevent/v1");
                    break;
            }

            // Actions not listed in the switch get no type or dataschema, and their data object is
            // empty.
            map.put("data", sdcEventMap);
            
            // The retry fields appear only from the second try onward; tryCount 3 gives retrycount
            // 2.
            if(event.tryCount > 1) {
                map.put("lastretrytime", formatDateTime(getCurrentTimeInMillis()));
                map.put("retrycount", event.tryCount - 1);
            }

            params = "/events";
            endPoint = END_POINT_DEVICES_SDC;
        }
        return new RequestProperties(endPoint, params, method, map);
    }

    /**
     * Unlike the legacy "0"/"1" strings, iam_enabled and iac_enabled are sent as booleans.
     * push_optin is "optin" only when notifications are enabled in storage and also allowed by the
     * OS.
     */
    void buildSetInfoPayloadForSDC(LinkedHashMap<String, Object > map, final Context context) {
        StorageManager storageManager = getStorageManager();
        DeviceManager deviceManager = getDeviceManager();

        map.put(SDC_OPERATING_SYSTEM, "android");
        map.put(SDC_PROVIDER, SMManager.useHMS ? "huawei" : "google");
        map.put(SDC_DEVICE_NAME, Build.MODEL + "");
        map.put(SDC_DEVICE_IDENTITY, Build.MANUFACTURER + " " + Build.MODEL);
        map.put(SDC_APP_ID, SMManager.APP_ID);
        map.put(SDC_PUSH_TOKEN, SMManager.googleToken == null ? "" : SMManager.googleToken);
        map.put(SDC_SYSTEM_VERSION, Build.VERSION.RELEASE + "");
        map.put(SDC_LANGUAGE, deviceManager.getLanguage(context));
        map.put(SDC_SDK_VERSION, SMManager.VERSION_LIB);
        map.put(SDC_TIMEZONE, deviceManager.getTimeZoneInfo());
        map.put(SDC_PUSH_OPTIN,  storageManager.read(context, SMManager.PROPERTY_NOTIFICATION_ENABLED).equals("true") && deviceManager.areNotificationsAllowedByOS(context)  ? "optin" : "optout");
        map.put(SDC_IAM_ENABLED, storageManager.read(context, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED).equals("true"));
        map.put(SDC_IAC_ENABLED, SMManager.inAppContentActivated );
        map.put(SDC_APP_VERSION, deviceManager.getAppVersionName(context));
        map.put(SDC_FRAMEWORK_TYPE, SMManager.frameworkType);
    }

    /**
     * The unique ID is read once and used in both source and sdkdevice. event.id must not be null,
     * and the event time is formatted in UTC.
     */
    void buildGenericEventPayloadForSDC(LinkedHashMap<String, Object> map, SMEvent event, final Context context) {
        String uniqueId = getStorageManager().read(context, SMManager.PROPERTY_UNIQUE_ID);
        map.put("id", event.id.toString());
        map.put("source", "sdc/mobile/sdk/device/" + uniqueId);
        map.put("datacontenttype", "application/json");
        map.put("time", formatDateTime(event.Time));
        map.put("specversion", "1.0");
        map.put("sdktype", "android-library");
        map.put("sdkos", "android");
        map.put("sdkversion", SMManager.VERSION_LIB);
        map.put("sdkdevice", uniqueId);
    }

    /**
     * A new formatter is made on each call, so no SimpleDateFormat instance is shared between
     * threads. The fixed locale and UTC zone make the output independent of device settings; 0
     * gives "1970-01-01T00:00:00.000Z".
     */
    String formatDateTime(long time) {
        SimpleDateFormat simpleDateFormat =   new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(new Date(time));
    }

    /**
     * In SDC mode a non-zero lastTimeFetched adds "/date/" and the UTC time, and zero asks with no
     * date filter. In legacy mode the /IAM endpoint is used with empty params. When genericCall
     * declines the call, callback is not called.
     */
    void getInAppMessages(final Context context, long lastTimeFetched, SMCallback callback) {
        StringBuilder params = new StringBuilder();
        String endPoint;

        if(SMManager.useSDC) {
            params.append("/iam");
            if (lastTimeFetched != 0) {
                params.append("/date/").append(formatDateTime(lastTimeFetched));
            }
            endPoint = END_POINT_DEVICES_SDC;
        } else {
            endPoint = END_POINT_MESSAGE;
        }

        genericCall(context, endPoint, "GET", "", "Get In-App messages", callback, params.toString(), false);
    }

    /**
     * SDC asks for the "/iac" resource on the devices endpoint; legacy uses /IAC with no params.
     */
    void getContent(final Context context, SMCallback callback) {
        String endPoint, params;
        if(SMManager.useSDC) {
            params = "/iac";
            endPoint = END_POINT_DEVICES_SDC;
        } else {
            params = "";
            endPoint = END_POINT_CONTENT;
        }

        genericCall(context, endPoint, "GET", "", "Get In-App content", callback, params, false);
    }

    @SuppressWarnings("SameParameterValue")
    void getSecurityKey(final Context context, SMCallback callback) {
        // Uses the legacy /Devices endpoint whatever the value of useSDC.
        String endPoint = END_POINT_DEVICES;
        genericCall(context, endPoint, "GET", "", "Get security key", callback, "", false);
    }

    /**
     * Value holder returned by the two payload builders; sendEvent reads each field when it calls
     * genericCall.
     */
    static class RequestProperties {
        String endpoint;
        String params;
        String method;
        LinkedHashMap<String, Object> payload;

        RequestProperties(String endPoint, String params, String method, LinkedHashMap<String, Object> payload) {
            this.endpoint = endPoint;
            this.method = method;
            this.params = params;
            this.payload = payload;
        }
    }
}
