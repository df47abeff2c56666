package com.melvarel.sdk;

/**
 * Lets the app display an in-app message itself.
 */
public interface SMInAppMessageDisplay {
    /**
     * @param message the message about to be displayed
     * @return true to let the SDK display it, false if the app does
     */
    boolean onBeforeDisplay(SMInAppMessage message);
}
