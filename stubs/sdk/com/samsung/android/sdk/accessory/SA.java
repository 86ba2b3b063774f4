/*
 * Stand-in for com.samsung.android.sdk.accessory.SA of the Samsung Accessory SDK (a jar from Samsung
 * Developers, served by no registry): initialises the accessory framework. The stand-in framework is always
 * there.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
