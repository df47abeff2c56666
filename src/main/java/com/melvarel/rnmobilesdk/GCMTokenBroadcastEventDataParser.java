/*
 * Wraps the token that an SDK observer delivers as the "token" entry of a one-key map for
 * JavaScript.
 */
package com.melvarel.rnmobilesdk;

import java.util.HashMap;
import java.util.Map;

class GCMTokenBroadcastEventDataParser implements ObserverDataParser {
    @Override
    public Map<String, Object> wrap(Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("token", data);
        return result;
    }
}
