// Stand-in for Huawei Mobile Services (HMS is not served by any registry): the exception the SDK
// catches from a token request.
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
