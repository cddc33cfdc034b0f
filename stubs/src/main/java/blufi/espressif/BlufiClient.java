// Replacement for Espressif's BluFi library, which no registry here serves: the client side of
// BluFi over a GATT connection. Security is only the accept-or-refuse negotiation step: frames are
// neither encrypted nor checksummed.
package blufi.espressif;

import static blufi.espressif.params.BlufiParameter.*;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Writes requests to the board as frames on the write characteristic, one at a time, and turns
 * the frames the board notifies into BlufiCallback calls. Every GATT event is handed on to the
 * callback set with setGattCallback.
 */
public class BlufiClient {
    /** Reported through onError when a notified frame cannot be read. */
    private static final int CODE_INVALID_NOTIFICATION = -1003;
    private static final int HEADER_LENGTH = 4;

    private final Context context;
    private final BluetoothDevice device;
    private BluetoothGattCallback gattCallback;
    private BlufiCallback blufiCallback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    private int postPackageLengthLimit = 20;
    private int sendSequence;
    private boolean writing;
    private final Queue<byte[]> frames = new ArrayDeque<>();
    private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();

    public BlufiClient(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public void setGattCallback(BluetoothGattCallback callback) {
        gattCallback = callback;
    }

    public void setBlufiCallback(BlufiCallback callback) {
        blufiCallback = callback;
    }

    /** The longest frame written, header included. */
    public void setPostPackageLengthLimit(int limit) {
        postPackageLengthLimit = limit;
    }

    public void connect() {
        sendSequence = 0;
        gatt = device.connectGatt(context, false, new ClientGattCallback());
    }

    public void close() {
        if (gatt != null) gatt.close();
        gatt = null;
        frames.clear();
        writing = false;
    }

    /** Drops the BLE link. */
    public void cancelAddDevice() {
        if (gatt != null) gatt.disconnect();
    }

    public void negotiateSecurity() {
        // The negotiate frame goes out empty, and onNegotiateSecurityResult later reports the
        // first byte the board sends back, whereas Espressif's BluFi library runs a Diffie-Hellman
        // key exchange at this step and encrypts later frames with the agreed key.
        post(type(DATA_NEGOTIATE, TYPE_DATA), new byte[0]);
    }

    public void requestDeviceWifiScan() {
        post(type(CTRL_GET_WIFI_LIST, TYPE_CTRL), new byte[0]);
    }

    public void configure(BlufiConfigureParams params) {
        boolean posted = post(type(CTRL_SET_OP_MODE, TYPE_CTRL), new byte[]{(byte) params.getOpMode()})
                && post(type(DATA_STA_SSID, TYPE_DATA), params.getStaSSIDBytes())
                && post(type(DATA_STA_PASSWORD, TYPE_DATA), params.getStaPassword().getBytes(StandardCharsets.UTF_8))
                && post(type(CTRL_CONNECT_WIFI, TYPE_CTRL), new byte[0]);
        // Any status but STATUS_SUCCESS means there was no connection to post on.
        blufiCallback.onConfigureResult(this, posted ? BlufiCallback.STATUS_SUCCESS : -1);
    }

    public void postCustomData(byte[] data) {
        post(type(DATA_CUSTOM, TYPE_DATA), data);
    }

    public void requestDeauthenticate() {
        post(type(CTRL_DEAUTHENTICATE, TYPE_CTRL), new byte[0]);
    }

    public void requestCloseConnection() {
        post(type(CTRL_CLOSE_CONNECTION, TYPE_CTRL), new byte[0]);
    }

    /** Cuts data into frames of at most the post-package limit and queues them. */
    private boolean post(int type, byte[] data) {
        if (gatt == null || writeChar == null) return false;
        int room = Math.min(postPackageLengthLimit - HEADER_LENGTH, 255);
        int offset = 0;
        do {
            int length = Math.min(room, data.length - offset);
            byte[] frame = new byte[HEADER_LENGTH + length];
            frame[0] = (byte) type;
            // Fragments here carry only the payload bytes, with no two-byte total-length field in
            // their data as the BluFi protocol of Espressif's library puts there, and
            // onNotification likewise joins notified fragments without reading one.
            frame[1] = (byte) (offset + length < data.length ? FLAG_FRAG : 0);
            frame[2] = (byte) sendSequence++;
            frame[3] = (byte) length;
            System.arraycopy(data, offset, frame, HEADER_LENGTH, length);
            frames.add(frame);
            offset += length;
        } while (offset < data.length);
        writeNext();
        return true;
    }

    /** GATT allows one write at a time: the next frame goes when the last one is acknowledged. */
    private void writeNext() {
        if (writing || gatt == null || frames.isEmpty()) return;
        writing = true;
        gatt.writeCharacteristic(writeChar, frames.poll(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    private void onNotification(byte[] frame) {
        try {
            if (frame.length != HEADER_LENGTH + (frame[3] & 0xff)) throw new IndexOutOfBoundsException();
            fragments.write(frame, HEADER_LENGTH, frame.length - HEADER_LENGTH);
            if ((frame[1] & FLAG_FRAG) != 0) return;
            byte[] data = fragments.toByteArray();
            fragments.reset();
            if ((frame[0] & 3) != TYPE_DATA) throw new IndexOutOfBoundsException();
            switch ((frame[0] & 0xff) >> 2) {
                case DATA_NEGOTIATE:
                    blufiCallback.onNegotiateSecurityResult(this, data[0] & 0xff);
                    break;
                case DATA_WIFI_LIST:
                    // Entries are [ssid length + 1, rssi, ssid].
                    List<BlufiScanResult> results = new ArrayList<>();
                    for (int i = 0; i < data.length; i += 1 + (data[i] & 0xff)) {
                        results.add(new BlufiScanResult(
                                new String(data, i + 2, (data[i] & 0xff) - 1, StandardCharsets.UTF_8), data[i + 1]));
                    }
                    blufiCallback.onDeviceScanResult(this, BlufiCallback.STATUS_SUCCESS, results);
                    break;
                case DATA_WIFI_STATE:
                    BlufiStatusResponse response = new BlufiStatusResponse(data[0], data[1], data[2]);
                    blufiCallback.onDeviceStatusResponse(this, data[1], response);
                    break;
                case DATA_ERROR:
                    blufiCallback.onError(this, data[0] & 0xff);
                    break;
                case DATA_CUSTOM:
                    blufiCallback.onReceiveCustomData(this, BlufiCallback.STATUS_SUCCESS, data);
                    break;
                default:
                    throw new IndexOutOfBoundsException();
            }
        } catch (IndexOutOfBoundsException e) {
            fragments.reset();
            blufiCallback.onError(this, CODE_INVALID_NOTIFICATION);
        }
    }

    private class ClientGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            gattCallback.onConnectionStateChange(gatt, status, newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            gattCallback.onServicesDiscovered(gatt, status);
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(UUID_SERVICE) : null;
            BluetoothGattCharacteristic notifyChar = null;
            writeChar = null;
            if (service != null) {
                writeChar = service.getCharacteristic(UUID_WRITE_CHARACTERISTIC);
                notifyChar = service.getCharacteristic(UUID_NOTIFICATION_CHARACTERISTIC);
                if (notifyChar != null) gatt.setCharacteristicNotification(notifyChar, true);
            }
            blufiCallback.onGattPrepared(BlufiClient.this, gatt, service, writeChar, notifyChar);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The ATT header takes 3 bytes of the MTU.
            if (status == BluetoothGatt.GATT_SUCCESS) postPackageLengthLimit = mtu - 3;
            gattCallback.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            gattCallback.onCharacteristicWrite(gatt, characteristic, status);
            writing = false;
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            gattCallback.onCharacteristicChanged(gatt, characteristic, value);
            if (UUID_NOTIFICATION_CHARACTERISTIC.equals(characteristic.getUuid())) onNotification(value);
        }
    }
}
