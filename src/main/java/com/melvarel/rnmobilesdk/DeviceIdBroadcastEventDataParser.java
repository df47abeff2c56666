/*
 * Wraps the device id that an SDK observer delivers as the "deviceId" entry of a one-key map for
 * JavaScript.
 */
package com.melvarel.rnmobilesdk;

import java.util.HashMap;
import java.util.Map;

class DeviceIdBroadcastEventDataParser implements ObserverDataParser {
    @Override
    public Map<String, Object> wrap(Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("deviceId", data);
        return result;
    }
}
