// Stand-in for the ESP32 board, a device that can't be had here: it plays the board's side of
// BluFi through Robolectric's Bluetooth shadows, answering when the main looper runs.
package esp32;

import static blufi.espressif.params.BlufiParameter.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.mirilia.blufi.BluFiError;
import com.mirilia.blufi.BlufiConstants;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Esp32Board {
    private static final String[] NEEDED_KEYS = {"certificate", "privateKey", "rootCA", "endpoint", "port", "secretKey"};

    private final String name;
    private final String address;
    private final int rssi;
    private final String deviceId;
    private final boolean acceptsSecurity;
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, Integer> signals = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The service UUID it advertises; another one plays a board without BluFi. */
    public UUID advertisedService = BlufiConstants.UUID_SERVICE;
    // What it was given.
    public int connections;
    public final List<Integer> controlRequests = new ArrayList<>();
    public String ssid;
    public String password;
    public JSONObject customData;
    /** The latest GATT connection. */
    public Link link;

    /** A null name advertises none. */
    public Esp32Board(String name, String address, int rssi, String deviceId, boolean acceptsSecurity) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.deviceId = deviceId;
        this.acceptsSecurity = acceptsSecurity;
    }

    public Esp32Board addNetwork(String ssid, String password, int rssi) {
        passwords.put(ssid, password);
        signals.put(ssid, rssi);
        return this;
    }

    /** Makes the board reachable and puts its advertisement in the phone's LE scanner. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(Link::new);
        byte[] nameBytes = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer ad = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length);
        ad.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        ByteBuffer uuid = ByteBuffer.allocate(16).putLong(advertisedService.getMostSignificantBits())
                .putLong(advertisedService.getLeastSignificantBits());
        for (int i = 15; i >= 0; i--) ad.put(uuid.get(i));
        if (name != null) ad.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        ScanRecord record = ScanRecord.parseFromBytes(Arrays.copyOf(ad.array(), ad.position()));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, rssi, 0));
    }

    /** One GATT connection: the board's side of it reads what the phone writes. */
    public class Link extends BluetoothGattCallback {
        public final BluetoothGatt gatt;
        private final BluetoothGattCallback phone;
        private final BluetoothGattCharacteristic notifyChar =
                new BluetoothGattCharacteristic(UUID_NOTIFICATION_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
        private int sequence;
        private int opMode;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            link = this;
            connections++;
            BluetoothGattService service = new BluetoothGattService(UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID_WRITE_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(notifyChar);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notifyChar);
            phone = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
            mainHandler.post(() -> shadowOf(gatt).notifyConnection(address));
        }

        /** Sends one frame to the phone. */
        public void notify(byte[] frame) {
            mainHandler.post(() -> phone.onCharacteristicChanged(gatt, notifyChar, frame));
        }

        /** Sends one data frame to the phone. */
        public void send(int subtype, byte[] data) {
            ByteBuffer frame = ByteBuffer.allocate(4 + data.length);
            // Replies always carry frame control 0, so each goes out plain, without a checksum and
            // as a single frame.
            frame.put((byte) type(subtype, TYPE_DATA)).put((byte) 0).put((byte) sequence++).put((byte) data.length).put(data);
            notify(frame.array());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            phone.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read before the phone hears of the write, as it then writes its next frame.
            receive(characteristic.getValue());
            phone.onCharacteristicWrite(gatt, characteristic, status);
        }

        private void receive(byte[] frame) {
            // Of the frame-control bits, only the fragment flag is read; the encryption and
            // checksum bits are ignored, so the data is taken as plain.
            fragments.write(frame, 4, frame[3] & 0xff);
            if ((frame[1] & FLAG_FRAG) != 0) return;
            byte[] data = fragments.toByteArray();
            fragments.reset();
            int subtype = (frame[0] & 0xff) >> 2;
            if ((frame[0] & 3) == TYPE_CTRL) {
                controlRequests.add(subtype);
                onControl(subtype, data);
            } else {
                onData(subtype, data);
            }
        }

        private void onControl(int subtype, byte[] data) {
            switch (subtype) {
                case CTRL_SET_OP_MODE:
                    opMode = data[0];
                    break;
                case CTRL_GET_WIFI_LIST:
                    ByteArrayOutputStream list = new ByteArrayOutputStream();
                    for (Map.Entry<String, Integer> network : signals.entrySet()) {
                        byte[] bytes = network.getKey().getBytes(StandardCharsets.UTF_8);
                        list.write(bytes.length + 1);
                        list.write(network.getValue());
                        list.write(bytes, 0, bytes.length);
                    }
                    send(DATA_WIFI_LIST, list.toByteArray());
                    break;
                case CTRL_CONNECT_WIFI:
                    // No network is joined. A known SSID with the wrong password gets DATA_ERROR.
                    // A known SSID with the right password reports state 0. An unknown SSID
                    // reports state 1.
                    if (passwords.containsKey(ssid) && !passwords.get(ssid).equals(password)) {
                        send(DATA_ERROR, new byte[]{BluFiError.WIFI_WRONG_PASSWORD});
                    } else {
                        send(DATA_WIFI_STATE, new byte[]{(byte) opMode, (byte) (passwords.containsKey(ssid) ? 0 : 1), 0});
                    }
                    break;
                case CTRL_DEAUTHENTICATE:
                    byte[] id = deviceId.getBytes(StandardCharsets.UTF_8);
                    send(DATA_CUSTOM, ByteBuffer.allocate(1 + id.length).put((byte) 2).put(id).array());
                    break;
                case CTRL_CLOSE_CONNECTION:
                    mainHandler.post(() -> shadowOf(gatt).notifyDisconnection(address));
                    break;
            }
        }

        private void onData(int subtype, byte[] data) {
            String text = new String(data, StandardCharsets.UTF_8);
            switch (subtype) {
                case DATA_NEGOTIATE:
                    // No key exchange takes place: the data the phone sent is ignored, and the
                    // reply is 0 when acceptsSecurity is set and 1 otherwise.
                    send(DATA_NEGOTIATE, new byte[]{(byte) (acceptsSecurity ? 0 : 1)});
                    break;
                case DATA_STA_SSID:
                    ssid = text;
                    break;
                case DATA_STA_PASSWORD:
                    password = text;
                    break;
                case DATA_CUSTOM:
                    boolean complete;
                    try {
                        customData = new JSONObject(text);
                        complete = true;
                        // Only the presence of all six keys is checked; their values are kept in
                        // customData but never used.
                        for (String key : NEEDED_KEYS) complete &= customData.has(key);
                    } catch (JSONException e) {
                        complete = false;
                    }
                    send(DATA_CUSTOM, new byte[]{1, (byte) (complete ? 0 : 1)});
                    break;
            }
        }
    }
}
