// Stand-in for React Native's bridge map (the served 0.20.1 needs native code the JVM can't load).
package com.facebook.react.bridge;

import java.util.HashMap;

/** A map handed over from JavaScript. */
public interface ReadableMap {
    boolean hasKey(String name);

    HashMap<String, Object> toHashMap();
}
