// Stand-in for React Native: a bridge map backed by a Java LinkedHashMap.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public JavaOnlyMap() {
    }

    /** A map as JavaScript would pass it in: nested maps stay plain Java maps. */
    public JavaOnlyMap(Map<String, ?> values) {
        this.values.putAll(values);
    }

    @Override public boolean hasKey(String name) { return values.containsKey(name); }
    @Override public void putNull(String key) { values.put(key, null); }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public void putArray(String key, WritableArray value) { values.put(key, value); }
    @Override public void putMap(String key, WritableMap value) { values.put(key, value); }

    /** Nested bridge maps and arrays come back as plain Java maps and lists. */
    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof ReadableMap) {
                value = ((ReadableMap) value).toHashMap();
            } else if (value instanceof WritableArray) {
                value = ((WritableArray) value).toArrayList();
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
