// Stand-in for Huawei Mobile Services (HMS is not served by any registry): only the members the SDK
// calls. HMS is missing, so no token can be had.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws ApiException {
        throw new ApiException("Huawei Mobile Services are missing");
    }
}
