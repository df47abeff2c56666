// Stand-in for React Native's bridge array (the served 0.20.1 needs native code the JVM can't load).
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array handed over from JavaScript. */
public interface ReadableArray {
    ArrayList<Object> toArrayList();
}
