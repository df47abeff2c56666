package com.melvarel;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;
import java.util.Map;

final class RNHelpers {
  private RNHelpers() {
    // This class is not meant to be initialized
  }

  static WritableArray convertListToWritableArray(List<?> list) {
    WritableArray eventsArray = Arguments.createArray();

    if (list.isEmpty()) {
      return eventsArray;
    }

    for (Object item : list) {
      if (item instanceof Map) {
        eventsArray.pushMap(convertMapToWritableMap((Map<String, Object>) item));
      } else if (item instanceof List) {
        eventsArray.pushArray(convertListToWritableArray((List<?>) item));
      } else if (item instanceof Boolean) {
        eventsArray.pushBoolean((Boolean) item);
      } else if (item instanceof Integer) {
        eventsArray.pushInt((Integer) item);
      } else if (item instanceof Double || item instanceof Long) {
        eventsArray.pushDouble(((Number) item).doubleValue());
      } else if (item instanceof String) {
        eventsArray.pushString((String) item);
      } else {
        eventsArray.pushNull();
      }
    }

    return eventsArray;
  }

  static WritableMap convertMapToWritableMap(Map<String, Object> map) {
    WritableMap aMap = Arguments.createMap();
    if (map.entrySet().isEmpty()) {
      return aMap;
    }

    for (Map.Entry<String, Object> entry : map.entrySet()) {
      Object value = entry.getValue();
      String key = entry.getKey();

      if (value instanceof Map) {
        aMap.putMap(key, convertMapToWritableMap((Map<String, Object>) value));
      } else if (value instanceof List) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) value;
        aMap.putArray(key, convertListToWritableArray(list));
      } else if (value instanceof Boolean) {
        aMap.putBoolean(key, (Boolean) value);
      } else if (value instanceof Integer) {
        aMap.putInt(key, (Integer) value);
      } else if (value instanceof Double) {
        aMap.putDouble(key, (Double) value);
      } else if (value instanceof String) {
        aMap.putString(key, (String) value);
      } else if (value instanceof Long) {
        long longValue = (Long) value;
        aMap.putDouble(key, (double) longValue);
      } else {
        aMap.putNull(key);
      }
    }

    return aMap;
  }
}
