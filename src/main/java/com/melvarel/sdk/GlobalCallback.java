package com.melvarel.sdk;

/**
 * Callback of an internal task, given its result.
 */
interface GlobalCallback {
    void onAfterProcess(Object result);
}
