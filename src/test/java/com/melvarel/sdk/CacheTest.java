/*
 * Tests CacheManager from a class that extends Sdk, using its sdk and server fields and static
 * helpers. The first test fills the caches with a message, two contents (one with a downloaded
 * image), a displayed push and an event that fails to send, then replaces the SDK with a fresh one
 * started on the same settings and checks all of it comes back from storage. Others check that two
 * event cache loads keep each stored event once, and that messages age out by the item life span,
 * with Auto resolving to a week or a day.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpServer;

import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

public class CacheTest extends Sdk {
    /**
     * One timestamp for the whole test, so every message and content date is measured from the
     * same instant.
     */
    private final long now = System.currentTimeMillis();

    private List<SMInAppContent> contents(SMContentType type) {
        // Up to 5 contents of category news and the given type.
        return sdk.getInAppContents("news", type, 5);
    }

    @Test
    public void eventsMessagesContentsAndTheLatestPushComeBackAfterARestart() throws Exception {
        // A real PNG drawn from a platform icon, served over HTTP so the picture content has an
        // image to download.
        byte[] png = new BitmapHelper().getByteArrayFromBitmap(BitmapFactory.decodeResource(Sdk.app().getResources(), android.R.drawable.ic_dialog_info));
        HttpServer images = Sdk.serve(png);
        server.addInAppMessage(InAppMessagesTest.message("m", now, 0));
        // The picture content's image URL is pointed at the local image server; the second content
        // has display-mode once.
        server.addInAppContent("[" + InAppContentsTest.content("picture", "news", 3, now, ",\"download\":1,\"display-mode\":\"always\"").replace(
                "https://example.com/picture", "http://127.0.0.1:" + images.getAddress().getPort() + "/picture.png") + ","
                + InAppContentsTest.content("once", "news", 1, now, ",\"display-mode\":\"once\"") + "]");
        SMSettings settings = Sdk.legacy(server);
        settings.InAppMessageRefreshType = SMInAppRefreshType.Daily;
        settings.InAppContentRefreshType = SMInAppRefreshType.Daily;
        sdk.start(settings, Sdk.app());
        // Waits until the message, the image content and its downloaded bitmap are all present.
        Sdk.await(() -> InAppMessagesTest.list(sdk).size() == 1 && contents(SMContentType.Image).size() == 1
                && contents(SMContentType.Image).get(0).getImage() != null);
        // With the image server stopped, the bitmap found after the restart cannot be a new
        // download.
        images.stop(0);
        sdk.setInAppContentAsSeen(contents(SMContentType.Url).get(0));
        // Seen in this session, the once content is still listed; only after the restart is it
        // left out.
        assertEquals(1, contents(SMContentType.Url).size());
        sdk.displayNotification(Sdk.app(), NotificationIconsTest.push());
        // From here the server answers 503, so the event below fails to send and stays cached with
        // status Failed.
        server.failWith(503);
        Hashtable<String, String> data = new Hashtable<>();
        data.put("colour", "blue");
        sdk.sendSMEvent(new SMEvent("kept", data, null));
        Sdk.await(() -> sdk.getCacheManager().getEventsCache().stream().anyMatch(e -> e.getStatus() == SMEvent.Status.Failed));
        // Lets pending work finish before the SDK is replaced.
        Sdk.settle();

        // A fresh SDK in the same app, so everything asserted below must come from what the first
        // one stored.
        sdk = Sdk.reset();
        sdk.start(settings, Sdk.app());
        Sdk.settle();

        SMEvent event = sdk.getCacheManager().getEventsCache().stream().filter(e -> e.name.equals("kept")).findFirst().get();
        // The event's data map survives the restart with its colour entry.
        assertEquals(data, event.Data);
        assertEquals("Title m", InAppMessagesTest.list(sdk).get(0).getTitle());
        SMInAppContent picture = contents(SMContentType.Image).get(0);
        assertEquals("Title picture", picture.getTitle());
        assertNotNull(picture.getImage());
        // A content shown only once and seen in an earlier session is left out.
        assertTrue(contents(SMContentType.Url).isEmpty());
        // The push displayed before the restart, p1, is still the last one known.
        assertEquals("p1", sdk.getLastRemotePushNotification().get("id"));
    }

    @Test
    public void eventCacheAskedForTwiceBeforeItIsReadKeepsEachEventOnce() throws Exception {
        CacheManager stored = new CacheManager();
        // With eventCacheLoaded set, this CacheManager stores one event for the next one to read
        // back.
        stored.eventCacheLoaded = true;
        stored.addToEventsCache(Sdk.app(), new SMEvent("kept", null, null));
        CacheManager cache = new CacheManager();
        // Two loads asked for before either has finished must not each add the stored event: one
        // event is expected.
        cache.asyncLoadEventCache(Sdk.app(), null);
        cache.asyncLoadEventCache(Sdk.app(), null);
        Sdk.settle();
        assertEquals(1, cache.getEventsCache().size());
    }

    /**
     * Builds a message with the given expiration and sets receptionDate directly, so the test
     * controls its age.
     */
    private static void cached(CacheManager cache, String id, long receptionDate, long expiration) {
        SMInAppMessage message = new SMInAppMessage(InAppMessagesTest.message(id, receptionDate, expiration));
        message.receptionDate = receptionDate;
        cache.inAppMessagesCache.put(id, message);
    }

    @Test
    public void messagesAgeOutByTheCacheLifeSpan() {
        Application app = Sdk.app();
        CacheManager cache = new CacheManager();
        SMClearCache[] spans = {SMClearCache.Day, SMClearCache.Week, SMClearCache.Month, SMClearCache.Quarter, SMClearCache.None};
        // Days for each span; None gets 1000 days so its messages are older than any other span
        // would allow.
        long[] days = {1, 7, 30, 90, 1000};
        for (int i = 0; i < spans.length; i++) {
            cache.itemLifeSpan = spans[i];
            cache.inAppMessagesCache.clear();
            // kept is one minute younger than the span, aged one minute older, expired ended a
            // millisecond ago; for Week, kept is 7 × 86 400 000 − 60 000 ms old.
            cached(cache, "kept", now - days[i] * 86_400_000L + 60_000, 0);
            cached(cache, "aged", now - days[i] * 86_400_000L - 60_000, 0);
            cached(cache, "expired", now, now - 1);
            cache.clearInAppMessageCache(app);
            // None ages nothing out: only a message's own expiration removes it.
            assertEquals(spans[i].name(), spans[i] == SMClearCache.None ? 2 : 1, cache.inAppMessagesCache.size());
            assertTrue(cache.inAppMessagesCache.containsKey("kept"));
        }
        // A clear has just run, so the last clear is not too old.
        assertFalse(cache.isLastClearTooOld(app));
        // None caches no new message.
        cache.addToInAppMessageCache(app, new SMInAppMessage(InAppMessagesTest.message("new", now, 0)));
        // itemLifeSpan is still None from the loop's last round, so the new message is not added
        // and the size stays 2.
        assertEquals(2, cache.inAppMessagesCache.size());

        // Auto keeps messages a week while in-app messages are on, else a day.
        SMManager.CACHE_ITEM_LIFE_SPAN = SMClearCache.Auto;
        SMManager.inAppMessagesActivated = true;
        assertEquals(SMClearCache.Week, cache.getItemLifeSpan());
        SMManager.inAppMessagesActivated = false;
        assertEquals(SMClearCache.Day, cache.getItemLifeSpan());
    }
}
