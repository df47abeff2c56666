/*
 * Gives React Native a single NotificationsModule built on its context.
 * MainApplication.getPackages lists this package before the SDK's and the plug-in's packages.
 */
package com.lanbefen.app;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/** Registers the app's own native module with React Native. */
public class NotificationsPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new NotificationsModule(reactContext));
    }
}
