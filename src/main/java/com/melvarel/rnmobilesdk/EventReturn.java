package com.melvarel.rnmobilesdk;

import java.util.Map;

/**
 * Receives an event for JavaScript: its broadcast event type and its data.
 */
public interface EventReturn {
    void onReceive(String broadcastEventType, Map<String, Object> data);
}
