/*
 * Builds the map sent to JavaScript for an SDK notification message: its id plus the notification
 * title and body, under the same "title" and "body" keys that in-app messages use.
 */
package com.melvarel.rnmobilesdk;

import com.melvarel.sdk.SMNotificationMessage;

import java.util.HashMap;
import java.util.Map;

class NotificationMessageBroadcastEventDataParser implements ObserverDataParser {
    @Override
    public Map<String, Object> wrap(Object data) {
        SMNotificationMessage message = (SMNotificationMessage) data;
        Map<String, Object> result = new HashMap<>();
        result.put("id", message.getId());
        result.put("title", message.getNotificationTitle());
        result.put("body", message.getNotificationBody());
        return result;
    }
}
