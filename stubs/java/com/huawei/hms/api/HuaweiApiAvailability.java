// Stand-in for Huawei Mobile Services (HMS is not served by any registry): only the members the SDK
// calls. It always reports HMS missing.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    /**
     * The code of a missing service, as ConnectionResult.SERVICE_MISSING.
     */
    private static final int SERVICE_MISSING = 1;

    public static HuaweiApiAvailability getInstance() {
        return new HuaweiApiAvailability();
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
