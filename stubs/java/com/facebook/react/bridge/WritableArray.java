// Stand-in for React Native's bridge array (the served 0.20.1 needs native code the JVM can't load).
package com.facebook.react.bridge;

/** An array that native code fills for JavaScript. */
public interface WritableArray extends ReadableArray {
    void pushNull();

    void pushBoolean(boolean value);

    void pushDouble(double value);

    void pushInt(int value);

    void pushString(String value);

    void pushArray(WritableArray array);

    void pushMap(WritableMap map);

    int size();
}
