/*
 * Bridges BluFi device provisioning to React Native. JavaScript calls setupWithCertificate first,
 * which hands the certificate bundle and the scan listener to BluFiManager, and then drives
 * scanning, connecting and Wi-Fi configuration through the other bridge methods. Results come back
 * through the listener and the GATT callback, and each one becomes a map emitted as an
 * "onChangeState" event whose "state" string names the step. A broadcast receiver, registered in
 * the constructor and removed by dispose, adds events when the phone's Bluetooth is switched on or
 * off.
 */
package com.mirilia.blufi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class BluFiModule extends ReactContextBaseJavaModule {
  private ReactContext reactContext;
  /**
   * Every event is emitted under this one name. Listeners tell events apart by the "state" key, or
   * by "isError" true, which onError sends without any "state".
   */
  private final String CHANGE_STATE = "onChangeState";
  // Android's generic GATT failure status (133), which the SDK keeps hidden.
  private static final int GATT_ERROR = 133;

  private BluFiManager.GattCallback gattCallback = new BluFiManager.GattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      Log.d("tag", "onConnectionStateChange" + status + "----" + newState);
      // Reconnect after a generic GATT failure
      if (status == GATT_ERROR) {
        BluFiManager.disconnectGatt();
        BluFiManager.connectGatt();
      }

      // Only an authorization failure that also ends in the disconnected state is reported to
      // JavaScript; other status and state pairs are only logged.
      if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION && newState == BluetoothProfile.STATE_DISCONNECTED) {
        WritableMap params = Arguments.createMap();
        params.putString("state", "BLUETOOTH_INTERRUPTED");
        sendEvent(CHANGE_STATE, params);
      }
    }
  };

  /**
   * Passed to BluFiManager.setup; each callback turns a manager result into one onChangeState
   * event.
   */
  private ScanResultListener scanResultListener = new ScanResultListener() {
    @Override
    public void onScanDeviceListResult(WritableMap msg) {
      Log.d("DEBUG", "onScanDeviceListResult: " + msg);
      msg.getString("address");
    }

    @Override
    public void onFoundDevice(String address) {
      WritableMap params = Arguments.createMap();
      params.putString("state", "FOUND_DEVICE");
      params.putString("address", address);
      sendEvent(CHANGE_STATE, params);
    }

    @Override
    public void onScanWifiResult(WritableArray list) {
      WritableMap params = Arguments.createMap();
      params.putArray("listWifi", list);
      params.putString("state", "WIFI_LIST");
      params.putBoolean("isError", false);
      sendEvent(CHANGE_STATE, params);
    }

    @Override
    public void onConfigWifi(Boolean isConnectedWifi, Boolean isWrongPassword) {
      // A wrong password ends here with CONFIG_WIFI and isValidPassword false, so ROUTER_AVAILABLE
      // is sent only otherwise. For example, the arguments (true, false) produce ROUTER_AVAILABLE
      // with isConnected true.
      if (isWrongPassword) {
        WritableMap params = Arguments.createMap();
        params.putBoolean("isValidPassword", false);
        params.putString("state", "CONFIG_WIFI");
        params.putBoolean("isError", false);
        sendEvent(CHANGE_STATE, params);

        return;
      }

      WritableMap params = Arguments.createMap();
      params.putBoolean("isConnected", isConnectedWifi);
      params.putString("state", "ROUTER_AVAILABLE");
      params.putBoolean("isError", false);
      sendEvent(CHANGE_STATE, params);
    }

    @Override
    public void onSendCustomDataSuccess() {
      WritableMap params = Arguments.createMap();
      params.putString("state", "CUSTOM_DATA");
      params.putBoolean("isError", false);
      sendEvent(CHANGE_STATE, params);
    }

    @Override
    public void onCompleteConfig(String deviceId) {
      WritableMap params = Arguments.createMap();
      params.putString("state", "COMPLETE_CONFIG");
      params.putString("deviceId", deviceId);
      params.putBoolean("isError", false);
      sendEvent(CHANGE_STATE, params);
    }

    @Override
    public void onBluetoothConnected(Boolean isConnected) {
      WritableMap params = Arguments.createMap();
      params.putBoolean("isConnected", isConnected);
      params.putString("state", "CONNECTED_BLUETOOTH");
      params.putBoolean("isError", false);
      sendEvent(CHANGE_STATE, params);
    }


    @Override
    public void onDeviceConnected(Boolean isConnected) {
      WritableMap params = Arguments.createMap();
      params.putBoolean("isConnected", isConnected);
      params.putString("state", "CONNECT");
      params.putBoolean("isError", false);
      sendEvent(CHANGE_STATE, params);
    }

    @Override
    public void onError(ErrorType type) {
      WritableMap params = Arguments.createMap();
      params.putBoolean("isError", true);
      // The error is sent as the enum's toString text, and the map has no state key.
      params.putString("error", type.toString());
      sendEvent(CHANGE_STATE, params);
    }
  };

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      WritableMap params = Arguments.createMap();
      if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        // Falls back to ERROR when the extra is missing. ERROR and the TURNING_ON and TURNING_OFF
        // states match no case and emit nothing; the two emitted events carry no isError key.
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch (state) {
          case BluetoothAdapter.STATE_OFF:
            params.putBoolean("isConnected", false);
            params.putString("state", "CONNECTED_BLUETOOTH_ANDROID_UPDATE");
            sendEvent(CHANGE_STATE, params);
            break;
          case BluetoothAdapter.STATE_ON:
            params.putBoolean("isConnected", true);
            params.putString("state", "CONNECTED_BLUETOOTH_ANDROID_UPDATE");
            sendEvent(CHANGE_STATE, params);
            break;
        }
      }
    }
  };


  /**
   * Only this constructor registers the receiver, so once dispose has run, this instance no longer
   * gets adapter events.
   */
  public BluFiModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    registerBoardReceiver();
  }

  @Override
  public String getName() {
    return "RNBluFi";
  }

  /**
   * JavaScript passes cert, ca, privateKey, but CustomNanoData takes cert, key, ca, so the middle
   * two arguments are swapped back here. The callback gets the secret key read back from
   * BluFiManager after setup.
   */
  @ReactMethod
  public void setupWithCertificate(String cert, String ca, String privateKey, String cognitoId, String env, Callback callback) {
    Log.d("DEBUG", "setupWithCertificate");
    BluFiManager.setup(new CustomNanoData(cert, privateKey, ca, cognitoId, env), getCurrentActivity(), scanResultListener);
    callback.invoke(BluFiManager.getCustomData().secretKey);
  }

  @ReactMethod
  public void bluetoothSettings() {
    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    // NEW_TASK is needed to start an activity from a non-Activity context. NO_HISTORY keeps
    // settings off the back stack once the user leaves.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    // Does nothing when no app handles the settings action, which avoids
    // ActivityNotFoundException.
    if (intent.resolveActivity(reactContext.getPackageManager()) != null) {
      reactContext.startActivity(intent);
    }
  }

  @ReactMethod
  public void requestWifiList() {
    Log.d("DEBUG", "getDeviceWifiList");
    BluFiManager.scanDeviceWifi();
  }

  @ReactMethod
  public void configDeviceWithSSID(String ssid, String password) {
    BluFiManager.configure(ssid, password);
  }

  @ReactMethod
  public void dispose() {
    Log.d("DEBUG", "closed");
    BluFiManager.dispose();
    unregisterBoardReceiver();
  }

  @ReactMethod
  public void connectDevice(String address) {
    // A null address is dropped without any event. gattCallback is handed to the manager here, so
    // GATT status changes reach the reconnect logic above.
    if (address != null) BluFiManager.connectDevice(getReactApplicationContext(), address, gattCallback);
  }

  @ReactMethod
  public void cancelAddDevice(String device){
    BluFiManager.cancelAddDevice(device);
  }

  private void sendEvent(String eventName, WritableMap params) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  private void registerBoardReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

    reactContext.registerReceiver(receiver, filter);
  }

  private void unregisterBoardReceiver() {
    // unregisterReceiver throws when the receiver is not registered, for example on a second
    // dispose call. The exception is swallowed so that repeated dispose calls return quietly.
    try {
      reactContext.unregisterReceiver(receiver);
    } catch (Exception e) {
    }
  }
}
