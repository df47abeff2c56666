package com.melvarel.sdk;

/**
 * How long cached in-app messages are kept.
 */
public enum SMClearCache {
    /**
     * A week when the in-app messages are enabled, otherwise a day.
     */
    Auto,
    /**
     * Messages are kept until they expire.
     */
    None,
    Day,
    Week,
    Month,
    Quarter
}
