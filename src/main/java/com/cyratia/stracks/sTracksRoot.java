/*
 * Holds the shared state of the main activity chain and declares the methods its subclasses must
 * implement. Static members keep process-wide flags, the server host list, the sound event titles
 * and the context, handler and package name, so they outlive any one activity instance. Instance
 * fields hold settings with their defaults, per-page layout arrays (nine pages, twelve field slots
 * each), widget references, sensor readings and the running track's totals. Each keeps its
 * initialiser's value or the Java default until subclass code assigns it. The only logic here is
 * the battery receiver, which turns the broadcast level into a fraction, and five getters that
 * expose the context, screen width, SRTM3 folder, selected tile and language.
 */
package com.cyratia.stracks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.accounts.GoogleFitClient;
import com.cyratia.accounts.Strava;
import com.cyratia.ascent.TotalAscent;
import com.cyratia.gpx.TrkWriter;
import com.cyratia.map.MapOverlay;
import com.cyratia.share.app.Assets;
import com.cyratia.share.app.PermissionHandler;
import com.cyratia.share.app.SoftwareUpdate;
import com.cyratia.share.bluetooth.BluetoothDialog;
import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.LineChartView;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyPopupMenu;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.geo.WayPoint;
import com.cyratia.share.maps.MyMapView;
import com.cyratia.share.system.MyThread;
import com.cyratia.widgets.MyScrollView;
import com.cyratia.widgets.MyViewPager;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;

/**
 * Base of the main activity's chain: the fields and statics that the chain, DataFieldListener, MapOverlay,
 * TrackListActivity and DataService share, and the methods the classes higher in the chain define.
 */
public abstract class sTracksRoot extends FragmentActivity {

    // flavour, set from the manifest's AppMetaData in sTracksActivity.onCreate
    public static boolean full_version = false;
    /**
     * Static, so each flag holds one value per process, shared by every activity instance and by
     * other classes in the package, and it returns to false only when the class is loaded again.
     */
    public static boolean developer_mode = false;
    public static boolean test_mode = false;
    public static boolean check_updates = false;

    // read by DataService before any activity runs
    public static final String[] server_host_list = { "stracks.example" };
    /**
     * The array reference is final but its elements are not, so code can still overwrite a title.
     * Its 16 entries line up one to one with the 16 defaults in sound_uri.
     */
    public static final String[] sound_title = {
        "ANT+ heart rate connected", "ANT+ power connected", "Movement detected",
        "GPS available", "GPS lost", "Start / end of break", "Stop / start of break", "Lap",
        "Heart rate alarm", "Total distance", "Total ascent", "Ascent limit 1", "Ascent limit 2", "Ascent limit 3",
        "Course found", "Course lost" };

    // Init static
    static Context context;
    /**
     * Being static, handler and pkg_name keep the values set by an earlier activity instance until
     * a later one overwrites them.
     */
    static Handler handler;
    static String pkg_name;

    // =============================================
    // app, build and system info
    // =============================================

    String app_name, meta_data, version_name, build_string, svn_revision, device_name, country_code, language_code, user_agent;
    String antplus_plugins_version = "", ant_radio_version = "", ant_hal_version = "", ant_usb_version = "";
    /**
     * Java defaults apply: every int here starts at 0 until the subclass fills it in.
     */
    int version_code, version_code_old, target_sdk, saved_state, missing_permissions, gmt_offset;
    long install_time, update_time, build_time, activity_start_msec;
    float client_version, max_memory;
    /**
     * All of these start false, including finished_by_user, so the code must set them explicitly.
     */
    boolean accessBackgroundLocation, multi_window_mode, installPackages, emulator, finished_by_user;
    boolean software_update, open_release_notes;
    Assets assets;
    PermissionHandler permission_handler;
    SoftwareUpdate prog_update;
    PowerManager.WakeLock wake_lock;
    CountDownTimer cdt;
    // hosts, settings under the same keys (read_config); placeholders like the code's other hosts
    String update_server = "www.vendor.example";
    String developer_server = "www.vendor.example";
    String http_url = "http://www.vendor.example";

    // =============================================
    // folders and files
    // =============================================

    File sd_root, files_dir, ext_files_dir, external_sd_root, external_files_dir, program_folder, maps_folder, maps_folder_external,
         tmp_folder, log_folder, gps_folder, export_folder, track_folder, track_trash_folder, track_server_folder, course_folder,
         course_trash_folder, course_server_folder, waypoint_folder, foto_folder, srtm3_folder, relnotes_file, current_gps_file,
         current_course_file, log_file, log_file_save, service_log_file, crash_file, crash_file_save, tracklist_log_file;
    /**
     * Null until a writer is opened on one of the log files above.
     */
    BufferedWriter log_writer;

    // =============================================
    // screen
    // =============================================

    int screen_width, screen_height, screen_height_real, status_bar_height, screen_margin_top, title_height, button_height, button_text_sz, view_pager_height;
    float screen_width_dp, screen_height_dp, screen_height_real_dp;
    /**
     * Twelve row heights, the same as the twelve field slots in each data_select row.
     */
    int[] row_height = new int[12];

    // =============================================
    // settings (read_config / write_config)
    // =============================================

    String language = "English";
    String language_def = "English";
    /**
     * The static server_host_list is initialised at class load, before any instance exists, so its
     * first and only entry is already there when this field is set.
     */
    String server_host = server_host_list[0];
    String srtm3_url = "xs:srtm3.example";
    String stracks_user_name = "", stracks_user_pwd = "";
    String strava_user_name = "", strava_access_token = "", strava_refresh_token = "";
    /**
     * Starts at 0, the same as any other unset long.
     */
    long strava_expires_at;
    String track_labels1 = "", track_labels2 = "";
    boolean use_srtm3_altitude = true, use_barometer_altitude = true;
    int lap_auto_mode, lap_auto_time, lap_auto_dist;
    float ascent_eps = 5, point_mindist = 5;
    long break_limit = 10000;
    /**
     * Every Bluetooth sensor kind starts with an empty address and auto-connect switched on. The
     * ANT+ names two lines down cover four kinds, with no fitness entry.
     */
    String bt_hrate_connect_address = "", bt_power_connect_address = "", bt_cadence_connect_address = "", bt_temp_connect_address = "", bt_fitness_connect_address = "";
    boolean bt_hrate_auto_connect = true, bt_power_auto_connect = true, bt_cadence_auto_connect = true, bt_temp_auto_connect = true, bt_fitness_auto_connect = true;
    String ant_hrate_connect_name = "", ant_power_connect_name = "", ant_cadence_connect_name = "", ant_temp_connect_name = "";
    int unit_system;
    int dialog_style = MyDialog.STYLE_MATERIAL_LIGHT;
    boolean show_help_buttons = true, track_auto_start, track_auto_standby, home_loc_remind = true;
    /**
     * display_timeout and interaction_timeout start at 0 and display_brightness at -1, unlike
     * every other brightness-related value here.
     */
    long display_timeout = 0;
    int interaction_timeout = 0;
    int display_brightness = -1;
    int server_timeout = 10000;
    float track_simplify_eps = 5;
    int track_simplify_bound = 10000;
    int user_hrate_max = 190;
    String map_tile_source = "";
    boolean map_external_sd, map_show_waypoints = true, map_srtm3_points, map_calibration_points;
    int map_default_zoom_level = 15, map_track_width = 6, map_course_width = 10, map_point_width = 12;
    /**
     * Android ARGB colours. The track colour has alpha 0xFF, fully opaque; the course colour has
     * alpha 0x80, 128 of 255, so it draws about half transparent over the map.
     */
    int map_track_color = 0xFFE00000, map_course_color = 0x800000E0;
    String extra_url = "";
    long extra_interval = 60000;
    boolean live_tracking;
    float accuracy_filter = 50, srtm3_calibration_dist = 1;
    int user_hrate_limit = 170;
    /**
     * Three limits, the same count as the "Ascent limit 1" to "Ascent limit 3" entries in
     * sound_title.
     */
    int[] ascent_limit = { 1000, 1500, 2000 };
    int distance_notify_interval = 100, ascent_notify_interval = 100, acoustic_signals_volume = 80;
    /**
     * Sixteen entries, one per sound_title event in the same order; for example index 8 pairs with
     * "Heart rate alarm". All start as "silent".
     */
    String[] sound_uri = { "silent", "silent", "silent", "silent", "silent", "silent", "silent", "silent",
                           "silent", "silent", "silent", "silent", "silent", "silent", "silent", "silent" };
    /**
     * Null until a home location is set.
     */
    Location home_loc;

    // =============================================
    // layout config
    // =============================================

    int[] data_fields = new int[9];
    int[][] data_select = new int[9][12];
    /**
     * Each page gets two colours, matching the pairs in data_bg_clrs_def and data_bg_predefined.
     */
    int[][] data_bg_clrs = new int[9][2];
    boolean[] view_visible = new boolean[9];
    int data_field_margin, data_field_radius, data_field_border;
    /**
     * Eleven actions, the same length as button_action_def.
     */
    int[] button_action = new int[11];

    /**
     * Nine defaults, one per page in view_name order. No value is larger than 11, so each stays
     * below the twelve slots of a data_select row.
     */
    int[] data_fields_def = { 10, 10, 11, 0, 2, 2, 2, 2, 2 };
    /**
     * Every page defaults to the same pair: opaque white and a light grey (0xFFE8E8E8).
     */
    int[][] data_bg_clrs_def = { { 0xFFFFFFFF, 0xFFE8E8E8 }, { 0xFFFFFFFF, 0xFFE8E8E8 }, { 0xFFFFFFFF, 0xFFE8E8E8 },
                                 { 0xFFFFFFFF, 0xFFE8E8E8 }, { 0xFFFFFFFF, 0xFFE8E8E8 }, { 0xFFFFFFFF, 0xFFE8E8E8 },
                                 { 0xFFFFFFFF, 0xFFE8E8E8 }, { 0xFFFFFFFF, 0xFFE8E8E8 }, { 0xFFFFFFFF, 0xFFE8E8E8 } };
    /**
     * Five ready-made colour pairs. Unlike the per-page arrays, this array is not sized by page
     * count. The last pair is the only dark one.
     */
    int[][] data_bg_predefined = { { 0xFFFFFFFF, 0xFFE8E8E8 }, { 0xFFFFFFE0, 0xFFF0F0C0 }, { 0xFFE0F0FF, 0xFFC0D8F0 },
                                   { 0xFFE0FFE0, 0xFFC0F0C0 }, { 0xFF303030, 0xFF101010 } };
    /**
     * All nine pages are visible by default.
     */
    boolean[] view_visible_def = { true, true, true, true, true, true, true, true, true };
    /**
     * No _def twin exists for this array; it starts with labels shown on all nine pages.
     */
    boolean[] view_show_labels = { true, true, true, true, true, true, true, true, true };
    /**
     * Defaults for the three single values declared with data_fields above: margin 2, radius 8,
     * border 1.
     */
    int data_field_margin_def = 2, data_field_radius_def = 8, data_field_border_def = 1;
    /**
     * Eleven values from 0 to 15, all valid positions in the 17 entries of action_name.
     */
    int[] button_action_def = { 1, 2, 0, 11, 10, 9, 2, 3, 14, 15, 10 };

    /**
     * A compass tape of 120 characters built from 12-character segments, one per 45 degrees, so
     * each character spans 3.75 degrees. A tick falls every 3 characters (11.25 degrees). The
     * direction name ends each segment, so N ends at index 11 and E at 35. After the full circle
     * (96 characters) the N and NE segments repeat, so the tape continues past 360 degrees.
     */
    String compass_text = "--|--|--|--N--|--|--|-NE--|--|--|--E--|--|--|-SE--|--|--|--S--|--|--|-SW--|--|--|--W--|--|--|-NW--|--|--|--N--|--|--|-NE";
    /**
     * The satellite arrays below are sized from this value once, when the instance is built.
     * Changing it later does not resize them.
     */
    int satNumberMax = 100;
    /**
     * A separate upper value for satellite signal strength, independent of the array size above.
     */
    int satMaxSnr = 50;

    /**
     * Nine views, layouts and rows of twelve listeners, all null until the layout code creates
     * them.
     */
    View[] view = new View[9];
    LinearLayout[] data_layout = new LinearLayout[9];
    DataFieldListener[][] data_field_listener = new DataFieldListener[9][12];
    /**
     * All three slots start at -9999, the same start value as first_altitude.
     */
    double[] currentAltitude = { -9999, -9999, -9999 };
    /**
     * Three floats each, one per axis, the shape of the values an accelerometer or magnetometer
     * SensorEvent reports.
     */
    float[] accelerometer_values = new float[3], magnetometer_values = new float[3];
    /**
     * Parallel arrays: index i in each describes the same satellite, up to satNumberMax of them.
     */
    int[] satType = new int[satNumberMax], satID = new int[satNumberMax];
    float[] satSnr = new float[satNumberMax], satAzimuth = new float[satNumberMax], satElevation = new float[satNumberMax];
    boolean[] satUsed = new boolean[satNumberMax], satAlmanac = new boolean[satNumberMax], satEphemeris = new boolean[satNumberMax];
    /**
     * Fixed capacity of 1000 slots, all null at first.
     */
    WayPoint[] waypoints = new WayPoint[1000];
    /**
     * One list per ANT+ sensor kind, all empty at construction.
     */
    ArrayList<String> ant_hrate_device_list = new ArrayList<String>(), ant_power_device_list = new ArrayList<String>(),
                      ant_cadence_device_list = new ArrayList<String>(), ant_temp_device_list = new ArrayList<String>();

    // =============================================
    // language (English here, German in sTracksLanguage)
    // =============================================

    String string_address = "Address", string_adjust_altitude = "Adjust altitude", string_altitude = "Altitude", string_apply = "Apply",
        string_ascent = "Ascent", string_begin_new_track = "Begin new track", string_break = "Break", string_cadence = "Cadence",
        string_calibration = "Calibration", string_call = "Call", string_cancel = "Cancel", string_city = "City",
        string_close_app = "Close sTracks", string_color = "Color", string_configuration = "Configuration",
        string_configure_page = "Configure page", string_course = "Course", string_courses = "Courses",
        string_current_password = "Current password", string_data_field = "Data field", string_default = "Default",
        string_description = "Description", string_discard_track = "Discard track", string_disconnect = "Disconnect",
        string_dist_last_point = "Distance to last point", string_distance = "Distance", string_elevation_profile = "Elevation profile",
        string_exit_stracks = "Exit sTracks", string_exit_sure = "Do you really want to exit sTracks ?", string_fields = "Fields",
        string_finish_current_recording = "Please finish the current recording first.", string_finish_track = "Finish track",
        string_general = "General", string_heartrate = "Heart rate", string_help = "Help", string_load_track = "Load track",
        string_lock_display = "Lock display", string_lock_display_text = "Lock the display ? Volume down unlocks it.",
        string_login = "Login", string_map = "Map", string_movement_detected = "Movement detected",
        string_never_remind_again = "Never remind again", string_new_password = "New password", string_no = "No",
        string_no_current_recording = "There is no current recording.",
        string_no_gps_msg = "Please wait for a GPS signal before starting the recording.", string_no_gps_signal = "No GPS signal",
        string_none = "None", string_ok = "OK", string_only_full = "only available in the sTracks full version.",
        string_password = "Password", string_password_sent = "The password has been sent.", string_permissions = "Permissions",
        string_phone_call = "Phone call", string_please_give_user_name = "Please give a user name.", string_power = "Power",
        string_recording_continues = "The recording continues.", string_recording_continues1 = "The recording continues in the background.",
        string_recording_starts = "The recording starts.", string_recording_stopped = "The recording is stopped.",
        string_recording_without_gps = "Recording without GPS (indoor)", string_repeat = "Repeat",
        string_resume_current_track = "Resume current track", string_resume_recording = "Resume recording",
        string_resume_track = "Resume track", string_satellites = "Satellites", string_screen_off = "Screen off",
        string_search = "Search", string_set_password = "Set password", string_settings = "Settings", string_speed = "Speed",
        string_start_recording = "Start recording", string_store_as_waypoint = "Store as waypoint", string_street = "Street",
        string_temperature = "Temperature", string_time = "Time", string_upload = "Upload", string_user_name = "User name",
        string_wait_gps_signal = "Please wait for a GPS signal.", string_waypoint = "Waypoint", string_waypoints = "Waypoints",
        string_yes = "Yes";

    /**
     * 75 labels, indices 0 to 74, with "None" at index 0.
     */
    String[] data_label = {
        "None", "Distance", "Time", "Break", "Clock", "Date", "Speed", "Avg. speed", "Max. speed", "Altitude",
        "Ascent", "Descent", "Slope", "Max. slope", "Min. slope", "Latitude", "Longitude", "Accuracy", "Pressure", "Pressure NN",
        "Heading", "Compass", "Heart rate", "Min. heart rate", "Max. heart rate", "Avg. heart rate", "Battery", "Home distance", "Altitude diff.", "Torque",
        "Power", "Avg. power", "Max. power", "Cadence", "Avg. cadence", "Max. cadence", "Lap time", "Lap distance", "Lap ascent", "Lap speed",
        "Lap heart rate", "Lap power", "Lap cadence", "Extra", "Heart rate %", "Temperature", "HRV RR", "HRV SDNN", "HRV RMSSD", "HRV lnRMSSD",
        "HRV pNN50", "HRV score", "HRV time", "HRV artefacts", "Course distance", "Course remaining", "Course time", "Course rem. time", "Course ascent", "Course rem. ascent",
        "Distance to course", "Raw speed", "Wheel distance", "GPS altitude", "GPS ascent", "GPS count", "GPS speed", "Position", "SRTM3 altitude", "SRTM3 ascent",
        "SRTM3 distance", "Baro altitude", "Baro ascent", "Calibrations", "Interaction" };
    /**
     * 17 names. "None" appears at both index 4 and index 6.
     */
    String[] action_name = {
        "Start/Stop", "Lap/Finish", "Menu", "Tracks", "None", "Waypoint", "None", "Calibration", "Web", "Lock",
        "Configure", "Standby", "Screen off", "Indoor", "Next page", "Previous page", "System" };
    /**
     * Nine page names, the length every per-page array above follows. Index 3 is the map page.
     */
    String[] view_name = { "Page 1", "Page 2", "Page 3", "Map", "Satellites", "Elevation", "Heart rate", "Power", "Speed" };
    /**
     * Null until fonts are loaded.
     */
    Typeface tf_data, tf_mono, tf_roboto;

    // =============================================
    // UI widgets
    // =============================================

    LayoutInflater layout_inflater;
    View main_layout, white_layout, black_layout, title_bar, title_menu_button, splash_layout, splash_button_layout, splash_progress_text;
    TextView title_view, map_textview1, map_textview2, popup_menu_tv, elevation_chart_title, speed_chart_title, hrate_chart_title,
             sat_chart1_title_left, sat_chart1_title_right, sat_chart2_title_left, sat_chart2_title_right, current_chart_title;
    ImageView title_image1a, title_image1b, title_image1c, title_image1d, title_image_lock, splash_image_view, splash_image_view_shadow,
              map_tile_logo, wp_image_view;
    ProgressBar title_progress, splash_anim_progress, map_progress_bar;
    Button but1, but2, but3, splash_button0, splash_button1, splash_button2;
    ImageButton but_rain, but_home, but_search, but_lock, but_mode, but_menu, but_zoom_out, but_zoom_in, but_zoom_fit;
    RelativeLayout map_layout;
    LinearLayout mapLayout, sat_layout, elevation_layout, hrate_layout, power_layout, speed_layout;
    MyPopupMenu popup_menu, bt_menu;
    MyViewPager viewPager;
    MyMapView map_view;
    MapOverlay map_overlay;
    LineChartView elevation_chart, speed_chart, hrate_chart, power_chart, current_chart;
    BarChartView sat_chart1, sat_chart2;
    MyScrollView current_sv;
    View compass_view;
    MyProgressDialog progressBarDialog;
    BluetoothDialog bt_dialog;
    /**
     * All of these start false, so the display is unlocked and no configuration mode is active at
     * construction.
     */
    boolean title_bar_touched, splash_anim_running, splash_anim_stopped, update_view_enabled, layout_configuring, srtm3_configuring,
            display_locked, screen_off, map_rotating;
    /**
     * sat_type starts at -1, while the other counters and states start at 0.
     */
    int viewPagerState, current_view, map_mode, show_alt_profile, sat_type = -1, volume_up_pressed, volume_down_pressed;
    /**
     * Starts empty, so get_selected_tile returns "" until a tile is chosen.
     */
    String selected_tile = "";

    // =============================================
    // sensors and services
    // =============================================

    SensorManager sensor_manager;
    Sensor barometer, accelerometer_sensor, magnetometer_sensor, orientation_sensor, light_sensor;
    SensorEventListener compass_sensor_listener;
    float ambient_light, compass_heading;
    /**
     * Sine and cosine kept alongside the heading.
     */
    double compass_sin, compass_cos;
    double current_heading;
    LocationManager locationManager;
    BluetoothManager btManager;
    BluetoothAdapter btAdapter;
    BroadcastReceiver dataReceiver;
    float battery_level;
    /**
     * Reads the level and scale extras of a battery intent and stores their ratio. For example,
     * level 45 with scale 100 gives battery_level 0.45.
     */
    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Missing extras come back as -1 and a zero scale would divide by zero. In either case
            // battery_level keeps its previous value, which is 0 before the first valid broadcast.
            if (level >= 0 && scale > 0) battery_level = level / (float) scale;
        }
    };
    /**
     * All start false, so GPS counts as unavailable until code sets it.
     */
    boolean network_wifi_connected, network_mobile_connected, gps_available;
    int satNumber, satNumberUsed, satNumberDisp;
    Strava strava;
    GoogleFitClient googleFitClient;

    // =============================================
    // track state
    // =============================================

    boolean started, running, track_loading;
    int recording_mode;
    /**
     * A non-zero default, unlike the other speed fields.
     */
    float indoor_speed = 20;
    String track_name = "", track_name_long = "";
    long lap_time;
    /**
     * All times are longs and start at 0.
     */
    long track_begin_time, track_end_time, current_time, last_time, total_time, break_time, current_break, interaction_t, extra_time;
    TrkWriter trk_writer;
    TotalAscent totalAsc;
    Location gps_loc, current_loc, last_loc, stop_loc, last_known_loc, calibration_loc, current_crs_loc;
    int calibration_count, gps_count, gps_no_signal_count, num_points, last_point, num_laps, lap_num_points, num_waypoints;
    /**
     * first_altitude starts at -9999 while the other distances and slopes start at 0.
     */
    double current_dist, total_dist, first_altitude = -9999, home_distance, max_slope, min_slope, lap_dist, lap_ascent, lap_descent;
    float current_speed;
    double avg_speed, max_speed;
    float srtm3_distance, barometer_pressure, barometer_nn;
    int current_hrate, min_hrate, max_hrate;
    double sum_hrate, avg_hrate, lap_sum_hrate;
    int current_power, max_power;
    double sum_power, avg_power, lap_sum_power;
    float current_cadence, max_cadence;
    double sum_cadence, avg_cadence, lap_sum_cadence;
    float current_torque, current_wheel_speed, current_wheel_dist;
    /**
     * Current, min and max temperature all start at -100, not 0.
     */
    float current_temperature = -100, min_temperature = -100, max_temperature = -100;
    int current_hrv_time, current_hrv_artefacts;
    float current_hrv_rr, current_hrv_sdnn, current_hrv_rmssd, current_hrv_lnrmssd, current_hrv_pnn50, current_hrv_score,
          min_hrv_rr, max_hrv_rr, min_hrv_rmssd, max_hrv_rmssd;
    String extra_val = "", current_waypoint = "";
    /**
     * course_name has no initialiser, so it is null, while most strings here start as "".
     */
    String course_name;
    double course_total_dist, course_total_ascent, course_remaining_dist, course_remaining_ascent, course_current_lon, course_current_lat,
           course_current_dist, course_current_ascent, course_dist_to_course;
    long course_total_time, course_remaining_time;

    // =============================================
    // sensors: Bluetooth and ANT+
    // =============================================

    String bt_hrate_connect_name = "", bt_power_connect_name = "", bt_cadence_connect_name = "", bt_temp_connect_name = "", bt_fitness_connect_name = "";
    String bt_hrate_device_name = "", bt_power_device_name = "", bt_cadence_device_name = "", bt_temp_device_name = "", bt_fitness_device_name = "";
    String bt_hrate_battery_level = "", bt_power_battery_level = "", bt_cadence_battery_level = "", bt_temp_battery_level = "", bt_fitness_battery_level = "";
    int bt_hrate_connect_state, bt_power_connect_state, bt_cadence_connect_state, bt_temp_connect_state, bt_fitness_connect_state;
    /**
     * ant_available starts at 1, while the ANT+ counters and states start at 0.
     */
    int ant_available = 1, ant_device_count, ant_hrate_state, ant_power_state, ant_cadence_state, ant_temp_state;
    String ant_hrate_device_name = "", ant_power_device_name = "", ant_cadence_device_name = "", ant_temp_device_name = "";
    String ant_hrate_connect_state = "", ant_power_connect_state = "", ant_cadence_connect_state = "", ant_temp_connect_state = "";
    String ant_hrate_battery_level = "", ant_power_battery_level = "", ant_cadence_battery_level = "", ant_temp_battery_level = "";

    // =============================================
    // MapOverlay's view of the activity
    // =============================================

    public Context get_context() { return this; }
    public int get_screen_width() { return screen_width; }
    /**
     * Null until the folder fields are assigned.
     */
    public File get_srtm3_folder() { return srtm3_folder; }
    public String get_selected_tile() { return selected_tile; }
    public String get_language() { return language; }

    // =============================================
    // defined higher in the chain
    // =============================================

    public abstract Bitmap create_bitmap(int id, int r_add, int g_add, int b_add, float a_factor);
    public abstract Drawable getDrawableRes(int res_id);
    public abstract boolean confirm(String title, String message);
    /**
     * Two overloads returning boolean. The second takes a long track name and a temporary flag.
     */
    public abstract boolean track_begin();
    public abstract boolean track_begin(String track_name_long, boolean temporary);
    /**
     * Three acknowledge overloads: message only, title and message, and title, message and
     * timeout.
     */
    public abstract void acknowledge(String message);
    public abstract void acknowledge(String title, String message);
    public abstract void acknowledge(String title, String message, long timeout);
    public abstract void acknowledge_dialog(String message, String title, long timeout);
    public abstract void acknowledge_finish(String message, String title);
    public abstract void address_dialog();
    public abstract void ant_new_device_dialog(String title, String name);
    public abstract void ant_not_available_dialog();
    public abstract void ant_reset_dialog();
    public abstract void bluetooth_dialog(String type, boolean initial_scan);
    public abstract void calibration_dialog();
    public abstract void call_button_action(int button_num);
    public abstract void compass_update();
    public abstract void course_load_trk(File crs_file, boolean show_course);
    public abstract void crash_report_dialog();
    public abstract void delete_file_dialog(String title, File file, View view);
    public abstract void delete_folder_dialog(File dir);
    public abstract void developer_dialog();
    public abstract void download_tiles_dialog();
    public abstract void elevation_view();
    public abstract void exit_dialog();
    public abstract void helpButtonHTML(MyDialog dialog, String html_file);
    public abstract void hrate_view();
    public abstract void indoor_track_dialog();
    public abstract void init_view_pager();
    public abstract void interaction_timeout_dialog();
    public abstract void lap_dialog(int misc_data_idx, int num_points);
    public abstract void lap_start(int lap_mode);
    public abstract void layout_color_edit();
    public abstract void layout_data_init(int view_num);
    public abstract void layout_finish_config(boolean store);
    public abstract void layout_init();
    public abstract void layout_load();
    public abstract void layout_reload_config(int param);
    public abstract void layout_reset();
    public abstract void layout_reset_colors();
    public abstract void layout_reset_config(int param);
    public abstract void layout_reset_dialog(int view_index);
    public abstract void layout_reset_page(int i);
    public abstract void layout_save();
    public abstract void layout_set_data_bg_color(int i);
    public abstract void layout_set_data_bg_color(int i, int[] clrs, int n);
    public abstract void layout_set_map_mode(int mode);
    public abstract void layout_srtm3_config(boolean active);
    public abstract void layout_start_config();
    public abstract void lock_display_dialog();
    public abstract void lock_view_pager();
    public abstract void map_view();
    public abstract void map_zoom_dialog();
    public abstract void movement_dialog(int dist);
    public abstract void permission_request_dialog(boolean first_time);
    public abstract void phone_dialog();
    public abstract void play_track_dialog(String fname);
    public abstract void power_view();
    public abstract void reset_view_pager();
    public abstract void resize_current_chart(float factor);
    public abstract void rotate_view(int val);
    public abstract void sat_view();
    public abstract void select_activity_dialog();
    public abstract void setBottomMargin(View view, int bottom);
    public abstract void setLayoutHeight(View view, int height);
    public abstract void setLayoutWeight(View view, float weight);
    public abstract void setLayoutWidth(View view, int width);
    public abstract void setLeftMargin(View view, int left);
    public abstract void setMargins(View view, int left, int top, int right, int bottom);
    public abstract void setRightMargin(View view, int right);
    public abstract void setTopMargin(View view, int top);
    public abstract void set_button_left(String label_left);
    public abstract void set_button_right(String label_right);
    public abstract void set_map_type(String source_name);
    public abstract void set_title_background(int clr);
    public abstract void setup_map();
    public abstract void show_snack(String msg);
    public abstract void show_toast(String txt);
    public abstract void show_toast1(String txt);
    public abstract void show_toast_long(String txt);
    public abstract void speed_view();
    public abstract void standby_dialog();
    public abstract void track_begin_dialog();
    public abstract void track_cancel();
    public abstract void track_discard_dialog();
    public abstract void track_finish(int upload_list_id, String author, String description);
    public abstract void track_finish_dialog();
    public abstract void track_load_gps(File gps_file, File crs_file, boolean resume);
    public abstract void track_load_trk(File trk_file);
    public abstract void track_resume_dialog(String fname);
    public abstract void track_start();
    public abstract void track_stop();
    public abstract void track_stop_dialog();
    public abstract void turnScreenOff(String msg);
    public abstract void turnScreenOn();
    public abstract void uninstall_dialog();
    public abstract void unlock_view_pager();
    public abstract void update_button_left();
    public abstract void update_button_middle();
    public abstract void update_button_right();
    public abstract void update_buttons();
    public abstract void update_title();
    public abstract void update_view();
    public abstract void waypoint_dialog(String name, Location loc);
    public abstract void waypoint_dialog(WayPoint wp);
    public abstract void www_dialog();
    /**
     * These declarations have no access modifier, so only subclasses in the com.cyratia.stracks
     * package can implement them.
     */
    abstract void data_color_dialog(int clr[][]);
    abstract void home_location_dialog();
    abstract void initial_checks_dialog();
    abstract void setDisplayBrightness(int value);
    abstract void setWindowBrightness(Window window, int value);
    abstract void track_simplify(String trk_name, File in_file, File out_file);
    abstract void timer_action(long t);
    public abstract void log(String s);
    public abstract boolean locked();
    public abstract void vibrate();
    public abstract void init_popup_menu();
    /**
     * write_config comes in two forms, one of them taking a notify flag.
     */
    public abstract void write_config();
    public abstract void write_config(boolean notify);
    public abstract void config_sensor_dialog();
    public abstract void config_server_dialog();
    public abstract void config_style_dialog();
    public abstract void config_expert_dialog();
    public abstract void config_map_dialog();
    public abstract void config_extra_dialog();
    public abstract void stracks_login_dialog(String user_name);
    public abstract void stracks_first_passwd_dialog();
    public abstract void stracks_change_passwd_dialog();
}
