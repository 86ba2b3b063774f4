/*
 * Stand-in for com.samsung.android.sdk.SsdkUnsupportedException of the Samsung Accessory SDK (a jar from
 * Samsung Developers, served by no registry): thrown when the device doesn't support the SDK.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
