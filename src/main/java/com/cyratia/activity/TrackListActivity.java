package com.cyratia.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.cyratia.accounts.GoogleFitClient;
import com.cyratia.accounts.Strava;
import com.cyratia.server.sTracksClient;
import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.stracks.sTracksRoot;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class TrackListActivity extends FragmentActivity {
    public static final String EXTRA_TXT_FILE = "extra_txt_file";
    public static final String EXTRA_GPS_LOAD = "extra_gps_file";
    public static final String EXTRA_OSM_FILE = "extra_osm_file";

    public static final String EXTRA_TRK_LOAD = "extra_resume";
    public static final String EXTRA_CURRENT_TRACK = "extra_current_track";
    public static final String EXTRA_SELECTED_TRACK = "extra_selected_track";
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

    public static final String EXTRA_GOTO_COURSES = "extra_goto_courses";
    public static final String EXTRA_GOTO_TRACKS = "extra_goto_tracks";

    public static final String EXTRA_IMPORT_PATH = "extra_import_path";

    public static final String EXTRA_SD_EXTERNAL_PATH = "sd_external_path";

    public static final String EXTRA_TRACK_LIST_UPLOAD = "extra_track_list_upload";
    public static final String EXTRA_UPLOAD_MASK = "extra_upload_mask";

    private final int REQUEST_PICK_FILE = 1;
    private final int REQUEST_EXPORT_FILE = 2;

    private final double FT_PER_METER = 3.280839895;
    private final double MILES_PER_KM = 0.621371192;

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
     * Course item ids start at 10 so they never collide with the track item ids 0 to 8.
     */
    private static final int COURSE_MENU_LOAD_COURSE_ITEM = 10;
	private static final int COURSE_MENU_DETAILS_ITEM = 11;
    private static final int COURSE_MENU_EDIT_ITEM = 12;
	private static final int COURSE_MENU_EXPORT_ITEM = 13;
    private static final int COURSE_MENU_DELETE_ITEM = 14;
    private static final int COURSE_MENU_OPEN_ITEM = 15;
    private static final int COURSE_MENU_UPLOAD_ITEM = 16;

    /**
     * Trash and server item ids reuse 0 upwards, so they are only distinct within their own menu.
     */
    private static final int TRASH_MENU_DETAILS_ITEM = 0;
    private static final int TRASH_MENU_RESTORE_ITEM = 1;
	private static final int TRASH_MENU_DELETE_ITEM = 2;
    private static final int TRASH_MENU_OPEN_ITEM = 3;

    private static final int SERVER_MENU_DETAILS_ITEM = 0;
	private static final int SERVER_MENU_DOWNLOAD_ITEM = 1;
	private static final int SERVER_MENU_DELETE_ITEM = 2;

    private static final int TRACK_STATUS_UNSYNCED = 0;
	private static final int TRACK_STATUS_SYNCED1  = 1;
    private static final int TRACK_STATUS_SYNCED2  = 2;
    private static final int TRACK_STATUS_SYNCED3  = 3;
    private static final int TRACK_STATUS_NEW      = 4;
    private static final int TRACK_STATUS_UNKNOWN  = 5;

    /**
     * Labels follow TRACK_MENU_* values 0 to 6. The German array must keep the same order and
     * length.
     */
    String track_file_menu_items[] = {"Upload", "Load Course", "Load Track", "Details", "Edit", "Export", "Delete"};
    String track_file_menu_items_d[] = {"Hochladen", "Route laden", "Track laden", "Details", "Bearbeiten", "Exportieren", "L\u00f6schen"};

	/**
	 * Labels follow COURSE_MENU_* values minus 10. The German array must keep the same order and
	 * length.
	 */
	String course_file_menu_items[] = {"Load Course", "Details", "Edit", "Export", "Delete"};
    String course_file_menu_items_d[] = {"Route laden", "Details", "Bearbeiten", "Exportieren", "L\u00f6schen"};

	String trash_dir_menu_items[] = {"Restore All", "Empty Trash"};
    String trash_dir_menu_items_d[] = {"Alle wiederherstellen", "Papierkorb leeren"};
    /**
     * Labels follow TRASH_MENU_* values 0 to 2.
     */
    String trash_file_menu_items[] = {"Details", "Restore Track", "Delete Permanently"};
    String trash_file_menu_items_d[] = {"Details", "Wiederherstellen", "Permanent l\u00f6schen"};

	/**
	 * Labels follow SERVER_MENU_* values 0 to 2.
	 */
	String server_file_menu_items[] = {"Details", "Download", "Delete"};
	String server_file_menu_items_d[] = {"Details", "Herunterladen", "L\u00f6schen"};

	String strava_file_menu_items[] = {"Details", "Download", "Delete"};
	String strava_file_menu_items_d[] = {"Details", "Herunterladen", "L\u00f6schen"};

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

	Context context;
    FragmentActivity activity;
    Handler handler;

    Display display;
    int display_width, display_height;
    float font_scale = 1;
    Drawable progress_drawable, progress_spinner;

    SharedPreferences config;
    String pkg_name;
    int timeout = 10000;
    float stracks_version = 0;
    int tracks_num_limit = 10;
    String stracks_user = "", stracks_password;
    String strava_user = "";
    String strava_access_token = "";
    String strava_refresh_token = "";
    long strava_expires_at = 0;

    GoogleFitClient googleFitClient;

    TextView header1, header2, header3, header4, header_line;
    TextView title_bar, title_help;
    ListView list_view;
    ArrayList<File> file_list;
    ArrayList<String> name_list;
    TrackListAdapter track_list_adapter;
    int track_status[];
	View cover_black;
    ProgressBar progress_bar;
    MyProgressDialog progress;
    TextView footer1, footer2, footer3;
    Comparator<File> file_cmp, file_cmp_inv;

    File sd_external;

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
    BufferedWriter log_writer;

    File upload_file;
	File new_file;
    int upload_mask;

	int strava_total_trks = 0;
	float strava_total_dist = 0;
	float strava_total_asc = 0;

	ArrayList<File> server_file_list;
	ArrayList<String> server_name_list;
	ArrayList<File> strava_file_list;
    ArrayList<String> strava_name_list;

	Dialog track_dialog;

	sTracksClient stracks_client;
    String host;
    int port;

    String current_track = "", language = "English";
    int unit_system = 0, dialog_style = MyDialog.STYLE_HOLO_LIGHT;
    boolean show_help = true, finished = false, course_mode = false;
    /**
     * Colours are 0xAARRGGBB; the leading ff makes them fully opaque.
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

	String track_labels1 = "", track_labels2 = "", track_labels3 = "";
	
	boolean buttons_enabled = true;
	boolean gpx_importing_canceled = false;
	int counter = 0;
	
	int dip = 1;
    float sum_dist = 0, sum_ascent = 0;

    /**
     * Strava callbacks are routed to this activity's toast, acknowledge dialog and token storage.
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
            // Tokens are kept in fields for later requests and also persisted below, so a restart
            // reuses them.
            TrackListActivity.this.strava_access_token = access_token;
            TrackListActivity.this.strava_refresh_token = refresh_token;
            TrackListActivity.this.strava_expires_at = expires_at;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
            // Strava reports expiry in epoch seconds, so it is multiplied by 1000 to get the
            // milliseconds SimpleDateFormat expects.
            TrackListActivity.this.show_toast_long("Strava Token Refresh\n" + sdf.format(Long.valueOf(expires_at * 1000L)));

            // persist the refreshed tokens
            SharedPreferences.Editor editor = TrackListActivity.this.config.edit();
            editor.putString("strava_access_token", TrackListActivity.this.strava_access_token);
            editor.putString("strava_refresh_token", TrackListActivity.this.strava_refresh_token);
            editor.putLong("strava_expires_at", TrackListActivity.this.strava_expires_at);
            // commit() writes synchronously, so the new tokens are on disk before this callback
            // returns.
            editor.commit();
        }
    };

    int DipToPixels(float dip_s) {
        // densityDpi / 160 is the dip-to-pixel scale, and adding 0.5 rounds to the nearest pixel.
        // At 480 dpi the scale is 3, so 1.5 dip gives 4.5 + 0.5, truncated to 5.
        float scale = context.getResources().getDisplayMetrics().densityDpi / 160f;
        int Pixels = (int) (dip_s * scale + 0.5);
        return Pixels;
    }

    // -----------------------------------
    String format(String str, Object... args) {
        // Locale.US keeps '.' as the decimal separator whatever the device locale is.
        return String.format(Locale.US, str, args);
    }


    // ---------------------------------
    void log(String str) {
        Log.v("sTracks", str);

        // Output always goes to logcat, and to the file only while log_writer is open.
        if (log_writer == null) return;

        try {
            // An empty string writes just a line break. Each line is flushed so it is on disk
            // immediately.
            if (str.length() > 0) log_writer.write(str);
            log_writer.newLine();
            log_writer.flush();
        } catch (IOException e) {
            return;
        }
    }

    // ---------------------------------
    void vibrate(int delay) {
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(delay);
    }

    // ---------------------------------
    int assertion(boolean bool, String msg) {
        if (!bool) log( "Assertion failed: " + msg);
        // When the condition is false this logs the message and then divides by zero, so the call
        // throws ArithmeticException; when it holds it returns 1.
        return 1/(bool?1:0);
    }


    // ---------------------------------
    int getInfoInteger(String key_, String str) {
        int result = 0;
        if (str.startsWith(key_)) {
            result = Integer.parseInt(str.substring(key_.length()));
        }
        return result;
    }

    // ---------------------------------
    double getInfoFloat(String key_, String str) {
        double result = 0;
        if (str.startsWith(key_)) {
            // Parsed as float, so the result carries only float precision even though it is
            // returned as double.
            result = Float.parseFloat(str.substring(key_.length()));
        }
        return result;
    }


    // ---------------------------------
    boolean substring_equal(String str1, String str2, int len1, int len2) {
        str1 = str1.replace(".trk", "").replace(".stracks","").replace(".strava","");
        str2 = str2.replace(".trk", "").replace(".stracks","").replace(".strava","");
        return str1.equals(str2);
    }

    // ---------------------------------
    long fileSize( File file) {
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
        Bundle extras = new Bundle();

        extras.putString("file_name", file.getPath());
        extras.putInt("update_interval", 0);
        Intent intent = new Intent(this, FileViewerActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    // ---------------------------------
    int number_of_courses() {
        int counter = 0;

        // listFiles() returns null when course_dir is not an existing directory, so course_dir
        // must exist before this is called.
        File[] file_array = course_dir.listFiles();

        for (File file : file_array) {
            // Only ".trk" files count as courses.
            if (!file.getName().endsWith(".trk")) continue;
            else counter ++;
        }

        return counter;
    }

    // ---------------------------------
    void send_track_by_email(String subject, File file) {
        Intent email_intent = new Intent(Intent.ACTION_SEND);
        email_intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        email_intent.putExtra(Intent.EXTRA_TEXT, subject);
        email_intent.setType("message/rfc822");

        // The authority passed here is pkg_name, so it must match the FileProvider authority
        // declared for the app. getUriForFile throws IllegalArgumentException for files outside
        // the provider's configured paths.
        Uri contentUri = FileProvider.getUriForFile(this, pkg_name, file);
        if (contentUri != null) {
            email_intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(email_intent, "Sending Track"));
        }
    }

    // ---------------------------------
    boolean stracks_login_check(boolean show_me) {
        // Both user and password must be non-empty. stracks_password has no initial value, so it
        // must be set before this runs.
        if (!stracks_user.equals("") && !stracks_password.equals(""))
            return true;

        if (show_me) {
            MyDialog dialog1 = new MyDialog(this, "sTracks");
            dialog1.setMessage(string_login_required + ":\n" + "MENU  --->  Accounts");

            // Only the full version offers an immediate login; otherwise the dialog has just the
            // OK button.
            if (sTracksRoot.full_version) {
                dialog1.setPositiveButton(string_login_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // return to the caller, which performs the login
                        Intent intent = new Intent();
                        // The value 1 tells the caller the login is for sTracks; 2 is used for
                        // Strava.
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
        if (!sTracksRoot.full_version) {
            acknowledge("Strava " + str, string_only_full);
            return false;
        }

        return true;
    }

    // ---------------------------------
    boolean strava_login_check(boolean show_me) {
        // Only the presence of an access token is checked, not strava_expires_at.
        if (!strava_access_token.equals(""))
            return true;

        if (show_me) {
            // Outside the full version the "only available" notice is shown instead of the login
            // dialog.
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
     * Appends one page of Strava tracks to the Strava lists without clearing them, then refreshes
     * the list view. Returns the number of entries on this page; 0 means the page was empty.
     */
    int strava_track_page(int current_page, int page_size) {
        ArrayList<String> feature_list = strava.getTrackList(current_page, page_size);

        for (int i = 0; i < feature_list.size(); i++) {
            String name = feature_list.get(i);
            // Local names keep at most 16 characters, with ':' and ' ' turned into '-'. For
            // example "Morning Ride: Hills" becomes "Morning-Ride--Hi". Different tracks sharing
            // the same first 16 characters map to the same File.
            name = (name.length() > 16 ? name.substring(0, 16) : name).replaceAll(":","-").replaceAll(" ","-");

            strava_file_list.add(new File(track_dir, name));
            // The full name goes to strava_name_list at the same index as its File, so both lists
            // must stay the same length.
            strava_name_list.add(feature_list.get(i));
        }
        refresh_track_list(0, true);

        return feature_list.size();
    }

}
