/*
 * Stand-in for zephyr.android.HxMBT.ZephyrProtocol of the Zephyr HxM BT library (a vendor jar, served by no
 * registry): reads the frames arriving on a strap's comms (STX 0x02, message id, length, payload, CRC-8 over
 * the payload, ETX 0x03) and hands each packet to its listeners.
 */
package zephyr.android.HxMBT;

import java.util.Arrays;
import java.util.Vector;

public class ZephyrProtocol {
    Vector<ZephyrPacketListener> listeners = new Vector<ZephyrPacketListener>();

    public ZephyrProtocol(Vector<ZephyrProtocol> comms) {
        comms.add(this);
    }

    public void addZephyrPacketEventListener(ZephyrPacketListener listener) {
        listeners.add(listener);
    }

    void receive(byte[] frame) {
        int n = frame[2] & 0xFF;
        if (frame[0] != 0x02 || frame.length != n + 5 || frame[n + 4] != 0x03) return;
        byte[] payload = Arrays.copyOfRange(frame, 3, n + 3);
        int crc_status = crc8(payload) == (frame[n + 3] & 0xFF) ? 0 : 1;
        ZephyrPacketArgs packet = new ZephyrPacketArgs(frame[1] & 0xFF, payload, crc_status, frame.length);
        for (ZephyrPacketListener l : listeners) l.ReceivedPacket(new ZephyrPacketEvent(this, packet));
    }

    // CRC-8, polynomial 0x8C (reflected), initial value 0
    static int crc8(byte[] b) {
        int crc = 0;
        for (byte x : b) {
            crc ^= x & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8C : crc >> 1;
        }
        return crc;
    }
}
