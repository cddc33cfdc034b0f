// Stand-in for React Native's bridge, which loads an Android-only JNI library and cannot run on a JVM.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** An array sent to JS, held in plain Java. */
public class WritableArray {
    private final List<Object> values = new ArrayList<>();

    /**
     * Only maps can be pushed here, whereas React Native's array also takes strings, numbers and
     * others.
     */
    public void pushMap(WritableMap map) {
        values.add(map);
    }

    public WritableMap getMap(int index) {
        return (WritableMap) values.get(index);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
