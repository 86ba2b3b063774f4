/*
 * Stand-in for zephyr.android.HxMBT.BTClient of the Zephyr HxM BT library (a vendor jar, served by no registry):
 * the Bluetooth link to a Zephyr HxM heart-rate strap. The stand-in strap is connected once start() runs and
 * delivers a packet when send(msgId, payload) is called: it frames the payload as the strap does
 * (STX, message id, length, payload, CRC-8, ETX) and hands the frame to the protocols reading its comms.
 */
package zephyr.android.HxMBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Vector;

public class BTClient {
    BluetoothDevice device;
    Vector<ZephyrProtocol> comms = new Vector<ZephyrProtocol>();
    Vector<ConnectListenerImpl> listeners = new Vector<ConnectListenerImpl>();

    public BTClient(BluetoothAdapter adapter, String mac) {
        device = adapter.getRemoteDevice(mac);
    }

    public void addConnectedEventListener(ConnectListenerImpl listener) {
        listeners.add(listener);
    }

    // connects to the strap and tells the listeners
    public void start() {
        for (ConnectListenerImpl l : listeners) l.Connected(new ConnectedEvent<BTClient>(this));
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public Vector<ZephyrProtocol> getComms() {
        return comms;
    }

    // the strap sends one packet
    public void send(int msgId, byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = 0x02;
        frame[1] = (byte) msgId;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[payload.length + 3] = (byte) ZephyrProtocol.crc8(payload);
        frame[payload.length + 4] = 0x03;
        for (ZephyrProtocol p : comms) p.receive(frame);
    }
}
