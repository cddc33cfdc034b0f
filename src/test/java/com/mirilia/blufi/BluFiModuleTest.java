/*
 * Drives BluFiModule under Robolectric through each job the host asks of it (setup and scan,
 * connect, Wi-Fi list, configure, errors, cancel and dispose) against an Esp32Board and the
 * shadowed Bluetooth adapter. Every test starts from startModule, which builds the module through
 * BluFiPackage with an emitter that records each event payload in events; names, last and lastName
 * read that record. setup and connect chain the calls a job needs first and idle the main looper
 * so queued callbacks run. Most assertions compare the ordered list of state or error names the
 * module emitted.
 */
package com.mirilia.blufi;

import static blufi.espressif.params.BlufiParameter.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import esp32.Esp32Board;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Each job through the module as the host joins it, against the board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluFiModuleTest {
    /**
     * The address the default board advertises; tests that replace the board reuse it, so
     * connectDevice(ADDRESS) still reaches a board.
     */
    private static final String ADDRESS = "24:0A:C4:00:00:01";
    private final List<WritableMap> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private BluetoothAdapter adapter;
    /**
     * Default board: in range at -60 with one network and true as its last argument; the
     * refused-negotiation test builds one with false there.
     */
    private Esp32Board board = new Esp32Board("BLUFI_NANO", ADDRESS, -60, "nano-42", true).addNetwork("HomeNet", "pass1234", -55);
    private List<NativeModule> modules;
    private BluFiModule module;
    /**
     * Sent as the certificate in setup; the custom-data test sets it to null, which changes the
     * board's answer.
     */
    private String cert = "cert";
    private String secretKey;

    @Before
    public void startModule() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Keeps every payload in emit order but drops the event name, so tests tell events apart
        // only by their state or error field.
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> events.add((WritableMap) data);
        modules = new BluFiPackage().createNativeModules(new ReactApplicationContext(app, activity, emitter));
        module = (BluFiModule) modules.get(0);
    }

    @After
    public void disposeModule() {
        // Runs after every test, so tests that already disposed call dispose a second time, which
        // disposeClosesEverythingAndIsSafeTwice shows emits nothing more.
        module.dispose();
    }

    private void idle() {
        // Runs every task queued on the main looper, including tasks queued while it runs, so a
        // whole chain of BLE callbacks and events finishes before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setup() {
        board.advertise();
        module.setupWithCertificate(cert, "ca", "key", "cognito", "dev", args -> secretKey = (String) args[0]);
        idle();
    }

    private void connect() {
        setup();
        module.connectDevice(ADDRESS);
        idle();
    }

    /** Each event's state, or its error for error events. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Events without a state key are error events, and their error field holds the ErrorType
        // name.
        for (WritableMap event : events) names.add(event.hasKey("state") ? event.getString("state") : event.getString("error"));
        return names;
    }

    private WritableMap last() {
        return events.get(events.size() - 1);
    }

    private String lastName() {
        return names().get(events.size() - 1);
    }

    @Test
    public void packageGivesTheRNBluFiModule() {
        assertEquals(1, modules.size());
        assertEquals("RNBluFi", module.getName());
    }

    @Test
    public void setupHandsBackASecretKeyAndReportsTheFirstBoardFound() {
        // A second in-range board advertises too, yet exactly one FOUND_DEVICE must appear.
        new Esp32Board("SECOND", "24:0A:C4:00:00:09", -50, "nano-9", true).advertise();
        setup();
        assertTrue(secretKey.matches("[a-zA-Z0-9]{12}"));
        assertEquals(asList("CONNECTED_BLUETOOTH", "FOUND_DEVICE"), names());
        assertTrue(events.get(0).getBoolean("isConnected"));
    }

    @Test
    public void scanReportsOnlyNamedNearbyBoardsAdvertisingBluFi() {
        // A nameless board and one advertising another service UUID must never be reported.
        new Esp32Board(null, "24:0A:C4:00:00:03", -40, "nano-3", true).advertise();
        Esp32Board other = new Esp32Board("OTHER", "24:0A:C4:00:00:04", -40, "nano-4", true);
        other.advertisedService = UUID.randomUUID();
        other.advertise();
        // FAR at -76 yields no FOUND_DEVICE, while EDGE at -75 does, so boards count from -75 dBm
        // up; each setup still emits CONNECTED_BLUETOOTH.
        board = new Esp32Board("FAR", "24:0A:C4:00:00:02", -76, "nano-2", true);
        setup();
        board = new Esp32Board("EDGE", ADDRESS, -75, "nano-42", true);
        setup();
        assertEquals(asList("CONNECTED_BLUETOOTH", "CONNECTED_BLUETOOTH", "FOUND_DEVICE"), names());
        assertEquals(ADDRESS, last().getString("address"));
    }

    @Test
    public void setupReportsScanFailureLocationOffAdapterOffAndNoAdapter() {
        setup();
        // Fails the running scan through its registered callback, which the module reports as
        // failed_to_device.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        module.dispose();
        // With location off, setup emits CONNECTED_BLUETOOTH, then location_error, and finds no
        // board.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        setup();
        shadowOf(adapter).setEnabled(false);
        setup();
        assertFalse(last().getBoolean("isConnected"));
        // With no adapter at all, setup emits failed_to_device and no CONNECTED_BLUETOOTH.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        module.setupWithCertificate(cert, "ca", "key", "cognito", "dev", args -> secretKey = (String) args[0]);
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        assertEquals(asList("CONNECTED_BLUETOOTH", "FOUND_DEVICE", "failed_to_device", "CONNECTED_BLUETOOTH", "location_error",
                "CONNECTED_BLUETOOTH", "failed_to_device"), names());
        // No scan callback stays registered after these failure cases.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void bluetoothSettingsOpenOnlyWhenSomethingCanShowThem() {
        module.bluetoothSettings();
        assertNull(shadowOf(app).getNextStartedActivity());
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "BluetoothSettings";
        // While nothing resolves the Bluetooth settings intent, no activity starts; once the
        // package manager resolves it, the same call starts that intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), settings);
        module.bluetoothSettings();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void connectDeviceNegotiatesSecurityAndIgnoresNullAddress() {
        setup();
        // A null address is ignored, so the board sees no connection attempt.
        module.connectDevice(null);
        idle();
        assertEquals(0, board.connections);
        module.connectDevice(ADDRESS);
        idle();
        // CONNECT with isConnected true follows a successful negotiation; a refused negotiation
        // gives failed_to_device instead, as the next test shows.
        assertEquals("CONNECT", lastName());
        assertTrue(last().getBoolean("isConnected"));
    }

    @Test
    public void refusedNegotiationFailsAndConfigureIsRefused() {
        // With false as the last argument, connect ends in failed_to_device instead of CONNECT,
        // and configuring afterwards fails too without any SSID reaching the board.
        board = new Esp32Board("BLUFI_NANO", ADDRESS, -60, "nano-42", false).addNetwork("HomeNet", "pass1234", -55);
        connect();
        module.configDeviceWithSSID("HomeNet", "pass1234");
        idle();
        assertEquals(asList("CONNECTED_BLUETOOTH", "FOUND_DEVICE", "failed_to_device", "failed_to_device"), names());
        assertNull(board.ssid);
    }

    @Test
    public void boardWithoutTheBluFiServiceIsDroppedAndScannedAgain() {
        setup();
        // Every GATT connection to this address now connects at once but exposes only a random
        // service, so the BluFi service is missing.
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            shadowOf(gatt).notifyConnection(ADDRESS);
        });
        module.connectDevice(ADDRESS);
        idle();
        // Without the service, the module drops the board and reports a fresh scan that finds it
        // again, so CONNECTED_BLUETOOTH and FOUND_DEVICE repeat.
        assertEquals(asList("CONNECTED_BLUETOOTH", "FOUND_DEVICE", "CONNECTED_BLUETOOTH", "FOUND_DEVICE"), names());
        assertTrue(events.get(2).getBoolean("isConnected"));
    }

    @Test
    public void requestWifiListGivesTheBoardsNetworksInLevels() {
        // Levels step with RSSI: -49 gives 4, -50 and -55 give 3, -60 gives 2 and -70 gives 1,
        // while the list keeps the board's order.
        board.addNetwork("A", "p", -49).addNetwork("B", "p", -50).addNetwork("C", "p", -60).addNetwork("D", "p", -70);
        connect();
        module.requestWifiList();
        idle();
        assertEquals("WIFI_LIST", lastName());
        assertEquals("[{ssid=HomeNet, level=3, isSecured=true}, {ssid=A, level=4, isSecured=true}, "
                + "{ssid=B, level=3, isSecured=true}, {ssid=C, level=2, isSecured=true}, {ssid=D, level=1, isSecured=true}]",
                last().getArray("listWifi").toString());
    }

    @Test
    public void configureJoinsTheRouterHandsOverCustomDataAndGetsTheDeviceId() throws Exception {
        connect();
        // An empty SSID is refused at once with failed_to_device; the real SSID then brings
        // ROUTER_AVAILABLE, CUSTOM_DATA carrying the certificate and secret key, and
        // COMPLETE_CONFIG with the deviceId.
        module.configDeviceWithSSID("", "pass1234");
        module.configDeviceWithSSID("HomeNet", "pass1234");
        idle();
        // Indexes 0 to 2 hold the CONNECTED_BLUETOOTH, FOUND_DEVICE and CONNECT that connect
        // emits.
        assertEquals(asList("failed_to_device", "ROUTER_AVAILABLE", "CUSTOM_DATA", "COMPLETE_CONFIG"), names().subList(3, 7));
        assertTrue(events.get(4).getBoolean("isConnected"));
        assertEquals("nano-42", last().getString("deviceId"));
        assertEquals("pass1234", board.password);
        assertEquals(secretKey, board.customData.getString("secretKey"));
        assertEquals("cert", board.customData.getString("certificate"));
    }

    @Test
    public void wrongPasswordAndUnknownSsidAreReported() {
        connect();
        // A wrong password stops at CONFIG_WIFI with isValidPassword false, and an SSID the board
        // lacks gives ROUTER_AVAILABLE with isConnected false.
        module.configDeviceWithSSID("HomeNet", "wrong");
        idle();
        assertEquals("CONFIG_WIFI", lastName());
        assertFalse(last().getBoolean("isValidPassword"));
        module.configDeviceWithSSID("Elsewhere", "pass1234");
        idle();
        assertEquals("ROUTER_AVAILABLE", lastName());
        assertFalse(last().getBoolean("isConnected"));
    }

    @Test
    public void onlyACustomDataAnswerEndingInZeroAcknowledges() {
        // Without a certificate the board answers the custom data with [1, 1].
        cert = null;
        connect();
        module.configDeviceWithSSID("HomeNet", "pass1234");
        idle();
        // The [1, 1] answer and this [1, 5] both leave the flow at ROUTER_AVAILABLE; only [1, 0]
        // brings CUSTOM_DATA and COMPLETE_CONFIG.
        board.link.send(DATA_CUSTOM, new byte[]{1, 5});
        idle();
        assertEquals("ROUTER_AVAILABLE", lastName());
        board.link.send(DATA_CUSTOM, new byte[]{1, 0});
        idle();
        assertEquals(asList("ROUTER_AVAILABLE", "CUSTOM_DATA", "COMPLETE_CONFIG"), names().subList(3, 6));
    }

    @Test
    public void errorReportsBecomeErrorEvents() {
        connect();
        // Code 15 maps to incorrect_wifi_password and code 7 to failed_to_device through
        // BluFiError.
        board.link.send(DATA_ERROR, new byte[]{BluFiError.WIFI_WRONG_PASSWORD});
        board.link.send(DATA_ERROR, new byte[]{7});
        // A three-byte frame is shorter than the four-byte header, so reading its length byte
        // fails and the module reports parse_failed.
        board.link.notify(new byte[]{(byte) type(DATA_ERROR, TYPE_DATA), 0, 0});
        idle();
        assertEquals(asList("incorrect_wifi_password", "failed_to_device", "parse_failed"), names().subList(3, 6));
    }

    @Test
    public void gattFailuresReconnectInterruptOrFailParsing() {
        connect();
        // Status 133 with a disconnect makes the module reconnect: the board counts a second
        // connection and a second CONNECT follows.
        board.link.onConnectionStateChange(board.link.gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(2, board.connections);
        assertEquals(asList("CONNECT", "CONNECT"), names().subList(2, 4));
        // An authorization failure instead gives BLUETOOTH_INTERRUPTED.
        board.link.onConnectionStateChange(board.link.gatt, BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("BLUETOOTH_INTERRUPTED", lastName());
        // A failed MTU change gives parse_failed and closes the GATT.
        board.link.onMtuChanged(board.link.gatt, 23, BluetoothGatt.GATT_FAILURE);
        assertEquals("parse_failed", lastName());
        assertTrue(shadowOf(board.link.gatt).isClosed());
    }

    @Test
    public void cancelAddDeviceDropsTheLink() {
        connect();
        module.cancelAddDevice("cancel");
        assertFalse(shadowOf(board.link.gatt).isConnected());
    }

    @Test
    public void disposeClosesEverythingAndIsSafeTwice() {
        connect();
        module.dispose();
        module.dispose();
        assertTrue(board.controlRequests.contains(CTRL_CLOSE_CONNECTION));
        assertTrue(shadowOf(board.link.gatt).isClosed());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // After dispose, an adapter broadcast adds no event, so the three recorded events are just
        // those of connect.
        adapterStates(BluetoothAdapter.STATE_ON);
        assertEquals(3, events.size());
    }

    private void adapterStates(int... states) {
        for (int state : states) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        idle();
    }

    @Test
    public void adapterSwitchedFullyOnOrOffIsReported() {
        // Transitional states emit nothing; only STATE_ON and STATE_OFF give
        // CONNECTED_BLUETOOTH_ANDROID_UPDATE, with isConnected true and false respectively.
        adapterStates(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_TURNING_OFF);
        assertTrue(events.isEmpty());
        adapterStates(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF);
        assertEquals(asList("CONNECTED_BLUETOOTH_ANDROID_UPDATE", "CONNECTED_BLUETOOTH_ANDROID_UPDATE"), names());
        assertTrue(events.get(0).getBoolean("isConnected"));
        assertFalse(events.get(1).getBoolean("isConnected"));
    }
}
