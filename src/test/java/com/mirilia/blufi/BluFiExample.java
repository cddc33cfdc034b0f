/*
 * Runs one whole provisioning under Robolectric: an Esp32Board with two networks advertises,
 * BluFiPackage creates the module, and onEvent answers each onChangeState event with the next
 * call. A found device leads to connectDevice, CONNECT leads to requestWifiList, the Wi-Fi list
 * leads to configDeviceWithSSID, and COMPLETE_CONFIG sets complete, which the final assertion
 * checks. The test method and onEvent share module and complete, so module must be set before
 * setupWithCertificate starts the chain.
 */
package com.mirilia.blufi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import esp32.Esp32Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part: starts the module as React Native would and answers each onChangeState
 * event as the app's JavaScript would, against the board stand-in. Run it with
 * mvn -B -q test -Dtest=BluFiExample
 */
@RunWith(RobolectricTestRunner.class)
public class BluFiExample {
    private static final String PASSWORD = "correct horse";
    private BluFiModule module;
    private boolean complete;

    @Test
    public void provisionBoard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Setup needs the adapter on; with the adapter off, the module reports isConnected false
        // instead of finding a board.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Esp32Board board = new Esp32Board("BLUFI_NANO", "24:0A:C4:12:34:56", -58, "nano-7f3a9c", true)
                .addNetwork("HomeNet", PASSWORD, -52)
                .addNetwork("Guest", "guest-pass", -71);
        board.advertise();

        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> onEvent(eventName, (WritableMap) data);
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplicationContext(), activity, emitter);
        for (NativeModule nativeModule : new BluFiPackage().createNativeModules(context)) {
            System.out.println("native module: " + nativeModule.getName());
            module = (BluFiModule) nativeModule;
        }

        module.setupWithCertificate("-----CERT-----", "-----ROOT CA-----", "-----KEY-----", "cognito-1", "dev",
                args -> System.out.println("secret key: " + args[0]));
        // Runs every task queued on the main looper, including tasks queued while it runs, so the
        // whole chain from scan to COMPLETE_CONFIG plays out here, before dispose.
        shadowOf(Looper.getMainLooper()).idle();
        module.dispose();

        System.out.println("board got SSID " + board.ssid + " and custom data with keys " + board.customData.names());
        assertTrue("provisioning reached COMPLETE_CONFIG", complete);
    }

    /** What the app's JavaScript does on each event. */
    private void onEvent(String eventName, WritableMap event) {
        System.out.println(eventName + " " + event);
        // Error events carry no state, so they fall through the switch and are only printed.
        String state = event.hasKey("state") ? event.getString("state") : "";
        switch (state) {
            case "FOUND_DEVICE":
                module.connectDevice(event.getString("address"));
                break;
            case "CONNECT":
                module.requestWifiList();
                break;
            case "WIFI_LIST":
                // Takes the first entry; BluFiModuleTest shows the list keeps the board's order,
                // so here that entry is HomeNet, whose password is PASSWORD.
                module.configDeviceWithSSID(event.getArray("listWifi").getMap(0).getString("ssid"), PASSWORD);
                break;
            case "COMPLETE_CONFIG":
                complete = true;
                break;
        }
    }
}
