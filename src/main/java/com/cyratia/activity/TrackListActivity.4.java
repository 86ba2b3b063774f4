/*
 * Builds the track-list screen: it reads the launch intent and saved preferences, works out the
 * app's folder layout from the passed track folder, builds the header, footer and help buttons,
 * and fills a list from file_list through TrackListAdapter. One touch listener serves all buttons:
 * the four headers switch the shown folder with set_current, and the three footers run an action
 * chosen by current_dir. The Google Fit and sTracks clients are subclassed so that their logging,
 * toasts and dialogs go through this activity's log, show_toast and acknowledge. After
 * set_current(track_dir, false), onCreate either starts an upload chosen by upload_mask or
 * refreshes the list. It then starts a row-refresh timer when a recording is active, wires list
 * clicks to context_menu_dialog, and opens an import dialog when an import file was passed.
 */
package com.cyratia.activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.accounts.GoogleFitClient;
import com.cyratia.accounts.Strava;
import com.cyratia.server.sTracksClient;
import com.cyratia.share.activity.WebViewActivity1;
import com.cyratia.share.compat.PackageCompat;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.stracks.sTracksRoot;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class TrackListActivity extends FragmentActivity {

    /**
     * Set from intent paths only when each path names an existing regular file, so a non-null
     * value means the file existed at startup.
     */
    File upload_file, import_file;
    File server_dir, strava_dir, trash_dir;
    File stracks_dir, course_dir, gpx_dir;
    File log_dir, export_dir, tmp_dir;
    File sd_external;
    File track_dir;

    View cover_black;

    /**
     * Folder the list shows now; the footer actions compare it by reference against track_dir,
     * server_dir, strava_dir and trash_dir.
     */
    File current_dir;
    /**
     * Upload target read from the intent: 1 means sTracks, 2 means Strava and 3 means both; any
     * other value starts no upload.
     */
    int upload_mask;
    String upload_path;

    String upload_name, upload_description;

    String string_yes;
    String string_no;

    String string_store;
    String string_store_course;
    String string_store_as;

    String string_export;
    String string_share;
    String string_email_track;

    String string_ascent;
    String string_description;
    String string_distance;

    String string_if;
    String string_smaller_than;
    String string_shorter_than;
    String string_remove_all;
    String string_older_than;

    String string_cancel;
    String string_continue;

    String string_load;
    String string_load_track;
    String string_load_track_continue;
    String string_resume_track;
    String string_edit;

    String string_course;
    String string_load_course;
    String string_load_course_as;
    String string_courses;

    String string_data_loading;
    String string_active_recording;

    String string_local_file;
    String string_import;
    String string_filter_tracks;

    String string_move_trash;
    String string_move_all_trash;
    String string_delete_permanently;
    String string_delete_all_permanently;

    String string_empty_trash;
    String string_restore_all_tracks;
    String string_nothing_to_do;
    String string_restore;

    String string_upload;
    String string_download;
    String string_uploaded;

    String string_delete;
    String string_delete_track;
    String string_reverse;

    String string_import_course;
    String string_import_track;

    String string_send;
    String string_add;
    String string_remove;
    String string_login_required;
    String string_login_now;
    String string_apply;

    String string_only_full;

    String[] track_file_menu_items;
    String[] track_file_menu_items_d;
    String[] course_file_menu_items;
    String[] course_file_menu_items_d;
    String[] trash_dir_menu_items;
    String[] trash_dir_menu_items_d;
    String[] trash_file_menu_items;
    String[] trash_file_menu_items_d;
    String[] server_file_menu_items;
    String[] server_file_menu_items_d;
    String[] strava_file_menu_items;
    String[] strava_file_menu_items_d;

    Display display;
    int display_width;
    int display_height;
    Drawable progress_drawable;
    Drawable progress_spinner;

    String host;
    String stracks_user;
    String strava_user;
    String stracks_password;
    String strava_access_token;
    String strava_refresh_token;
    long strava_expires_at;
    int port;
    int timeout;
    float stracks_version;

    Strava strava = new Strava();

    Handler handler;
    Timer timer;

    int back_clr;
    int tracks_label_clr;
    int inactive_label_clr;
    int server_label_clr;
    int strava_label_clr;
    int trash_label_clr;

    /**
     * Gates the shared touch listener; while false, every button touch is consumed and does
     * nothing.
     */
    boolean buttons_enabled;
    /**
     * Rounded density factor, used here as the border stroke width in pixels.
     */
    int dip;

    String current_track;
    TrackListAdapter track_list_adapter;

    Context context;
    FragmentActivity activity;
    SharedPreferences config;
    String language;
    int unit_system;
    int dialog_style;
    boolean show_help;

    File new_file;
    boolean finished;
    /**
     * True when the track folder is named "Courses"; that turns off Strava and changes the header
     * columns.
     */
    boolean course_mode;

    sTracksClient stracks_client;
    GoogleFitClient googleFitClient;
    MyProgressDialog progress;

    ListView list_view;
    /**
     * Backing list shared with track_list_adapter, so the adapter shows its changes after
     * notifyDataSetChanged.
     */
    ArrayList<File> file_list;
    /**
     * Row labels kept by index beside file_list; the timer rewrites entry 0.
     */
    ArrayList<String> name_list;
    TextView header_line;
    ProgressBar progress_bar;
    TextView header1, header2, header3, header4;
    TextView footer1, footer2, footer3;
    TextView title_bar;
    TextView title_help;

    ArrayList<File> server_file_list;
    ArrayList<String> server_name_list;
    ArrayList<File> strava_file_list;
    ArrayList<String> strava_name_list;

    /**
     * Both comparators sort by file name, ignoring case; file_cmp sorts A to Z and file_cmp_inv
     * sorts Z to A.
     */
    Comparator<File> file_cmp;
    Comparator<File> file_cmp_inv;

    String import_path;

    String track_labels1;
    String track_labels2;
    String track_labels3;

    float font_scale;

    BufferedWriter log_writer;

    String pkg_name;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
        finished = false;
	setContentView(com.cyratia.stracks.R.layout.track_list);
        pkg_name = getPackageName();
	list_view = (ListView)findViewById(com.cyratia.stracks.R.id.list);

	cover_black = findViewById(com.cyratia.stracks.R.id.cover_black);
	cover_black.setVisibility(View.GONE);


        // The version code is scaled by 0.001, so a version code of 1234 becomes 1.234.
        stracks_version = PackageCompat.getVersionCode(this) * 0.001f;
	activity = this;
	context = this;
	handler = new Handler();
	font_scale = getResources().getConfiguration().fontScale;

	display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	Point size = new Point();
	display.getSize(size);
	display_width = size.x;
	display_height = size.y;

	DisplayMetrics dm = context.getResources().getDisplayMetrics();
	// Adding 0.5 before the int cast rounds the scale: 420 dpi gives 2.625 + 0.5 = 3.125, so 3,
	// and 160 dpi gives 1.
	dip = (int)(((float)dm.densityDpi / 160.0f) + 0.5f);  // Pixel Conversion

        Intent intent = getIntent();

        if (intent.hasExtra("extra_server_host")) {
	    host = intent.getStringExtra("extra_server_host");
	}

        if (intent.hasExtra("extra_server_port")) {
	    port = intent.getIntExtra("extra_server_port", 0);
	}

	// Mode 0 is Context.MODE_PRIVATE; every account value falls back to "" when absent, and the
	// code below treats "" as "not logged in".
	config = getSharedPreferences("sTracksPrefsFile", 0);
	track_labels1 = config.getString("track_labels1", "");
	track_labels2 = config.getString("track_labels2", "");
	track_labels3 = config.getString("track_labels3", "");

	stracks_user = config.getString("user", "");
	stracks_password = config.getString("password", "");

	strava_user = config.getString("strava_user", "");
	strava_access_token = config.getString("strava_access_token", "");
	strava_refresh_token = config.getString("strava_refresh_token", "");
	// The three Strava token values are handed to the strava object at once, so it holds them even
	// if course mode clears the fields below.
	strava_expires_at = config.getLong("strava_expires_at", 0);

	strava.setAccessToken(strava_access_token);
	strava.setRefreshToken(strava_refresh_token);
	strava.setExpiration(strava_expires_at);

        if (intent.hasExtra("extra_language")) {
	    language = intent.getStringExtra("extra_language");
	}
        if (intent.hasExtra("extra_unit_system")) {
	    unit_system = intent.getIntExtra("extra_unit_system", 0);
	}
        if (intent.hasExtra("extra_dialog_style")) {
	    dialog_style = intent.getIntExtra("extra_dialog_style", 0);
	}
        if (intent.hasExtra("extra_show_help")) {
	    show_help = intent.getBooleanExtra("extra_show_help", true);
	}

        if (intent.hasExtra("extra_track_folder")) {
	    track_dir = new File(intent.getStringExtra("extra_track_folder"));
	}
	// Resolved against track_dir, so it depends on the track folder extra being read first.
	if (intent.hasExtra("extra_selected_track")) {
	    String track_name = intent.getStringExtra("extra_selected_track");
	    new_file = new File(track_dir, track_name);
	}
	if (intent.hasExtra("extra_current_track")) {
	    current_track = intent.getStringExtra("extra_current_track");
	}
	else {
	    // An empty value stops the row-refresh timer from being started further down.
	    current_track = "";
	}

	upload_file = null;
	if (intent.hasExtra("extra_file_path")) {
	    upload_path = intent.getStringExtra("extra_file_path");
	    File f = new File(upload_path);
	    if (f.isFile()) {
		upload_file = f;
	    }
	}
	if (intent.hasExtra("extra_import_path")) {
	    import_path = intent.getStringExtra("extra_import_path");
	    File f = new File(import_path);
	    if (f.isFile())
		import_file = f;
	}
	if (intent.hasExtra("sd_external_path")) {
	    sd_external = new File(intent.getStringExtra("sd_external_path"));
	}
	else
	    sd_external = null;

	if (intent.hasExtra("extra_upload_mask")) {
	    upload_mask = intent.getIntExtra("extra_upload_mask", 0);
	    // Any upload request shows the black cover at once, whatever the mask value.
	    cover_black.setVisibility(View.VISIBLE);
	}

	// Clearing the token field here hides the Strava header below, because that header is shown
	// only when strava_access_token is non-empty.
	if (track_dir.getName().equals("Courses")) {
	    course_mode = true;
	    strava_access_token = "";
	    strava_refresh_token = "";
	    strava_expires_at = 0;
	    strava_user = "";
	}

	progress = new MyProgressDialog(this);

	googleFitClient = new GoogleFitClient(this) {
		@Override
                public void toast(String s) { TrackListActivity.this.show_toast(s); }

		@Override
                public void ack(String title, String message) { TrackListActivity.this.acknowledge(title, message); }

		@Override
                public void write_log(String s) { TrackListActivity.this.log(s); }

		// Returns true right away, before the user answers. The dialog is posted through the
		// handler, which was created on the main thread, so it is shown there. "Remove" deletes
		// the session by its id and time range.
		@Override
		public boolean duplicate_handler(String id, long start_t, long end_t) {
		    MyDialog no_upd = new MyDialog(TrackListActivity.this.activity, id);
		    no_upd.setMessage("Google Fit: Duplicate Activity.");
		    no_upd.setPositiveButton("Remove",
					     new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
			    googleFitClient.deleteSession(id, start_t, end_t);
			}
		    });
		    no_upd.setNegativeButton("Cancel",
					     new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
			}
		    });
		    TrackListActivity.this.handler.post(new Runnable() {
			public void run() {
			    no_upd.show();
			}
		    });
		    return true;
		}
	    };

	file_cmp = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
		    return f1.getName().compareToIgnoreCase(f2.getName());
		}
	    };

	file_cmp_inv = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
		    return f2.getName().compareToIgnoreCase(f1.getName());
		}
	    };

        title_bar = (TextView)findViewById(androidx.fragment.R.id.title);
        title_help = (TextView)findViewById(com.cyratia.stracks.R.id.title_help);
	title_help.setVisibility(View.GONE);
        // Three-stop vertical gradient with a black border dip pixels wide; the help button gets
        // its own drawable built from the same stops.
        int[] bar_back = {0xff555555, 0xff000000, 0xff666666};
        GradientDrawable bar_drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, bar_back);
	bar_drawable.setStroke(dip, 0xff000000);
        title_bar.setBackground(bar_drawable);

        GradientDrawable help_drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, bar_back);
	help_drawable.setStroke(dip, 0xff000000);
        title_help.setBackground(help_drawable);
	title_help.setTextColor(0xffc0c0c0);

        // Solid white fill shown on the help button while it is pressed, until the delayed reset
        // puts help_drawable back.
        int[] help_press_back = {0xffffffff, 0xffffffff, 0xffffffff};
        GradientDrawable help_press_drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, help_press_back);
	help_press_drawable.setStroke(dip, 0xff000000);

	// Uses the shorter screen side, so the header text keeps the same size in both orientations:
	// on a 1080 x 2340 screen it is 1080 / 19, about 56.8 px.
	int min_size;
	if (display_width > display_height)
	    min_size = display_height;
	else
	    min_size = display_width;

	String header_line_text;

	header_line = (TextView)findViewById(com.cyratia.stracks.R.id.header_line);
	header_line.setTextSize(TypedValue.COMPLEX_UNIT_PX, min_size / 19.0f);

	// Any language value other than "Deutsch" gets the English header; its spacing lines up with
	// the six columns of each row.
	if (language.equals("Deutsch"))
	    header_line_text = "          Datum              Start           Distanz             Zeit               Aufstieg          Speed";
	else
	    header_line_text = "          Date                 Start          Distance            Time              Ascent          Speed";
	header_line.setText(header_line_text);

	progress_bar = (ProgressBar)findViewById(com.cyratia.stracks.R.id.progress_bar);
	progress_bar.setVisibility(View.INVISIBLE);

	header1 = (TextView)findViewById(com.cyratia.stracks.R.id.header_button1);
	header2 = (TextView)findViewById(com.cyratia.stracks.R.id.header_button2);
	header3 = (TextView)findViewById(com.cyratia.stracks.R.id.header_button3);
	header4 = (TextView)findViewById(com.cyratia.stracks.R.id.header_button4);
	footer1 = (TextView)findViewById(com.cyratia.stracks.R.id.footer_button1);
	footer2 = (TextView)findViewById(com.cyratia.stracks.R.id.footer_button2);
	footer3 = (TextView)findViewById(com.cyratia.stracks.R.id.footer_button3);

        progress_drawable = getDrawableRes(com.cyratia.stracks.R.drawable.progress_red);
        progress_spinner = getDrawableRes(com.cyratia.stracks.R.drawable.progress_spinner_blue);

	header1.setText("Local");
	header1.setBackgroundColor(0xff000000);
	header1.setTextColor(tracks_label_clr);

	header2.setText("sTracks");
	header2.setBackgroundColor(back_clr);
	// The sTracks header is hidden unless a user name is saved.
	if (stracks_user.equals("")) {
	    header2.setTextColor(inactive_label_clr);
	    header2.setVisibility(View.GONE);
	}
	else {
	    header2.setTextColor(server_label_clr);
	    header2.setVisibility(View.VISIBLE);
	}

	header3.setText("Strava");
	header3.setBackgroundColor(back_clr);
	if (strava_access_token.equals("")) {
	    header3.setTextColor(inactive_label_clr);
	    header3.setVisibility(View.GONE);
	}
	else {
	    header3.setTextColor(strava_label_clr);
	    header3.setVisibility(View.VISIBLE);
	}

	header4.setText("Trash");
	header4.setBackgroundColor(back_clr);
	header4.setTextColor(trash_label_clr);

	// Maps each view to a code: headers 1 to 4, footers 5 to 7, and 0 for anything else, which
	// here is the help title. It acts only on ACTION_DOWN and always returns true, so the event is
	// consumed.
	View.OnTouchListener header_listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View view, MotionEvent event) {
		    final TextView tv = (TextView)view;
		    if (buttons_enabled) {
			int tv_id = tv.getId();
			int id = 0;

			if (tv.getId() == com.cyratia.stracks.R.id.header_button1)
			    id = 1;
			if (tv.getId() == com.cyratia.stracks.R.id.header_button2)
			    id = 2;
			if (tv.getId() == com.cyratia.stracks.R.id.header_button3)
			    id = 3;
			if (tv.getId() == com.cyratia.stracks.R.id.header_button4)
			    id = 4;

			if (tv.getId() == com.cyratia.stracks.R.id.footer_button1)
			    id = 5;
			if (tv.getId() == com.cyratia.stracks.R.id.footer_button2)
			    id = 6;
			if (tv.getId() == com.cyratia.stracks.R.id.footer_button3)
			    id = 7;

			int color = Color.rgb(32, 32, 128);
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
			    // Only footers and help get press feedback, and only when they show text; after
			    // 750 ms they are repainted black on light grey, or back to help_drawable for
			    // help.
			    if (id > 4 || id == 0) {
				if (tv.getText().length() > 0) {
				    if (tv.getId() == com.cyratia.stracks.R.id.title_help) {
					tv.setTextColor(0xff000000);
					tv.setBackground(help_press_drawable);
				    }
				    else {
					tv.setTextColor(0xffffffff);
					tv.setBackgroundColor(color);
				    }
				handler.postDelayed(new Runnable() {
					public void run() {
					    if (view.getId() == com.cyratia.stracks.R.id.title_help) {
						tv.setTextColor(0xffc0c0c0);
						tv.setBackground(help_drawable);
					    }
					    else {
						tv.setTextColor(0xff000000);
						tv.setBackgroundColor(0xfff0f0f0);
					    }
					}
				    }, 750);
				}
			    }
			    switch (id) {
			    case 0:
                                // A quarter of the display width is passed to the web view as its
                                // "scale" extra.
                                int dpi = display_width / 4;
                                Intent intent = new Intent(activity, WebViewActivity1.class);
				intent.putExtra("url", "file:///android_asset/help/track_list.html");
				intent.putExtra("scale", dpi);
				startActivity(intent);
				break;
			    case 1:
				set_current(track_dir, true);
				break;
			    case 2:
				set_current(server_dir, true);
				break;
			    case 3:
				set_current(strava_dir, true);
				break;
			    case 4:
				set_current(trash_dir, true);
				break;
			    case 5:
				// In the trash or any other folder that is not local, server or Strava, the first
				// footer restores; in those three it syncs instead.
				if (current_dir != track_dir &&
				    current_dir != server_dir &&
				    current_dir != strava_dir)
				    restore_directory_dialog(current_dir);
				else
				    sync_dialog();
				break;
			    case 6:
				// Filters local and trash folders; in server and Strava folders it reloads the
				// list instead, with code 1 for server and 2 for Strava.
				if (current_dir != server_dir &&
				    current_dir != strava_dir)
				    filter_directory_dialog(current_dir);
				else
				    if (current_dir == server_dir)
					refresh_track_list(1, false);
				    else
				    if (current_dir == strava_dir)
					refresh_track_list(2, false);
				break;
			    case 7:
				// Closes the screen everywhere except the trash, where it asks to delete the
				// folder.
				if (current_dir != trash_dir)
				    finish();
				else
				    delete_directory_dialog(current_dir);
				break;
			    }
			}
		    }
                    return true;
		}
	    };

	// Assign Listeners
	header1.setOnTouchListener(header_listener);
	header2.setOnTouchListener(header_listener);
	header3.setOnTouchListener(header_listener);
	header4.setOnTouchListener(header_listener);
	footer1.setOnTouchListener(header_listener);
	footer2.setOnTouchListener(header_listener);
	footer3.setOnTouchListener(header_listener);
	title_help.setOnTouchListener(header_listener);

	// Server and Strava keep separate file and name lists from the local list.
	file_list = new ArrayList<File>();
	name_list = new ArrayList<String>();

	server_file_list = new ArrayList<File>();
	server_name_list = new ArrayList<String>();

	strava_file_list = new ArrayList<File>();
	strava_name_list = new ArrayList<String>();

        track_list_adapter = new TrackListAdapter(this, file_list);
        list_view.setAdapter(track_list_adapter);

	// When help is off, the help title stays hidden as it was set above.
	if (!show_help)
	    title_help.setVisibility(View.GONE);

	// These MyDialog settings are static, so they apply to every MyDialog opened afterwards.
	MyDialog.setStyle(dialog_style);

	MyDialog.setGlobalTitleButtonLeft(com.cyratia.stracks.R.drawable.crankset48a);

	// All app folders sit beside the track folder: with track_dir at root/Tracks, course_dir is
	// root/Courses and log_dir is root/log.
	stracks_dir = track_dir.getParentFile();
	course_dir = new File(stracks_dir, "Courses");
	gpx_dir = new File(stracks_dir, "gpx");
	export_dir = new File(stracks_dir, "export");
	tmp_dir = new File(stracks_dir, "tmp");
	log_dir = new File(stracks_dir, "log");
	// If opening the writer fails, the error is ignored and log_writer stays unset.
	File log_file = new File(log_dir, "tracklist_log.txt");
	try {
	    log_writer = new BufferedWriter(new FileWriter(log_file, false)); // do not append
	} catch (Exception e) {
	}
	log("");
	log("");
	log("TrackListActivity");
	log("-----------------");
	log("");
	log("stracks_user = "+stracks_user);
	log("");
	log("strava_user = "+strava_user);
	// tokens are secrets: only log whether they are set
	log("strava_access_token = "+(strava_access_token.equals("") ? "" : "***"));
	log("strava_refresh_token = "+(strava_refresh_token.equals("") ? "" : "***"));
	log("");
	log("track_dir = "+track_dir);
	log("current_track = "+current_track);
	log("");
	log("upload_path = "+upload_path);
	if (upload_file != null)
	    log("upload_file = "+upload_file.getPath());
	else
	    log("upload_file = null");
	log("upload_mask = "+upload_mask);

	log("upload_name = "+upload_name);
	log("upload_description = "+upload_description);

	log("");
	log("import_path = "+import_path);
	if (import_file != null)
	    log("import_file = "+import_file.getPath());
	else
	    log("import_file = null");

	// Only the German branch assigns the menu arrays and UI strings here, by swapping in the _d
	// arrays and the German text.
	if (language.equals("Deutsch")) {
	    track_file_menu_items = track_file_menu_items_d;
	    course_file_menu_items = course_file_menu_items_d;
	    trash_dir_menu_items = trash_dir_menu_items_d;
	    trash_file_menu_items = trash_file_menu_items_d;
	    server_file_menu_items = server_file_menu_items_d;
	    strava_file_menu_items = strava_file_menu_items_d;

	    string_apply = "Übernehmen";
	    string_cancel = "Abbrechen";

	    string_restore = "Wiederherstellen";
	    string_reverse = "umdrehen";

	    string_delete = "Löschen";
	    string_delete_track = "Track löschen";
	    string_continue = "Weiter";
	    string_edit = "Bearbeiten";
	    string_load = "Laden";
	    string_download = "Herunterladen";
	    string_upload = "Hochladen";
	    string_uploaded = "hochgeladen";

	    string_if = ", wenn";
	    string_smaller_than = " kleiner als";
	    string_shorter_than = " kürzer als";
	    string_older_than = " älter als";
	    string_remove_all = " alle entfernen";
	    string_yes = "Ja";
	    string_no = "Nein";

	    string_filter_tracks = "Tracks filtern";
	    string_move_trash = "In den Papierkorb werfen";
	    string_move_all_trash = "Alle Tracks in den Papierkorb verschieben";
	    string_delete_permanently = "Permanent löschen";
	    string_delete_all_permanently = "Alle Tracks permanent löschen";
	    string_empty_trash = "Papierkorb leeren";
	    string_restore_all_tracks = "Alle Tracks wiederherstellen.";
	    string_nothing_to_do = "Nichts zu tun.";

	    string_course = "Route";
	    string_courses = "Routen";
	    string_store_as = "speichern als";
	    string_store_course = "Route speichern";

	    string_export = "Exportieren";
	    string_email_track = "per Email versenden";

	    string_ascent = "Aufstieg";
	    string_description = "Beschreibung";
	    string_distance = "Distanz";

	    string_load_track = "Track laden";
	    string_load_track_continue = "Track laden & fortsetzen";
	    string_load_course = "Route laden";
	    string_load_course_as = "Route laden als";

	    string_resume_track = "Track fortsetzen";

	    string_login_required = "Anmeldung erforderlich";
	    string_login_now = "Anmelden";

	    string_data_loading = "Lade Daten ... ";
	    string_active_recording = "Laufende Aufzeichnung";

            string_import = "Importieren";
            string_import_course = "Route importieren";
            string_import_track = "Track importieren";
            string_local_file = "Lokale Datei";
            string_send = "Senden";
            string_share = "Teilen";
            string_store = "Speichern";
            string_add = "Hinzufügen";
            string_remove = "Entfernen";

	    string_only_full = "nur in sTracks Voll-Version verfügbar.";
	}

	// Each replacement keeps the same length, so columns stay aligned: "Datum" and "Date " become
	// "Name ", and "Start" becomes five spaces. Only the replacement that matches the current
	// language changes anything.
	if (course_mode) {
	    String s;
	    s = header_line_text.replace("Datum", "Name ");
	    s = s.replace("Date ", "Name ");
	    s = s.replace("Start", "     ");
	    header_line.setText(s);
	}

	if (sTracksRoot.developer_mode) {
	    // Copies the menu into an array two slots longer and appends two extra entries, so 5 items
	    // become 7; the course menu gains one entry the same way.
	    String a[] = new String[track_file_menu_items.length + 2];
	    for (int i = 0; i < track_file_menu_items.length; i++)
		a[i] = track_file_menu_items[i];
	    a[track_file_menu_items.length] = "Playback";
	    a[track_file_menu_items.length+1] = "Open File";
	    track_file_menu_items = a;

	    a = new String[course_file_menu_items.length + 1];
	    for (int i = 0; i < course_file_menu_items.length; i++)
		a[i] = course_file_menu_items[i];
	    a[course_file_menu_items.length] = "Open File";
	    course_file_menu_items = a;
	}

	// These subfolders sit under track_dir, so in course mode they live inside Courses.
	trash_dir = new File(track_dir, "Trash");
	strava_dir = new File(track_dir, "Strava");
	server_dir = new File(track_dir, "Server");

	// The anonymous subclass sends client logging to this log and shows acknowledgements under the
	// title "sTracks Login".
	stracks_client = new sTracksClient(this, null, stracks_version) {
	    @Override
	    public void write_log(String s) {
		TrackListActivity.this.log(s);
	    }

	    @Override
	    public void acknowledge_dialog(String message) {
		TrackListActivity.this.acknowledge("sTracks Login", message);
	    }
	};

	stracks_client.set_host(host);
	stracks_client.set_port(port);
	stracks_client.set_user(stracks_user);
	stracks_client.set_password(stracks_password);
	stracks_client.set_timeout(timeout);

	// Sets current_dir to the local folder first, without the refresh flag, before the upload or
	// list refresh below.
	set_current(track_dir, false);

	// Mask 1 uploads to sTracks, mask 2 to Strava and mask 3 to both, each then closing the list.
	// Any other mask starts nothing, and the list is not refreshed in that case either.
	if (upload_file != null) {
	    if (upload_mask == 1)
		stracks_upload_progress(upload_file, false, true);
	    if (upload_mask == 2)
		strava_upload_progress(upload_file, true);
	    if (upload_mask == 3)
		stracks_upload_progress(upload_file, true, true);
	}
	else {
	    // Code 3 is used only here at startup; the footer uses 1 and 2 for the server and Strava
	    // lists.
	    refresh_track_list(3, false);
	}

	if (!(current_track.equals(""))) {
	    // Every second, starting after 5 s, rebuilds the label of row 0 while the local folder is
	    // shown. It runs on the timer thread, so only the adapter notification is posted to the UI
	    // handler. It relies on name_list having an entry whenever file_list does.
	    TimerTask new_task = new TimerTask() {
		int count = 0;

		@Override
		public void run() {
		    if (current_dir == track_dir && file_list.size() > 0) {
			File file = file_list.get(0);
			String label = track_line(file, false);
			name_list.set(0, label);
			handler.post(new Runnable() {
				public void run() {
				    track_list_adapter.notifyDataSetChanged();
				}
			    });
		    }
		}
	    };

	    timer = new Timer();
	    timer.schedule(new_task, 5000, 1000);
	}


	// A tap and a long press both open the same context menu for the file at that row.
	list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

		    File file = (File)list_view.getItemAtPosition(position);

		    context_menu_dialog(file, position);
		}
	    }); 

	list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                    File file = (File)list_view.getItemAtPosition(position);
		    context_menu_dialog(file, position);
		    // Returning true consumes the long press, so no tap event follows it.
		    return true;
		}
	    }); 

	if (import_file != null) {
	    // The suffix check is case-sensitive, and a file ending in neither .fit nor .gpx opens no
	    // dialog.
	    if (import_file.getName().endsWith(".fit"))
		import_fit_dialog(import_file);
	    if (import_file.getName().endsWith(".gpx"))
		import_gpx_dialog(import_file);
	}
    }

}
