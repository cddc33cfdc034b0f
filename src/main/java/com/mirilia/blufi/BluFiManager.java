/*
 * Drives provisioning of a BLE device through BlufiClient and reports each step to a
 * ScanResultListener, keeping all state in static fields shared by every call. setup must run
 * first: it stores the data, activity and listener and, with Bluetooth on, starts a low-latency
 * scan that reports the first nearby device advertising BlufiConstants.UUID_SERVICE. connectDevice
 * then builds a client, and once GATT is prepared the MTU is requested and security negotiated,
 * which unlocks configure. The WriteState field moves through CONNECT, WIFI_LIST, CONFIG_WIFI,
 * CUSTOM_DATA and COMPLETE_CONFIG as callbacks arrive: a successful status reply to the Wi-Fi
 * settings sends JSON custom data, its acknowledgement triggers deauthentication, and the next
 * custom reply carries the device id. dispose ends the connection, stops scanning and frees the
 * client.
 */
package com.mirilia.blufi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;

import blufi.espressif.BlufiCallback;
import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BluFiManager {
    private static final String TAG = "BluFiManager";
    /**
     * One shared callback instance, because stopScan identifies the scan to stop by the same
     * callback object that startScan was given.
     */
    private static ScanCallback mScanCallback = new ScanCallback();
    private static BluetoothLeScanner mScanner;
    /**
     * Set by setup and read by scanDevice to reach the location service, so scanDevice needs setup
     * to have run.
     */
    private static Activity mActivity;
    private static BluetoothServerSocket btServerSocket;
    private static CustomNanoData mCustomData;
    private static BluetoothSocket btnConnectSocket;
    /**
     * Set once a matching device is reported, after which onScanResult ignores further results;
     * dispose and a failed service lookup in onGattPrepared clear it so a new scan can report
     * again.
     */
    private static Boolean isFoundDevice = false;

    private static BlufiClient mBlufiClient;
    /**
     * True only after a successful negotiation on the current client; configure refuses to send
     * while it is false, and connectDevice, destroyBlufiClient and a failed negotiation all set it
     * back to false.
     */
    private static boolean isSecurityNegotiated = false;
    /**
     * Step of the provisioning flow, read by the callbacks to decide what an incoming reply means;
     * dispose does not reset it.
     */
    private static WriteState state = WriteState.CONNECTED_BLUETOOTH;

    /**
     * Stores the inputs before any listener call. Without an adapter it reports failed_to_device;
     * with Bluetooth off it reports false and starts no scan; with Bluetooth on it reports true,
     * sets CONNECTED_BLUETOOTH and scans at once.
     */
    public static void setup(CustomNanoData data, Activity activity, ScanResultListener listener) {
        mCustomData = data;
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        mScanner = btAdapter != null ? btAdapter.getBluetoothLeScanner() : null;
        mActivity = activity;
        mScanResultListener = listener;

        if (btAdapter == null) {
            mScanResultListener.onError(ErrorType.failed_to_device);
        } else {
            if (btAdapter.isEnabled()) {
                Log.d(TAG, "bluetooth is enabled");
                mScanResultListener.onBluetoothConnected(true);
                state = WriteState.CONNECTED_BLUETOOTH;
                scanDevice();
            } else {
                mScanResultListener.onBluetoothConnected(false);
            }
        }
    }

    /**
     * Receiver of every result and error; assigned in setup and called by all callbacks without a
     * null check.
     */
    private static ScanResultListener mScanResultListener;

    private static class ScanCallback extends android.bluetooth.le.ScanCallback {

        @Override
        public void onScanFailed(int errorCode) {
            Log.d(TAG, "onScanFailed: " + errorCode);
            super.onScanFailed(errorCode);
            mScanResultListener.onError(ErrorType.failed_to_device);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d(TAG, "onBatchScanResults: " + results);
            // Each batched result goes to onLeScan without the isFoundDevice check that
            // onScanResult applies.
            for (ScanResult result : results) {
                onLeScan(result);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!isFoundDevice) {
                onLeScan(result);
            }
        }

        /**
         * A device is reported when its signal is at least -75 dBm and its advertised UUIDs
         * include the service; for example RSSI -70 with the UUID passes, while -80 does not.
         * Devices with no name are dropped before anything else.
         */
        private void onLeScan(ScanResult result) {
            String name = result.getDevice().getName();
            if (name == null) {
                return;
            }
            String serviceId = "";
            if (result.getScanRecord().getServiceUuids() != null && result.getScanRecord().getServiceUuids().size() > 0) {
                serviceId = result.getScanRecord().getServiceUuids().get(0).getUuid().toString();
            }

            WritableMap map = Arguments.createMap();
            map.putString("name", name);
            map.putString("uuid", serviceId);
            map.putString("address", result.getDevice().getAddress());
            String listUuid = "";

            // listUuid stays empty when no UUIDs are advertised, so contains fails and the device
            // is skipped; otherwise the list's text form is searched, so the service UUID matches
            // at any position in the list.
            if (result.getScanRecord().getServiceUuids() != null && result.getScanRecord().getServiceUuids().size() > 0) {
                listUuid = result.getScanRecord().getServiceUuids().toString();
            }
            // Report only nearby devices advertising the BluFi service
            if (result.getRssi() >= -75 && listUuid.contains(BlufiConstants.UUID_SERVICE.toString())) {
                isFoundDevice = true;
                mScanResultListener.onFoundDevice(result.getDevice().getAddress());
            }
        }
    }

    /**
     * Needs setup first for mActivity, mScanResultListener and mScanner. From Android 6.0, a
     * disabled location service reports location_error and no scan starts.
     */
    public static void scanDevice() {
        Log.d(TAG, "scanDevice:");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager)
                    mActivity.getSystemService(Context.LOCATION_SERVICE);
            // BLE scanning requires location services to be enabled
            boolean locationEnabled = locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
            if (!locationEnabled) {
               mScanResultListener.onError(ErrorType.location_error);
               return;
            }
        }

        // A null filter list lets every advertisement reach mScanCallback; name, signal and UUID
        // filtering all happen in onLeScan.
        mScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
    }

    public static CustomNanoData getCustomData() {
        return mCustomData;
    }

    public static WriteState getWriteState() {
        return state;
    }

    public static void stopScanDevice() {
        Log.d(TAG, "stopScanDevice");
        // The scanner is fetched again because it is null while Bluetooth is off, and there is
        // none on a phone without an adapter.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(mScanCallback);
    }

    /**
     * The close request must come first because destroyBlufiClient nulls the client, after which
     * disconnectGatt would do nothing; clearing isFoundDevice lets the next scan report a device
     * again.
     */
    public static void dispose() {
        disconnectGatt();
        stopScanDevice();
        destroyBlufiClient();
        isFoundDevice = false;
    }

    /**
     * Replaces any earlier client so only one is held, and clears the negotiation flag so
     * configure waits for the new client. Results arrive later through mGattCb and
     * BlufiCallbackMain. Any exception, for instance getRemoteDevice rejecting a malformed
     * address, is only logged and the listener is not told.
     */
    public static void connectDevice(Context ctx, String mac, GattCallback mGattCb) {
        try {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);

            if (mBlufiClient != null) {
                mBlufiClient.close();
                mBlufiClient = null;
            }
            isSecurityNegotiated = false;
            mBlufiClient = new BlufiClient(ctx, device);
            mBlufiClient.setGattCallback(mGattCb);
            mBlufiClient.setBlufiCallback(new BlufiCallbackMain());
            mBlufiClient.connect();
        } catch (Exception ex) {
            Log.d(TAG, "connectDevice: " + ex.getMessage());
        }
    }

    public static void disconnectGatt() {
        if (mBlufiClient != null) {
            mBlufiClient.requestCloseConnection();
        }
    }

    public static void cancelAddDevice(String device) {
        if (mBlufiClient != null) {
            mBlufiClient.cancelAddDevice();
        }
    }

    /**
     * Reconnects the current client; does nothing when none exists, for example after dispose.
     */
    public static void connectGatt() {
        if (mBlufiClient != null) {
            mBlufiClient.connect();
        }
    }

    /**
     * The state moves to WIFI_LIST only when a request is sent; with no client the call does
     * nothing and the listener hears nothing.
     */
    public static void scanDeviceWifi() {
        Log.d(TAG, "scanDeviceWifi");
        if (mBlufiClient != null) {
            Log.d(TAG, "scanDeviceWifi: start scan");
            mBlufiClient.requestDeviceWifiScan();
            state = WriteState.WIFI_LIST;
        }
    }

    public static void destroyBlufiClient() {
        if (mBlufiClient != null) {
            mBlufiClient.close();
            mBlufiClient = null;
        }
        isSecurityNegotiated = false;
    }

    /**
     * Sends station settings only when the SSID is non-empty, security is negotiated and a client
     * exists; any failure reports failed_to_device. Setting CONFIG_WIFI before sending lets
     * onDeviceStatusResponse and onError read the device's replies as answers to this request.
     */
    public static void configure(String ssid, String password) {
        BlufiConfigureParams params = checkInfo(ssid, password);
        Log.d(TAG, "ConfigureOptionsActivity: configure() after " + params);
        if (params == null || !isSecurityNegotiated || mBlufiClient == null) {
            mScanResultListener.onError(ErrorType.failed_to_device);
        } else {
            state = WriteState.CONFIG_WIFI;
            mBlufiClient.configure(params);
        }
    }


    /**
     * Draws each character independently and uniformly from 62 letters and digits with
     * SecureRandom; length 16 gives 16 characters out of 62^16 possible strings, 0 gives an empty
     * string, and a negative length makes the StringBuilder constructor throw.
     */
    public static String generateSecretKey(int length){
        StringBuilder sb = new StringBuilder(length);
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        for(int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * Returns null when checkSta rejects the input, which configure turns into an error.
     */
    private static BlufiConfigureParams checkInfo(String staSsid, String staPassword) {
        Log.d(TAG, "ConfigureOptionsActivity: checkInfo() ");
        BlufiConfigureParams params = new BlufiConfigureParams();
        // Station mode
        params.setOpMode(1);
        if (checkSta(params, staSsid, staPassword)) return params;
        return null;
    }

    /**
     * TextUtils.isEmpty treats null and an empty string alike, so both are rejected. The password
     * is not checked and is passed on as given, and the SSID is encoded with the platform default
     * charset.
     */
    private static boolean checkSta(BlufiConfigureParams params, String staSsid, String staPassword) {
        if (TextUtils.isEmpty(staSsid)) {
            return false;
        }

        params.setStaSSIDBytes(staSsid.getBytes());
        params.setStaPassword(staPassword);
        return true;
    }

    /**
     * Receives the protocol events of the client made in connectDevice and advances state; after
     * connection, the listener calls in the flow come from here or from GattCallback.
     */
    private static class BlufiCallbackMain extends BlufiCallback {
        @Override
        public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service,
                                   BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {

            Log.d(TAG, "onGattPrepared");
            // The connection is dropped only when all three are missing; the flag is cleared and
            // scanning restarts so another advertisement can be reported.
            if (service == null && writeChar == null && notifyChar == null) {
                Log.d(TAG, "Get services failed");
                gatt.disconnect();
                mScanResultListener.onBluetoothConnected(true);
                isFoundDevice = false;
                scanDevice();
                return;
            }
            Log.d(TAG, "Discover service and characteristics success " );

            // On Android 10 Samsung phones the request is 23, the default BLE MTU, which leaves 20
            // bytes of payload after the 3-byte ATT header; elsewhere the default length from
            // BlufiConstants is asked for.
            int mtu = BlufiConstants.DEFAULT_MTU_LENGTH;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                String manufacturer = Build.MANUFACTURER;
                if (manufacturer.toLowerCase().startsWith("samsung")) {
                    mtu = 23;
                }
            }
            boolean requestMtu = gatt.requestMtu(mtu);
            // A false return means no request went out, so packets are capped at 20 bytes, the
            // payload of a 23-byte MTU; a failure reported later arrives in onMtuChanged instead.
            if (!requestMtu) {
                Log.d(TAG, "Request mtu failed");
                client.setPostPackageLengthLimit(20);
            }

            // Negotiation runs on this callback's thread 200 ms after the MTU request; if the
            // sleep is interrupted, negotiation never starts and the state stays CONNECT.
            state = WriteState.CONNECT;
            try {
                Thread.sleep(200);
                client.negotiateSecurity();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNegotiateSecurityResult(BlufiClient client, int status) {
            // The flag set here is what configure checks, and onDeviceConnected tells the listener
            // the device is ready.
            if (status == STATUS_SUCCESS) {
                Log.d(TAG, "Negotiate security complete");
                isSecurityNegotiated = true;
                mScanResultListener.onDeviceConnected(true);
            } else {
                Log.d(TAG, "Negotiate security failed，code=" + status);
                isSecurityNegotiated = false;
                mScanResultListener.onError(ErrorType.failed_to_device);
            }
        }

        @Override
        public void onConfigureResult(BlufiClient client, int status) {
            // Success only logs; the flow continues when the device's status reply reaches
            // onDeviceStatusResponse.
            if (status == STATUS_SUCCESS) {
                Log.d(TAG, "Post configure params complete");
            } else {
                Log.d(TAG, "Post configure params failed, code=" + status);
                mScanResultListener.onError(ErrorType.failed_to_device);
            }
        }

        /**
         * Called once the custom data is acknowledged; with no client left it reports
         * failed_to_device instead.
         */
        private void deauthenticateWithDevice() {
            if (mBlufiClient != null) {
                mBlufiClient.requestDeauthenticate();
            } else {
                mScanResultListener.onError(ErrorType.failed_to_device);
            }
        }

        /**
         * Maps signal strength to 1 to 4 bars: -45 gives 4, -50 and -55 give 3, -60 gives 2, and
         * -70 and -90 give 1.
         */
        private int getLevel(int rssi) {
            if (rssi > -50) {
                return 4;
            } else if (rssi <= -50 && rssi > -60) {
                return 3;
            } else if (rssi <= -60 && rssi > -70) {
                return 2;
            } else if (rssi <= -70) {
                return 1;
            } else {
                return 4;
            }
        }

        @Override
        public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
            Log.d(TAG, "onDeviceStatusResponse: " + status);
            // Only a successful reply while CONFIG_WIFI continues; any other status, or a reply in
            // another state, is reported as onConfigWifi(false, false). On success the JSON is
            // posted and the state becomes CUSTOM_DATA, so a repeated status reply does not post
            // it again.
            if (status == STATUS_SUCCESS && state == WriteState.CONFIG_WIFI) {
                mScanResultListener.onConfigWifi(true, false);
                byte[] customData = sendCustomData();
                if (customData != null && mBlufiClient != null) {
                    mBlufiClient.postCustomData(customData);
                    state = WriteState.CUSTOM_DATA;
                } else {
                    mScanResultListener.onError(ErrorType.failed_to_device);
                }
            } else {
                mScanResultListener.onConfigWifi(false, false);
                Log.d(TAG, "Device status response error, code=" + status);
            }
        }

        /**
         * Builds the device payload from mCustomData plus a fixed endpoint and the MQTT port
         * written as a string, serialized with the platform default charset. With org.json,
         * putting a null value removes the key, so null fields are left out rather than sent as
         * null. A JSONException or Error yields null, which the caller reports as
         * failed_to_device.
         */
        private byte[] sendCustomData() {
            try {
                JSONObject jsonData = new JSONObject()
                        .put("cognitoId", mCustomData.cognitoId)
                        .put("env", mCustomData.env)
                        .put("privateKey", mCustomData.privateKey)
                        .put("certificate", mCustomData.certificate)
                        .put("rootCA", mCustomData.rootCA)
                        .put("endpoint", "iot-endpoint.example")
                        .put("port", String.valueOf(BlufiConstants.PORT_MQTT))
                        .put("secretKey", mCustomData.secretKey);
                return jsonData.toString().getBytes();
            } catch (Error | JSONException e) {
                Log.d("dev", "Cannot get custom data");
                return null;
            }
        }

        @Override
        public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {
            Log.d(TAG, "onDeviceScanResult:  status=" + status);
            // Each network becomes a map with ssid, a level from getLevel and isSecured set to
            // true; a failed scan still calls the listener, with an empty array.
            if (status == STATUS_SUCCESS) {
                WritableArray arrayList = Arguments.createArray();
                for (BlufiScanResult scanResult : results) {
                    WritableMap map = Arguments.createMap();
                    map.putString("ssid", scanResult.getSsid());
                    int level = getLevel(scanResult.getRssi());
                    map.putInt("level", level);
                    map.putBoolean("isSecured", true);
                    arrayList.pushMap(map);
                }
                mScanResultListener.onScanWifiResult(arrayList);
            } else {
                Log.d(TAG, "Device scan result error, code=" + status);
                mScanResultListener.onScanWifiResult(Arguments.createArray());
            }
        }

        @Override
        public void onReceiveCustomData(BlufiClient client, int status, byte[] customData) {
            // Replies are read according to state. In CUSTOM_DATA, a reply of at least two bytes
            // whose second byte is 0 counts as the acknowledgement; shorter or other replies leave
            // the state unchanged.
            if (state == WriteState.CUSTOM_DATA) {
                boolean isCustomRequest = customData.length >= 2 && customData[1] == 0;
                if (isCustomRequest) {
                    mScanResultListener.onSendCustomDataSuccess();
                    // The state must change before deauthenticating, so that the next reply is
                    // read as the device id.
                    state = WriteState.COMPLETE_CONFIG;
                    deauthenticateWithDevice();
                }
            } else if (state == WriteState.COMPLETE_CONFIG) {
                // Byte 0 is dropped and the rest decoded as UTF-8, so a 6-byte reply gives a
                // 5-byte id; an empty reply makes copyOfRange throw, because its start 1 is past
                // the end 0.
                byte[] deviceIdBuffer = Arrays.copyOfRange(customData, 1, customData.length);
                String deviceId = new String(deviceIdBuffer, StandardCharsets.UTF_8);
                Log.d(TAG, "device id: " + deviceId);
                try {
                    // The listener receives the id 500 ms later, on this callback's thread.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mScanResultListener.onCompleteConfig(deviceId);
            }

            Log.d(TAG, "Receive custom data error, code=" + status);
        }

        @Override
        public void onError(BlufiClient client, int errCode) {
            Log.d(TAG, String.format(Locale.ENGLISH, "Receive error code %d", errCode));
            Log.d(TAG, String.format(Locale.ENGLISH, "Receive error code %s", state));
            // Codes -1001 to -1003 are grouped as parse_failed, and any other code is mapped by
            // BluFiError. A wrong-password error during CONFIG_WIFI goes to onConfigWifi(false,
            // true) instead of onError; in any other state it is a plain onError.
            switch (errCode) {
                case -1003:
                case -1002:
                case -1001:
                    mScanResultListener.onError(ErrorType.parse_failed);
                    break;
                default:
                    ErrorType errorType = BluFiError.getErrorType(errCode);
                    if (errorType == ErrorType.incorrect_wifi_password && state == WriteState.CONFIG_WIFI) {
                        mScanResultListener.onConfigWifi(false, true);
                    } else {
                        mScanResultListener.onError(errorType);
                    }
                    break;
            }
        }
    }

    /**
     * Passed to connectDevice and installed on the client. It only logs connection changes, and on
     * a failed status it closes or disconnects the GATT link without telling the listener, except
     * after an MTU failure.
     */
    public static class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange: " + status + "----" + newState);
            String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        Log.d(TAG, "Connected %s" + address);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        Log.d(TAG, "Disconnected %s" + address);
                        break;
                }
            } else {
                // A non-success status closes the GATT object and releases its resources; the
                // closed object cannot be reconnected.
                gatt.close();
                Log.d(TAG, String.format("Disconnect %s, status=%d", address, status));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Set mtu complete, mtu= " + mtu);
            } else {
                // After an MTU failure, the packet limit falls back to 20 bytes, the error is
                // reported and the client is destroyed, so configure is refused until a new
                // connection negotiates security.
                mBlufiClient.setPostPackageLengthLimit(20);
                Log.d(TAG, String.format("Set mtu failed, mtu=%d, status=%d", mtu, status));
                mScanResultListener.onError(ErrorType.parse_failed);
                destroyBlufiClient();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery only disconnects and leaves the client in place;
            // onCharacteristicWrite below handles a failed write the same way.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
            }
        }
    }

}
