package com.cyratia.gpx;

import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Writes a .trk file, the app's own track format (read by TrkReader). Line by line, Locale.US:
 * <pre>
 * T&lt;name&gt;
 * V1 &lt;device&gt;                  format version and device ("-" if none)
 * A&lt;label1@label2@label3&gt;     labels           (optional; TrkReader rewrites A, N and I in place)
 * N&lt;name:description&gt;         description      (optional)
 * I&lt;key=value;...&gt;            info line        (optional)
 * P t lon lat alt acc spd dist asc hr pwr cad tmp     point: t in ms, spd in m/s, dist and asc in m from the start
 * B t lon lat alt acc spd dist asc hr pwr cad tmp     break, t = end of the break
 * L                                                   lap
 * E                                                   end of track
 * </pre>
 * Every line is flushed, so a killed activity leaves a readable file. A null file makes a writer that
 * writes nothing.
 */
public class TrkWriter {

	File file;
	FileWriter out = null;
	int points = 0;

	private void log(String message) {
		Log.v("sTracksLog", message);
	}

	static String escape(String s) {
		return s.replace("\n", "\\n");
	}

	public TrkWriter(File file) {
		this.file = file;
	}

	public File get_file() {
		return file;
	}

	public int num_points() {
		return points;
	}

	void write(String line) {
		if (out == null) return;
		try {
			out.write(line);
			out.write('\n');
			out.flush();
		} catch (IOException e) {
			log("TrkWriter: " + e.toString());
		}
	}

	public void begin_track(String name, String device) {
		begin_track(name, device, null);
	}

	public void begin_track(String name, String device, String info) {
		points = 0;
		if (file == null) return;
		try {
			out = new FileWriter(file);
		} catch (IOException e) {
			log("TrkWriter: " + e.toString());
		}
		write("T" + name);
		write("V1 " + ((device == null || device.equals("")) ? "-" : device));
		if (info != null)
			write("I" + escape(info));
	}

	public void add_point(int type, long time, double lon, double lat, double alt, double acc, double speed,
						  double dist, double ascent, int hr, int power, int cadence, int temp) {
		if (type == 0)
			points++;
		write(String.format(Locale.US, "%c %d %.6f %.6f %.1f %.1f %.2f %.2f %.1f %d %d %d %d", type == 0 ? 'P' : 'B',
				time, lon, lat, alt, acc, speed, dist, ascent, hr, power, cadence, temp));
	}

	public void add_point(long time, Location loc, double altitude, double speed, double dist, double ascent,
						  int hr, int power, int cadence, int temp) {
		add_point(0, time, loc.getLongitude(), loc.getLatitude(), altitude, loc.getAccuracy(), speed, dist, ascent,
				hr, power, cadence, temp);
	}

	public void add_point(TrackPoint p) {
		Location loc = p.loc;
		add_point(p.type, loc.getTime(), loc.getLongitude(), loc.getLatitude(), loc.getAltitude(), loc.getAccuracy(),
				loc.getSpeed(), p.dist, p.ascent, p.hr, p.power, p.cadence, p.temp);
	}

	public void add_break(long time, Location loc, double altitude, double speed, double dist, double ascent,
						  int hr, int power, int cadence, int temp) {
		add_point(1, time, loc.getLongitude(), loc.getLatitude(), altitude, loc.getAccuracy(), speed, dist, ascent,
				hr, power, cadence, temp);
	}

	public void add_lap() {
		write("L");
	}

	/**
	 * Writes the end mark and closes the file. Returns the number of points written.
	 */
	public int finish_track() {
		write("E");
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				log("TrkWriter: " + e.toString());
			}
			out = null;
		}
		return points;
	}
}
