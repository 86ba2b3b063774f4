package com.cyratia.share.geo;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WayPointTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** As sTracksDialog stores a waypoint and DataService.read_waypoints reads it. */
    @Test public void waypointWrittenReadsBack() {
        File f = new File(tmp.getRoot(), "Home.wpt");
        new WayPoint("Home", "2024-05-01", "10:20:30", 6.823456, 49.555123, 312.5).write(f);
        WayPoint wp = new WayPoint();
        wp.read(f);
        Location l = wp.getLocation();
        assertEquals("Home", wp.getName());
        assertEquals(6.823456, l.getLongitude(), 1e-9);
        assertEquals(49.555123, l.getLatitude(), 1e-9);
        assertEquals(312.5, l.getAltitude(), 1e-9);
    }
}
