/*
 * Draws a recorded GPS track, a planned course, breaks, waypoints, calibration points, a home
 * marker and optional SRTM3 tile and grid overlays onto a map canvas, turning each Location into
 * pixels through the map view. Callers feed points through addTrackPoint, addCoursePoint,
 * addBreak, addWayPoint and setPoint. addPoint appends them to shared Vectors, widens a lat/lon
 * bounding box and may recenter the map unless the overlay is locked. When the track or course
 * grows past a bound, simplify hands a copy to a background thread that fills the matching
 * simplified vector, while new points keep arriving in the emptied original. draw paints
 * everything in a fixed order through one shared Paint, whose colour, width and style each helper
 * sets before use.
 */
package com.cyratia.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;

import com.cyratia.share.geo.Geometry;
import com.cyratia.share.maps.IMapOverlay;
import com.cyratia.share.maps.MyMapView;
import com.cyratia.stracks.sTracksRoot;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class MapOverlay implements IMapOverlay {
    static final int EARTH_RADIUS = 6371000;
    sTracksRoot root;
    Paint paint;
    /**
     * When homeBitmap is null, home is drawn as an enlarged dot instead. When wpBitmap is null,
     * waypoints are not drawn at all.
     */
    Bitmap homeBitmap = null;
    Bitmap wpBitmap = null;
    Location home_point = null;
    Location course_point = null;
    /**
     * While true, addPoint and setPoint do not move the map to follow new points.
     */
    boolean locked = false;
    boolean show_srtm3_tiles = false;
    /**
     * Set by invalidate and cleared at the start of draw, so isInvalid reports whether a change
     * came in since the last paint.
     */
    boolean invalid = false;
    int invalidate_count = 0;
    boolean show_waypoints = true;
    boolean show_compass = false;
    boolean stopped = false;
    boolean srtm3_points = false;
    boolean show_calibration_points = false;
    boolean draw_bounding_box = false;
    /**
     * Raw point count that triggers simplification in addTrackPoint and addCoursePoint. A value of
     * 0 or less turns simplification off there and in finishTrack.
     */
    int simplify_bound = 1000;
    float simplify_eps = 25f;
    /**
     * Volatile because the worker thread in simplify clears it while the UI thread reads it. Only
     * one simplification runs at a time, and a request made during one is dropped.
     */
    volatile boolean simplify_running = false;
    /**
     * Screen density. Dividing it by 160, the Android baseline density, turns the dp widths below
     * into pixels.
     */
    float dpi;
    int screen_width;
    /**
     * Points since the last simplification. Together with vec_track_simple they make up the whole
     * track, and the simplified part is the older one.
     */
    Vector<Location> vec_track;
    Vector<Location> vec_track_simple; // simplified track
    Vector<Location> vec_breaks;
    /**
     * vec_wpoints and vec_wpoint_names are parallel: the nth name belongs to the nth location, and
     * draw walks both iterators in step.
     */
    Vector<Location> vec_wpoints;
    Vector<String> vec_wpoint_names;
    Vector<Location> vec_calibration_points;
    Vector<Location> vec_course;
    Vector<Location> vec_course_simple; // simplified course
    MyMapView map_view;
    Location current_point;
    Location current_track_point;
    /**
     * Radius in metres used by drawAccuracyDisk. setPoint takes it from the fix, and addTrackPoint
     * resets it to 0.
     */
    double accuracy;
    Location last_loc;
    boolean animate_points;
    /**
     * Widths are stored as half the value the setters receive, and are scaled by dpi/160 when
     * drawn.
     */
    float track_width;
    float course_width;
    float node_width;
    int track_color;
    int course_color;
    /**
     * path is reused and rewound by each drawPath call. arrow_path is the arrow-head template,
     * drawn at the origin and pointing along +x.
     */
    Path path;
    Path arrow_path;
    /**
     * Box around points added with check_duplicate set. It starts inverted (min above max) so the
     * first such point sets both ends.
     */
    double lon_min, lon_max, lat_min, lat_max; // bounding box
    /**
     * Needs root to supply a context and the screen width. map_view can be swapped later through
     * setMapView.
     */
    public MapOverlay(sTracksRoot root_, MyMapView map_view_) {
        root = root_;
        dpi = root.get_context()
                .getResources()
                .getDisplayMetrics()
                .densityDpi;
        screen_width = root.get_screen_width();
        vec_track = new Vector<Location>();
        vec_track_simple = new Vector<Location>();
        vec_breaks = new Vector<Location>();
        vec_wpoints = new Vector<Location>();
        vec_wpoint_names = new Vector<String>();
        vec_calibration_points = new Vector<Location>();
        vec_course = new Vector<Location>();
        vec_course_simple = new Vector<Location>();
        map_view = map_view_;
        current_point = null;
        current_track_point = null;
        accuracy = 0.0f;
        last_loc = null;
        animate_points = true;
        track_width = 5.5f;
        course_width = 8f;
        node_width = 6f;
        track_color = Color.RED;
        course_color = Color.BLUE;
        lon_min = 180.0f;
        lon_max = -180.0f;
        lat_min = 90.0f;
        lat_max = -90.0f;
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        // The arrow head scales with the track width. With track_width 5.5 and dpi 320, w = 5.5 ×
        // 1.1 × 2 = 12.1 px. The dart has its tip at (2w, 0), back corners at (-2w, ±2w) and a
        // notch at (-w, 0).
        float w = track_width * 1.1f * (dpi / 160f);
        path = new Path();
        arrow_path = new Path();
        arrow_path.moveTo(-1f * w, 0f);
        arrow_path.lineTo(-2f * w, 2f * w);
        arrow_path.lineTo(2f * w, 0f);
        arrow_path.lineTo(-2f * w, -2f * w);
        arrow_path.close();
    }
    /**
     * Returns at once if a simplification is already running or there are fewer than 3 points.
     * Otherwise it moves every point out of track and lets a thread write the result into
     * vec_trk_simple.
     */
    private void simplify(final Vector<Location> track, final Vector<Location> vec_trk_simple) {
        if (simplify_running) // if there is one running
            return;
        final int sz = track.size();
        if (sz < 3)
            return;
        root.log("MapOverlay.simplify: sz = " + sz);
        final Location[] lTrack = new Location[sz];
        // Copy and clear happen under the vector's own lock, which drawPath and addPoint also
        // take, so neither sees a half-moved track. Points added afterwards collect in the emptied
        // vector.
        synchronized (track) {
            track.toArray(lTrack);
            track.clear(); // track has been copied to lTrack
        }
        // Set before the thread starts, so a second call arriving right away is turned away by the
        // check at the top.
        simplify_running = true;
        new Thread() {
            public void run() {
                int k = Geometry.DouglasPeucker(lTrack, vec_trk_simple, simplify_eps);
                root.log(String.format("Simplify (thread): %d --> %d", sz, k));
                // postInvalidate rather than a direct redraw because this runs off the UI thread.
                map_view.postInvalidate();
                simplify_running = false;
            }
        }.start();
    }
    /**
     * Lets points recenter the map again and asks the view to repaint.
     */
    public void unlock() {
        locked = false;
        map_view.postInvalidate();
    }
    public void lock() {
        locked = true;
    }
    public boolean isLocked() {
        return locked;
    }
    /**
     * Only flags a change. Nothing is painted until the view calls draw, which clears the flag.
     */
    public void invalidate() {
        invalidate_count++;
        invalid = true;
    }
    public boolean isInvalid() {
        return invalid;
    }
    public void setMapView(MyMapView mapView) {
        map_view = mapView;
    }
    public void reset_bounding_box() {
        lon_min = 180.0f;
        lon_max = -180.0f;
        lat_min = 90.0f;
        lat_max = -90.0f;
    }
    /**
     * Clears everything, including course and waypoints. clear_track keeps those and empties only
     * the recorded track, breaks, calibration points and bounding box.
     */
    public void reset() {
        current_point = null;
        current_track_point = null;
        last_loc = null;
        vec_track.clear();
        vec_track_simple.clear();
        vec_breaks.clear();
        vec_calibration_points.clear();
        reset_bounding_box();
        vec_course.clear();
        vec_course_simple.clear();
        vec_wpoints.clear();
        vec_wpoint_names.clear();
    }
    public void clear_track() {
        current_point = null;
        current_track_point = null;
        last_loc = null;
        vec_track.clear();
        vec_track_simple.clear();
        vec_breaks.clear();
        vec_calibration_points.clear();
        reset_bounding_box();
    }
    public void clear_course() {
        vec_course.clear();
        vec_course_simple.clear();
    }
    public void clear_breaks() {
        vec_breaks.clear();
    }
    public void clear_wpoints() {
        vec_wpoints.clear();
        vec_wpoint_names.clear();
    }
    public void clear_srtm3_points() {
        vec_calibration_points.clear();
    }
    public void set_animation(boolean animation) {
        animate_points = animation;
    }
    public void set_srtm3_points(boolean flag) {
        srtm3_points = flag;
    }
    public void set_calibration_points(boolean flag) {
        show_calibration_points = flag;
    }
    public void set_simplify_bound(int bound) {
        simplify_bound = bound;
    }
    public int get_simplify_bound() {
        return simplify_bound;
    }
    public void set_simplify_eps(float eps) {
        simplify_eps = eps;
    }
    public float get_simplify_eps() {
        return simplify_eps;
    }
    /**
     * Counts points held in both the raw and simplified vectors.
     */
    public int get_track_length() {
        return vec_track.size() + vec_track_simple.size();
    }
    public int get_course_length() {
        return vec_course.size() + vec_course_simple.size();
    }
    /**
     * set_track_width(11) stores 5.5 and get_track_width returns 11 again. An odd width such as 7
     * stores 3.5 and also comes back unchanged.
     */
    public void set_track_width(int width) {
        track_width = width * 0.5f;
    }
    public void set_track_color(int color) {
        track_color = color;
    }
    public void set_node_width(int width) {
        node_width = width * 0.5f;
    }
    public void set_course_width(int width) {
        course_width = width * 0.5f;
    }
    public void set_course_color(int color) {
        course_color = color;
    }
    public boolean get_animation() {
        return animate_points;
    }
    public boolean get_srtm3_points() {
        return srtm3_points;
    }
    public boolean get_calibration_points() {
        return show_calibration_points;
    }
    public int get_track_width() {
        return (int) (track_width * 2);
    }
    public int get_node_width() {
        return (int) (node_width * 2);
    }
    public int get_track_color() {
        return track_color;
    }
    public int get_course_width() {
        return (int) (course_width * 2);
    }
    public int get_course_color() {
        return course_color;
    }
    public void set_show_waypoints(boolean on_off) {
        show_waypoints = on_off;
    }
    public boolean get_show_waypoints() {
        return show_waypoints;
    }
    public void set_show_compass(boolean on_off) {
        show_compass = on_off;
    }
    public boolean get_show_compass(boolean on_off) {
        return show_compass;
    }
    /**
     * Turning tiles on also sets zoom level 9.
     */
    public void set_show_srtm3_tiles(boolean on_off) {
        show_srtm3_tiles = on_off;
        if (show_srtm3_tiles)
            map_view.setZoom(9);
    }
    /**
     * Fits the map to every .hgt.zip tile in the SRTM3 folder. It returns without moving the map
     * when the folder is empty.
     */
    public void zoomToSRTM3() {
        File[] files = root.get_srtm3_folder().listFiles();
        if (files.length == 0) {
            return;
        }
        double lon_min = 180.0, lon_max = -180.0, lat_min = 90.0, lat_max = -90.0;
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (name.endsWith(".hgt.zip")) {
                name = name.replace(".hgt.zip", "");
                // Names are read as hemisphere letter, two-digit latitude, hemisphere letter,
                // three-digit longitude. For example, N47E008 gives lat 47, lon 8, and S or W
                // flips the sign.
                int lat = Integer.parseInt(name.substring(1, 3));
                if (name.substring(0, 1).equals("S"))
                    lat = -lat;
                int lon = Integer.parseInt(name.substring(4, 7));
                if (name.substring(3, 4).equals("W"))
                    lon = -lon;
                if (lon < lon_min)
                    lon_min = lon;
                // A tile covers one degree north and east of its corner, hence the +1 on the
                // maxima.
                if (lon + 1 > lon_max)
                    lon_max = lon + 1;
                if (lat < lat_min)
                    lat_min = lat;
                if (lat + 1 > lat_max)
                    lat_max = lat + 1;
            }
        }
        // Adds half a degree of margin. A single tile N47E008 gives zoomToFit(46.5, 7.5, 48.5,
        // 9.5).
        map_view.zoomToFit(lat_min - 0.5, lon_min - 0.5, lat_max + 0.5, lon_max + 0.5);
    }
    /**
     * Tile mode fits the tiles. With no track or course points it animates to the current fix, if
     * there is one. Otherwise it fits the bounding box.
     */
    public void zoomToPath() {
        if (show_srtm3_tiles) {
            zoomToSRTM3();
        } else if(vec_track.isEmpty() && vec_course.isEmpty() && vec_track_simple.isEmpty() && vec_course_simple.isEmpty()) {
            if(current_point != null) {
                map_view.animateTo(current_point, 15, 0f);
            }
        } else
            map_view.zoomToFit(lat_min, lon_min, lat_max, lon_max);
    }
    public void setHome(Location loc) {
        home_point = loc;
    }
    public void setHomeBitmap(Bitmap b) {
        homeBitmap = b;
    }
    public void setWaypointBitmap(Bitmap b) {
        wpBitmap = b;
    }
    public void setCoursePoint(Location loc) {
        course_point = loc;
    }
    /**
     * Does nothing for null. In compass mode it jumps to the location even when animate is
     * requested, keeping the view's current heading out of it.
     */
    public void setCenter(Location loc, boolean animate) {
        if (loc == null) return;
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        if (animate) {
            float direction = map_view.getHeading();
            if (show_compass)
                map_view.setCenter(lat, lon);
            else {
                map_view.animateTo(lat, lon, -1, direction);
            }
        } else
            map_view.setCenter(lat, lon);
    }
    public Location getPoint() {
        return current_point;
    }
    /**
     * A fix is followed by moving the map only when not locked, fix is true and animation is on.
     * In every other case the overlay just flags itself and asks for a repaint so the new position
     * dot shows.
     */
    public void setPoint(Location loc, boolean fix) {
        if (loc == null) return;
        if (map_view == null) return;
        current_point = loc;
        accuracy = loc.getAccuracy();
        boolean animate = !locked && fix && animate_points;
        if (animate) {
            if (show_compass)
                map_view.setCenter(loc);
            else
                map_view.animateTo(loc);
        } else {
            invalidate();
            map_view.postInvalidate();
        }
    }
    /**
     * Shared by all add methods. check_duplicate decides whether the bounding box grows, and
     * center decides whether the map follows the point.
     */
    public void addPoint(Vector<Location> vec, Location loc, boolean check_duplicate, boolean center) {
        double lon = 0.0;
        double lat = 0.0;
        // A point equal to the vector's last element is ignored. Waypoints are exempt because
        // their name has already been added to the parallel names vector, and skipping the
        // location would put the two out of step.
        if(vec != vec_wpoints && !vec.isEmpty() && loc.equals(vec.lastElement()))
           return;
        lon = loc.getLongitude();
        lat = loc.getLatitude();
        // Only points with this flag widen the box. Waypoints and calibration points are passed
        // false, so zoomToPath ignores them.
        if (check_duplicate) {
            if (lon < lon_min)
                lon_min = lon;
            if (lat < lat_min)
                lat_min = lat;
            if (lon > lon_max)
                lon_max = lon;
            if (lat > lat_max)
                lat_max = lat;
        }
        // Locked so the append does not overlap the copy in simplify or iteration in drawPath and
        // drawPoints.
        synchronized (vec) {
            vec.add(loc);
        }
        // Recentering follows the same rules as setPoint: not locked, asked for by the caller, and
        // animation on.
        if (!locked && center && animate_points) {
            float direction = map_view.getHeading();
            if (show_compass)
                map_view.setCenter(lat, lon);
            else
                map_view.animateTo(lat, lon, -1, direction);
        }
    }
    /**
     * A track point becomes the current position. current_point is cleared, so draw treats the
     * track end as the position and puts the arrow head and accuracy disk there.
     */
    public void addTrackPoint(Location loc) {
        if(loc == null) return;
        current_track_point = loc;
        addPoint(vec_track, loc, true, true);
        accuracy = 0; // track point is true position
        current_point = null;
        // With the default bound of 1000, the 1000th raw point starts a background simplification
        // and vec_track starts filling again from empty.
        if(simplify_bound > 0 && vec_track.size() >= simplify_bound) {
            simplify(vec_track, vec_track_simple); // simplify in case of "large" track
        }
        invalidate();
    }
    /**
     * Uses a lower threshold than addTrackPoint (more than 100 points), so a finished track is
     * usually reduced, and then fits the view to it.
     */
    public void finishTrack() {
        invalidate();
        if(simplify_bound > 0 && vec_track.size() > 100) {
            simplify(vec_track, vec_track_simple); // simplify in case of "large" track
        }
        zoomToPath();
    }
    public void addCoursePoint(Location loc) {
        addPoint(vec_course, loc, true, false);
        if(simplify_bound > 0 && vec_course.size() >= simplify_bound) {
            simplify(vec_course, vec_course_simple); // simplify in case of "large" course
        }
        invalidate();
    }
    public void addBreak(Location loc) {
        addPoint(vec_breaks, loc, true, false);
        invalidate();
    }
    /**
     * The name is stored before addPoint so the two vectors stay aligned. fix is passed as the
     * center flag, and waypoints never widen the bounding box.
     */
    public void addWayPoint(String name, Location loc, boolean fix) {
        vec_wpoint_names.add(name);
        addPoint(vec_wpoints, loc, false, fix);
    }
    public void addCalibrationPoint(Location loc) {
        addPoint(vec_calibration_points, loc, false, false);
        invalidate();
    }
    /**
     * Converts the accuracy in metres to pixels at the equator and then to the given latitude.
     * Disks under 12 px are skipped.
     */
    public void drawAccuracyDisk(Canvas canvas, Location loc) {
        if (loc == null) return;
        Point center = new Point();
        map_view.toPixels(loc, center);
        double r = map_view.metersToEquatorPixels((float) accuracy);
        // Dividing by cos(lat) enlarges the radius away from the equator. At 60° it doubles.
        r /= Math.cos(Math.toRadians(loc.getLatitude()));
        if (r < 12) return;
        if (map_view.isSatellite())
            paint.setARGB(48, 255, 255, 96);
        else
            paint.setARGB(32, 96, 96, 255);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(center.x, center.y, (float) r, paint);
        if (map_view.isSatellite())
            paint.setARGB(255, 255, 255, 96);
        else
            paint.setARGB(255, 96, 96, 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawCircle(center.x, center.y, (float) r, paint);
    }
    /**
     * Draws b centred on (i, j). The colour filter is applied only when even is true, otherwise
     * the bitmap keeps its own colours.
     */
    public void drawBitmap(Canvas canvas, int i, int j, Bitmap b, boolean even) {
        int w = b.getWidth();
        int h = b.getHeight();
        float[] ba = null;
        if (map_view.isSatellite()) {
            // 4×5 colour matrices. On satellite maps red and green are scaled by 2.5 while blue
            // and alpha stay. Otherwise red and green are zeroed, blue kept and alpha cut to 75%.
            ba = new float[]   // brighten
                    {2.5f, 0, 0, 0, 0,
                            0, 2.5f, 0, 0, 0,
                            0, 0, 1, 0, 0,
                            0, 0, 0, 1, 0};
        } else {
            ba = new float[]   // dim
                    {0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0,
                            0, 0, 1, 0, 0,
                            0, 0, 0, 0.75f, 0};
        }
        ColorMatrixColorFilter matrix = new ColorMatrixColorFilter(new ColorMatrix(ba));
        Paint p = new Paint();
        p.setColorFilter(matrix);
        if (even) // use color filter
            canvas.drawBitmap(b, i - w / 2, j - h / 2, p);
        else   // original colors
            canvas.drawBitmap(b, i - w / 2, j - h / 2, null);
    }
    /**
     * Draws a 5 px line between the two locations with an arrow head at p2, set back by twice the
     * scaled node width.
     */
    public void drawArrow(Canvas canvas, Location p1, Location p2, int color) {
        Point ps = new Point();
        map_view.toPixels(p1, ps);
        Point pe = new Point();
        map_view.toPixels(p2, pe);
        paint.setColor(color);
        paint.setStrokeWidth(5);
        canvas.drawLine(ps.x, ps.y, pe.x, pe.y, paint);
        drawArrowShape(canvas, ps, pe, node_width * 2 * (dpi / 160f));
    }
    /**
     * Fills a dot of radius node_width × dpi/160 with a black ring (white on satellite). With
     * cross set, outside compass mode, it adds four hairlines starting at the ring's edge.
     */
    public void drawPoint(Canvas canvas, Location loc, int color, boolean cross) {
        if (loc == null) return;
        Point point = new Point();
        map_view.toPixels(loc, point);
        int r = (int) (node_width * (dpi / 160f) + 0.5f);
        if (cross && !show_compass) {
            // 5000 px is long enough to run each hairline past the edge of the screen. The gap of
            // r around the dot keeps the dot visible.
            int l = 5000;
            float wd = screen_width / 350.0f; // px
            if (map_view.isSatellite())
                paint.setColor(0xffffffff);
            else
                paint.setColor(0x80707070);
            paint.setStrokeWidth(wd);
            paint.setStyle(Paint.Style.STROKE);
            canvas.save();
            canvas.translate(point.x, point.y);
            canvas.drawLine(r, 0, l, 0, paint);
            canvas.drawLine(-r, 0, -l, 0, paint);
            canvas.drawLine(0, r, 0, l, paint);
            canvas.drawLine(0, -r, 0, -l, paint);
            canvas.restore();
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(point.x, point.y, r, paint);
        if (map_view.isSatellite())
            paint.setColor(Color.WHITE);
        else
            paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(point.x, point.y, r, paint); // black/white ring
    }
    /**
     * Places arrow_path on the segment (x1,y1)→(x2,y2), radius short of the end, rotated to the
     * segment's angle. For (0,0)→(30,40) with radius 10: length 50 becomes 40, the offset is (32,
     * 24) and theta is about 53.1°.
     */
    public void drawArrowShape(Canvas canvas, float x1, float y1, float x2, float y2, float radius) {
        float o = y2 - y1;
        float a = x2 - x1;
        float theta = (float) (180 * Math.atan2(o, a) / Math.PI);
        double h = Math.hypot(a, o);
        h -= radius;
        float hyp = (float) (h * a / Math.hypot(a, o));
        float opp = (float) (h * o / Math.hypot(a, o));
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.translate(x1 + hyp, y1 + opp);
        canvas.rotate(theta);
        canvas.drawPath(arrow_path, paint);
        canvas.restore();
    }
    // Draws the arrow head pointing from p1 to p2, set back from p2 by radius
    public void drawArrowShape(Canvas canvas, Point p1, Point p2, float radius) {
        // A null point, for example from drawPath on a one-point vector, draws nothing.
        if (p1 == null || p2 == null) return;
        drawArrowShape(canvas, p1.x, p1.y, p2.x, p2.y, radius);
    }
    /**
     * Fills the one-degree cell named by fname, outlines it in blue and writes the name in its
     * centre. An empty name, as when no tile is selected, draws nothing.
     */
    void drawTile(Canvas canvas, String fname, boolean selected) {
        if (fname.equals("")) return;
        int lat = Integer.parseInt(fname.substring(1, 3));
        if (fname.substring(0, 1).equals("S")) lat = -lat;
        int lon = Integer.parseInt(fname.substring(4, 7));
        if (fname.substring(3, 4).equals("W")) lon = -lon;
        Path path = new Path();
        Point point = new Point();
        map_view.toPixels((double) lat, (double) lon, point);
        path.moveTo(point.x, point.y);
        Point point1 = new Point();
        map_view.toPixels((double) lat, (double) lon + 1, point1);
        // The tile's pixel width sets the label size below, so the text shrinks and grows with the
        // zoom.
        int w = point1.x - point.x;
        path.lineTo(point1.x, point1.y);
        map_view.toPixels((double) lat + 1, (double) lon + 1, point);
        path.lineTo(point.x, point.y);
        map_view.toPixels((double) lat + 1, (double) lon, point);
        path.lineTo(point.x, point.y);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setARGB(100, 150, 150, 150);
        if (selected) // red
            paint.setARGB(128, 255, 0, 0);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLUE);
        canvas.drawPath(path, paint);
        // label the tile
        map_view.toPixels(lat + 0.5, lon + 0.5, point);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize((int) (w / 4.5f));
        paint.setColor(Color.rgb(255, 255, 128));
        canvas.drawText(fname, point.x, point.y, paint);
    }
    /**
     * Draws a one-degree grid over the visible window, then every tile present in the SRTM3
     * folder, then the selected tile in red on top.
     */
    public void drawSRTM3(Canvas canvas) {
        double lon_ll, lon_ur, lat_ll, lat_ur;
        double[] lats = new double[2];
        double[] lons = new double[2];
        map_view.windowCoords(lats, lons);
        lon_ll = lons[0];
        lon_ur = lons[1];
        lat_ll = lats[0];
        lat_ur = lats[1];
        double diff = lon_ur - lon_ll;
        // Skipped when the visible longitude span is under half a degree or over 50 degrees.
        if (diff < 0.5) return; // too little
        if (diff > 50) return;   // too much
        // Bounds are rounded and widened by one degree on each side. For example, lon_ll 7.3 gives
        // floor(7.8) − 1 = 6.
        int lon1 = (int) Math.floor(lon_ll + 0.5) - 1;
        int lat1 = (int) Math.floor(lat_ll + 0.5) - 1;
        int lon2 = (int) Math.floor(lon_ur + 0.5) + 1;
        int lat2 = (int) Math.floor(lat_ur + 0.5) + 1;
        // Room for one line per integer latitude and longitude, 4 floats each, with space to
        // spare.
        float[] pts = new float[((lat2 + 1) - lat1 + (lon2 + 1) - lon1) * 8];
        int k = 0;
        Point p = new Point();
        for (double lat = lat1; lat <= lat2; lat++) {
            map_view.toPixels(lat, lon1, p);
            pts[k++] = p.x;
            pts[k++] = p.y;
            map_view.toPixels(lat, lon2, p);
            pts[k++] = p.x;
            pts[k++] = p.y;
        }
        for (double lon = lon1; lon <= lon2; lon++) {
            map_view.toPixels(lat1, lon, p);
            pts[k++] = p.x;
            pts[k++] = p.y;
            map_view.toPixels(lat2, lon, p);
            pts[k++] = p.x;
            pts[k++] = p.y;
        }
        paint.setARGB(128, 32, 32, 32);
        // Lines get thinner as more degrees fit on screen: 3 px under 10°, 2 px under 20°, 1 px
        // otherwise.
        if (diff < 10)
            paint.setStrokeWidth(3);
        else if (diff < 20)
            paint.setStrokeWidth(2);
        else
            paint.setStrokeWidth(1);
        canvas.drawLines(pts, 0, k, paint);
        // Only names ending in .hgt.zip change under replace, so other files are skipped.
        File[] files = root.get_srtm3_folder().listFiles(); // paint tiles in the srtm3 folder
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            String fname = name.replace(".hgt.zip", "");
            if (!fname.equals(name)) {
                drawTile(canvas, fname, false);
            }
        }
        drawTile(canvas, root.get_selected_tile(), true); // paint the selected tile on top
    }
    /**
     * Draws a small cross at every SRTM3 sample position, from zoom level 10 upward and only while
     * the count stays small. The sample nearest the current position is drawn in red.
     */
    public void drawGrid(Canvas canvas) {
        int level = map_view.getZoomLevel();
        if (level < 10) return;
        double lon_ll, lon_ur, lat_ll, lat_ur;
        double[] lats = new double[2];
        double[] lons = new double[2];
        map_view.windowCoords(lats, lons);
        lon_ll = lons[0];
        lon_ur = lons[1];
        lat_ll = lats[0];
        lat_ur = lats[1];
        // One SRTM3 step, 1/1200 degree.
        final double g = 0.0008333333333333334;
        // The integer division matters here. With screen_width 1080, len is 10 px, limit is 21 and
        // the stroke is (int)(10/2.5 + 0.5) = 4 px.
        float len = screen_width / 100;
        float limit = screen_width / 50;
        if (map_view.isSatellite())
            paint.setARGB(255, 255, 255, 200); // lighter
        else
            paint.setARGB(128, 64, 64, 64);
        paint.setStrokeWidth((int) (len / 2.5 + 0.5));
        if (!(lat_ur > lat_ll) || !(lon_ur > lon_ll)) return;
        // At most limit rows and twice as many columns. For example, 21 rows spans about 0.0175°
        // of latitude.
        if (!((lat_ur - lat_ll) / g < limit)) return; // too many
        if (!((lon_ur - lon_ll) / g < limit * 2)) return; // too many
        // compute grid in SRTM3 spacing (1200 steps per degree)
        double lon1 = Math.floor(lon_ll * 1200 + 0.5) / 1200;
        double lat1 = Math.floor(lat_ll * 1200 + 0.5) / 1200;
        // Eight floats per sample, for the two segments of its cross, with one spare row and
        // column.
        float[] pts = new float[(int) ((lat_ur - lat1) / g + 2) * (int) ((lon_ur - lon1) / g + 2) * 8];
        int k = 0;
        Point point = new Point();
        for (double lat = lat1; lat <= lat_ur; lat += g) {
            for (double lon = lon1; lon <= lon_ur; lon += g) {
                map_view.toPixels(lat, lon, point);
                pts[k++] = point.x - len;
                pts[k++] = point.y;
                pts[k++] = point.x + len;
                pts[k++] = point.y;
                pts[k++] = point.x;
                pts[k++] = point.y - len;
                pts[k++] = point.x;
                pts[k++] = point.y + len;
            }
        }

        canvas.drawLines(pts, 0, k, paint);
        // grid point closest to position
        if (current_point != null) {
            double lat_pos = current_point.getLatitude();
            double lon_pos = current_point.getLongitude();
            lon1 = Math.floor(lon_pos * 1200 + 0.5) / 1200;
            lat1 = Math.floor(lat_pos * 1200 + 0.5) / 1200;
            map_view.toPixels(lat1, lon1, point);
            paint.setColor(Color.RED);
            canvas.drawLine(point.x - len, point.y, point.x + len, point.y, paint);
            canvas.drawLine(point.x, point.y - len, point.x, point.y + len, paint);
        }
    }
    /**
     * Builds one path through the points in pixel space and strokes it. When last is true it adds
     * an arrow head on the final segment.
     */
    public void drawPath(Canvas canvas, Vector<Location> vec, int color, float width, boolean last) {
        int w = (int) (width * (dpi / 160f) + 0.5f);
        boolean first = true;
        path.rewind();
        Point p2 = null, p1 = null;
        synchronized(vec) {
           Iterator<Location> it = vec.iterator();
           while(it.hasNext()) {
              Location loc = it.next();
              p2 = new Point();
              map_view.toPixels(loc, p2);
              if(first) {
                 path.moveTo(p2.x, p2.y);
                 first = false;
              } else if(p2.x != p1.x || p2.y != p1.y)
                 path.lineTo(p2.x, p2.y);
              // p1 moves only while another point follows, so after the loop p1 is the
              // second-to-last point and p2 the last. This pair orients the arrow.
              if(it.hasNext())
                 p1 = p2;
           }
        }
        paint.setColor(color);
        paint.setStrokeWidth(w);
        paint.setStyle(Paint.Style.STROKE);
        double[] lats = new double[2];
        double[] lons = new double[2];
        map_view.windowCoords(lons, lats);
        canvas.drawPath(path, paint);
        if (last)
            drawArrowShape(canvas, p1, p2, 0f);
    }
    /**
     * Draws a ringed dot for each point with the same radius as drawPoint.
     */
    public void drawPoints(Canvas canvas, Vector<Location> vec, int color) {
       if(vec.isEmpty()) return;
       Point p = new Point();
       int r = (int) (node_width * (dpi / 160f) + 0.5f);
       synchronized (vec) {
           Iterator<Location> it = vec.iterator();
           while(it.hasNext()) {
              Location loc = it.next();
              map_view.toPixels(loc, p);
              paint.setStrokeWidth(2);
              // On satellite maps the fill is white, whatever colour was passed in.
              if (map_view.isSatellite())
                 paint.setColor(Color.WHITE);
              else
                 paint.setColor(color);
              paint.setStyle(Paint.Style.FILL);
              canvas.drawCircle(p.x, p.y, r, paint);
              paint.setColor(Color.BLACK);
              paint.setStrokeWidth(1);
              paint.setStyle(Paint.Style.STROKE);
              canvas.drawCircle(p.x, p.y, r, paint);
           }
        }
    }
    /**
     * Draws a translucent disk at the buffer centre with radius 0.4 × map width, then axes with
     * arrow heads at 75% of that radius, an outer ring and the four direction letters.
     */
    private void draw_compass_rose(Canvas canvas) {
        int map_width = map_view.getMapWidth();
        int buff_width = map_view.getBufferWidth();
        int buff_height = map_view.getBufferHeight();
        float x = buff_width / 2, y = buff_height / 2;// compass rose center
        float r = 0.4f * map_width;                            // rose radius
        canvas.save();
        canvas.translate(x, y);
        if(map_view.isSatellite())
            paint.setARGB(64, 255, 255, 64);
        else
            paint.setARGB(32, 64, 64, 255);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(0, 0, r, paint);
        if(map_view.isSatellite())
            paint.setARGB(255, 255, 255, 255);
        else
            paint.setARGB(128, 0, 0, 0);
        r *= 0.75f;
        paint.setStrokeWidth(5);
        canvas.drawLine(-r, 0, r, 0, paint);
        canvas.drawLine(0, -r, 0, +r, paint);
        drawArrowShape(canvas, 0, 0, -r, 0, 0);
        drawArrowShape(canvas, 0, 0, +r, 0, 0);
        drawArrowShape(canvas, 0, 0, 0, -r, 0);
        drawArrowShape(canvas, 0, 0, 0, +r, 0);
        if(map_view.isSatellite())
            paint.setARGB(255, 255, 255, 255);
        else
            paint.setARGB(192, 0, 0, 0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawCircle(0, 0, r / 0.75f, paint);
        // Labels
        int size = map_width / 18;
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        // Negative, so text sits just inside the top of the ring. Each 90° rotation below carries
        // that spot clockwise to the next direction.
        float h = -r/0.75f + size;
        canvas.rotate(0);
        canvas.drawText("N", 0, h, paint);
        canvas.rotate(90);
        // German gets O (Ost) for east.
        if(root.get_language().equals("Deutsch"))
           canvas.drawText("O", 0, h, paint);
        else
           canvas.drawText("E", 0, h, paint);
        canvas.rotate(90);
        canvas.drawText("S", 0, h, paint);
        canvas.rotate(90);
        canvas.drawText("W", 0, h, paint);
        canvas.restore();
    }
    @Override
    public void draw(Canvas canvas) {
        // Cleared first so isInvalid is false once a paint has started, even when canvas is null.
        invalid = false;
        if (canvas == null) return;
        if (show_srtm3_tiles)
            drawSRTM3(canvas);
        if(show_compass)
            draw_compass_rose(canvas);
        // Rebuilt on every paint because track_width and dpi-based sizes can change after
        // construction.
        float w = track_width * 1.1f * (dpi / 160f);
        arrow_path.rewind();
        arrow_path.moveTo(-1f * w, 0f);
        arrow_path.lineTo(-2f * w, 2f * w);
        arrow_path.lineTo(2f * w, 0f);
        arrow_path.lineTo(-2f * w, -2f * w);
        arrow_path.close();
        if (srtm3_points)
            drawGrid(canvas);
        if (home_point != null) {
            if (homeBitmap != null) {
                Point p = new Point();
                map_view.toPixels(home_point, p);
                drawBitmap(canvas, p.x, p.y, homeBitmap, true);
            } else {
                // node_width is enlarged by 25% only for this dot and restored straight after,
                // since drawPoint reads the field.
                float r = node_width;
                node_width *= 1.25f;
                drawPoint(canvas, home_point, 0x807080FF, false);
                node_width = r;
            }
        }
        // Guidance toward the course point starts from the live fix, or from the last track point
        // if there is no fix.
        if (course_point != null) {
            Location loc = null;
            if (current_point != null)
                loc = current_point;
            else if (current_track_point != null)
                loc = current_track_point;
            if (loc != null) {
                Point p = new Point();
                map_view.toPixels(loc, p);
                Point pc = new Point();
                map_view.toPixels(course_point, pc);
                double dist = Math.hypot(p.x - pc.x, p.y - pc.y);
                // The green target is drawn only when it is over 30 px from the position. The
                // arrow needs over 120 px, so the two never crowd together.
                if (dist > 30)
                    drawPoint(canvas, course_point, 0xFF00C800, false);
                if (dist > 120)
                    drawArrow(canvas, loc, course_point, 0xFF00C800);
            }
        }
        // Tile mode shows only the position dot over the tiles and stops here.
        if (show_srtm3_tiles) {
            if (current_point != null)
                drawPoint(canvas, current_point, 0x80C80000, false);
            return;
        }
        int color = track_color;
        boolean centered = true;
        // centered stays true when there is no live fix, so the track end stands for the position.
        if (current_point != null) {
            drawAccuracyDisk(canvas, current_point);
            drawPoint(canvas, current_point, 0xFFF00000, false);
            centered = false;
        }
        // Simplified parts are drawn before raw parts, so each raw tail continues from where its
        // simplified history ended.
        if(!vec_course_simple.isEmpty())
           drawPath(canvas, vec_course_simple, course_color, course_width, false);
        if(!vec_course.isEmpty())
           drawPath(canvas, vec_course, course_color, course_width, false);
        if(!vec_track_simple.isEmpty())
           drawPath(canvas, vec_track_simple, color, track_width, false);
        if(!vec_track.isEmpty())
           drawPath(canvas, vec_track, color, track_width, centered);
        // The start comes from the older, simplified part when there is one. The end comes from
        // the raw part. A null start draws nothing.
        Location startPos = null;
        if(!vec_track_simple.isEmpty())
           startPos = vec_track_simple.firstElement();
        else if(!vec_track.isEmpty())
           startPos = vec_track.firstElement();
        drawPoint(canvas, startPos, 0x80C80000, false);
        Location endPos = null;
        if (!vec_track.isEmpty())
           endPos = vec_track.lastElement();
        else if (!vec_track_simple.isEmpty())
           endPos = vec_track_simple.lastElement();
        // Without a live fix, the disk goes at the track end. accuracy is 0 after addTrackPoint,
        // which yields a radius under 12 px and no disk. With a fix, its dot is painted again in a
        // translucent colour over the track.
        if (centered)
           drawAccuracyDisk(canvas, endPos);
        else
           drawPoint(canvas, current_point, 0x80C80000, false);
        drawPoints(canvas, vec_breaks, 0xFFFFFF80);
        // Waypoints need the flag, a bitmap and zoom 10 or more. Names are added above zoom 13.
        if (show_waypoints && wpBitmap != null && map_view.getZoomLevel() >= 10) {
            int map_width = map_view.getMapWidth();
            int map_height = map_view.getMapHeight();
            int size = map_height / 40;
            Iterator<Location> it1 = vec_wpoints.iterator();
            Iterator<String> it2 = vec_wpoint_names.iterator();
            while(it1.hasNext()) {
               Location loc = it1.next();
               String name = it2.next();
               // Entries named Home, and any within 50 m of the home point, are skipped so they
               // don't cover the home marker.
               if (name.equals("Home"))
                   continue; // skip "home" icon
               if (home_point != null && home_point.distanceTo(loc) < 50)
                   continue; // skip too near to "home"
               Point p = new Point();
               map_view.toPixels(loc, p);
               drawBitmap(canvas, p.x, p.y - 10, wpBitmap, false);
               if (map_view.getZoomLevel() > 13) {
                   paint.setStyle(Paint.Style.FILL);
                   paint.setTextAlign(Paint.Align.LEFT);
                   paint.setTextSize(size);
                   if (map_view.isSatellite())
                       paint.setColor(Color.YELLOW);
                   else
                       paint.setColor(Color.BLUE);
                   // Text starts half a text size right of the point and a third above it, beside
                   // the icon that was drawn 10 px up.
                   canvas.drawText(name, p.x + size / 2, p.y - size / 3, paint);
               }
           }
        }
        if (show_calibration_points)
           drawPoints(canvas, vec_calibration_points, 0x6400C800);
        // Outlines the lat/lon box in blue. It is only shown when draw_bounding_box is set.
        if (draw_bounding_box) {
            Path path = new Path();
            Point p = new Point();
            map_view.toPixels(lat_min, lon_min, p);
            path.moveTo(p.x, p.y);
            map_view.toPixels(lat_min, lon_max, p);
            path.lineTo(p.x, p.y);
            map_view.toPixels(lat_max, lon_max, p);
            path.lineTo(p.x, p.y);
            map_view.toPixels(lat_max, lon_min, p);
            path.lineTo(p.x, p.y);
            map_view.toPixels(lat_min, lon_min, p);
            path.lineTo(p.x, p.y);
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLUE);
            canvas.drawPath(path, paint);
        }
    }
}
