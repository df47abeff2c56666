package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Fetches the in-app contents from the platform into the content cache, and picks the usable
 * contents of a category from it.
 */
class InAppContentManager extends InAppManager {

    /**
     * This type name becomes the storage key prefix for the last-fetch time.
     */
    InAppContentManager() {
        super("SMInAppContent");
    }

    DownloadImage getDownloadImage() {
        return new DownloadImage();
    }

    void fetchNewContent(Context context) {
        getSMManager().getCacheManager().asyncLoadInAppContentCache(context, loaded -> {
            // As for in-app messages, the time stored is when the request started.
            final long lastFetch = isItTimeToGetNewData(context, SMManager.IN_APP_CONTENT_REFRESH_TYPE);
            final long currentTime = getTime();

            if (lastFetch != FETCH_NOT_NEEDED) {
                getWebServiceManager().getContent(context, new SMCallback() {
                    @Override
                    public void onSuccess(String response) {
                        SMLog.i("SM_SDK", "Contents retrieved from the server");
                        storeNewContent(context, response, currentTime);
                    }

                    @Override
                    public void onError(int errorType, Exception exception) {
                        SMLog.d("SM_SDK", "Could not retrieve the contents from the server");
                    }
                });
            } else {
                SMLog.d("SM_SDK", "In-App contents: no fetch needed");
            }
        });
    }

    /**
     * The fetched contents replace the cached ones. Images already downloaded are kept; the others
     * that are to be downloaded are fetched from the content body, and the cache is saved again
     * when each arrives.
     */
    void storeNewContent(Context context, String response, long currentTime) {
        setLastFetch(context, currentTime);

        if (response == null || "".equals(response)) {
            return;
        }
        CacheManager cacheManager = getSMManager().getCacheManager();
        try {
            JSONArray jsonContents = new JSONArray(response);
            HashMap<String, Bitmap> images = cacheManager.getDownloadedImages();
            ArrayList<SMInAppContent> contents = new ArrayList<>();

            for (int i = 0; i < jsonContents.length(); ++i) {
                SMInAppContent content = new SMInAppContent(jsonContents.get(i).toString());
                content.image = images.get(content.id);
                contents.add(content);

                getWebServiceManager().sendEvent(context, new SMEventPushReceived(content.id, content.logicalType, content.data));
            }

            cacheManager.clearInAppContentCache();
            cacheManager.addToInAppContentCache(contents);
            cacheManager.saveInAppContentCache(context);

            for (SMInAppContent content : contents) {
                if (content.toBeDownloaded && content.image == null) {
                    getDownloadImage().execute(content.body, new AfterDownload() {
                        @Override
                        public void onAfterDownload(Bitmap bitmap) {
                            content.image = bitmap;
                            cacheManager.saveInAppContentCache(context);
                        }
                    });
                }
            }

            sendBroadcast(context, "SMReceivedInAppContent", "SMDataInAppContents", contents);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while parsing the contents", e);
        }
    }

    /**
     * At most count contents of the category and type, most recent first, leaving out expired
     * ones (an expiration of 0 means none) and once-only ones seen in an earlier session. The
     * cache must be loaded.
     */
    ArrayList<SMInAppContent> getUsableContent(String category, SMContentType type, int count) {
        ArrayList<SMInAppContent> usableContents = new ArrayList<>();
        long now = getTime();

        for (SMInAppContent content : getSMManager().getCacheManager().getInAppContents(category)) {
            if (usableContents.size() >= count) {
                break;
            }
            boolean expired = content.expiration != 0 && content.expiration < now;
            boolean used = content.displayMode == SMInAppContent.DisplayMode.OnlyOnce && content.seen && !content.firstSeenInCurrentSession;
            if (content.type == type && !expired && !used) {
                usableContents.add(content);
            }
        }
        return usableContents;
    }

    /**
     * The callback gets the ArrayList once the content cache is loaded.
     */
    void getUsableContent(Context context, String category, SMContentType type, int count, GlobalCallback callback) {
        getSMManager().getCacheManager().asyncLoadInAppContentCache(context, loaded -> callback.onAfterProcess(getUsableContent(category, type, count)));
    }

    /**
     * The cached copy is changed and saved only when it was not seen yet. The caller's instance is
     * always updated.
     */
    void markAsSeen(Context context, SMInAppContent content) {
        CacheManager cacheManager = getSMManager().getCacheManager();
        for (SMInAppContent cachedContent : cacheManager.getInAppContents(content.category)) {
            if (cachedContent.id.equals(content.id) && !cachedContent.seen) {
                cachedContent.seen = true;
                cachedContent.firstSeenInCurrentSession = true;
                cacheManager.saveInAppContentCache(context);
            }
        }
        content.seen = true;
        content.firstSeenInCurrentSession = true;
    }
}
