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

  static WritableArray convertListToWritableArray(List<Map<String, Object>> list) {
    WritableArray eventsArray = Arguments.createArray();

    if (list.isEmpty()) {
      return eventsArray;
    }

    for (Map<String, Object> item : list) {
      WritableMap map = convertMapToWritableMap(item);
      eventsArray.pushMap(map);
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
