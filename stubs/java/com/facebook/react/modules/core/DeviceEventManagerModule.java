// Stand-in for React Native: the device event emitter prints each event that native code sends to JavaScript.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public static class RCTDeviceEventEmitter {
        public void emit(String eventName, Object data) {
            System.out.println("emit " + eventName + " " + data);
        }
    }
}
