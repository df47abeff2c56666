// Stand-in for React Native: the application context that modules get, with the JS modules they emit to.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = new DeviceEventManagerModule.RCTDeviceEventEmitter();

    public ReactApplicationContext(Context context) {
        super(context);
    }

    /** Only the device event emitter is a JavaScript module here. */
    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        return (T) emitter;
    }
}
