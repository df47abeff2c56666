// Stand-in for React Native: a bridge array backed by a Java ArrayList.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    @Override public void pushNull() { values.add(null); }
    @Override public void pushBoolean(boolean value) { values.add(value); }
    @Override public void pushDouble(double value) { values.add(value); }
    @Override public void pushInt(int value) { values.add(value); }
    @Override public void pushString(String value) { values.add(value); }
    @Override public void pushArray(WritableArray array) { values.add(array); }
    @Override public void pushMap(WritableMap map) { values.add(map); }
    @Override public int size() { return values.size(); }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : values) {
            // Nested maps and arrays come back as plain Java maps and lists here, while React
            // Native's JavaOnlyArray returns a shallow copy of its list.
            result.add(value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value);
        }
        return result;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
