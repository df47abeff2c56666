package com.melvarel.rnmobilesdk;

import com.melvarel.sdk.SMNotificationButton;

import java.util.HashMap;
import java.util.Map;

/**
 * A button as JavaScript gets it, with the same keys as the buttons of getInAppMessages.
 */
class ButtonBroadcastEventDataParser implements ObserverDataParser {
    @Override
    public Map<String, Object> wrap(Object data) {
        SMNotificationButton button = (SMNotificationButton) data;
        Map<String, Object> result = new HashMap<>();
        result.put("id", button.getId());
        result.put("value", button.getValue());
        result.put("label", button.getLabel());
        result.put("type", ButtonAction.valueOf(button.getLinkAction()).getValue());
        return result;
    }
}
