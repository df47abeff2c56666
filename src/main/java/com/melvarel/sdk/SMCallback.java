package com.melvarel.sdk;

/**
 * Callback of a call to the platform.
 */
public interface SMCallback {
    /**
     * @param response the body of the response
     */
    void onSuccess(String response);

    /**
     * @param errorCode the HTTP status, or 0 when no call was made
     * @param exception the cause of the error
     */
    void onError(int errorCode, Exception exception);
}
