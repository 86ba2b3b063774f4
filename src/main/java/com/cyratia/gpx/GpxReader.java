/*
 * Streams a GPX file with a pull parser, turning each trkpt into a Location with elevation, UTC
 * time, heart rate and cadence for point_handler; track_handler follows each closing trk.
 * Namespace prefixes are dropped so extension tags match by local name. The first name outside
 * points, waypoints and routes becomes the track name, and the first point's time feeds
 * generic_track_name, so read must run first for either to be set. A parse or number error is
 * logged and ends reading, keeping the count so far.
 */
package com.cyratia.gpx;

import android.location.Location;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the track points of a GPX file: lat, lon, ele, time, and hr and cad from the Garmin
 * TrackPointExtension (any prefix). point_handler gets each point; returning false stops reading.
 */
public class GpxReader {

	File file;
	/**
	 * Points handed to point_handler in the last read, including one whose handler returned false.
	 */
	int points = 0;
	String name = null;
	long first_time = 0;

	public GpxReader(File file) {
		this.file = file;
	}

	public void write_log(String s) {
	}

	public boolean point_handler(int type, Location loc, int hr, int cad) {
		return true;
	}

	/**
	 * Called at the end of each trk.
	 */
	public void track_handler() {
	}

	public int number_of_points() {
		return points;
	}

	/**
	 * The track's (or file's) name, else the first point's time as yyyy-MM-dd-HH-mm, else the file name.
	 */
	public String generic_track_name() {
		if (name != null) return name;
		if (first_time != 0) return new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US).format(new Date(first_time));
		return file.getName().replace(".gpx", "");
	}

	static long parse_time(String s) {
		// Parses the part up to the seconds as UTC; the ParsePosition then marks where a fraction
		// and offset start. Example: with ".25+02:00" after the seconds, 250 ms are added and 120
		// minutes (7,200,000 ms) subtracted. A trailing Z or no suffix changes nothing.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		ParsePosition pos = new ParsePosition(0);
		Date d = iso.parse(s, pos);
		if (d == null) return 0;
		long t = d.getTime();
		int i = pos.getIndex(), j = i;
		if (i < s.length() && s.charAt(i) == '.') {
			while (++j < s.length() && Character.isDigit(s.charAt(j))) ;
			// The digits after the dot are read as a decimal fraction of a second, so ".5" and
			// ".500" both give 500 ms.
			t += Math.round(Double.parseDouble("0" + s.substring(i, j)) * 1000);
		}
		if (j + 5 < s.length() && (s.charAt(j) == '+' || s.charAt(j) == '-'))  // +hh:mm
			t -= (s.charAt(j) == '+' ? 60000L : -60000L) *
					(Integer.parseInt(s.substring(j + 1, j + 3)) * 60 + Integer.parseInt(s.substring(j + 4, j + 6)));
		return t;
	}

	public void read() {
		points = 0;
		try (InputStream in = new FileInputStream(file)) {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, null);
			Location loc = null;
			boolean in_wpt = false;     // waypoints and routes have names too
			int hr = 0, cad = 0;
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				String tag = p.getName();
				// indexOf gives -1 when there is no colon, so the whole name is kept; "gpxtpx:hr"
				// becomes "hr".
				if (tag != null) tag = tag.substring(tag.indexOf(':') + 1);
				if (e == XmlPullParser.START_TAG) {
					if (tag.equals("trkpt")) {
						loc = new Location("gps");
						loc.setLatitude(Double.parseDouble(p.getAttributeValue(null, "lat")));
						loc.setLongitude(Double.parseDouble(p.getAttributeValue(null, "lon")));
						// Heart rate and cadence are reset for each point, so a point without
						// extensions reports 0 for both.
						hr = cad = 0;
					} else if (tag.equals("wpt") || tag.equals("rte"))
						in_wpt = true;
					else if (tag.equals("name") && loc == null && !in_wpt && name == null)
						name = p.nextText().trim();
					else if (loc != null && tag.equals("ele"))
						loc.setAltitude(Double.parseDouble(p.nextText().trim()));
					else if (loc != null && tag.equals("time"))
						loc.setTime(parse_time(p.nextText().trim()));
					else if (loc != null && tag.equals("hr"))
						hr = Integer.parseInt(p.nextText().trim());
					else if (loc != null && tag.equals("cad"))
						cad = Integer.parseInt(p.nextText().trim());
				} else if (e == XmlPullParser.END_TAG) {
					if (tag.equals("trkpt")) {
						// first_time comes from the first point only, and stays 0 if that point
						// had no time element.
						if (points++ == 0) first_time = loc.getTime();
						boolean go_on = point_handler(0, loc, hr, cad);
						loc = null;
						// Returning here also skips track_handler for the current trk and the rest
						// of the file.
						if (!go_on) return;
					} else if (tag.equals("trk"))
						track_handler();
					else if (tag.equals("wpt") || tag.equals("rte"))
						in_wpt = false;
				}
			}
		} catch (Exception e) {
			write_log("GpxReader: " + e.toString());
		}
	}
}
