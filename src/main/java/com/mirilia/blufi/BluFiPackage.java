/*
 * Lets React Native create this library's native module: the host registers the package, and each
 * createNativeModules call builds one new BluFiModule in a one-element list.
 */
package com.mirilia.blufi;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * The module's entry point: the host app adds this package, and React Native asks it for the
 * "RNBluFi" native module.
 */
public class BluFiPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new BluFiModule(reactContext));
    }
}
