/*
 * Stand-in for com.samsung.android.sdk.accessory.SAPeerAgent of the Samsung Accessory SDK (a jar from Samsung
 * Developers, served by no registry), and the stand-in watch behind it: the watch app asks an agent for a
 * connection (connect), sends commands (send), keeps what the phone sent it (received), and can lose the
 * connection (close).
 */
package com.samsung.android.sdk.accessory;

import java.util.Vector;

public class SAPeerAgent {
    SAPeerAccessory accessory;
    SASocket socket;
    public final Vector<String> received = new Vector<String>();

    public SAPeerAgent(SAPeerAccessory accessory) {
        this.accessory = accessory;
    }

    public SAPeerAccessory getAccessory() {
        return accessory;
    }

    public void connect(SAAgent agent) {
        agent.onServiceConnectionRequested(this);
    }

    public void send(String cmd) {
        socket.onReceive(0, cmd.getBytes());
    }

    public void close() {
        SASocket s = socket;
        socket = null;
        s.onServiceConnectionLost(SASocket.CONNECTION_LOST_PEER_DISCONNECTED);
    }
}
