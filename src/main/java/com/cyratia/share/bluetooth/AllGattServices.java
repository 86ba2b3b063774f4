package com.cyratia.share.bluetooth;

import java.util.HashMap;

/**
 * GATT services by their Bluetooth SIG assigned numbers, as the 36-character lowercase strings
 * that UUID.toString() gives, and their names for the GATT browser.
 */
public class AllGattServices {
    public static final String HEART_RATE = uuid("180d");
    public static final String CYCLING_SPEED_AND_CADENCE = uuid("1816");
    public static final String CYCLING_POWER = uuid("1818");
    public static final String ENVIRONMENTAL_SENSING = uuid("181a");
    public static final String FITNESS_MACHINE = uuid("1826");

    static final HashMap<String, String> names = table(
            "1800", "Generic Access",
            "1801", "Generic Attribute",
            "1809", "Health Thermometer",
            "180a", "Device Information",
            "180d", "Heart Rate",
            "180f", "Battery Service",
            "1816", "Cycling Speed and Cadence",
            "1818", "Cycling Power",
            "181a", "Environmental Sensing",
            "1826", "Fitness Machine");

    static String uuid(String number) {
        return "0000" + number + "-0000-1000-8000-00805f9b34fb";
    }

    /** Pairs of assigned number and name. */
    static HashMap<String, String> table(String... pairs) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) map.put(uuid(pairs[i]), pairs[i + 1]);
        return map;
    }

    public static String lookup(String uuid) {
        String name = names.get(uuid);
        return (name == null) ? "Unknown Service" : name;
    }
}
