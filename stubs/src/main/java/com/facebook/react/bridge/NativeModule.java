// Stand-in for React Native's bridge, which loads an Android-only JNI library and cannot run on a JVM.
package com.facebook.react.bridge;

/** A module that JS reaches under its name. */
public interface NativeModule {
    String getName();
}
