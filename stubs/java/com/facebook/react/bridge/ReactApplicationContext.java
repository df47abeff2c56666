// Stand-in for React Native: the application context that modules get, with the JS modules they emit to.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = new DeviceEventManagerModule.RCTDeviceEventEmitter();

    private Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    /** The host calls this when its activity comes to the foreground. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Only the device event emitter is a JavaScript module here. */
    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        return (T) emitter;
    }
}
