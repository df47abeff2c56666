package com.melvarel.sdk;

/**
 * How often the in-app messages and contents are fetched. The names are stored, so they must not
 * change.
 */
public enum SMInAppRefreshType {
    None,
    Minutely,
    Hourly,
    Daily
}
