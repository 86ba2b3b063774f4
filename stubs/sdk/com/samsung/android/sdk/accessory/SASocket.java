/*
 * Stand-in for com.samsung.android.sdk.accessory.SASocket of the Samsung Accessory SDK (a jar from Samsung
 * Developers, served by no registry): the connection to a peer agent; send hands the bytes to the stand-in
 * watch.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    public static final int CONNECTION_LOST_PEER_DISCONNECTED = 513;
    SAPeerAgent peer;

    protected SASocket(String name) {
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);

    public void send(int channelId, byte[] data) throws IOException {
        SAPeerAgent p = peer;
        if (p == null || p.socket != this) throw new IOException("not connected");
        p.received.add(new String(data));
    }
}
