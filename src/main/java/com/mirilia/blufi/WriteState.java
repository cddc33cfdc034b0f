/*
 * Setup stages; all except ADD_NANO match BluFiModule's event state strings.
 */
package com.mirilia.blufi;

enum WriteState {
    CONNECTED_BLUETOOTH, CONNECT, WIFI_LIST, CONFIG_WIFI, ROUTER_AVAILABLE, CUSTOM_DATA, COMPLETE_CONFIG, ADD_NANO
}
