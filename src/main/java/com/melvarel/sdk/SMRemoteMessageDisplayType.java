package com.melvarel.sdk;

/**
 * How the SDK displays a received push.
 */
public enum SMRemoteMessageDisplayType {
    Automatic,
    None,
    Notification
}
