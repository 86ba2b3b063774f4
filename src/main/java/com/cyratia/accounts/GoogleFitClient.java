package com.cyratia.accounts;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.stubs.fit.FitSessionStore;

/**
 * Writes bike rides to Google Fit as sessions. connect runs its task once the account is signed in;
 * a sign-in that needs the user comes back through onActivityResult with request code 9100, and
 * connectAfterResolution then runs the task that waited. A session that overlaps one already stored
 * is a duplicate: duplicate_handler decides, and without it the user is told.
 */
public class GoogleFitClient {

	FragmentActivity activity;
	FitSessionStore store;
	String account = null;
	Runnable pending = null;

	public GoogleFitClient(FragmentActivity activity) {
		this.activity = activity;
		store = new FitSessionStore(activity);
	}

	public void toast(String s) {
	}

	public void ack(String title, String message) {
	}

	public void write_log(String s) {
	}

	public boolean duplicate_handler(String id, long start, long end) {
		return false;
	}

	/** Signs in if that needs no user; says nothing either way. */
	public void connectSilent() {
		account = store.signIn();
		write_log("Google Fit: account = " + account);
	}

	public void connect(Runnable onConnected) {
		pending = onConnected;
		if (account == null) account = store.signIn();
		if (account == null) {
			write_log("Google Fit: sign-in needed");
			return;
		}
		pending = null;
		onConnected.run();
	}

	public void connectAfterResolution() {
		if (pending != null) connect(pending);
	}

	public void insertBikingSession(String name, long start, long end, float dist, float speed) {
		for (FitSessionStore.Session s : store.read(start, end)) {
			if (!s.activity.equals("biking")) continue;
			write_log("Google Fit: duplicate of " + s.id);
			if (!duplicate_handler(s.id, s.start, s.end)) ack("Google Fit", "Duplicate Activity: " + s.name);
			return;
		}
		FitSessionStore.Session s = new FitSessionStore.Session();
		s.id = "stracks-" + start;
		s.name = name;
		s.activity = "biking";
		s.start = start;
		s.end = end;
		s.distance = dist;
		s.speed = speed;
		if (store.insert(s))
			ack("Google Fit", "Session inserted:\n" + name);
		else
			ack("Google Fit", "Session not inserted:\n" + name);
	}

	public void deleteSession(String id, long start, long end) {
		if (store.delete(id, start, end))
			toast("Google Fit: session deleted");
		else
			toast("Google Fit: session " + id + " not found");
	}
}
