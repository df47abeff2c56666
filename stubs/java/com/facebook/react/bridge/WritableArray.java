// Stand-in for React Native's bridge array (the served 0.20.1 needs native code the JVM can't load).
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array that native code fills for JavaScript. */
public interface WritableArray {
    void pushMap(WritableMap map);

    int size();

    ArrayList<Object> toArrayList();
}
