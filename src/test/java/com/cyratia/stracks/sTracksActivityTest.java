package com.cyratia.stracks;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import com.cyratia.service.DataService;
import com.cyratia.widgets.DataView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class sTracksActivityTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app started from its launcher Intent, with the location permission given, after the splash. */
    static sTracksActivity start() {
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        return a;
    }

    /** DataService as the activity started it. */
    static DataService service() {
        Intent intent = Shadows.shadowOf(app()).getNextStartedService();
        assertEquals("connect", intent.getStringExtra("cmd"));
        return Robolectric.buildService(DataService.class, intent).create().startCommand(0, 1).get();
    }

    /** A GPS fix through the LocationManager. */
    static void fix(double lat, double lon, float speed) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAltitude(500);
        loc.setAccuracy(5);
        loc.setSpeed(speed);
        loc.setTime(System.currentTimeMillis());
        Shadows.shadowOf(lm).simulateLocation(loc);
    }

    static void collect(View v, List<DataView> out) {
        if (v instanceof DataView) out.add((DataView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static String field(DataView d, String name) throws Exception {
        Field f = DataView.class.getDeclaredField(name);
        f.setAccessible(true);
        return (String) f.get(d);
    }

    /** The labels of the fields a page shows. */
    static List<String> labels(View page) throws Exception {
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
        for (DataView d : views)
            if (field(d, "label").startsWith(label)) return field(d, "value");
        return null;
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void startShowsSplashThenDataPages() throws Exception {
        sTracksActivity a = start();
        assertEquals(View.GONE, a.findViewById(R.id.splash_layout).getVisibility());
        List<String> page0 = labels(a.view[0]);
        assertEquals(10, page0.size());
        assertTrue(page0.toString(), page0.contains("Time"));
        assertEquals("START", a.but3.getText().toString().split("\n")[0]);
    }

    @Test
    public void dataPagesShowTheServiceValues() throws Exception {
        sTracksActivity a = start();
        service();
        for (int i = 0; i < 12; i++) {
            fix(48.0 + i * 0.0001, 11.0, 5.0f);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals("18.0", value(a.view[0], "Speed"));
    }
}
