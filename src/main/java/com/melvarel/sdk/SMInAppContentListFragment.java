package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the In App Contents of a category, one under the other: the title, the body (the web page
 * of a Url content, the HTML of an Html content, the image of an Image content) and a button for
 * each link, which runs the link's action. The app adds it to one of its layouts, or shows it full
 * screen with show(), with a close button. A content shown for the first time is marked as seen
 * and its opened event is sent.
 */
public class SMInAppContentListFragment extends SMInAppContentFragment {

    /**
     * Public constructor needed to respect Android's fragment way of working. It should
     * never be used manually: use newInstance.
     */
    public SMInAppContentListFragment() {}

    /**
     * @param category the category of the contents
     * @param type     the type of the contents
     * @param count    the maximum count of contents to display
     * @return a fragment showing the usable contents of the category
     */
    public static SMInAppContentListFragment newInstance(String category, SMContentType type, int count) {
        SMInAppContentListFragment fragment = new SMInAppContentListFragment();
        initialiseFragment(fragment, type, category, count);
        return fragment;
    }

    @Override
    View getInitialisedView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.sm_in_app_content, container, false);
        executeRefresh(view);
        return view;
    }

    @Override
    void executeRefresh(View view) {
        LinearLayout list = view.findViewById(R.id.sm_content_list);
        list.removeAllViews();
        if (contents == null) {
            return;
        }
        Context context = view.getContext();
        for (SMInAppContent content : contents) {
            TextView title = new TextView(context);
            title.setText(content.title);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            list.addView(title);

            // The bodies share the height that the titles and links leave.
            View body = getBodyView(context, content);
            list.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            if (content.links != null) {
                for (SMLink link : content.links) {
                    Button button = new Button(context);
                    button.setText(link.label);
                    button.setOnClickListener(v -> getButtonFactory().onButtonClick(getContext(), link, content));
                    list.addView(button);
                }
            }
            sendOpenEvent(content);
        }
    }

    View getBodyView(Context context, SMInAppContent content) {
        if (content.type == SMContentType.Image && content.image != null) {
            ImageView image = new ImageView(context);
            image.setImageBitmap(content.image);
            return image;
        }
        SMWebView webView = new SMWebView(context);
        if (content.type == SMContentType.Image) {
            webView.loadImage(content.body);
        } else if (content.type == SMContentType.Html) {
            webView.loadData(Base64.encodeToString(content.body.getBytes(), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
        } else {
            webView.loadUrl(content.body);
        }
        return webView;
    }
}
