package com.cyratia.gpx;

import android.location.Location;

/**
 * One point of a track as TrkWriter.add_point(TrackPoint) writes it: the Location carries time, position,
 * altitude, accuracy and speed; dist and ascent are counted from the track's first point.
 */
public class TrackPoint {

	int type;               // 0 = point, else break
	Location loc;
	double dist;
	double ascent;
	int hr;
	int power;
	int cadence;
	int temp;

	public TrackPoint(int type, Location loc, double dist, double ascent, int hr, int power, int cadence, int temp) {
		this.type = type;
		this.loc = loc;
		this.dist = dist;
		this.ascent = ascent;
		this.hr = hr;
		this.power = power;
		this.cadence = cadence;
		this.temp = temp;
	}

	public Location getLocation() {
		return loc;
	}
}
