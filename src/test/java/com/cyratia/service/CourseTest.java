/*
 * Writes a six-point course with TrkWriter, loads it into Course and checks the lookups used while
 * following it: the next point, the closest spot on the course, and the distance and ascent left.
 * The points lie 100 m apart due east and 20 s apart. Each one carries its straight distance from
 * the first point.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.cyratia.gpx.TrkWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static Location at(double east_m, double north_m) {
        Location l = new Location("gps");
        l.setLongitude(6.8 + east_m / 72210.0);   // metres per degree at 49.5 N
        l.setLatitude(49.5 + north_m / 111195.0);
        return l;
    }

    /** As DataService.load_current_course and its tick: nearest point, distance to the course, what remains. */
    @Test public void positionBesideCourse() {
        double[] alt = { 200, 210, 215, 212, 230, 240 };
        File f = new File(tmp.getRoot(), "current_course.trk");
        TrkWriter w = new TrkWriter(f);
        w.begin_track("Lake loop", null);
        for (int i = 0; i < alt.length; i++)
            w.add_point(1714558830000L + i * 20000, at(100 * i, 0), alt[i], 5, at(0, 0).distanceTo(at(100 * i, 0)), 0, 0, 0, 0, 0);
        w.finish_track();

        Course course = new Course();
        course.load(f);
        // The climbs of 10, 5, 18 and 10 m make a total ascent of 43 m; the drop from 215 to 212
        // adds nothing.
        course.recompute_ascent();
        assertEquals("Lake loop", course.getName());

        Location pos = at(204, 8);   // 8 m beside the course, just past point 2
        // The second argument is -1 here and the previous result later; the result is the point
        // that opens the segment beside the position, so 204 m gives 2 and 440 m gives 4.
        int p = course.find_next_point(pos, -1, 20.0);
        assertEquals(2, p);
        // 8 m, not the 8.9 m to point 2 itself, shows that the closest location lies on the
        // segment.
        assertEquals(8.0, pos.distanceTo(course.find_closest_loc(pos, p)), 0.5);
        // 500 m in all, less the 200 m up to point 2.
        assertEquals(300, course.getTotalDistance() - course.getDistance(p), 1);
        // 43 m, less the 15 m climbed up to point 2.
        assertEquals(28, course.getTotalAscent() - course.getAscent(p), 0.01);

        pos = at(440, 8);            // beside the last segment
        p = course.find_next_point(pos, p, 20.0);
        assertEquals(4, p);
        // Point 4 itself is about 40.8 m away, so here too the closest location lies on the
        // segment.
        assertEquals(8.0, pos.distanceTo(course.find_closest_loc(pos, p)), 0.5);
        assertEquals(10, course.getTotalAscent() - course.getAscent(p), 0.01);
    }
}
