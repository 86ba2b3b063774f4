/*
 * Tests the main activity end to end and provides helpers that the menu tests build on. start()
 * writes server settings that point at this machine, grants permissions and idles past the splash.
 * service() builds DataService from the first Intent the activity queued. pump() and ride() then
 * keep the activity and service in step by handing queued commands to the service after each
 * simulated position. Data fields are read from DataView's private label and value by reflection.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.cyratia.Screen;
import com.cyratia.service.DataService;
import com.cyratia.share.activity.CrashReportActivity;
import com.cyratia.share.bluetooth.AllGattCharacteristics;
import com.cyratia.share.bluetooth.AllGattServices;
import com.cyratia.share.bluetooth.BluetoothTest;
import com.cyratia.share.dialog.MyDialogFragment;
import com.cyratia.share.maps.MyMapView;
import com.cyratia.stubs.STracksServer;
import com.cyratia.widgets.DataView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class sTracksActivityTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app started from its launcher Intent, with the location permission given, after the splash. */
    static sTracksActivity start() {
        // the servers the code names are reached through their settings on this machine (the map's tiles: a closed port)
        SharedPreferences prefs = app().getSharedPreferences("sTracksPrefsFile", 0);
        // A tile server written before start() is kept; otherwise the closed local port is set.
        prefs.edit().putString("server_host", "127.0.0.1").putString("srtm3_url", "xs:127.0.0.1")
                .putString("tile_server", prefs.getString("tile_server", "http://127.0.0.1:9")).commit();
        // With these permissions granted up front, no disclosure or request dialog appears, unlike
        // in the first test below.
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        // 2.5 s of looper time lets the delayed startup work run before the activity is returned.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        return a;
    }

    /** DataService as the activity started it. */
    static DataService service() {
        // The first queued service Intent must be the connect command. Call this before any other
        // command is sent, or the assert fails.
        Intent intent = Shadows.shadowOf(app()).getNextStartedService();
        assertEquals("connect", intent.getStringExtra("cmd"));
        return Robolectric.buildService(DataService.class, intent).create().startCommand(0, 1).get();
    }

    /** Hands the commands the activity sent since the last call to the running service. */
    static List<String> pump(DataService s) {
        // Drains the queue like TrackMenuTest.deliver, but also collects the cmd extra of each
        // delivered Intent in order, so tests can check which commands went out.
        List<String> cmds = new ArrayList<>();
        Intent i;
        while ((i = Shadows.shadowOf(app()).getNextStartedService()) != null)
            if (i.getComponent().getClassName().equals(DataService.class.getName())) {
                cmds.add(i.getStringExtra("cmd"));
                s.onStartCommand(i, 0, 1);
            }
        return cmds;
    }

    /** One fix a second for n seconds, moving north; the commands sent meanwhile reach the service. */
    static void ride(DataService s, int n) {
        for (int i = 0; i < n; i++) {
            // Each step moves 0.0001° north, about 11 m, at 5 m/s. Because t keeps counting across
            // calls, consecutive rides continue north instead of jumping back.
            fix(48.0 + (t++) * 0.0001, 11.0, 5.0f);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            pump(s);
        }
    }

    /**
     * Step counter for ride's latitude. It is static and never reset here.
     */
    static int t = 0;

    /** A GPS fix through the LocationManager. */
    static void fix(double lat, double lon, float speed) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAltitude(500);
        loc.setAccuracy(5);
        loc.setSpeed(speed);
        // Wall-clock and elapsed-realtime times are both set. The shadow LocationManager then
        // passes the location to the registered listeners.
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(lm).simulateLocation(loc);
    }

    static void collect(View v, List<DataView> out) {
        // Depth-first in child order. A DataView is added and, if it is also a ViewGroup, searched
        // further.
        if (v instanceof DataView) out.add((DataView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static String field(DataView d, String name) throws Exception {
        // The field must be a String; any other type throws ClassCastException.
        Field f = DataView.class.getDeclaredField(name);
        f.setAccessible(true);
        return (String) f.get(d);
    }

    /** The labels of the fields a page shows. */
    static List<String> labels(View page) throws Exception {
        // Labels come in traversal order, so index 11 is the twelfth field.
        List<DataView> views = new ArrayList<>();
        collect(page, views);
        List<String> out = new ArrayList<>();
        for (DataView d : views) out.add(field(d, "label"));
        return out;
    }

    /** The value shown in the field whose label starts with label. */
    static String value(View page, String label) throws Exception {
        List<DataView> views = new ArrayList<>();
        collect(page, views);
        // The first field in traversal order whose label starts with label wins, so a short prefix
        // can also match a longer label found earlier. Returns null when no label matches.
        for (DataView d : views)
            if (field(d, "label").startsWith(label)) return field(d, "value");
        return null;
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    STracksServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
        MyMapView.tileServer = null;
    }

    @Test
    public void startShowsSplashAsksForThePermissionThenDataPages() throws Exception {
        // This test builds the activity itself without granting permissions, so the location
        // disclosure and the permission request appear.
        app().getSharedPreferences("sTracksPrefsFile", 0).edit().putString("tile_server", "http://127.0.0.1:9").commit();
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.splash_layout).getVisibility());
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        MyDialogFragment d = Screen.dialog(a);                  // the disclosure, then the request
        assertTrue(Screen.texts(d).contains("Location Access"));
        d.getPositiveButton().performClick();
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(a).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        Shadows.shadowOf(app()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, a.findViewById(R.id.splash_layout).getVisibility());
        List<String> page0 = labels(a.view[0]);
        // A page starts with ten fields; the configuration test adds two to reach twelve.
        assertEquals(10, page0.size());
        assertTrue(page0.toString(), page0.contains("Time") && page0.contains("Speed"));
        assertEquals("START", a.but3.getText().toString().split("\n")[0]);
    }

    @Test
    public void dataPagesShowTheServiceValues() throws Exception {
        sTracksActivity a = start();
        // Twelve steps at 5 m/s; 5 × 3.6 = 18.0 is the value the Speed field is expected to show.
        ride(service(), 12);
        assertEquals("18.0", value(a.view[0], "Speed"));
    }

    @Test
    public void recordWithTheButtons() throws Exception {
        sTracksActivity a = start();
        DataService s = service();
        ride(s, 12);
        a.but3.performClick();                                  // START
        ride(s, 5);
        // Once recording runs, the current track file must grow between two rides.
        File gps = new File(a.getFilesDir(), "gps/current_track.gps");
        long len = gps.length();
        ride(s, 5);
        assertTrue(gps.length() > len);
        a.but1.performClick();                                  // LAP
        ride(s, 5);
        a.but3.performClick();                                  // STOP
        assertEquals("FINISH", a.but1.getText().toString().split("\n")[0]);
        a.but1.performClick();                                  // FINISH asks for name, description and labels
        MyDialogFragment d = Screen.dialog(a);
        View v = d.getDialog().getWindow().getDecorView();
        ((EditText) v.findViewById(R.id.name_edit)).setText("Evening ride");
        ((EditText) v.findViewById(R.id.description_edit)).setText("around the lake");
        ((EditText) v.findViewById(R.id.label1_edit)).setText("Bike");
        assertEquals(View.GONE, v.findViewById(R.id.upload_checkbox2).getVisibility());  // no Strava account
        d.getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();
        // Exactly one .trk file is expected, holding the name, description and label typed into
        // the dialog.
        File[] trk = new File(a.getFilesDir(), "Tracks").listFiles((dir, name) -> name.endsWith(".trk"));
        assertEquals(1, trk.length);
        String text = new String(Files.readAllBytes(trk[0].toPath()));
        assertTrue(text, text.contains("Evening ride") && text.contains("around the lake") && text.contains("Bike"));
        assertTrue(pump(s).contains("finish"));
        assertEquals("EXIT", a.but1.getText().toString().split("\n")[0]);
        a.but1.performClick();                                  // EXIT stops the service
        // Confirming EXIT queues the exit command, and the activity finishes.
        Screen.dialog(a).getPositiveButton().performClick();
        assertTrue(pump(s).contains("exit"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void heartRateAndItsLapAverageFromTheSensor() throws Exception {
        sTracksActivity a = start();
        DataService s = service();
        ride(s, 12);
        String address = "00:11:22:33:44:55";
        BluetoothDevice hrm = BluetoothTest.sensor(address, "HRM", AllGattServices.HEART_RATE,
                AllGattCharacteristics.HEART_RATE_MEASUREMENT);
        // bt_connect is sent straight to the service, with the sensor kind and the address as
        // parameters, bypassing the Bluetooth menu.
        s.onStartCommand(new Intent(app(), DataService.class).putExtra("cmd", "bt_connect").putExtra("param1", "hrt")
                .putExtra("param2", address), 0, 1);
        BluetoothGatt gatt = Shadows.shadowOf(hrm).getBluetoothGatts().get(0);
        Shadows.shadowOf(gatt).notifyConnection(address);
        a.but2.performLongClick();                              // a field for the lap's heart rate
        List<DataView> fields = new ArrayList<>();
        collect(a.view[0], fields);
        // In configure mode the tenth field is long-clicked and list entry 30 is chosen for it.
        // The plain click on but2 then ends configuring.
        fields.get(9).performLongClick();
        list(Screen.dialog(a).getDialog().getWindow().getDecorView()).performItemClick(null, 30, 30);
        a.but2.performClick();
        a.but3.performClick();                                  // START
        // Each round notifies 150 and advances one ride step. With every sample equal, the lap
        // average must also be 150.
        for (int i = 0; i < 10; i++) {
            BluetoothTest.notify(gatt, AllGattCharacteristics.HEART_RATE_MEASUREMENT, new byte[] { 0, (byte) 150 });
            ride(s, 1);
        }
        assertEquals("150", value(a.view[0], "Heart rate").trim());
        assertEquals("150", value(a.view[0], "Lap heart rate").trim());
    }

    static ListView list(View v) {
        // Depth-first search for the first ListView; returns null when the tree has none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = list(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    @Test
    public void configureAPageAndKeepItOverARestart() throws Exception {
        sTracksActivity a = start();
        a.but2.performLongClick();                              // configure the page
        a.but3.performClick();                                  // two more fields: 12
        a.but3.performClick();
        List<DataView> fields = new ArrayList<>();
        collect(a.view[0], fields);
        // Index 11 is the twelfth field, one of the two just added.
        fields.get(11).performLongClick();                      // choose the 12th field
        ListView items = list(Screen.dialog(a).getDialog().getWindow().getDecorView());
        items.performItemClick(null, 25, 25);                   // "Heart rate"
        a.but2.performClick();                                  // done
        // A second start() builds a new activity, which must read back the saved page layout.
        sTracksActivity b = start();
        List<String> page0 = labels(b.view[0]);
        assertEquals(12, page0.size());
        assertEquals("Heart rate", page0.get(11));
        // Long clicks on but2 and then but1 lead to a confirmation; accepting it brings back the
        // ten default fields.
        b.but2.performLongClick();                              // reset
        b.but1.performLongClick();
        Screen.dialog(b).getPositiveButton().performClick();
        assertEquals(10, labels(b.view[0]).size());
    }

    @Test
    public void languageDeutschShowsTheGermanTexts() throws Exception {
        app().getSharedPreferences("sTracksPrefsFile", 0).edit().putString("language", "Deutsch").commit();
        sTracksActivity a = start();
        List<String> page0 = labels(a.view[0]);
        assertTrue(page0.toString(), page0.contains("Zeit") && page0.contains("Distanz"));
        assertEquals("H\u00f6henprofil", a.elevation_chart_title.getText().toString());
    }

    @Test
    public void aCrashIsCaughtAndTheNextStartOffersAndSendsTheReport() throws Exception {
        File data = tmp.newFolder("stracks");
        String hash = STracksServer.hash("secret1");
        Files.write(new File(data, "users.txt").toPath(), ("demo.user demo@mail.example " + hash + "\n").getBytes());
        server = new STracksServer(data);
        // Port 9667 is the port the app's server settings lead to, as TrackMenuTest checks on the
        // list Intent.
        server.start(9667, 0, 0);                               // a logged-in user: the report is sent too
        app().getSharedPreferences("sTracksPrefsFile", 0).edit().putString("user", "demo.user").putString("password", hash).commit();
        start();
        // the handler ends the process with System.exit: here that only ends the crashing thread
        System.setSecurityManager(new SecurityManager() {
            // Every permission is allowed, including the later setSecurityManager(null). Only
            // checkExit throws, so System.exit in the crash handler ends just that thread.
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // The uncaught exception reaches the default handler, which tearDown clears again.
            // join waits until the handler has finished with the thread.
            Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
            t.start();
            t.join();
        } finally {
            // Removed in finally, so the security manager is gone even if join is interrupted.
            System.setSecurityManager(null);
        }
        while (Shadows.shadowOf(app()).getNextStartedActivity() != null) ;
        // The activities started so far were drained just above, so the first one started after
        // this start() is expected to be the crash report.
        start();
        Intent report = Shadows.shadowOf(app()).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getStringExtra("CrashText").contains("java.lang.IllegalStateException: boom"));
        assertTrue(new File(app().getFilesDir(), "log/crash_report.txt").exists());
        File crash = new File(data, "crash");
        // The upload arrives as one folder under crash whose name begins with the user name and a
        // dash.
        sTracksConfigTest.await(() -> crash.list() != null && crash.list().length == 1);
        assertTrue(crash.list()[0].startsWith("demo.user-"));
        String sent = new String(Files.readAllBytes(new File(crash.listFiles()[0], "crash_report.txt").toPath()));
        assertTrue(sent.contains("java.lang.IllegalStateException: boom"));
        Field roots = FileProvider.class.getDeclaredField("sCache");   // roots of an earlier test's files folder
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The report activity is built from the same Intent. Confirming its dialog starts a
        // multi-file share whose streams include crash_report.txt.
        CrashReportActivity r = Robolectric.buildActivity(CrashReportActivity.class, report).setup().get();
        MyDialogFragment d = Screen.dialog(r);
        assertTrue(Screen.texts(d).contains("Please submit a crash report"));
        d.getPositiveButton().performClick();                   // the report goes out with the files
        Intent send = Shadows.shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString().contains("crash_report.txt"));
    }

    static void press(sTracksActivity a, int keycode) {
        // A full key press, down then up, goes through the activity's dispatchKeyEvent.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keycode));
    }

    @Test
    public void lockTheDisplayTurnTheScreenOffAndOnWithTheKeysAsSet() throws Exception {
        // volume up turns the page (as by default), volume down is set to screen off / on, then volume up to the system
        app().getSharedPreferences("sTracksPrefsFile", 0).edit().putInt("button_action_9", 12).commit();
        sTracksActivity a = start();
        a.but3.performLongClick();                              // lock the display
        Screen.dialog(a).getPositiveButton().performClick();
        assertEquals(View.VISIBLE, a.title_image_lock.getVisibility());
        a.but3.performClick();                                  // ignored while locked
        assertFalse(a.started);
        press(a, KeyEvent.KEYCODE_VOLUME_DOWN);                 // unlocks
        assertEquals(View.GONE, a.title_image_lock.getVisibility());
        int page = a.viewPager.getCurrentItem();
        press(a, KeyEvent.KEYCODE_VOLUME_UP);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Volume up keeps its default and moves one page forward after a second of looper time.
        assertEquals(page + 1, a.viewPager.getCurrentItem());
        press(a, KeyEvent.KEYCODE_VOLUME_DOWN);                 // screen off
        // Two seconds are idled before the black layout is checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, a.findViewById(R.id.black_layout).getVisibility());
        press(a, KeyEvent.KEYCODE_VOLUME_DOWN);                 // and on
        assertEquals(View.GONE, a.findViewById(R.id.black_layout).getVisibility());
        // The new volume-up action takes effect in the activity built by the next start(). A key
        // that is not consumed makes dispatchKeyEvent return false.
        app().getSharedPreferences("sTracksPrefsFile", 0).edit().putInt("button_action_8", 16).commit();
        sTracksActivity b = start();                            // volume up set to "System"
        assertFalse(b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));  // not consumed
    }

    /** Swipes forward to the page with this layout index. */
    static void page(sTracksActivity a, int layout) {
        // Moves one page forward at a time, without animation. The loop has no bound, so the
        // layout index must be reachable going forward.
        while (a.position_to_layout(a.viewPager.getCurrentItem()) != layout)
            a.viewPager.setCurrentItem(a.viewPager.getCurrentItem() + 1, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void mapChartAndSatellitePagesFill() throws Exception {
        sTracksActivity a = start();
        DataService s = service();
        ride(s, 12);
        a.but3.performClick();
        ride(s, 10);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Two GPS satellites are reported. The eighth argument, whether a satellite is used in the
        // position solution, is true only for the first, and the title is expected to read 1 / 2.
        Shadows.shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 35f, 40f, 90f, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 20f, 10f, 180f, true, true, false, false, 0, false, 0)
                .build());
        page(a, 3);
        // After 22 ride steps, the map, elevation and speed pages each hold more than five points.
        assertTrue(a.map_overlay.get_track_length() > 5);
        page(a, 4);
        assertEquals("GPS", a.sat_chart1_title_left.getText().toString());
        assertEquals("1 / 2", a.sat_chart1_title_right.getText().toString());
        page(a, 5);
        assertTrue(a.elevation_chart.getNumValues(0) > 5);
        page(a, 8);
        assertTrue(a.speed_chart.getNumValues(0) > 5);
        for (int i = 5; i <= 8; i++)                            // the developer's button stays hidden
            assertEquals(View.GONE, a.view[i].findViewById(R.id.chart_title_button).getVisibility());
    }

    @Test
    public void standbyKeepsRecordingAndTheNextStartResumesIt() throws Exception {
        sTracksActivity a = start();
        DataService s = service();
        ride(s, 12);
        a.but3.performClick();
        ride(s, 10);
        a.onBackPressed();                                      // standby: the recording goes on
        Screen.dialog(a).getPositiveButton().performClick();
        assertTrue(a.isFinishing());
        // Standby queues no exit command, so the service keeps recording.
        assertFalse(pump(s).contains("exit"));
        sTracksActivity b = start();                            // the app again, while recording
        List<String> cmds = new ArrayList<>();
        // Up to 1000 rounds of 20 ms real sleep and 100 ms of looper time while b loads the track.
        // Every command sent meanwhile is collected.
        for (int i = 0; i < 1000 && b.track_loading; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            cmds.addAll(pump(s));
        }
        assertTrue(cmds.toString(), cmds.contains("resume"));
        assertEquals("STOP", b.but3.getText().toString().split("\n")[0]);
        // The page of the finished activity and the page of the new one must both show 89, the
        // distance recorded before standby.
        assertEquals("89", value(a.view[0], "Distance"));
        assertEquals("89", value(b.view[0], "Distance"));     // the distance recorded so far
    }
}
