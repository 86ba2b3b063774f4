/*
 * Shows and manages the track files of one folder, or the courses when that folder is named
 * "Courses", alongside listings fetched from a track server through stracks_client, from Strava,
 * and from a Trash subfolder. The header tabs choose which of these current_dir points to. Every
 * list rebuild goes through refresh_track_list, which posts refresh_track_list0 to the UI thread.
 * There, file_list, name_list and track_status are rebuilt as index-parallel lists that
 * TrackListAdapter reads row by row. Network transfers, imports and exports run on MyThread
 * workers and reach views only through handler posts, sharing the progress dialog and several
 * fields. Choices that load, play or log in end the screen with setResult and finish, passing a
 * file path and a flag extra back to the caller.
 */
package com.cyratia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.cyratia.accounts.GoogleFitClient;
import com.cyratia.accounts.Strava;
import com.cyratia.gpx.FitReader;
import com.cyratia.gpx.FitWriter;
import com.cyratia.gpx.GpxReader;
import com.cyratia.gpx.GpxWriter;
import com.cyratia.gpx.TrackPoint;
import com.cyratia.gpx.TrkReader;
import com.cyratia.gpx.TrkWriter;
import com.cyratia.server.sTracksClient;
import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.activity.WebViewActivity1;
import com.cyratia.share.compat.HtmlCompat;
import com.cyratia.share.compat.PackageCompat;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.dialog.MyToast;
import com.cyratia.share.network.LedaSocket;
import com.cyratia.share.system.MyThread;
import com.cyratia.stracks.R;
import com.cyratia.stracks.sTracksRoot;
import com.cyratia.widgets.IntegerPicker;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started with the track folder, language, units and account settings as intent extras. The EXTRA_
 * constants below name both these inputs and the extras put into the result intent when the screen
 * closes.
 */
public class TrackListActivity extends FragmentActivity {
    /**
     * Keys of intent extras. onCreate and the result intents mostly write these keys as string
     * literals, so changing a value here does not by itself change which extras are read or sent.
     */
    public static final String EXTRA_TXT_FILE = "extra_txt_file";
    public static final String EXTRA_GPS_LOAD = "extra_gps_file";
    public static final String EXTRA_OSM_FILE = "extra_osm_file";

    /**
     * The key text is "extra_resume". track_load_dialog sets it to 0 when it returns a track for
     * loading.
     */
    public static final String EXTRA_TRK_LOAD = "extra_resume";
    public static final String EXTRA_CURRENT_TRACK = "extra_current_track";
    public static final String EXTRA_SELECTED_TRACK = "extra_selected_track";
    /**
     * course_load_dialog returns 1 here for a course loaded in recorded order and 2 for a course
     * loaded reversed.
     */
    public static final String EXTRA_COURSE = "extra_course";

    public static final String EXTRA_TRACK_FOLDER = "extra_track_folder";
    public static final String EXTRA_PLAY = "extra_play";

    public static final String EXTRA_LANGUAGE = "extra_language";
    public static final String EXTRA_UNIT_SYSTEM = "extra_unit_system";

    public static final String EXTRA_DIALOG_STYLE = "extra_dialog_style";
    public static final String EXTRA_SHOW_HELP = "extra_show_help";
    public static final String EXTRA_FILE_PATH = "extra_file_path";

    public static final String EXTRA_LOGIN = "extra_login";
    public static final String EXTRA_SERVER_HOST = "extra_server_host";
    public static final String EXTRA_SERVER_PORT = "extra_server_port";

    /**
     * store_course_dialog returns EXTRA_GOTO_COURSES together with the stored course's file name.
     */
    public static final String EXTRA_GOTO_COURSES = "extra_goto_courses";
    public static final String EXTRA_GOTO_TRACKS = "extra_goto_tracks";

    public static final String EXTRA_IMPORT_PATH = "extra_import_path";

    public static final String EXTRA_SD_EXTERNAL_PATH = "sd_external_path";

    public static final String EXTRA_TRACK_LIST_UPLOAD = "extra_track_list_upload";
    /**
     * Together with an existing file path, the upload mask selects the automatic upload that
     * onCreate starts instead of a normal list load.
     */
    public static final String EXTRA_UPLOAD_MASK = "extra_upload_mask";

    /**
     * Request codes for startActivityForResult: file picking in import_tracks_activity and
     * document creation in exportToFile. onActivityResult routes on these two, plus the literal
     * 9100 used for Google Fit.
     */
    private final int REQUEST_PICK_FILE = 1;
    private final int REQUEST_EXPORT_FILE = 2;

    /**
     * Unit factors used by track_line when unit_system is not 0. For example, 10000 m of distance
     * shows as 6.2 mi and 100 m of ascent shows as 328 ft.
     */
    private final double FT_PER_METER = 3.280839895;
    private final double MILES_PER_KM = 0.621371192;

    /**
     * Positions in track_file_menu_items. handle_context_menu_selection compares the tapped
     * position with these values, so the order of the menu arrays and these numbers must match.
     * PLAY and OPEN have entries only after onCreate appends them in developer mode.
     */
    private static final int TRACK_MENU_UPLOAD_ITEM = 0;
    private static final int TRACK_MENU_LOAD_COURSE_ITEM = 1;
	private static final int TRACK_MENU_LOAD_TRACK_ITEM = 2;
	private static final int TRACK_MENU_DETAILS_ITEM = 3;
    private static final int TRACK_MENU_EDIT_ITEM = 4;
	private static final int TRACK_MENU_EXPORT_ITEM = 5;
    private static final int TRACK_MENU_DELETE_ITEM = 6;
    private static final int TRACK_MENU_PLAY_ITEM = 7;
    private static final int TRACK_MENU_OPEN_ITEM = 8;

    /**
     * Course values are the menu position plus 10. handle_context_menu_selection adds 10 in course
     * mode so one switch serves both menus. For example, Edit at position 2 becomes 12.
     */
    private static final int COURSE_MENU_LOAD_COURSE_ITEM = 10;
	private static final int COURSE_MENU_DETAILS_ITEM = 11;
    private static final int COURSE_MENU_EDIT_ITEM = 12;
	private static final int COURSE_MENU_EXPORT_ITEM = 13;
    private static final int COURSE_MENU_DELETE_ITEM = 14;
    private static final int COURSE_MENU_OPEN_ITEM = 15;
    private static final int COURSE_MENU_UPLOAD_ITEM = 16;

    /**
     * Positions in trash_file_menu_items. They are compared directly with the tapped position.
     */
    private static final int TRASH_MENU_DETAILS_ITEM = 0;
    private static final int TRASH_MENU_RESTORE_ITEM = 1;
	private static final int TRASH_MENU_DELETE_ITEM = 2;
    private static final int TRASH_MENU_OPEN_ITEM = 3;

    /**
     * Positions in server_file_menu_items. The same values serve the Strava menu, because both
     * arrays list Details, Download and Delete in that order.
     */
    private static final int SERVER_MENU_DETAILS_ITEM = 0;
	private static final int SERVER_MENU_DOWNLOAD_ITEM = 1;
	private static final int SERVER_MENU_DELETE_ITEM = 2;

    /**
     * Per-row sync state kept in track_status. A local track starts at 0, gains 1 for a matching
     * server entry and 2 for a matching Strava entry, so 3 means both. In the server and Strava
     * views, 1 means a local copy exists. NEW marks the file just imported or selected. UNKNOWN is
     * the value a row holds before the scan.
     */
    private static final int TRACK_STATUS_UNSYNCED = 0;
	private static final int TRACK_STATUS_SYNCED1  = 1;
    private static final int TRACK_STATUS_SYNCED2  = 2;
    private static final int TRACK_STATUS_SYNCED3  = 3;
    private static final int TRACK_STATUS_NEW      = 4;
    private static final int TRACK_STATUS_UNKNOWN  = 5;

    /**
     * When language is "Deutsch", onCreate replaces each English array with its _d twin. Both
     * versions must keep the same order and length, because positions are dispatched by number.
     */
    String track_file_menu_items[] = {"Upload", "Load Course", "Load Track", "Details", "Edit", "Export", "Delete"};
    String track_file_menu_items_d[] = {"Hochladen", "Route laden", "Track laden", "Details", "Bearbeiten", "Exportieren", "L\u00f6schen"};

	String course_file_menu_items[] = {"Load Course", "Details", "Edit", "Export", "Delete"};
    String course_file_menu_items_d[] = {"Route laden", "Details", "Bearbeiten", "Exportieren", "L\u00f6schen"};

	/**
	 * This menu is used when the tapped row is the Trash directory itself rather than a file.
	 */
	String trash_dir_menu_items[] = {"Restore All", "Empty Trash"};
    String trash_dir_menu_items_d[] = {"Alle wiederherstellen", "Papierkorb leeren"};
    String trash_file_menu_items[] = {"Details", "Restore Track", "Delete Permanently"};
    String trash_file_menu_items_d[] = {"Details", "Wiederherstellen", "Permanent l\u00f6schen"};

	String server_file_menu_items[] = {"Details", "Download", "Delete"};
	String server_file_menu_items_d[] = {"Details", "Herunterladen", "L\u00f6schen"};

	String strava_file_menu_items[] = {"Details", "Download", "Delete"};
	String strava_file_menu_items_d[] = {"Details", "Herunterladen", "L\u00f6schen"};

	/**
	 * Default English UI texts. onCreate overwrites many of them with German text when language is
	 * "Deutsch", which is why they are plain fields rather than constants.
	 */
	String string_sync = "Sync", string_filter = "Filter", string_import = "Import";
	String string_import_course = "Import Course", string_import_track = "Import Track";
	String string_sync_tracks = "Sync Tracks";
	String string_course = "Course", string_courses = "Courses", string_store_as = "store as";
	String string_store_course = "store course";
	String string_export = "Export", string_email_track = "send by email", string_www = "Webseite";
	String string_refresh = "Refresh";
	String string_restore = "Restore";
	String string_reverse = "reverse";
	String string_delete = "Delete", string_delete_track = "Delete Track";
	String string_if = "  if", string_smaller_than = " smaller than", string_shorter_than = " shorter than";
	String string_older_than = " older than", string_remove_all = " remove all";
	
	String string_yes = "Yes";
	String string_no  = "No";
	String string_ok  = "OK";
	String string_apply  = "Apply";
	String string_cancel  = "Cancel";
	String string_continue  = "Continue";
    String string_edit = "Edit";
	String string_load = "Load";
    String string_download = "Download";
    String string_upload = "Upload";
    String string_uploaded = "uploaded";

	String string_filter_tracks = "Filter Tracks";
	String string_move_trash = "Move to Trash";
	String string_move_all_trash = "Move all tracks to Trash";
	String string_delete_permanently = "Delete permanently";
	String string_delete_all_permanently = "Delete all tracks permanently";
	String string_empty_trash = "Empty Trash";
	String string_restore_all_tracks = "Restore all tracks.";
	String string_nothing_to_do = "Nothing to do.";
	String string_ascent = "Ascent", string_description = "Description", string_distance = "Distance";
	String string_load_track = "load track", string_load_track_continue = "load track & continue";
	String string_load_course = "Load Course", string_load_course_as = "load Course as";
	String string_resume_track = "Resume Track";
	String string_login_required = "Login required", string_login_now = "Login now";
    String string_data_loading = "Loading data ... ";
    String string_active_recording = "Active Recording";
    String string_local_file = "Local File";
	String string_send ="Send", string_share = "Share", string_store = "Store";
	String string_add = "Add", string_remove = "Remove";
	String string_only_full = "only available in sTracks full version.";

	/**
	 * onCreate sets both to this activity. Inner classes use them where they need the activity or
	 * a Context.
	 */
	Context context;
    FragmentActivity activity;
    /**
     * Created on the UI thread in onCreate, so every Runnable that worker threads post through it
     * runs on the UI thread. onDestroy removes its pending callbacks.
     */
    Handler handler;

    Display display;
    /**
     * Screen size in pixels at creation. The shorter side drives the text sizes of the header line
     * and the list rows.
     */
    int display_width, display_height;
    float font_scale = 1;
    Drawable progress_drawable, progress_spinner;

    /**
     * Preferences file that supplies the account data and the three label lists. Refreshed Strava
     * tokens, edited labels and the last import folder are written back to it.
     */
    SharedPreferences config;
    String pkg_name;
    /**
     * Timeout handed to stracks_client in onCreate.
     */
    int timeout = 10000;
    /**
     * Package version code scaled by 0.001 in onCreate, then passed to the stracks_client
     * constructor.
     */
    float stracks_version = 0;
    /**
     * Without the full version, refresh_track_list0 stops collecting local files at this count and
     * shows a toast.
     */
    int tracks_num_limit = 10;
    /**
     * An empty user or password makes stracks_login_check fail. An empty user also hides the
     * server tab and the server upload options.
     */
    String stracks_user = "", stracks_password;
    String strava_user = "";
    /**
     * Strava credentials are loaded from preferences and updated through the strava callback. An
     * empty access token counts as logged out. Course mode clears these fields in memory.
     */
    String strava_access_token = "";
    String strava_refresh_token = "";
    long strava_expires_at = 0;

    GoogleFitClient googleFitClient;

    /**
     * header1 to header4 select the local, server, Strava and trash views. footer1 to footer3
     * change their text and visibility with the view in set_current, and their actions in the
     * touch listener.
     */
    TextView header1, header2, header3, header4, header_line;
    TextView title_bar, title_help;
    ListView list_view;
    /**
     * file_list and name_list are index-parallel: row i shows name_list[i] for file_list[i], and
     * track_status[i] picks its color. TrackListAdapter holds this same file_list object. Rebuilds
     * therefore change the lists on the UI thread and then call notifyDataSetChanged.
     */
    ArrayList<File> file_list;
    ArrayList<String> name_list;
    TrackListAdapter track_list_adapter;
    /**
     * Sized by refresh_track_list0 from the number of candidates, which can exceed the number of
     * rows actually shown. refresh_title logs both sizes when they differ.
     */
    int track_status[];
	View cover_black;
    ProgressBar progress_bar;
    /**
     * Progress dialog shared by the upload, export and Strava status flows. download_dialog
     * replaces it with a fresh instance.
     */
    MyProgressDialog progress;
    TextView footer1, footer2, footer3;
    /**
     * Case-insensitive name order: file_cmp sorts ascending for courses and file_cmp_inv
     * descending for tracks. The descending order places a local name.trk directly before its
     * name.strava and name.stracks partners.
     */
    Comparator<File> file_cmp, file_cmp_inv;

    /**
     * Root of external storage from the intent, or null when absent. It is passed on to the file
     * picker.
     */
    File sd_external;

    /**
     * stracks_dir is the parent of track_dir. Courses, gpx, export, tmp and log are siblings of
     * track_dir, while Trash, Strava and Server are built inside it. server_dir and strava_dir act
     * as view markers and as parent folders for the File objects of remote entries.
     */
    File stracks_dir;
    File current_dir;
    File gpx_dir;
    File track_dir;
    File course_dir;
    File export_dir;
    File trash_dir;
	File tmp_dir;
    File log_dir;
	File server_dir;
	File strava_dir;
    /**
     * onCreate opens this writer on a truncated file. It stays null when opening fails, and log
     * then writes only to Logcat.
     */
    BufferedWriter log_writer;
    /**
     * Drives the once-a-second refresh of the recording row. It is created only when current_track
     * is set and is cancelled in onDestroy.
     */
    Timer timer;

    /**
     * upload_file holds the extra_file_path file when it exists. new_file names the track to mark
     * NEW in the next rebuild; a rebuild that ends through refresh_title clears it.
     */
    File upload_file;
	File new_file;
    int upload_mask;

	/**
	 * Athlete totals fetched in strava_track_list: activity count, distance in km and ascent.
	 * refresh_title shows them in the Strava view instead of summing the loaded rows.
	 */
	int strava_total_trks = 0;
	float strava_total_dist = 0;
	float strava_total_asc = 0;

	/**
	 * Remote listings. The File lists hold names derived from the remote names: cut to 16
	 * characters, with ':' and ' ' turned into '-'. The String lists hold the raw lines shown as
	 * rows. refresh_track_list0 reads both by index, so each pair keeps equal length.
	 */
	ArrayList<File> server_file_list;
	ArrayList<String> server_name_list;
	ArrayList<File> strava_file_list;
    ArrayList<String> strava_name_list;

	Dialog track_dialog;

	/**
	 * onCreate sets host, port, user, password and timeout. Each transfer installs its own
	 * LedaSocket before calling connect.
	 */
	sTracksClient stracks_client;
    String host;
    int port;

    /**
     * current_track names the file being recorded, or is "" when there is none. Its row gets no
     * menu, is skipped by filters and is redrawn by the timer. course_mode is set when track_dir
     * is named "Courses".
     */
    String current_track = "", language = "English";
    int unit_system = 0, dialog_style = MyDialog.STYLE_HOLO_LIGHT;
    boolean show_help = true, finished = false, course_mode = false;
    /**
     * ARGB colors. The *_label_clr values color the tab texts; the others color row text by view
     * and track_status.
     */
    int back_clr        = 0xff606060;
    int tracks_label_clr  = 0xff88ffa8;
    int server_label_clr  = 0xffa0b0ff;
    int strava_label_clr  = 0xffffb080;
	int trash_label_clr = 0xffe0e0e0;
    int inactive_label_clr = 0xff909090;
    int tracks_clr      = 0xffeeeeee;
    int server_clr      = 0xffeeeeee;
    int strava_clr      = 0xffeeeeee;
    int trash_clr      = 0xffeeeeee;
    int tracks_synced_clr1 = 0xffa0b0ff;
    int tracks_synced_clr2 = 0xffffb080;
    int tracks_synced_clr3 = 0xffffffa7;
    int server_synced_clr = 0xff88ffa8;
    int strava_synced_clr = 0xff88ffa8;
    int tracks_cur_clr  = 0xffc080f0;
    int tracks_new_clr  = 0xffc080f0;

	String upload_name = "", upload_description = "";
	String upload_path;
	String import_path = null;
	File import_file = null, export_file = null;

	/**
	 * Each remembered label list is one '@'-joined string with the most recent label first. They
	 * feed the label pickers, and the first entry of list 1 also labels FIT imports.
	 */
	String track_labels1 = "", track_labels2 = "", track_labels3 = "";
	
	/**
	 * Cleared while a background list refresh runs. The tab and footer touch listener ignores
	 * touches while it is false.
	 */
	boolean buttons_enabled = true;
	/**
	 * Read by import_gpx's point handler. When true, the handler stops the read and the result is
	 * discarded.
	 */
	boolean gpx_importing_canceled = false;
	/**
	 * Running count of points written by export_fit across all tracks of one export. Progress
	 * updates read it.
	 */
	int counter = 0;
	
	/**
	 * Pixels per dp, rounded to an integer in onCreate; for example 2.625 gives 3. Used for
	 * paddings, margins and strokes.
	 */
	int dip = 1;
    /**
     * Sums of the distance and ascent columns of the shown rows. refresh_track_list0 collects them
     * and refresh_title shows them.
     */
    float sum_dist = 0, sum_ascent = 0;

    /**
     * Strava client whose callbacks send toasts and dialogs to this activity and store tokens
     * whenever they are refreshed.
     */
    Strava strava = new Strava() {
        @Override
        public void showToast(String msg) {
            TrackListActivity.this.show_toast(msg);
        }

        @Override
        public void ack(String title, String msg) {
            TrackListActivity.this.acknowledge(title, msg);
        }

        @Override
        public void update(String access_token, String refresh_token, long expires_at, boolean flag) {
            // Receives the refreshed tokens. expires_at is in seconds, hence the multiplication by
            // 1000 before formatting it for the toast.
            TrackListActivity.this.strava_access_token = access_token;
            TrackListActivity.this.strava_refresh_token = refresh_token;
            TrackListActivity.this.strava_expires_at = expires_at;

            // The expiry is shown in local date and time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
            TrackListActivity.this.show_toast_long("Strava Token Refresh\n" + sdf.format(Long.valueOf(expires_at * 1000L)));

            // persist the refreshed tokens
            SharedPreferences.Editor editor = TrackListActivity.this.config.edit();
            editor.putString("strava_access_token", TrackListActivity.this.strava_access_token);
            editor.putString("strava_refresh_token", TrackListActivity.this.strava_refresh_token);
            editor.putLong("strava_expires_at", TrackListActivity.this.strava_expires_at);
            // commit writes synchronously, so the new tokens are stored before the callback
            // returns.
            editor.commit();
        }
    };

    /**
     * Converts dp to pixels with the scale densityDpi/160 and rounds half up. At 480 dpi, 10 dp
     * gives 10 * 3 + 0.5 = 30.5, which the cast truncates to 30.
     */
    int DipToPixels(float dip_s) {
        float scale = context.getResources().getDisplayMetrics().densityDpi / 160f;
        int Pixels = (int) (dip_s * scale + 0.5);
        return Pixels;
    }

    // -----------------------------------
    String format(String str, Object... args) {
        // Formats with Locale.US so numbers use a decimal point. The row parsing in
        // refresh_track_list0 and the info-line values written by the edit dialog rely on that
        // point.
        return String.format(Locale.US, str, args);
    }


    // ---------------------------------
    void log(String str) {
        // Writes to Logcat under the tag "sTracks" and, when the log file is open, as one flushed
        // line. An empty string adds a blank line.
        Log.v("sTracks", str);

        if (log_writer == null) return;

        try {
            // Flushing after every line keeps the file current if the process ends abruptly.
            if (str.length() > 0) log_writer.write(str);
            log_writer.newLine();
            log_writer.flush();
        } catch (IOException e) {
            return;
        }
    }

    // ---------------------------------
    void vibrate(int delay) {
        // Vibrates for delay milliseconds through the system vibrator service.
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(delay);
    }

    // ---------------------------------
    int assertion(boolean bool, String msg) {
        // Logs the message when bool is false, then divides by zero, so a failed check throws
        // ArithmeticException. On success it returns 1.
        if (!bool) log( "Assertion failed: " + msg);
        return 1/(bool?1:0);
    }


    // ---------------------------------
    int getInfoInteger(String key_, String str) {
        // Parses the integer after key_. For example, key "laps=" and text "laps=3" give 3.
        // Returns 0 when str lacks the prefix and throws NumberFormatException on a malformed
        // number.
        int result = 0;
        if (str.startsWith(key_)) {
            result = Integer.parseInt(str.substring(key_.length()));
        }
        return result;
    }

    // ---------------------------------
    double getInfoFloat(String key_, String str) {
        // Same as getInfoInteger, but parses a float and widens it to double. Returns 0 when the
        // prefix is absent.
        double result = 0;
        if (str.startsWith(key_)) {
            result = Float.parseFloat(str.substring(key_.length()));
        }
        return result;
    }


    // ---------------------------------
    boolean substring_equal(String str1, String str2, int len1, int len2) {
        // Compares two names after removing the ".trk", ".stracks" and ".strava" suffixes, so
        // "x.trk" matches both "x.stracks" and "x.strava". refresh_track_list0 uses this to pair
        // local tracks with remote entries.
        str1 = str1.replace(".trk", "").replace(".stracks","").replace(".strava","");
        str2 = str2.replace(".trk", "").replace(".stracks","").replace(".strava","");
        return str1.equals(str2);
    }

    // ---------------------------------
    long fileSize( File file) {
        // Counts bytes by reading the whole file in 1024-byte blocks. Returns 0 when the file
        // cannot be opened or read.
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] buf = new byte[1024];
            long size = 0;
            int len;
            while ( (len = fis.read(buf)) != -1)
                size += len;
            fis.close();
            return size;
        } catch (IOException e) {}

        return 0;
    }

    // ---------------------------------
    void open_text_file(File file) {
        // Opens the file in FileViewerActivity, passing its path and an update interval of 0.
        Bundle extras = new Bundle();

        extras.putString("file_name", file.getPath());
        extras.putInt("update_interval", 0);
        Intent intent = new Intent(this, FileViewerActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    // ---------------------------------
    int number_of_courses() {
        // Counts .trk files in course_dir. Default course names use this count plus one, so three
        // courses give "Course-4".
        int counter = 0;

        File[] file_array = course_dir.listFiles();

        for (File file : file_array) {
            if (!file.getName().endsWith(".trk")) continue;
            else counter ++;
        }

        return counter;
    }

    // ---------------------------------
    void send_track_by_email(String subject, File file) {
        // Sends the file as an email attachment through a chooser. The FileProvider authority is
        // the package name, and nothing is started when no URI results.
        Intent email_intent = new Intent(Intent.ACTION_SEND);
        email_intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        email_intent.putExtra(Intent.EXTRA_TEXT, subject);
        email_intent.setType("message/rfc822");

        // The authority must match the provider declared under the package name for getUriForFile
        // to resolve the file.
        Uri contentUri = FileProvider.getUriForFile(this, pkg_name, file);
        if (contentUri != null) {
            email_intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(email_intent, "Sending Track"));
        }
    }

    // ---------------------------------
    boolean stracks_login_check(boolean show_me) {
        // True when both user and password are set. Otherwise, if show_me is set, a dialog
        // explains where to log in.
        if (!stracks_user.equals("") && !stracks_password.equals(""))
            return true;

        if (show_me) {
            MyDialog dialog1 = new MyDialog(this, "sTracks");
            dialog1.setMessage(string_login_required + ":\n" + "MENU  --->  Accounts");

            // The login button appears only in the full version; the free version offers OK alone.
            if (sTracksRoot.full_version) {
                dialog1.setPositiveButton(string_login_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // return to the caller, which performs the login
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_LOGIN, 1);

                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }

            dialog1.setNegativeButton(string_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog1.show();
        }

        return false;
    }

    // ---------------------------------
    boolean strava_loading_check(String str) {
        // Strava logins, downloads and uploads need the full version. Otherwise a dialog naming
        // the action explains this and false is returned.
        if (!sTracksRoot.full_version) {
            acknowledge("Strava " + str, string_only_full);
            return false;
        }

        return true;
    }

    // ---------------------------------
    boolean strava_login_check(boolean show_me) {
        // Logged in means a non-empty access token. The prompt's login button ends the screen with
        // EXTRA_LOGIN set to 2.
        if (!strava_access_token.equals(""))
            return true;

        if (show_me) {
            // In the free version the full-version note replaces the login prompt.
            if (!strava_loading_check("Login")) return false;

            MyDialog dialog2 = new MyDialog(this, "Strava");
            dialog2.setMessage(string_login_required + ":\n" + "MENU  --->  Accounts");

            dialog2.setPositiveButton(string_login_now, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // return to the caller, which performs the login
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_LOGIN, 2);

                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            dialog2.setNegativeButton(string_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog2.show();
        }

        return false;
    }

    /**
     * Fetches one page of Strava activities and appends a derived File and the raw line for each
     * to the Strava lists. It then queues a detail rebuild. Returns the number of activities on
     * the page, which callers use to detect the last page.
     */
    int strava_track_page(int current_page, int page_size) {
        ArrayList<String> feature_list = strava.getTrackList(current_page, page_size);

        for (int i = 0; i < feature_list.size(); i++) {
            String name = feature_list.get(i);
            // File name from the first 16 characters, with ':' and ' ' replaced by '-'. For
            // example, "ab cd:ef gh ij kl" gives "ab-cd-ef-gh-ij-k". The server listing uses the
            // same rule, so names line up with local tracks.
            name = (name.length() > 16 ? name.substring(0, 16) : name).replaceAll(":","-").replaceAll(" ","-");

            strava_file_list.add(new File(track_dir, name));
            strava_name_list.add(feature_list.get(i));
        }
        // Each page triggers a rebuild, so rows appear while later pages are still loading.
        refresh_track_list(0, true);

        return feature_list.size();
    }


  /**
   * Called on a worker from refresh_track_list0. Loads the athlete totals, then the first page of
   * 100 synchronously, and the remaining pages on another worker.
   */
  void strava_track_list() {

    if (!strava_login_check(false)) return;

    set_title("www.strava.com");

    strava.loadAthleteTotals();
    strava_total_trks = strava.getTotalTracks();
    // Distance arrives in meters and is kept in km for the title.
    strava_total_dist = strava.getTotalDistance() * 0.001f;
    strava_total_asc = strava.getTotalAscent();

    // Both lists are emptied first so a reload does not append pages to an older listing.
    strava_file_list.clear();
    strava_name_list.clear();

    final int first_count = strava_track_page(1, 100);

    // Header 3 shows the running count only while the Strava view is current.
    if(current_dir==strava_dir) handler.post(new Runnable() {
      @Override
      public void run() {
        header3.setText(format("%d", first_count));
      }
    });

    // Stops when the first page already holds every activity counted in the totals. For example,
    // 250 activities load as 100 + 100 + 50; the short last page ends the loop.
    if (first_count == strava_total_trks) {
      return;
    }

    // load the remaining pages in the background
    new MyThread() {
      int count = first_count;

      @Override
      public void run() {
        // At most 20 pages of 100 are read, so a listing stops at 2000 activities.
        for (int i = 2; i <= 20; i++) {
          int n = strava_track_page(i, 100);
          count += n;
          if(current_dir==strava_dir) handler.post(new Runnable() {
            @Override
            public void run() {
              header3.setText(format("%d", count));
            }
          });
          if (n<100) break;
        }
        // The count stays in the Strava tab for 2 s before the tab text is restored.
        sleep(2000);
        handler.post(new Runnable() {
          @Override
          public void run() {
            header3.setText("Strava");
          }
        });
      }
    }.start();
  }

  /**
   * Polls an upload. Returns its status text, or the error text when the response has a non-null
   * "error" value or when there is no response at all. Values are cut from the JSON by text
   * search: from after the key to the next comma, with quotes removed. For example,
   * "status":"ready", gives ready.
   */
  String strava_upload_status(String id) {
    strava.checkUploadStatus(id);
    String activity_id = "";
    String error = "";
    String status = "";
    String result = strava.getResult();
    if (result==null) {
      error = strava.getError();
    }
    else {
      int idx0 = result.indexOf("\"id\":");
      if (idx0!=-1) {
        idx0 += 5;
        int idx1 = result.indexOf(",", idx0);
        activity_id = result.substring(idx0, idx1).replace("\"", "").trim();
      }
      int idx2 = result.indexOf("\"error\":");
      if (idx2!=-1) {
        idx2 += 8;
        int idx3 = result.indexOf(",", idx2);
        error = result.substring(idx2, idx3).replace("\"", "").trim();
      } else {
        error = "null";
      }
      int idx4 = result.indexOf("\"status\":");
      if (idx4!=-1) {
        idx4 += 9;
        int idx5 = result.indexOf(",", idx4);
        status = result.substring(idx4, idx5).replace("\"", "").trim();
      }
    }
    // A JSON null reads as the word null, which is how a clean response is recognised here.
    if (error.equals("null")) return status;
    else return error;
  }

  /**
   * Uploads a FIT or GPX file as a ride and returns the "id" from the response, which the status
   * polling uses. Returns "0" for an unsupported format, a missing login, no response or a
   * reported error. A response without an "error" key also yields "0", because error then stays
   * empty rather than "null".
   */
  String strava_upload(File file, String ext, final String name, String description) {
    String activity_id = "0";
    if(!ext.equals("gpx")&&!ext.equals("fit")) {
      acknowledge("Strava Upload", "Unsupported Format: " + ext);
      return "0";
    }
    if(!strava_login_check(true)) return "0";
    strava.uploadActivity(name, file, ext, "ride", description);
    String error = "";
    String status = "";
    String result = strava.getResult();
    if (result==null) {
      acknowledge("Strava Error", strava.getError());
    } else {
      int idx0 = result.indexOf("\"id\":");
      if (idx0!=-1) {
        idx0 += 5;
        int idx1 = result.indexOf(",", idx0);
        activity_id = result.substring(idx0, idx1).replace("\"", "").trim();
      }
      int idx2 = result.indexOf("\"error\":");
      if (idx2!=-1) {
        idx2 += 8;
        int idx3 = result.indexOf(",", idx2);
        error = result.substring(idx2, idx3).replace("\"", "").trim();
      }
      int idx4 = result.indexOf("\"status\":");
      if (idx4!=-1) {
        idx4 += 9;
        int idx5 = result.indexOf(",", idx4);
        status = result.substring(idx4, idx5).replace("\"", "").trim();
      }
      if (!error.equals("null")) {
        acknowledge(name, result);
        activity_id = "0";
      }
    }
    return activity_id;
  }

  /**
   * Downloads the named Strava activity into file. Activities whose listing line contains
   * "manual=true" are refused. Failures are reported in a dialog and return false.
   */
  boolean strava_download(String name, File file) {
    if(!strava_login_check(true)) return false;
    if(!strava_loading_check("Download")) return false;
    String strava_id = strava_track_id(name);
    if(strava_id==null) {
      acknowledge("Strava", "Track "+name+" not found.");
      return false;
    }
    if(strava_manual(name)) {
      acknowledge("Strava", "Manual Activity.");
      return false;
    }
    strava.downloadActivity(strava_id, file);
    // An empty error string after the download call means success.
    if (!strava.getError().equals("")) {
      acknowledge("Strava Error", strava.getError());
      return false;
    }
    return true;
  }

  /**
   * Returns the text after "id=" in the first listing line that starts with name. Returns null,
   * after a dialog, when no line matches or the matching line has no id.
   */
  String strava_track_id(String name) {
    String t, s;
    int index0,index1;
    t = null;
    for (int i = 0; i < strava_name_list.size(); i++) {
      s = strava_name_list.get(i);
      if (s.startsWith(name)) {
        index0 = s.indexOf("id=");
        if(index0!=-1) {
          index0+=3;
          t = s.substring(index0);
        }
        break;
      }
    }
    if(t==null) acknowledge(name,"Cannot find Strava-Id.");
    return t;
  }

  /**
   * True when the first listing line starting with name contains "manual=true"; false when nothing
   * matches.
   */
  boolean strava_manual(String name) {
    String t = null;
    String s;
    for (int i = 0; i < strava_name_list.size(); i++) {
      s = strava_name_list.get(i);
      if (s.startsWith(name)) {
        t = s;
        break;
      }
    }
    if(t==null) return false;
    if(t.indexOf("manual=true")!=-1) return true;
    return false;
  }

  /**
   * Looks up the id on the calling thread, then deletes on a worker and queues a Strava list
   * reload. The list progress bar covers the request.
   */
  void strava_delete(String name) {
    if(!strava_login_check(true)) return;
    // The bar is shown first and is also hidden on the early return when no id is found.
    show_progress_bar(true);
    final String activity_id = strava_track_id(name);
    if(activity_id==null) {
      show_progress_bar(false);
      return;
    }
    new MyThread(){
      @Override
      public void run() {
        strava.deleteActivity(activity_id);
        if(strava.getResult()==null) acknowledge("Strava Delete", "Something went wrong.");
        show_progress_bar(false);
        refresh_track_list(2, false);
      }
    }.start();
  }

  /**
   * Toasts are posted to the handler, so worker threads and callbacks can call this and
   * show_toast_long.
   */
  void show_toast(final String txt) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        MyToast my_toast = new MyToast(context, txt, R.drawable.tv_back_white1);
        my_toast.setTextColor(Color.BLACK);
        my_toast.show();
      }
    });
  }

  void show_toast_long(final String txt) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        MyToast my_toast = new MyToast(context, txt, R.drawable.tv_back_white1);
        my_toast.setTextColor(Color.BLACK);
        my_toast.show_long();
      }
    });
  }

  /**
   * Dismisses on the UI thread if the dialog is still showing. Exceptions, for example from a
   * window that is already gone, are logged.
   */
  void dismiss_dialog(final MyDialog dlg) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if(!dlg.isShowing()) return;
        try {
          dlg.dismiss();
        } catch (final Exception e) {
          log("dismiss: "+e.toString());
        }
      }
    });
  }

  /**
   * Shows a one-button message unless the activity is finishing. The show is posted, so callers on
   * worker threads can use it.
   */
  void acknowledge(String title, String msg) {
    MyDialog d = new MyDialog(this, title);
    d.setMessage(msg);
    d.setPositiveButton(string_ok, null);
    final MyDialog dlg = d;
    if(!isFinishing()) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          dlg.show();
        }
      });
    }
  }

  /**
   * Sets the title bar on the UI thread and enlarges the first up arrow by 1.4, making the ascent
   * unit built by refresh_title stand out.
   */
  void set_title(String txt) {
    final Spannable span = new SpannableString(txt);
    int idx = txt.indexOf("\u2191");
    if (idx!=-1) span.setSpan(new RelativeSizeSpan(1.4f), idx, idx + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    handler.post(new Runnable() {
      @Override
      public void run() {
        title_bar.setText(span);
      }
    });

  }

  /**
   * Also notifies the adapter, so rows changed in the shared lists are redrawn when the bar
   * toggles.
   */
  void show_progress_bar(final boolean f) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // The adapter is notified on every toggle, in either direction.
        track_list_adapter.notifyDataSetChanged();
        if(f) progress_bar.setVisibility(View.VISIBLE);
        else progress_bar.setVisibility(View.INVISIBLE);
      }
    });
  }

  /**
   * Builds the title from the row count and the column sums. For example, 12 rows with 345.6 km
   * and 2100 m read as "12 Tracks", then "346 km", then "2100 ↑m". In course mode only the count
   * appears, as "1 Course" or "n Courses".
   */
  void refresh_title() {
    int count = 0;
    String stitle = "";
    if(current_dir==track_dir) {
      count = file_list.size();
    }
    else if(current_dir==trash_dir) {
      count = file_list.size();
    }
    else if(current_dir==server_dir) {
      count = server_file_list.size();
    }
    else if(current_dir==strava_dir) {
      // The Strava view shows the athlete totals, not the loaded rows.
      count = strava_total_trks;
      sum_dist = strava_total_dist;
      sum_ascent = strava_total_asc;
    }

    if(course_mode) {
      if(count==1) stitle = format("%d  ",count)+string_course;
      else stitle = format("%d  ",count)+string_courses;
    }
    else {
      // The singular "Track" is used only when both sums are 0; any distance or ascent gives the
      // fixed "Tracks".
      if(sum_dist==0&&sum_ascent==0) {
        stitle = format("%d Track",count);
        if(count!=1) stitle += "s";
      }
      else stitle = format("%d Tracks",count);
      if(sum_dist>0) stitle += format("  %6.0f km",sum_dist);
      if(sum_ascent>0) stitle += format("  %7.0f \u2191m",sum_ascent);
    }

    if(current_dir==track_dir||current_dir==server_dir||current_dir==strava_dir) {
      if(file_list.size()!=track_status.length) {
        log("file_list: size  = "+file_list.size());
        log("track_status: sz = "+track_status.length);
      }
      for(int k=0;k<file_list.size();k++) {
        assertion(k<track_status.length,"i < track_status.length");
        int status = track_status[k];
      }
    }

    set_title(stitle);
  }

  /**
   * Moves the file into dir under the same name by renaming it.
   */
  void move_file_to_dir(File f, File dir) {
    f.renameTo(new File(dir, f.getName()));
  }

  void move_file(File old, File dir, String name) {
    old.renameTo(new File(dir, name));
  }

  /**
   * Converts a FIT file into trk_file on the calling thread and reports progress in kB on
   * progress_bar through the handler. Distance sums the point-to-point distances. Ascent counts
   * only climbs that move more than 3 m from the last reference altitude. After a clean read the
   * info line is created; a reader error is shown and the method returns before that.
   */
  void import_fit(final File fit_file, final File trk_file, final ProgressBar progress_bar) {
    log("import_fit: file = "+fit_file.getName());
    // The file size in kB sets the bar maximum; for example, 51200 bytes give 50.
    long flen = fileSize(fit_file);

    final int kb = (int)(flen/1024);

    progress_bar.setMax(kb);
    progress_bar.setProgress(0);

    FitReader freader = new FitReader(fit_file.getPath()) {

      TrkWriter trk_writer;

      @Override
      public void handle_track_begin(int activity, String date) {
        // The writer is created at the track begin. The first 10 characters of the date serve as
        // the track name, and the device model is recorded.
        trk_writer = new TrkWriter(trk_file);
        String devname = Build.MODEL;
        trk_writer.begin_track(date.substring(0, 10), devname);
      }

      final double ascent_eps = 3.0;

      double total_dist = 0;
      double total_ascent = 0;
      double ascent_last_alt = 0;
      Location last_loc = null;
      float lastkb = 0f;

      @Override
      public void handle_trackpoint(int record, Location loc, double timer_minutes, int hr, int cad) {


        if (progress_bar!=null) {
          // Progress is estimated at 40 records per kB (record * 0.025) and posted only when it
          // grows by more than 1. For example, record 80 gives 2.
          float kb = record * 0.025f;
          if (kb > lastkb + 1) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                progress_bar.setProgress((int) kb);
              }
            });
            lastkb = kb;
          }
        }

        double alt = loc.getAltitude();
        double lon = loc.getLongitude();
        // points without position data take it from the previous point
        if (alt == 0 || lon == 0) {
          // A first point without position data has nothing to copy from and is dropped.
          if (last_loc == null) return;
          double lat = last_loc.getLatitude();
          alt = last_loc.getAltitude();
          lon = last_loc.getLongitude();
          loc.setAltitude(alt);
          loc.setLongitude(lon);
          loc.setLatitude(lat);
        }
        if (last_loc != null) {
          total_dist += loc.distanceTo(last_loc);
        }
        if (last_loc == null) {
          ascent_last_alt = alt;
        } else {
          // Ascent hysteresis: with reference 100 m, readings of 102 and then 103.5 add 3.5 m and
          // move the reference to 103.5. A later drop to 99 moves the reference without adding
          // anything.
          double alt_diff = alt - ascent_last_alt;
          if (Math.abs(alt_diff) > ascent_eps) {
            if (alt_diff > 0) total_ascent += alt_diff;
            ascent_last_alt = alt;
          }
        }
        // Cumulative distance and ascent travel with each point; the remaining arguments are
        // constants.
        TrackPoint trkpt = new TrackPoint(0, loc, total_dist, total_ascent, hr, 0, cad, -100);
        trk_writer.add_point(trkpt);
        last_loc = loc;
      }

      @Override
      public void handle_lap(int lap) {
        if (trk_writer != null)
          trk_writer.add_lap();
      }

      @Override
      public void handle_track_end() {
        handler.post(new Runnable() {
          @Override
          public void run() {
            progress_bar.setProgress(kb);
          }
        });
        // A track without points is deleted. Otherwise it is labelled with the newest entry of
        // list 1, the part of track_labels1 before the first '@'. For example, "Bike@Run" gives
        // "Bike".
        int n = trk_writer.finish_track();
        if (n == 0) {
          trk_file.delete();
        } else {
          TrkReader trkreader = new TrkReader(trk_file) {
            @Override
            public void file_error(String file_name, String message) {
              log(message);
            }
          };
          int att_idx = track_labels1.indexOf("@");
          int att_len;
          if(att_idx==-1) att_len = track_labels1.length();
          else att_len = att_idx;
          String attrib_txt = track_labels1.substring(0,att_len);
          trkreader.addLabels(attrib_txt);
        }
      }
    };
    // Reads synchronously; all the handle_ callbacks above run on this thread before read returns.
    freader.read();
    String errmsg = freader.get_error();
    if (errmsg != null) {
      acknowledge("FIT Error", errmsg);
      return;
    }
    // A fresh reader writes the info line for the finished file.
    TrkReader trkreader = new TrkReader(trk_file);
    trkreader.createInfoLine();
  }

  /**
   * Shows a progress dialog and converts the file on a worker into tmp/fit_import.trk. It then
   * opens track_edit_dialog in import mode with the FIT name minus ".fit". That dialog either
   * renames the temporary file into track_dir or deletes it.
   */
  public void import_fit_dialog(final File fit_file) {
    String fit_file_name = fit_file.getName();
    final String trk_name = fit_file_name.replace(".fit","");

    int idp1 = DipToPixels(1);
    final MyDialog dialog = new MyDialog(this,"FIT Import");
    dialog.setMessage(fit_file_name);
    final ProgressBar progress = dialog.newProgressBar();
    LinearLayout ly = new LinearLayout(this);
    ly.setOrientation(LinearLayout.VERTICAL);
    ly.setPadding(10*idp1,5*idp1,10*idp1,20*idp1);
    ly.addView(progress);
    dialog.addView(ly);

    dialog.show();

    new MyThread() {
      public void run() {
        // Fixed temporary name; track_edit_dialog later renames or deletes this file.
        File trk_file = new File(tmp_dir,"fit_import.trk");
        import_fit(fit_file,trk_file,progress);
        // Brief pause so the full bar is visible before the dialog closes.
        sleep(500);
        dialog.dismiss();
        handler.post(new Runnable() {
          @Override
          public void run() {
            track_edit_dialog(trk_file,trk_name);
          }
        });
      }
    }.start();
  }

  /**
   * Reads the GPX file twice. The first pass supplies the generic track name and the point count
   * for the bar maximum. The second pass writes each point with running distance and ascent, using
   * a 2 m ascent threshold. The result is deleted when the import was canceled or produced no
   * points.
   */
  void import_gpx(File gpx_file, final File trk_file, final ProgressBar progress_bar) {
    log("import_gpx: file = "+gpx_file.getName());

    GpxReader gpx_reader = new GpxReader(gpx_file) {
      public void write_log(String text) { log(text); }
    };
    gpx_reader.read();
    // This first reader only supplies the name and the point count.
    String track_name = gpx_reader.generic_track_name();
    final int number_of_points = gpx_reader.number_of_points();
    progress_bar.setMax(number_of_points);
    progress_bar.setProgress(0);

    final TrkWriter trk_writer = new TrkWriter(trk_file);
    trk_writer.begin_track(track_name,Build.MODEL);

    GpxReader gpxreader = new GpxReader(gpx_file) {

      final double ascent_eps = 2.0;

      public void write_log(String text) { log(text); }

      double total_dist = 0;
      double total_ascent = 0;
      double ascent_last_alt = 0;
      Location last_loc = null;
      int count = 0;

      public boolean point_handler(int type, Location loc, int hr, int cad) {
        ++count;
        if(progress_bar!=null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              progress_bar.setProgress(count);
            }
          });
        }
        if(last_loc!=null) {
          total_dist += loc.distanceTo(last_loc);
        }
        double alt = loc.getAltitude();
        if (last_loc == null) {
          ascent_last_alt = alt;
        } else {
          double alt_diff = alt - ascent_last_alt;
          if (Math.abs(alt_diff) > ascent_eps) {
            if (alt_diff > 0) total_ascent += alt_diff;
            ascent_last_alt = alt;
          }
        }
        TrackPoint trkpt = new TrackPoint(0, loc, total_dist, total_ascent, hr, 0, cad, -100);
        trk_writer.add_point(trkpt);
        last_loc = loc;
        // Returning false ends the GPX read early.
        return !gpx_importing_canceled;
      }

      public void track_handler() {
        log("import_gpx: "+count+" points.");
        handler.post(new Runnable() {
          @Override
          public void run() {
            progress_bar.setProgress(number_of_points);
          }
        });
      }
    };

    gpxreader.read();

    int n_points = trk_writer.finish_track();
    if((!gpx_importing_canceled)&&n_points!=0) {
      TrkReader trkreader = new TrkReader(trk_file) {
        @Override
        public void file_error(String file_name, String message) {
          log(message);
        }
      };
      trkreader.createInfoLine();
    }
    else  {
      trk_file.delete();
    }

  }

  /**
   * Same flow as import_fit_dialog. Both write tmp/fit_import.trk, so two imports started together
   * would share one file.
   */
  public void import_gpx_dialog(final File gpx_file) {
    String gpx_file_name = gpx_file.getName();
    final String trk_name = gpx_file_name.replace(".gpx","");

    int idp1 = DipToPixels(1);
    final MyDialog dialog = new MyDialog(this,"GPX Import");
    dialog.setMessage(gpx_file_name);
    final ProgressBar progress = dialog.newProgressBar();
    LinearLayout ly = new LinearLayout(this);
    ly.setOrientation(LinearLayout.VERTICAL);
    ly.setPadding(10*idp1,5*idp1,10*idp1,20*idp1);
    ly.addView(progress);
    dialog.addView(ly);

    dialog.show();

    new MyThread() {
      public void run() {
        File trk_file = new File(tmp_dir,"fit_import.trk");
        import_gpx(gpx_file,trk_file,progress);
        sleep(500);
        dialog.dismiss();
        handler.post(new Runnable() {
          @Override
          public void run() {
            track_edit_dialog(trk_file,trk_name);
          }
        });
      }
    }.start();
  }

  /**
   * Writes trk_file as a GPX file with one track and one lap. The point count sets the bar
   * maximum, and progress is posted every 100 points. A non-null finish_text then turns the dialog
   * into a plain message for the next step, such as the Strava status polling.
   */
  void export_gpx(File trk_file, File gpx_file, final MyProgressDialog progress, final String finish_text) {
    log("export_gpx: "+trk_file.getName());

    String track_name = trk_file.getName().replace(".trk","");

    TrkReader trkreader = new TrkReader(trk_file) {
      @Override
      public void file_error(String file_name, String message) {
        log(message);
      }
    };

    // A first read counts the points for the bar maximum.
    final int number_of_points = trkreader.number_of_points();
    if(progress!=null) handler.post(new Runnable() {
      @Override
      public void run() {
        progress.setMax(number_of_points);
      }
    });

    final GpxWriter gpx_writer = new GpxWriter(gpx_file);
    // The whole track becomes one GPX track containing a single lap.
    gpx_writer.begin_track(track_name);
    gpx_writer.begin_lap();

    TrkReader trkreader2 = new TrkReader(trk_file) {
      int count = 0;
      int last_count = 0;
      @Override
      public void file_error(String file_name, String message) {
        log(message);
      }
      @Override
      public boolean handle_trackpoint(int index, Location loc, double dist, double speed, double ascent, int hr, int power, int cadence, int temp) {
        ++count;
        // Progress is posted at points 100, 200, 300 and so on, and only when a dialog was given.
        boolean show = progress!=null & count%100==0;
        if(show) {
          last_count = count;
          handler.post(new Runnable() {
            @Override
            public void run() {
              progress.setProgress(count);
            }
          });
        }
        double lon = loc.getLongitude();
        double lat = loc.getLatitude();
        double height = loc.getAltitude();
        long time = loc.getTime();
        gpx_writer.add_point(time,lon,lat,height,speed,hr,power);
        return true;
      }
      @Override
      public void handle_track_end() {
        log("import_gpx: "+count+" points.");
        gpx_writer.finish_lap();
        gpx_writer.finish_track();
        if(progress!=null) handler.post(new Runnable() {
          @Override
          public void run() {
            progress.setProgress(number_of_points);
          }
        });
      }
    };
    trkreader2.read();

    if(progress!=null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          progress.setProgress(number_of_points);
          if(finish_text!=null) {
            progress.setProgressNumberFormat("");
            progress.setMessage(finish_text);
            progress.setProgress(0);
          }
        }
      });
    }
  }

  /**
   * Single-track form: wraps the file in a list and delegates to the list version.
   */
  void export_fit(File trk_file, File fit_file, MyProgressDialog progress, String finish_text) {
    String activity = trk_file.getName().replace(".trk","");
    log("export_fit: "+activity);
    ArrayList<File> list = new ArrayList<>();
    list.add(trk_file);
    export_fit(list,fit_file,progress,finish_text);
  }

    /**
     * Writes several tracks as activities of one FIT file. Each track is read twice: once to sum
     * the points for the bar maximum, and once to write points, laps and breaks. The activity
     * field counter is shared by all tracks, so progress runs from 0 to the total across the whole
     * export.
     */
    void export_fit (ArrayList<File> tracks, File file, MyProgressDialog dialog, String msg) {

        log ("export_fit: tracks = " + tracks.size());

        // this is to find the total number of trackpoints
        int total_points = 0;

        // we will read each track twice: 1st for counting trackpoints, 2nd for extracting data
        for (int i=0; i<tracks.size(); i++)
            total_points += (new TrkReader(tracks.get(i))).number_of_points();

        // create the output file
        final FitWriter fit = new FitWriter(file);

        // number of trackpoints written so far
        counter = 0;

        // if some progress bar was given we have to update it now.
        if (dialog != null) {
            final int num_points = total_points;
            final MyProgressDialog progress = dialog;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progress.setMax(num_points);
                }
            });
        }

        // read all trackfiles
        for (int i = 0; i < tracks.size(); i++) {

            // name the current activity
            final File track_file = tracks.get(i);

            // start a new activity
            fit.begin_track(track_file.getName().replace(".trk", ""));

            // now read all trackpoints of the current activity
            new TrkReader(track_file) {

                int count = 0;
                long last_time = 0;

                @Override
                public void file_error(String file_name, String message) {
                    log(message);
                }

                // handle pause/resume: the break lasts from the last point to resume_time
                @Override
                public void handle_break(int seq_no, long resume_time) {
                    fit.add_break(resume_time - last_time);
                }

                @Override
                public boolean handle_trackpoint(int index, Location loc, double dist, double speed, double ascent, int hr, int power, int cadence, int temp) {

                    counter++;
                    count++;

                    if (dialog != null && counter % 100 == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.setProgress(counter);
                            }
                        });
                    }

                    // Altitude goes to the writer as float and the ascent as int, truncating 21.7
                    // to 21.
                    long time = loc.getTime();
                    last_time = time;
                    double pos_x = loc.getLongitude();
                    double pos_y = loc.getLatitude();
                    double pos_z = loc.getAltitude();

                    // write the entire assembly to the fit file
                    fit.add_point (time, pos_x, pos_y, (float) pos_z, (float) dist, (float) speed, (int) ascent, hr, power, cadence, temp);

                    return true;
                }

                @Override
                public void handle_lap (int index) {
                    fit.add_lap();
                }

                @Override
                public void handle_track_end () {
                    // file completed
                    log("export_fit: " + count + " points.");
                    fit.finish_track();
                }
            }.read();

        }

        // Datei abschließen
        fit.close();

        // After close the bar is filled. With a message, the dialog then switches to text only, as
        // export_gpx does.
        if (dialog != null) {
            final int num_points = total_points;
            final MyProgressDialog progress = dialog;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progress.setProgress(num_points);
                    if (msg != null) {
                        progress.setProgressNumberFormat("");
                        progress.setMessage(msg);
                        progress.setProgress(0);
                    }

                }
            });
        }

    }

    /**
     * Loads a drawable resource through the activity, which applies its theme.
     */
    Drawable getDrawableRes (int res) {
        return getDrawable(res);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// Reads the intent extras and preferences, derives every folder from track_dir, and builds
	// tabs, footers and the list. It then starts either the automatic upload or a full list load,
	// and finally any import passed in.
	super.onCreate(savedInstanceState);
        finished = false;
	setContentView(com.cyratia.stracks.R.layout.track_list);
        pkg_name = getPackageName();
	list_view = (ListView)findViewById(com.cyratia.stracks.R.id.list);

	cover_black = findViewById(com.cyratia.stracks.R.id.cover_black);
	cover_black.setVisibility(View.GONE);


        // The version code is divided by 1000; for example 1234 becomes 1.234.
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
	// The dp-to-pixel factor is rounded to an integer: 420 dpi gives 2.625 + 0.5, truncated to 3.
	dip = (int)((dm.densityDpi / 160.0f) + 0.5f);  // Pixel Conversion

        Intent intent = getIntent();

        // Server address for stracks_client. Without these extras the host stays null and the port
        // 0.
        if (intent.hasExtra("extra_server_host")) {
	    host = intent.getStringExtra("extra_server_host");
	}

        if (intent.hasExtra("extra_server_port")) {
	    port = intent.getIntExtra("extra_server_port", 0);
	}

	// Labels and account data come from the shared preferences file.
	config = getSharedPreferences("sTracksPrefsFile", 0);
	track_labels1 = config.getString("track_labels1", "");
	track_labels2 = config.getString("track_labels2", "");
	track_labels3 = config.getString("track_labels3", "");

	stracks_user = config.getString("user", "");
	stracks_password = config.getString("password", "");

	strava_user = config.getString("strava_user", "");
	strava_access_token = config.getString("strava_access_token", "");
	strava_refresh_token = config.getString("strava_refresh_token", "");
	strava_expires_at = config.getLong("strava_expires_at", 0);

	// The Strava client starts with the stored tokens; its update callback saves replacements.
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

        // extra_track_folder is required, because track_dir is used without a null check below.
        if (intent.hasExtra("extra_track_folder")) {
	    track_dir = new File(intent.getStringExtra("extra_track_folder"));
	}
	// The selected track is marked NEW in the first list rebuild.
	if (intent.hasExtra("extra_selected_track")) {
	    String track_name = intent.getStringExtra("extra_selected_track");
	    new_file = new File(track_dir, track_name);
	}
	// current_track stays "" when no recording is running, which also leaves the row timer off.
	if (intent.hasExtra("extra_current_track")) {
	    current_track = intent.getStringExtra("extra_current_track");
	}
	else {
	    current_track = "";
	}

	upload_file = null;
	// The upload file is kept only when it exists as a file. Otherwise onCreate loads the list
	// instead of uploading.
	if (intent.hasExtra("extra_file_path")) {
	    upload_path = intent.getStringExtra("extra_file_path");
	    File f = new File(upload_path);
	    if (f.isFile()) {
		upload_file = f;
	    }
	}
	// An import file is kept only when it exists. Its import starts at the end of onCreate.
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

	// An upload mask darkens the screen with cover_black while the automatic upload runs.
	if (intent.hasExtra("extra_upload_mask")) {
	    upload_mask = intent.getIntExtra("extra_upload_mask", 0);
	    cover_black.setVisibility(View.VISIBLE);
	}

	// A folder named "Courses" switches to course mode. Clearing the Strava credentials in memory
	// hides the Strava tab and makes the Strava checks fail in this mode.
	if (track_dir.getName().equals("Courses")) {
	    course_mode = true;
	    strava_access_token = "";
	    strava_refresh_token = "";
	    strava_expires_at = 0;
	    strava_user = "";
	}

	// Shared progress dialog used by the upload and export flows.
	progress = new MyProgressDialog(this);

	googleFitClient = new GoogleFitClient(this) {
		@Override
                public void toast(String s) { TrackListActivity.this.show_toast(s); }

		@Override
                public void ack(String title, String message) { TrackListActivity.this.acknowledge(title, message); }

		@Override
                public void write_log(String s) { TrackListActivity.this.log(s); }

		// Called for an activity already stored in Google Fit; offers to remove that session. The
		// dialog is posted to the UI thread and true is returned at once, before the user answers.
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

        title_bar = (TextView)findViewById(R.id.title);
        title_help = (TextView)findViewById(com.cyratia.stracks.R.id.title_help);
        // The title bar and help button share a dark vertical gradient with a 1-dp black outline.
        // The white variant marks the help button while it is pressed.
        int[] bar_back = {0xff555555, 0xff000000, 0xff666666};
        GradientDrawable bar_drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, bar_back);
	bar_drawable.setStroke(dip, 0xff000000);
        title_bar.setBackground(bar_drawable);

        GradientDrawable help_drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, bar_back);
	help_drawable.setStroke(dip, 0xff000000);
        title_help.setBackground(help_drawable);
	title_help.setTextColor(0xffc0c0c0);

        int[] help_press_back = {0xffffffff, 0xffffffff, 0xffffffff};
        GradientDrawable help_press_drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, help_press_back);
	help_press_drawable.setStroke(dip, 0xff000000);

	// The shorter screen side sets the header line size at side/19 pixels; for example 1080 gives
	// about 56.8 px, the same in either orientation.
	int min_size;
	if (display_width > display_height)
	    min_size = display_height;
	else
	    min_size = display_width;

	String header_line_text;

	header_line = (TextView)findViewById(com.cyratia.stracks.R.id.header_line);
	header_line.setTextSize(TypedValue.COMPLEX_UNIT_PX, min_size / 19.0f);

	// The column captions are spaced to line up with the row text that track_line builds.
	if (language.equals("Deutsch"))
	    header_line_text = "          Datum              Start           Distanz             Zeit               Aufstieg          Speed";
	else
	    header_line_text = "          Date                 Start          Distance            Time              Ascent          Speed";
	header_line.setText(header_line_text);

	// The list progress bar shows while remote listings load.
	progress_bar = (ProgressBar)findViewById(com.cyratia.stracks.R.id.progress_bar);
	progress_bar.setVisibility(View.INVISIBLE);

	header1 = (TextView)findViewById(com.cyratia.stracks.R.id.header_button1);
	header2 = (TextView)findViewById(com.cyratia.stracks.R.id.header_button2);
	header3 = (TextView)findViewById(com.cyratia.stracks.R.id.header_button3);
	header4 = (TextView)findViewById(com.cyratia.stracks.R.id.header_button4);
	footer1 = (TextView)findViewById(com.cyratia.stracks.R.id.footer_button1);
	footer2 = (TextView)findViewById(com.cyratia.stracks.R.id.footer_button2);
	footer3 = (TextView)findViewById(com.cyratia.stracks.R.id.footer_button3);

        // Drawables for the shared progress dialog: a red bar and a blue spinner.
        progress_drawable = getDrawableRes(com.cyratia.stracks.R.drawable.progress_red);
        progress_spinner = getDrawableRes(com.cyratia.stracks.R.drawable.progress_spinner_blue);

	header1.setText("Local");
	header1.setBackgroundColor(0xff000000);
	header1.setTextColor(tracks_label_clr);

	header2.setText("sTracks");
	header2.setBackgroundColor(back_clr);
	// Tabs for services without an account are hidden.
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

	// One touch listener serves the tabs, the footers and the help button. It acts on ACTION_DOWN,
	// consumes every event by returning true, and does nothing while buttons_enabled is false.
	View.OnTouchListener header_listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View view, MotionEvent event) {
		    final TextView tv = (TextView)view;
		    if (buttons_enabled) {
			int tv_id = tv.getId();
			int id = 0;

			// Maps the view to an id: 1 to 4 for tabs, 5 to 7 for footers, and 0 for any other
			// view, which here is the help button.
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

			// Pressed color for the footers.
			int color = Color.rgb(32, 32, 128);
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
			    // Footers and the help button flash a pressed look that is restored after 750 ms.
			    // Tabs are highlighted by set_current instead.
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
                                // The help page receives a scale of a quarter of the screen width.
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
			    // Footer 1 opens sync in the local, server and Strava views; in any other view it
			    // offers to restore the directory.
			    case 5:
				if (current_dir != track_dir &&
				    current_dir != server_dir &&
				    current_dir != strava_dir)
				    restore_directory_dialog(current_dir);
				else
				    sync_dialog();
				break;
			    // Footer 2 filters in the local and trash views. In the remote views it reloads
			    // the listing: 1 for the server, 2 for Strava.
			    case 6:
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
			    // Footer 3 closes the screen, except in Trash, where it offers to empty the trash.
			    case 7:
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

	// The lists are created before the adapter and are not reassigned afterwards, since the
	// adapter keeps a reference to file_list.
	file_list = new ArrayList<File>();
	name_list = new ArrayList<String>();

	server_file_list = new ArrayList<File>();
	server_name_list = new ArrayList<String>();

	strava_file_list = new ArrayList<File>();
	strava_name_list = new ArrayList<String>();

        // The adapter receives the file_list object itself, so later clears and adds in
        // refresh_track_list0 are exactly what it displays.
        track_list_adapter = new TrackListAdapter(this, file_list);
        list_view.setAdapter(track_list_adapter);

	if (!show_help)
	    title_help.setVisibility(View.GONE);

	MyDialog.setStyle(dialog_style);

	MyDialog.setGlobalTitleButtonLeft(com.cyratia.stracks.R.drawable.crankset48a);

	// All working folders hang off the parent of track_dir.
	stracks_dir = track_dir.getParentFile();
	course_dir = new File(stracks_dir, "Courses");
	gpx_dir = new File(stracks_dir, "gpx");
	export_dir = new File(stracks_dir, "export");
	tmp_dir = new File(stracks_dir, "tmp");
	log_dir = new File(stracks_dir, "log");
	// The log is rewritten from scratch on every start.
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

	// German texts replace the defaults, and each menu array is swapped for its _d version of the
	// same length.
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

	// For courses, the date caption becomes Name and the start caption is blanked, keeping the
	// column widths.
	if (course_mode) {
	    String s;
	    s = header_line_text.replace("Datum", "Name ");
	    s = s.replace("Date ", "Name ");
	    s = s.replace("Start", "     ");
	    header_line.setText(s);
	}

	// Developer mode appends "Playback" and "Open File" at positions 7 and 8, which match
	// TRACK_MENU_PLAY_ITEM and TRACK_MENU_OPEN_ITEM. The course menu gets "Open File" at 5, which
	// maps to 15 after the +10 offset.
	if (sTracksRoot.developer_mode) {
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

	// Trash, Strava and Server lie inside track_dir; refresh_track_list0 skips directories when it
	// lists tracks.
	trash_dir = new File(track_dir, "Trash");
	strava_dir = new File(track_dir, "Strava");
	server_dir = new File(track_dir, "Server");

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

	// Only switches the view here; the list itself is loaded by the branch below.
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
	    // Mode 3 shows the local rows first, then loads the server and Strava listings in the
	    // background.
	    refresh_track_list(3, false);
	}

	// With a recording running, row 0 is rebuilt every second after a 5 s delay, but only while
	// the local list is shown and not empty. The row label is changed and the adapter notified
	// on the UI thread through the handler.
	if (!(current_track.equals(""))) {
	    TimerTask new_task = new TimerTask() {
		int count = 0;

		@Override
		public void run() {
		    handler.post(new Runnable() {
			    public void run() {
				if (current_dir == track_dir && file_list.size() > 0) {
				    File file = file_list.get(0);
				    String label = track_line(file, false);
				    name_list.set(0, label);
				    track_list_adapter.notifyDataSetChanged();
				}
			    }
			});
		}
	    };

	    timer = new Timer();
	    timer.schedule(new_task, 5000, 1000);
	}


	// A tap and a long press both open the row menu for that position.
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
		    return true;
		}
	    }); 

	// An import passed in starts once the list is set up. Only .fit and .gpx files are handled
	// here.
	if (import_file != null) {
	    if (import_file.getName().endsWith(".fit"))
		import_fit_dialog(import_file);
	    if (import_file.getName().endsWith(".gpx"))
		import_gpx_dialog(import_file);
	}
    }

    @Override
    protected void onResume() {
        log("onResume");
        super.onResume();
    }

    /**
     * Clears queued posts and the row timer, closes the log, and sets finished so that a rebuild
     * still in the queue does nothing.
     */
    public void onDestroy() {
        log("onDestroy");
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (timer != null) timer.cancel();
        try {
            if (log_writer != null) log_writer.close();
        } catch (Exception ex2) {}
        finished = true;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    //

    void set_current(File current_dir, boolean update_tree) {
        // Stores the new view first. When the needed login is missing, a prompt appears and
        // neither the tabs nor the list are updated.
        this.current_dir = current_dir;
        if ((current_dir == server_dir) && !stracks_login_check(true)) return;
        if ((current_dir == strava_dir) && !strava_login_check(true)) return;

        handler.post(new Runnable() {
            public void run() {
                header1.setBackgroundColor(back_clr);
                header2.setBackgroundColor(back_clr);
                header3.setBackgroundColor(back_clr);
                header4.setBackgroundColor(back_clr);

                if (current_dir == track_dir) {
                    // The header of the current directory is set to black. The others keep
                    // back_clr.
                    header1.setBackgroundColor(Color.BLACK);
                    footer1.setText(string_sync);
                    footer2.setText(string_filter);
                    footer3.setText("Exit");
                    footer1.setVisibility(View.VISIBLE);
                    footer2.setVisibility(View.VISIBLE);
                    footer3.setVisibility(View.VISIBLE);
                }
                if (current_dir == server_dir) {
                    header2.setBackgroundColor(Color.BLACK);
                    footer1.setText(string_sync);
                    footer2.setText(string_refresh);
                    footer3.setText("Exit");
                    footer1.setVisibility(View.VISIBLE);
                    footer2.setVisibility(View.VISIBLE);
                    footer3.setVisibility(View.VISIBLE);
                }
                if (current_dir == strava_dir) {
                    header3.setBackgroundColor(Color.BLACK);
                    footer1.setText(string_sync);
                    footer2.setText(string_refresh);
                    footer3.setText("Exit");
                    footer1.setVisibility(View.VISIBLE);
                    footer2.setVisibility(View.VISIBLE);
                    footer3.setVisibility(View.VISIBLE);
                }
                // Trash hides Sync and Filter, and Exit becomes Empty Trash, which footer 3's
                // trash branch handles.
                if (current_dir == trash_dir) {
                    header4.setBackgroundColor(Color.BLACK);
                    footer1.setVisibility(View.GONE);
                    footer2.setVisibility(View.GONE);
                    footer3.setVisibility(View.VISIBLE);
                    footer3.setText(string_empty_trash);
                }
            }
        });

        // With update_tree false, the rebuild shows the local rows by size first and fills in
        // details in a background pass.
        if (update_tree) refresh_track_list(0, false);
    }

    /**
     * Moves every visible regular file of dir back into track_dir; subfolders and hidden files
     * stay.
     */
    protected void restore_directory(File dir) {
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) return;

        for (File file : files) {
            if (file.isFile() && !file.isHidden()) {
                move_file_to_dir(file, track_dir);
            }
        }
    }

    // sTracks track list

    void stracks_track_list() {
        // Runs on a worker thread. Connects to the server, fetches the track or course listing,
        // and derives File names from it: tracks use the first 16 characters with ':' and ' '
        // replaced by '-', courses use their first word. On a connection failure the server lists
        // are emptied.
        if (!stracks_login_check(false)) return;
        final ArrayList<File> files = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();

        final String title = host + " ";
        set_title(title);

        LedaSocket socket = new LedaSocket() {
            // The title shows the total size in kB, then the percentage during the transfer.
            public void progress_init(int total_bytes) {
                int kb = total_bytes / 1000;
                set_title(title + format("  %d kb", kb));
            }

            public void progress(int bytes, int total_bytes) {
                // The percentage is rounded; for example 1500 of 6000 bytes gives 25.
                int percent = (int)(100.0f * bytes / total_bytes + 0.5);
                set_title(title + format("  %d %%", percent));
            }
        };

        stracks_client.set_socket(socket);
        // A non-zero result from connect is a failure, and its error text is logged.
        if (stracks_client.connect() != 0) {
            log(stracks_client.get_error());
            set_server_lists(files, names);
            return;
        }

        ArrayList<String> list = course_mode ? stracks_client.get_course_list(true)
                                             : stracks_client.get_track_list(true);

        for (int n = 0; n < list.size(); n++) {
            String name = list.get(n);
            String filename;
            if (course_mode) {
                // file name is the first word, the shown name gets it cut to 16 chars
                int i = name.indexOf(" ");
                if (i != -1) filename = name.substring(0, i);
                else filename = name;
                name = (filename.length() > 16 ? filename.substring(0, 16) : filename) + (i != -1 ? name.substring(i) : "");
            }
            else {
                filename = name;
                if (filename.length() > 16) filename = filename.substring(0, 16);
                filename = filename.replaceAll(":", "-");
                filename = filename.replaceAll(" ", "-");
            }
            filename = filename.trim();
            files.add(new File(server_dir, filename));
            names.add(name);
        }

        // Courses are listed alphabetically.
        if (course_mode) {
            Collections.sort(files);
            Collections.sort(names);
        }
        set_server_lists(files, names);
    }

    /**
     * Replaces the server lists on the UI thread, where rebuilds read them, so a worker never
     * changes them during a rebuild.
     */
    private void set_server_lists(final ArrayList<File> files, final ArrayList<String> names) {
        handler.post(new Runnable() {
            public void run() {
                server_file_list.clear();
                server_file_list.addAll(files);
                server_name_list.clear();
                server_name_list.addAll(names);
            }
        });
    }

    /**
     * Rebuilds the rows for current_dir on the UI thread. The trash view lists its own files. The
     * other views gather local .trk files plus server and Strava entries, sort them together so
     * matching names sit side by side, and derive each row's status from its neighbours.
     * update_tree true fills details into the existing local rows. Bits 1 and 2 of
     * update_server_list reload the server and Strava listings on a worker before a second
     * rebuild.
     */
    void refresh_track_list0(final int update_server_list, boolean update_tree) {
        if (finished) {
            log("refresh_track_list: Activity finished.");
            return;
        }

        file_list.clear();
        sum_dist = 0;
        sum_ascent = 0;
        // The detail pass for local tracks keeps the old rows and overwrites them by index.
        if ((current_dir != track_dir) || !update_tree) name_list.clear();

        if (current_dir == trash_dir) {
            File[] files = current_dir.listFiles();
            // Trash rows sort ascending in course mode and descending otherwise, and every row
            // gets status 1.
            if (course_mode) Arrays.sort(files, file_cmp);
            else Arrays.sort(files, file_cmp_inv);

            track_status = new int[files.length];

            int count = 0;
            for (File file : files) {
                if (file.isHidden() || file.isDirectory()) continue;

                file_list.add(file);
                name_list.add(track_line(file, true));
                track_status[count] = 1;
                count ++;
            }

            track_list_adapter.notifyDataSetChanged();
            refresh_title();
            return;
        }

        ArrayList<File> list = new ArrayList<>();
        File[] files = track_dir.listFiles();
        // Local files are taken in descending name order. Without the full version, collection
        // stops once tracks_num_limit files are gathered.
        Arrays.sort(files, file_cmp_inv);

        for (File file : files) {
            if (file.isHidden() || file.isDirectory()) continue;

            list.add(file);
            if (!sTracksRoot.full_version && (list.size() >= tracks_num_limit)) {
                show_toast_long("Max Track Number: " + tracks_num_limit);
                break;
            }
        }

        // The status array is sized for the view's candidates and pre-filled with UNKNOWN. Rows
        // fill it from index 0.
        int n = list.size();
        if (current_dir == server_dir) n = server_file_list.size();
        if (current_dir == strava_dir) n = strava_file_list.size();

        track_status = new int[n];
        for (int i = 0; i < n; i++) track_status[i] = TRACK_STATUS_UNKNOWN;

        // remember all other stracks / strava tracks in main directory
        if (current_dir == track_dir) {
            // In the local view, remote entries join the list as name.stracks and name.strava, so
            // substring_equal can pair them with name.trk.
            for (int i = 0; i < server_file_list.size(); i++) {
                String name = server_file_list.get(i).getName();
                list.add(new File(server_dir, name + ".stracks"));
            }
            for (int i = 0; i < strava_file_list.size(); i++) {
                String name = strava_file_list.get(i).getName();
                list.add(new File(strava_dir, name + ".strava"));
            }
        }

        if (current_dir == server_dir) list.addAll(server_file_list);
        if (current_dir == strava_dir) list.addAll(strava_file_list);

        // In descending order x.trk sorts before x.strava, which sorts before x.stracks ('t' > 's'
        // and 'v' > 'c'). A local track's partners therefore follow within two places. Course mode
        // sorts ascending, and the scan then looks backwards.
        if (course_mode) Collections.sort(list, file_cmp);
        else Collections.sort(list, file_cmp_inv);

        int count = 0;
        for (int pos = 0; pos < list.size(); pos++) {
            File file = list.get(pos);
            String name = file.getName();

            // The local view keeps only .trk entries; the remote views keep only entries that are
            // not .trk.
            if ((current_dir == track_dir) ? !name.endsWith(".trk") : name.endsWith(".trk")) continue;

            file_list.add(file);
            String line;

            if (current_dir == track_dir) {
                line = track_line(file, update_tree);
                if (update_tree) {
                    if (count >= name_list.size()) log("TRACKLIST: count = " + count);
                    else name_list.set(count, line);
                }
                else name_list.add(line);
            }
            else if (current_dir == server_dir) {
                // The n-th remote row shown takes the n-th listing line as its text.
                line = server_name_list.get(count);
                name_list.add(line);
            }
            else {
                line = strava_name_list.get(count);
                name_list.add(line);
            }

            if (!course_mode) {
                // The row text is split on blanks. In a track line laid out as date, time,
                // distance, "km", duration, "h", ascent, the distance sits at index 2 and the
                // ascent at index 6. Lines that do not parse add nothing.
                String[] args = line.split("\\s+");
                try {
                    sum_dist += Float.parseFloat(args[2]);
                    sum_ascent += Float.parseFloat(args[6]);
                } catch (Exception ex) { }
            }

            track_status[count] = TRACK_STATUS_UNSYNCED;
            if (current_dir == track_dir) {
                if ((new_file != null) && new_file.getName().equals(name)) track_status[count] = TRACK_STATUS_NEW;

                else {
                    // check indicators in sTracks / Strava tracks
                    int step = course_mode ? -1 : 1;
                    // With step 1 and pos 5, the loop tests entries 6 and 7. A match ending in
                    // .stracks adds 1 and one ending in .strava adds 2, so both give 3 (SYNCED3).
                    for (int i = pos + step; (i - pos) * step <= 2; i += step) {
                        if ((i < 0) || (i >= list.size())) continue;

                        String name2 = list.get(i).getName();
                        if (!substring_equal(name, name2, 0, 16)) continue;
                        if (name2.endsWith(".stracks")) track_status[count]++;
                        if (name2.endsWith(".strava")) track_status[count]+=2;
                    }
                }
            }
            else {
                // check indicators in other server / top tracks
                int pos2 = course_mode ? pos + 1 : pos - 1;
                // A remote entry x sorts directly after the local x.trk in descending order. A
                // match one place back therefore marks it SYNCED1, meaning a local copy exists.
                if ((pos2 >= 0) && (pos2 < list.size()) &&
                        substring_equal(name, list.get(pos2).getName(), 0, 16)) track_status[count] = TRACK_STATUS_SYNCED1;
            }
            count ++;
        }

        track_list_adapter.notifyDataSetChanged();

        // A background pass runs when remote listings are requested, or when local rows were just
        // built without details. It ends with refresh_track_list(0, true), which takes the else
        // branch and ends the chain.
        if ((update_server_list > 0) || ((current_dir == track_dir) && !update_tree)) {
            buttons_enabled = false;
            if (update_server_list > 0) show_progress_bar(true);
            new MyThread() {
                public void run() {
                    if ((update_server_list & 1) > 0) stracks_track_list();
                    if ((update_server_list &2) > 0) strava_track_list();

                    show_progress_bar(false);
                    refresh_track_list(0, true);
                    buttons_enabled = true;
                }
            }.start();
        }
        else {
            refresh_title();
            // The NEW highlight lasts until a rebuild passes through this branch.
            new_file = null;
        }
    }

    /**
     * Every rebuild goes through a handler post, so it runs on the UI thread in request order,
     * whichever thread asks.
     */
    void refresh_track_list(final int update_server_list, final boolean update_tree) {
        handler.post(new Runnable() {
            public void run() {
                refresh_track_list0(update_server_list, update_tree);
            }
        });
    }

    /**
     * Returns RESULT_OK with an empty intent, so the caller receives no load request.
     */
    public void onBackPressed() {
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
        super.onBackPressed();
    }

    /** onActivityResult **/

    protected void onActivityResult(int req_code, int res_code, Intent data) {
        // Only RESULT_OK results are handled.
        if (res_code != RESULT_OK) return;

        // 9100 is the request code of the Google Fit connection resolution; on success the client
        // connects again.
        if (req_code == 9100) {
            googleFitClient.connectAfterResolution();
            return;
        }

        // export_file is written to the chosen Uri, and errors are dropped.
        if (req_code == REQUEST_EXPORT_FILE) {
            if (data != null) {
                Uri uri = data.getData();
                try {
                    OutputStream outputStream = getContentResolver().openOutputStream(uri);
                    writeFileToStream(export_file, outputStream);
                    outputStream.close();
                } catch (Exception ex) {}
            }
            return;
        }

        if (req_code != REQUEST_PICK_FILE) return;

        // The folder last browsed is saved, and the next import opens there.
        if (data.hasExtra("dir_path")) {
            String file_path = data.getStringExtra("dir_path");
            SharedPreferences sharedPrefs = getSharedPreferences("sTracksPrefsFile", 0);
            SharedPreferences.Editor ed = sharedPrefs.edit();
            ed.putString("import_tracks_directory", file_path);
            ed.commit();
        }

        if (data.hasExtra("file_path")) {
            String file_path = data.getStringExtra("file_path");
            File file = new File(file_path);

            if (file_path.endsWith(".fit")) {
                import_fit_dialog(file);
                return;
            }

            if (file_path.endsWith(".gpx")) {
                import_gpx_dialog(file);
                return;
            }

            // .gps and .osm files go back to the caller with the path and a flag extra, and the
            // screen closes.
            if (file_path.endsWith(".gps")) {
                Intent data2 = new Intent();
                data2.putExtra("extra_file_path", file_path);
                data2.putExtra("extra_gps_file", 1);
                setResult(RESULT_OK, data2);
                finish();
                return;
            }

            if (file_path.endsWith(".osm")) {
                Intent data2 = new Intent();
                data2.putExtra("extra_file_path", file_path);
                data2.putExtra("extra_osm_file", 1);
                setResult(RESULT_OK, data2);
                finish();
                return;
            }

            if (file_path.endsWith(".txt")) {
                open_text_file(file);
            }
        }
    }

    /**
     * Opens the row menu unless the row is the active recording. The item list depends on the view
     * and on whether the row is the Trash folder. The tapped position is passed to
     * handle_context_menu_selection.
     */
    void context_menu_dialog(final File file, final int pos) {
        final String name = track_name(file);

        if (file.getName().equals(current_track)) {
            acknowledge(name, string_active_recording);
            return;
        }

        MyDialog dialog = new MyDialog(this, name);

        String[] items = null;
        if (file.isDirectory()) {
            if (file.equals(trash_dir)) items = trash_dir_menu_items;
        }
        else {
            items = (current_dir == trash_dir) ? trash_file_menu_items :
                    (current_dir == server_dir) ? server_file_menu_items :
                    (current_dir == strava_dir) ? strava_file_menu_items : course_mode ? course_file_menu_items :
                    track_file_menu_items;
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
                R.layout.config_menu_item, items) {
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(pos,convertView,parent);
                tv.setTextSize(20);

                // Text color follows the dialog style: light gray on black for the traditional
                // style, dark gray for the light styles, light gray otherwise. Entries from
                // position 7 on, the developer ones, are red.
                if (dialog_style == MyDialog.STYLE_TRADITIONAL) {
                    tv.setBackgroundColor(Color.BLACK);
                    tv.setTextColor(-2236963);
                }
                else if (dialog_style == MyDialog.STYLE_HOLO_LIGHT ||
                        dialog_style == MyDialog.STYLE_MATERIAL_LIGHT) tv.setTextColor(-11184811);

                else tv.setTextColor(Color.LTGRAY);
                if (pos >= 7) tv.setTextColor(-3407872);
                return tv;
            }
        };

        // The handler receives the tapped position, not the label text.
        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface _dialog, int which) {
                handle_context_menu_selection(file, name, which, pos);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Dispatches a menu position for the current view. Trash actions and the Trash folder menu
     * queue a rebuild after the action. Server and Strava actions rebuild on their own.
     */
    public void handle_context_menu_selection(File file, String name, int which, int pos) {
        if (file.getName().equals(current_track)) return;

        if (file.isDirectory() && file.equals(trash_dir)) {
            switch (which) {
                case 1: restore_directory_dialog(file); break;
                case 2: delete_directory_dialog(file); break;
            }

            refresh_track_list(0, false);
            return;
        }

        if (current_dir == trash_dir) {
            switch (which) {
                case TRASH_MENU_DETAILS_ITEM: track_data_dialog(file, ""); break;
                case TRASH_MENU_RESTORE_ITEM: move_file_dialog(file, track_dir, string_restore); break;
                case TRASH_MENU_DELETE_ITEM: move_file_dialog(file, null, string_delete_permanently); break;
                case TRASH_MENU_OPEN_ITEM: open_text_file(file); break;
            }

            refresh_track_list(0, false);
            return;
        }

        if (current_dir == server_dir) {
            switch (which) {
                case SERVER_MENU_DETAILS_ITEM: track_data_dialog(null, name); break;
                case SERVER_MENU_DOWNLOAD_ITEM: ArrayList<File> list = new ArrayList<>(); list.add(file);
                    download_dialog(list, "sTracks"); break;
                case SERVER_MENU_DELETE_ITEM: server_delete_dialog(file, "sTracks"); break;
            }

            return;
        }

        if (current_dir == strava_dir) {
            switch (which) {
                case SERVER_MENU_DETAILS_ITEM: track_data_dialog(null, name); break;
                case SERVER_MENU_DOWNLOAD_ITEM: ArrayList<File> list = new ArrayList<>(); list.add(file);
                    download_dialog(list, "Strava"); break;
                case SERVER_MENU_DELETE_ITEM: server_delete_dialog(file, "Strava"); break;
            }

            return;
        }

        // Course positions move into the range 10 to 15, so track and course cases share one
        // switch.
        if (course_mode) which += 10;

        switch (which) {
            // Upload receives the row's sync status, so the Strava option can be disabled for a
            // track that is already there.
            case TRACK_MENU_UPLOAD_ITEM:  case COURSE_MENU_UPLOAD_ITEM: upload_dialog_cb(file, track_status[pos]); break;
            case TRACK_MENU_LOAD_COURSE_ITEM:  case COURSE_MENU_LOAD_COURSE_ITEM: course_load_dialog(file); break;
            case TRACK_MENU_LOAD_TRACK_ITEM: track_load_dialog(file); break;
            case TRACK_MENU_DETAILS_ITEM:  case COURSE_MENU_DETAILS_ITEM: track_data_dialog(file, ""); break;
            case TRACK_MENU_EDIT_ITEM:  case COURSE_MENU_EDIT_ITEM: track_edit_dialog(file, null); break;
            case TRACK_MENU_EXPORT_ITEM:  case COURSE_MENU_EXPORT_ITEM: export_track_dialog(file); break;
            case TRACK_MENU_DELETE_ITEM:  case COURSE_MENU_DELETE_ITEM: move_file_dialog(file, trash_dir, string_delete_track); break;

            // Playback returns the absolute file path with extra_play set to "1" and closes the
            // screen.
            case TRACK_MENU_PLAY_ITEM: {
                Intent data = new Intent();
                data.putExtra("extra_file_path", file.getAbsolutePath());
                data.putExtra("extra_play", "1");
                setResult(RESULT_OK, data);
                finish();
            }
            break;

            case TRACK_MENU_OPEN_ITEM: case COURSE_MENU_OPEN_ITEM: open_text_file(file); break;
        }
    }

    // sTracks stuff

    public void stracks_upload(final File[] file_list, String suffix, final MyProgressDialog pdlg) {
        // Uploads trk files to the server on the calling thread, with progress in kB on pdlg.
        // Returns at once for an empty array or when there is no login. Only the "trk" suffix
        // sends anything.
        if (file_list.length == 0) return;
        log("stracks_upload: format = " + suffix);
        if (!stracks_login_check(true)) return;

        LedaSocket socket = new LedaSocket() {
            int last_kb = 0;
            public void progress_init(int total_bytes_remote) {
                // Bytes to kB with rounding: 51200 bytes give 50, and 1536 give 2 (1.5 + 0.5).
                final int kb_max = (int)(total_bytes_remote / 1024.0f + 0.5f);
                log("total bytes: " + total_bytes_remote);
                handler.post(new Runnable() {
                    public void run() {
                        pdlg.setMax(kb_max);
                        pdlg.setProgress(0);
                    }
                });
            }
            public void progress(int bytes, int total_bytes) {
                final int kb = (int)(bytes / 1024.0f + 0.5f);
                handler.post(new Runnable() {
                    public void run() {
                        // last_kb is read and written on the UI thread, so only posts carrying a
                        // new kB value touch the dialog.
                        if (kb != last_kb) {
                            pdlg.setProgress(kb);
                            last_kb = kb;
                        }
                    }
                });
            }
        };

        stracks_client.set_socket(socket);
        if (stracks_client.connect() != 0) log(stracks_client.get_error());
        else if (suffix.equals("trk")) stracks_client.send_trk(file_list);
    }

	/**
	 * Receives a track, or a course in course mode, into file. With a dialog, progress is shown in
	 * kB, truncated so that 1500 bytes give 1. Returns false when the connection fails.
	 */
	public boolean stracks_download(File file, String name, String format, MyProgressDialog progress) {
		log("stracks_download: file = " + file);
		log("stracts_download: name = " + name);
		log("stracks_download: format = " + format);
		log("");
		LedaSocket leda_socket = new LedaSocket();
		// Without a dialog a plain socket is used.
		if (progress == null)
			stracks_client.set_socket(leda_socket);
		else {
			handler.post(new Runnable() {
				public void run() {
					// The bar reads "done / total kb".
					progress.setProgressNumberFormat("%d / %d kb");
					progress.setProgress(0);
				}
			});
			leda_socket = new LedaSocket() {
				int last_kb = 0;
				@Override
				public void progress_init(int maximum) {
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
					// Nothing is posted while the kB value is unchanged.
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
		if (stracks_client.connect() != 0) {
			log(stracks_client.get_error());
			return false;
		}
		if (course_mode)
			return stracks_client.receive_course(file, name);
		return stracks_client.receive_trk(file, name);
	}

	/**
	 * Strava deletions are answered with a note only. For the server, the track is deleted by its
	 * shown name on a worker and the listing is reloaded. A missing track or a connection failure
	 * is reported in a dialog.
	 */
	public void server_delete_dialog(final File file, final String dialog_name) {

		String title = string_delete_track;
		if (dialog_name.equals("Strava")) {
			acknowledge(title, (language.equals("Deutsch")) ? "Activities k\u00f6nnen nur auf der Strava Webseite gel\u00f6scht werden." : "Activities can only be delete on Strava web page.");
			return;
		}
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
	 * Display name. For courses it is the file name without ".trk". For tracks, the first 16
	 * characters must look like dddd-dd-dd-dd-dd and become "dddd-dd-dd dd:dd"; otherwise "" is
	 * returned.
	 */
	String track_name(File file) {
		String track_name = file.getName();
		if (course_mode) return track_name.replace(".trk", "");
		// Names shorter than 16 characters give an empty display name.
		if (track_name.length() < 16) return "";
		track_name = track_name.substring(0, 16);
		if (! track_name.matches("\\d\\d\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d")) return "";
		char[] ch_array = track_name.toCharArray(); // e.g. 2016-11-08-18-50
		ch_array[10] = ' ';
		ch_array[13] = ':';
		return new String(ch_array, 0, 16);
	}

	/**
	 * Builds one row: a 16-character name part, then either the file size or the distance, time,
	 * ascent and average speed read from the info line. Entries that are not files, such as remote
	 * ones, show the name part alone.
	 */
	String track_line(File file, boolean details) {
		String track_name = file.getName();
		// The active recording row shows its file size only.
		if (track_name.equals(current_track)) details = false;
		if (course_mode) track_name = track_name.replace(".trk", "");
		// Course names are cut or padded to 16 characters so the columns line up.
		if (course_mode)
			track_name = format("%-16s", (track_name.length() > 16) ? track_name.substring(0, 16) : track_name);
		else if (track_name.length() > 16) {
			char[] ch_array = track_name.toCharArray();  // e.g. 2016-11-08-18-50
			ch_array[10] = ' ';
			ch_array[16] = ':';
			ch_array[13] = ':';
			track_name = new String(ch_array, 0, 16);
		}
		if (! file.isFile()) return track_name;    // directory

		if (! details) {
			// The size has one decimal from 100 kB up and two below. For example, 123456 bytes
			// give " 120.6 kb" and 5000 bytes give "  4.88 kb".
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
				// Replacing ',' lets info lines written with a decimal comma parse. A malformed
				// number is logged, and the other fields still parse.
				String item = items[k].trim().replace(",", "."); // in case of decimal comma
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
		// Example: time 3690 s gives 1 h 1 min with 30 s left, which rounds up to 1:02. 3599 s
		// rounds to 60 min, which carries to 1:00.
		int minutes = (time - 3600*hours) / 60;
		// round to minute
		if (time - (hours*3600 + minutes*60) >= 30)
			minutes++;
		if (minutes == 60) {
			hours++;
			minutes = 0;
		}

		// Average speed in m/s over the moving time: 20000 m in 3600 s is 5.56 m/s, shown as 20.0
		// km/h. With time 0 the double division gives Infinity, or NaN when dist is also 0.
		double average_speed = dist / time;   // m/s

		if (unit_system == 0) {   // metric
			track_name += format(" %5.1f km", dist/1000);
			track_name += format(" %2d:%02d h", hours, minutes);
			track_name += format("  %4.0f m", ascent);
			track_name += format("  %4.1f km/h", average_speed * 3.6f);
		}
		else {
			track_name += format(" %5.1f mi", MILES_PER_KM * dist/1000);
			track_name += format(" %2d:%02d h", hours, minutes);
			track_name += format("  %4.0f ft", FT_PER_METER * ascent);
			track_name += format("  %4.1f mph", average_speed * 3.6f * MILES_PER_KM);
		}
		return track_name;
	}

	/**
	 * Uploads the files to the server on a worker under the shared progress dialog, which cannot
	 * be cancelled. It waits 2.5 s so the final state can be read, then either closes the screen
	 * or reloads the server listing and optionally chains the Strava upload.
	 */
	public void stracks_upload_progress(final ArrayList<File> list, final boolean strava, final boolean finish) {
		final File[] files = new File[list.size()];
		int cnt = 0;
		for (File file : list)
			files[cnt++] = file;

		String msg;
		// The message names the single track or gives the count, for example "3 Tracks".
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
				// The pause keeps the finished bar visible before the dialog closes.
				sleep(2500);
				dismiss_dialog(progress);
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
	 * Asks for name, description and format before a Strava upload. A description stored as
	 * "name:text" is split across both fields; for example "Evening loop:windy" gives the name
	 * "Evening loop" and the description "windy".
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
		name_edit.setSelection(name.length());
		name_edit.requestFocus();
		final EditText descr_edit = dialog_view.findViewById(R.id.description_edit);
		descr_edit.setText(description);

		final RadioGroup grp = dialog_view.findViewById(R.id.format_group);
		RadioButton but1 = dialog_view.findViewById(R.id.format_but1);
		dialog.setButtonDrawable(but1);
		but1.setText("  FIT");
		// The ids are set to 1000 and 1001 so the checked id tells the format; FIT is preselected.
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
				// Cancel also closes the screen when the caller asked for that.
				if (finish) finish();
			}
		});
		dialog.show();
	}

	/**
	 * Upload without a dialog: FIT format, with the name and description taken from the track as
	 * in strava_upload_dialog.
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
	 * Exports to tmp/strava.fit or tmp/strava.gpx, uploads the file, then polls the status up to
	 * ten times at 1 s intervals, moving the bar from 10 to 100 %. A status beginning "Your
	 * activity is ready" fills the bar and ends the polling after 1.5 s. A failed upload only
	 * closes the dialog.
	 */
	public void strava_upload_progress(final File file, final String name, final String description, final String format, final boolean finish) {
		if (! strava_loading_check("Upload")) return;
		// An unreadable file is reported before any worker starts.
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
					// The finish text switches the dialog from export progress to the status
					// phase.
					export_fit(file, tmp_file, progress, "Strava Upload Status ...");
				} else {
					tmp_file = new File(tmp_dir, "strava.gpx");
					export_gpx(file, tmp_file, progress, "Strava Upload Status ...");
				}
				// An id of "0" marks a failed upload, already reported by strava_upload.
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
						// Setting i past 100 leaves the loop after this pass.
						i = 101;
					}
					sleep(1000);
				}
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
	 * Radio choice between Strava, which is preselected, and the server when a server user is set.
	 */
	public void upload_dialog_radio(final File file) {
		// stracks_upload/strava_upload will be done within a separate thread
		final String track = track_name(file);
		MyDialog dialog = new MyDialog(this, string_upload);
		dialog.setMessage(track);
		final RadioGroup grp = new RadioGroup(this);
		RadioButton rad = dialog.newRadioButton();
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
	 * Checkbox choice of targets. The server box appears when a server user is set. The Strava box
	 * appears when there is a Strava token or no server user. Choosing both starts the server
	 * upload with the Strava upload chained after it; Strava alone opens the Strava dialog.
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
			// For a track already on Strava the Strava box is unchecked, disabled and labelled
			// with string_uploaded.
			if (strava_track_state == TRACK_STATUS_SYNCED2 || strava_track_state == TRACK_STATUS_SYNCED3) {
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
	 * Downloads each file into track_dir as its name plus ".trk" on a worker, one after another
	 * with 2 s pauses, then closes the dialog and reloads the list. A new progress dialog replaces
	 * the shared one: a spinner for Strava and a kB bar for the server.
	 */
	public void download_dialog(final ArrayList<File> file_list, final String dialog_name) {

		progress = new MyProgressDialog(this);
		if (dialog_name.equals("Strava")) {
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
					final String file_name = file.getName() + ".trk";
					File dest_file = new File(track_dir, file_name);
					log("track_receive: file = " + name);
					final int i = track_no;
					handler.post(new Runnable() {
						public void run() {
							String title = name;    // used if single file
							// With several files the message reads like "2/5   name".
							if (num_tracks > 1) title = format("%d/%d   %s", i, num_tracks, name);
							progress.setMessage(title);
							progress.setProgress(0);
						}
					});
					if (dialog_name.equals("sTracks"))
						stracks_download(dest_file, name, "trk", progress);
					else if (dialog_name.equals("Strava"))
						strava_download(name, dest_file);
					sleep(2000);
				}
				dismiss_dialog(progress);
				refresh_track_list(0, false);
			}
		}.start();
	}

    // Google fit upload
    public void google_fit_dialog(final File file) {
        // Shows distance, elapsed time and average speed from the info line and offers to upload
        // them as a Google Fit biking session. Start and end are stored in seconds and sent in ms.
        // The speed is distance over moving time, while the shown time is end minus start; for
        // example 3725 s shows as 01:02:05.
        String title = "Google Fit";
        final String trk_name = track_name(file);
        TrkReader trkReader = new TrkReader(file) {
            @Override
            public void file_error(String file_name, String message) {
                log( message );
            }
        };
        String line = trkReader.readInfoLine();
        // Without an info line there is nothing to upload.
        if( line == null ) {
            show_toast( "No Track Data" );
            return;
        }
        long start = 0;
        long end = 0;
        double dist = 0;
        double ascent = 0;
        int time = 0;
        int breaks = 0;
        double maxspeed = 0;
        double avghrate = 0;
        double maxhrate = 0;
        double avgpower = 0;
        double maxpower = 0;
        double avgcadence = 0;
        double maxcadence = 0;
        double mintemp = 0;
        double maxtemp = 0;
        int points = 0;
        int laps = 0;
        String[] tkn = line.split( ";" );
        for( int i=0; i<tkn.length; i++ ) {
            String str = tkn[i].trim();
            str = str.replace( ",", "." );
            try {
                if (str.startsWith("start=")) start = Long.parseLong(str.substring(6));
                if (str.startsWith("end=")) end = Long.parseLong(str.substring(4));
                if (str.startsWith("dist=")) dist = Float.parseFloat(str.substring(5));
                if (str.startsWith("ascent=")) ascent = Float.parseFloat(str.substring(7));
                if (str.startsWith("time=")) time = Integer.parseInt(str.substring(5));
                if (str.startsWith("breaks=")) breaks = Integer.parseInt(str.substring(7));
                if (str.startsWith("maxspeed=")) maxspeed = Float.parseFloat(str.substring(9));
                if (str.startsWith("avghrate=")) avghrate = Float.parseFloat(str.substring(9));
                if (str.startsWith("maxhrate=")) maxhrate = Float.parseFloat(str.substring(9));
                if (str.startsWith("avgpower=")) avgpower = Float.parseFloat(str.substring(9));
                if (str.startsWith("maxpower=")) maxpower = Float.parseFloat(str.substring(9));
                if (str.startsWith("avgcadence=")) avgcadence = Float.parseFloat(str.substring(11));
                if (str.startsWith("maxcadence=")) maxcadence = Float.parseFloat(str.substring(11));
                if (str.startsWith("mintemp=")) mintemp = Float.parseFloat(str.substring(8));
                if (str.startsWith("maxtemp=")) maxtemp = Float.parseFloat(str.substring(8));
                if (str.startsWith("points=")) points = Integer.parseInt(str.substring(7));
                if (str.startsWith("laps=")) laps = Integer.parseInt(str.substring(5));
            }
            catch( NumberFormatException e ) {
                log( e.toString() );
            }
        }
        // Seconds become milliseconds for the session times.
        final long t1 = start * 1000L;
        final long t2 = end * 1000L;
        final float dst = (float)dist;
        final float spd = (float)(dist / time);
        int s = (int)(end - start);
        int h = s / 3600;
        int m = (s-h*3600) / 60;
        MyDialog dialog = new MyDialog(this,title);
        dialog.setMessage("Upload Bike Fitness Data\n"+trk_name);

        String msg = "";
        msg += format("Total Time: %02d:%02d:%02d",h,m,s-(h*3600 + m*60));
        msg += "\n" + format("Total Dist: %5.2f km",dst/1000);
        msg += "\n" + format("Avg. Speed: %5.2f km/h",spd*3.6f);
        TextView tx = dialog.newBoxTextView(0xffd0d0d0);
        tx.setTypeface(Typeface.MONOSPACE);
        tx.setPadding(dip*5,dip*5,dip*5,dip*5);
        tx.setTextSize(18.0f);
        tx.setText( msg );

        String not = ""
                + "Note that Google Fit support is " + "experimental and that Google Fit "
                + "(in its current version) seems not " + "to be able to deal with the full "
                + "set of track data.";
        TextView text = dialog.newTextView();
        DipToPixels(10.0f);
        text.setPadding(0,dip*10,dip*10,0);
        text.setTextColor(0xff707070);
        text.setTextSize(19);
        text.setText( not );

        LinearLayout base = new LinearLayout(this);
        base.setOrientation( LinearLayout.VERTICAL);
        base.setPadding(dip*10,0,dip*10,dip*10);
        base.addView( tx );
        base.addView( text );
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tx.getLayoutParams();
        params.topMargin = dip*8;
        tx.setLayoutParams(params);
        dialog.addView( base );

        dialog.setPositiveButton("Upload", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The session is inserted once the client has connected.
                googleFitClient.connect(new Runnable() {
                    @Override
                    public void run() {
                        googleFitClient.insertBikingSession(trk_name,t1,t2,dst,spd);
                    }
                });
            }
        });
        dialog.setNegativeButton("Cancel",null);
        dialog.show();
    }

    // load track
    public void track_load_dialog( final File file ){
        // After confirmation, returns the absolute track path with extra_resume 0 and closes the
        // screen.
        String name = track_name(file);
        final MyDialog dialog = new MyDialog(this,name);
        dialog.setMessage( string_load_track );
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.putExtra("extra_file_path", file.getAbsolutePath());
                intent.putExtra("extra_resume",0);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    // load course (copying the track to the courses first if not in course mode)
    public void course_load_dialog( final File file ){
        // Loads a course. Outside course mode, the track is first copied into course_dir under the
        // edited name, by default "Course-n" with n one more than the current count, and its first
        // line is replaced by "T" plus that name. The result carries extra_course 2 when the
        // reverse box is checked, otherwise 1.
        String message = track_name(file);
        String title = course_mode ? string_load_course : string_load_course_as;
        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        LinearLayout base = new LinearLayout(this);
        base.setPadding(dip*10,dip*5,dip*10,dip*10);
        base.setOrientation( LinearLayout.VERTICAL);
        final String name = string_course + "-" + (number_of_courses() + 1);
        TextView text = dialog.newTextView();
        text.setText(" ");
        text.setTextSize(20);
        final EditText edit = dialog.newEditText();
        edit.setText(name);
        edit.setTextSize(20);
        if( !course_mode ) {
            LinearLayout line = new LinearLayout(this);
            line.addView(text);
            line.addView(edit);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) edit.getLayoutParams();
            // Weight 1 lets the name field fill the row beside its label.
            params.weight = 1;
            base.addView(line);
        }
        final CheckBox cb = dialog.newCheckBox();
        cb.setText( "  "+string_reverse );  // with margin
        cb.setChecked( false );
        base.addView( cb );
        dialog.addView(base);
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                File nfile = file;
                if(!course_mode) {
                    String cname = edit.getText().toString();
                    String file_name = cname + ".trk";
                    nfile = new File(course_dir, file_name);
                    copy_trk_file(file, nfile, cname);
                }
                dialog.dismiss();
                Intent intent = new Intent();
                intent.putExtra("extra_file_path", nfile.getAbsolutePath());
                if( cb.isChecked() )
                    intent.putExtra("extra_course", 2);
                else
                    intent.putExtra("extra_course", 1);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Lets the user pick where to save the file with the given MIME type. A missing document app
     * is reported by a toast.
     */
    void exportToFile( File file, String mime_type ) {
        // Kept in a field because the document picker answers later through the activity result
        // for REQUEST_EXPORT_FILE, not through this call.
        export_file = file;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mime_type);
        intent.putExtra(Intent.EXTRA_TITLE, file.getName());
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOWNLOADS);
        try {
            startActivityForResult(intent, REQUEST_EXPORT_FILE);
        }
        catch( Exception e ) {
            show_toast( "No Activity (ACTION_CREATE_DOCUMENT)" );
        }
    }

    // export track as FIT or GPX (share or store)
    public void export_track_dialog( final File file ) {
        // Full version only. Exports the track to export_dir as FIT (the default) or GPX on a
        // worker, then either shares the file or lets the user store it. Radio ids: 8001 share,
        // 8002 store, 9001 FIT, 9002 GPX.
        final File xport_dir = export_dir;
        final String name = file.getName().replace(".trk", "").replace(".gpx", "");
        if(!sTracksRoot.full_version) {
            acknowledge( "Export "+name, string_only_full );
            return;
        }
        final String gpx_name = file.getName().replace(".trk", ".gpx");
        final File gpx_file = new File(xport_dir, gpx_name);
        final String fit_name = file.getName().replace(".trk", ".fit");
        final File fit_file = new File(xport_dir, fit_name);
        String title = track_name(file);

        final MyDialog dialog = new MyDialog(this, title);

        TextView text = dialog.newTextView();
        text.setPadding(0,0,5*dip,5*dip);
        text.setTextSize(20);
        text.setText(string_export);

        final RadioGroup exsel = new RadioGroup(this);
        final RadioButton share = dialog.newRadioButton();
        share.setText(" "+string_share);
        share.setId(8001);
        exsel.addView(share);
        final RadioButton stored = dialog.newRadioButton();
        stored.setText(" "+string_store);
        stored.setId(8002);
        exsel.addView(stored);
        exsel.check(share.getId());

        TextView text2 = dialog.newTextView();
        text2.setPadding(0,10*dip,5*dip,5*dip);
        text2.setTextSize(19);
        text2.setText("Format");
        final RadioGroup fmtsel = new RadioGroup(this);
        final RadioButton fit = dialog.newRadioButton();
        fit.setText(" FIT");
        fit.setId(9001);
        fmtsel.addView(fit);
        final RadioButton gpx = dialog.newRadioButton();
        gpx.setText(" GPX");
        gpx.setId(9002);
        fmtsel.addView(gpx);
        fmtsel.check(fit.getId());

        LinearLayout base = new LinearLayout(this);
        base.setPadding(8*dip, 10*dip, 0*dip, 8*dip);
        base.setOrientation( LinearLayout.VERTICAL );
        base.addView(text);

        base.addView(exsel);
        base.addView(text2);
        base.addView(fmtsel);
        dialog.addView( base );

        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                final int but1 = exsel.getCheckedRadioButtonId();
                final int but2 = fmtsel.getCheckedRadioButtonId();
                progress.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_HORIZONTAL);
                if( but2 == 9001 ) {     // FIT
                    progress.setTitle("FIT Export");
                    progress.setMessage(fit_name);
                }
                else {              // GPX
                    progress.setTitle("GPX Export");
                    progress.setMessage(gpx_name);
                }
                progress.setCancelable( false );
                progress.setProgressNumberFormat("%d / %d");
                progress.setProgressDrawable(progress_drawable);
                progress.show();

                new MyThread() {
                    @Override
                    public void run() {
                        File target;
                        String mime_type;
                        if( but2 == 9001 ) {     // FIT
                            export_fit(file, fit_file, progress, null);
                            target = fit_file;
                            mime_type = "application/vnd.ant.fit";
                        }
                        else {              // GPX
                            export_gpx(file, gpx_file, progress, null);
                            target = gpx_file;
                            mime_type = "application/gpx+xml";
                        }
                        refresh_track_list(0,false);
                        dialog.dismiss();
                        // Pause so the full bar is visible before the progress dialog closes.
                        sleep(1500);
                        dismiss_dialog(progress);
                        if( but1 == 8001 ) {    // share
                            shareFile( target );
                        }
                        else {              // export
                            exportToFile( target, mime_type );
                        }
                    }
                }.start();
            }
        });
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                refresh_track_list(0,false);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // store track as course
    public void store_course_dialog( final File file ){
        // Copies the track into course_dir under the edited name, then returns that file name, not
        // a full path, with extra_goto_courses.
        String title = track_name(file);
        final MyDialog dialog = new MyDialog(this, title);
        dialog.setMessage( string_store_course );
        final String name = string_course + "-" + (number_of_courses() + 1);
        int pad = DipToPixels(6.0f);
        TextView text = dialog.newTextView();
        text.setTextSize(19);
        text.setText( "Name" );
        text.setPadding( 0,0,pad,0 );
        final EditText edit = dialog.newEditText();
        edit.setTextSize(19);
        edit.setText( name );
        edit.setSelection( name.length() );
        LinearLayout base = new LinearLayout(this);
        base.setPadding(pad,pad,pad*2,pad*2);
        base.addView(text);
        base.addView(edit);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) edit.getLayoutParams();
        params.weight = 1;
        dialog.addView(base);
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String cname = edit.getText().toString();
                String file_name = cname + ".trk";
                File nfile = new File( course_dir, file_name );
                copy_trk_file(file, nfile, cname);
                Intent intent = new Intent();
                intent.putExtra("extra_file_path", file_name );
                intent.putExtra("extra_goto_courses",0);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                refresh_track_list(0,false);
            }
        });
        dialog.show();
    }

    // move file (delete if dir is null)
    public void move_file_dialog( final File file, final File dir, final String title ) {
        // After confirmation, deletes the file when dir is null or otherwise moves it into dir. OK
        // and cancel both queue a rebuild.
        MyDialog dialog = new MyDialog(this, title);
        dialog.setMessage(track_name(file));
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(dir == null) file.delete();
                else                          move_file_to_dir(file, dir);
                refresh_track_list(0,false);
            }
        });
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                refresh_track_list(0,false);
            }
        });
        dialog.show();
    }

    public void move_files_dialog(final ArrayList<File>files, final File dir, final String title ) {
        // A single file goes to the single-file dialog. Several files are listed by track_name in
        // one confirmation and handled together.
        final int count = files.size();
        if(count == 1) {
            move_file_dialog(files.get(0),dir,title);
            return;
        }
        String[] names = new String[count];
        String list = "";
        for (int i = 0; i < count; i++) {
            File f = files.get(i);
            names[i] = track_name(f);
            if( i > 0 ) list += "\n";
            list += names[i];
        }
        String mtitle = title;
        if(count > 1) mtitle += format("  (%d Tracks)", count);
        MyDialog dialog = new MyDialog(this, mtitle);
        dialog.setMessage(list);
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int j = 0; j < count; j++) {
                    File file = files.get(j);
                    if(dir == null) file.delete();
                    else                          move_file_to_dir(file, dir);
                }
                refresh_track_list(0,false);
            }
        });
        dialog.setNegativeButton(string_cancel, null);
        dialog.show();
    }

    // import  : .fit .gpx .gps .txt .osm
    public void import_tracks_activity( File file ) {
        // The picker starts in the saved import folder when there is one, otherwise at the given
        // file. It answers through onActivityResult with REQUEST_PICK_FILE.
        String import_dir = config.getString("import_tracks_directory",null);
        if( import_dir != null )   file = new File(import_dir);

        Intent intent = new Intent(context, com.cyratia.activity.FilePickerActivity.class);
        if( sd_external != null )
            intent.putExtra("sd_external_path", sd_external.getPath());
        intent.putExtra("file_path", file.getPath());
        ArrayList<String> file_extensions = new ArrayList<>();
        file_extensions.add( ".fit" );
        file_extensions.add( ".gpx" );
        file_extensions.add( ".gps" );
        file_extensions.add( ".txt" );
        file_extensions.add( ".osm" );
        intent.putExtra("file_extensions", file_extensions);
        startActivityForResult(intent, REQUEST_PICK_FILE);
    }

    private static String without_label( String labels, String label ) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for( String item : labels.split("@", -1) ) {
            if( item.equals(label) ) continue;
            if( !first ) sb.append("@");
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Asks whether to remove a label from remembered list 1, 2 or 3, and saves the changed list.
     */
    void remove_label_dialog( final String label, final int list_no ) {
        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle("Label:  " + label);
        dialog.setMessage("Remove from Label-List"+list_no+" ?");
        DialogInterface.OnClickListener lst = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the list named by list_no changes; the single commit saves it.
                final SharedPreferences.Editor editor = config.edit();
                switch( list_no ) {
                    case 1:
                        // Each label list is one '@'-separated string. Every entry equal to the
                        // label is removed.
                        track_labels1 = without_label(track_labels1, label);
                        editor.putString("track_labels1",track_labels1);
                        show_toast( track_labels1 );
                        break;
                    case 2:
                        track_labels2 = without_label(track_labels2, label);
                        editor.putString("track_labels2",track_labels2);
                        show_toast( track_labels2 );
                        break;
                    case 3:
                        track_labels3 = without_label(track_labels3, label);
                        editor.putString("track_labels3",track_labels3);
                        show_toast( track_labels3 );
                        break;
                }
                editor.commit();
            }
        };
        dialog.setPositiveButton(string_ok, lst);
        dialog.setNegativeButton(string_cancel, null);
        dialog.show();
    }

    /**
     * Lists the remembered labels of one list. A tap copies the label into edit; a long press
     * offers removal. split("@") drops trailing empty entries.
     */
    void select_label_dialog(String title, final EditText edit, final int list_no ) {
        String labels = "";
        switch( list_no ) {
            case 1: labels = track_labels1; break;
            case 2: labels = track_labels2; break;
            case 3: labels = track_labels3; break;
        }
        final String[] labels_field = labels.split("@");
        final MyDialog dialog = new MyDialog(this,title);
        dialog.setTitle(title);
        DialogInterface.OnClickListener lst = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                String sel = labels_field[which];
                edit.setText(sel);
                refresh_track_list(0,false);
                dialog.dismiss();
            }
        };
        dialog.setItems(labels_field,lst);
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dlg) {
                // The long-press listener is attached on show, when the dialog's list view exists.
                ListView listView = dialog.getListView();
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        remove_label_dialog( labels_field[position], list_no );
                        dialog.dismiss();
                        return true;
                    }
                });
            }
        });
        dialog.show();
    }

    //------------------------------------------------------------------------

    // edit label dialog
    // track_file: file that contains labels
    //------------------------------------------------------------------------

    public void track_edit_dialog(File track_file, String show_name) {

        // Edits the labels, distance, ascent, name and description of a track. A non-null
        // show_name means import mode: only name, distance and ascent are shown, OK renames the
        // temporary file into track_dir as name.trk and marks it NEW, and cancel deletes it.
        int p1;

        // strip a suffix in parentheses from the name
        if(show_name != null && ((p1 = show_name.indexOf("(")) != -1))
            show_name = show_name.substring(0, p1).trim();

        final String import_name = show_name;

        String file_name = (show_name != null) ? show_name : track_name(track_file);
        String track_name = file_name;
        String labels_string = "";
        String desc_string;
        String info_string = "";

        double distance = 0.0;
        double ascent = 0.0;


        // read labels, distance and ascent from track file
        //------------------------------------------------------------------------

        String[] labels = { "", "", "" };

        TrkReader trk = new TrkReader(track_file) {
            public void file_error(String file_name, String error_msg) {
                TrackListActivity.this.log(error_msg);
            }
        };

        // Up to three labels come from the '@'-joined labels string; missing ones stay empty.
        labels_string = trk.readLabels();
        if(labels_string != null) {
            String[] items = labels_string.split("@");
            for(int i = 0; i < items.length && i < labels.length; i++)
                labels[i] = items[i];
        }

        info_string = trk.readInfoLine();
        desc_string = trk.readDescription();
        // A description of the form name:text supplies the shown name.
        if(desc_string != null && ((p1 = desc_string.indexOf(":")) != -1)) {
            track_name = desc_string.substring(0, p1);
            desc_string = desc_string.substring(p1+1);
        }

        // dist and ascent are taken out of the info line. The other fields are kept and written
        // back unchanged, with the edited dist and ascent appended after them.
        if(info_string != null) {
            String[] info_items = info_string.split(";");
            for(int i = 0; i < info_items.length; i++) {
                String item = info_items[i].trim();
                item = item.replace(",", ".");   // check different decimal separators
                if(item.startsWith("ascent=")) {
                    ascent = Float.parseFloat(item.substring(7));
                    info_items[i] = null;
                }
                else if(item.startsWith("dist=")) {
                    distance = Float.parseFloat(item.substring(5));
                    info_items[i] = null;
                }
            }
            info_string = "";
            for(int i = 0; i < info_items.length; i++)
                if(info_items[i] != null)
                    info_string += info_items[i] + ";";
        }
        else
            info_string = "";

        String dialog_str;

        // The title announces a track or course import, or names the track being edited.
        if(show_name != null)
            if(course_mode)
                dialog_str = string_import_course;
            else
                dialog_str = string_import_track;
        else
            dialog_str = file_name;

        final MyDialog dialog = new MyDialog(this, dialog_str);
        View content = dialog.addView(R.layout.dialog_track_edit);
        TextView label1_title = (TextView) content.findViewById(R.id.label1_title);
        label1_title.setFocusableInTouchMode(true);
        label1_title.requestFocus();

        // Label 1
        //------------------------------------------------------------------------

        final EditText label1_edit = (EditText) content.findViewById(R.id.label1_edit);
        label1_edit.setText(labels[0]);
        final ImageButton label1_button = (ImageButton) content.findViewById(R.id.label1_button);
        label1_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                select_label_dialog("Label 1", label1_edit, 1);
            }
        });

        // Label 2
        //------------------------------------------------------------------------

        final EditText label2_edit = (EditText) content.findViewById(R.id.label2_edit);
        label2_edit.setText(labels[1]);
        final ImageButton label2_button = (ImageButton) content.findViewById(R.id.label2_button);
        label2_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                select_label_dialog("Label 2", label2_edit, 2);
            }
        });

        // Label 3
        //------------------------------------------------------------------------

        final EditText label3_edit = (EditText) content.findViewById(R.id.label3_edit);
        label3_edit.setText(labels[2]);
        final ImageButton label3_button = (ImageButton) content.findViewById(R.id.label3_button);
        label3_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                select_label_dialog("Label 3",label3_edit, 3);
            }
        });


        // distance
        //------------------------------------------------------------------------

        ((TextView)content.findViewById(R.id.dist_title)).setText(string_distance);
        final EditText dist_edit = (EditText) content.findViewById(R.id.dist_edit);
        // Distance is edited in km; for example 12345 m shows as 12.3.
        dist_edit.setText(format("%.1f", distance/1000.0));

        // ascent
        //------------------------------------------------------------------------

        ((TextView)content.findViewById(R.id.ascent_title)).setText(string_ascent);
        final EditText ascent_edit = (EditText) content.findViewById(R.id.ascent_edit);
        ascent_edit.setText(format("%.0f", ascent));

        // description
        //------------------------------------------------------------------------

        final TextView description_title = (TextView) content.findViewById(R.id.description_title);
        description_title.setText(string_description);

        final EditText description_edit = (EditText) content.findViewById(R.id.description_edit);
        description_edit.setText(desc_string);


        // name
        //------------------------------------------------------------------------

        ((TextView)content.findViewById(R.id.name_title)).setText("Name");
        final EditText name_edit = (EditText) content.findViewById(R.id.name_edit);
        name_edit.setText(track_name);


        final String TbxInfo = info_string;
        final double old_distance = distance;
        final double old_ascent = ascent;

        // Import mode hides the labels and the description and puts the cursor at the end of the
        // name.
        if(show_name != null) {
            label1_title.setVisibility(View.GONE);
            description_title.setVisibility(View.GONE);
            label1_edit.setVisibility(View.GONE);
            label2_edit.setVisibility(View.GONE);
            label3_edit.setVisibility(View.GONE);
            description_edit.setVisibility(View.GONE);
            label1_button.setVisibility(View.GONE);
            label2_button.setVisibility(View.GONE);
            label3_button.setVisibility(View.GONE);
            name_edit.setSelection(track_name.length());
            name_edit.requestFocus();
        }

        String ok_string = (show_name != null) ? string_import : string_ok;

        dialog.setPositiveButton(ok_string, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                // Entries that do not parse keep the old values. Distance is entered in km and
                // stored in m; for example "12,3" gives 12300.
                double new_dist = old_distance;
                double new_ascent = old_ascent;
                try {
                    new_dist = Float.parseFloat(dist_edit.getText().toString().trim().replace(",", ".")) * 1000;
                } catch (NumberFormatException e) { }
                try {
                    new_ascent = Float.parseFloat(ascent_edit.getText().toString().trim().replace(",", "."));
                } catch (NumberFormatException e) { }
                String label1 = label1_edit.getText().toString().trim();
                // The literal text "null" counts as an empty label.
                if(label1.equals("null"))
                    label1 = "";
                String label2 = label2_edit.getText().toString().trim();
                if(label2.equals("null"))
                    label2 = "";
                String label3 = label3_edit.getText().toString().trim();
                if(label3.equals("null"))
                    label3 = "";
                String new_labels;
                // An empty second label is left out of the "@"-joined string unless a third label
                // follows. The third label is appended whenever it is not empty.
                if(!label2.equals("") || !label3.equals(""))
                    new_labels = label1 + "@" + label2;
                else
                    new_labels = label1;
                if(!label3.equals(""))
                    new_labels += "@" + label3;
                String new_name = name_edit.getText().toString().trim();
                String new_descr = description_edit.getText().toString().trim();
                // The description is stored as name:text when a name is given; readers split it
                // again at the first ':'.
                String descr_str = (!new_name.equals("")) ? new_name + ":" + new_descr : new_descr;
                TrkReader trk_writer = new TrkReader(track_file) {
                    public void file_error(String file_name, String error_msg) {
                        TrackListActivity.this.log(error_msg);
                    }
                };
                // Labels, description and info are written together. Ascent and dist get one
                // decimal, for example ascent=250.0;dist=12300.0;.
                trk_writer.addInfoLines(new_labels, descr_str, TbxInfo + format("ascent=%.1f;", new_ascent) + format("dist=%.1f;", new_dist));

                // save labels in preferences

                // add or move to front
                if(!label1.equals("")) {
                    // Keep a most recently used list of labels, joined by "@". The label's entry
                    // is removed and the label goes in front, so "b@a@c" with label "a"
                    // becomes "a@b@c".
                    track_labels1 = move_label_to_front(track_labels1, label1);
                }
                if(!label2.equals("")) {
                    track_labels2 = move_label_to_front(track_labels2, label2);
                }
                if(!label3.equals("")) {
                    track_labels3 = move_label_to_front(track_labels3, label3);
                }

                // All three label lists are saved each time.
                SharedPreferences.Editor editor = config.edit();
                editor.putString("track_labels1", track_labels1);
                editor.putString("track_labels2", track_labels2);
                editor.putString("track_labels3", track_labels3);
                editor.commit();

                if(import_name != null) {
                    // set file name to track name
                    File new_file = new File(track_dir, new_name + ".trk");
                    // In import mode the temporary file becomes track_dir/new_name.trk, and the
                    // rebuild highlights it as NEW.
                    track_file.renameTo(new_file);
                    TrackListActivity.this.new_file = new_file;
                }
                refresh_track_list(0, false);
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int id) {
                if(import_name != null) {
                    track_file.delete();
                    TrackListActivity.this.new_file = null;
                }
                refresh_track_list(0, false);
                dialog.dismiss();
            }
        });

        // Dismissing with back counts as cancel and discards an import.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface di) {
                if(import_name != null) {
                    track_file.delete();
                    TrackListActivity.this.new_file = null;
                }
                refresh_track_list(0, false);
                dialog.dismiss();
            }
        });

        // Imports use a normal dialog; edits use a full-screen one.
        if(show_name != null)
            dialog.show();
        else
            dialog.show_fullscreen();
    }

    // filter and remove tracks from track directory
    //------------------------------------------------------------------------

    public void filter_directory_dialog(File dir) {

        // Collects files of the shown list for removal: all of them, or those shorter than the km
        // limit, or those whose first point is older than the day limit. The kB option stays
        // hidden and unchecked. Outside the trash the files go to Trash; in the trash they are
        // deleted. Both happen after a confirmation.
        MyDialog dialog = new MyDialog(this, string_filter_tracks);
        View content = dialog.addView(R.layout.dialog_track_filter);

        TextView p1 = (TextView) content.findViewById(R.id.filter_text);

        final CheckBox check_kb = (CheckBox) content.findViewById(R.id.checkbox_kb);
        dialog.setButtonDrawable(check_kb);
        check_kb.setChecked(false);                         // not used
        check_kb.setVisibility(View.GONE);

        final CheckBox check_km = (CheckBox) content.findViewById(R.id.checkbox_km);
        dialog.setButtonDrawable(check_km);
        check_km.setChecked(true);

        final CheckBox check_mo = (CheckBox) content.findViewById(R.id.checkbox_mo);
        dialog.setButtonDrawable(check_mo);
        check_mo.setChecked(false);

        final CheckBox check_all = (CheckBox) content.findViewById(R.id.checkbox_all);
        dialog.setButtonDrawable(check_all);
        check_all.setText(string_remove_all);
        check_all.setTextSize(17);
        check_all.setChecked(false);

        final IntegerPicker kb_picker = (IntegerPicker) content.findViewById(R.id.kb_picker);
        kb_picker.setLabel(string_smaller_than);
        kb_picker.setMinValue(1);
        kb_picker.setMaxValue(99);
        kb_picker.setValue(25);
        kb_picker.setUnit("kb");
        kb_picker.setVisibility(View.GONE);                                 // not used

        final IntegerPicker km_picker = (IntegerPicker) content.findViewById(R.id.km_picker);
        km_picker.setLabel(string_shorter_than);
        km_picker.setMinValue(1);
        km_picker.setMaxValue(99);
        km_picker.setValue(5);
        km_picker.setUnit("km");

        final IntegerPicker mo_picker = (IntegerPicker) content.findViewById(R.id.month_picker);
        mo_picker.setLabel(string_older_than);
        mo_picker.setMinValue(1);
        mo_picker.setMaxValue(90);
        mo_picker.setValue(30);
        // The picker named for months counts days: 1 to 90, default 30.
        mo_picker.setUnit("T.");


        String title_str = string_filter_tracks;
        if(dir != track_dir)
            title_str += "  (" + dir.getName() + ")";
        dialog.setTitle(title_str);


        if(current_dir != trash_dir)
            p1.setText("\n" + string_move_trash + string_if + "\n");
        else
            p1.setText("\n" + string_delete_permanently + string_if + "\n");

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int kb_limit = kb_picker.getValue() * 1024;
                int km_limit = km_picker.getValue() * 1000;
                // Convert the picker values to the units the checks use: 25 kb becomes 25600
                // bytes, 5 km becomes 5000 m, and 30 days becomes 30 * 86400000 = 2592000000 ms.
                // The long cast matters because 90 days is 7776000000 ms, which does not fit in an
                // int.
                long day_limit = (long)mo_picker.getValue() * (24 * 3600 * 1000);

                ArrayList<File> remove_list = new ArrayList<File>();
                for(int i = 0; i < file_list.size(); i++) {
                    File file = file_list.get(i);

                    // The active recording is never filtered.
                    if(file.getName().equals(current_track))
                        continue;

                    if(check_all.isChecked())
                        remove_list.add(file);
                    else if(check_kb.isChecked() && file.length() < kb_limit)
                        remove_list.add(file);
                    else {
                        TrkReader reader = new TrkReader(file) {
                            public void file_error(String file_name, String error_msg) {
                                TrackListActivity.this.log(error_msg);
                            }
                        };
                        // Each remaining candidate is read in full to get its distance and first
                        // point.
                        reader.read();

                        // The age test applies only when the distance test did not already select
                        // the file.
                        if(check_km.isChecked() && reader.getTotalDistance() < km_limit)
                            remove_list.add(file);
                        else if(check_mo.isChecked()) {
                            Location first = reader.getFirstLocation();
                            Date first_date = new Date(first.getTime());
                            Date now_date = new GregorianCalendar().getTime();
                            if((now_date.getTime()-first_date.getTime()) > day_limit)
                                remove_list.add(file);
                        }
                    }
                }

                // Nothing is shown when no file matched.
                if(remove_list.size() > 0) {
                    if(current_dir != trash_dir)
                        move_files_dialog(remove_list, trash_dir, string_delete);
                    else
                        move_files_dialog(remove_list, null, string_delete_permanently);
                }

                dialog.dismiss();
            }
        });

        dialog.setNegativeButton("Cancel", null);

        dialog.show();
    }


    // restore directory dialog
    //------------------------------------------------------------------------

    public void restore_directory_dialog(final File dir) {

        // After confirmation, moves every file of dir back into track_dir.
        MyDialog dialog = new MyDialog(this);
        dialog.setTitle(dir.getName());
        dialog.setMessage(string_restore_all_tracks);

        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                restore_directory(dir);
                refresh_track_list(0, false);
            }
        });

        dialog.setNegativeButton(string_cancel, null);
        dialog.show();
    }

    // delete directory dialog
    //------------------------------------------------------------------------

    public void delete_directory_dialog(final File dir) {

        // In the trash, all files are deleted; in any other folder they are moved to the trash.
        // Subfolders are left alone.
        MyDialog dialog = new MyDialog(this);
        if(dir == trash_dir) {
            dialog.setTitle(string_empty_trash);
            dialog.setMessage(string_delete_all_permanently);
        }
        else {
            dialog.setTitle(dir.getName());
            dialog.setMessage(string_move_all_trash);
        }

        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                for(File file : dir.listFiles()) {
                    if(file.isFile()) {
                        if(dir == trash_dir)
                            file.delete();
                        else
                            move_file_to_dir(file, trash_dir);
                    }
                }
                refresh_track_list(0, false);
            }
        });
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        dialog.show();
    }

    // Copy single track file (destination file is overwritten)
    // If course_name != null the first line is replaced by "T" + course_name
    //------------------------------------------------------------------------

    private String move_label_to_front(String labels, String label) {
        // Returns label followed by the other non-empty entries in their order. Empty entries are
        // dropped, so "x@@y" with "z" gives "z@x@y".
        String result = label;
        for(String item : labels.split("@"))
            if(!item.equals("") && !item.equals(label))
                result += "@" + item;
        return result;
    }

    /**
     * Copies src into dst line by line, writing line ends with newLine. When course_name is given,
     * it replaces the first line with "T" plus the name. On any exception the partly written dst
     * is deleted and the error logged.
     */
    public void copy_trk_file(File src, File dst, String course_name) {

        try (BufferedReader in = new BufferedReader(new FileReader(src));
             BufferedWriter out = new BufferedWriter(new FileWriter(dst, false))) {
            String line = in.readLine();
            String title = (course_name != null) ? "T" + course_name : line;
            out.write(title);
            out.newLine();
            while((line = in.readLine()) != null) {
                out.write(line);
                out.newLine();
            }
        }
        catch(Exception e) {
            dst.delete();
            log(e.toString());
        }
    }

    /**
     * Copies the file into os in 1 KB blocks without closing os, which stays the caller's job. A
     * read or write error ends the copy silently.
     */
    public void writeFileToStream(File file, OutputStream os) {
        byte[] bytes = new byte[1024];
        int n;
        try {
            FileInputStream is = new FileInputStream(file);
            while((n = is.read(bytes)) != -1)
                os.write(bytes, 0, n);
            is.close();
        } catch(IOException e) { }
    }

    /**
     * Copies src to dst, creating or overwriting dst; errors are ignored.
     */
    public void copyFile(File src, File dst) {
        try {
            OutputStream os = new FileOutputStream(dst);
            writeFileToStream(src, os);
            os.close();
        }
        catch(Exception e) {  }
    }

    /**
     * Shares through a chooser using a FileProvider URI under the package authority, with read
     * permission granted to the receiver. The type is declared as text/plain.
     */
    public void shareFile(File srcFile) {

        // sending a file

        Intent si = new Intent(Intent.ACTION_SEND);
        Uri uri = FileProvider.getUriForFile(this, pkg_name, srcFile);
        si.setType("text/plain");

        si.putExtra(Intent.EXTRA_STREAM, uri);
        si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(si, "Share File"));
    }

	
	/**
	 * Shows every info-line detail of a local track, or of a remote one that is first downloaded
	 * into tmp_dir when track is null. Loading runs on a worker behind a spinner. The dialog does
	 * not close itself on button presses and is dismissed explicitly. For a download, OK or cancel
	 * deletes the temporary file, while the Download button moves it into track_dir.
	 */
	public void track_data_dialog(File track, String server_track) {
		final boolean download = track == null;
		
		final File    file;
		final boolean current;
		if (download) {
			// Remote names become file names with ':' and ' ' replaced by '-'.
			String name = server_track.replaceAll(":", "-").replaceAll(" ", "-"); 
			file = new File(tmp_dir, name + ".trk");
			current = false;
		}
		else {
			file = track;
			current = file.getName().equals(current_track);
		}
		
		final String title = track_name(file);
		// The active recording has no details to show.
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
		
 		new MyThread() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						spinner.show(); 
					}
				});
				
				handler.post(new Runnable() {
					public void run() {
						textview.setText("");		// clear the dialog
					}
				});

 				
				// Load file from server:
				if (download) {
					boolean ok;
					// Strava tracks are downloaded by id; all others come from the server.
					if (current_dir == strava_dir) {
						final String strava_id = strava_track_id(server_track);
						handler.post(new Runnable() {
							public void run() {
								spinner.setMessage(HtmlCompat.fromHtml("<big><b>Lade Daten</b><br>id = " + strava_id + "</big>"));
							}
						});
						ok = strava_download(server_track, file);
					}
					else {
						ok = stracks_download(file, server_track, "trk", null);
					}
					// A failed download shows a note, then closes both dialogs after 2 s.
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
				// Example: "a@b" gives label[0] "a", label[1] "b" and label[2] null.
				if (text != null) {
					int i = 0;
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
				// The title serves as the name unless the description supplies one.
				String  ttname = title;				
				SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat f2 = new SimpleDateFormat("HH:mm:ss");		
				
				if (info != null) {
					String[] param = info.split(";");
					for (int i=0; i<param.length; i++) {
						String p = param[i].trim().replace(",", ".");
						try {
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
				
				// Laps are shown as at least 1.
				if (tlaps == 0) {
					tlaps = 1;
				}
				
				// Average speed in m/s, or 0 when there is no moving time.
				tspeed = ttime > 0 ? tdist / ttime : 0;
				
				if (text != null) {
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
				// start and end are in seconds and are formatted in the device time zone.
				msg += "Datum:    " + f1.format(new Date(tstart * 1000)) + "\n";
				msg += "Start:    " + f2.format(new Date(tstart * 1000)) + "\n";
				msg += "Ende:     " + f2.format(new Date(tend * 1000)) + "\n";
				int    h, m, s;
				// Seconds split into h:m:s; for example 3725 gives 01:02:05. The break time uses
				// the same split.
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
				
				// The spinner stays 1.5 s after the text is set.
				sleep(1500);
				dismiss_dialog(spinner);
			}
		}.start();
												
		if (!current) {
			if (download)
				dialog.setNegativeButton(string_download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int which) {
						// Download does nothing until the text has loaded; after that, the
						// temporary file moves into track_dir under its temporary name.
						if (textview.getText().toString().equals(""))
							return;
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
	 * Lets the user pick among the candidate files, with the first preselected. In the local view
	 * the picks are uploaded: all of them to the server, or only the first to Strava as FIT with
	 * an empty description. In the remote views they are downloaded.
	 */
	public void sync_tracks_dialog(final ArrayList<File> sync_files, final String target) {
		final int count;
		
		String dialog_title;
		if (current_dir == track_dir) dialog_title = target + " Upload";
		else dialog_title = "Sync";
		if (current_dir == server_dir) dialog_title = "sTracks Download"; 	
		if (current_dir == strava_dir) dialog_title = "Strava Download"; 	
		
		final MyDialog dialog = new MyDialog(this, dialog_title);
		dialog.setTitle(dialog_title);
		
		count = sync_files.size();
		// With no candidates the dialog reports that there is nothing to do.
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
			cb[i].setChecked(i == 0);
			vl.addView(cb[i]);			
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)cb[i].getLayoutParams();
			p.topMargin  = DipToPixels(2);
			p.leftMargin = DipToPixels(10);			
		}							
		
		dialog.addView(vl);

		dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				int count = sync_files.size();
				final ArrayList<File> selected_files = new ArrayList<File>();
				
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
						File file = selected_files.get(0);
						String name = track_name(file);
						strava_upload_progress(file, name, "", "fit", false);
					}				
				}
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
	 * Builds upload or download candidates from track_status. In the remote views, rows without a
	 * local copy go straight to the download picker. Locally, lists for services without an
	 * account are emptied. With candidates for both services a chooser opens; otherwise the one
	 * non-empty list opens its picker, and nothing happens when both are empty.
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
			if (current_dir == track_dir) {
				// In the track folder, TRACK_STATUS_SYNCED1 leaves a file off the sTracks list,
				// SYNCED2 leaves it off the Strava list, and SYNCED3 leaves it off both.
				if (track_status[i] != TRACK_STATUS_SYNCED3) {
					if (track_status[i] != TRACK_STATUS_SYNCED1) {
						stracks_files.add(file);
					}
					if (track_status[i] != TRACK_STATUS_SYNCED2) {
						strava_files.add(file);
					}
				}
			}
			else if (track_status[i] != TRACK_STATUS_SYNCED1) {
				// In the remote views SYNCED1 means a local copy exists, so such rows are not
				// offered.
				stracks_files.add(file);					
			}
		}
		
		// server or strava folder: go directly to the download dialog
		if (current_dir != track_dir) {
			// The empty target leads sync_tracks_dialog to title by view and to download.
			sync_tracks_dialog(stracks_files, "");
			return;
		}
		
		// local folder: upload to the configured services
		if (stracks_user.equals("")) stracks_files.clear();
		// Services without an account are dropped from the upload choice.
		if (strava_access_token.equals(""))  strava_files.clear();

		final int stracks_cnt = stracks_files.size();
		final int strava_cnt = strava_files.size();

		if (stracks_cnt > 0 && strava_cnt > 0) {
			final MyDialog dialog = new MyDialog(this, string_upload);
			
			// Counts get a plural s unless they are 1.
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

		
	/**
	 * Opens the url in an external viewer through ACTION_VIEW.
	 */
	public void web_view(String url) {
		log("WebView url = " + url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}	

	/**
	 * Row adapter over the activity's file_list. Each row's text and color come from name_list and
	 * track_status at the same position.
	 */
	private class TrackListAdapter extends ArrayAdapter<File> {
		List<File> file_list;
		public TrackListAdapter(Context context, List<File> file_list) {
			super(context, R.layout.track_list_item, android.R.id.text1, file_list);
			this.file_list = file_list;
		}
		
		@Override
		public View getView(int position, View convert_view, ViewGroup parent) {
			if (convert_view == null) {
				LayoutInflater inflater = 
					(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convert_view = inflater.inflate(R.layout.track_list_item, parent, false);
			}

			// A position beyond the list returns the view unfilled.
			if (position >= file_list.size()) {
				return convert_view;
			}
			
			TextView text = (TextView)convert_view.findViewById(R.id.track_list_text);
			text.setSingleLine(true);
			
			File file = file_list.get(position);
			String name = name_list.get(position);
			// Color rules: trash rows share one color and the recording row has its own. Other
			// rows are colored by status, with UNKNOWN in gray.
			int clr;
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
				if (status == TRACK_STATUS_UNSYNCED)
					clr = current_dir == track_dir ? tracks_clr :
						  current_dir == server_dir ? server_clr : strava_clr;
				else
				if (status == TRACK_STATUS_SYNCED1)
					clr = current_dir == track_dir ? tracks_synced_clr1 :
						  current_dir == server_dir ? server_synced_clr : strava_synced_clr;
				else
				if (status == TRACK_STATUS_SYNCED2) 
					clr = tracks_synced_clr2;
				else
				if (status == TRACK_STATUS_SYNCED3) 
					clr = tracks_synced_clr3;
				else
				if (status == TRACK_STATUS_NEW) 
					clr = tracks_new_clr;
				else
				if (status == TRACK_STATUS_UNKNOWN) 
					clr = Color.rgb(130,  130,  130);
				else
					clr = Color.WHITE;
 			}
			else clr = Color.WHITE;

			 			
			// The base text size is 1/16 of the shorter screen side; for example 1080 px gives
			// 67.5 px.
			float w1 = display_width;
			if (w1 > display_height) w1 = display_height;
			float text_px = w1 / 16;
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_px);
							
			// The unit marker is the first " km", else " mi", else " kb". Rows without any of them
			// keep the base size.
			int p = name.indexOf(" km");
			if (p == -1) p = name.indexOf(" mi");
			if (p == -1) p = name.indexOf(" kb");			
							
			// shrink the text so that the part up to the unit fits the display width
			if (p != -1) {
				// Scales the text so that it takes 95 % of the shorter side up to and including
				// the unit. For example, 1200 px measured at 67.5 px on a 1080 px side gives 0.95
				// * 1080 / 1200 * 67.5 ≈ 57.7 px. Shorter text grows instead.
				float w2 = text.getPaint().measureText(name.substring(0, p + 3));
				float px = 0.95f * w1;
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, px / w2 * text_px);
			}			
			
			text.setTextColor(clr);					
			text.setText(name);
			return convert_view;
		}
	}
}
