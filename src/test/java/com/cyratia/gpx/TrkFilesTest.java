/*
 * Round-trips tracks through the track file writers and readers. writeTrack builds a five-point
 * .trk file with one lap and one break through TrkWriter, then appends info lines through
 * TrkReader. read flattens the reader's callbacks into strings, so one toString comparison checks
 * every field in order. The first test checks totals, labels, description and info line, replaces
 * the info lines, then rebuilds the info line from the points. The second writes a .gps text file
 * by hand and reads it back through GpsReader callbacks.
 */
package com.cyratia.gpx;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TrkFilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final long T0 = 1714558830000L;   // 2024-05-01 10:20:30 UTC

    /**
     * Each step adds 0.0004 degrees of longitude and 0.0003 of latitude, about 44 m, as the
     * read-back distances 0, 44, 88, 133, 177 show. No time is set; the writer gets times
     * separately.
     */
    static Location loc(int i) {
        Location l = new Location("gps");
        l.setLongitude(6.8 + i * 0.0004);
        l.setLatitude(49.5 + i * 0.0003);
        l.setAccuracy(4);
        return l;
    }

    /** Writes 5 points as sTracksTimer does, a lap after point 1 and a 60 s break after point 2. */
    File writeTrack(String name) {
        File f = new File(tmp.getRoot(), name + ".trk");
        TrkWriter w = new TrkWriter(f);
        w.begin_track(name, "Pixel");
        double dist = 0;
        long t = T0;
        for (int i = 0; i < 5; i++) {
            // dist is cumulative, so each point carries the distance from the first point.
            if (i > 0) dist += loc(i).distanceTo(loc(i - 1));
            // At i == 3, t is T0 + 30 s; the break is stamped T0 + 90 s at point 2's place, and t
            // jumps so point 3 is also at T0 + 90 s.
            if (i == 3) {
                w.add_break(t + 60000, loc(2), 202, 0f, dist, 2, 120, 150, 80, 21);
                t += 60000;
            }
            // After time and location come altitude 200+i, speed 5.5, distance, ascent i, heart
            // rate, power, cadence and temperature, the order read prints them in.
            w.add_point(t, loc(i), 200 + i, 5.5f, dist, i, 120 + i, 150 + i, 80 + i, 21);
            if (i == 1) w.add_lap();
            t += 10000;
        }
        // finish_track returns the number of points written.
        assertEquals(5, w.finish_track());
        // Arguments are labels, description, then start and end in seconds, time 40, breaks 60,
        // points, laps, distance, ascent, max speed, pairs for heart rate, power, cadence and
        // temperature, and misc text.
        new TrkReader(f).addInfoLines("Road@Training", "Ride:along the river", 1714558830, 1714558940, 40, 60,
                5, 1, dist, 4.0, 5.5, 122, 124, 152, 154, 82, 84, 21, 21, "Calibrations: 0 ");
        return f;
    }

    /** What a track file gives back through TrkReader: point lines, lap and break marks. */
    static List<String> read(File f) {
        List<String> out = new ArrayList<>();
        new TrkReader(f) {
            public boolean handle_track_begin(int n, String name) { out.add("T " + name); return true; }
            public boolean handle_trackpoint(int i, Location l, double dist, double speed, double asc, int hr, int pwr, int cad, int tmp) {
                // Times are cut to whole seconds; the columns match the arguments of add_point.
                out.add(String.format(Locale.US, "%d %.5f %.5f %.0f %.0f %.1f %.0f %d %d %d %d", l.getTime() / 1000, l.getLongitude(),
                        l.getLatitude(), l.getAltitude(), dist, speed, asc, hr, pwr, cad, tmp));
                return true;
            }
            public void handle_break(int i, long t) { out.add("B " + t / 1000); }
            public void handle_lap(int i) { out.add("L"); }
            public void handle_track_end() { out.add("E"); }
        }.read();
        return out;
    }

    @Test public void trackWrittenPointByPointReadsBack() {
        File f = writeTrack("2024-05-01-10-20-30");
        assertEquals("[T 2024-05-01-10-20-30, 1714558830 6.80000 49.50000 200 0 5.5 0 120 150 80 21, "
                + "1714558840 6.80040 49.50030 201 44 5.5 1 121 151 81 21, L, 1714558850 6.80080 49.50060 202 88 5.5 2 122 152 82 21, "
                + "B 1714558920, 1714558920 6.80120 49.50090 203 133 5.5 3 123 153 83 21, "
                + "1714558930 6.80160 49.50120 204 177 5.5 4 124 154 84 21, E]", read(f).toString());
        TrkReader r = new TrkReader(f);
        r.read();
        // 30 s moving time: 20 s over points 0 to 2 and 10 s from 3 to 4; the 70 s across the
        // break is left out.
        assertEquals(30000, r.getTotalTime());
        assertEquals(177, r.getTotalDistance(), 1);
        assertEquals("Road@Training", r.readLabels());
        assertEquals("Ride:along the river", r.readDescription());
        assertEquals("start=1714558830;end=1714558940;time=40;breaks=60;points=5;laps=1;dist=176.8;ascent=4.0;maxspeed=5.50;"
                + "avghrate=122;maxhrate=124;avgpower=152;maxpower=154;avgcadence=82;maxcadence=84;mintemp=21;maxtemp=21;"
                + "misc=Calibrations: 0 ;", r.readInfoLine());

        // edited in the track list: labels and description change, the points stay
        new TrkReader(f).addInfoLines("Road@Race@Alps", "Race:climb\nsecond line", "ascent=4.0;dist=176.8;");
        assertEquals("Road@Race@Alps", r.readLabels());
        assertEquals("Race:climb\nsecond line", r.readDescription());
        assertEquals("ascent=4.0;dist=176.8;", r.readInfoLine());
        // T, five points, L, B and E make 9 entries, so the points are untouched.
        assertEquals(8, read(f).size() - 1);
        // the info line computed from the points (import, simplify)
        new TrkReader(f).createInfoLine();
        assertEquals("start=1714558830;end=1714558930;time=30;breaks=70;points=5;laps=1;dist=176.8;ascent=4.0;maxspeed=5.50;"
                + "avghrate=122;maxhrate=124;avgpower=152;maxpower=154;avgcadence=82;maxcadence=84;mintemp=21;maxtemp=21;",
                r.readInfoLine());
        assertEquals("Road@Race@Alps", r.readLabels());
    }

    @Test public void gpsFileAsDataServiceWritesReadsBack() throws Exception {
        File f = new File(tmp.getRoot(), "current_track.gps");
        try (FileWriter w = new FileWriter(f)) {
            w.write("2024-05-01-10-20-30\ngps:disabled\n# t lon lat alt acc gps_alt srtm3_alt baro_alt dst spd prs hrt pwr cad tmp\n");
            w.write("#start " + T0 + "\n");
            for (int i = 0; i < 4; i++) {
                // Before point 2: stop at +2 s, start at +9 s, a lap and a calibration, so points
                // 2 and 3 shift 7 s to +9 s and +10 s.
                if (i == 2) w.write("#stop  " + (T0 + 2000) + "\n#start " + (T0 + 9000) + "\n#lap\n#calibration 2.5\n");
                w.write(String.format(Locale.US, "%d %.6f %.6f %.1f %.1f %.1f %.1f %.1f %.2f %.2f %.1f %d %d %.1f %.1f\n",
                        T0 + i * 1000 + (i >= 2 ? 7000 : 0), 6.8 + i * 1e-4, 49.5, 200.0 + i, 4.0, 201.0, -9999.0, 199.5 + i,
                        7.5f * i, 7.5f, 950.2f, 120, 0, 85.5f, 0.0f));
            }
        }
        List<String> out = new ArrayList<>();
        GpsReader r = new GpsReader(f) {
            // The "gps:disabled" line is reported as mode 0, the second field of the first entry.
            public void handle_track_begin(String name, int lines, int mode) { out.add(name + " " + mode); }
            public void handle_track_point(int i, Location l, double gps_alt, double srtm3_alt, double baro_alt,
                                           float dst, float spd, float prs, int hr, int pwr, float cad, float temp) {
                out.add(String.format(Locale.US, "%d %.4f %.0f %.0f %.1f %.2f %.1f %d %.1f", l.getTime() - T0, l.getLongitude(),
                        l.getAltitude(), srtm3_alt, baro_alt, dst, prs, hr, cad));
            }
            public void handle_start(long t) { out.add("start " + (t - T0)); }
            public void handle_stop(long t) { out.add("stop " + (t - T0)); }
            public void handle_lap() { out.add("lap"); }
            public void handle_track_end() { out.add("end"); }
        };
        // The name is readable without a full read.
        assertEquals("2024-05-01-10-20-30", r.readTrackName());
        r.read();
        // The calibration line adds no entry to out.
        assertEquals("[2024-05-01-10-20-30 0, start 0, 0 6.8000 200 -9999 199.5 0.00 950.2 120 85.5, "
                + "1000 6.8001 201 -9999 200.5 7.50 950.2 120 85.5, stop 2000, start 9000, lap, "
                + "9000 6.8002 202 -9999 201.5 15.00 950.2 120 85.5, 10000 6.8003 203 -9999 202.5 22.50 950.2 120 85.5, end]",
                out.toString());
        // Four point lines give length 4; mark and comment lines are not counted.
        assertEquals(4, r.getTrackLength());
    }
}
