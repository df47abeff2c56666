// Stand-in for React Native's bridge map (the served 0.20.1 needs native code the JVM can't load).
package com.facebook.react.bridge;

/** A map that native code fills for JavaScript. */
public interface WritableMap extends ReadableMap {
    void putNull(String key);

    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);

    void putInt(String key, int value);

    void putString(String key, String value);

    void putArray(String key, WritableArray value);

    void putMap(String key, WritableMap value);
}
