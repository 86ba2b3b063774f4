/*
 * Stand-in for zephyr.android.HxMBT.ConnectListenerImpl of the Zephyr HxM BT library (a vendor jar, served by
 * no registry): the listener told when a BTClient connects, with the helper that reads the HxM heart rate,
 * speed and distance packet (payload bytes 47-48: distance in 1/16 m, 49-50: instantaneous speed in
 * 1/256 m/s, both low byte first).
 */
package zephyr.android.HxMBT;

import android.os.Handler;

public class ConnectListenerImpl {

    public ConnectListenerImpl(Handler handler, Object data) {
    }

    public void Connected(ConnectedEvent<BTClient> eventArgs) {
    }

    public static class HRSpeedDistPacketInfo {
        static int get16(byte[] b, int i) {
            return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
        }

        // km
        public double GetDistance(byte[] b) {
            return get16(b, 47) / 16.0 / 1000.0;
        }

        // km/h
        public double GetInstantSpeed(byte[] b) {
            return get16(b, 49) / 256.0 * 3.6;
        }
    }
}
