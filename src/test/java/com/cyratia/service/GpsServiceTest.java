/*
 * Writes a four-point track file, starts GpsService with a "play" command for it, and collects
 * each fix that a GPS listener receives on the main looper. The player runs on its own thread, so
 * the test sleeps and drains the main looper in turns until three fixes have arrived. It then
 * compares their longitude, altitude, speed and accuracy. Finally it waits for the player thread
 * and checks that no gps_player.trk file is left in the files directory.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import com.cyratia.gpx.TrkWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsServiceTest.ShadowTestProvider.class)
public class GpsServiceTest {

    /** Robolectric's LocationManager has no test providers: a test location goes out as the provider's fix. */
    @Implements(LocationManager.class)
    public static class ShadowTestProvider extends ShadowLocationManager {
        @Implementation
        protected void setTestProviderLocation(String provider, Location loc) {
            // simulateLocation hands the fix to the listeners registered for its provider, which
            // is how the listener in the test sees the fixes the service plays.
            simulateLocation(loc);
        }
    }

    /** startGpsService("play", file, skip, speed, start, accuracy): the track's points come out of the LocationManager. */
    @Test public void playsTrackAsLocations() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location and an allowed mock-location app op are set up before the service starts,
        // since it posts its fixes through the test-provider call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        File trk = new File(app.getFilesDir(), "ride.trk");
        TrkWriter w = new TrkWriter(trk);
        w.begin_track("ride", null);
        // Point i lies at longitude 6.8 + i·0.0001 with altitude 200 + i, so 6.8001 and 201 mark
        // the second point.
        for (int i = 0; i < 4; i++) {
            Location l = new Location("gps");
            l.setLongitude(6.8 + i * 1e-4);
            l.setLatitude(49.5);
            w.add_point(1714558830000L + i * 1000, l, 200 + i, 4.0, i * 7.2, 0, 0, 0, 0, 0);
        }
        w.finish_track();

        List<String> got = new ArrayList<>();
        LocationManager lm = app.getSystemService(LocationManager.class);
        LocationListener listener = l -> got.add(String.format(Locale.US, "%.4f %.0f %.1f %.0f", l.getLongitude(),
                l.getAltitude(), l.getSpeed(), l.getAccuracy()));
        // Fixes are delivered on the main looper, so nothing arrives until the test idles that
        // looper.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());

        Intent play = new Intent(app, GpsService.class).putExtra("cmd", "play").putExtra("file", trk.getPath())
                .putExtra("skip", true).putExtra("speed", 10f).putExtra("start", 7).putExtra("accuracy", 3f);
        GpsService service = Robolectric.buildService(GpsService.class, play).create().startCommand(0, 1).get();
        // At most 2000 rounds of 10 ms, about 20 s of real time; the loop stops as soon as three
        // fixes are in.
        for (int i = 0; i < 2000 && got.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first point is not among the fixes. Each speed reads 40.0 where 4.0 was recorded
        // with a speed extra of 10, and each accuracy is the accuracy extra 3.
        assertEquals("[6.8001 201 40.0 3, 6.8002 202 40.0 3, 6.8003 203 40.0 3]", got.toString());
        // Waits up to 2 s for the player thread, so the file check below runs after it has had
        // time to finish.
        service.gps_player.trk_thread.join(2000);
        assertFalse(new File(app.getFilesDir(), "gps_player.trk").exists());
    }
}
