/*
 * Connects a Zephyr HxM Bluetooth heart-rate monitor to an Android Handler. When the library
 * reports a connection, a packet listener is attached to the device's protocol stream. Each
 * heart-rate/speed/distance packet becomes one Handler message with what = 0x100 and a Bundle
 * holding Battery, Heartrate, Speed and Distance. Packets with any other message ID are ignored.
 */
package com.cyratia.hxm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import zephyr.android.HxMBT.BTClient;
import zephyr.android.HxMBT.ConnectListenerImpl;
import zephyr.android.HxMBT.ConnectedEvent;
import zephyr.android.HxMBT.ZephyrPacketArgs;
import zephyr.android.HxMBT.ZephyrPacketEvent;
import zephyr.android.HxMBT.ZephyrPacketListener;
import zephyr.android.HxMBT.ZephyrProtocol;

public class HxmListener extends ConnectListenerImpl {
    private Handler _OldHandler;
    private int GP_MSG_ID = 0x20;
    private int GP_HANDLER_ID = 0x20;
    private int HR_SPD_DIST_PACKET = 0x26;
    private final int HEART_RATE = 0x100;
    private final int INSTANT_SPEED = 0x101;

    /**
     * Decoder used only for its GetDistance and GetInstantSpeed helpers, which read those values
     * from the raw packet bytes.
     */
    private ConnectListenerImpl.HRSpeedDistPacketInfo HRSpeedDistPacket = new ConnectListenerImpl.HRSpeedDistPacketInfo();

    /**
     * The handler goes to the base class and is also kept in _OldHandler, which is where the
     * packet listener posts its messages.
     */
    public HxmListener(Handler handler) {
        super(handler, null);
        _OldHandler = handler;
    }

    public void Connected(ConnectedEvent<BTClient> eventArgs) {
        Log.v("hxm", "HxmListener: device_name = " + eventArgs.getSource().getDevice().getName());


        ZephyrProtocol _protocol = new ZephyrProtocol(eventArgs.getSource().getComms());
        // A new protocol object and listener are registered on each Connected call.
        _protocol.addZephyrPacketEventListener(new ZephyrPacketListener() {
            public void ReceivedPacket(ZephyrPacketEvent eventArgs) {

                zephyr.android.HxMBT.ZephyrPacketArgs msg = eventArgs.getPacket();

                msg.getCRCStatus();
                msg.getNumRvcdBytes();
                if (msg.getMsgID() == HR_SPD_DIST_PACKET) {
                    byte[] DataArray = msg.getBytes();

                    byte BatteryChargeLevel = DataArray[8];
                    byte HRate1 = DataArray[9];
                    byte HRate2 = DataArray[10];
                    double Speedkmph = 0;
                    double Distancekm = 0;
                    // Heart rate is byte 9, unsigned (30..240 bpm); byte 10 is the heart beat number.
                    int HRate_Internal = HRate1 & 0xFF;
                    Distancekm = HRSpeedDistPacket.GetDistance(DataArray);
                    Speedkmph = HRSpeedDistPacket.GetInstantSpeed(DataArray);

                    // obtainMessage takes a pooled Message with what = HEART_RATE. The one Bundle
                    // carries all four readings, even though the what code names only heart rate.
                    Message text1 = _OldHandler.obtainMessage(HEART_RATE);
                    Bundle b1 = new Bundle();
                    b1.putInt("Battery", BatteryChargeLevel);
                    b1.putInt("Heartrate", HRate_Internal);
                    b1.putDouble("Speed", Speedkmph);
                    b1.putDouble("Distance", Distancekm);
                    text1.setData(b1);
                    _OldHandler.sendMessage(text1);
                }
            }
        });

    }
}
