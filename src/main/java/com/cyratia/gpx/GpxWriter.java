/*
 * Writes a GPX file in call order: begin_track opens the file and writes the header, each lap is
 * begin_lap, add_point calls and finish_lap, and finish_track closes the document. If the file
 * cannot be opened, out stays null and every later call writes nothing.
 */
package com.cyratia.gpx;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a GPX 1.1 track: one trkseg per lap, UTC times, heart rate and speed in the Garmin
 * TrackPointExtension and power as &lt;power&gt; (as Strava reads it).
 */
public class GpxWriter {

	File file;
	PrintWriter out = null;
	/**
	 * Times are formatted in UTC with a literal Z; the time zone is set in the constructor.
	 */
	SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

	public GpxWriter(File file) {
		this.file = file;
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	static String xml(String s) {
		// & is replaced first so the & of the entities made by the later replacements is not
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void begin_track(String name) {
		try {
			out = new PrintWriter(new FileWriter(file));
		} catch (IOException e) {
			Log.v("sTracksLog", "GpxWriter: " + e.toString());
			return;
		}
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<gpx version=\"1.1\" creator=\"sTracks\" xmlns=\"http://www.topografix.com/GPX/1/1\"" +
				" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v2\">");
		out.println(" <trk>");
		out.println("  <name>" + xml(name) + "</name>");
	}

	public void begin_lap() {
		if (out != null) out.println("  <trkseg>");
	}

	public void add_point(long time, double lon, double lat, double ele, double speed, int hr, int power) {
		if (out == null) return;
		// Power and heart rate are written only when above 0; speed is always written, with two
		// decimals.
		String ext = (power > 0) ? "<power>" + power + "</power>" : "";
		ext += "<gpxtpx:TrackPointExtension>";
		if (hr > 0) ext += "<gpxtpx:hr>" + hr + "</gpxtpx:hr>";
		ext += String.format(Locale.US, "<gpxtpx:speed>%.2f</gpxtpx:speed></gpxtpx:TrackPointExtension>", speed);
		// Locale.US keeps a dot as decimal separator; lat and lon get six decimals, elevation one.
		out.println(String.format(Locale.US, "   <trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%.1f</ele><time>%s</time>" +
				"<extensions>%s</extensions></trkpt>", lat, lon, ele, iso.format(new Date(time)), ext));
	}

	public void finish_lap() {
		if (out != null) out.println("  </trkseg>");
	}

	public void finish_track() {
		if (out == null) return;
		out.println(" </trk>");
		out.println("</gpx>");
		out.close();
		// Clearing out makes any later call, including a second finish_track, do nothing.
		out = null;
	}
}
