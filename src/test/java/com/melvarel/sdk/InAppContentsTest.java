/*
 * Checks in-app contents from fetch to use: the stub server serves five contents, and the SDK,
 * with daily content refresh, fetches them. The test then filters them by category, content type
 * and count, marks one as seen and runs a link action. Seen and link actions are reported to the
 * server as PushOpened and ClickButton events with the content id as PushID.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class InAppContentsTest extends Sdk {

    /**
     * Builds one content as JSON; more is appended raw after creation, so it must be empty or
     * begin with a comma. In this test, type 1 is returned for SMContentType.Url and type 2 for
     * Html.
     */
    static String content(String id, String category, int type, long creation, String more) {
        return "{\"id\":\"" + id + "\",\"title\":\"Title " + id + "\",\"body\":\"https://example.com/" + id + "\",\"type\":" + type
                + ",\"category\":\"" + category + "\",\"creation\":" + creation + more + "}";
    }

    static List<String> ids(List<SMInAppContent> contents) {
        return contents.stream().map(SMInAppContent::getId).collect(Collectors.toList());
    }

    private boolean sent(String action, String id) {
        // Contents are reported under PushID, so the content id is matched against that field.
        return server.events().stream().anyMatch(e -> e.get("Action").getAsString().equals(action) && e.get("PushID").getAsString().equals(id));
    }

    @Test
    public void contentsAreFetchedFilteredAndOpened() throws Exception {
        long now = System.currentTimeMillis();
        server.addInAppContent("[" + content("older", "news", 1, now - 1000, "") + ","
                + content("newer", "news", 1, now, ",\"links\":[{\"id\":\"l\",\"label\":\"Open\",\"value\":\"app://news/newer\",\"action\":1}]") + ","
                + content("html", "news", 2, now, "") + "," + content("promo", "promo", 1, now, "") + ","
                + content("expired", "news", 1, now, ",\"expiration\":" + (now - 1)) + "]");
        SMSettings settings = Sdk.legacy(server);
        settings.InAppContentRefreshType = SMInAppRefreshType.Daily;
        sdk.start(settings, Sdk.app());

        // Waits for the fetch: of the five contents only newer and older match news with type Url,
        // because html has type 2, promo is in another category and expired has an expiration in
        // the past.
        Sdk.await(() -> sdk.getInAppContents("news", SMContentType.Url, 5).size() == 2);
        // Newest creation first: newer (now) before older (now - 1000).
        assertEquals(Arrays.asList("newer", "older"), ids(sdk.getInAppContents("news", SMContentType.Url, 5)));
        // A limit of 1 keeps only the newest.
        assertEquals(Arrays.asList("newer"), ids(sdk.getInAppContents("news", SMContentType.Url, 1)));
        assertEquals(Arrays.asList("html"), ids(sdk.getInAppContents("news", SMContentType.Html, 5)));
        List<SMInAppContent> promo = new ArrayList<>();
        // The callback form delivers the same filtered list asynchronously.
        sdk.getInAppContents("promo", SMContentType.Url, 5, promo::addAll);
        assertEquals(Arrays.asList("promo"), ids(promo));

        SMInAppContent newer = sdk.getInAppContents("news", SMContentType.Url, 1).get(0);
        sdk.setInAppContentAsSeen(newer);
        // Read back from the SDK, so the seen flag is stored and not only set on the local object.
        assertTrue(sdk.getInAppContents("news", SMContentType.Url, 1).get(0).hasBeenSeen());
        Sdk.await(() -> sent("PushOpened", "newer"));

        sdk.executeLinkAction(Sdk.app(), newer.getLinks()[0], newer);
        // The link's value becomes the data of an ACTION_VIEW intent, which Robolectric records as
        // a started activity.
        Intent opened = shadowOf(Sdk.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("app://news/newer", opened.getDataString());
        Sdk.await(() -> sent("ClickButton", "newer"));
    }
}
