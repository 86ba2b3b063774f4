/*
 * Drives DataService under Robolectric through its start commands, feeds it location fixes and
 * sensor events, and advances the main looper one second per tick to run its periodic work.
 * Results are read from two broadcast lists and from gps/current_track.gps. That file holds the
 * track name, the GPS mode, the column header, "#start", "#stop" and "#lap" marks, and one line
 * per point. setUp only stages preferences in an editor, and start() commits them before it
 * creates the service, so a test adds its own settings before calling it. Some tests write a
 * current_track.gps first to see the service resume it, and one runs the activity, whose commands
 * reach the service through forward().
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.FileProvider;

import com.cyratia.Screen;
import com.cyratia.share.maps.MyMapView;
import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stubs.STracksServer;
import com.cyratia.stubs.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** DataService's recording jobs, driven as the app drives it: commands in, broadcasts and the .gps file out. */
@RunWith(RobolectricTestRunner.class)
public class DataServiceRecordTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    LocationManager lm;
    SharedPreferences.Editor prefs;
    ServiceController<DataService> sc;
    File gps;
    /**
     * points holds each UPDATE_TRACKPOINT broadcast in arrival order, and provider holds each
     * UPDATE_PROVIDER one.
     */
    final List<Intent> points = new ArrayList<>(), provider = new ArrayList<>();
    /**
     * Start id for the next command; cmd and forward raise it, so no two commands share one.
     */
    int id;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // The folders the service writes into under the app's files directory.
        for (String d : new String[]{"gps", "log", "tmp", "srtm3", "WayPoints"}) new File(app.getFilesDir(), d).mkdirs();
        gps = new File(app.getFilesDir(), "gps/current_track.gps");
        prefs = app.getSharedPreferences("sTracksPrefsFile", 0).edit().putString("server_host", "127.0.0.1")
            .putBoolean("use_srtm3_altitude", false);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The last known position is the origin of at(), where the first fixes also lie.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(0));
        BroadcastReceiver r = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                (i.getAction().equals(DataService.UPDATE_TRACKPOINT) ? points : provider).add(i);
            }
        };
        IntentFilter f = new IntentFilter(DataService.UPDATE_TRACKPOINT);
        f.addAction(DataService.UPDATE_PROVIDER);
        // Because it is not exported, the receiver gets only the app's own broadcasts.
        app.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
    }

    @After public void tearDown() {
        if (sc != null) sc.destroy();
        MyMapView.tileServer = null;                        // as the activity's start set them
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    DataService start() {
        // The settings staged by setUp and by the test are committed here, before the service is
        // created.
        prefs.commit();
        sc = Robolectric.buildService(DataService.class);
        // Only onCreate runs; commands follow through cmd or forward.
        return sc.create().get();
    }

    void cmd(String cmd, String param1, String param2) {
        sc.withIntent(new Intent(app, DataService.class).putExtra("cmd", cmd).putExtra("param1", param1)
            .putExtra("param2", param2)).startCommand(0, ++id);
    }

    /** A position east_m metres east of 47.25 N 11.25 E. */
    static Location at(double east_m) {
        Location l = new Location("gps");
        l.setLatitude(47.25);
        // 75710 m per degree of longitude at 47.25 N converts the east offset; accuracy of 4 m and
        // altitude of 600 m are fixed.
        l.setLongitude(11.25 + east_m / 75710.0);
        l.setAltitude(600);
        l.setAccuracy(4);
        return l;
    }

    void fix(Location l) {
        // Both clocks are set to now, so the fix is current when the service gets it.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
    }

    void tick() {
        // Runs the tasks due within one second, among them the service's per-second work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    Intent last() {
        // Throws if no trackpoint has been broadcast yet.
        return points.get(points.size() - 1);
    }

    List<Integer> laps() {
        List<Integer> laps = new ArrayList<>();
        // Only broadcasts that carry a lap extra count, in the order they were sent.
        for (Intent i : points) if (i.hasExtra("lap")) laps.add(i.getIntExtra("lap", 0));
        return laps;
    }

    List<String> lines() throws Exception {
        return Files.readAllLines(gps.toPath());
    }

    long count(String line) throws Exception {
        // Number of file lines exactly equal to line, such as "#lap".
        return lines().stream().filter(line::equals).count();
    }

    String name(long t) {
        // Names have second resolution, as the file's first line shows; Locale.US keeps the digits
        // Latin.
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(t);
    }

    /** A break before stop, the pause and the stand after start are one break, counted once. */
    @Test public void pauseCountedOnceAsBreak() throws Exception {
        // The limit lies below the 400 ms wait that follows, so standing counts as a break.
        prefs.putLong("break_limit", 300);
        start();
        cmd("begin", name(System.currentTimeMillis()), "");
        cmd("start", "", "");
        long fixed = System.currentTimeMillis();       // the service stamps the fix with its clock after this
        fix(at(0));
        tick();                         // the first point
        // Index 4 is the first point, after the name, the GPS mode, the header and "#start"; field
        // 0 is its time in ms.
        long t0 = Long.parseLong(lines().get(4).split(" ")[0]);
        Screen.await(() -> System.currentTimeMillis() > t0 + 400);
        tick();                         // standing past break_limit: a running break
        cmd("stop", "", "");
        long stop = System.currentTimeMillis();
        Screen.await(() -> System.currentTimeMillis() > stop + 1000);
        tick();                         // the pause
        cmd("start", "", "");
        fix(at(100));
        tick();                         // moving again
        List<String> l = lines();
        long t1 = Long.parseLong(l.get(l.size() - 1).split(" ")[0]);
        // The break as last reported by a provider broadcast, in ms.
        long brk = provider.get(provider.size() - 1).getLongExtra("break", 0);
        // from the first fix (stamped between fixed and t0) to the last point, the pause in it once
        assertTrue(fixed + " " + t0 + " " + t1 + " " + brk, t1 - t0 <= brk && brk <= t1 - fixed);
    }

    /** A lap a minute, counted from the track's begin, also after a restart; none before. */
    @Test public void autoLapByTime() throws Exception {
        // Mode 1 with lap_auto_time 1 gives a lap for each minute of the track.
        prefs.putInt("lap_auto_mode", 1).putInt("lap_auto_time", 1);
        start();
        fix(at(0));
        tick();                         // no track yet
        cmd("begin", name(System.currentTimeMillis()), "");
        cmd("start", "", "");
        fix(at(0));
        tick();
        tick();
        // Two seconds into the track there is no lap yet.
        assertEquals(List.of(), laps());
        sc.destroy();                   // the system restarts the service, here on a track begun 90 s ago
        // Rounded down to a whole second, so that name(t) and the "#start" time denote the same
        // instant.
        long t = (System.currentTimeMillis() - 90000) / 1000 * 1000;
        // The layout the service writes: name, GPS mode, header, "#start" and one point.
        Files.write(gps.toPath(), List.of(name(t), "gps:enabled", HEAD, "#start " + t, point(t, 0)));
        start();
        fix(at(0));
        tick();
        tick();
        // 90 s since the begin is past one minute but short of two, so the only lap is lap 1.
        assertEquals(List.of(1), laps());
        // The resumed track's file gets one "#lap" line, not one per tick.
        assertEquals(1, count("#lap"));
    }

    /** The service as the app runs it: each command the activity sends goes to it. */
    void forward() {
        // Drains every startService call the shadow application recorded; the controller is
        // created on the first call that targets DataService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(DataService.class.getName())) {
                if (sc == null) sc = Robolectric.buildService(DataService.class).create();
                sc.withIntent(i).startCommand(0, ++id);
            }
    }

    /** With the activity showing the lap, each auto lap is still one "#lap" line. */
    @Test public void autoLapWithActivityWrittenOnce() throws Exception {
        // Mode 2 with lap_auto_dist 1 gives a lap for each kilometre.
        prefs.putInt("lap_auto_mode", 2).putInt("lap_auto_dist", 1).putString("tile_server", "http://127.0.0.1:9").commit();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        // Lets the activity's startup tasks run before its commands are passed on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        forward();
        a.track_start();
        forward();
        for (int k = 0; k <= 5; k++) {
            // Fixes 600 m apart cover 0 to 3000 m and cross the 1 km and 2 km marks on the way.
            fix(at(k * 600));
            tick();
            forward();
        }
        assertEquals(List.of(1, 2), laps());
        // The activity and the service both see the laps, yet each lap is written once.
        assertEquals(2, count("#lap"));
    }

    /** A service started with a current_track.gps goes on with that track: its distance, its laps, its file. */
    @Test public void restartResumesTrack() throws Exception {
        // Ten minutes ago, on a whole second, to match the resumed name.
        long t = (System.currentTimeMillis() - 600000) / 1000 * 1000;
        // The old track runs 0 to 1200 m in 200 s, stands 30 s, stops, restarts 300 s later and is
        // at 2500 m after 10 s more.
        String[] old = { name(t), "gps:enabled", HEAD, "#start " + t, point(t, 0), point(t + 200000, 1200), point(t + 230000, 1200), "#stop  " + (t + 230000),
            "#start " + (t + 530000), point(t + 540000, 2500) };
        Files.write(gps.toPath(), List.of(old));
        prefs.putInt("lap_auto_mode", 2).putInt("lap_auto_dist", 1);
        // The last known position matches the old track's end, so the next fix continues from 2500
        // m.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(2500));
        start();
        fix(at(3100));
        tick();
        tick();
        // 2500 m from the file plus the 600 m to the new fix.
        assertEquals(3100, last().getFloatExtra("dst", 0), 3);
        // 3100 m crosses the 3 km mark; the lap number follows the resumed distance.
        assertEquals(List.of(3), laps());
        assertEquals(200000, provider.get(provider.size() - 1).getLongExtra("time", 0), 500);  // moving: 200 s to 1200 m
        List<String> l = lines();
        // The old lines stay untouched in front of the new ones.
        assertEquals(List.of(old), l.subList(0, old.length));
        assertEquals(3100, Double.parseDouble(l.get(l.size() - 1).split(" ")[8]), 3);
        assertEquals(1, count("#lap"));
    }

    /**
     * Column header of the .gps file; point lines lack the leading "#", so t is field 0 and dst is
     * field 8.
     */
    static final String HEAD = "# t lon lat alt acc gps_alt srtm3_alt baro_alt dst spd prs hrt pwr cad tmp";

    static String point(long t, double east_m) {
        Location l = at(east_m);
        // Altitude, accuracy and speed are fixed; the distance column is simply east_m.
        return String.format(Locale.US, "%d %.6f %.6f 552.0 4.0 552.0 -9999.0 -9999.0 %.2f 5.00 0.0 0 0 0.0 0.0",
            t, l.getLongitude(), l.getLatitude(), east_m);
    }

    /** Indoors without GPS the track moves on by the given speed each second; outdoors again, by the fixes. */
    @Test public void indoorMovesBySpeed() throws Exception {
        start();
        cmd("gps", "disable", "");
        cmd("begin", name(System.currentTimeMillis()), "");
        // Indoor, with a speed of 5.00, which the asserts show is in m/s.
        cmd("start", "indoor", "5.00");
        for (int k = 0; k < 11; k++) tick();
        // 11 ticks at 5 m/s make 55 m in the broadcast, while the last file line holds 50 m.
        assertEquals(55, last().getFloatExtra("wheel_dst", 0), 0.01);
        assertEquals(5, last().getFloatExtra("spd", 0), 0.01);
        List<String> l = lines();
        // The disabled GPS shows in the file's second line.
        assertEquals("gps:disabled", l.get(1));
        assertEquals(50, Double.parseDouble(l.get(l.size() - 1).split(" ")[8]), 0.1);
        cmd("gps", "enable", "");       // finished as the activity finishes: the next track is outdoors
        cmd("finish", "", "");
        cmd("begin", name(System.currentTimeMillis()), "");
        cmd("start", "", "");
        fix(at(100));
        tick();
        l = lines();
        // The new track's point carries the fix's longitude, so it follows GPS again.
        assertEquals(at(100).getLongitude(), Double.parseDouble(l.get(l.size() - 1).split(" ")[1]), 1e-6);
    }

    void network() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network on the active connection, announced by the connectivity broadcast so the
        // service notices it.
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lon(double east_m) {
        // Framed by spaces, so a match finds the whole field and never part of a longer number.
        return String.format(Locale.US, " %.6f ", at(east_m).getLongitude());
    }

    /** Logged in, the track and its positions reach the tracking server (8888); logged out, nothing more. */
    @Test public void liveTrackingWhileLoggedIn() throws Exception {
        STracksServer server = new STracksServer(tmp.newFolder("server"));
        // The tracking port is fixed at 8888; the stop in finally frees it for later tests.
        server.start(0, 8888, 0);
        try {
            prefs.putBoolean("live_tracking", true);
            start();
            network();
            cmd("login", "demo.user", "");
            String name = name(System.currentTimeMillis());
            cmd("begin", name, "");
            cmd("start", "", "");
            DataService ds = sc.get();
            Screen.await(() -> ds.connected);      // trk_begin answered
            for (int k = 0; k < 3; k++) {
                fix(at(k * 50));
                tick();
            }
            // Waits until the point at 100 m has arrived, since the lines reach the server while
            // the test goes on.
            Screen.await(() -> server.tracking_lines().toString().contains(lon(100)));
            List<String> got = server.tracking_lines();
            assertEquals("demo.user 1.79 trk_begin " + name, got.get(0));
            Location l = at(100);
            assertTrue(got.toString(), got.stream().anyMatch(x -> x.matches(String.format(Locale.US,
                "demo\\.user 1\\.793\\d* trkpoint \\d+ %.6f %.6f 552\\.0 4\\.00 0\\.00 100\\.\\d 0\\.0 0 -?\\d+", l.getLongitude(), l.getLatitude()))));
            cmd("logout", "", "");
            for (int k = 3; k < 6; k++) {
                if (k == 5) cmd("login", "demo.user", "");   // logged in again: this point is sent
                fix(at(k * 50));
                tick();
            }
            Screen.await(() -> server.tracking_lines().toString().contains(lon(250)));
            String all = server.tracking_lines().toString();
            // The points at 150 and 200 m, fixed while logged out, never reach the server; the one
            // at 250 m does.
            assertTrue(all, all.contains(lon(250)) && !all.contains(lon(150)) && !all.contains(lon(200)));
        } finally {
            server.stop();
        }
    }

    /** The SRTM3 altitude comes from the tile the service fetched from the srtm3_url server. */
    @Test public void srtm3AltitudeFromTile() throws Exception {
        File root = tmp.newFolder("web");
        new File(root, "srtm3").mkdirs();
        ByteArrayOutputStream hgt = new ByteArrayOutputStream();
        for (int row = 0; row < 1201; row++)
            for (int col = 0; col < 1201; col++) { hgt.write(col >> 8); hgt.write(col); }  // rises eastwards 1 m a cell
        // One tile of 1201 × 1201 samples for 47 N 11 E, zipped under the path the srtm3_url
        // server serves.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(root, "srtm3/N47E011.hgt.zip")))) {
            z.putNextEntry(new ZipEntry("N47E011.hgt"));
            z.write(hgt.toByteArray());
        }
        WebServer web = new WebServer(0, root);
        try {
            prefs.putBoolean("use_srtm3_altitude", true).putString("srtm3_url", "http://127.0.0.1:" + web.getPort() + "/srtm3/");
            Location home = at(0);
            home.setLatitude(47.9);           // yesterday's last position: its window needs the tile too
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, home);
            start();
            File fetched = new File(app.getFilesDir(), "srtm3/downloads.txt");   // written once a tile is in
            // Waits up to 10 s for the download to finish before the fix.
            for (int k = 0; k < 100 && !fetched.exists(); k++) Thread.sleep(100);
            fix(at(0));
            tick();
            // 0.25° east of 11 E times 1200 cells per degree gives column 300, hence 300 m.
            assertEquals(300, last().getDoubleExtra("srtm3_alt", 0), 0.5);  // 11.25 E: 300 cells east of 11 E
        } finally {
            web.stop();
        }
    }

    void pressure(Sensor baro, float hpa) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Sends the same pressure 25 times to every registered listener.
        for (int k = 0; k < 25; k++)
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(baro, new float[]{hpa}).build());
    }

    /** The barometer follows the pressure from the GPS altitude on; baro_calibrate shifts it, while recording by 25 m at most. */
    @Test public void barometerAltitude() throws Exception {
        Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(baro);
        start();
        pressure(baro, 950);
        cmd("begin", name(System.currentTimeMillis()), "");
        cmd("start", "", "");
        fix(at(0));
        // 25 seconds with the fix, over which the barometer is set from the GPS altitude.
        for (int k = 0; k < 25; k++) tick();
        assertEquals(552, last().getDoubleExtra("baro_alt", 0), 0.1);   // GPS 600 m less the geoid's 48 m
        pressure(baro, 940);
        tick();
        assertEquals(552 + 88.3, last().getDoubleExtra("baro_alt", 0), 0.5);  // 10 hPa less: about 88 m higher
        // 700 m is asked for against about 640 m shown; the 60 m shift is cut to 25 m while
        // recording, and the file notes it.
        cmd("baro_calibrate", "700.0", "");
        tick();
        assertEquals(552 + 88.3 + 25, last().getDoubleExtra("baro_alt", 0), 0.5);
        // One "#calibration" line holds the shift that was actually applied.
        assertEquals(1, count("#calibration 25.0"));
    }

    /** update_config, as the settings send it, changes what it names: here the accuracy filter. */
    @Test public void updateConfigChangesSettings() throws Exception {
        start();
        Location l = at(0);
        // An accuracy of 20 m passes the filter in force at start.
        l.setAccuracy(20);
        fix(l);
        tick();
        assertEquals(l.getLongitude(), last().getDoubleExtra("lon", 0), 1e-6);
        // update_config takes key=value pairs separated by semicolons; accuracy_filter=10.0 is the
        // one this test checks.
        cmd("update_config", "user=;language=English;live_tracking=false;acoustic_signals_volume=80;server_host=127.0.0.1"
            + ";srtm3_url=xs:127.0.0.1;use_srtm3_altitude=false;use_barometer_altitude=true;accuracy_filter=10.0"
            + ";ascent_eps=1.0;srtm3_calibration_dist=1.0;point_mindist=5.0;break_limit=10000;sound_uri7=beep"
            + ";user_hrate_limit=170;ascent_limits=1000 1500 2000;ascent_notify_interval=100;distance_notify_interval=10"
            + ";bt_hrate_auto_connect=true;bt_power_auto_connect=true;bt_cadence_auto_connect=true"
            + ";bt_temperature_auto_connect=true;bt_fitness_auto_connect=true", "");
        Location far = at(200);
        far.setAccuracy(20);
        fix(far);
        tick();
        // The 20 m fix at 200 m now fails the 10 m filter, so the last broadcast still shows the
        // first position.
        assertEquals(l.getLongitude(), last().getDoubleExtra("lon", 0), 1e-6);
    }

    /** sound plays the given sound at the given volume, and the media volume comes back after it. */
    @Test public void soundPlays() throws Exception {
        // Every source reports a 500 ms duration, so playback ends within the 1 s idled later.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Field roots = FileProvider.class.getDeclaredField("sCache");   // roots of an earlier test's files folder
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Media volume before the sound; it must come back to 3 afterwards.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        DataService ds = start();
        cmd("sound", "beep", "80");
        // The sound is copied into tmp and served through the FileProvider URI checked below.
        File copy = new File(app.getFilesDir(), "tmp/beep1000.mp3");
        assertTrue(copy.exists());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ds.mp).getState());
        assertEquals("content://com.cyratia.stracks/files/tmp/beep1000.mp3", shadowOf(ds.mp).getSourceUri().toString());
        // 13 × 0.6 = 7.8, kept as 7.
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));   // 80 of 100 is 13 of 15; a beep plays at 0.6
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the 500 ms sound the volume is restored.
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
