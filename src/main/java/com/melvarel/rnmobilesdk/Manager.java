/*
 * Wraps the SDK's SMManager singleton: configure parses JSON settings, starts the SDK and applies
 * notification icons, and the other methods turn SDK objects into plain maps or report results
 * through callback interfaces, where a null string means success and any other string is an error
 * text. Most in-app message operations fetch the whole message list asynchronously, look the
 * message up by id and then act on it. When the delayedPushAction setting is on, display requests
 * that arrive before executePushAction marks the UI as loaded are parked in fields and replayed by
 * that method. Observers are created once and forward SDK updates to an EventReturn as event maps.
 */
package com.melvarel.rnmobilesdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvarel.sdk.SMCallback;
import com.melvarel.sdk.SMEvent;
import com.melvarel.sdk.SMInAppMessage;
import com.melvarel.sdk.SMManager;
import com.melvarel.sdk.SMNotificationButton;
import com.melvarel.sdk.SMNotificationMessage;
import com.melvarel.sdk.SMObserverManager;
import com.melvarel.sdk.SMSettings;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Manager {

    /**
     * Returns the SDK singleton on each call; configure uses it directly, while the other methods
     * use the reference captured in the constructor.
     */
    static SMManager getSMManager() {
        return SMManager.getInstance();
    }

    /**
     * Broadcast Intent Filters
     */
    static IntentFilter intentFilter = new IntentFilter();

    /**
     * Created eagerly, so getInstance never returns null; the constructor captures the SDK
     * singleton once.
     */
    private static final Manager INSTANCE = new Manager();
    private final SMManager smManager;

    /**
     * Set only by configure, so any method that reads delayedPushAction, customInAppUi or the
     * refresh type needs configure to have run first.
     */
    private Settings settings;

    /**
     * Delayed push response mechanism fields
     */
    boolean areObserverStarted = false;
    /**
     * Set only by executePushAction and never cleared here; together with
     * settings.delayedPushAction it decides whether display requests run now or are parked.
     */
    boolean reactUiLoaded = false;
    /**
     * storeEvent appends here in arrival order, and duplicates are kept.
     */
    public ArrayList<DelayedEvent> delayedEvents = new ArrayList<>();
    /**
     * Holds only the latest deferred intent; a second early call overwrites both it and
     * delayedEventCallback.
     */
    Intent delayedIntent;
    EventReturn delayedEventCallback;
    /**
     * Only the latest deferred message id is kept.
     */
    String delayedInAppMessage;
    boolean delayedLastPush;

    ///region Constants

    public static final String RN_MELVAREL_NAME = "RNMelvarel";
    /**
     * The single %s is filled with the id that was requested.
     */
    private static final String MESSAGE_NOT_FOUND = "No message with id %s found";

    ///endregion /.Constants

    Manager() {
        smManager = getSMManager();
    }

    /**
     * Parsing, SDK start and icon setup all run in one try block, so any exception, such as
     * malformed JSON or an activity name Class.forName cannot find, skips every later step and is
     * only logged.
     */
    public void configure(Application application, String jsonSettings, boolean debug) {
        try {
            // The anonymous TypeToken subclass keeps the generic HashMap type for Gson; with
            // Object values, Gson turns JSON numbers into Double.
            Type settingsType = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            Gson gson = new Gson();
            HashMap<String, Object> map = gson.fromJson(jsonSettings, settingsType);
            settings = new Settings(map);
            SMSettings smSettings = SMSettingsFactory.getSMSettings(this.settings);

            SMManager managerInstance = getSMManager();

            // Both static SDK fields are assigned before start is called; debug is on if either
            // the argument or enableAndroidLogging is true.
            SMManager.NOTIFICATION_ACTIVITY = getActivityClass(this.settings.activityName);
            SMManager.DEBUG = debug || this.settings.enableAndroidLogging;
            managerInstance.start(smSettings, application);
            Resources resources = application.getResources();

            // Empty names skip the lookup, and getIdentifier returns 0 for a drawable that does
            // not exist, so an unknown name leaves the icon unset here.
            if (!this.settings.notificationSmallIcon.isEmpty()) {
                int notificationSmallIcon = getIdentifier(resources, this.settings.notificationSmallIcon, application.getPackageName());
                if (notificationSmallIcon != 0) {
                    managerInstance.setNotificationSmallIcon(notificationSmallIcon);
                }
            }

            if (!this.settings.notificationLargeIcon.isEmpty()) {
                int notificationLargeIcon = getIdentifier(resources, this.settings.notificationLargeIcon, application.getPackageName());
                if (notificationLargeIcon != 0) {
                    managerInstance.setNotificationLargeIcon(notificationLargeIcon);
                }
            }

            // parseColor returns null for a string it cannot parse, which skips the call.
            if (!this.settings.notificationIconColor.isEmpty()) {
                Integer notificationIconColor = parseColor(this.settings.notificationIconColor);
                if (notificationIconColor != null) {
                    managerInstance.setNotificationIconColor(notificationIconColor);
                }
            }

        } catch (Exception e) {
            Log.e(Manager.RN_MELVAREL_NAME, "SMManager start failed: an error occurred while setting the NotificationActivity", e);
        }
    }

    /**
     * The true branch uses the refresh type from the configured settings; false disables the
     * messages whatever that setting is.
     */
    public void enableInAppMessages(boolean enabled) {
        if (enabled) {
            smManager.enableInAppMessages(settings.inAppMessageRefreshType.getSmInAppRefreshType());
        } else {
            smManager.disableInAppMessages();
        }
    }

    /**
     * Uses a refresh type given as an integer code, mapped by InAppMessageRefreshType.valueOf,
     * instead of the configured one.
     */
    public void enableInAppMessages(Integer refreshType) {
        smManager.enableInAppMessages(InAppMessageRefreshType.valueOf(refreshType).getSmInAppRefreshType());
    }

    public boolean areInAppMessagesEnabled() {
        return smManager.areInAppMessagesEnabled();
    }

    /**
     * A null activity returns silently. While delaying is on and the UI is not loaded, only the id
     * is stored for checkAndDisplayInAppMessage to show later, and a second early call replaces
     * the first id.
     */
    public void displayMessage(String messageId, Activity currentActivity) {
        if (currentActivity == null) {
            return;
        }

        if (!reactUiLoaded && settings.delayedPushAction) {
            delayedInAppMessage = messageId;
            return;
        }

        smManager.displayInAppMessage(messageId, currentActivity);

    }

    /**
     * The callback gets an empty list when the SDK passes null; otherwise each message becomes a
     * map of its fields plus its button list.
     */
    public void getInAppMessages(final ListReturn callback) {
        smManager.getInAppMessages((ArrayList<SMInAppMessage> messages) -> {
            List<Map<String, Object>> result = new ArrayList<>();
            if (messages == null) {
                callback.onRetrieve(result);
                return;
            }

            for (SMInAppMessage message : messages) {

                Map<String, Object> map = new HashMap<>();
                map.put("id", message.getId());
                map.put("title", message.getTitle());
                map.put("body", message.getBody());
                map.put("creationDate", message.getCreationDate());
                map.put("expirationDate", message.getExpirationDate());
                map.put("receptionDate", message.getReceptionDate());
                map.put("hasBeenSeen", message.hasBeenSeen());
                map.put("type", message.getType().getValue());

                map.put("buttons", getButtonsFromMessage(message));

                result.add(map);
            }
            callback.onRetrieve(result);
        });
    }

    /**
     * Fetches the current list asynchronously and looks the id up in it; the callback gets the
     * not-found text, or null after the message is marked seen.
     */
    public void setInAppMessageAsSeen(String messageId, final StringReturn callback) {
        smManager.getInAppMessages((ArrayList<SMInAppMessage> messages) -> {
            SMInAppMessage message = getInAppMessageById(messageId, messages);

            if (message == null) {
                String errorMessage = String.format(MESSAGE_NOT_FOUND, messageId);
                callback.onRetrieve(errorMessage);
                return;
            }

            smManager.setInAppMessageAsSeen(message);
            callback.onRetrieve(null);
        });
    }

    /**
     * Same lookup and callback contract as setInAppMessageAsSeen, but marks the message unseen.
     */
    public void setInAppMessageAsUnseen(String messageId, final StringReturn callback) {
        smManager.getInAppMessages((ArrayList<SMInAppMessage> messages) -> {
            SMInAppMessage message = getInAppMessageById(messageId, messages);

            if (message == null) {
                String errorMessage = String.format(MESSAGE_NOT_FOUND, messageId);
                callback.onRetrieve(errorMessage);
                return;
            }

            smManager.setInAppMessageAsUnseen(message);
            callback.onRetrieve(null);
        });
    }

    public void setInAppMessageAsDeleted(String messageId, final StringReturn callback) {
        smManager.getInAppMessages((ArrayList<SMInAppMessage> messages) -> {
            SMInAppMessage message = getInAppMessageById(messageId, messages);

            if (message == null) {
                String errorMessage = String.format(MESSAGE_NOT_FOUND, messageId);
                callback.onRetrieve(errorMessage);
                return;
            }

            // The lookup above only checks that the id exists; the deletion itself is made by id.
            smManager.deleteInAppMessage(messageId);
            callback.onRetrieve(null);
        });
    }

    /**
     * Reports two different failure texts, one for a missing message and one for a missing button,
     * and null after the action runs with the given context.
     */
    public void executeButtonAction(Context context, String buttonId, String messageId, final StringReturn callback) {
        smManager.getInAppMessages((ArrayList<SMInAppMessage> messages) -> {
            SMInAppMessage message = getInAppMessageById(messageId, messages);

            if (message == null) {
                String errorMessage = String.format(MESSAGE_NOT_FOUND, messageId);
                callback.onRetrieve(errorMessage);
                return;
            }

            SMNotificationButton button = getButtonById(buttonId, message);
            if (button == null) {
                callback.onRetrieve("buttonId does not exist in message.");
                return;
            }

            smManager.executeButtonAction(context, button, message);

            callback.onRetrieve(null);
        });
    }

    /**
     * Static, so it changes SDK logging without an instance; a later configure call overwrites it.
     */
    public static void setDebug(Boolean debug) {
        SMManager.DEBUG = debug;
    }

    /**
     * A null event from SMEventFactory reports "Incorrect event type" right away and sends
     * nothing. Otherwise success or failure arrives later through SMCallback, and the error path
     * passes only the exception message, not errorCode.
     */
    public void sendEvent(HashMap<String, Object> event, final StringReturn successCallback, final StringReturn errorCallback) {
        SMEvent smEvent = SMEventFactory.getSMEvent(new Event(event), new SMCallback() {
            @Override
            public void onSuccess(String response) {
                successCallback.onRetrieve(response);
            }

            @Override
            public void onError(int errorCode, Exception ex) {
                errorCallback.onRetrieve(ex.getMessage());
            }
        });

        if (smEvent == null) {
            errorCallback.onRetrieve("Incorrect event type");
            return;
        }

        this.smManager.sendSMEvent(smEvent);
    }

    public String getDeviceId() {
        return smManager.getDeviceId();
    }

    public void enableNotifications(Boolean enabled) {
        // Boolean.TRUE.equals treats null as false, so a null argument disables notifications.
        if (Boolean.TRUE.equals(enabled)) {
            smManager.enableNotifications();
        } else {
            smManager.disableNotifications();
        }
    }

    /**
     * Deferred like displayMessage, but only a flag is stored; the content is fetched again when
     * the request is replayed.
     */
    public void displayLastReceivedRemotePushNotification(Activity currentActivity) {
        if (currentActivity == null) {
            return;
        }

        if (!reactUiLoaded && settings.delayedPushAction) {
            delayedLastPush = true;
            return;
        }

        smManager.displayLastReceivedNotificationContent(currentActivity);

    }

    public void displayLastReceivedNotification() {
        smManager.displayLastReceivedNotification();
    }

    /**
     * Returns an empty map when the SDK has no last notification, and otherwise only its id and
     * title.
     */
    public Map<String, Object> getLastRemotePushNotification() {

        SMNotificationMessage lastPush = smManager.retrieveLastReceivedNotificationContent();

        Map<String, Object> result = new HashMap<>();

        if (lastPush != null) {
            result.put("id", lastPush.getId());
            result.put("title", lastPush.getNotificationTitle());
        }

        return result;
    }

    /**
     * A result of 0 means no drawable with that name exists in the app package, so the icon is
     * left unchanged.
     */
    public void setNotificationSmallIcon(Context context, String icon) {
        int notificationSmallIcon = processNotificationIcon(context, icon);
        if (notificationSmallIcon == 0) {
            return;
        }
        smManager.setNotificationSmallIcon(notificationSmallIcon);
    }

    public void setNotificationLargeIcon(Context context, String icon) {
        int largeIcon = processNotificationIcon(context, icon);
        if (largeIcon == 0) {
            return;
        }
        smManager.setNotificationLargeIcon(largeIcon);
    }

    /**
     * Returns null on success and an error text otherwise; for example "#FF0000" is applied, while
     * "FF0000" without the hash fails to parse and returns the text.
     */
    public String setNotificationIconColor(String color) {
        Integer notificationColor = parseColor(color);
        if (notificationColor == null) {
            return "color must be a hex string";
        }

        smManager.setNotificationIconColor(notificationColor);
        return null;
    }

    /**
     * A ClassNotFoundException from Class.forName becomes an error text; success returns null.
     */
    public static String setNotificationActivity(String activityName) {
        try {
            SMManager.NOTIFICATION_ACTIVITY = getActivityClass(activityName);
            return null;
        } catch (ClassNotFoundException e) {
            return String.format("Activity %s not found", activityName);
        }
    }

    public String getGCMToken() {
        return smManager.getGCMToken();
    }

    public String getVersionLib() {
        return "4.5.0";
    }

    /**
     * Maps the SDK display type to its index, so Notification becomes 22.
     */
    public int getRemoteMessagesDisplayType() {
        return RemoteMessageDisplayType.valueOf(smManager.getRemoteMessagesDisplayType()).getIndex();
    }

    public boolean areNotificationsEnabled() {
        return smManager.areNotificationEnabled();
    }

    /**
     * Guarded by areObserverStarted, so a second call, even with another activity or callback, is
     * ignored and the first callback keeps getting events.
     */
    public void initializeObservers(AppCompatActivity activity, EventReturn callback) {
        if (areObserverStarted) {
            Log.d(RN_MELVAREL_NAME, "Observers already instantiated");
            return;
        }

        Log.d(RN_MELVAREL_NAME, "Instantiating the observers on the UI thread");

        SMObserverManager observer = smManager.getObserverManager();
        observer.observeToken(activity, createObserver(BroadcastEventType.ReceivedGCMToken, new GCMTokenBroadcastEventDataParser(), callback));
        observer.observeDeviceId(activity, createObserver(BroadcastEventType.ReceivedDeviceId, new DeviceIdBroadcastEventDataParser(), callback));
        observer.observeInAppMessages(activity, createObserver(BroadcastEventType.ReceivedInAppMessage, new InAppMessageBroadcastEventDataParser(), callback), true);
        observer.observeClickedButton(activity, createObserver(BroadcastEventType.ButtonClicked, new ButtonBroadcastEventDataParser(), callback));
        observer.observePushReceived(activity, createObserver(BroadcastEventType.ReceivedNotification, new NotificationMessageBroadcastEventDataParser(), callback));
        // These three types have no parser, so their events are forwarded with null data even when
        // the payload is null.
        observer.observeDismissedMessage(activity, createObserver(BroadcastEventType.WillDismissNotification, null, callback));
        observer.observeDisplayedMessage(activity, createObserver(BroadcastEventType.WillDisplayNotification, null, callback));
        observer.observeEvent(activity, createObserver(BroadcastEventType.TriggeredCustomEvent, null, callback));

        areObserverStarted = true;
    }

    /**
     * Seeds the shared static filter with five built-in actions only while it is empty, then adds
     * each String entry not already present and ignores entries of any other type. The same
     * instance is returned each time and keeps custom actions from earlier calls; for example,
     * ["A", 3, "A"] adds only "A".
     */
    public static IntentFilter eventsIntentFilter(List<Object> eventsTypes) {
        if (intentFilter.countActions() == 0) {
            intentFilter.addAction("SMReceivedInAppMessage");
            intentFilter.addAction("SMEventWillDisplayNotification");
            intentFilter.addAction("SMEventWillDismissNotification");
            intentFilter.addAction("SMEventButtonClicked");
            intentFilter.addAction("SMReceivedGCMToken");
        }


        for (int i = 0; i < eventsTypes.size(); i++) {
            Object eventType = eventsTypes.get(i);

            if (eventType instanceof String) {
                String customEventType = (String) eventType;

                if (!intentFilter.hasAction(customEventType)) {
                    intentFilter.addAction(customEventType);
                }
            }
        }

        return intentFilter;
    }

    public static Manager getInstance() {
        return INSTANCE;
    }

    public void setFirebaseToken(String token) {
        smManager.setFirebaseToken(token);
    }

    /**
     * reactUiLoaded is set first so the replay methods pass the delay check instead of parking the
     * requests again; they then replay the pending intent, the in-app message and the last push,
     * in that order.
     */
    public void executePushAction(Activity activity) {
        reactUiLoaded = true;
        checkAndExecutePushResponse(activity);
        checkAndDisplayInAppMessage(activity);
        checkAndDisplayLastPushContent(activity);
    }

    /**
     * True when delaying is off or the UI is loaded; a caller that gets false can park the event
     * with storeEvent.
     */
    public boolean canEmitEvent() {
        return !settings.delayedPushAction || reactUiLoaded;
    }

    public void storeEvent(String eventType, Map<String, Object> data) {
        DelayedEvent event = new DelayedEvent();
        event.Name = eventType;
        event.Data = data;
        delayedEvents.add(event);
    }

    /**
     * Clears the parked intent and callback after replaying them, so a later executePushAction
     * does not show them twice.
     */
    void checkAndExecutePushResponse(Activity activity) {
        if (delayedIntent == null) {
            return;
        }

        checkAndDisplayMessage(delayedIntent, activity, delayedEventCallback);
        delayedIntent = null;
        delayedEventCallback = null;
    }

    /**
     * Replays a deferred last-push request once and then resets the flag.
     */
    void checkAndDisplayLastPushContent(Activity activity) {
        if (!delayedLastPush) {
            return;
        }

        displayLastReceivedRemotePushNotification(activity);
        delayedLastPush = false;
    }

    /**
     * Replays the parked message id once and then clears it.
     */
    void checkAndDisplayInAppMessage(Activity activity) {
        if (delayedInAppMessage == null) {
            return;
        }

        displayMessage(delayedInAppMessage, activity);
        delayedInAppMessage = null;
    }

    /**
     * Parked while delaying; otherwise the SDK gets a decision function. When customInAppUi is
     * exactly FALSE it returns true; when it is true or null, it sends the message to callback as
     * a DisplayingInAppMessage event and returns false.
     */
    public void checkAndDisplayMessage(Intent data, Activity activity, EventReturn callback) {
        if (!reactUiLoaded && settings.delayedPushAction) {
            delayedIntent = data;
            delayedEventCallback = callback;
            return;
        }

        smManager.checkAndDisplayMessage(data, activity, message -> {
            if (Boolean.FALSE.equals(settings.customInAppUi)) {
                return true;
            }

            Map<String, Object> customEvent = new InAppMessageBroadcastEventDataParser().wrap(message);
            callback.onReceive(BroadcastEventType.DisplayingInAppMessage.getBroadcastEventType(), customEvent);
            return false;
        });
    }

    /*
     * PRIVATES METHODS
     */

    private int processNotificationIcon(Context context, String icon) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        return getIdentifier(resources, icon, packageName);
    }

    /**
     * retrieves the identifier used for the drawable resource
     *
     * @param resources   resources of the app
     * @param name        name of the resource
     * @param packageName name of the package
     * @return the identifier used for the drawable resource if it exists
     * otherwise 0
     */
    private static int getIdentifier(Resources resources, String name, String packageName) {
        return resources.getIdentifier(name, "drawable", packageName);
    }

    /**
     * Returns a color defined by the hexString.
     *
     * @param hexString The hex string of the color to parse.
     * @return The color if the input is valid;
     * Otherwise null
     */
    private static Integer parseColor(String hexString) {
        try {
            return Color.parseColor(hexString);
        } catch (IllegalArgumentException ex) {
            Log.e(RN_MELVAREL_NAME, "color must be a hex string");
            return null;
        }
    }

    /**
     * The cast is unchecked at runtime; a name Class.forName cannot resolve throws
     * ClassNotFoundException to the caller.
     */
    static Class<? extends Activity> getActivityClass(String activityName) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(activityName);
    }

    /**
     * Null data is dropped when a parser exists, but is passed on with null data when there is
     * none. For TriggeredCustomEvent with a String payload, the map's broadcastEventType is the
     * payload itself while the callback's first argument stays the fixed type; for example,
     * payload "promo" gives a map type of "promo".
     */
    private <T> Observer<T> createObserver(BroadcastEventType broadcastType, ObserverDataParser dataParser, EventReturn callback) {
        return (dataObj) -> {
            if (dataObj == null && dataParser != null) {
                return;
            }
            Map<String, Object> actualEvent = new HashMap<>();

            Map<String, Object> eventData = null;
            if (dataParser != null){
                eventData = dataParser.wrap(dataObj);
            }
            String broadcastEventType = broadcastType.getBroadcastEventType();
            if(dataObj instanceof String){
                String payload = (String)dataObj;
                if(broadcastType == BroadcastEventType.TriggeredCustomEvent){
                    actualEvent.put("broadcastEventType", payload);
                } else {
                    actualEvent.put("broadcastEventType", broadcastEventType);
                }
            } else {
                actualEvent.put("broadcastEventType", broadcastEventType);
            }
            actualEvent.put("data", eventData);
            callback.onReceive(broadcastEventType, actualEvent);
        };
    }

    /*
     * MESSAGES METHODS
     */

    private static SMInAppMessage getInAppMessageById(String messageId, ArrayList<SMInAppMessage> messages) {
        // A linear scan that returns the first message with an equal id; a null list or no match
        // gives null.
        if (messages == null) {
            return null;
        }

        for (SMInAppMessage message : messages) {
            if (!message.getId().equals(messageId)) {
                continue;
            }

            return message;
        }
        return null;
    }

    /*
     * BUTTON METHODS
     */

    private static List<Map<String, Object>> getButtonsFromMessage(SMInAppMessage message) {
        // A null button array gives an empty list; each button's link action is turned into a
        // plain value through ButtonAction.valueOf.
        List<Map<String, Object>> result = new ArrayList<>();
        SMNotificationButton[] buttons = message.getButtons();

        if (buttons == null) {
            return result;
        }

        for (SMNotificationButton button : buttons) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", button.getId());
            map.put("value", button.getValue());
            map.put("label", button.getLabel());
            map.put("type", ButtonAction.valueOf(button.getLinkAction()).getValue());
            result.add(map);
        }

        return result;
    }

    /**
     * Returns the first button with an equal id; a null array or no match gives null.
     */
    private static SMNotificationButton getButtonById(String buttonId, SMInAppMessage message) {
        SMNotificationButton[] buttons = message.getButtons();
        if (buttons == null) {
            return null;
        }
        for (SMNotificationButton button : buttons) {
            if (button.getId().equals(buttonId)) {
                return button;
            }
        }
        return null;
    }
}
