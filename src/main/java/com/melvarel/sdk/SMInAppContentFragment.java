/*
 * Shows a category's in-app contents as an Android dialog fragment, either embedded or full
 * screen, and leaves the layout and redrawing to subclasses. initialiseFragment stores the type,
 * category and count both in fields and in the arguments bundle, and onCreateView reads them back
 * from there. SMManager.loadCacheAsynchronously decides how contents are loaded. When it is false
 * they are read at once and kept in the saved state. When it is true they start empty and arrive
 * later through a callback, after which executeRefresh redraws the view. Either show overload
 * turns full-screen mode on, and the dialog opens only if there is content.
 */
package com.melvarel.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Hashtable;

/*
 * The SMInAppContentFragment class is the base class used to display the In App Contents of a category.
 */
abstract class SMInAppContentFragment extends DialogFragment {
    /**
     * Keys for the saved-instance bundle; unlike the argument keys below, these are instance
     * fields.
     */
    final String IS_FULL_SCREEN = "IsFullScreen";
    final String CONTENT = "Content";
    /**
     * Only the show overloads set this to true; onCreateView reads it to decide whether to reveal
     * the close button, and it survives recreation through the saved state.
     */
    boolean fullScreen = false;
    /**
     * Argument keys written by initialiseFragment and read back in onCreateView.
     */
    static final String CONTENT_TYPE = "ContentType";
    static final String CONTENT_CATEGORY = "ContentCategory";
    static final String CONTENT_COUNT = "ContentCount";
    /**
     * Stays 1 until initialiseFragment or the arguments set it.
     */
    int count = 1;
    String category = null;
    SMContentType type = null;
    /**
     * Null until initialised; hasContent and getContentCount treat null as an empty list.
     */
    ArrayList<SMInAppContent> contents = null;

    /**
     * Builds the subclass layout; called from onCreateView only when type is set, and in
     * full-screen mode the layout needs a view with the id sm_close_button.
     */
    abstract View getInitialisedView(LayoutInflater inflater, ViewGroup container);
    /**
     * Each call builds a new instance, so overriding these factories swaps in another
     * collaborator.
     */
    InAppContentManager getInAppContentManager() {
        return new InAppContentManager();
    }

    ButtonFactory getButtonFactory() {
        return new ButtonFactory();
    }

    WebServiceManager getWebServiceManager() {
        return new WebServiceManager();
    }

    /**
     * Redraws the given view from contents; onViewCreated calls it after an asynchronous load, and
     * refresh calls it when the list changes while visible.
     */
    abstract void executeRefresh(View view);

    SMEventPushOpened getEventPushOpened(String messageID, Hashtable<String, String> data, SMInAppContent.DisplayMode displayMode) {
        return new SMEventPushOpened(messageID, data, displayMode);
    }

    /**
     * Public constructor needed to respect Android's fragment way of working. It should
     * never be used manually.
     */
    @SuppressWarnings({ "unused", "WeakerAccess" })
    public SMInAppContentFragment() {}

    @Override
    public void onSaveInstanceState (Bundle outState) {
        outState.putBoolean(IS_FULL_SCREEN, this.fullScreen);
        // Contents are serialized only in synchronous mode; in asynchronous mode they are reloaded
        // after recreation instead.
        if (!SMManager.loadCacheAsynchronously) {
            outState.putSerializable(CONTENT, this.contents);
        }
        superOnSaveInstanceState(outState);
    }

    /**
     * Calls the DialogFragment implementation of onSaveInstanceState().
     *
     * @param outState the bundle saved value
     */
    void superOnSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Initialise the fragment (setting the default category and loading the content)
     *
     * @param fragmentToInitialise the fragment to initialise
     * @param type the content type
     * @param category the category
     * @param count the maximum count of messages to display
     */
    static void initialiseFragment(SMInAppContentFragment fragmentToInitialise, SMContentType type, String category, int count) {
        // The arguments bundle lets Android rebuild the fragment with the same type, category and
        // count.
        Bundle bundle = new Bundle();
        bundle.putInt(CONTENT_TYPE, type.getValue());
        bundle.putString(CONTENT_CATEGORY, category);
        bundle.putInt(CONTENT_COUNT, count);

        fragmentToInitialise.setArguments(bundle);
        // The fields are also set directly so that show() can use them before onCreateView runs.
        fragmentToInitialise.count = count;
        fragmentToInitialise.category = category;
        fragmentToInitialise.type = type;

        // In asynchronous mode the list starts empty and is filled later by onViewCreated or show.
        if (SMManager.loadCacheAsynchronously) {
            fragmentToInitialise.contents = new ArrayList<>();
        }
        else {
            fragmentToInitialise.contents = fragmentToInitialise.getInAppContentManager().getUsableContent(category, type, count);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        // Values from the arguments replace whatever initialiseFragment put in the fields.
        Bundle args = this.getArguments();
        if (args != null) {
            SMContentType type = SMContentType.fromInteger(args.getInt(CONTENT_TYPE));
            String category = args.getString(CONTENT_CATEGORY);
            int count = args.getInt(CONTENT_COUNT);

            this.type = type;
            this.count = count;
            this.category = category;
        }

        if (savedInstanceState != null) {
            this.fullScreen = savedInstanceState.getBoolean(IS_FULL_SCREEN);

            // Mirrors onSaveInstanceState: an empty list in asynchronous mode makes hasContent
            // false, so onViewCreated loads the contents again.
            if (!SMManager.loadCacheAsynchronously) {
                this.contents = (ArrayList<SMInAppContent>) savedInstanceState.getSerializable(CONTENT);
            }
            else {
                this.contents = new ArrayList<>();
            }
        }

        // A null type means the fragment was never initialised, and the method then returns a null
        // view.
        if (this.type != null) {
            try {
                rootView = this.getInitialisedView(inflater, container);
                // Manage close button here
                if (this.fullScreen) {
                    // Kept in a final local so the anonymous listener can dismiss this fragment.
                    final SMInAppContentFragment fragment = this;

                    ImageButton button = rootView.findViewById(R.id.sm_close_button);
                    button.setVisibility(View.VISIBLE);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.dismiss();
                        }
                    });
                }
            }
            catch(Exception e) {
                SMLog.e("SM_SDK", "An error occurred while creating the layout of the In App Content fragment", e);
            }
        }
        else {
            SMLog.d("SM_SDK", String.format("No content for the category \"%s\"", this.category));
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loads only when the list is null or empty and mode is asynchronous; the callback stores
        // the result and then redraws the view.
        if (!this.hasContent() && SMManager.loadCacheAsynchronously) {
            getInAppContentManager().getUsableContent(getContext(), category, type, count, result -> {
                contents = (ArrayList<SMInAppContent>) result;
                executeRefresh(view);
            });
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        if (SMManager.loadCacheAsynchronously) {
            // In asynchronous mode this overload fills contents through the synchronous
            // getUsableContent overload, replacing the empty list set by initialiseFragment.
            this.contents = getInAppContentManager().getUsableContent(this.category, this.type, count);
        }

        // Returns -1 when nothing is shown; otherwise it returns the transaction id from
        // DialogFragment.
        int ret = -1;
        if (this.hasContent()) {
            this.fullScreen = true;
            // The style must be set before the dialog is shown for full-screen display to take
            // effect.
            this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.SMFullScreenDialog);
            ret = this.superShow(transaction, tag);
        }
        else {
            SMLog.d("SM_SDK", String.format("No content for the category \"%s\"", this.category));
        }
        return ret;
    }

    /**
     * Calls the DialogFragment implementation of show().
     *
     * @param transaction fragment transaction
     * @param tag fragment tag
     * @return the fragment transaction id
     */
    int superShow(FragmentTransaction transaction, String tag) {
        return super.show(transaction, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Full-screen mode and style are set before any branch runs, so they are in place even
        // when the dialog is shown later from the callback.
        this.fullScreen = true;
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.SMFullScreenDialog);

        if (SMManager.loadCacheAsynchronously) {
            // In asynchronous mode the dialog is shown only from the callback, and only if the
            // result is non-empty.
            getInAppContentManager().getUsableContent(getContext(), this.category, this.type, count, result -> {
                contents = (ArrayList<SMInAppContent>) result;
                if (hasContent()) {
                    superShow(manager, tag);
                } else {
                    SMLog.d("SM_SDK", String.format("No content for the category \"%s\"", category));
                }
            });
        }
        else if (this.hasContent()){
            this.superShow(manager, tag);
        }
        else {
            SMLog.d("SM_SDK", String.format("No content for the category \"%s\"", this.category));
        }
    }

    /**
     * Calls the DialogFragment implementation of show().
     *
     * @param manager fragment manager
     * @param tag fragment tag
     */
    void superShow(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    /**
     * True if this fragment has a content displayable on the phone.
     */
    public boolean hasContent() {
        if (this.contents != null && this.contents.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the number of displayable contents on the phone.
     */
    public int getContentCount() {
        int count = 0;
        if (this.contents != null) {
            count = this.contents.size();
        }
        return count;
    }

    /**
     * Refresh the In App Content. This method can be called anytime from the application to refresh the content displayed by
     * the fragment. If the fragment is currently visible, then it will actually refresh the UI.
     */
    public void refresh() {
        try {
            // A null result, or one equal to the current list (ArrayList.equals compares elements
            // pairwise), leaves everything unchanged. Otherwise the list is replaced, but the UI
            // is redrawn only when the fragment is visible, non-empty and has a view; if not, the
            // new list waits for the next display.
            getInAppContentManager().getUsableContent(getContext(), this.category, this.type, this.count, result -> {
                ArrayList<SMInAppContent> list = (ArrayList<SMInAppContent>) result;
                if (list != null && !list.equals(contents)) {
                    contents = list;
                    if (isVisible() && hasContent()) {
                        View view = getView();
                        if (view != null) {
                            executeRefresh(view);
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while refreshing the In App Content", e);
        }
    }

    /**
     * The category of the content.
     */
    public String getContentCategory() {
        return this.category;
    }

    /**
     * The type of content.
     */
    public SMContentType getContentType() {
        return this.type;
    }

    void sendOpenEvent(SMInAppContent message) {
        // Only unseen messages produce an opened event, and the event is sent before the message
        // is marked as seen.
        if (!message.seen) {
            SMEventPushOpened eventPushOpened = this.getEventPushOpened(message.id, message.data, message.displayMode);
            this.getWebServiceManager().sendEvent(this.getContext(), eventPushOpened);
            this.getInAppContentManager().markAsSeen(getContext(), message);
        }
    }
}
