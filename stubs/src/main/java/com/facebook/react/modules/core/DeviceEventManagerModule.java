// Stand-in for React Native's bridge, which loads an Android-only JNI library and cannot run on a JVM.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

/** Sends device events to JS. */
public class DeviceEventManagerModule {
    /** The JS side's event emitter: JS listeners subscribe to eventName. */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
