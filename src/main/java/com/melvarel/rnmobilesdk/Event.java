package com.melvarel.rnmobilesdk;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * An event as JavaScript sends it: "type" (a code of SMEventFactory), "name" (custom events),
 * "profile" (the user) and "data" (a map whose values are sent as text; null values are left out).
 */
class Event {
    Integer type;
    String name;
    String profile;
    Hashtable<String, String> data;

    Event(HashMap<String, Object> map) {
        Object typeValue = map.get("type");
        type = typeValue instanceof Number ? ((Number) typeValue).intValue() : null;
        name = (String) map.get("name");
        profile = map.get("profile") == null ? "" : (String) map.get("profile");

        Object dataValue = map.get("data");
        if (dataValue instanceof Map) {
            data = new Hashtable<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) dataValue).entrySet()) {
                Object value = entry.getValue();
                if (value != null) {
                    // JavaScript numbers come as Double: a whole number is sent without ".0".
                    boolean whole = value instanceof Double && (Double) value % 1 == 0;
                    data.put(entry.getKey().toString(), whole ? String.valueOf(((Double) value).longValue()) : value.toString());
                }
            }
        }
    }
}
