package com.melvarel.sdk;

/**
 * Information about the device sent with {@link SMManager#sendDeviceInfos(SMDeviceInfos)}.
 */
public class SMDeviceInfos {
    /**
     * The identifier of the user in the app.
     */
    public String ExternalId = "";
}
