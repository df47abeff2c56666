package com.melvarel.rnmobilesdk;

import java.util.Map;

/**
 * Turns the payload of an SDK observer into the data map sent to JavaScript.
 */
interface ObserverDataParser {
    Map<String, Object> wrap(Object data);
}
