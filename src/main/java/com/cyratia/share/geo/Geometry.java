package com.cyratia.share.geo;

import android.location.Location;

import java.util.Vector;

/**
 * Distances on the earth's sphere (metres) and track simplification.
 */
public class Geometry {

    private static final double DEGREE_IN_RAD = (2 * Math.PI / 360);

    /**
     * Great-circle distance by the spherical law of cosines (srtm3Matrix.polar_dist).
     */
    public static double polarDistance(double long_A, double lat_A, double long_B, double lat_B) {
        return srtm3Matrix.polar_dist(long_A, lat_A, long_B, lat_B);
    }

    /**
     * Distance from p to the segment a-b, in a plane projection around a.
     */
    public static double distance_to_line(Location a, Location b, Location p) {
        double mx = Math.cos(a.getLatitude() * DEGREE_IN_RAD) * 6371000 * DEGREE_IN_RAD;
        double my = 6371000 * DEGREE_IN_RAD;
        double bx = (b.getLongitude() - a.getLongitude()) * mx, by = (b.getLatitude() - a.getLatitude()) * my;
        double px = (p.getLongitude() - a.getLongitude()) * mx, py = (p.getLatitude() - a.getLatitude()) * my;
        double len2 = bx * bx + by * by;
        double f = (len2 == 0) ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len2));
        return Math.hypot(px - f * bx, py - f * by);
    }

    /**
     * Appends the points of the simplified track to out (eps in metres) and returns their number.
     */
    public static int DouglasPeucker(final Location[] in, Vector<Location> out, double eps) {
        DouglasPeucker dp = new DouglasPeucker(eps) {
            public double distance_to_line(int li, int ri, int mi) {
                return Geometry.distance_to_line(in[li], in[ri], in[mi]);
            }
        };
        int[] result = new int[in.length];
        int n = dp.run(result, in.length);
        synchronized (out) {
            for (int i = 0; i < n; i++)
                out.add(in[result[i]]);
        }
        return n;
    }
}
