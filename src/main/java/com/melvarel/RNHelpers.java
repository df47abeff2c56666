/*
 * Converts plain Java Lists and Maps into React Native bridge WritableArray and WritableMap
 * objects. The two methods call each other to handle any depth of nesting. Boolean, Integer and
 * String values carry over directly, Long and Double become doubles, and anything else, including
 * null, becomes a null entry.
 */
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

  /**
   * The list must not be null; the empty check only returns early, giving the same empty array the
   * loop would.
   */
  static WritableArray convertListToWritableArray(List<?> list) {
    WritableArray array = Arguments.createArray();

    if (list.isEmpty()) {
      return array;
    }

    for (Object item : list) {
      // The unchecked cast means a nested map with non-String keys fails with ClassCastException
      // when its keys are read.
      if (item instanceof Map) {
        array.pushMap(convertMapToWritableMap((Map<String, Object>) item));
      } else if (item instanceof List) {
        array.pushArray(convertListToWritableArray((List<?>) item));
      } else if (item instanceof Boolean) {
        array.pushBoolean((Boolean) item);
      } else if (item instanceof Integer) {
        array.pushInt((Integer) item);
      } else if (item instanceof Double || item instanceof Long) {
        // A Long above 2^53 loses precision as a double, for example 9007199254740993 becomes
        // 9007199254740992.
        array.pushDouble(((Number) item).doubleValue());
      } else if (item instanceof String) {
        array.pushString((String) item);
      } else {
        // null and other Number types such as Float or Short end up here as a null entry rather
        // than an error.
        array.pushNull();
      }
    }

    return array;
  }

  /**
   * The map must not be null; the type checks match convertListToWritableArray, with Long handled
   * last instead of alongside Double.
   */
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
        aMap.putArray(key, convertListToWritableArray((List<?>) value));
      } else if (value instanceof Boolean) {
        aMap.putBoolean(key, (Boolean) value);
      } else if (value instanceof Integer) {
        aMap.putInt(key, (Integer) value);
      } else if (value instanceof Double) {
        aMap.putDouble(key, (Double) value);
      } else if (value instanceof String) {
        aMap.putString(key, (String) value);
      } else if (value instanceof Long) {
        // A Long widens to double implicitly, so 5L is stored as 5.0.
        aMap.putDouble(key, (Long) value);
      } else {
        aMap.putNull(key);
      }
    }

    return aMap;
  }
}
