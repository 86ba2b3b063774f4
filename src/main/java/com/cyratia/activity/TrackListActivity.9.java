/*
 * Lists track files from a local tracks folder, a server folder, a Strava folder and a trash
 * folder, colours each row by sync status, and opens dialogs to inspect one track or to pick
 * tracks to upload or download. track_data_dialog takes a local file, or first downloads a server
 * track into tmp_dir on a background thread. It then parses the track's label, description and
 * info lines into a monospaced report and hands every view update to the UI thread through
 * handler. sync_dialog sorts file_list into per-service candidate lists using track_status, and
 * sync_tracks_dialog lets the user tick files and sends them to the upload or download routines
 * chosen by current_dir. file_list, name_list and track_status are read by the same position, and
 * current_dir is compared by reference with the folder fields.
 */
package com.cyratia.activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyratia.stracks.R;
import androidx.fragment.app.FragmentActivity;
import com.cyratia.gpx.TrkReader;
import com.cyratia.share.compat.HtmlCompat;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.system.MyThread;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackListActivity extends FragmentActivity {
	/**
	 * An empty string counts as "no Strava account": sync_dialog leaves Strava out and clears its
	 * candidate list.
	 */
	String strava_access_token;
	/**
	 * An empty string counts as "no sTracks account" in sync_dialog.
	 */
	String stracks_user;
	String string_ok;
	String string_nothing_to_do;

	Context 		context;
	FragmentActivity activity;

	Drawable		progress_spinner;
	
	Handler 		handler;
	
	File 			server_dir;
	File 			strava_dir;
	File 			track_dir;
	File 			tmp_dir;
	File			trash_dir;
	
	/**
	 * A file in track_dir whose name equals this is the recording in progress; it cannot be opened
	 * in track_data_dialog and gets its own list colour.
	 */
	String          current_track;
	/**
	 * Compared with == against server_dir, strava_dir, track_dir and trash_dir, so it must hold
	 * one of those same File objects, not an equal copy.
	 */
	File 			current_dir;
	ArrayList<File>			file_list;
	ArrayList<String>		name_list;
	/**
	 * Read by list position. In the local folder, 1 keeps a track off the sTracks candidates, 2
	 * keeps it off Strava, and 3 keeps it off both. Values 0 to 5 choose the row colour.
	 */
	int[]			track_status;
	
	/**
	 * Used as pixel sizes by the adapter; the shorter of the two sets the list text size.
	 */
	int     		display_width;
	int     		display_height;
	String			string_cancel, string_edit, string_continue;
	String			string_download, string_upload;
	String			string_active_recording, string_data_loading;

	int	tracks_clr;
	int	server_clr;
	int	strava_clr;
	int	trash_clr;

	int tracks_synced_clr1; 
	int tracks_synced_clr2;
	int	tracks_synced_clr3;
	int server_synced_clr; 
	int strava_synced_clr; 
	
	int	tracks_cur_clr;
	int	tracks_new_clr;
	
	/**
	 * Pass track as null to view the server entry server_track instead; it is then downloaded to a
	 * temporary file before the report is built.
	 */
	public void track_data_dialog(File track, String server_track) {
		final boolean download = track == null;
		
		final File    file;
		final boolean current;
		if (download) {
			// Colons and spaces become hyphens, so "Ride 12:30" is stored as
			// tmp_dir/Ride-12-30.trk.
			String name = server_track.replaceAll(":", "-").replaceAll(" ", "-"); 
			file = new File(tmp_dir, name + ".trk");
			current = false;
		}
		else {
			file = track;
			current = file.getName().equals(current_track);
		}
		
		final String title = track_name(file);
		if (current) {
			acknowledge(title, string_active_recording);
			return;
		}
			
		new TrkReader(file) {
			public double tdist = 0;
			@Override
			public boolean handle_trackpoint
				(int index, Location loc, double dist,
				double speed, double ascent, int hr, int power, int cadence, int temp) {
				this.tdist = dist;
				return true;
			}
			@Override
			public void handle_track_end() {
			}
	 	}.read();
		
		final MyDialog dialog = new MyDialog(this, title);
		// The buttons dismiss the dialog themselves, which lets the Download button return early
		// and leave it open.
		dialog.setAutoDismiss(false);

		final View layout = dialog.addView(R.layout.dialog_track_data);
		
		final ScrollView scrollview = (ScrollView)layout.findViewById(R.id.scrollview1);
		final TextView   textview   = (TextView)  layout.findViewById(R.id.textview1);
		
		textview.setTypeface(Typeface.MONOSPACE);
		textview.setTextSize(17);
			 
		final MyProgressDialog spinner = new MyProgressDialog(this);
		spinner.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_SPINNER);
		spinner.setProgressDrawable(progress_spinner);
		spinner.setMessage(HtmlCompat.fromHtml("<big>" + string_data_loading + "</big>"));
		
 		// Downloading and parsing happen off the UI thread; views are changed through
 		// handler.post.
 		new MyThread() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						spinner.show(); 
					}
				});
				
				textview.setText("");		// clear the dialog

 				
				// Load file from server:
				if (download) {
					boolean ok;
					if (current_dir == strava_dir) {
						String strava_id = strava_track_id(server_track);
						spinner.setMessage(HtmlCompat.fromHtml("<big><b>Lade Daten</b><br>id = " + strava_id + "</big>"));
						ok = strava_download(server_track, file);
					}
					else {
						ok = stracks_download(file, server_track, "trk", null);
					}
					// On a failed download the message stays visible for two seconds, then both
					// the spinner and the dialog are closed and nothing is parsed.
					if (!ok) {
						handler.post(new Runnable() {
							public void run() {
								textview.setText("Download failed.");
							}
						});
						handler.postDelayed(new Runnable() {
							public void run() {
								dismiss_dialog(spinner);
								dialog.dismiss();
							}
				 		}, 2000);
						return;
					}
				}				
				
				TrkReader trk_reader = new TrkReader(file) {
					public void file_error(String file_name, String message) {
						TrackListActivity.this.log(message);
					}			
				};
				
				// The labels string holds up to three '@'-separated parts; further parts are
				// ignored. Missing labels stay null and print as "null".
				String []label = new String[3];
				String  text = trk_reader.readLabels();
				if (text != null) {
					int i = 0;
					// For "road@fast" the loop sets label[0]="road" and label[1]="fast" and stops
					// when the text is empty, so label[2] stays null.
					while (!text.equals("") && i < label.length) {
						int p = text.indexOf("@");
						if (p == -1) {
							label[i] = text;
							text = "";
						}
						else {
							label[i] = text.substring(0, p);
							text = text.substring(p + 1);
						}
						i++;
					}
				}
				
				text = trk_reader.readDescription();
				String info = trk_reader.readInfoLine();

				long    tstart   = 0;
				long    tend     = 0;
				int     ttime    = 0;
				int     ttbreak  = 0;
				int     tpnts    = 0;
				int     tlaps    = 0;
				double  tdist    = 0;
				double  tascn    = 0;
				double  tspeed   = 0;
				double  tspeedMax= 0;
				float   havghr   = 0;
				float   hmaxhr   = 0;
				float   avgpower = 0;
				float   maxpower = 0;
				float   avgcadence = 0;
				float   maxcadence = 0;
				float   mintemp = 0;
				float   maxtemp = 0;
				String  tmisc    = null;
				String  ttname = title;				
				SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat f2 = new SimpleDateFormat("HH:mm:ss");		
				
				if (info != null) {
					// The info line is a list of key=value pairs split on ';'. Commas become dots
					// so decimal commas parse: "dist=12,5" gives 12.5.
					String[] param = info.split(";");
					for (int i=0; i<param.length; i++) {
						String p = param[i].trim().replace(",", ".");
						// A malformed value is logged and its field keeps its default, while the
						// other pairs are still read.
						try {
							// start and end are seconds, which is why the report multiplies them
							// by 1000 before building Date objects.
							if (p.startsWith("start="))    tstart = Long.parseLong(p.substring(6));
							if (p.startsWith("end="))      tend = Long.parseLong(p.substring(4)); 
							if (p.startsWith("dist="))     tdist  = Float.parseFloat(p.substring(5));
							if (p.startsWith("ascent="))   tascn  = Float.parseFloat(p.substring(7));
							if (p.startsWith("time="))     ttime  = Integer.parseInt(p.substring(5));
							if (p.startsWith("breaks="))   ttbreak= Integer.parseInt(p.substring(7));
							if (p.startsWith("maxspeed=")) tspeedMax = Float.parseFloat(p.substring(9));
							if (p.startsWith("avghrate=")) havghr= Float.parseFloat(p.substring(9));
							if (p.startsWith("maxhrate=")) hmaxhr= Float.parseFloat(p.substring(9));
							if (p.startsWith("avgpower="))  avgpower = Float.parseFloat(p.substring(9));
							if (p.startsWith("maxpower="))  maxpower = Float.parseFloat(p.substring(9));
							if (p.startsWith("avgcadence="))  avgcadence = Float.parseFloat(p.substring(11));
							if (p.startsWith("maxcadence="))  maxcadence = Float.parseFloat(p.substring(11));
							if (p.startsWith("mintemp="))  mintemp = Float.parseFloat(p.substring(8));
							if (p.startsWith("maxtemp="))  maxtemp = Float.parseFloat(p.substring(8));
							if (p.startsWith("points="))   tpnts  = Integer.parseInt(p.substring(7));
							if (p.startsWith("laps="))     tlaps  = Integer.parseInt(p.substring(5));
							if (p.startsWith("misc="))     tmisc  = p.substring(5);
						}
						catch (NumberFormatException e) {
							log(e.toString());
						}
					}
				}
				
				// A missing or zero lap count is reported as one lap.
				if (tlaps == 0) {
					tlaps = 1;
				}
				
				// dist is in metres and time in seconds, so this is m/s. 36000 m in 3600 s gives
				// 10 m/s, shown below as 36.0 km/h. A zero time gives 0 rather than a division by
				// zero.
				tspeed = ttime > 0 ? tdist / ttime : 0;
				
				if (text != null) {
					// A description of the form "name:rest" is split at the first colon into a
					// name and a text. Without a colon the name stays the file's title.
					int p = text.indexOf(":");
					if (p != -1) {
						ttname = text.substring(0, p);
						text = text.substring(p + 1);
					}				
				}
								
				String msg = "";
				msg += "Name:     " + ttname + "\n";
				msg += "Text:     " + text + "\n";
				msg += "Label1:   " + label[0] + "\n";
				msg += "Label2:   " + label[1] + "\n";
				msg += "Label3:   " + label[2] + "\n";
				// Both formatters use the device's default time zone. A missing start or end stays
				// 0 and prints as the epoch.
				msg += "Datum:    " + f1.format(new Date(tstart * 1000)) + "\n";
				msg += "Start:    " + f2.format(new Date(tstart * 1000)) + "\n";
				msg += "Ende:     " + f2.format(new Date(tend * 1000)) + "\n";
				int    h, m, s;
				// For ttime 3725: h = 1, m = (3725-3600)/60 = 2, s = 125-120 = 5, giving
				// "01:02:05".
				h = ttime / 3600;				
				m = (ttime - h * 3600) / 60; 
				s = (ttime - h * 3600 - m * 60);
				msg += "Zeit:     " + format("%02d:%02d:%02d", h, m, s) + "\n";				
				h = ttbreak / 3600;					
				m = (ttbreak - h * 3600) / 60; 											
				s = (ttbreak - h * 3600 - m * 60);					
				msg += "Pausen:   " + format("%02d:%02d:%02d", h, m, s) + "\n";		
				msg += "Distanz:  " + format("%.2f km", tdist / 1000) + "\n";				
				msg += "Aufstieg: " + format("%.0f m", tascn) + "\n";	
				msg += "Avg-Spd:  " + format("%5.1f km/h", 3.6*tspeed) + "\n"; 			
				msg += "Max-Spd:  " + format("%5.1f km/h", 3.6*tspeedMax) + "\n"; 			
				msg += "Avg-Hrt:  " + format("%3.0f bpm", havghr) + "\n"; 
				msg += "Max-Hrt:  " + format("%3.0f bpm", hmaxhr) + "\n";
				msg += "Avg-Pwr:  " + format("%3.0f Watt", avgpower) + "\n";
				msg += "Max-Pwr:  " + format("%3.0f Watt", maxpower) + "\n";
				msg += "Avg-Cad:  " + format("%3.0f rpm", avgcadence) + "\n";
				msg += "Max-Cad:  " + format("%3.0f rpm", maxcadence) + "\n";
				msg += "Min-Tmp: " + format("%4.1f deg", mintemp) + "\n";
				msg += "Max-Tmp: " + format("%4.1f deg", maxtemp) + "\n";
				msg += "Laps:     " + format("%d", tlaps) + "\n";
				msg += "Punkte:   " + format("%d", tpnts) + "\n";				
				msg += "\n";

				if (tmisc != null) {
					msg += tmisc + "\n";
				}
				
				final String info_text = msg.substring(0, msg.length());

				handler.post(new Runnable() {
					public void run() {
		 				textview.setText(info_text);
					}
	 			});
				
				// Keeps the spinner up for 1.5 s after the report has been posted.
				sleep(1500);
				dismiss_dialog(spinner);
			}
		}.start();
												
		if (!current) {
			if (download)
				dialog.setNegativeButton(string_download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int which) {
						// While the text is still empty the report has not been posted yet, so the
						// click is ignored and the dialog stays open.
						if (textview.getText().toString().equals(""))
							return;
						// Downloading means moving the temporary file into track_dir; the list is
						// then rebuilt.
						move_file_to_dir(file, track_dir);
						refresh_track_list(0, false); 
						dialog.dismiss();
					}
   				});
			else
				dialog.setNegativeButton(string_edit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int which) {
						track_edit_dialog(file, null);
						dialog.dismiss();
					}
   				});
		}
		
		// OK and cancel both delete the temporary download, so a server track is kept only through
		// the Download button.
		dialog.setPositiveButton(string_ok,  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				if (download)
					file.delete();
				dialog.dismiss();
			}
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface cdi) {
				if (download)
					file.delete();
				dialog.dismiss();
			}
		});
		
		dialog.show_fullscreen();		
	}

	/**
	 * target ("sTracks" or "Strava") only matters when current_dir is track_dir; for the server
	 * folders the direction and service come from current_dir.
	 */
	public void sync_tracks_dialog(final ArrayList<File> sync_files, final String target) {
		final int count;
		
		String dialog_title;
		if (current_dir == track_dir) dialog_title = target + " Upload";
		else dialog_title = "Sync";
		// These later checks override the first choice of title for the two server folders.
		if (current_dir == server_dir) dialog_title = "sTracks Download"; 	
		if (current_dir == strava_dir) dialog_title = "Strava Download"; 	
		
		final MyDialog dialog = new MyDialog(this, dialog_title);
		dialog.setTitle(dialog_title);
		
		count = sync_files.size();
		// With nothing to sync, only a message and a continue button are shown.
		if (count == 0) {
			dialog.setMessage(string_nothing_to_do);
			dialog.setPositiveButton(string_continue, null);
			dialog.show();
			return;
		}
		
		final CheckBox[] cb = new CheckBox[count];
		LinearLayout vl = new LinearLayout(this);
		vl.setOrientation(LinearLayout.VERTICAL);
		
		for (int i=0; i<count; i++) {
			File file = sync_files.get(i);
			cb[i] = dialog.newCheckBox();
			cb[i].setText("  " + track_name(file));
			// Only the first track starts ticked.
			cb[i].setChecked(i == 0);
			vl.addView(cb[i]);			
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)cb[i].getLayoutParams();
			// Margins are given in dp and converted, so spacing looks the same at any screen
			// density.
			p.topMargin  = DipToPixels(2);
			p.leftMargin = DipToPixels(10);			
		}							
		
		dialog.addView(vl);

		dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				int count = sync_files.size();
				final ArrayList<File> selected_files = new ArrayList<File>();
				
				// cb[i] belongs to sync_files.get(i), so the selection keeps the list order.
				for (int i=0; i<count; i++) {
					if (cb[i].isChecked()) {
						selected_files.add(sync_files.get(i));
					}
				}

				count = selected_files.size();									
				if (count == 0) return;
				
				if (current_dir == track_dir) {
					if (target.equals("sTracks"))
						stracks_upload_progress(selected_files, false, false);
					if (target.equals("Strava")) {
						// Strava receives only the first ticked file, uploaded as "fit".
						File file = selected_files.get(0);
						String name = track_name(file);
						strava_upload_progress(file, name, "", "fit", false);
					}				
				}
				// From the server folders the ticked files go to download_dialog along with the
				// service name.
				if (current_dir == server_dir) {
					download_dialog(selected_files, "sTracks");					
				}
				if (current_dir == strava_dir) {
					download_dialog(selected_files, "Strava");					
				}
			}
		});

		dialog.setNegativeButton(string_cancel, null);
		dialog.show();			
	}	
	
	/**
	 * Returns without showing anything when neither service is configured.
	 */
	public void sync_dialog() {
		int active_cnt = 0;
		if (!stracks_user.equals("")) active_cnt++;
		if (!strava_access_token.equals("")) active_cnt++;		
		if (active_cnt == 0) {
			return;
		}
		final ArrayList<File> stracks_files = new ArrayList<File>();
		final ArrayList<File> strava_files  = new ArrayList<File>();
				
		for (int i=0; i<file_list.size(); i++) {
			File file = file_list.get(i);
			// In the local folder each track can be a candidate for either service, for both, or
			// (status 3) for neither.
			if (current_dir == track_dir) {
				if (track_status[i] != 3) {
					if (track_status[i] != 1) {
						stracks_files.add(file);
					}
					if (track_status[i] != 2) {
						strava_files.add(file);
					}
				}
			}
			else if (track_status[i] != 1) {
				stracks_files.add(file);					
			}
		}
		
		// server or strava folder: go directly to the download dialog
		if (current_dir != track_dir) {
			// An empty target is enough here, because sync_tracks_dialog picks the title and
			// action from current_dir.
			sync_tracks_dialog(stracks_files, "");
			return;
		}
		
		// local folder: upload to the configured services
		if (stracks_user.equals("")) stracks_files.clear();
		if (strava_access_token.equals(""))  strava_files.clear();

		final int stracks_cnt = stracks_files.size();
		final int strava_cnt = strava_files.size();

		// If both services have candidates the user picks one. Otherwise the single non-empty list
		// is opened directly, and if both are empty nothing happens.
		if (stracks_cnt > 0 && strava_cnt > 0) {
			final MyDialog dialog = new MyDialog(this, string_upload);
			
			// 1 gives "sTracks  (1 Track)" and 3 gives "sTracks  (3 Tracks)"; item2 uses the same
			// rule.
			String item1 = format("sTracks  (%d Track", stracks_cnt) + (stracks_cnt != 1 ? "s)" : ")");
			String item2 = format("Strava  (%d Track", strava_cnt) + (strava_cnt == 1 ? ")" : "s)");
			
			String[] items = new String[] { item1, item2 };
		
			dialog.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int which) {
					if (which == 0) sync_tracks_dialog(stracks_files, "sTracks");
					if (which == 1) sync_tracks_dialog(strava_files,  "Strava");
					dialog.dismiss();
				}
			});
			
			dialog.show();
		}
		else
		if (stracks_cnt > 0) sync_tracks_dialog(stracks_files, "sTracks");
		else
		if (strava_cnt > 0) sync_tracks_dialog(strava_files,  "Strava");
		return;
	}
		
	public void web_view(String url) {
		log("WebView url = " + url);
		// Hands the URL to whichever app handles ACTION_VIEW instead of showing it inside this
		// activity.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}	

	/**
	 * Rows take the File from its own list but the label from name_list and the status from
	 * track_status at the same position, so all three must stay aligned.
	 */
	private class TrackListAdapter extends ArrayAdapter<File> {
		List<File> file_list;
		public TrackListAdapter(Context context, List<File> file_list) {
			super(context, R.layout.track_list_item, android.R.id.text1, file_list);
			this.file_list = file_list;
		}
		
		@Override
		public View getView(int position, View convert_view, ViewGroup parent) {
			// A recycled row view is reused; a new one is inflated only when none is given.
			if (convert_view == null) {
				LayoutInflater inflater = 
					(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convert_view = inflater.inflate(R.layout.track_list_item, parent, false);
			}

			// A position past the end of the list returns the view without touching it.
			if (position >= file_list.size()) {
				return convert_view;
			}
			
			TextView text = (TextView)convert_view.findViewById(R.id.track_list_text);
			text.setSingleLine(true);
			
			File file = file_list.get(position);
			String name = name_list.get(position);
			int clr;
			// Colour priority: anything in trash first, then the active recording, then the sync
			// status for the three track folders, and white otherwise.
			if (current_dir == trash_dir)
				clr = trash_clr;
			else
			if (current_dir == track_dir && file.getName().equals(current_track))
				clr = tracks_cur_clr;
			else
			if (current_dir == track_dir ||
				current_dir == server_dir||
				current_dir == strava_dir) {
				
				int status = track_status[position];
				if (status == 0)
					clr = current_dir == track_dir ? tracks_clr :
						  current_dir == server_dir ? server_clr : strava_clr;
				else
				if (status == 1)
					clr = current_dir == track_dir ? tracks_synced_clr1 :
						  current_dir == server_dir ? server_synced_clr : strava_synced_clr;
				else
				if (status == 2) 
					clr = tracks_synced_clr2;
				else
				if (status == 3) 
					clr = tracks_synced_clr3;
				else
				if (status == 4) 
					clr = tracks_new_clr;
				else
				if (status == 5) 
					clr = Color.rgb(130,  130,  130);
				else
					clr = Color.WHITE;
 			}
			else clr = Color.WHITE;

			 			
			// The base size is 1/16 of the shorter screen side: 1080x1920 gives 67.5 px.
			float w1 = display_width;
			if (w1 > display_height) w1 = display_height;
			float text_px = w1 / 16;
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_px);
							
			// The unit is searched in the order km, mi, kb; p + 3 includes the space and the two
			// letters.
			int p = name.indexOf(" km");
			if (p == -1) p = name.indexOf(" mi");
			if (p == -1) p = name.indexOf(" kb");			
							
			// shrink the text so that the part up to the unit fits the display width
			if (p != -1) {
				float w2 = text.getPaint().measureText(name.substring(0, p + 3));
				float px = 0.95f * w1;
				// The size is scaled so that the text up to the unit fills 95% of w1. For w1 =
				// 1080 and a measured width of 1200 px at 67.5 px, the size becomes 67.5 ×
				// 1026/1200 ≈ 57.7 px. Shorter names are enlarged the same way.
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, px / w2 * text_px);
			}			
			
			text.setTextColor(clr);					
			text.setText(name);
			return convert_view;
		}
	}
}
