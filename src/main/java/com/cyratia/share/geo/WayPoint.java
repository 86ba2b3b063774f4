/*
 * Holds a named position with its date and time, turns it into an android Location, and saves or
 * loads it as plain text. write and read use the same line order, so a file written here reads
 * back into the same fields, except for rounding.
 */
package com.cyratia.share.geo;

import android.location.Location;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * A named position, stored as a .wpt file of six lines: name, date (yyyy-MM-dd), time (HH:mm:ss),
 * longitude, latitude and altitude.
 */
public class WayPoint {

    String name = "";
    String date = "";
    String time = "";
    double lon, lat, alt;

    public WayPoint() {
    }

    public WayPoint(String name, String date, String time, double lon, double lat, double alt) {
        this.name = name;
        this.date = date;
        this.time = time;
        this.lon = lon;
        this.lat = lat;
        this.alt = alt;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        // Only longitude, latitude and altitude are set; the Location carries no time or accuracy.
        Location loc = new Location("waypoint");
        loc.setLongitude(lon);
        loc.setLatitude(lat);
        loc.setAltitude(alt);
        return loc;
    }

    /**
     * On failure, the fields read before the bad line keep their new values. A short file makes
     * parseDouble get null, which throws a RuntimeException that is caught here.
     */
    public boolean read(File file) {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            name = in.readLine();
            date = in.readLine();
            time = in.readLine();
            lon = Double.parseDouble(in.readLine());
            lat = Double.parseDouble(in.readLine());
            alt = Double.parseDouble(in.readLine());
            return true;
        } catch (IOException | RuntimeException e) {
            Log.v("WayPoint", file.getName() + ": " + e.toString());
            return false;
        }
    }

    public boolean write(File file) {
        try (FileWriter out = new FileWriter(file)) {
            // Locale.US keeps a decimal point that parseDouble reads back; coordinates keep six
            // decimals and altitude one.
            out.write(String.format(Locale.US, "%s\n%s\n%s\n%.6f\n%.6f\n%.1f\n", name, date, time, lon, lat, alt));
            return true;
        } catch (IOException e) {
            Log.v("WayPoint", file.getName() + ": " + e.toString());
            return false;
        }
    }
}
