/*
 * Stand-in for zephyr.android.HxMBT.ZephyrPacketEvent of the Zephyr HxM BT library (a vendor jar, served by no
 * registry): the event that carries a received packet to a ZephyrPacketListener.
 */
package zephyr.android.HxMBT;

import java.util.EventObject;

public class ZephyrPacketEvent extends EventObject {
    ZephyrPacketArgs packet;

    public ZephyrPacketEvent(Object source, ZephyrPacketArgs packet) {
        super(source);
        this.packet = packet;
    }

    public ZephyrPacketArgs getPacket() {
        return packet;
    }
}
