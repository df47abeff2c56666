package com.melvarel.sdk;

/**
 * What the SDK web view does with a URL, as decided by {@link SMWebViewNavigationOverride}.
 */
public enum SMWebViewNavigationOption {
    ResumeNavigation,
    StopNavigationAndExecuteDeeplink,
    StopNavigation
}
