package com.cyratia.share.bluetooth;

/**
 * GATT descriptors by their Bluetooth SIG assigned numbers, as the 36-character lowercase strings
 * that UUID.toString() gives.
 */
public class AllGattDescriptors {
    public static final String CLIENT_CHARACTERISTIC_CONFIGURATION = AllGattServices.uuid("2902");
}
