package com.melvarel.sdk;

import java.util.ArrayList;

/**
 * Receives the in-app messages that can be displayed.
 */
public interface SMInAppMessageReturn {
    void onRetrieve(ArrayList<SMInAppMessage> messages);
}
