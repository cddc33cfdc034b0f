/*
 * Turns a board error code into the ErrorType reported to JS: code 15 gives
 * incorrect_wifi_password, and every other code gives failed_to_device.
 */
package com.mirilia.blufi;

/**
 * Maps the error codes the board reports through BlufiCallback.onError to an ErrorType.
 */
public class BluFiError {
    /**
     * The code the board reports when the router refuses its password.
     */
    public static final int WIFI_WRONG_PASSWORD = 15;

    public static ErrorType getErrorType(int errCode) {
        return errCode == WIFI_WRONG_PASSWORD ? ErrorType.incorrect_wifi_password : ErrorType.failed_to_device;
    }
}
