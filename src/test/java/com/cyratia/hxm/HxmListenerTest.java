/*
 * Feeds raw 55-byte packets into a BTClient that carries an HxmListener, then checks what the
 * listener hands to an Android Handler on the main looper. Only the packet sent with id 0x26
 * should produce a message, with battery, heart rate, speed in km/h and distance in km in its
 * Bundle. The 0x23 packet must produce none.
 */
package com.cyratia.hxm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

import zephyr.android.HxMBT.BTClient;

@RunWith(RobolectricTestRunner.class)
public class HxmListenerTest {
    // the strap's heart rate, speed and distance packet reaches the handler as HEART_RATE with its values
    @Test public void heartRatePacketReachesHandler() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        final Vector<Message> got = new Vector<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            // The looper recycles a message once handleMessage returns, so a copy is kept in order
            // to read its Bundle afterwards.
            public void handleMessage(Message m) { got.add(Message.obtain(m)); }
        };
        BTClient strap = new BTClient(BluetoothAdapter.getDefaultAdapter(), "00:07:80:12:34:56");
        strap.addConnectedEventListener(new HxmListener(handler));
        strap.start();
        byte[] p = new byte[55];
        p[8] = 87;              // battery %
        p[9] = (byte) 150;      // heart rate
        p[10] = 37;             // heart beat number
        p[47] = 0x40; p[48] = 0x06;   // distance 0x640 = 1600/16 m = 100 m
        p[49] = 0x00; p[50] = 0x05;   // speed 0x500 = 1280/256 m/s = 5 m/s
        strap.send(0x26, p);
        strap.send(0x23, new byte[55]);   // other packets are ignored
        // Messages posted to the handler run only when the paused main looper is idled; without
        // this the list stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(0x100, got.get(0).what);
        Bundle b = got.get(0).getData();
        assertEquals(87, b.getInt("Battery"));
        assertEquals(150, b.getInt("Heartrate"));
        // 5 m/s × 3.6 = 18 km/h.
        assertEquals(18.0, b.getDouble("Speed"), 1e-9);      // km/h
        assertEquals(0.1, b.getDouble("Distance"), 1e-9);    // km
    }
}
