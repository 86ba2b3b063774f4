/*
 * Turns an encoded-polyline string into points stored as integer millionths of a degree. decode
 * resets curPos and calls nextValue twice per loop, adding each result to a running latitude and
 * longitude, so each pair after the first is a delta from the previous point.
 */
package com.cyratia.accounts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class Polyline {

    public class Point {

        int lat;
        int lon;

        public Point(int lat, int lon) {
            this.lat = lat;
            this.lon = lon;
        }

        int getLatE6() {
            return lat;
        }

        int getLonE6() {
            return lon;
        }

        double getLat() {
            return lat / 1e6;
        }

        double getLon() {
            return lon / 1e6;
        }

        @Override
        public String toString() {
            // Rounds to five decimals and ends with a newline, so printed lists show one point per
            // line.
            return String.format(Locale.US, "lat=%.5f,lon=%.5f\n", getLat(), getLon());
        }
    }

    String code;
    int curPos;

    public Polyline(String code) {
        this.code = code;
        this.curPos = 0;
    }

    // Reads one signed value in encoded-polyline form: 5-bit chunks offset by 63,
    // continuation flagged by bit 0x20, sign kept in the lowest bit.
    int nextValue() {
        int sum = 0;
        int shift = 0;
        int b;
        do {
            // Reading past the end throws StringIndexOutOfBoundsException, as happens if the
            // string stops in the middle of a value.
            b = code.charAt(curPos) - 63;
            sum |= (b & 0x1f) << shift;
            shift += 5;
            curPos++;
        } while (b >= 0x20);
        int s = sum >> 1;
        // Example: sum 5 gives s 2; the set low bit then makes s equal ~2, which is -3.
        if ((sum & 1) != 0) {
            s = ~s;
        }
        return s;
    }

    public List<Point> decode() {
        List<Point> points = new ArrayList<>();
        int lat = 0;
        curPos = 0;
        int lon = 0;
        while (curPos < code.length()) {
            lat += nextValue();
            lon += nextValue();
            // Values carry five decimals; scaling to millionths turns 3850000 into 38500000.
            Point p = new Point(lat * 10, lon * 10);
            points.add(p);
        }
        return points;
    }
}
