/*
 * Manages the in-app messages in the SDK cache: it fetches new ones when the refresh interval has
 * passed, stores and announces them, lists the ones still usable, and flags messages as seen,
 * unseen or deleted. Fetching and listing first wait for the asynchronous cache load, then work on
 * the cache held by the SDK manager. A successful fetch goes through storeNewMessages, which
 * records the fetch time, parses the JSON array, sends one received event per message, adds the
 * messages to the cache, and notifies listeners by broadcast and by live data.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import org.json.JSONArray;

class InAppMessageManager extends InAppManager {

    NotificationMessageDisplayer getNotificationMessageDisplayer() {
        return new NotificationMessageDisplayer();
    }

    @Override
    Intent getIntent(String action) {
        return new Intent(action);
    }

    SMEventPushReceived getEventPushReceived(String messageId, Hashtable<String, String> data) {
        return new SMEventPushReceived(messageId, BaseMessage.LogicalType.inAppMessage, data);
    }

    public InAppMessageManager() {
        // This type string prefixes the last-fetch storage key used by the base class.
        super("SMInAppMessage");
    }

    void displayMessageById(String messageId, Activity activity) {
        // Null or empty ids are logged and ignored; nothing is displayed.
        if (messageId == null || messageId.equals("")) {
            SMLog.i("SM_SDK", "Message id is null, nothing will be done");
            return;
        }

        SMInAppMessage inAppMessage = getSMManager().getCacheManager().getFromInAppMessageCache(messageId);

        if (inAppMessage != null) {
            getNotificationMessageDisplayer().displayMessage(activity, inAppMessage);
        } else {
            SMLog.i("SM_SDK", "The InApp Message '" + messageId + "' was not found in the SDK cache");
        }
    }

    void fetchNewMessages(Context context) {
        getSMManager().getCacheManager().asyncLoadInAppMessageCache(context, new GlobalCallback() {
            @Override
            public void onAfterProcess(Object object) {
                // Either NO_LAST_FETCH (0) or the previous fetch time, which is passed to the
                // server request.
                final long lastFetch = isItTimeToGetNewData(context, SMManager.IN_APP_MESSAGES_REFRESH_TYPE);
                // Captured before the request and saved as the new last-fetch time only on
                // success; on error the old value stays, so the next call asks again.
                final long currentTime = getTime();

                if (lastFetch != FETCH_NOT_NEEDED) {
                    SMCallback callback = new SMCallback() {
                        @Override
                        public void onSuccess(String response) {
                            SMLog.i("SM_SDK", "Messages retrieved from the server");
                            storeNewMessages(context, response, currentTime);
                        }

                        @Override
                        public void onError(int errorType, Exception exception) {
                            SMLog.d("SM_SDK", "Could not retrieve the messages from the server");
                        }
                    };

                    getWebServiceManager().getInAppMessages(context, lastFetch, callback);
                } else {
                    SMLog.d("SM_SDK", "In-App messages: no fetch needed");
                }
            }
        });
    }

    /**
     * With a null callback the cache is still loaded, but no list is built.
     */
    void getUsableMessages(Context context, final GlobalCallback callback) {
        getSMManager().getCacheManager().asyncLoadInAppMessageCache(context, new GlobalCallback() {
            @Override
            public void onAfterProcess(Object object) {
                if (callback != null) {
                    ArrayList<SMInAppMessage> messages = getSMManager().getCacheManager().getInAppMessages();
                    ArrayList<SMInAppMessage> usableMessages = new ArrayList<>();
                    long now = getTime();

                    for (SMInAppMessage message : messages) {
                        if (!message.deleted) {
                            // either no expiration (0) or expiration in the future (long number)
                            // if lower than "now": from the past, it's expired
                            if (message.expiration == 0 || message.expiration >= now) {
                                usableMessages.add(message);
                            }
                        }
                    }

                    // Sorts oldest first by creation time, e.g. creations 300, 100, 200 become
                    // 100, 200, 300; Collections.sort is stable, so equal creation times keep
                    // their cache order.
                    Collections.sort(usableMessages, new Comparator<SMInAppMessage>() {
                        @Override
                        public int compare(SMInAppMessage first, SMInAppMessage second) {
                            if (first.creation < second.creation) {
                                return -1;
                            } else if (first.creation == second.creation) {
                                return 0;
                            }
                            return 1;
                        }
                    });
                    callback.onAfterProcess(usableMessages);
                }
            }
        });
    }

    /**
     * The passed object and the cached entry may be different instances, so both are updated; the
     * cache is saved only when the cached flag actually changes.
     */
    void markAsSeen(Context context, SMInAppMessage message) {
        SMInAppMessage cachedMessage = getSMManager().getCacheManager().getFromInAppMessageCache(message.id);

        if (cachedMessage != null && !cachedMessage.seen) {
            cachedMessage.seen = true;
            getSMManager().getCacheManager().saveInAppMessageCache(context);
        }

        message.seen = true;
    }

    void markAsUnseen(Context context, SMInAppMessage message){
        SMInAppMessage cachedMessage = getSMManager().getCacheManager().getFromInAppMessageCache(message.id);

        if (cachedMessage != null && cachedMessage.seen) {
            cachedMessage.seen = false;
            getSMManager().getCacheManager().saveInAppMessageCache(context);
        }

        message.seen = false;
    }

    /**
     * Unknown ids and already deleted messages cause no save; the entry stays cached and is only
     * hidden by getUsableMessages.
     */
    void markAsDeleted(Context context, String messageId) {
        CacheManager cacheManager = getSMManager().getCacheManager();
        SMInAppMessage cachedMessage = cacheManager.getFromInAppMessageCache(messageId);

        if (cachedMessage != null && !cachedMessage.deleted) {
            cachedMessage.deleted = true;
            cacheManager.saveInAppMessageCache(context);
        }
    }

    /**
     * Flags every matching message first and then saves once, only if at least one flag changed.
     */
    void markAsDeleted(Context context, String[] ids) {
        boolean needSave = false;
        CacheManager cacheManager = getSMManager().getCacheManager();
        for (String id : ids) {
            SMInAppMessage cachedMessage = cacheManager.getFromInAppMessageCache(id);
            if (cachedMessage != null && !cachedMessage.deleted) {
                needSave = true;
                cachedMessage.deleted = true;
            }
        }
        if (needSave) {
            cacheManager.saveInAppMessageCache(context);
        }
    }

    void storeNewMessages(Context context, String response, long currentTime) {
        // Recorded before parsing, so an empty response or a parse failure still counts as a fetch
        // and delays the next one by a full interval.
        setLastFetch(context, currentTime);

        if (!(response == null || "".equals(response))) {
            ArrayList<SMInAppMessage> resultMessages = new ArrayList<>();
            try {
                JSONArray messages = new JSONArray(response);

                // The array holds the same objects as the list and is what goes out to the
                // broadcast and the live data.
                SMInAppMessage[] msgs = new SMInAppMessage[messages.length()];
                for (int i = 0; i < messages.length(); ++i) {
                    SMInAppMessage message = new SMInAppMessage(messages.get(i).toString());
                    resultMessages.add(message);
                    msgs[i] = message;

                    // Events go out while parsing, so if a later element fails, events for earlier
                    // messages are already sent while nothing is cached or announced.
                    getWebServiceManager().sendEvent(context, getEventPushReceived(message.id, message.data));
                }

                getSMManager().getCacheManager().addToInAppMessageCache(context, resultMessages);

                sendBroadcast(context, "SMReceivedInAppMessage", "SMDataInAppMessages", msgs);

                // postValue lets this run off the main thread; observers receive the value on the
                // main thread.
                getSMManager().getObserverManager().getInAppMessageLiveData().postValue(msgs);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occurred while parsing the messages", e);
            }
        }
    }

}
