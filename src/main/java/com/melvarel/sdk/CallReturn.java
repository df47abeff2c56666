package com.melvarel.sdk;

/**
 * Outcome of one web service call: the response body, the exception if the call failed, the name
 * of the call and the HTTP status (0 when no status could be read).
 */
class CallReturn {
    String message;
    Exception exception;
    String origin;
    int responseCode = 0;
}
