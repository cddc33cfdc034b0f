// Replacement for Espressif's BluFi library, which no registry here serves: one network of the board's Wi-Fi scan.
package blufi.espressif.response;

/** A network the board sees, with its signal strength in dBm. */
public class BlufiScanResult {
    private final String ssid;
    private final int rssi;

    public BlufiScanResult(String ssid, int rssi) {
        this.ssid = ssid;
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public int getRssi() {
        return rssi;
    }
}
