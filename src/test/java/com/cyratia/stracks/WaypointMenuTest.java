/*
 * Drives the waypoint list, the Home entry, the barometer calibration and a waypoint photo, each
 * through the activities and dialogs the app opens. Positions at one fixed place are sent first by
 * fixes. The map picker is completed by pick_on_map, which returns its result to the main
 * activity. The photo test runs a local STracksServer and checks that the photo arrives in the
 * server's data folder.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.MediaStore;
import android.widget.EditText;

import com.cyratia.Screen;
import com.cyratia.activity.WayPointListActivity;
import com.cyratia.activity.WayPointMapActivity;
import com.cyratia.service.DataService;
import com.cyratia.share.dialog.MyDialogFragment;
import com.cyratia.share.maps.MyMapView;
import com.cyratia.stubs.STracksServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Waypoints, Home and the calibration from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class WaypointMenuTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set only by the photo test; tearDown stops it when present.
     */
    STracksServer server;

    @After public void tearDown() {
        if (server != null) server.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
        MyMapView.tileServer = null;
    }

    /**
     * getDeclaredField looks only at the object's runtime class, so a field declared in a
     * superclass throws NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The map picker started by the app, its point applied and handed back. */
    static void pick_on_map(sTracksActivity a) throws Exception {
        // Runs the queued map picker, clicks its select button and delivers its result with the
        // same Intent, so the main activity continues as after a real pick.
        Intent i = AppMenuTest.next(a, WayPointMapActivity.class);
        WayPointMapActivity m = Robolectric.buildActivity(WayPointMapActivity.class, i).setup().get();
        m.findViewById(R.id.button_select).performClick();
        shadowOf(a).receiveResult(i, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
    }

    static void fixes(int n) {
        // Sends n positions at the same point, each followed by one second of looper time. The
        // service and activity thus see a steady location, which the Home check below expects at
        // latitude 47.25.
        for (int i = 0; i < n; i++) {
            sTracksActivityTest.fix(47.25, 11.40, 0);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    @Test public void newWaypointAndHomeAreSavedShownAndListed() throws Exception {
        sTracksActivity a = AppMenuTest.start();
        sTracksActivityTest.service();
        fixes(12);
        // Waypoints: the list, "New", a point on the map, named in the waypoint dialog
        AppMenuTest.menu(a, a.string_waypoints);
        Intent l = AppMenuTest.next(a, WayPointListActivity.class);
        WayPointListActivity list = Robolectric.buildActivity(WayPointListActivity.class, l).setup().get();
        AppMenuTest.button(list.getWindow().getDecorView(), "New").performClick();
        shadowOf(a).receiveResult(l, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        pick_on_map(a);
        MyDialogFragment d = Screen.dialog(a);
        ((EditText) d.getDialog().findViewById(R.id.edit_name)).setText("Summit");
        // The typed name becomes both the file Summit.wpt and a label in the overlay's list of
        // waypoint names.
        d.getPositiveButton().performClick();
        assertTrue(new File(a.waypoint_folder, "Summit.wpt").isFile());
        assertTrue(((List<?>) field(a.map_overlay, "vec_wpoint_names")).contains("Summit"));

        // Home
        AppMenuTest.menu(a, "Home");
        pick_on_map(a);
        Screen.dialog(a).getPositiveButton().performClick();
        assertEquals(47.25, a.home_loc.getLatitude(), 1e-5);
        assertNotNull(field(a.map_overlay, "home_point"));

        AppMenuTest.menu(a, a.string_waypoints);
        l = AppMenuTest.next(a, WayPointListActivity.class);
        list = Robolectric.buildActivity(WayPointListActivity.class, l).setup().get();
        // Home is listed before Summit, so item 1 is Summit.
        assertTrue(Screen.texts(list).contains("Home\nSummit\n"));
        shadowOf(sTracksActivityTest.list(list.getWindow().getDecorView())).performItemClick(1);   // a tap shows Summit on the map
        assertEquals(new File(a.waypoint_folder, "Summit.wpt").getAbsolutePath(),
            shadowOf(list).getResultIntent().getStringExtra("extra_file_path"));
        shadowOf(a).receiveResult(l, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Showing the waypoint switches the pager to layout index 3, the map page.
        assertEquals(3, a.position_to_layout(a.viewPager.getCurrentItem()));
    }

    @Test public void calibrationSetsTheBarometricAltitude() throws Exception {
        SensorManager sm = (SensorManager) sTracksActivityTest.app().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager ssm = shadowOf(sm);
        Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        // The pressure sensor is added before the activity starts, so it is present when the app
        // looks for sensors.
        ssm.addSensor(baro);
        AppMenuTest.prefs().edit().putInt("button_action_7", 5).commit();   // "Waypoint" on a long press of the title
        sTracksActivity a = AppMenuTest.start();
        DataService ds = sTracksActivityTest.service();
        for (int i = 0; i < 30; i++) {
            ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(baro).setValues(new float[] { 950f }).build());
        }
        fixes(12);
        AppMenuTest.menu(a, a.string_calibration);
        MyDialogFragment d = Screen.dialog(a);
        ((EditText) d.getDialog().findViewById(R.id.edit_altitude)).setText("812");
        ((android.widget.CheckBox) d.getDialog().findViewById(R.id.checkbox_waypoint)).setChecked(true);   // as "Waypoint 1"
        d.getPositiveButton().performClick();
        // Takes queued service Intents until the baro_calibrate command. If none comes, cmd
        // becomes null and the loop throws.
        Intent cmd = shadowOf(sTracksActivityTest.app()).getNextStartedService();
        while (!"baro_calibrate".equals(cmd.getStringExtra("cmd"))) cmd = shadowOf(sTracksActivityTest.app()).getNextStartedService();
        ds.onStartCommand(cmd, 0, 2);
        fixes(3);                                            // the GPS altitude does not replace it
        // The positions sent carry an altitude of 500, yet 812 within 0.5 is expected, so the
        // calibrated barometric value must still be in use.
        assertEquals(812, a.current_altitude(), 0.5);
        a.title_view.performLongClick();                     // a new waypoint is offered a name of its own
        // The calibration stored Waypoint 1, so the next name offered is expected to be Waypoint
        // 2.
        assertEquals("Waypoint 2", AppMenuTest.next(a, WayPointMapActivity.class).getStringExtra(WayPointMapActivity.EXTRA_NAME));
    }

    @Test public void aWaypointPhotoIsKeptAndSentAsTheLoggedInUser() throws Exception {
        File data = tmp.newFolder("stracks");
        String hash = STracksServer.hash("secret1");
        // users.txt holds a user name, a mail and a password hash. The app's preferences get the
        // same name and hash, so the server accepts its upload as that user.
        Files.write(new File(data, "users.txt").toPath(), ("demo.user demo@mail.example " + hash + "\n").getBytes());
        server = new STracksServer(data);
        server.start(9667, 0, 0);
        AppMenuTest.prefs().edit().putString("user", "demo.user").putString("password", hash)
                .putInt("button_action_7", 5).commit();     // "Waypoint" on a long press of the title
        sTracksActivity a = AppMenuTest.start();
        sTracksActivityTest.service();
        fixes(12);
        a.title_view.performLongClick();
        pick_on_map(a);
        MyDialogFragment d = Screen.dialog(a);
        ((EditText) d.getDialog().findViewById(R.id.edit_name)).setText("Summit");
        // FileProvider caches its roots in a static map. Clearing it before the photo button makes
        // the output URI resolve inside this test's files folder.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");   // an earlier test's files folder
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        d.getNeutralButton().performClick();                // "Foto": the camera, then its result
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);   // the camera writes the file it is given
        try (java.io.OutputStream out = a.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // waypoint.jpg is the file behind the output URI. Its bytes are read before the result is
        // delivered, to compare with the renamed Summit.jpg and the uploaded copy.
        byte[] jpeg = Files.readAllBytes(new File(a.foto_folder, "waypoint.jpg").toPath());
        shadowOf(a).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        File sent = new File(data, "users/demo.user/files/foto/Summit.jpg");
        sTracksConfigTest.await(sent::isFile);
        assertTrue(jpeg.length > 0);
        assertArrayEquals(jpeg, Files.readAllBytes(new File(a.foto_folder, "Summit.jpg").toPath()));
        assertArrayEquals(jpeg, Files.readAllBytes(sent.toPath()));
    }
}
