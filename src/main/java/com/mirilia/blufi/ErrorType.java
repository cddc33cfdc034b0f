/*
 * BluFiError yields two of these; the tests also see location_error and parse_failed.
 */
package com.mirilia.blufi;

/**
 * Errors reported to JS. The constant names are sent as the "error" field of onChangeState, so
 * they stay as written.
 */
public enum ErrorType {
    failed_to_device, location_error, parse_failed, incorrect_wifi_password
}
