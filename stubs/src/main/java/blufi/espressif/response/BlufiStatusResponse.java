// Replacement for Espressif's BluFi library, which no registry here serves: the board's Wi-Fi state report.
package blufi.espressif.response;

/** The board's op mode, its station state (0 = connected) and its soft-AP client count. */
public class BlufiStatusResponse {
    private final int opMode;
    private final int staConnectionStatus;
    private final int softAPConnectionCount;

    public BlufiStatusResponse(int opMode, int staConnectionStatus, int softAPConnectionCount) {
        this.opMode = opMode;
        this.staConnectionStatus = staConnectionStatus;
        this.softAPConnectionCount = softAPConnectionCount;
    }
}
