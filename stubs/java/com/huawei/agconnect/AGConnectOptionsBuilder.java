// Stand-in for Huawei AppGallery Connect (HMS is not served by any registry): only the members the
// SDK calls. No agconnect-services configuration exists here.
package com.huawei.agconnect;

import android.content.Context;

public class AGConnectOptionsBuilder {
    public AGConnectOptions build(Context context) {
        return new AGConnectOptions();
    }
}
