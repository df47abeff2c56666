/*
 * Gives React Native one ElriFenClientModule per context. Building that module stores the context
 * in its static field, and publishDialogueEvent needs that field before any event can reach
 * JavaScript.
 */
package com.elrifen.blueconicreactnative;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/** Registers the plug-in's native module with React Native. */
public class ElriFenClientPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new ElriFenClientModule(reactContext));
  }
}
