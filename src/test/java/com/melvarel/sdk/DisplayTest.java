/*
 * Tests how the SDK shows in-app messages and contents on screen, on a FragmentActivity built
 * after the SDK has fetched a text message t1, a web page message u1 and an HTML content c1 from
 * the server. It checks the message dialog and its button, SMViewActivity's title, history items
 * and closing, the navigation override's three answers, how dialog buttons are laid out in rows,
 * and the content list fragment both shown as a dialog and embedded. Opens and clicks are read
 * from the server's events with PushReceived left out.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.melvarel.sdk.PushTest.q;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DisplayTest extends Sdk {
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // PushTest's text message with its id renamed to t1.
        server.addInAppMessage(PushTest.TEXT.replace("m1", "t1"));
        // Type 1 with a web address as its body; button i1 opens the shop deep link.
        server.addInAppMessage(q("{'id':'u1','title':'Our shop','body':'https://shop.example/','type':1,"
                + "'btn':[{'id':'i1','label':'Shop','action':1,'value':'lanbefen://shop'}]}"));
        server.addInAppContent(q("{'id':'c1','title':'Spring offer','body':'<p>Ten percent off</p>','type':2,'category':'home',"
                + "'links':[{'id':'l1','label':'See more','action':1,'value':'lanbefen://offer'}]}"));
        SMSettings settings = Sdk.legacy(server);
        settings.InAppMessageRefreshType = SMInAppRefreshType.Minutely;
        settings.InAppContentRefreshType = SMInAppRefreshType.Minutely;
        sdk.start(settings, Sdk.app());
        // Waits for u1 in the message cache and at least one HTML content in category home.
        Sdk.await(() -> sdk.getCacheManager().getFromInAppMessageCache("u1") != null && !sdk.getInAppContents("home", SMContentType.Html, 5).isEmpty());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Depth-first search for a Button whose text equals the label exactly; null when none is
     * found.
     */
    static Button button(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // The loop runs only for a ViewGroup; any other view ends it at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button button = button(((ViewGroup) view).getChildAt(i), label);
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    /** The events other than PushReceived, once there are count. */
    private List<String> opensAndClicks(int count) throws Exception {
        // PushReceived events are left out both while waiting and in the returned list.
        Sdk.await(() -> server.events().stream().filter(event -> !event.get("Action").getAsString().equals("PushReceived")).count() >= count);
        List<String> events = PushTest.events(server, 0);
        events.removeIf(event -> event.startsWith("PushReceived"));
        return events;
    }

    @Test
    public void inAppMessageIsShownAndItsButtonRun() throws Exception {
        sdk.displayInAppMessage("t1", activity);
        // Runs the dialog transaction now so the fragment can be found by its tag below.
        activity.getSupportFragmentManager().executePendingTransactions();
        SMInAppMessage message = sdk.getCacheManager().getFromInAppMessageCache("t1");
        // Running the first button marks the message seen, sends ClickButton then PushOpened, and
        // starts an activity for the button's link.
        sdk.executeButtonAction(activity, message.buttons[0], message);

        assertTrue(message.hasBeenSeen());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(NotificationMessageDisplayer.DIALOG_TAG) != null);
        assertEquals(List.of("ClickButton t1 i1", "PushOpened t1"), opensAndClicks(2));
        assertEquals("lanbefen://shop", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private SMViewActivity webActivity() {
        sdk.displayInAppMessage("u1", activity);
        // Showing u1 starts SMViewActivity by intent; building the activity from that intent gives
        // the web page screen.
        return Robolectric.buildActivity(SMViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void webPageHasTitleNavigationAndButtons() throws Exception {
        SMViewActivity web = webActivity();
        assertEquals("Our shop", web.getSupportActionBar().getTitle());
        assertEquals("https://shop.example/", shadowOf(web.webView).getLastLoadedUrl());
        // File access is switched off in the message's web view.
        assertFalse(web.webView.getSettings().getAllowFileAccess());
        assertTrue(web.actionBarMenu.findItem(R.id.sm_action_navigation_back).isVisible());

        // Two history entries and a load event enable the back item while forward stays disabled;
        // after going back, forward turns enabled.
        shadowOf(web.webView).pushEntryToHistory("https://shop.example/");
        shadowOf(web.webView).pushEntryToHistory("https://shop.example/a");
        WebViewClient client = shadowOf(web.webView).getWebViewClient();
        client.onLoadResource(web.webView, "https://shop.example/a");
        assertTrue(web.actionBarMenu.findItem(R.id.sm_action_navigation_back).isEnabled());
        assertFalse(web.actionBarMenu.findItem(R.id.sm_action_navigation_forward).isEnabled());
        web.onOptionsItemSelected(web.actionBarMenu.findItem(R.id.sm_action_navigation_back));
        client.onLoadResource(web.webView, "https://shop.example/");
        assertTrue(web.actionBarMenu.findItem(R.id.sm_action_navigation_forward).isEnabled());
        web.onOptionsItemSelected(web.actionBarMenu.findItem(R.id.sm_action_navigation_forward));
        // Each item press reaches the web view once.
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
        assertEquals(1, shadowOf(web.webView).getGoForwardInvocations());

        // Selecting the item with id 0 runs button i1, as the ClickButton u1 i1 event shows, and
        // finishes the activity.
        web.onOptionsItemSelected(web.actionBarMenu.findItem(0));
        assertTrue(web.isFinishing());
        assertEquals(List.of("ClickButton u1 i1", "PushOpened u1"), opensAndClicks(2));
    }

    @Test
    public void navigationOverrideIsObeyed() {
        SMViewActivity web = webActivity();
        WebViewClient client = shadowOf(web.webView).getWebViewClient();
        // The override maps three URLs to the three options; any other URL makes requireNonNull
        // throw.
        SMManager.webViewNavigationOverride = (activity, url) -> {
            Map<String, SMWebViewNavigationOption> answers = Map.of("https://a/", SMWebViewNavigationOption.ResumeNavigation,
                    "app://b", SMWebViewNavigationOption.StopNavigationAndExecuteDeeplink, "https://c/", SMWebViewNavigationOption.StopNavigation);
            return java.util.Objects.requireNonNull(answers.get(url));
        };

        // ResumeNavigation gives false, so the web view goes on loading the URL itself.
        assertFalse(client.shouldOverrideUrlLoading(web.webView, request("https://a/")));
        assertFalse("an override that throws resumes", client.shouldOverrideUrlLoading(web.webView, request("https://other/")));
        assertFalse(web.isFinishing());
        // StopNavigation returns true and finishes the activity without starting another.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, request("https://c/")));
        assertTrue(web.isFinishing());
        assertNull(shadowOf(web).getNextStartedActivity());
        // StopNavigationAndExecuteDeeplink also returns true and starts an activity for the deep
        // link.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, request("app://b")));
        assertEquals("app://b", shadowOf(web).getNextStartedActivity().getDataString());

        // No installed app opens the link: navigation stops all the same.
        shadowOf(Sdk.app()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web.webView, request("app://b")));
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture, no redirect and no headers, for the given URL.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    /** The dialog's button container, for a message with these buttons. */
    private LinearLayout dialogButtons(String buttons) {
        // A dialog built directly from a message whose buttons are the given JSON.
        SMDialogFragment dialog = SMDialogFragment.newInstance(new InternalInAppMessage(q("{'id':'d','title':'T','body':'B','type':0,'btn':" + buttons + "}")));
        // The tag comes from the JSON's length, so the three dialogs in one test get different
        // tags.
        dialog.show(activity.getSupportFragmentManager(), "d" + buttons.length());
        activity.getSupportFragmentManager().executePendingTransactions();
        return dialog.getDialog().findViewById(R.id.sm_dialog_button_container);
    }

    @Test
    public void dialogButtonsGoInRowsThatFit() {
        LinearLayout shortLabels = dialogButtons("[{'id':'1','label':'Yes'},{'id':'2','label':'No'}]");
        // Short labels fit side by side: one row holding both buttons.
        assertEquals(1, shortLabels.getChildCount());
        assertEquals(2, ((LinearLayout) shortLabels.getChildAt(0)).getChildCount());

        LinearLayout longLabel = dialogButtons("[{'id':'1','label':'" + "Long label ".repeat(30) + "'},{'id':'2','label':'No'}]");
        // A label repeated 30 times does not fit, so the container holds two children, the second
        // a bare Button rather than a row.
        assertEquals(2, longLabel.getChildCount());
        assertTrue("one button a row, no row", longLabel.getChildAt(1) instanceof Button);

        // With null for the buttons the dialog still gets an OK button.
        assertTrue("OK when it has none", button(dialogButtons("null"), "OK") != null);
    }

    @Test
    public void contentFragmentShowsACategory() throws Exception {
        // Shown as a dialog the fragment keeps its close button; added into android.R.id.content
        // it hides it.
        SMInAppContentListFragment fullScreen = SMInAppContentListFragment.newInstance("home", SMContentType.Html, 5);
        fullScreen.show(activity.getSupportFragmentManager(), "contents");
        activity.getSupportFragmentManager().executePendingTransactions();
        View view = fullScreen.getView();
        SMInAppContentListFragment embedded = SMInAppContentListFragment.newInstance("home", SMContentType.Html, 5);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, embedded).commitNow();

        // The list's first child shows c1's title.
        assertEquals("Spring offer", ((android.widget.TextView) ((ViewGroup) view.findViewById(R.id.sm_content_list)).getChildAt(0)).getText().toString());
        assertEquals(View.GONE, embedded.getView().findViewById(R.id.sm_close_button).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.sm_close_button).getVisibility());
        // Clicking the link's button starts an activity for its deep link.
        button(view, "See more").performClick();
        assertEquals("lanbefen://offer", shadowOf(activity).getNextStartedActivity().getDataString());
        // Close dismisses the dialog fragment, so it is no longer added.
        view.findViewById(R.id.sm_close_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(fullScreen.isAdded());
        Sdk.settle();
        // Shown twice and its link clicked, the content still yields a single PushOpened after the
        // one ClickButton.
        assertEquals("opened once", List.of("ClickButton c1 l1", "PushOpened c1"), opensAndClicks(2));
    }
}
