/*
 * Stands in for Google Fit's session store and its sign-in (the Play services Fitness sessions and
 * history clients behind a Google account), which no registry serves and which need Play services on
 * the device. The device's one account is always signed in; the sessions are kept in the app's files
 * folder, one line each: id;name;activity;start ms;end ms;distance m;speed m/s.
 */
package com.cyratia.stubs.fit;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FitSessionStore {

	public static final String ACCOUNT = "fit.user@mail.example";

	public static class Session {
		public String id, name, activity;
		public long start, end;
		public float distance, speed;
	}

	File file;

	public FitSessionStore(Context context) {
		file = new File(context.getFilesDir(), "google_fit_sessions.txt");
	}

	/** The signed-in account. */
	public String signIn() {
		return ACCOUNT;
	}

	List<Session> all() {
		List<Session> list = new ArrayList<>();
		if (!file.exists()) return list;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] f = line.split(";");
				if (f.length < 7) continue;
				Session s = new Session();
				s.id = f[0];
				s.name = f[1];
				s.activity = f[2];
				s.start = Long.parseLong(f[3]);
				s.end = Long.parseLong(f[4]);
				s.distance = Float.parseFloat(f[5]);
				s.speed = Float.parseFloat(f[6]);
				list.add(s);
			}
		} catch (IOException | NumberFormatException e) {
		}
		return list;
	}

	boolean write(List<Session> list) {
		StringBuilder sb = new StringBuilder();
		for (Session s : list)
			sb.append(String.format(Locale.US, "%s;%s;%s;%d;%d;%.1f;%.3f\n", s.id, s.name.replace(";", ","),
				s.activity, s.start, s.end, s.distance, s.speed));
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The sessions that overlap start..end (ms). */
	public List<Session> read(long start, long end) {
		List<Session> list = new ArrayList<>();
		for (Session s : all())
			if (s.start < end && s.end > start) list.add(s);
		return list;
	}

	public boolean insert(Session session) {
		List<Session> list = all();
		list.add(session);
		return write(list);
	}

	/** Deletes the session with this id in start..end; false if there is none. */
	public boolean delete(String id, long start, long end) {
		List<Session> list = all();
		boolean found = false;
		for (Iterator<Session> it = list.iterator(); it.hasNext(); ) {
			Session s = it.next();
			if (s.id.equals(id) && s.start >= start && s.end <= end) {
				it.remove();
				found = true;
			}
		}
		return found && write(list);
	}
}
