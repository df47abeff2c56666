package com.melvarel.sdk;

import android.app.Activity;

/**
 * Lets the app decide what the SDK web view does with a URL.
 */
public interface SMWebViewNavigationOverride {
    SMWebViewNavigationOption shouldHandleURL(Activity activity, String url);
}
