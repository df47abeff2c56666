// Stand-in for Huawei AppGallery Connect (HMS is not served by any registry): only the members the
// SDK calls.
package com.huawei.agconnect;

public class AGConnectOptions {
    /**
     * No configuration is present, so every path gives null.
     */
    public String getString(String path) {
        return null;
    }
}
