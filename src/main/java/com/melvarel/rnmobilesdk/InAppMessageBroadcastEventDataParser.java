/*
 * Maps SDK in-app messages to plain maps for JavaScript. The array branch calls wrap again for
 * each element, and each button goes through ButtonBroadcastEventDataParser, so a button's type
 * arrives as the code 30 or 31.
 */
package com.melvarel.rnmobilesdk;

import com.melvarel.sdk.SMInAppMessage;
import com.melvarel.sdk.SMNotificationButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One message gives its map, with the keys of getInAppMessages; the array that the in-app message
 * observer delivers gives a map holding the list of them under "inAppMessages".
 */
class InAppMessageBroadcastEventDataParser implements ObserverDataParser {
    @Override
    public Map<String, Object> wrap(Object data) {
        // An array of two messages gives {"inAppMessages": [map, map]}, and an empty array gives
        // the key with an empty list.
        if (data instanceof SMInAppMessage[]) {
            List<Map<String, Object>> messages = new ArrayList<>();
            for (SMInAppMessage message : (SMInAppMessage[]) data) {
                messages.add(wrap(message));
            }
            Map<String, Object> result = new HashMap<>();
            result.put("inAppMessages", messages);
            return result;
        }

        SMInAppMessage message = (SMInAppMessage) data;
        Map<String, Object> result = new HashMap<>();
        result.put("id", message.getId());
        result.put("title", message.getTitle());
        result.put("body", message.getBody());
        result.put("creationDate", message.getCreationDate());
        result.put("expirationDate", message.getExpirationDate());
        result.put("receptionDate", message.getReceptionDate());
        result.put("hasBeenSeen", message.hasBeenSeen());
        // The type goes out as its integer code, not as the SDK enum.
        result.put("type", message.getType().getValue());

        List<Map<String, Object>> buttons = new ArrayList<>();
        // A message with no buttons still gets the "buttons" key, holding an empty list.
        if (message.getButtons() != null) {
            for (SMNotificationButton button : message.getButtons()) {
                buttons.add(new ButtonBroadcastEventDataParser().wrap(button));
            }
        }
        result.put("buttons", buttons);
        return result;
    }
}
