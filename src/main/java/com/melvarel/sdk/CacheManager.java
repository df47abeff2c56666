/*
 * Holds in-memory caches of in-app messages keyed by id, in-app contents grouped by category,
 * pending events and the latest notification, and persists them through StorageManager. Callers
 * can load everything at once with loadCache, or load each cache on its own with the async
 * methods, which use loaded and loading flags and queued callbacks so that a cache is read from
 * storage once. Entries added before a load finishes are kept: for events they are appended to the
 * stored list, and for messages and contents they replace the stored map. The message lifetime
 * used for expiry is fixed at construction from SMManager settings, and the expiry pass runs at
 * most once a day.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

class CacheManager {
    static final String LAST_CLEAR_TIME = "SMLastClearTime";
    static final String IN_APP_MESSAGES_CACHE = "SMInAppMessagesCache";
    static final String IN_APP_CONTENT_CACHE = "SMInAppContentCache";
    static final String NOTIFICATIONS_CACHE = "SMNotificationsCache";
    static final String EVENTS_CACHE = "SMEventsCache";
    /**
     * Keyed by message id; replaced wholesale when a load finishes, so callers must not hold on to
     * the map itself.
     */
    HashMap<String, SMInAppMessage> inAppMessagesCache;
    /**
     * Category to contents, each list kept newest first by addToInAppContentCache.
     */
    HashMap<String, ArrayList<SMInAppContent>> inAppContentCache;
    CopyOnWriteArrayList<SMEvent> eventsCache;
    ConcurrentLinkedQueue<SMEvent> userEventQueue;
    SMClearCache itemLifeSpan;
    Bundle latestNotification;
    /**
     * Callbacks waiting for the content load. Set to null once they have run; after that the
     * loaded flag sends later callers down the immediate path, which does not touch this list.
     */
    ArrayList<GlobalCallback> inAppContentCallbacks;
    ArrayList<GlobalCallback> inAppMessageCallbacks;
    boolean inAppMessageCacheLoaded;
    /**
     * True only between the start of an async message load and its completion; together with the
     * loaded flag it gives the three states that asyncLoadInAppMessageCache branches on.
     */
    boolean inAppMessageCacheLoading;
    boolean inAppContentCacheLoaded;
    boolean inAppContentCacheLoading;
    boolean eventCacheLoaded;
    boolean notificationCacheLoaded;
    private StorageManager storageManager;
    // Properties stored for the latest notification
    private final String[] NOTIFICATION_PROPERTIES = new String[]{
        "aps",
        "btn",
        "mainAction",
        "pushMedia",
        "pushType",
        "sm"
    };

    CacheManager() {
        this.inAppMessagesCache = new HashMap<>();
        this.inAppContentCache = new HashMap<>();
        this.eventsCache = new CopyOnWriteArrayList<>();
        this.userEventQueue = new ConcurrentLinkedQueue<>();
        this.inAppContentCallbacks = new ArrayList<>();
        this.inAppMessageCallbacks = new ArrayList<>();
        this.inAppMessageCacheLoaded = false;
        this.inAppMessageCacheLoading = false;
        this.inAppContentCacheLoaded = false;
        this.inAppContentCacheLoading = false;
        this.eventCacheLoaded = false;
        this.notificationCacheLoaded = false;
        // Runs last, so the lifetime reflects the SMManager settings at the moment this instance
        // is created; later changes to those settings are not picked up.
        this.init();
    }

    StorageManager getStorageManager() {
        if (this.storageManager == null) {
            this.storageManager = new StorageManager();
        }

        return this.storageManager;
    }

    long getTime() {
        return System.currentTimeMillis();
    }

    void init() {
        this.itemLifeSpan = this.getItemLifeSpan();
    }

    SMClearCache getItemLifeSpan() {
        // Auto picks a week when in-app messages are activated and a day otherwise; an explicit
        // setting is used as is.
        if (SMManager.CACHE_ITEM_LIFE_SPAN == SMClearCache.Auto) {
            return SMManager.inAppMessagesActivated ? SMClearCache.Week : SMClearCache.Day;
        } else {
            return SMManager.CACHE_ITEM_LIFE_SPAN;
        }
    }

    /**
     * Reads synchronously on the calling thread and marks each cache loaded. Anything already held
     * in memory is replaced by the stored data.
     */
    void loadCache(Context context) {
        SMLog.i("SM_SDK", "All cache loading...");
        this.getStorageManager();
        // In-App Messages
        this.inAppMessagesCache = this.loadSingleCache(context, HashMap.class, IN_APP_MESSAGES_CACHE);
        this.inAppMessageCacheLoaded = true;
        // In-App Contents
        this.inAppContentCache = this.loadSingleCache(context, HashMap.class, IN_APP_CONTENT_CACHE);
        this.inAppContentCacheLoaded = true;
        // Events
        this.eventsCache = this.loadSingleCache(context, CopyOnWriteArrayList.class, EVENTS_CACHE);
        this.eventCacheLoaded = true;

        try {
            // A failure here leaves no notification but still marks the notification cache loaded,
            // so loading is not retried.
            this.latestNotification = this.retrieveLatestNotification(context);
        } catch (Exception e) {
            this.latestNotification = null;
            SMLog.e("SM_SDK", "An error occurred while reading the cache", e);
        }

        this.notificationCacheLoaded = true;
        SMLog.i("SM_SDK", "All cache loaded");

        // The expiry pass runs after loading, so it sees the stored messages.
        if (this.isLastClearTooOld(context)) {
            this.clearInAppMessageCache(context);
        }
    }

    <T> void asyncLoadSingleCache(Context context, Class<T> type, String property, GlobalCallback callback) {
        try {
            // Same fallback as loadSingleCache, but the result is delivered to the callback when
            // the storage read completes. An exception thrown while starting the read is only
            // logged, and the callback is then never called.
            this.getStorageManager().asyncReadFromPrivateFile(context, property, (data) -> {
                Object cache = this.upgradeCacheIfNeeded(data, property);
                if (cache == null) {
                    try {
                        Object instance = type.newInstance();
                        callback.onAfterProcess(instance);
                    } catch (Exception e) {
                        SMLog.e("SM_SDK", "An error occurred while instantiating a cache object", e);
                    }
                } else {
                    callback.onAfterProcess(cache);
                }
            });
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while reading the cache", e);
        }

    }

    <T> T loadSingleCache(Context context, Class<T> type, String property) {
        Object cache;

        try {
            // The value read is passed through the upgrade step before any type check, so stored
            // data in an older shape still ends up as the current type.
            cache = this.upgradeCacheIfNeeded(this.getStorageManager().readFromPrivateFile(context, property), property);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while reading the cache", e);
            cache = null;
        }

        if (cache == null) {
            try {
                // Builds an empty instance of the requested class by reflection. If that fails
                // too, null is returned.
                cache = type.newInstance();
            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occurred while instantiating a cache object", e);
            }
        }

        // Unchecked cast: the caller's class must match what the property stores after
        // upgradeCacheIfNeeded.
        return (T) cache;
    }

    // Converts caches written with older types to the current ones
    Object upgradeCacheIfNeeded(Object cache, String property) {
        // Events are written as an ArrayList by saveEventsCache, so this conversion runs on every
        // event read and not only for old data.
        if (property.equals(EVENTS_CACHE) && cache instanceof ArrayList) {
            cache = this.convertArrayListToCopyOnWriteArrayList((ArrayList<SMEvent>) cache);
        } else if (property.equals(IN_APP_MESSAGES_CACHE)) {
            HashMap<String, InternalInAppMessage> storedMessages = (HashMap<String, InternalInAppMessage>) cache;
            // Only the first value's type is checked; the map is assumed to hold a single value
            // type throughout.
            if (storedMessages != null && !storedMessages.isEmpty() && !(storedMessages.get(storedMessages.keySet().toArray()[0]) instanceof SMInAppMessage)) {
                cache = this.convertInternalInAppMessagesToSMInAppMessages(storedMessages);
            }
        }
        return cache;
    }

    private CopyOnWriteArrayList<SMEvent> convertArrayListToCopyOnWriteArrayList(ArrayList<SMEvent> events) {
        return new CopyOnWriteArrayList<>(events);
    }

    private HashMap<String, SMInAppMessage> convertInternalInAppMessagesToSMInAppMessages(HashMap<String, InternalInAppMessage> internalInAppMessages) {
        HashMap<String, SMInAppMessage> messages = new HashMap<>();

        for (String key : internalInAppMessages.keySet()) {
            messages.put(key, new SMInAppMessage(internalInAppMessages.get(key)));
        }
        return messages;
    }

    boolean isLastClearTooOld(Context context) {
        String lastClear = this.getStorageManager().read(context, LAST_CLEAR_TIME);
        // Ensures that value isn't empty or null as it can cause problems with Long.parseLong
        return TextUtils.isEmpty(lastClear) || this.getTime() - Long.parseLong(lastClear) > 86400000L;
    }

    void asyncLoadInAppMessageCache(Context context, GlobalCallback callback) {
        // Three cases. With no load started, a load begins and the callback is queued. When the
        // cache is loaded, the callback runs at once. While loading, the callback is queued and
        // runs when the load finishes.
        if (!this.inAppMessageCacheLoaded && !this.inAppMessageCacheLoading) {
            this.inAppMessageCacheLoading = true;

            if (callback != null) {
                this.inAppMessageCallbacks.add(callback);
            }

            SMLog.i("SM_SDK", "Loading In-App message cache...");
            this.asyncLoadSingleCache(context, HashMap.class, IN_APP_MESSAGES_CACHE, (data) -> {
                // Messages added while the load was running win, and the stored map is discarded
                // in that case.
                if (this.inAppMessagesCache.isEmpty()) {
                    this.inAppMessagesCache = (HashMap<String, SMInAppMessage>) data;
                }

                this.inAppMessageCacheLoaded = true;
                this.inAppMessageCacheLoading = false;
                SMLog.i("SM_SDK", "In-App message cache loaded");

                // Removes expired messages when the last clear is too old
                if (this.isLastClearTooOld(context)) {
                    this.clearInAppMessageCache(context);
                }

                Iterator<GlobalCallback> i = this.inAppMessageCallbacks.iterator();

                while (i.hasNext()) {
                    GlobalCallback queuedCallback = i.next();

                    try {
                        // Queued callbacks receive null and read the cache through the getters.
                        // One failing callback is logged and does not stop the others.
                        queuedCallback.onAfterProcess(null);
                    } catch (Exception e) {
                        SMLog.e("SM_SDK", "Error while executing callback", e);
                    }
                }

                this.inAppMessageCallbacks = null;
            });
        } else if (this.inAppMessageCacheLoaded || callback == null) {
            if (this.inAppMessageCacheLoaded && callback != null) {
                callback.onAfterProcess(null);
            }
        } else {
            this.inAppMessageCallbacks.add(callback);
        }

    }

    void clearInAppMessageCache(Context context) {
        long currentTime = this.getTime();
        boolean isDirty = false;
        long delay = 0L;

        // None falls through to the default, so the delay stays 0.
        switch (this.itemLifeSpan) {
            case None:
            default:
                break;
            case Day:
                delay = 86400000L;
                break;
            case Week:
                delay = 604800000L;
                break;
            case Month:
                delay = 2592000000L;
                break;
            case Quarter:
                delay = 7776000000L;
        }

        long receptionLimit = 0L;

        if (delay > 0L) {
            // For example, with Week and the current time T, messages with no expiration are
            // removed when received before T minus 604800000 ms. With None the limit stays 0, so
            // age alone never removes a message.
            receptionLimit = currentTime - delay;
        }

        Iterator<Map.Entry<String, SMInAppMessage>> i = this.inAppMessagesCache.entrySet().iterator();

        while (i.hasNext()) {
            SMInAppMessage value = i.next().getValue();

            // A message with an expiration time is judged only by it; the age limit applies only
            // to messages whose expiration is 0.
            if (value.expiration > 0L && value.expiration < currentTime || value.expiration == 0L && value.receptionDate < receptionLimit) {
                i.remove();
                isDirty = true;
            }
        }

        if (isDirty) {
            this.saveInAppMessageCache(context);
        }

        // Recorded even when nothing was removed, which restarts the 24-hour interval checked by
        // isLastClearTooOld.
        this.getStorageManager().write(context, LAST_CLEAR_TIME, String.valueOf(currentTime));
    }

    void addToInAppMessageCache(Context context, SMInAppMessage inAppMessage) {
        // With lifetime None, nothing is cached or saved at all.
        if (this.itemLifeSpan != SMClearCache.None) {
            // Unlike the list variant, this resets the reception date of a message that is already
            // cached, which restarts its age.
            inAppMessage.receptionDate = this.getTime();
            this.inAppMessagesCache.put(inAppMessage.id, inAppMessage);
            this.saveInAppMessageCache(context);
        }

    }

    void addToInAppMessageCache(Context context, ArrayList<SMInAppMessage> inAppMessages) {
        if (this.itemLifeSpan != SMClearCache.None) {
            long currentTime = this.getTime();
            Iterator<SMInAppMessage> iterator = inAppMessages.iterator();

            while (iterator.hasNext()) {
                SMInAppMessage message = iterator.next();
                SMInAppMessage oldCopy;
                // A message fetched again keeps its first reception date and its seen and deleted
                // state, so refreshing from the server neither resets its age nor undoes what the
                // user did.
                if (this.inAppMessagesCache.containsKey(message.id)) {
                    oldCopy = this.inAppMessagesCache.get(message.id);
                    message.receptionDate = Objects.requireNonNull(oldCopy).receptionDate;
                    message.seen = Objects.requireNonNull(oldCopy).seen;
                    message.deleted = Objects.requireNonNull(oldCopy).deleted;
                } else {
                    message.receptionDate = currentTime;
                }

                this.inAppMessagesCache.put(message.id, message);
            }

            this.saveInAppMessageCache(context);
        }

    }

    SMInAppMessage getFromInAppMessageCache(String inAppMessageId) {
        return this.inAppMessagesCache.get(inAppMessageId);
    }

    void saveInAppMessageCache(Context context) {
        try {
            // A copy of the map is written, not the live instance.
            this.getStorageManager().writeInPrivateFile(context, IN_APP_MESSAGES_CACHE, new HashMap<>(this.inAppMessagesCache));
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while writing the cache", e);
        }
    }

    ArrayList<SMInAppMessage> getInAppMessages() {
        // A snapshot list: changes to it do not reach the cache, but the message objects are
        // shared.
        return new ArrayList<>(this.inAppMessagesCache.values());
    }

    void asyncLoadInAppContentCache(Context context, GlobalCallback callback) {
        if (!this.inAppContentCacheLoaded && !this.inAppContentCacheLoading) {
            this.inAppContentCacheLoading = true;

            if (callback != null) {
                this.inAppContentCallbacks.add(callback);
            }

            SMLog.i("SM_SDK", "Loading In-App content cache...");
            this.asyncLoadSingleCache(context, HashMap.class, IN_APP_CONTENT_CACHE, (data) -> {
                // As for messages, contents added during the load replace the stored data. No
                // expiry pass runs for contents.
                if (this.inAppContentCache.isEmpty()) {
                    this.inAppContentCache = (HashMap<String, ArrayList<SMInAppContent>>) data;
                }

                this.inAppContentCacheLoading = false;
                this.inAppContentCacheLoaded = true;
                SMLog.i("SM_SDK", "In-App content cache loaded");
                Iterator<GlobalCallback> i = this.inAppContentCallbacks.iterator();

                while (i.hasNext()) {
                    GlobalCallback queuedCallback = i.next();

                    try {
                        queuedCallback.onAfterProcess(null);
                    } catch (Exception e) {
                        SMLog.e("SM_SDK", "Error while executing callback", e);
                    }
                }

                this.inAppContentCallbacks = null;
            });
        } else if (this.inAppContentCacheLoaded || callback == null) {
            if (this.inAppContentCacheLoaded && callback != null) {
                callback.onAfterProcess(null);
            }
        } else {
            this.inAppContentCallbacks.add(callback);
        }

    }

    /**
     * Contents are appended without checking for existing ids, and nothing is persisted here;
     * saveInAppContentCache does that.
     */
    void addToInAppContentCache(ArrayList<SMInAppContent> inAppContents) {
        if (inAppContents != null) {
            Iterator<SMInAppContent> contentIterator = inAppContents.iterator();

            while (contentIterator.hasNext()) {
                SMInAppContent content = contentIterator.next();
                if (!this.inAppContentCache.containsKey(content.category)) {
                    this.inAppContentCache.put(content.category, new ArrayList<>());
                }

                this.inAppContentCache.get(content.category).add(content);
            }

            Iterator<Map.Entry<String, ArrayList<SMInAppContent>>> entryIterator = this.inAppContentCache.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry<String, ArrayList<SMInAppContent>> entry = entryIterator.next();
                // Most recent content first
                Collections.sort(entry.getValue(), (o1, o2) -> o1.creation > o2.creation ? -1 : (o1.creation == o2.creation ? 0 : 1));
            }
        }

    }

    ArrayList<SMInAppContent> getInAppContents(String category) {
        // Returns the cached list itself, so changes made by the caller change the cache. A new
        // empty list is returned for an unknown category.
        return this.inAppContentCache.containsKey(category) ? this.inAppContentCache.get(category) : new ArrayList<>();
    }

    HashMap<String, Bitmap> getDownloadedImages() {
        HashMap<String, Bitmap> images = new HashMap<>();
        Iterator<Map.Entry<String, ArrayList<SMInAppContent>>> entryIterator = this.inAppContentCache.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<String, ArrayList<SMInAppContent>> entry = entryIterator.next();
            Iterator<SMInAppContent> contentIterator = entry.getValue().iterator();

            while (contentIterator.hasNext()) {
                SMInAppContent inAppContent = contentIterator.next();
                if (inAppContent.image != null) {
                    // Keyed by content id. If the same id appears in two categories, the one
                    // iterated last wins.
                    images.put(inAppContent.id, inAppContent.image);
                }
            }
        }

        return images;
    }

    void clearInAppContentCache() {
        // Clears memory only; the stored file keeps its data until saveInAppContentCache runs.
        this.inAppContentCache = new HashMap<>();
    }

    void saveInAppContentCache(Context context) {
        try {
            this.getStorageManager().writeInPrivateFile(context, IN_APP_CONTENT_CACHE, new HashMap<>(this.inAppContentCache));
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while writing the cache", e);
        }
    }

    void asyncLoadEventCache(Context context, GlobalCallback callback) {
        // There is no loading flag, so calls made before the first load completes each start a
        // read. The loaded check inside the callback keeps a later read from being applied twice.
        if (!this.eventCacheLoaded) {
            SMLog.i("SM_SDK", "Loading event cache...");
            this.asyncLoadSingleCache(context, CopyOnWriteArrayList.class, EVENTS_CACHE, (data) -> {
                if (this.eventCacheLoaded) {
                    // A read asked for earlier has already loaded the stored list, so it is not
                    // added twice.
                    SMLog.d("SM_SDK", "Cache already loaded (" + this.eventsCache.size() + ")");
                } else if (this.eventsCache.isEmpty()) {
                    this.eventsCache = (CopyOnWriteArrayList<SMEvent>) data;
                    SMLog.d("SM_SDK", "Cache finished loading (" + this.eventsCache.size() + "), no event sent in the meantime");
                } else {
                    // Stored events come first and events added during the load are appended. For
                    // example, 3 stored plus 2 added gives 5.
                    CopyOnWriteArrayList<SMEvent> eventsBuffer = this.eventsCache;
                    this.eventsCache = (CopyOnWriteArrayList<SMEvent>) data;
                    SMLog.d("SM_SDK", "Cache finished loading (" + this.eventsCache.size() + "), " + eventsBuffer.size() + " event(s) sent in the meantime");
                    this.eventsCache.addAll(eventsBuffer);
                    SMLog.d("SM_SDK", "Total events in cache: " + this.eventsCache.size());
                }

                this.eventCacheLoaded = true;
                SMLog.i("SM_SDK", "Event cache loaded");
                if (callback != null) {
                    // A callback is run only by the read that it was passed to; there is no queue
                    // for events.
                    callback.onAfterProcess(null);
                }

            });
        } else if (callback != null) {
            callback.onAfterProcess(null);
        }

    }

    void addToEventsCache(Context context, SMEvent event) {
        // Each change rewrites the whole list to storage.
        this.eventsCache.add(event);
        this.saveEventsCache(context);
    }

    void removeFromEventsCache(Context context, SMEvent event) {
        this.eventsCache.remove(event);
        this.saveEventsCache(context);
    }

    void clearEventsCache(Context context) {
        this.eventsCache.clear();
        this.saveEventsCache(context);
    }

    void saveEventsCache(Context context) {
        try {
            // Nothing is written before the stored list has been loaded; otherwise the partial
            // in-memory list would overwrite events still on disk.
            if (this.eventCacheLoaded) {
                // Written as an ArrayList; upgradeCacheIfNeeded converts it back when read.
                this.getStorageManager().writeInPrivateFile(context, EVENTS_CACHE, new ArrayList<>(this.eventsCache));
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while writing the cache", e);
        }

    }

    void asyncLoadNotificationCache(Context context, GlobalCallback callback) {
        if (!this.notificationCacheLoaded) {
            SMLog.i("SM_SDK", "Loading notification cache...");
            // Runs synchronously despite the method name, and the callback runs before this method
            // returns.
            this.latestNotification = this.retrieveLatestNotification(context);
            this.notificationCacheLoaded = true;
            SMLog.i("SM_SDK", "Notification cache loaded");
            if (callback != null) {
                callback.onAfterProcess(null);
            }
        } else if (callback != null) {
            callback.onAfterProcess(null);
        }

    }

    Bundle retrieveLatestNotification(Context context) {
        // The in-memory value takes precedence, and storage is read only when it is null.
        Bundle latestNotification = this.latestNotification;
        if (latestNotification == null) {
            latestNotification = this.getStorageManager().readSeveral(context, this.NOTIFICATION_PROPERTIES);
            // A stored set whose "aps" value is empty is treated as no notification.
            if (latestNotification.getString("aps").equals("")) {
                latestNotification = null;
            }
        }

        return latestNotification;
    }

    void setLatestNotification(Context context, Bundle newNotification) {
        this.latestNotification = newNotification;

        try {
            // Only the keys listed in NOTIFICATION_PROPERTIES are written; other entries of the
            // bundle are kept only in memory.
            this.getStorageManager().writeSeveral(context, this.latestNotification, this.NOTIFICATION_PROPERTIES);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while writing the cache", e);
        }

    }

    CopyOnWriteArrayList<SMEvent> getEventsCache() {
        // Returns the live list, which asyncLoadEventCache may replace, so callers should not keep
        // it across a load.
        return this.eventsCache;
    }

    Bundle getLatestNotification() {
        return this.latestNotification;
    }
}
