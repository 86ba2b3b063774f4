/*
 * Helpers of the main activity built on the state that sTracksRoot holds: logging to logcat and
 * the log writer, US-locale formatting, time strings, lenient number parsing, the starts of
 * DataService and GpsService, the current location and altitude values, and the reading and
 * writing of waypoint files. Most other activities are opened with startActivityForResult and a
 * request code between 9002 and 9009, so results can be told apart. Uploads go through
 * stracks_client, an sTracksClient on port 9667; send_crash_report and send_log_files run it on a
 * new thread, while send_bitmap runs it on the calling thread.
 */
package com.cyratia.stracks;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.util.Log;
import android.view.View;

import com.cyratia.activity.StravaWebView;
import com.cyratia.activity.TrackListActivity;
import com.cyratia.activity.WayPointListActivity;
import com.cyratia.activity.WayPointMapActivity;
import com.cyratia.service.DataService;
import com.cyratia.server.sTracksClient;
import com.cyratia.service.GpsService;
import com.cyratia.share.activity.CrashReportActivity;
import com.cyratia.share.activity.FileExplorerActivity;
import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.activity.WebViewActivity1;
import com.cyratia.share.app.GlobalExceptionHandler;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.geo.WayPoint;
import com.cyratia.share.network.LedaSocket;
import com.cyratia.share.system.MyThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers of the main activity: log, format, time, parsing, the service starters, the track values and the
 * starters of the other activities.
 */
public abstract class sTracksBasic extends sTracksRoot {

    /**
     * The process-wide crash handler is installed first: it writes crash_report.txt (crash_file), which
     * send_crash_report offers at the next start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalExceptionHandler crash_handler = new GlobalExceptionHandler(this, "sTracks");
        crash_handler.setLog1File("log/logfile.txt");
        crash_handler.setLog2File("log/service_log.txt");
        // Installed after super.onCreate, so an exception thrown inside sTracksRoot's onCreate
        // still reaches the previous default handler.
        Thread.setDefaultUncaughtExceptionHandler(crash_handler);
    }

    // -------------------------------------------------------------------------------------------
    // log and format
    // -------------------------------------------------------------------------------------------

    public void log(String s) {
        // Every line goes to logcat, and to the log file too once log_writer is open.
        Log.v("sTracks", s);
        if (log_writer == null) return;
        try {
            log_writer.write(s);
            log_writer.newLine();
            // Flushed after each line, so the file holds every line written before a crash.
            log_writer.flush();
        } catch (Exception e) {
        }
    }

    public void log(String fmt, Object... args) {
        log(format(fmt, args));
    }

    void log_file_path(String name, File f) {
        if (f == null) {
            log(name + " = null");
            return;
        }
        log(name + " = " + f.getPath());
        // %b prints true or false for each check.
        log(format("   exists: %b  writable: %b", f.exists(), f.canWrite()));
    }

    public String format(String fmt, Object... args) {
        // Locale.US keeps a decimal point whatever the device language: "%.1f" of 1.5 gives "1.5",
        // not "1,5".
        return String.format(Locale.US, fmt, args);
    }

    public int DipToPixels(float dip) {
        // densityDpi / 160 is the dp-to-px factor: at 480 dpi it is 3, and 10 dip gives 10 · 3 +
        // 0.5 = 30.5, truncated to 30 px; the 0.5 rounds positive values to the nearest pixel.
        float scale = getResources().getDisplayMetrics().densityDpi / 160f;
        return (int) (dip * scale + 0.5);
    }

    public float PixelsToDip(int pixels) {
        float scale = getResources().getDisplayMetrics().densityDpi / 160f;
        // Inverse without rounding: 31 px at 480 dpi gives about 10.33 dip.
        return pixels / scale;
    }

    // -------------------------------------------------------------------------------------------
    // time
    // -------------------------------------------------------------------------------------------

    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public long getElapsedTime() {
        return getCurrentTime() - activity_start_msec;
    }

    public String time_to_hms(long ms) {
        // Hours don't wrap: 3723000 ms gives "01:02:03", and 90000 s give "25:00:00".
        long s = ms / 1000;
        return format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    public String time_to_ms(long ms) {
        long s = ms / 1000;
        // Minutes don't wrap: 3723 s give "62:03".
        return format("%02d:%02d", s / 60, s % 60);
    }

    public String time_to_hm(long ms) {
        // Seconds are dropped: 3723000 ms gives 62 min and "01:02".
        long m = ms / 60000;
        return format("%02d:%02d", m / 60, m % 60);
    }

    // -------------------------------------------------------------------------------------------
    // parsing
    // -------------------------------------------------------------------------------------------

    public float parseFloat(String s, float def) {
        try {
            // Accepts a comma as decimal separator and surrounding blanks: " 3,5 " gives 3.5; null
            // or unparsable text returns def, because the NullPointerException is caught too.
            return Float.parseFloat(s.trim().replace(',', '.'));
        } catch (Exception e) {
            return def;
        }
    }

    public float parseFloat(Editable e, float def) {
        return parseFloat(e.toString(), def);
    }

    public double parseFloat(Editable e) {
        try {
            // Same rules as parseFloat(String, float), but parsed as a double and with 0 as
            // fallback.
            return Double.parseDouble(e.toString().trim().replace(',', '.'));
        } catch (Exception ex) {
            return 0;
        }
    }

    public int parseInt(Editable e, int def) {
        try {
            // No comma handling: "3.5" is not an integer and returns def.
            return Integer.parseInt(e.toString().trim());
        } catch (Exception ex) {
            return def;
        }
    }

    // -------------------------------------------------------------------------------------------
    // small UI actions
    // -------------------------------------------------------------------------------------------

    public void vibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // getSystemService may return null; then nothing happens. The pulse lasts 50 ms.
        if (v != null) v.vibrate(50);
    }

    public boolean locked() {
        return display_locked;
    }

    public void lockDisplay(boolean lock) {
        // Only sets the flag; the lock icon, toast and title reflect the new state.
        display_locked = lock;
        if (title_image_lock != null) title_image_lock.setVisibility(lock ? View.VISIBLE : View.GONE);
        show_toast(lock ? string_lock_display : "Display unlocked");
        update_title();
    }

    public void open_web_page(String url) {
        try {
            // An URL no installed app can open throws here and is shown as a toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            show_toast(e.toString());
        }
    }

    public void start_help_web_view(String html) {
        Intent intent = new Intent(this, WebViewActivity1.class);
        // html is a path below the app's assets/help folder.
        intent.putExtra("url", "file:///android_asset/help/" + html);
        startActivity(intent);
    }

    /**
     * FileViewerActivity shows the file; with email (logs, crash report) it offers to send it.
     */
    public void show_text_file(File file, boolean email) {
        if (file == null || !file.exists()) {
            show_toast("File not found");
            return;
        }
        Intent intent = new Intent(this, FileViewerActivity.class);
        intent.putExtra("file_name", file.getPath());
        intent.putExtra("email", email);
        startActivity(intent);
    }

    /**
     * Turns the crankset on the splash screen for ms milliseconds, then runs done. A touch on the
     * splash (splash_anim_stopped) ends it early.
     */
    public void startSplashAnimation(int ms, final Runnable done) {
        // A duration of 0 runs done at once and never shows the splash.
        if (ms == 0) {
            if (done != null) done.run();
            return;
        }
        splash_anim_running = true;
        splash_anim_stopped = false;
        splash_layout.setVisibility(View.VISIBLE);
        final int total = ms;
        if (splash_anim_progress != null) splash_anim_progress.setVisibility(View.VISIBLE);
        // Ticks every 40 ms.
        cdt = new CountDownTimer(ms, 40) {
            public void onTick(long left) {
                // One full turn per second of elapsed time: after 2500 ms the image is at 900
                // degrees.
                splash_image_view.setRotation(360f * (total - left) / 1000f);
                if (splash_anim_stopped) {
                    cancel();
                    // After cancel() the timer won't call onFinish itself, so it is called here to
                    // end the splash.
                    onFinish();
                }
            }
            public void onFinish() {
                // splash_anim_running is cleared before done runs, so done runs once per start
                // even if onFinish is reached twice. splash_layout stays visible here; hiding it
                // is left to done.
                if (!splash_anim_running) return;
                splash_anim_running = false;
                if (splash_anim_progress != null) splash_anim_progress.setVisibility(View.GONE);
                if (done != null) done.run();
            }
        };
        cdt.start();
    }

    public void produce_crash() {
        // Goes to the default uncaught-exception handler, so the crash-report path can be tried
        // out.
        throw new RuntimeException("sTracks: crash produced in the developer menu");
    }

    // -------------------------------------------------------------------------------------------
    // services
    // -------------------------------------------------------------------------------------------

    public void startDataService(String cmd, String param1) {
        startDataService(cmd, param1, null);
    }

    /**
     * Extras are only put when non-null, so DataService finds them absent rather than null.
     */
    public void startDataService(String cmd, String param1, String param2) {
        Intent intent = new Intent(this, DataService.class);
        if (cmd != null) intent.putExtra("cmd", cmd);
        if (param1 != null) intent.putExtra("param1", param1);
        if (param2 != null) intent.putExtra("param2", param2);
        try {
            // From API 26 on a service must be started with startForegroundService; the service
            // then has to call startForeground. A refused start is shown as a toast.
            if (Build.VERSION.SDK_INT >= 26)
                startForegroundService(intent);
            else
                startService(intent);
        } catch (Exception e) {
            show_toast("Exception " + e.toString());
        }
    }

    public void stopDataService() {
        // Stopping is a command like any other: the service gets "exit" in the same kind of
        // intent.
        startDataService("exit", null);
    }

    public boolean checkDataService() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // On newer Android versions getRunningServices lists only the caller's own services, which
        // is enough to find DataService.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(DataService.class.getName()))
                return true;
        }
        return false;
    }

    public void startGpsService(String cmd, String file, boolean skip, float speed, int start, float acc) {
        Intent intent = new Intent(this, GpsService.class);
        intent.putExtra("cmd", cmd);
        intent.putExtra("file", file);
        intent.putExtra("skip", skip);
        intent.putExtra("speed", speed);
        intent.putExtra("start", start);
        intent.putExtra("accuracy", acc);
        if (Build.VERSION.SDK_INT >= 26)
            startForegroundService(intent);
        else
            startService(intent);
    }

    public void play_sound(int i) {
        // The volume goes to the service as text in param2.
        startDataService("sound", sound_uri[i], "" + acoustic_signals_volume);
    }

    // -------------------------------------------------------------------------------------------
    // track values
    // -------------------------------------------------------------------------------------------

    public void set_location(Location loc, double alt_gps, double alt_srtm3, double alt_baro, double srtm3_dist,
                             double home_dist, double acc_dist, double speed, double heading) {
        // gps_loc and last_known_loc take the same fix; gps_count counts the fixes received.
        gps_loc = loc;
        last_known_loc = loc;
        gps_count++;
        // Slots 0, 1 and 2 hold GPS, SRTM3 and barometer altitude, the order altitude_index picks
        // from.
        currentAltitude[0] = alt_gps;
        currentAltitude[1] = alt_srtm3;
        currentAltitude[2] = alt_baro;
        srtm3_distance = (float) srtm3_dist;
        home_distance = home_dist;
        current_dist = acc_dist;
        current_speed = (float) speed;
        current_heading = heading;
    }

    int altitude_index() {
        // The barometer wins only when the sensor exists and the setting asks for it; then SRTM3
        // if chosen; otherwise GPS.
        if (barometer != null && use_barometer_altitude) return 2;
        if (use_srtm3_altitude) return 1;
        return 0;
    }

    public double current_altitude() {
        return currentAltitude[altitude_index()];
    }

    public double total_ascent() {
        // totalAsc is null until it is created; ascent, descent and slope are then 0.
        return totalAsc == null ? 0 : totalAsc.getAscent(altitude_index());
    }

    public double total_descent() {
        return totalAsc == null ? 0 : totalAsc.getDescent(altitude_index());
    }

    public double current_slope() {
        return totalAsc == null ? 0 : totalAsc.getSlope(altitude_index());
    }

    public int get_layout_num() {
        int n = 0;
        for (int i = 0; i < view_visible.length; i++)
            if (view_visible[i]) n++;
        return n;
    }

    public int position_to_layout(int pos) {
        int n = get_layout_num();
        // With no visible view every position maps to layout 0.
        if (n == 0) return 0;
        // Positions wrap around the visible views: with view_visible {true, false, true, true},
        // pos 4 gives n = 3 and k = 1, which skips index 0 and hidden index 1 and returns 2.
        int k = pos % n;
        for (int i = 0; i < view_visible.length; i++) {
            if (!view_visible[i]) continue;
            if (k == 0) return i;
            k--;
        }
        return 0;
    }

    // -------------------------------------------------------------------------------------------
    // waypoints
    // -------------------------------------------------------------------------------------------

    public void read_waypoints(boolean show) {
        // The list is rebuilt from the files each time.
        num_waypoints = 0;
        File[] files = waypoint_folder.listFiles();
        // listFiles returns null when the folder is missing or unreadable.
        if (files == null) return;
        // Sorted by path, so waypoints are kept in file-name order.
        Arrays.sort(files);
        for (File f : files) {
            if (!f.getName().endsWith(".wpt")) continue;
            WayPoint wp = new WayPoint();
            wp.read(f);
            // The "Home" file sets home_loc and the map's home marker and never enters the
            // waypoints array.
            if (wp.getName().equals("Home")) {
                home_loc = wp.getLocation();
                if (map_overlay != null) map_overlay.setHome(home_loc);
                continue;
            }
            // At most waypoints.length - 1 entries are kept, leaving the last slot for
            // update_waypoint; a file beyond that is still drawn when show is set.
            if (num_waypoints < waypoints.length - 1) waypoints[num_waypoints++] = wp;
            if (show && map_overlay != null) map_overlay.addWayPoint(wp.getName(), wp.getLocation(), true);
        }
    }

    public WayPoint update_waypoint(String name, Location loc) {
        // Formatted in the default time zone; substring(0, 10) is the yyyy-MM-dd part and
        // substring(11) the HH:mm:ss part.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        WayPoint wp = new WayPoint(name, now.substring(0, 10), now.substring(11), loc.getLongitude(), loc.getLatitude(), loc.getAltitude());
        int i = 0;
        while (i < num_waypoints && !waypoints[i].getName().equals(name)) i++;
        // Home is only written to its file here, and home_loc is left as it was; a new name
        // finding the array full is also only written to its file.
        if (!name.equals("Home") && i < waypoints.length) {
            waypoints[i] = wp;
            if (i == num_waypoints) num_waypoints++;
        }
        // The same name.wpt file read_waypoints reads; an existing one is replaced.
        wp.write(new File(waypoint_folder, name + ".wpt"));
        return wp;
    }

    public void pick_waypoint(String name, boolean is_new) {
        Intent intent = new Intent(this, WayPointMapActivity.class);
        intent.putExtra(WayPointMapActivity.EXTRA_LANGUAGE, language);
        intent.putExtra(WayPointMapActivity.EXTRA_NAME, name);
        intent.putExtra(WayPointMapActivity.EXTRA_NEW, is_new);
        // the SRTM3 folder of the xserver, as layout_data_init's matrix has it
        intent.putExtra(WayPointMapActivity.EXTRA_SRTM3_URL, srtm3_url.startsWith("xs:") ? srtm3_url + "/opt/data/SRTM3/all" : srtm3_url);
        intent.putExtra(WayPointMapActivity.EXTRA_SRTM3_PATH, srtm3_folder.getPath());
        // The external maps folder is used only when the setting asks for it and the folder
        // exists.
        intent.putExtra(WayPointMapActivity.EXTRA_MAPS_PATH, (map_external_sd && maps_folder_external != null) ? maps_folder_external.getPath() : maps_folder.getPath());
        intent.putExtra(WayPointMapActivity.EXTRA_STRACKS_USER, stracks_user_name);
        intent.putExtra(WayPointMapActivity.EXTRA_STRACKS_PASSWORD, stracks_user_pwd);
        intent.putExtra(WayPointMapActivity.EXTRA_ZOOM, map_default_zoom_level);
        Location loc = null;
        for (int i = 0; i < num_waypoints; i++)
            if (waypoints[i].getName().equals(name)) loc = waypoints[i].getLocation();
        if (name.equals("Home")) loc = home_loc;
        // Order of choice: the named waypoint (the last one with that name), home_loc for "Home",
        // then the current fix, then the last known one; if all are null the location extras are
        // left out.
        if (loc == null) loc = (gps_loc != null) ? gps_loc : last_known_loc;
        if (loc != null) {
            intent.putExtra(WayPointMapActivity.EXTRA_LATITUDE, loc.getLatitude());
            intent.putExtra(WayPointMapActivity.EXTRA_LONGITUDE, loc.getLongitude());
            intent.putExtra(WayPointMapActivity.EXTRA_ALTITUDE, loc.getAltitude());
        }
        if (home_loc != null) {
            intent.putExtra(WayPointMapActivity.EXTRA_HOME_LATITUDE, home_loc.getLatitude());
            intent.putExtra(WayPointMapActivity.EXTRA_HOME_LONGITUDE, home_loc.getLongitude());
            intent.putExtra(WayPointMapActivity.EXTRA_HOME_ALTITUDE, home_loc.getAltitude());
        }
        startActivityForResult(intent, 9003);
    }

    // -------------------------------------------------------------------------------------------
    // other activities
    // -------------------------------------------------------------------------------------------

    Intent track_list_intent(File folder) {
        Intent intent = new Intent(this, TrackListActivity.class);
        intent.putExtra("extra_server_host", server_host);
        // The port is fixed at 9667, the same as stracks_client uses.
        intent.putExtra("extra_server_port", 9667);
        intent.putExtra("extra_language", language);
        intent.putExtra("extra_unit_system", unit_system);
        intent.putExtra("extra_dialog_style", dialog_style);
        intent.putExtra("extra_show_help", show_help_buttons);
        intent.putExtra("extra_track_folder", folder.getPath());
        if (started) intent.putExtra("extra_current_track", track_name + ".trk");   // compared with the file names
        if (external_sd_root != null) intent.putExtra("sd_external_path", external_sd_root.getPath());
        return intent;
    }

    public void track_list_start() {
        startActivityForResult(track_list_intent(track_folder), 9002);
    }

    public void start_course_list(String path) {
        Intent intent = track_list_intent(course_folder);
        // Same list activity, opened on course_folder and told to show courses.
        intent.putExtra("extra_goto_courses", true);
        if (path != null) intent.putExtra("extra_selected_track", path);
        startActivityForResult(intent, 9008);
    }

    public void track_list_upload(int mask, File trk) {
        Intent intent = track_list_intent(track_folder);
        intent.putExtra("extra_file_path", trk.getPath());
        intent.putExtra("extra_upload_mask", mask);
        startActivityForResult(intent, 9002);
    }

    public void start_waypoint_list() {
        Intent intent = new Intent(this, WayPointListActivity.class);
        intent.putExtra("extra_waypoint_folder", waypoint_folder.getPath());
        startActivityForResult(intent, 9004);
    }

    public void start_strava_web_view() {
        startActivityForResult(new Intent(this, StravaWebView.class), 9007);
    }

    public void exploreFolder(File dir) {
        Intent intent = new Intent(this, FileExplorerActivity.class);
        intent.putExtra(FileExplorerActivity.EXTRA_FILE_PATH, dir.getPath());
        startActivityForResult(intent, 9009);
    }

    /**
     * A VIEW or SEND intent with a file is imported through the track list.
     */
    public boolean handleIntent(Intent intent) {
        if (intent == null) return false;
        Uri uri = intent.getData();
        // SEND carries its file in EXTRA_STREAM, VIEW in the intent data.
        if (uri == null && Intent.ACTION_SEND.equals(intent.getAction()))
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null || uri.getPath() == null) return false;
        String path = uri.getPath();
        if ("content".equals(uri.getScheme())) {
            // a content URI names no file: its stream is copied into tmp_folder under its display name
            String name = uri.getLastPathSegment();
            // The display name is asked of the content provider; without an answer the last path
            // segment stays the name.
            Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            if (cursor != null) cursor.close();
            // getName() drops any directory part of the name, so "a/b.gpx" is stored as
            // tmp_folder/b.gpx.
            File file = new File(tmp_folder, new File(name).getName());
            try (InputStream in = getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } catch (Exception e) {
                log(e.toString());
                return false;
            }
            path = file.getPath();
        }
        // file and content imports both go to the track list, under request code 9002 like the
        // plain track list.
        Intent list = track_list_intent(track_folder);
        list.putExtra("extra_import_path", path);
        startActivityForResult(list, 9002);
        return true;
    }

    public boolean check_for_updates() {
        // Requires the check_updates setting and a prog_update object.
        if (!check_updates || prog_update == null) return false;
        float remote_version = prog_update.updateRemoteVersion();
        // The dialog only appears for a remote version strictly greater than client_version.
        if (remote_version <= client_version) return false;
        prog_update.update_dialog(false, -1.0f);
        return true;
    }

    /**
     * A client for server_host port 9667 as the logged-in sTracks user; with a progress dialog the
     * bytes sent show in it.
     */
    sTracksClient stracks_client(final MyProgressDialog progress) {
        // Routes the client's log lines into this activity's log and its acknowledgements into
        // show_toast1.
        sTracksClient client = new sTracksClient(this, null, client_version) {
            public void write_log(String s) {
                sTracksBasic.this.log(s);
            }
            public void acknowledge_dialog(String text) {
                sTracksBasic.this.show_toast1(text);
            }
        };
        client.set_host(server_host);
        client.set_port(9667);
        client.set_timeout(server_timeout);
        client.set_user(stracks_user_name);
        client.set_password(stracks_user_pwd);
        // Without a progress dialog the client keeps its own socket.
        if (progress != null) client.set_socket(new LedaSocket() {
            public void progress_init(final int total_bytes) {
                // LedaSocket calls these hooks on the transferring thread, so the dialog is
                // updated through handler.
                handler.post(new Runnable() { public void run() { progress.setMax(total_bytes); } });
            }
            public void progress(final int bytes, int total_bytes) {
                // bytes counts all files of one send, against the total from progress_init.
                handler.post(new Runnable() { public void run() { progress.setProgress(bytes); } });
            }
        });
        return client;
    }

    /**
     * A crash report left by GlobalExceptionHandler is offered once, then kept as crash_file_save;
     * with a logged-in sTracks user it is sent to the server too.
     */
    public void send_crash_report() {
        if (crash_file == null || !crash_file.exists()) return;
        String text = "";
        // If reading fails, the text read up to then is still offered.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(crash_file)));
            String line;
            while ((line = reader.readLine()) != null) text += line + "\n";
            reader.close();
        } catch (Exception e) {
            log(e.toString());
        }
        crash_file_save.delete();
        // Deleting the old copy first lets renameTo succeed where a target file would stop it;
        // once renamed, crash_file is gone and the report isn't offered again at the next start.
        crash_file.renameTo(crash_file_save);
        Intent intent = new Intent(this, CrashReportActivity.class);
        intent.putExtra("CrashAppName", app_name);
        intent.putExtra("CrashText", text);
        intent.putExtra("CrashPath", crash_file_save.getPath());
        intent.putExtra("Log1Path", log_file_save.getPath());
        intent.putExtra("Log2Path", service_log_file.getPath());
        startActivity(intent);
        // Without a user name the report is only offered on the device.
        if (stracks_user_name.equals("")) return;
        new MyThread() {
            public void run() {
                // Network work runs on its own thread; connect() returns non-zero on failure, with
                // the text in get_error().
                sTracksClient client = stracks_client(null);
                if (client.connect() != 0) log(client.get_error());
                else if (!client.send_crash_report(crash_file_save)) log(client.get_error());
            }
        }.start();
    }

    /**
     * In test mode, the app's and the service's logs go to the sTracks server as file type name.
     */
    public void send_log_files(final String name) {
        // The log line is written before the user check, so a skipped upload still leaves a trace.
        if (!test_mode) return;
        log("send_log_files: " + name);
        if (stracks_user_name.equals("")) return;
        new MyThread() {
            public void run() {
                sTracksClient client = stracks_client(null);
                if (client.connect() != 0) log(client.get_error());
                else if (!client.send_files(new File[] { log_file, service_log_file }, name)) log(client.get_error());
            }
        }.start();
    }

    /**
     * The photo is kept as foto_folder/<current_waypoint>.jpg, which the waypoint dialog shows, and
     * sent to the sTracks server as file type "foto" by a logged-in user.
     */
    public void send_bitmap(MyThread thread, Bitmap bmp, File file, MyProgressDialog progress) {
        File foto = new File(foto_folder, current_waypoint + ".jpg");
        FileOutputStream out = null;
        FileInputStream in = null;
        try {
            // The bitmap, when given, is written to file first, so both cases continue from file.
            if (bmp != null) { // without a bitmap the camera wrote its picture to the file itself
                out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            }
            in = new FileInputStream(file);
            // The copy under the waypoint's name is what the waypoint dialog shows.
            out = new FileOutputStream(foto);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            out.close();
        } catch (Exception e) {
            // Any failure while writing or copying ends here, and nothing is uploaded.
            log(e.toString());
            return;
        } finally {
            // Closing a stream that is already closed does nothing, so these repeats are harmless.
            try { if (in != null) in.close(); } catch (Exception e) { }
            try { if (out != null) out.close(); } catch (Exception e) { }
        }
        if (stracks_user_name.equals("")) return;
        // The upload runs on the calling thread and blocks it until done.
        sTracksClient client = stracks_client(progress);
        if (client.connect() != 0) log(client.get_error());
        else if (!client.send_file(foto, "foto")) log(client.get_error());
    }

    // -------------------------------------------------------------------------------------------
    // network and password
    // -------------------------------------------------------------------------------------------

    public String hash_password(String pwd) {
        try {
            // SHA-256 of the UTF-8 bytes, turned into 64 lowercase hex digits; any exception gives
            // an empty string.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(pwd.getBytes("UTF-8"));
            String s = "";
            // & 0xff turns the signed byte into 0..255 so it prints as two digits: -1 gives "ff".
            for (byte b : d) s += format("%02x", b & 0xff);
            return s;
        } catch (Exception e) {
            return "";
        }
    }

    public String br17() {
        return "";
    }

    public String[] get_http_lines(String url) {
        ArrayList<String> lines = new ArrayList<String>();
        HttpURLConnection con = null;
        BufferedReader reader = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(server_timeout);
            // server_timeout applies to both connecting and reading.
            con.setReadTimeout(server_timeout);
            reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) lines.add(line);
            reader.close();
            con.disconnect();
        } catch (Exception e) {
            log("get_http_lines: " + e.toString());
        } finally {
            try { if (reader != null) reader.close(); } catch (Exception e) { }
            if (con != null) con.disconnect();
        }
        // Never null: after an error the lines read so far are returned, possibly none.
        return lines.toArray(new String[0]);
    }

    public String get_http_string(String url) {
        String s = "";
        for (String line : get_http_lines(url)) s += line + "\n";
        // Lines are joined with \n and trimmed, so leading and trailing blank lines are dropped.
        return s.trim();
    }
}
