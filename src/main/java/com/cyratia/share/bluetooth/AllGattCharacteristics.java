package com.cyratia.share.bluetooth;

import java.util.HashMap;

/**
 * GATT characteristics by their Bluetooth SIG assigned numbers, as the 36-character lowercase
 * strings that UUID.toString() gives, and their names for the GATT browser.
 */
public class AllGattCharacteristics {
    public static final String BATTERY_LEVEL = AllGattServices.uuid("2a19");
    public static final String TEMPERATURE_MEASUREMENT = AllGattServices.uuid("2a1c");
    public static final String HEART_RATE_MEASUREMENT = AllGattServices.uuid("2a37");
    public static final String CSC_MEASUREMENT = AllGattServices.uuid("2a5b");
    public static final String CYCLING_POWER_MEASUREMENT = AllGattServices.uuid("2a63");
    public static final String CYCLING_POWER_CONTROL_POINT = AllGattServices.uuid("2a66");
    public static final String INDOOR_BIKE_DATA = AllGattServices.uuid("2ad2");

    static final HashMap<String, String> names = AllGattServices.table(
            "2a00", "Device Name",
            "2a01", "Appearance",
            "2a19", "Battery Level",
            "2a1c", "Temperature Measurement",
            "2a24", "Model Number String",
            "2a25", "Serial Number String",
            "2a26", "Firmware Revision String",
            "2a27", "Hardware Revision String",
            "2a28", "Software Revision String",
            "2a29", "Manufacturer Name String",
            "2a37", "Heart Rate Measurement",
            "2a38", "Body Sensor Location",
            "2a39", "Heart Rate Control Point",
            "2a55", "SC Control Point",
            "2a5b", "CSC Measurement",
            "2a5c", "CSC Feature",
            "2a5d", "Sensor Location",
            "2a63", "Cycling Power Measurement",
            "2a65", "Cycling Power Feature",
            "2a66", "Cycling Power Control Point",
            "2a6e", "Temperature",
            "2acc", "Fitness Machine Feature",
            "2ad2", "Indoor Bike Data",
            "2ad9", "Fitness Machine Control Point",
            "2ada", "Fitness Machine Status");

    public static String lookup(String uuid) {
        String name = names.get(uuid);
        return (name == null) ? "Unknown Characteristic" : name;
    }
}
