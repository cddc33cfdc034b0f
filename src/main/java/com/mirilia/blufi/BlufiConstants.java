/*
 * Shared BluFi constants: the GATT service UUID, write and notification characteristic UUIDs, MTU
 * bounds, and the MQTT host and port.
 */
package com.mirilia.blufi;

import blufi.espressif.params.BlufiParameter;

import java.util.UUID;

public class BlufiConstants {


    public static final UUID UUID_SERVICE = UUID.fromString("FFBBFB00-FFBB-FFBB-FFBB-FFFFFFFFFFFF");
    /**
     * Taken from BlufiParameter rather than written out, so they always match the library's
     * values.
     */
    public static final UUID UUID_WRITE_CHARACTERISTIC = BlufiParameter.UUID_WRITE_CHARACTERISTIC;
    public static final UUID UUID_NOTIFICATION_CHARACTERISTIC = BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC;


    public static final int MIN_MTU_LENGTH = 15;
    public static final int DEFAULT_MTU_LENGTH = 128;
    public static final int MAX_MTU_LENGTH = 512;

    public static final String IP_MQTT = "mqtt-broker.example";
    public static final int PORT_MQTT = 443;


}
