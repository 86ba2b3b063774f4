/*
 * Keeps recent locations in a 32-slot ring and exposes smoothed altitude and speed. add writes at
 * count modulo 32 and averages the latest 8 altitudes and 4 speeds, or fewer while the ring fills.
 * add_old instead keeps a first..last window trimmed to about 100 m of path and at most 8 points,
 * and averages over that window. length and total_dist describe only the add_old window; add
 * leaves them unchanged.
 */
package com.cyratia.service;

import android.location.Location;

public class LocationBuffer {

    int sz = 32;
    Location buf[] = new Location[sz];
    int alt_len = 8;
    int spd_len = 4;
    double max_dist = 100;
    int first = 0;
    int last = -1;
    int count = 0;
    /**
     * Stays at DISTANCE_UNDEFINED until the first add or add_old.
     */
    float gps_alt_avg = DISTANCE_UNDEFINED;
    float gps_spd_avg = 0;
    double tdist = 0.0;

    static final float DISTANCE_UNDEFINED = -9999.0f;

    private Location loc(int i) {
        return buf[i % sz];
    }

    public void clear() {
        first = 0;
        last = -1;
        count = 0;
        gps_alt_avg = DISTANCE_UNDEFINED;
        gps_spd_avg = 0;
        tdist = 0;
    }

    public int length() {
        return last - first + 1;
    }

    public double total_dist() {
        return tdist;
    }

    public float getCurrentAltitude() {
        return gps_alt_avg;
    }

    public float getCurrentSpeed() {
        return gps_spd_avg;
    }

    /**
     * Example: after 3 adds, both averages cover 3 samples, and the 33rd add overwrites slot 0.
     */
    public void add(Location loc) {
        buf[count++ % sz] = loc;
        int n = Math.min(alt_len, count);
        double sum = 0;
        for (int i=0; i<n; i++) {
            int ndx = (count-i-1) % sz;
            sum += buf[ndx].getAltitude();
        }
        gps_alt_avg = (float)(sum / n);
        int m = Math.min(spd_len, count);
        sum = 0;
        for (int i=0; i<m; i++) {
            int ndx = (count-i-1) % sz;
            sum += buf[ndx].getSpeed();
        }
        gps_spd_avg = (float)(sum / m);
    }

    /**
     * tdist sums segment lengths backward from the newest point until it reaches max_dist. Points
     * older than that are dropped from the window before averaging.
     */
    public void add_old(Location loc) {
        buf[++last % sz] = loc;
        tdist = 0.0;
        int i = last-1;
        while (i >= first && tdist < max_dist) {
            tdist += loc(i).distanceTo(loc(i+1));
            i--;
        }
        if (i + 1 > first)
            first = i + 1;
        if (length() > alt_len)
            first++;
        double sum = 0;
        double sum_s = 0;
        for (i=first; i<=last; i++) {
            sum += loc(i).getAltitude();
            sum_s += loc(i).getSpeed();
        }
        gps_alt_avg = (float)(sum / length());
        gps_spd_avg = (float)(sum_s / length());
    }
}
