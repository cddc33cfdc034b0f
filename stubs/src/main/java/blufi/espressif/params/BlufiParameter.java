// Replacement for Espressif's BluFi library, which no registry here serves: the BluFi GATT UUIDs and frame types.
package blufi.espressif.params;

import java.util.UUID;

/**
 * BluFi's GATT service and characteristics, and the frame layout [type, flags, seq, len, data...]
 * where type = subtype << 2 | kind.
 */
public class BlufiParameter {
    public static final UUID UUID_SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE_CHARACTERISTIC = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFICATION_CHARACTERISTIC = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    public static final int TYPE_CTRL = 0;
    public static final int TYPE_DATA = 1;
    /** Set in flags when more fragments of the same data follow. */
    public static final int FLAG_FRAG = 0x10;

    public static final int CTRL_SET_OP_MODE = 0x02;
    public static final int CTRL_CONNECT_WIFI = 0x03;
    public static final int CTRL_DEAUTHENTICATE = 0x06;
    public static final int CTRL_CLOSE_CONNECTION = 0x08;
    public static final int CTRL_GET_WIFI_LIST = 0x09;

    public static final int DATA_NEGOTIATE = 0x00;
    public static final int DATA_STA_SSID = 0x02;
    public static final int DATA_STA_PASSWORD = 0x03;
    public static final int DATA_WIFI_STATE = 0x0F;
    public static final int DATA_WIFI_LIST = 0x11;
    public static final int DATA_ERROR = 0x12;
    public static final int DATA_CUSTOM = 0x13;

    public static int type(int subtype, int kind) {
        return subtype << 2 | kind;
    }
}
