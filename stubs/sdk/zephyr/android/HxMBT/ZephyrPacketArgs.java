/*
 * Stand-in for zephyr.android.HxMBT.ZephyrPacketArgs of the Zephyr HxM BT library (a vendor jar, served by no
 * registry): one packet received from the strap; getBytes() is its payload.
 */
package zephyr.android.HxMBT;

public class ZephyrPacketArgs {
    int msg_id, crc_status, num_bytes;
    byte[] bytes;

    ZephyrPacketArgs(int msg_id, byte[] bytes, int crc_status, int num_bytes) {
        this.msg_id = msg_id;
        this.bytes = bytes;
        this.crc_status = crc_status;
        this.num_bytes = num_bytes;
    }

    public int getMsgID() { return msg_id; }
    public byte[] getBytes() { return bytes; }
    // 0 = CRC good
    public int getCRCStatus() { return crc_status; }
    public int getNumRvcdBytes() { return num_bytes; }
}
