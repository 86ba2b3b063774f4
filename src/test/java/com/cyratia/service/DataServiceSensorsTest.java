/*
 * Starts DataService as the activity would and checks that Bluetooth and ANT sensor readings reach
 * its trackpoint broadcasts, its device messages and, on an indoor track, the .gps file. Bluetooth
 * sensors are GATT devices built by BluetoothTest and fed raw characteristic bytes. ANT sensors
 * are announced through the static Ant.sensors list and fed through calls on the service's ant
 * field. Commands go in as start intents, and the main looper is idled so that the service's timed
 * work runs.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cyratia.share.bluetooth.AllGattCharacteristics;
import com.cyratia.share.bluetooth.AllGattServices;
import com.cyratia.share.bluetooth.BluetoothTest;
import com.cyratia.share1.ant.Ant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class DataServiceSensorsTest {
    static final String HRM = AllGattCharacteristics.HEART_RATE_MEASUREMENT;
    static final String CPM = AllGattCharacteristics.CYCLING_POWER_MEASUREMENT;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each device message, joined from its four extras, in arrival order.
     */
    final List<String> messages = new Vector<String>();  // "device name msg val"
    /**
     * Replaced by every trackpoint broadcast; a test can null it to see whether a new one comes.
     */
    Intent point;  // the last STRACKS_UPDATE_TRACKPOINT
    ServiceController<DataService> service;

    /** What the activity leaves DataService: the permission, the folders and the settings. */
    static void prepare(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String d : new String[] {"gps", "log", "tmp", "srtm3", "WayPoints"}) new File(app.getFilesDir(), d).mkdirs();
        app.getSharedPreferences("sTracksPrefsFile", 0).edit().putString("server_host", "127.0.0.1")
                .putBoolean("use_srtm3_altitude", false).commit();
    }

    /** DataService as the activity starts it, its broadcasts received. */
    DataService start() {
        prepare(app);
        IntentFilter filter = new IntentFilter(DataService.UPDATE_TRACKPOINT);
        filter.addAction(DataService.UPDATE_DEVICE_MESSAGE);
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                if (i.getAction().equals(DataService.UPDATE_TRACKPOINT)) point = i;
                else messages.add(i.getStringExtra("device") + " " + i.getStringExtra("name") + " "
                        + i.getStringExtra("msg") + " " + i.getStringExtra("val"));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Only onCreate runs here; commands follow through send or cmd.
        service = Robolectric.buildService(DataService.class).create();
        return service.get();
    }

    void send(String cmd, String param1, String param2) {
        service.withIntent(new Intent(app, DataService.class).putExtra("cmd", cmd).putExtra("param1", param1)
                .putExtra("param2", param2)).startCommand(0, 1);
    }

    void cmd(String cmd, String param1, String param2) {
        // Also idles one second, so the command has taken effect before the test reads the
        // results.
        send(cmd, param1, param2);
        idle(1);
    }

    static void idle(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    static byte[] b(int... v) {
        byte[] a = new byte[v.length];
        // The cast keeps the low 8 bits, so 180 becomes the byte 0xB4.
        for (int i = 0; i < v.length; i++) a[i] = (byte) v[i];
        return a;
    }

    /** The sensor at address, connected by bt_connect. */
    BluetoothGatt connect(String type, String address, String name, String service, String... characts) {
        BluetoothDevice device = BluetoothTest.sensor(address, name, service, characts);
        // The service must open a GATT to the device here, because get(0) below reads the first
        // one.
        cmd("bt_connect", type, address);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Simulates the connection completing; idle(0) runs what that posted without advancing
        // time.
        shadowOf(gatt).notifyConnection(address);
        idle(0);
        return gatt;
    }

    @After
    public void tearDown() {
        // Ant.sensors is static and filled by one test, so it is emptied after each test.
        Ant.sensors.clear();
    }

    @Test
    public void bluetoothSensorsReachTheTrackpoint() throws Exception {
        start();
        BluetoothGatt hrm = connect("hrt", "00:11:22:33:44:55", "HRM", AllGattServices.HEART_RATE, HRM,
                AllGattCharacteristics.BATTERY_LEVEL);
        BluetoothGatt pm = connect("pwr", "00:11:22:33:44:56", "PM", AllGattServices.CYCLING_POWER, CPM);
        // Flags 0x10 mean an 8-bit heart rate plus RR intervals; RR 0x0300 = 768 units of 1/1024 s
        // = 750 ms.
        BluetoothTest.notify(hrm, HRM, b(0x10, 140, 0x00, 0x03));  // 140 bpm, RR 768/1024 s
        // Flags 0x20 mean crank data: power of 180 W, 10 cumulative revolutions, last event time 0
        // in 1/1024 s.
        BluetoothTest.notify(pm, CPM, b(0x20, 0, 180, 0, 10, 0, 0, 0));  // 180 W, crank 10 revs at 0 s
        // Time 0x0400 = 1024 units, 1 s after the first, for 2 more revolutions: 120 rpm.
        BluetoothTest.notify(pm, CPM, b(0x20, 0, 220, 0, 12, 0, 0, 4));  // 220 W, 2 revs in 1 s
        // The battery value is placed on the characteristic before bt_status reads it.
        hrm.getServices().get(0).getCharacteristic(java.util.UUID.fromString(AllGattCharacteristics.BATTERY_LEVEL)).setValue(b(87));
        cmd("bt_status", "hrt", "battery");
        idle(1);
        assertEquals(140, point.getIntExtra("hrt", 0));
        assertEquals(750, point.getFloatExtra("hrr", 0), 0);
        // The mean of 180 and 220 W.
        assertEquals(200, point.getIntExtra("pwr", 0));
        assertEquals(60, point.getFloatExtra("cad", 0), 0);  // 0 then 120 rpm, in the running mean
        cmd("bt_disconnect", "all", "");
        for (String k : new String[] { "hrt", "pwr", "cad" })  // its values go with the sensor
            assertFalse(k, point.hasExtra(k));
        assertTrue(messages.toString(), messages.containsAll(List.of("bt_hrate HRM connected 00:11:22:33:44:55",
                "bt_hrate HRM available 00:11:22:33:44:55", "bt_power PM available 00:11:22:33:44:56",
                "bt_hrate HRM battery 87", "bt_hrate HRM disconnected 00:11:22:33:44:55",
                "bt_power PM disconnected 00:11:22:33:44:56")));
    }

    @Test
    public void deviceChosenInTheAllDevicesDialogIsLogged() throws Exception {
        start();
        connect("all", "00:11:22:33:44:57", "Bike", AllGattServices.CYCLING_POWER, CPM);
        File log = new File(app.getFilesDir(), "log/bluetooth_log.txt");
        // The device is bt_log, the name is the log path, and msg and val are empty, hence the two
        // trailing spaces.
        assertTrue(messages.toString(), messages.contains("bt_log " + log.getPath() + "  "));
        // Choosing "all" logs the device's characteristics by their names.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Cycling Power Measurement"));
    }

    @Test
    public void antSensorsReachTheTrackpointWithHrv() {
        // Installs three packages so that the package manager reports them present.
        for (String p : new String[] {"com.dsi.ant.plugins.antplus", "com.dsi.ant.service.socket", "com.dsi.ant.server"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = p;
            shadowOf(app.getPackageManager()).installPackage(pi);
        }
        Ant.sensors.add("ant_hrate 4711");
        Ant.sensors.add("ant_power 815");
        // The heart-rate sensor is matched by this saved name; the power sensor is connected by
        // command.
        app.getSharedPreferences("sTracksPrefsFile", 0).edit().putString("ant_hrate_connect_name", "4711").commit();
        DataService ds = start();
        idle(1);
        cmd("ant_connect", "power", "815");
        ds.ant.handleHeartRateEvent(0, 0, 150, 1);
        // RR is given in ms × 1.024, i.e. in units of 1/1024 s; the 1600 stands out and is counted
        // as an artefact.
        for (int rr : new int[] {800, 860, 1600, 800, 860}) ds.ant.handleRRIntervalEvent(0, 0, rr * 1.024f);
        ds.ant.handlePowerEvent(0, 0, 250);
        ds.ant.handlePowerCadenceEvent(0, 0, 90);
        cmd("ant_pwr_calibrate", "", "");
        assertEquals(150, point.getIntExtra("hrt", 0));
        assertEquals(250, point.getIntExtra("pwr", 0));
        assertEquals(90, point.getFloatExtra("cad", 0), 0);
        // 800 + 860 + 1600 + 800 + 860 = 4920 ms, with the artefact included.
        assertEquals(4920, point.getIntExtra("hrvt", 0));
        assertEquals(1, point.getIntExtra("artefacts", 0));
        // 800, 860, 800 and 860 have a mean of 830 and deviations of 30, so sqrt(4 × 900 / 3) =
        // 34.64.
        assertEquals(34.64, point.getFloatExtra("sdnn", 0), 0.01);
        // Each successive difference is 60 ms, so RMSSD is 60; all of them exceed 50 ms, giving
        // pNN50 of 100.
        assertEquals(60, point.getFloatExtra("rmssd", 0), 0.01);
        assertEquals(100, point.getFloatExtra("pnn50", 0), 0);
        cmd("ant_disconnect", "hrate", "4711");
        assertTrue(messages.toString(), messages.containsAll(List.of("ant_hrate 4711 connected TRACKING",
                "ant_power 815 connected TRACKING", "ant_power 815 calibration SUCCESS",
                "ant_hrate 4711 disconnected CLOSED")));
    }

    @Test
    public void antCommandsWithoutAntLeaveTheServiceRunning() {
        start();
        for (String c : new String[] {"ant_update", "ant_start", "ant_stop", "ant_connect", "ant_disconnect",
                "ant_pwr_calibrate", "ant_pwr_auto_zero", "ant_restart"})
            cmd(c, "hrate", "4711");
        idle(3);
        // Cleared so that the assert below sees only a broadcast sent after the commands.
        point = null;
        idle(1);
        assertTrue(point != null);  // still ticking
        // The last message reports ANT as stopped for want of an adapter.
        assertEquals("ant_hrate 0 stopped ADAPTER_NOT_DETECTED", messages.get(messages.size() - 1));
    }

    @Test
    public void indoorTrackMovesByTheWheelSensor() throws Exception {
        start();
        cmd("gps", "disable", "");
        // send without idling, so start follows begin with no time in between.
        send("begin", "2024-05-01-10-20-30", "");  // begin and start at once, as the activity sends them
        cmd("start", "indoor", "0");
        BluetoothGatt pm = connect("pwr", "00:11:22:33:44:56", "PM", AllGattServices.CYCLING_POWER, CPM);
        for (int i = 0; i < 4; i++) {  // 5 wheel revolutions a second
            // Flags 0x10 mean wheel data: power of 200 W, 5i cumulative wheel revolutions, last
            // event time 8i × 256 = 2048i units of 1/2048 s, i.e. i seconds.
            BluetoothTest.notify(pm, CPM, b(0x10, 0, 200, 0, 5 * i, 0, 0, 0, 0, 8 * i));
            idle(1);
        }
        idle(1);
        assertEquals(31.65, point.getFloatExtra("wheel_dst", 0), 0.01);  // 15 revolutions of 2.11 m
        // 5 revolutions a second × 2.11 m = 10.55 m/s.
        assertEquals(10.55, point.getFloatExtra("wheel_spd", 0), 0.01);
        assertEquals(20.98, point.getFloatExtra("dst", 0), 0.01);  // from the first position on
        List<String> gps = Files.readAllLines(new File(app.getFilesDir(), "gps/current_track.gps").toPath());
        assertEquals("gps:disabled", gps.get(1));
        // dst and spd sit side by side in a point line.
        assertTrue(gps.get(gps.size() - 1), gps.get(gps.size() - 1).contains(" 20.98 10.55 "));
    }
}
