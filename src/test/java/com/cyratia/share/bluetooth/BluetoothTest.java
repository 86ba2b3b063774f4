/*
 * Tests Bluetooth, the class that connects to one BLE sensor of a given type, using fake sensors
 * built on Robolectric's Bluetooth shadows. sensor() gives a device whose GATT offers one service,
 * and connect() makes the shadow report the connection. notify() plays a sensor notification once
 * the class has enabled notifications on the characteristic. Each test overrides the class's
 * callbacks so that status, data and error reports land in got in order and log lines in log; the
 * tests compare got with the expected sequence, including the reports after a disconnect or a data
 * timeout.
 */
package com.cyratia.share.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /** A sensor for Robolectric's Bluetooth shadows: its GATT offers the service with the characteristics. */
    public static BluetoothDevice sensor(String address, String name, String service, String... characts) {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothGattService svc = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : characts) {
            // Each characteristic can be notified, read and written, and carries a client
            // configuration descriptor on which the class can enable notifications.
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(c),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                            | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(AllGattDescriptors.CLIENT_CHARACTERISTIC_CONFIGURATION),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            svc.addCharacteristic(ch);
        }
        // The interceptor runs for each GATT connected to this device, so service discovery on it
        // finds svc.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(svc));
        return device;
    }

    /** The sensor sends a notification of the characteristic, once the client has switched notifications on. */
    public static void notify(BluetoothGatt gatt, String charact, byte[] value) throws InterruptedException {
        // A value goes only to characteristics with this UUID whose notifications are enabled; all
        // others are skipped.
        for (BluetoothGattService svc : gatt.getServices()) {
            BluetoothGattCharacteristic ch = svc.getCharacteristic(UUID.fromString(charact));
            if (ch == null) continue;
            BluetoothGattDescriptor ccc = ch.getDescriptor(UUID.fromString(AllGattDescriptors.CLIENT_CHARACTERISTIC_CONFIGURATION));
            // Up to 100 waits of 20 ms, 2 s in all; if the descriptor is still unwritten, the
            // equality test below skips the characteristic.
            for (int i = 0; i < 100 && ccc.getValue() == null; i++) Thread.sleep(20);  // written on a worker thread
            if (!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc.getValue())) continue;
            ch.setValue(value);
            // The value goes straight to the class's GATT callback as the sensor's change
            // notification.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, value);
        }
        // Runs whatever the callback posted to the main looper, so the reports are in got when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each int is cut to its low eight bits, so 0xFF gives the byte -1 and values above 127 can be
     * written as plain numbers.
     */
    static byte[] b(int... v) {
        byte[] a = new byte[v.length];
        for (int i = 0; i < v.length; i++) a[i] = (byte) v[i];
        return a;
    }

    /**
     * Filled by the callback overrides below, and cleared for each sensor in the table test.
     */
    final List<String> got = new ArrayList<String>();
    /**
     * Copy-on-write because the test thread reads it while log lines may come from other threads.
     */
    final List<String> log = new CopyOnWriteArrayList<String>();

    Bluetooth bluetooth(String type) {
        // Each override records its report instead of acting on it; update_data with null is
        // recorded as "null".
        Bluetooth bt = new Bluetooth(RuntimeEnvironment.getApplication(), type) {
            public void writeLog(String s) {
                log.add(s);
            }
            public void handle_error(String message) {
                got.add("error " + message);
            }
            public void update_device(String name, String address, String state, String data) {
                got.add(state + " " + name + " " + address);
            }
            public void update_data(String[] data) {
                got.add(data == null ? "null" : String.join(" ", data));
            }
        };
        bt.registerReceiver();
        return bt;
    }

    BluetoothGatt connect(Bluetooth bt, BluetoothDevice device) {
        bt.connect(device.getAddress());
        // The shadow's first GATT for this device is the one the class opened.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Reports the connection on that GATT; idling the looper then runs what the class posted
        // in response.
        shadowOf(gatt).notifyConnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    @Test public void sensorsHandOnTheirMeasurements() throws Exception {
        Object[][] sensors = {  // type, service, characteristic, notified value, data handed on
            {"cad", AllGattServices.CYCLING_SPEED_AND_CADENCE, AllGattCharacteristics.CSC_MEASUREMENT,
                b(3, 100, 0, 0, 0, 0, 8, 10, 0, 0, 4), "cad 100 2000 10 1000"},
            {"tmp", AllGattServices.ENVIRONMENTAL_SENSING, AllGattCharacteristics.TEMPERATURE_MEASUREMENT,
                b(0, 0x6E, 0x01, 0x00, 0xFF), "tmp 3660"},  // IEEE-11073 FLOAT 366e-1
            {"fit", AllGattServices.FITNESS_MACHINE, AllGattCharacteristics.INDOOR_BIKE_DATA,
                b(0x44, 0, 0xC4, 0x09, 180, 0, 200, 0), "fit -1 2500 200 180"},  // speed, cadence, power
        };
        // Each row gets a fresh Bluetooth object and its own address, ending in 50, 51 or 52.
        for (int i = 0; i < sensors.length; i++) {
            Object[] s = sensors[i];
            String address = "00:11:22:33:44:5" + i;
            got.clear();
            Bluetooth bt = bluetooth((String) s[0]);
            BluetoothGatt gatt = connect(bt, sensor(address, "Sensor " + i, (String) s[1], (String) s[2]));
            notify(gatt, (String) s[2], (byte[]) s[3]);
            bt.disconnect();
            shadowOf(Looper.getMainLooper()).idle();
            String name = " Sensor " + i + " " + address;
            // Per sensor: connected, available, the decoded data, then after the disconnect the
            // disconnected state and a null data report.
            assertEquals(Arrays.asList("connected" + name, "available" + name, s[4], "disconnected" + name, "null"), got);
        }
    }

    @Test public void unavailableWhenDataStops() throws Exception {
        Bluetooth bt = bluetooth("hrt");
        BluetoothDevice device = sensor("00:11:22:33:44:55", "HRM", AllGattServices.HEART_RATE,
                AllGattCharacteristics.HEART_RATE_MEASUREMENT);
        BluetoothGatt gatt = connect(bt, device);
        notify(gatt, AllGattCharacteristics.HEART_RATE_MEASUREMENT, b(0, 130));
        // No further data arrives in 25 s of looper time, so the class reports the sensor
        // unavailable and clears its data with null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        String name = " HRM 00:11:22:33:44:55";
        assertEquals(Arrays.asList("connected" + name, "available" + name, "hrt 130",
                "unavailable" + name, "null"), got);
    }

    @Test public void anyLogsTheServicesAndReportsOnce() {
        Bluetooth bt = bluetooth("any");
        connect(bt, sensor("00:11:22:33:44:55", "HRM", AllGattServices.HEART_RATE, AllGattCharacteristics.HEART_RATE_MEASUREMENT));
        String name = " HRM 00:11:22:33:44:55";
        // Type any reports connection and availability but no data.
        assertEquals(Arrays.asList("connected" + name, "available" + name), got);
        // prop is 0x02 | 0x08 | 0x10 = 26, the read, write and notify bits set in sensor().
        assertTrue(log.contains("   charact " + AllGattCharacteristics.HEART_RATE_MEASUREMENT
                + "  Heart Rate Measurement  prop " + (0x02 | 0x08 | 0x10)));
    }

    @Test public void powerCalibrationAnswersOrIsNotAvailable() throws Exception {
        Bluetooth bt = bluetooth("pwr");
        BluetoothGatt gatt = connect(bt, sensor("00:11:22:33:44:55", "PM", AllGattServices.CYCLING_POWER,
                AllGattCharacteristics.CYCLING_POWER_MEASUREMENT, AllGattCharacteristics.CYCLING_POWER_CONTROL_POINT));
        bt.writeControl(0x0C);
        // Polls up to 200 times 100 ms, 20 s in all, until the op code written to the control
        // point shows up in the log as hex.
        for (int i = 0; i < 200 && !log.contains("BLE (pwr) value = 0C "); i++) Thread.sleep(100);
        assertTrue(log.contains("BLE (pwr) value = 0C "));  // the sensor got the op code
        notify(gatt, AllGattCharacteristics.CYCLING_POWER_CONTROL_POINT, b(0x20, 0x0C, 0x01));  // its indication
        // This second sensor offers no control point characteristic.
        Bluetooth other = bluetooth("pwr");
        connect(other, sensor("00:11:22:33:44:56", "PM2", AllGattServices.CYCLING_POWER,
                AllGattCharacteristics.CYCLING_POWER_MEASUREMENT));
        other.writeControl(0x0C);
        // The indication is handed on as "cal" followed by its three bytes in hex; the sensor
        // without a control point gives a Calibration error instead of an answer.
        assertEquals(Arrays.asList("connected PM 00:11:22:33:44:55", "available PM 00:11:22:33:44:55", "cal 200C01",
                "connected PM2 00:11:22:33:44:56", "error Calibration"), got);
    }
}
