/*
 * Gives React Native one RNMelvarelModule per context. That module forwards JavaScript calls to
 * the Manager singleton and emits SDK events back.
 */
package com.melvarel;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/** Registers the SDK's module with React Native. */
public class RNMelvarelPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new RNMelvarelModule(reactContext));
  }
}
