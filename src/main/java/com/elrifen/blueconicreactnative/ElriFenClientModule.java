package com.elrifen.blueconicreactnative;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Map;

/** The plug-in's React Native module: sends the plug-in's events to JavaScript. */
public class ElriFenClientModule extends ReactContextBaseJavaModule {
  // The client, not React Native, creates the plug-ins, so they reach JavaScript through the
  // context of the module that React Native created.
  private static ReactApplicationContext reactContext;

  ElriFenClientModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @Override
  public String getName() {
    return "ElriFenClientModule";
  }

  public static void publishDialogueEvent(Map<String, Object> properties, String eventName) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, toWritableMap(properties));
  }

  /** Strings stay strings, nested maps (the parameters) become nested maps. */
  @SuppressWarnings("unchecked")
  private static WritableMap toWritableMap(Map<String, ?> values) {
    WritableMap map = Arguments.createMap();
    for (Map.Entry<String, ?> entry : values.entrySet()) {
      Object value = entry.getValue();
      if (value == null) {
        map.putNull(entry.getKey());
      } else if (value instanceof Map) {
        map.putMap(entry.getKey(), toWritableMap((Map<String, ?>) value));
      } else {
        map.putString(entry.getKey(), value.toString());
      }
    }
    return map;
  }
}
