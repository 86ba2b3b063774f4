package com.cyratia.gpx;

import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads a .trk file (format in TrkWriter) and calls the handlers for each track, point, break and lap.
 * The header items labels, description and info line can be read without reading the points, and are
 * rewritten in place through a temporary file.
 */
public class TrkReader {

	File file;
	/**
	 * Characters consumed by read so far, counting one for each line break.
	 */
	int file_pos = 0;
	String track_name = null;
	/**
	 * Set by the first point line and never replaced, so in a file of several tracks it and
	 * first_time belong to the first track.
	 */
	Location first_loc = null;
	double total_dist = 0;
	double total_ascent = 0;
	long first_time = 0;
	long last_time = 0;
	/**
	 * Sum of the gaps from the previous record to each break line; subtracted from the elapsed
	 * time in getTotalTime.
	 */
	long break_time = 0;

	public TrkReader(File file) {
		this.file = file;
	}

	// handlers

	public boolean handle_track_begin(int track_number, String name) {
		return true;
	}

	/**
	 * loc carries time, position, altitude, accuracy and speed. Returning false stops reading.
	 */
	public boolean handle_trackpoint(int index, Location loc, double dist, double speed, double ascent,
									 int hr, int power, int cadence, int temp) {
		return true;
	}

	/**
	 * time is the break record's time (ms), the end of the break.
	 */
	public void handle_break(int index, long time) {
	}

	public void handle_lap(int index) {
	}

	public void handle_track_end() {
	}

	public void file_error(String file_name, String message) {
	}

	// reading

	static boolean is_body(String line) {
		return line.length() > 0 && "PBLE".indexOf(line.charAt(0)) != -1;
	}

	static String unescape(String s) {
		return s.replace("\\n", "\n");
	}

	public void read() {
		int tracks = 0, points = 0, laps = 0;
		boolean open = false;
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = in.readLine()) != null) {
				file_pos += line.length() + 1;
				if (line.length() == 0) continue;
				char c = line.charAt(0);
				if (c == 'T') {
					track_name = line.substring(1);
					open = true;
					// A false return stops reading at once, and handle_track_end is then not
					// called.
					if (!handle_track_begin(tracks++, track_name)) return;
				} else if (c == 'P' || c == 'B') {
					String[] v = line.trim().split("\\s+");
					long t = Long.parseLong(v[1]);
					if (c == 'B') {
						if (first_loc != null) {
							// Example: a last record at 10,000 ms and a break line at 70,000 ms
							// add 60,000 ms of break; with the first record at 0 and the last at
							// 100,000 ms, getTotalTime gives 40,000. A break before any point adds
							// nothing.
							break_time += t - last_time;
							last_time = t;
						}
						handle_break(points, t);
						continue;
					}
					if (first_loc == null) first_time = t;
					last_time = t;
					Location loc = new Location("gps");
					loc.setTime(t);
					loc.setLongitude(Double.parseDouble(v[2]));
					loc.setLatitude(Double.parseDouble(v[3]));
					loc.setAltitude(Double.parseDouble(v[4]));
					loc.setAccuracy(Float.parseFloat(v[5]));
					loc.setSpeed(Float.parseFloat(v[6]));
					if (first_loc == null) first_loc = loc;
					// Distance and ascent are cumulative in the file, so the last point line read
					// gives the totals.
					total_dist = Double.parseDouble(v[7]);
					total_ascent = Double.parseDouble(v[8]);
					if (!handle_trackpoint(points++, loc, total_dist, loc.getSpeed(), total_ascent, Integer.parseInt(v[9]),
							Integer.parseInt(v[10]), Integer.parseInt(v[11]), Integer.parseInt(v[12])))
						return;
				} else if (c == 'L') {
					handle_lap(laps++);
				} else if (c == 'E') {
					open = false;
					handle_track_end();
				}
			}
		} catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
			// A malformed line ends reading here; the handlers already called stay called, and the
			// open-track check below still runs.
			file_error(file.getName(), e.toString());
		}
		// A track still being written has no end mark.
		if (open)
			handle_track_end();
	}

	public int number_of_points() {
		// Counts P lines in a separate pass, without changing the totals or calling handlers.
		int n = 0;
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = in.readLine()) != null)
				if (line.startsWith("P")) n++;
		} catch (IOException e) {
			file_error(file.getName(), e.toString());
		}
		return n;
	}

	public int get_file_pos() {
		return file_pos;
	}

	public String getTrackName() {
		return track_name;
	}

	public double getTotalDistance() {
		return total_dist;
	}

	public double getTotalAscent() {
		return total_ascent;
	}

	/**
	 * Moving time in ms: first to last record without the breaks.
	 */
	public long getTotalTime() {
		// The totals are set only by read; before that this gives 0.
		return last_time - first_time - break_time;
	}

	public Location getFirstLocation() {
		return first_loc;
	}

	// header

	ArrayList<String> read_lines(boolean header_only) {
		ArrayList<String> lines = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			String line;
			// With header_only, reading stops at the first body line, so only the first track's
			// header is returned.
			while ((line = in.readLine()) != null && !(header_only && is_body(line)))
				lines.add(line);
		} catch (IOException e) {
			file_error(file.getName(), e.toString());
			// An I/O error returns an empty list, which addInfoLines takes as nothing to rewrite.
			lines.clear();
		}
		return lines;
	}

	String read_header(char key) {
		ArrayList<String> lines = read_lines(true);
		// Index 0 is the T line and is skipped; the first line starting with key wins, and its \n
		// escapes become line breaks.
		for (int i = 1; i < lines.size(); i++)
			if (lines.get(i).length() > 0 && lines.get(i).charAt(0) == key)
				return unescape(lines.get(i).substring(1));
		return null;
	}

	public String readLabels() {
		return read_header('A');
	}

	public String readDescription() {
		return read_header('N');
	}

	public String readInfoLine() {
		return read_header('I');
	}

	/**
	 * Replaces labels ("l1@l2@l3"), description ("name:text") and info line ("key=value;..."); null keeps
	 * an item as it is.
	 */
	public void addInfoLines(String labels, String description, String info) {
		ArrayList<String> lines = read_lines(false);
		// Nothing is written when the file is missing, unreadable or empty.
		if (lines.isEmpty()) return;
		String[] items = { labels, description, info };
		String keys = "ANI";
		int body = 1;
		while (body < lines.size() && !is_body(lines.get(body))) {
			String line = lines.get(body);
			int k = line.length() > 0 ? keys.indexOf(line.charAt(0)) : -1;
			if (k != -1) {
				if (items[k] == null) items[k] = unescape(line.substring(1));
				lines.remove(body);
			} else
				body++;
		}
		for (int k = 2; k >= 0; k--)
			if (items[k] != null)
				lines.add(body, keys.charAt(k) + TrkWriter.escape(items[k]));
		File tmp = new File(file.getPath() + ".tmp");
		try (FileWriter out = new FileWriter(tmp)) {
			for (String line : lines) {
				out.write(line);
				out.write('\n');
			}
		} catch (IOException e) {
			file_error(file.getName(), e.toString());
			return;
		}
		// A failed write returns before the rename, leaving the file as it was.
		tmp.renameTo(file);
	}

	public void addLabels(String labels) {
		addInfoLines(labels, null, null);
	}

	public void addInfoLines(String labels, String description, int start, int end, int time, int breaks,
							 int points, int laps, double dist, double ascent, double max_speed,
							 int avg_hr, int max_hr, int avg_pwr, int max_pwr, int avg_cad, int max_cad,
							 int min_tmp, int max_tmp, String misc) {
		// Locale.US keeps a dot as decimal separator; times are the whole seconds passed in.
		String info = String.format(Locale.US, "start=%d;end=%d;time=%d;breaks=%d;points=%d;laps=%d;dist=%.1f;ascent=%.1f;" +
						"maxspeed=%.2f;avghrate=%d;maxhrate=%d;avgpower=%d;maxpower=%d;avgcadence=%d;maxcadence=%d;" +
						"mintemp=%d;maxtemp=%d;", start, end, time, breaks, points, laps, dist, ascent, max_speed,
				avg_hr, max_hr, avg_pwr, max_pwr, avg_cad, max_cad, min_tmp, max_tmp);
		// misc, when given, is the last key of the line.
		if (misc != null)
			info += "misc=" + misc + ";";
		addInfoLines(labels, description, info);
	}

	/**
	 * Computes the info line from the points: averages of heart rate, power and cadence over values
	 * above 0, temperatures above -100.
	 */
	public void createInfoLine() {
		// Stats reads the same file with its own counters and totals, so this reader's totals are
		// not changed.
		class Stats extends TrkReader {
			int points = 0, laps = 0;
			double max_speed = 0;
			int[] sum = new int[3], num = new int[3], max = new int[3];
			/**
			 * -100 marks no temperature yet; readings of -100 or below are ignored.
			 */
			int min_tmp = -100, max_tmp = -100;

			Stats() {
				super(TrkReader.this.file);
			}

			@Override
			public boolean handle_trackpoint(int index, Location loc, double dist, double speed, double ascent,
											 int hr, int power, int cadence, int temp) {
				points++;
				max_speed = Math.max(max_speed, speed);
				int[] v = { hr, power, cadence };
				for (int i = 0; i < 3; i++)
					if (v[i] > 0) {
						sum[i] += v[i];
						num[i]++;
						max[i] = Math.max(max[i], v[i]);
					}
				if (temp > -100) {
					if (min_tmp == -100 || temp < min_tmp) min_tmp = temp;
					if (max_tmp == -100 || temp > max_tmp) max_tmp = temp;
				}
				return true;
			}

			@Override
			public void handle_lap(int index) {
				laps++;
			}

			@Override
			public void file_error(String file_name, String message) {
				// Forwards read errors to this reader's handler, which a subclass may override.
				TrkReader.this.file_error(file_name, message);
			}

			int avg(int i) {
				// Rounds half up: a sum of 301 over 2 values gives 150.5 + 0.5, truncated to 151.
				return num[i] == 0 ? 0 : (int) ((double) sum[i] / num[i] + 0.5);
			}
		}
		Stats s = new Stats();
		s.read();
		// A file without points gets no info line.
		if (s.first_loc == null) return;
		// Millisecond times become whole seconds; null labels and description keep the existing
		// ones.
		addInfoLines(null, null, (int) (s.first_time / 1000), (int) (s.last_time / 1000), (int) (s.getTotalTime() / 1000),
				(int) (s.break_time / 1000), s.points, s.laps, s.total_dist, s.total_ascent, s.max_speed,
				s.avg(0), s.max[0], s.avg(1), s.max[1], s.avg(2), s.max[2], s.min_tmp, s.max_tmp, null);
	}
}
