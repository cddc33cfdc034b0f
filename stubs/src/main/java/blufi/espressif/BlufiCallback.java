// Replacement for Espressif's BluFi library, which no registry here serves: the results BlufiClient reports.
package blufi.espressif;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;

import java.util.List;

/** What BlufiClient reports; each method does nothing until overridden. */
public abstract class BlufiCallback {
    public static final int STATUS_SUCCESS = 0;

    /** Service discovery ended; all three are null when the BluFi service is missing. */
    public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service,
                               BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
    }

    /** status is the board's answer, STATUS_SUCCESS when it accepts. */
    public void onNegotiateSecurityResult(BlufiClient client, int status) {
    }

    public void onConfigureResult(BlufiClient client, int status) {
    }

    /** status is the station state, STATUS_SUCCESS when the board joined the router. */
    public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
    }

    public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {
    }

    public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
    }

    public void onError(BlufiClient client, int errCode) {
    }
}
