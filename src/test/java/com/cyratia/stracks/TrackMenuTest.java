/*
 * Runs the Tracks and Courses menus end to end. A track file is written with TrkWriter, and the
 * list activity is built from the Intent the menu queued. A context-menu entry is then chosen and
 * confirmed, and the list's result is handed back to the main activity with receiveResult. Loading
 * that runs off the main thread is waited out by idle_until, which alternates real sleeps with
 * looper time. Several static helpers here are also called by the other menu tests.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import com.cyratia.Screen;
import com.cyratia.activity.TrackListActivity;
import com.cyratia.gpx.TrkReader;
import com.cyratia.gpx.TrkWriter;
import com.cyratia.service.DataService;
import com.cyratia.service.GpsService;
import com.cyratia.service.GpsServiceTest;
import com.cyratia.share.dialog.MyDialogFragment;
import com.cyratia.share.maps.MyMapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Tracks and Courses menu: the track list with the app's settings, and what comes back from it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsServiceTest.ShadowTestProvider.class)
public class TrackMenuTest {

    @After public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        MyMapView.tileServer = null;
    }

    /**
     * Turns metre offsets from a fixed origin into coordinates. east_m is divided by 75000 for
     * degrees of longitude and north_m by 111195 for degrees of latitude. For example, at(300,
     * 200) gives longitude 11.40 + 0.004 = 11.404 and latitude 47.25 + about 0.0018.
     */
    static Location at(double east_m, double north_m) {
        Location l = new Location("gps");
        l.setLongitude(11.40 + east_m / 75000.0);
        l.setLatitude(47.25 + north_m / 111195.0);
        return l;
    }

    // 300 m east, then 200 m north, climbing 40 m
    static final Location[] POINTS = { at(0, 0), at(100, 0), at(200, 0), at(300, 0), at(300, 100), at(300, 200) };

    /**
     * Sums the first n legs of POINTS with Location.distanceTo, so dist(0) is 0 and dist(5) is the
     * whole path. Each leg is laid out as 100 m, so dist(5) comes to about 500 m.
     */
    static double dist(int n) {
        double d = 0;
        for (int i = 1; i <= n; i++) d += POINTS[i - 1].distanceTo(POINTS[i]);
        return d;
    }

    /**
     * Point i gets a start time plus i × 20 s and a height of 500 + 8 × i, so 500 to 540. It also
     * gets the fixed value 5 and the running distance dist(i), and the remaining fields are zero.
     */
    static File track(File dir, String name) {
        dir.mkdirs();
        File f = new File(dir, name + ".trk");
        TrkWriter w = new TrkWriter(f);
        w.begin_track(name, null);
        for (int i = 0; i < POINTS.length; i++)
            w.add_point(1714558830000L + i * 20000, POINTS[i], 500 + 8 * i, 5, dist(i), 0, 0, 0, 0, 0);
        w.finish_track();
        return f;
    }

    /** The track list as the menu opens it. */
    static TrackListActivity list(sTracksActivity a, String menu, Intent[] intent) throws Exception {
        // Stores the queued TrackListActivity Intent in intent[0], so the caller can later deliver
        // the list's result with that same Intent. setup() takes the list through create, start
        // and resume.
        AppMenuTest.menu(a, menu);
        intent[0] = AppMenuTest.next(a, TrackListActivity.class);
        return Robolectric.buildActivity(TrackListActivity.class, intent[0]).setup().get();
    }

    static void ok(TrackListActivity l) {
        MyDialogFragment d = Screen.dialog(l);
        d.getPositiveButton().performClick();
    }

    static void idle_until(sTracksActivity a, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Allows at most 400 rounds, each a 50 ms real sleep plus 100 ms of looper time, which is
        // about 20 s of real time. It returns quietly on timeout, so the asserts after it report
        // any failure.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The commands the app sent to DataService, handed to it. */
    static void deliver(DataService ds) {
        Intent i;
        // Robolectric only records started services, so the queue is drained in order. Each
        // DataService Intent is passed to onStartCommand; Intents for other services are taken off
        // the queue and dropped.
        while ((i = shadowOf(sTracksActivityTest.app()).getNextStartedService()) != null)
            if (i.getComponent().getClassName().equals(DataService.class.getName())) ds.onStartCommand(i, 0, 1);
    }

    @Test public void trackChosenInTheListIsLoaded() throws Exception {
        sTracksActivity a = AppMenuTest.start();
        File trk = track(a.track_folder, "Lake loop");
        Intent[] i = new Intent[1];
        TrackListActivity l = list(a, "Tracks", i);
        // The list gets the server host and port from the settings that AppMenuTest.start wrote.
        assertEquals("127.0.0.1", i[0].getStringExtra("extra_server_host"));
        assertEquals(9667, i[0].getIntExtra("extra_server_port", 0));
        assertTrue(Screen.texts(l).contains("Lake loop"));
        l.handle_context_menu_selection(trk, "Lake loop", 2, 0);   // Load
        ok(l);
        shadowOf(a).receiveResult(i[0], shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        idle_until(a, () -> !a.track_loading && a.total_dist > 0);
        assertEquals("Lake loop", a.track_name);
        assertEquals(dist(5), a.total_dist, 5);
    }

    @Test public void trackBeingRecordedIsNotOfferedInTheList() throws Exception {
        sTracksActivity a = AppMenuTest.start();
        a.but3.performClick();   // START
        TrackListActivity l = list(a, "Tracks", new Intent[1]);
        l.handle_context_menu_selection(new File(a.track_folder, a.track_name + ".trk"), a.track_name, 2, 0);   // Load
        assertNull(Screen.dialog(l));
    }

    @Test public void courseLoadedShowsDistanceToCourseAndRemaining() throws Exception {
        sTracksActivity a = AppMenuTest.start();
        DataService ds = sTracksActivityTest.service();
        track(a.course_folder, "Ridge");
        Intent[] i = new Intent[1];
        TrackListActivity l = list(a, a.string_courses, i);
        assertTrue(Screen.texts(l).contains("Ridge"));
        l.handle_context_menu_selection(new File(a.course_folder, "Ridge.trk"), "Ridge", 0, 0);   // Load course
        ok(l);
        shadowOf(a).receiveResult(i[0], shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        idle_until(a, () -> a.course_name != null);
        assertEquals("Ridge", a.course_name);
        a.but3.performClick();   // START: the course is followed while recording
        for (int t = 0; t < 12; t++) {
            deliver(ds);
            Location p = at(308, 8);   // 8 m beside the second leg, just past the corner
            sTracksActivityTest.fix(p.getLatitude(), p.getLongitude(), 0);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // at(308, 8) lies 8 m east of the second leg (x = 300) and 8 m north of its start at point
        // 3. The distance to the course is therefore about 8 m, and what remains is the last two
        // legs, dist(5) - dist(3), about 200 m.
        assertEquals(8, a.course_dist_to_course, 1);
        assertEquals(dist(5) - dist(3), a.course_remaining_dist, 2);
        assertEquals(40000, a.course_remaining_time, 1000);   // 2 of the course's 5 legs of 20 s are left
    }

    @Test public void courseOfAFullChunkAndOnePointKeepsItsLastPointOnce() throws Exception {
        sTracksActivity a = AppMenuTest.start();
        a.course_folder.mkdirs();
        File crs = new File(a.course_folder, "Straight.trk");
        TrkWriter w = new TrkWriter(crs);
        w.begin_track("Straight", null);
        // Writes 1025 points on a line running east, 1 m and 1 s apart: one point more than a
        // chunk of 1024.
        for (int i = 0; i < 1025; i++) w.add_point(1714558830000L + i * 1000, at(i, 0), 500, 5, i, 0, 0, 0, 0, 0);
        w.finish_track();
        Intent[] i = new Intent[1];
        TrackListActivity l = list(a, a.string_courses, i);
        l.handle_context_menu_selection(crs, "Straight", 0, 0);   // Load course
        ok(l);
        shadowOf(a).receiveResult(i[0], shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        idle_until(a, () -> a.course_name != null);
        assertEquals(3, new TrkReader(a.current_course_file).number_of_points());   // points 0, 1023 and 1024
    }

    @Test public void trackChosenToPlayIsReplayedThroughGpsService() throws Exception {
        sTracksActivity a = AppMenuTest.start();
        File trk = track(a.track_folder, "Lake loop");
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
                a.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Intent[] i = new Intent[1];
        TrackListActivity l = list(a, "Tracks", i);
        l.handle_context_menu_selection(trk, "Lake loop", 7, 0);   // Play
        shadowOf(a).receiveResult(i[0], shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        Screen.dialog(a).getPositiveButton().performClick();   // Play
        Intent play = null;
        // Skips queued service Intents until the first GpsService one. If there is none, play ends
        // null and the next line throws a NullPointerException.
        while ((play = shadowOf(sTracksActivityTest.app()).getNextStartedService()) != null
                && !play.getComponent().getClassName().equals(GpsService.class.getName())) ;
        assertEquals("play", play.getStringExtra("cmd"));

        List<Double> got = new ArrayList<>();
        LocationManager lm = a.getSystemService(LocationManager.class);
        LocationListener listener = loc -> got.add(loc.getLongitude());
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        // The service is built and started by hand with the play Intent, because the shadow only
        // records the start.
        Robolectric.buildService(GpsService.class, play).create().startCommand(0, 1);
        // Waits up to 2000 rounds of 10 ms, idling the main looper each round, until a location
        // arrives. got.get(0) throws if none did.
        for (int t = 0; t < 2000 && got.isEmpty(); t++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        double lon = got.get(0);
        assertTrue(lon + "", java.util.Arrays.stream(POINTS).anyMatch(p -> Math.abs(p.getLongitude() - lon) < 1e-6));
    }

    @Test public void secondTrackLoadedShowsItsOwnMaxCadenceAndTemperature() throws Exception {
        sTracksActivity a = AppMenuTest.start();
        a.track_folder.mkdirs();
        // Each row is a name, a cadence and a temperature, passed as the last two arguments of
        // every point. Hill has the higher values, 90 and 25. If the first track's maxima carried
        // over, the asserts after loading Lake loop would see those instead of 60 and 10.
        for (Object[] t : new Object[][] { { "Hill", 90, 25 }, { "Lake loop", 60, 10 } }) {
            File trk = new File(a.track_folder, t[0] + ".trk");
            TrkWriter w = new TrkWriter(trk);
            w.begin_track((String) t[0], null);
            for (int k = 0; k < POINTS.length; k++)
                w.add_point(1714558830000L + k * 20000, POINTS[k], 500 + 8 * k, 5, dist(k), 0, 0, 0, (Integer) t[1], (Integer) t[2]);
            w.finish_track();
            Intent[] i = new Intent[1];
            TrackListActivity l = list(a, "Tracks", i);
            l.handle_context_menu_selection(trk, (String) t[0], 2, 0);   // Load
            ok(l);
            shadowOf(a).receiveResult(i[0], shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
            // The name is checked as well, because after the first round track_loading can already
            // be false while the earlier track is still shown.
            idle_until(a, () -> !a.track_loading && t[0].equals(a.track_name) && a.total_dist > 0);
        }
        assertEquals("Lake loop", a.track_name);
        assertEquals(60, a.max_cadence, 0);
        assertEquals(10, a.max_temperature, 0);
    }

    @Test public void trackSharedByAnotherAppOpensTheImport() throws Exception {
        sTracksActivity a = AppMenuTest.start();
        byte[] gpx = "<gpx><trk><name>Lake loop</name></trk></gpx>".getBytes();
        android.net.Uri uri = android.net.Uri.parse("content://com.example.files/shared/Lake%20loop.gpx");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(gpx));
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // The import path handed to the list must be a real file. Its name must be the URI's
        // decoded last segment, with %20 as a space, and its bytes must be the shared ones.
        File f = new File(AppMenuTest.next(a, TrackListActivity.class).getStringExtra("extra_import_path"));
        assertTrue(f.getPath(), f.isFile());
        assertEquals("Lake loop.gpx", f.getName());
        assertArrayEquals(gpx, java.nio.file.Files.readAllBytes(f.toPath()));
    }
}
