/*
 * Callback contract that BluFiModule implements and passes to BluFiManager.setup. BluFiModule
 * turns each callback into an onChangeState event that carries a matching state string or an
 * error.
 */
package com.mirilia.blufi;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

public interface ScanResultListener {

    public abstract void onScanDeviceListResult(WritableMap device);
    public abstract void onFoundDevice(String device);
    public abstract void onScanWifiResult(WritableArray list);
    /**
     * These are boxed Booleans, and BluFiModule unboxes isWrongPassword, so a null value throws
     * NullPointerException.
     */
    public abstract void onConfigWifi(Boolean isConnected, Boolean isWrongPassword);
    public abstract void onSendCustomDataSuccess();
    public abstract void onCompleteConfig(String uid);
    public abstract void onBluetoothConnected(Boolean isConnected);
    public abstract void onDeviceConnected(Boolean isConnected);
    /**
     * BluFiModule sends errorType's toString text as the "error" field.
     */
    public abstract void onError(ErrorType errorType);
}
