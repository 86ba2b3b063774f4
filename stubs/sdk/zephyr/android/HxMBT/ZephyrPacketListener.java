/*
 * Stand-in for zephyr.android.HxMBT.ZephyrPacketListener of the Zephyr HxM BT library (a vendor jar, served by
 * no registry): told of each packet a ZephyrProtocol reads.
 */
package zephyr.android.HxMBT;

public interface ZephyrPacketListener {
    void ReceivedPacket(ZephyrPacketEvent eventArgs);
}
