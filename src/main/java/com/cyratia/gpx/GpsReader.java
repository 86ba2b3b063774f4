package com.cyratia.gpx;

import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the .gps file that DataService records: line 1 the track name, line 2 "gps:enabled" or
 * "gps:disabled", then one point a line ("t lon lat alt acc gps_alt srtm3_alt baro_alt dst spd prs hrt pwr
 * cad tmp") between the markers "#start t", "#stop  t", "#lap", "#calibration d" and "#resuming".
 */
public class GpsReader {

	File file;
	String track_name = null;
	int track_length = 0;

	public GpsReader(File file) {
		this.file = file;
	}

	public void writeLog(String s) {
	}

	/**
	 * num_lines: the file's line count; gps_mode: 1 = gps:enabled, 0 = gps:disabled (indoor).
	 */
	public void handle_track_begin(String name, int num_lines, int gps_mode) {
	}

	/**
	 * loc carries time, position, altitude (the recorded one), accuracy and speed.
	 */
	public void handle_track_point(int index, Location loc, double gps_alt, double srtm3_alt, double baro_alt,
								   float dst, float spd, float prs, int hr, int power, float cadence, float temp) {
	}

	public void handle_start(long t) {
	}

	public void handle_stop(long t) {
	}

	public void handle_lap() {
	}

	public void handle_track_end() {
	}

	public String readTrackName() {
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			track_name = in.readLine();
		} catch (IOException e) {
			writeLog("GpsReader: " + e.toString());
		}
		return track_name;
	}

	public String getTrackName() {
		return track_name;
	}

	/**
	 * Number of points read.
	 */
	public int getTrackLength() {
		return track_length;
	}

	public void read() {
		track_length = 0;
		int num_lines = 0;
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			while (in.readLine() != null) num_lines++;
		} catch (IOException e) {
			writeLog("GpsReader: " + e.toString());
			return;
		}
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			track_name = in.readLine();
			String mode = in.readLine();
			handle_track_begin(track_name, num_lines, "gps:disabled".equals(mode) ? 0 : 1);
			String line;
			while ((line = in.readLine()) != null) {
				String[] v = line.trim().split("\\s+");
				try {
					if (v[0].equals("#start"))
						handle_start(Long.parseLong(v[1]));
					else if (v[0].equals("#stop"))
						handle_stop(Long.parseLong(v[1]));
					else if (v[0].equals("#lap"))
						handle_lap();
					else if (v.length == 15 && !v[0].startsWith("#")) {
						Location loc = new Location("gps");
						loc.setTime(Long.parseLong(v[0]));
						loc.setLongitude(Double.parseDouble(v[1]));
						loc.setLatitude(Double.parseDouble(v[2]));
						loc.setAltitude(Double.parseDouble(v[3]));
						loc.setAccuracy(Float.parseFloat(v[4]));
						loc.setSpeed(Float.parseFloat(v[9]));
						handle_track_point(track_length++, loc, Double.parseDouble(v[5]), Double.parseDouble(v[6]),
								Double.parseDouble(v[7]), Float.parseFloat(v[8]), Float.parseFloat(v[9]),
								Float.parseFloat(v[10]), Integer.parseInt(v[11]), Integer.parseInt(v[12]),
								Float.parseFloat(v[13]), Float.parseFloat(v[14]));
					}
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					writeLog("GpsReader: " + e.toString() + " in: " + line);
				}
			}
		} catch (IOException e) {
			writeLog("GpsReader: " + e.toString());
		}
		handle_track_end();
	}
}
