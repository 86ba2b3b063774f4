/*
 * Moves track files between local storage and two servers. It downloads tracks from sTracks or
 * Strava into the track directory, uploads to sTracks and Strava, deletes tracks on sTracks, and
 * builds the text rows of the track list from file names and their info lines. Network work runs
 * on MyThread workers, and dialog updates from those workers are posted through handler to the UI
 * thread. The field progress is assigned a new dialog in download_dialog, and the upload paths
 * reuse whatever instance it holds. A sTracks upload can chain a Strava upload of the first file,
 * and that Strava upload then carries the finish flag.
 */
package com.cyratia.activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyratia.stracks.R;
import androidx.fragment.app.FragmentActivity;
import com.cyratia.gpx.TrkReader;
import com.cyratia.server.sTracksClient;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.network.LedaSocket;
import com.cyratia.share.system.MyThread;
import java.io.File;
import java.util.ArrayList;

public class TrackListActivity extends FragmentActivity {

	FragmentActivity activity;

	/**
	 * Spinner drawable, used for Strava downloads, which report no byte counts.
	 */
	Drawable progress_spinner;
	/**
	 * Drawable for the horizontal bar used by sTracks transfers and Strava uploads.
	 */
	Drawable progress_drawable;
	/**
	 * Workers post every progress-dialog change through this handler so the views are touched only
	 * on the UI thread.
	 */
	Handler handler;
	sTracksClient stracks_client;

	/**
	 * Compared with the empty string to choose upload labels and options, so it must not be null
	 * when those dialogs open.
	 */
	String strava_access_token;

	ArrayList<File> file_list;

	File track_dir;
	File tmp_dir;
	/**
	 * File name whose row track_line always draws in the short form, with its size instead of trip
	 * details.
	 */
	String current_track;

	String string_ok;
	String string_cancel;
	String string_upload;
	String string_uploaded;
	String string_delete_track;

	/**
	 * The value "Deutsch" selects the German text of the Strava delete notice.
	 */
	String language;

	String stracks_user;   // user name = "" if not connected to server
	String strava_user;

	/**
	 * Multiplier that turns the dialog padding values into pixels.
	 */
	int dip;
	/**
	 * 0 selects metric rows in track_line; any other value selects miles and feet.
	 */
	int unit_system;
	MyProgressDialog progress;
	/**
	 * Switches names to the plain file name without ".trk" and switches downloads to
	 * receive_course.
	 */
	boolean course_mode;

	/**
	 * Returns false when the connection fails; otherwise returns the result of receive_course or
	 * receive_trk, which writes into file.
	 */
	public boolean stracks_download(File file, String name, String format, MyProgressDialog progress) {
		log("stracks_download: file = " + file);
		log("stracts_download: name = " + name);
		log("stracks_download: format = " + format);
		log("");
		LedaSocket leda_socket = new LedaSocket();
		// Without a dialog, a plain socket is used and no progress is reported.
		if (progress == null)
			stracks_client.set_socket(leda_socket);
		else {
			handler.post(new Runnable() {
				public void run() {
					progress.setProgressNumberFormat("%d / %d kb");
					progress.setProgress(0);
				}
			});
			// Socket subclass whose callbacks turn byte counts into kilobytes for the dialog.
			leda_socket = new LedaSocket() {
				// Holds the last posted kilobyte so repeated callbacks within the same kilobyte
				// post nothing, e.g. byte totals 2048 and 2500 both give 2 and only the first is
				// posted.
				int last_kb = 0;
				@Override
				public void progress_init(int maximum) {
					// Integer division drops the partial kilobyte, e.g. 5000 bytes gives a maximum
					// of 4.
					final int nb_kb = maximum/1024;
					log("total bytes: " + maximum);
					handler.post(new Runnable() {
						public void run() {
							progress.setMax(nb_kb);
							progress.setProgress(0);
						}
					});
				}
				@Override
				public void progress(int progress_total, int maximum) {
					final int kb = progress_total/1024;
					if (kb == last_kb) return;
					handler.post(new Runnable() {
						public void run() {
							progress.setProgress(kb);
						}
					});
					last_kb = kb;
				}
			};
			stracks_client.set_socket(leda_socket);
		}
		// A nonzero return from connect means failure, and the client's error text is only logged.
		if (stracks_client.connect() != 0) {
			log(stracks_client.get_error());
			return false;
		}
		if (course_mode)
			return stracks_client.receive_course(file, name);
		return stracks_client.receive_trk(file, name);
	}

	public void server_delete_dialog(final File file, final String dialog_name) {

		String title = string_delete_track;
		// Strava tracks cannot be deleted from here, so only a notice is shown and no confirmation
		// dialog opens.
		if (dialog_name.equals("Strava")) {
			acknowledge(title, (language.equals("Deutsch")) ? "Activities k\u00f6nnen nur auf der Strava Webseite gel\u00f6scht werden." : "Activities can only be delete on Strava web page.");
			return;
		}
		// The formatted name is both the dialog text and the key that delete_track looks up on the
		// server.
		final String message = track_name(file);
		MyDialog dialog = new MyDialog(this, title);
		dialog.setMessage(message);
		dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (dialog_name.equals("Strava")) {
					strava_delete(message);
				} else {
					new MyThread() {
						public void run() {
							// Every failure branch hides the bar again; on success the list
							// refresh that follows is left to deal with it.
							show_progress_bar(true);
							stracks_client.set_socket(new LedaSocket());
							if (stracks_client.connect() != 0) {
								log(stracks_client.get_error());
								acknowledge(string_delete_track, stracks_client.get_error());
								show_progress_bar(false);
							} else if (stracks_client.delete_track(message))
								refresh_track_list(1, false);
							else {
								acknowledge("Track not found", message);
								show_progress_bar(false);
							}
						}
					}.start();
				}
			}
		});
		dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				refresh_track_list(0, false);
			}
		});
		dialog.show();
	}

	/**
	 * In course mode, returns the file name with ".trk" removed. Otherwise the first 16 characters
	 * must read as year-month-day-hour-minute, and a shorter or non-matching name gives "". For
	 * example, "2016-11-08-18-50.trk" gives "2016-11-08 18:50".
	 */
	String track_name(File file) {
		String track_name = file.getName();
		if (course_mode) return track_name.replace(".trk", "");
		if (track_name.length() < 16) return "";
		track_name = track_name.substring(0, 16);
		if (! track_name.matches("\\d\\d\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d")) return "";
		char[] ch_array = track_name.toCharArray(); // e.g. 2016-11-08-18-50
		// Index 10 is the dash between date and hour, and index 13 is the dash between hour and
		// minute.
		ch_array[10] = ' ';
		ch_array[13] = ':';
		return new String(ch_array, 0, 16);
	}

	/**
	 * Builds one list row: the name part, then either the file size or distance, moving time,
	 * ascent and average speed read from the .trk info line.
	 */
	String track_line(File file, boolean details) {
		String track_name = file.getName();
		if (track_name.equals(current_track)) details = false;
		if (course_mode) track_name = track_name.replace(".trk", "");
		// Course names are cut or padded to exactly 16 characters so the columns after them line
		// up.
		if (course_mode)
			track_name = format("%-16s", (track_name.length() > 16) ? track_name.substring(0, 16) : track_name);
		else if (track_name.length() > 16) {
			char[] ch_array = track_name.toCharArray();  // e.g. 2016-11-08-18-50
			ch_array[10] = ' ';
			ch_array[16] = ':';
			ch_array[13] = ':';
			track_name = new String(ch_array, 0, 16);
		}
		// Directories get only their name, with no size or details.
		if (! file.isFile()) return track_name;    // directory

		if (! details) {
			// Below 100 kb the size gets two decimals, otherwise one, e.g. 51200 bytes gives "
			// 50.00 kb".
			float kb = file.length() / 1024f;
			if (kb >= 100)
				track_name += format(" %5.1f kb", kb);
			else
				track_name += format(" %5.2f kb", kb);
			return track_name;
		}
		TrkReader trk_reader = new TrkReader(file) {
			public void file_error(String file_name, String message) {
				log(message);
			}
		};
		String labels = trk_reader.readLabels();
		if (labels != null) {
			labels = labels.replaceAll("@", "/");
		}
		String info_line = trk_reader.readInfoLine();
		double dist   = 0;
		double ascent = 0;
		int time   = 0;
		// The info line holds semicolon-separated key=value items; of these, only dist, ascent and
		// time feed the row below.
		if (info_line != null) {
			String[] items = info_line.split(";");
			long   start  = 0;
			long   end    = 0;
			int breaks = 0;
			float maxspeed = 0;
			float avghrate = 0;
			float maxhrate = 0;
			float avgpower = 0;
			float maxpower = 0;
			float avgcadence = 0;
			float maxcadence = 0;
			float mintemp = 0;
			float maxtemp = 0;
			int points = 0;
			int laps   = 0;
			for (int k = 0; k < items.length; k++) {
				// Turning commas into points lets values written with a decimal comma parse.
				String item = items[k].trim().replace(",", "."); // in case of decimal comma
				// A bad number only logs, leaves that value at 0 and goes on with the next item.
				try {
					if (item.startsWith("start="))    start    = Long.parseLong(item.substring(6));
					if (item.startsWith("end="))      end      = Long.parseLong(item.substring(4));
					if (item.startsWith("dist="))     dist     = Float.parseFloat(item.substring(5));
					if (item.startsWith("ascent="))   ascent   = Float.parseFloat(item.substring(7));
					if (item.startsWith("time="))     time     = Integer.parseInt(item.substring(5));
					if (item.startsWith("breaks="))   breaks   = Integer.parseInt(item.substring(7));
					if (item.startsWith("maxspeed=")) maxspeed = Float.parseFloat(item.substring(9));
					if (item.startsWith("avghrate=")) avghrate = Float.parseFloat(item.substring(9));
					if (item.startsWith("maxhrate=")) maxhrate = Float.parseFloat(item.substring(9));
					if (item.startsWith("avgpower=")) avgpower = Float.parseFloat(item.substring(9));
					if (item.startsWith("maxpower=")) maxpower = Float.parseFloat(item.substring(9));
					if (item.startsWith("avgcadence=")) avgcadence = Float.parseFloat(item.substring(11));
					if (item.startsWith("maxcadence=")) maxcadence = Float.parseFloat(item.substring(11));
					if (item.startsWith("mintemp="))   mintemp  = Float.parseFloat(item.substring(8));
					if (item.startsWith("maxtemp="))   maxtemp  = Float.parseFloat(item.substring(8));
					if (item.startsWith("points="))   points   = Integer.parseInt(item.substring(7));
					if (item.startsWith("laps="))     laps     = Integer.parseInt(item.substring(5));
				} catch (NumberFormatException e) {
					log(e.toString());
				}
			}
		}

		// set information string for the new track
		int hours = time / 3600;
		// Seconds are rounded to the nearest minute, e.g. time 3599 gives 0 h 59 min plus 59 s,
		// which rounds up to 60 minutes and then carries to 1:00.
		int minutes = (time - 3600*hours) / 60;
		// round to minute
		if (time - (hours*3600 + minutes*60) >= 30)
			minutes++;
		if (minutes == 60) {
			hours++;
			minutes = 0;
		}

		// Distance is in meters and time in seconds; a time of 0 makes this Infinity, or NaN when
		// dist is also 0.
		double average_speed = dist / time;   // m/s

		if (unit_system == 0) {   // metric
			// For example, dist 36000 and time 3600 give " 36.0 km", " 1:00 h" and "  36.0 km/h".
			track_name += format(" %5.1f km", dist/1000);
			track_name += format(" %2d:%02d h", hours, minutes);
			track_name += format("  %4.0f m", ascent);
			track_name += format("  %4.1f km/h", average_speed * 3.6f);
		}
		else {
			// 0.621371192 converts kilometers to miles and 3.280839895 converts meters to feet.
			track_name += format(" %5.1f mi", 0.621371192 * dist/1000);
			track_name += format(" %2d:%02d h", hours, minutes);
			track_name += format("  %4.0f ft", 3.280839895 * ascent);
			track_name += format("  %4.1f mph", average_speed * 3.6f * 0.621371192);
		}
		return track_name;
	}

	/**
	 * Runs from dialog click handlers and sets up the shared dialog directly, not through handler,
	 * before handing the upload to a worker. The dialog cannot be cancelled while stracks_upload
	 * runs.
	 */
	public void stracks_upload_progress(final ArrayList<File> list, final boolean strava, final boolean finish) {
		final File[] files = new File[list.size()];
		int cnt = 0;
		for (File file : list)
			files[cnt++] = file;

		String msg;
		// One file shows its formatted name; several show a count, e.g. "3 Tracks".
		if (cnt == 1)
			msg = track_name(files[0]);
		else
			msg = format("%d Tracks", cnt);

		progress.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_HORIZONTAL);
		progress.setTitle("sTracks Upload");
		progress.setMessage(msg);
		progress.setCancelable(false);
		progress.setProgressDrawable(progress_drawable);
		progress.show();

		new MyThread(){
			public void run() {
				stracks_upload(files, "trk", progress);
				// Leaves the finished bar on screen for 2.5 s before closing it.
				sleep(2500);
				dismiss_dialog(progress);
				// The activity is closed here only when no Strava upload follows; otherwise the
				// chained Strava upload closes it.
				if (finish && !strava) {
					sleep(1000);
					finish();
				} else {
					refresh_track_list(1, false);
					// The chained Strava upload takes only the first file of the list, and closes
					// the list if this upload was asked to.
					if (strava)
						strava_upload_progress(files[0], finish);
				}
			}
		}.start();
	}

	public void stracks_upload_progress(File track_file, boolean strava, boolean finish) {
		ArrayList<File> list = new ArrayList<>();

		list.add(track_file);
		stracks_upload_progress(list, strava, finish);
	}

	/**
	 * Stops early unless the Strava login and loading checks pass. The track description is split
	 * at its first colon into a default name and a default description, e.g. "Evening ride:by the
	 * river" gives the name "Evening ride" and the description "by the river".
	 */
	public void strava_upload_dialog(final File file, final boolean finish) {
		if (! strava_login_check(true)) return;
		if (! strava_loading_check("Upload")) return;
		final String track_name = track_name(file);
		String description = new TrkReader(file) {
			public void file_error(String file_name, String message) {
				log(message);
			}
		}.readDescription();

		// split name and description
		String name = track_name;
		if (description != null) {
			int idx = description.indexOf(":");
			if (idx != -1) {
				name = description.substring(0, idx);
				description = description.substring(idx+1);
			}
		}
		MyDialog dialog = new MyDialog(this, "Strava Upload");
		View dialog_view = dialog.addView(R.layout.dialog_strava_upload);
		TextView track_view = dialog_view.findViewById(R.id.track_text);
		track_view.setText(track_name);
		final EditText name_edit = dialog_view.findViewById(R.id.name_edit);
		name_edit.setText(name);
		// Puts the cursor after the prefilled name.
		name_edit.setSelection(name.length());
		name_edit.requestFocus();
		final EditText descr_edit = dialog_view.findViewById(R.id.description_edit);
		descr_edit.setText(description);

		final RadioGroup grp = dialog_view.findViewById(R.id.format_group);
		RadioButton but1 = dialog_view.findViewById(R.id.format_but1);
		dialog.setButtonDrawable(but1);
		but1.setText("  FIT");
		// Fixed ids 1000 and 1001 let the OK handler map the checked button to "fit" or "gpx"; FIT
		// is checked by default.
		but1.setId(1000);

		RadioButton but2 = dialog_view.findViewById(R.id.format_but2);
		dialog.setButtonDrawable(but2);
		but2.setText("  GPX");
		but2.setId(1001);

		grp.check(1000);
		dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String format = (grp.getCheckedRadioButtonId() == 1000) ? "fit" : "gpx";
				String name   = name_edit.getText().toString().trim();
				String descr  = descr_edit.getText().toString().trim();
				strava_upload_progress(file, name, descr, format, finish);
			}
		});
		dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel still closes the activity when the caller asked to finish.
				if (finish) finish();
			}
		});
		dialog.show();
	}

	/**
	 * Used by the chained upload with no dialog. It uses the same colon split as
	 * strava_upload_dialog and always sends FIT.
	 */
	public void strava_upload_progress(File file, boolean finish) {
		String name = track_name(file);
		String description = new TrkReader(file).readDescription();
		if (description != null) {
			int idx = description.indexOf(":");
			if (idx != -1) {
				name = description.substring(0, idx);
				description = description.substring(idx+1);
			}
		}
		strava_upload_progress(file, name, description, "fit", finish);
	}

	/**
	 * Exports the track to strava.fit or strava.gpx in tmp_dir, which later uploads overwrite,
	 * then uploads it and polls its status. An upload id of "0" closes the dialog and stops.
	 */
	public void strava_upload_progress(final File file, final String name, final String description, final String format, final boolean finish) {
		if (! strava_loading_check("Upload")) return;
		if (! file.isFile() || ! file.canRead()) {
			acknowledge("Cannot Open File", file.getName());
			return;
		}

		new MyThread() {
			public void run() {
				final String track = track_name(file);
				final String message = "Creating " + format + "-File";
				handler.post(new Runnable() {
					public void run() {
						progress.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_HORIZONTAL);
						progress.setTitle(track);
						progress.setMessage(message);
						progress.setCancelable(true);
						progress.setProgressDrawable(progress_drawable);
						progress.show();
					}
				});
				File tmp_file;
				if (format.equals("fit")) {
					tmp_file = new File(tmp_dir, "strava.fit");
					export_fit(file, tmp_file, progress, "Strava Upload Status ...");
				} else {
					tmp_file = new File(tmp_dir, "strava.gpx");
					export_gpx(file, tmp_file, progress, "Strava Upload Status ...");
				}
				final String upload_id = strava_upload(tmp_file, format, name, description);
				if (upload_id.equals("0")) {
					dismiss_dialog(progress);
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						progress.setMessage("Strava Upload Status ...");
						progress.setMax(100);
						progress.setProgressNumberFormat("%3d %%");
						progress.setProgress(10);
					}
				});
				// Polls at most ten times, one second apart, and moves the bar 10 percent per
				// poll. A "ready" status jumps to 100 and ends the loop by setting i past 100,
				// e.g. ready on the third poll shows 30, then 100.
				for (int i=10; i<=100; i+=10) {
					final String status = strava_upload_status(upload_id);
					final int k = i;
					handler.post(new Runnable() {
						public void run() {
							progress.setMessage("Strava Upload Status\n" + status);
							progress.setProgress(k);
						}
					});
					if (status.startsWith("Your activity is ready")) {
						handler.post(new Runnable() {
							public void run() {
								progress.setProgress(100);
							}
						});
						sleep(1500);
						i = 101;
					}
					sleep(1000);
				}
				// Refreshes the list with 2 after a Strava upload, where the sTracks path uses 1
				// and downloads use 0.
				refresh_track_list(2, false);
				dismiss_dialog(progress);
				if (finish) {
					sleep(1000);
					finish();
				}
			}
		}.start();
	}

	/**
	 * Offers Strava under id 9000 always, and sTracks under id 9001 only when a sTracks user is
	 * set; Strava is preselected.
	 */
	public void upload_dialog_radio(final File file) {
		// stracks_upload/strava_upload will be done within a separate thread
		final String track = track_name(file);
		MyDialog dialog = new MyDialog(this, string_upload);
		dialog.setMessage(track);
		final RadioGroup grp = new RadioGroup(this);
		RadioButton rad = dialog.newRadioButton();
		// The Strava label names the user only when an access token is present.
		if (strava_access_token.equals(""))
			rad.setText(" Strava");
		else
			rad.setText(" Strava (" + strava_user + ")");
		rad.setId(9000);
		grp.addView(rad);

		if (! stracks_user.equals("")) {
			rad = dialog.newRadioButton();
			if (stracks_user.equals("")) rad.setText(" sTracks");
			else rad.setText(" sTracks (" + stracks_user + ")");
			rad.setId(9001);
			grp.addView(rad);
		}

		grp.check(9000);
		LinearLayout lay = new LinearLayout(this);
		lay.setPadding(dip*8, dip*10, dip*10, dip*10);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.addView(grp);
		dialog.addView(lay);
		dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int id = grp.getCheckedRadioButtonId();
				if (id == 9000)
					strava_upload_dialog(file, false);
				if (id == 9001)
					stracks_upload_progress(file, false, false);
				if (id == 9002) {
					google_fit_dialog(file);
				}
			}
		});
		dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	/**
	 * Shows a sTracks checkbox only when a sTracks user is set, and a Strava checkbox when a token
	 * exists or no sTracks user is set. A strava_track_state of 2 or 3 shows Strava as already
	 * uploaded, unchecked and disabled.
	 */
	public void upload_dialog_cb(final File file, int strava_track_state) {
		// stracks_upload/strava_upload will be done within a separate thread

		final String track = track_name(file);
		MyDialog dialog = new MyDialog(this, string_upload);
		dialog.setMessage(track);
		LinearLayout lay = new LinearLayout(this);
		lay.setPadding(dip*8, dip*10, dip*10, dip*10);
		lay.setOrientation(LinearLayout.VERTICAL);
		final CheckBox check1 = dialog.newCheckBox();
		if (! stracks_user.equals("")) {
			check1.setText(" sTracks (" + stracks_user + ")");
			lay.addView(check1);
		}

		final CheckBox check2 = dialog.newCheckBox();
		if (! strava_access_token.equals("") || stracks_user.equals("")) {
			check2.setText(" Strava (" + strava_user + ")");
			if (strava_track_state == 2 || strava_track_state == 3) {
				check2.setChecked(false);
				check2.setEnabled(false);
				check2.setText(" Strava (" + string_uploaded + ")");
			} else
				check2.setChecked(true);
			lay.addView(check2);
		}
		dialog.addView(lay);
		dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// With sTracks checked, the Strava choice is passed on, so Strava is uploaded
				// after sTracks without showing its dialog; with only Strava checked, the Strava
				// dialog opens.
				if (check1.isChecked())
					stracks_upload_progress(file, check2.isChecked(), false);
				else if (check2.isChecked())
					strava_upload_dialog(file, false);
			}
		});
		dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	/**
	 * Creates the shared progress dialog used afterwards by the upload paths, and downloads each
	 * listed file in turn on a worker. The parameter hides the field of the same name.
	 */
	public void download_dialog(final ArrayList<File> file_list, final String dialog_name) {

		progress = new MyProgressDialog(this);
		if (dialog_name.equals("Strava")) {
			// The dialog is already created at this point, but a failed Strava loading check
			// returns before it is shown.
			if (! strava_loading_check("Download")) return;
			progress.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_SPINNER);
			progress.setProgressDrawable(progress_spinner);
		}
		else {
			progress.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_HORIZONTAL);
			progress.setProgressDrawable(progress_drawable);
		}
		progress.setCancelable(true);
		progress.setTitle(dialog_name + " Download");
		progress.setMessage("Track");
		progress.setProgressNumberFormat("0 / 0 kb");
		progress.show();

		new MyThread() {
			public void run() {
				int num_tracks = file_list.size();
				int track_no   = 0;
				for (int k=0; k<file_list.size(); k++) {
					track_no++;
					File file = file_list.get(k);
					final String name = track_name(file);
					// Each download is saved in the track directory as the listed file's name plus
					// ".trk".
					final String file_name = file.getName() + ".trk";
					File dest_file = new File(track_dir, file_name);
					log("track_receive: file = " + name);
					final int i = track_no;
					handler.post(new Runnable() {
						public void run() {
							String title = name;    // used if single file
							// With several tracks the message carries a counter, e.g. "2/5
							// 2016-11-08 18:50".
							if (num_tracks > 1) title = format("%d/%d   %s", i, num_tracks, name);
							progress.setMessage(title);
							progress.setProgress(0);
						}
					});
					if (dialog_name.equals("sTracks"))
						stracks_download(dest_file, name, "trk", progress);
					else if (dialog_name.equals("Strava"))
						strava_download(name, dest_file);
					// Pauses 2 s after each track, whatever the download returned.
					sleep(2000);
				}
				dismiss_dialog(progress);
				refresh_track_list(0, false);
			}
		}.start();
	}

}
