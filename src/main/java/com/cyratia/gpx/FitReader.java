package com.cyratia.gpx;

import android.location.Location;

import com.garmin.fit.Decode;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapMesgListener;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Reads the records of a FIT activity with the FIT SDK. handle_track_begin comes before the first record
 * with its time as "yyyy-MM-dd-HH-mm-ss"; a lap message ends a lap, so handle_lap comes before the first
 * record of the next lap. Values a record lacks are 0.
 */
public class FitReader {

	String path;
	String error = null;
	int records = 0;
	int laps = 0;
	boolean lap_pending = false;
	long first_time = 0;

	public FitReader(String path) {
		this.path = path;
	}

	public void handle_track_begin(int activity, String date) {
	}

	/**
	 * timer: minutes since the first record.
	 */
	public void handle_trackpoint(int record, Location loc, double timer, int hr, int cad) {
	}

	public void handle_lap(int lap) {
	}

	public void handle_track_end() {
	}

	/**
	 * null when the file was read without error.
	 */
	public String get_error() {
		return error;
	}

	static double semi2deg(Integer semi) {
		return semi == null ? 0 : semi * (180.0 / 2147483648.0);
	}

	public void read() {
		try (InputStream in = new FileInputStream(path)) {
			if (!new Decode().checkFileIntegrity(in)) {
				error = "FIT file integrity check failed.";
				return;
			}
		} catch (IOException | FitRuntimeException e) {
			error = e.toString();
			return;
		}
		Decode decode = new Decode();
		MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
		broadcaster.addListener(new RecordMesgListener() {
			public void onMesg(RecordMesg r) {
				if (r.getTimestamp() == null) return;
				long t = r.getTimestamp().getDate().getTime();
				if (records == 0) {
					first_time = t;
					handle_track_begin(0, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(t));
				}
				if (lap_pending) {
					handle_lap(laps - 1);
					lap_pending = false;
				}
				Location loc = new Location("gps");
				loc.setTime(t);
				loc.setLatitude(semi2deg(r.getPositionLat()));
				loc.setLongitude(semi2deg(r.getPositionLong()));
				Float alt = r.getEnhancedAltitude() != null ? r.getEnhancedAltitude() : r.getAltitude();
				if (alt != null) loc.setAltitude(alt);
				Float speed = r.getEnhancedSpeed() != null ? r.getEnhancedSpeed() : r.getSpeed();
				if (speed != null) loc.setSpeed(speed);
				handle_trackpoint(records++, loc, (t - first_time) / 60000.0,
						r.getHeartRate() == null ? 0 : r.getHeartRate(), r.getCadence() == null ? 0 : r.getCadence());
			}
		});
		broadcaster.addListener(new LapMesgListener() {
			public void onMesg(LapMesg lap) {
				laps++;
				lap_pending = true;
			}
		});
		try (InputStream in = new FileInputStream(path)) {
			decode.read(in, broadcaster, broadcaster);
		} catch (IOException | FitRuntimeException e) {
			error = e.toString();
		}
		if (records > 0)
			handle_track_end();
	}
}
