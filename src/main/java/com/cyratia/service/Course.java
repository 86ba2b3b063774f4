/*
 * Holds a track as an array of points, each with its location, cumulative distance and cumulative
 * ascent, and answers index lookups on it. load fills the array through TrkReader callbacks and
 * has to run before the other methods, since they all read crs_points directly. reverse mirrors
 * the order and the distances, then rebuilds ascent with recompute_ascent's filtered climb sum.
 * The find_ methods map a live location or a distance to an index, and find_closest_loc refines an
 * index into a position interpolated between neighbouring points.
 */
package com.cyratia.service;

import android.location.Location;

import com.cyratia.gpx.TrkReader;
import com.cyratia.share.geo.Geometry;

import java.io.File;
import java.util.ArrayList;

class Course {

    /**
     * One sample. dist and ascent are running totals from the first point, so the last point holds
     * the course totals.
     */
    class CoursePoint {
        Location loc;
        double dist;
        double ascent;

        CoursePoint() {
        }

        CoursePoint(Location l, double d, double a) {
            loc = l;
            dist = d;
            ascent = a;
        }
    }

    /**
     * Ordered by distance. It is null before load and after clear.
     */
    CoursePoint crs_points[];
    String name = null;

    public int size() {
        return crs_points.length;
    }

    public String getName() {
        return name;
    }

    /**
     * Out-of-range indices give null here, whereas getDistance and getAscent index the array
     * directly and throw.
     */
    public Location getLocation(int i) {
        if (i < 0 || i >= crs_points.length)
            return null;
        return crs_points[i].loc;
    }

    public double getDistance(int i) {
        return crs_points[i].dist;
    }

    public double getAscent(int i) {
        return crs_points[i].ascent;
    }

    /**
     * Needs at least one point. The last running total is the whole length, and getTotalAscent
     * reads the last ascent the same way.
     */
    public double getTotalDistance() {
        return crs_points[crs_points.length - 1].dist;
    }

    public double getTotalAscent() {
        return crs_points[crs_points.length - 1].ascent;
    }

    public void clear() {
        crs_points = null;
    }

    /**
     * Rebuilds the running ascent by summing only significant climbs measured from an anchor
     * point. A step counts only if its distance from the anchor exceeds the point's accuracy
     * (raised to at least 5) and its altitude change is at least 1.25; only then does the anchor
     * move. A climb is added only if it is positive with a grade below 0.5. Example: with the
     * anchor at 0 m, a point 10 m on and 1.0 higher is skipped, while one 20 m on and 2.0 higher
     * adds 2 (grade 0.1).
     */
    void recompute_ascent() {
        double MIN_ALTITUDE_DELTA = 1.25;
        double MAX_GRADE = 0.5;
        CoursePoint last = crs_points[0];
        last.ascent = 0;
        double sum_up = 0;
        for (int i = 1; i < crs_points.length; i++) {
            CoursePoint p = crs_points[i];
            double dist = p.dist - last.dist;
            double climb = p.loc.getAltitude() - last.loc.getAltitude();
            double acc = p.loc.getAccuracy();
            if (acc < 5)
                acc = 5;
            if (dist <= acc) {
                p.ascent = sum_up;
                continue;
            }
            double grade = climb / dist;
            if (Math.abs(climb) < MIN_ALTITUDE_DELTA) {
                p.ascent = sum_up;
                continue;
            }
            last = p;
            if (Math.abs(grade) < MAX_GRADE && climb > 0)
                sum_up += climb;
            p.ascent = sum_up;
        }
    }

    /**
     * Reverses the course in place. Each new dist is the total minus the old dist, so with a total
     * of 1000 a point at 300 becomes 700. Ascent is first set to 0 and then rebuilt, because
     * uphill and downhill swap.
     */
    public void reverse() {
        double tlen = getTotalDistance();
        CoursePoint points[] = crs_points;
        int np = points.length;
        crs_points = new CoursePoint[np];
        for (int i = 0; i < np; i++) {
            CoursePoint p = points[np - i - 1];
            crs_points[i] = new CoursePoint(p.loc, tlen - p.dist, 0);
        }
        recompute_ascent();
    }

    /**
     * Replaces all points. Ascent is taken from the reader's ascent value. The name is the one from
     * the last track-begin event.
     */
    public void load(File fname) {
        // Points are collected in callback order. crs_points is replaced only after read returns,
        // so the previous points stay in place until then.
        final ArrayList<CoursePoint> plist = new ArrayList<>();
        TrkReader reader = new TrkReader(fname) {
            @Override
            public boolean handle_track_begin(int track_number, String name) {
                Course.this.name = name;
                return true;
            }

            @Override
            public boolean handle_trackpoint(int index, Location loc, double dist,
                                             double speed, double ascent, int hr, int power, int cadence, int temp) {
                CoursePoint cp = new CoursePoint(loc, dist, ascent);
                plist.add(cp);
                return true;
            }

            @Override
            public void handle_break(int index, long time) {
            }
        };
        reader.read();
        crs_points = new CoursePoint[plist.size()];
        crs_points = plist.toArray(crs_points);
    }

    /**
     * Scans every point linearly using Location.distanceTo. It returns -1 only when the course is
     * empty.
     */
    public int find_closest_point(Location loc) {
        double min_dist = Double.MAX_VALUE;
        int min_ndx = -1;
        Location l;
        double d;
        for (int i = 0; i < crs_points.length; i++) {
            l = crs_points[i].loc;
            d = l.distanceTo(loc);
            if (d < min_dist) {
                min_dist = d;
                min_ndx = i;
            }
        }
        return min_ndx;
    }

    /**
     * Tracks progress from a known index. If the location lies within snap_dist of the current
     * point, current is kept. Otherwise only indices from current-100 up to current+99, clamped to
     * the array, are searched. A negative current starts at 0, and current must be below size().
     */
    public int find_next_point(Location loc, int current, double snap_dist) {
        if (current < 0)
            current = 0;
        Location l = crs_points[current].loc;
        if (loc.distanceTo(l) < snap_dist)
            return current;
        double min_dist = Double.MAX_VALUE;
        double WIN = 100;
        int min_ndx = -1;
        int from = current - (int) WIN;
        int to = current + (int) WIN;
        if (from < 0)
            from = 0;
        if (to > crs_points.length)
            to = crs_points.length;
        for (int i = from; i < to; i++) {
            l = crs_points[i].loc;
            double d = l.distanceTo(loc);
            if (d < min_dist) {
                min_dist = d;
                min_ndx = i;
            }
        }
        return min_ndx;
    }

    /**
     * Walks forward from current while d is at or beyond each point's distance and returns the
     * last such index. Example: with distances 0, 50, 120, d=60 and current 0, the result is 1. If
     * d is below the distance at current, the result is current-1, which is -1 at the start.
     */
    public int find_next_point_by_dist(double d, int current) {
        if (current < 0)
            current = 0;
        int i = current;
        while (i < crs_points.length && d >= getDistance(i))
            i++;
        return i - 1;
    }

    public void writeLog(String message) {
    }

    /**
     * Looks for a position closer to A than point ndx on the segments to the previous and next
     * points. Each segment is divided into np+1 equal parts, where np is the segment length
     * divided by 5: a 23 m segment gives np=4, so steps of one fifth. The walk from P stops at the
     * first step that is not closer. The result is a new Location with only longitude and latitude
     * set.
     */
    Location find_closest_loc(Location A, int ndx) {
        int NP = 5;
        Location P = crs_points[ndx].loc;
        double min_dist = A.distanceTo(P);
        Location result = new Location("gps");
        result.setLongitude(P.getLongitude());
        result.setLatitude(P.getLatitude());
        for (int i = -1; i <= 1; i++) {
            int j = ndx + i;
            if (j == ndx || j < 0 || j >= crs_points.length)
                continue;
            Location Q = getLocation(j);
            double len = P.distanceTo(Q);
            int np = (int) (len / NP);
            double dx = Q.getLongitude() - P.getLongitude();
            double dy = Q.getLatitude() - P.getLatitude();
            dx /= (np + 1);
            dy /= (np + 1);
            double x = P.getLongitude();
            double y = P.getLatitude();
            while (np-- > 0) {
                x += dx;
                y += dy;
                double d = Geometry.polarDistance(A.getLongitude(), A.getLatitude(), x, y);
                if (d < min_dist) {
                    min_dist = d;
                    result.setLongitude(x);
                    result.setLatitude(y);
                } else {
                    break;
                }
            }
        }
        return result;
    }

}
