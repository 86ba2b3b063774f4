/*
 * Runs as a foreground service that records a track from GNSS positions, a pressure sensor and
 * ANT+ or Bluetooth sensors. It writes one text line per point to current_track.gps and broadcasts
 * the current values to the app. onCreate sets everything up and starts a one-second
 * CountDownTimer whose tick calls update_location, which calibrates altitude, counts distance,
 * ascent and breaks, and plays signals. Sensor callbacks only update shared fields that the next
 * tick reads. onStartCommand turns app commands into track_begin, track_start, track_stop and
 * track_finish calls, and a non-null gps_writer is the recording state most methods test.
 */
package com.cyratia.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.RemoteViews;

import com.cyratia.stracks.R;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cyratia.ascent.TotalAscent;
import com.cyratia.gpx.GpsReader;
import com.cyratia.share.app.Assets;
import com.cyratia.share.bluetooth.Bluetooth;
import com.cyratia.share.compat.PackageCompat;
import com.cyratia.share.dialog.MyToast;
import com.cyratia.share.geo.WayPoint;
import com.cyratia.share.geo.srtm3Matrix;
import com.cyratia.share.network.LedaSocket;
import com.cyratia.share.system.MyThread;
import com.cyratia.share1.ant.Ant;
import com.cyratia.share1.ant.RRVector;
import com.cyratia.stracks.sTracksActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;

// Foreground service: records the track, reads the sensors and broadcasts the current values.
public class DataService extends Service {
    /**
     * Channel and id of the ongoing status notification that startForeground and notify share;
     * posting again under NOTIFICATION_ID replaces the content of that one notification instead of
     * adding another.
     */
    static final String CHANNEL_ID = "sTracks_Channel_ID";
    static final String CHANNEL_NAME = "sTracks Data Service";
    static final int NOTIFICATION_ID = 9660;
    /**
     * A second channel, created with high importance in onCreate, carries the one-off messages of
     * notifyPopup under their own id, so they never replace the ongoing status notification.
     */
    static final String CHANNEL2_ID = "sTracks_Popup_Channel_ID";
    static final String CHANNEL2_NAME = "sTracks Popup Data Service";
    static final int NOTIFICATION2_ID = 9662;
    
    /**
     * Broadcast actions: UPDATE_PROVIDER carries the track summary, UPDATE_TRACKPOINT the values
     * of each one-second tick, UPDATE_DEVICE_MESSAGE state changes of GNSS, network and sensors.
     * Receivers match these exact strings.
     */
    public static final String UPDATE_PROVIDER = "STRACKS_UPDATE_PROVIDER";
    public static final String UPDATE_TRACKPOINT = "STRACKS_UPDATE_TRACKPOINT";
    public static final String UPDATE_DEVICE_MESSAGE = "STRACKS_UPDATE_DEVICE_MESSAGE";
    
    // default vorgaben
    static final double DISTANCE_UNDEFINED = -9999.0;
    /**
     * The three EPS values are printed beside the per-source ascent totals in the track_finish
     * summary, and recompute_baro_ascent hands SRTM3_EPS to totalAsc when it rebuilds the
     * barometric total.
     */
    static final float BARO_EPS = 1.25f;
    static final float GPS_EPS = 11.5f;
    static final float SRTM3_EPS = 5.0f;
    static final int BT_CONNECT_LIMIT = 5;
    static final float CALIBRATION_DELTA_MAX = 25.0f; // max calibration delta (m)
    
    /**
     * Last level passed to onTrimMemory, kept so that only a change of level is logged.
     */
    int trim_memory_level = 0;
    
    /**
     * Status texts for the idle notification and the disabled-location toast; read_config replaces
     * all three with German texts when the language setting is Deutsch.
     */
    String string_gnss_available = "GNSS signal available.";
    String string_gnss_waiting = "Waiting for GNSS signal.";
    String string_gnss_deactivated = "Location is disabled.\nPlease activate it.";
    
    String lang;
    /**
     * Package version code times 0.001, set in onCreate; a version code of 1234 gives about 1.234,
     * which send_tracking_cmd sends with two decimals.
     */
    float client_version;
    
    Assets assets;
    Timer timer;
    
    // Einstellungen
    String server_host = sTracksActivity.server_host_list[0];
    /**
     * Port that both tracking senders connect to on server_host. server_host starts as the first
     * entry of the activity's host list, and read_config or an update_config line can replace it.
     */
    int server_port = 9667;
    int tracking_port = 8888;
    
    /**
     * Player of the most recently started sound. Its completion listener clears this reference
     * only while it still points at that player, so a newer sound keeps its reference.
     */
    MediaPlayer mp;

    AudioManager am;
    CountDownTimer cdt = null;
    /**
     * Number of MediaPlayer sounds started and not yet completed. The media volume stays raised to
     * the signal volume while this is above zero and is restored to stream_volume_media when it
     * drops back to zero.
     */
    int sound_playing_count = 0;
    int stream_type_media = 0; // AudioManager.STREAM_MUSIC
    /**
     * Stream volumes read once in onCreate; play_sound's completion listener and the speech
     * listener write stream_volume_media back after a sound ends.
     */
    int stream_volume_media = 0;
    int stream_type_notify = 0;
    int stream_volume_notify = 0;
    /**
     * Sixteen sound settings indexed by event, filled by read_config; each entry is a built-in
     * sound name, 'silent', 'default', 'tts', a 'tts:' text or a URI string.
     */
    String sound_uri[]; // configuration data 
    
    /**
     * Speech engine of the latest speak call; cleared when that engine has finished its second
     * utterance.
     */
    TextToSpeech tts = null;
    
    /**
     * Minimum time and distance handed to requestLocationUpdates for the GPS provider; a distance
     * of 0 lets the time alone limit updates.
     */
    long locationMinTime = 1000; // ms
    float locationMinDist = 0.0f;
    
    /**
     * Speed of the current position and a smoothed heading in degrees that update_location turns
     * toward the bearing between successive positions.
     */
    float current_speed = 0.0f;
    float current_heading = 0.0f;
    
    /**
     * Partial wake lock acquired in onCreate and released in onDestroy, so the CPU keeps running
     * the one-second tick while the screen is off.
     */
    PowerManager.WakeLock wake_lock;
    
    // RUN
    long total_break = 0;
    /**
     * Break bookkeeping in ms. total_break holds finished breaks and pauses, current_break the
     * time without movement since last_loc, and stop_time the time of the last stop, 0 while
     * running. A current_break counts only once it reaches break_limit.
     */
    long stop_time;
    long current_break = 0;
    long break_limit = 10000; // ms
    
    Ant ant;
    /**
     * Window of recent RR intervals that update_hrate_rr trims to hrv_recording_interval seconds
     * and reads the variability values from; created in onCreate before any sensor starts.
     */
    RRVector rr_vector;
    int hrv_recording_interval = 120; // (s)
    /**
     * Latest sensor values. The HRV fields hold -1 until data arrives and, like power, torque,
     * cadence and wheel values, are broadcast only when positive; temperature is broadcast when
     * non-zero.
     */
    int current_hrate = 0; // bpm
    int current_hrv_total_time = -1; // ms
    int current_hrv_artefacts = -1;
    float current_hrv_rr = -1.0f; // ms
    float current_hrv_sdnn = -1.0f; // ms
    float current_hrv_rmssd = -1.0f; // ms
    float current_hrv_pnn50 = -1.0f; // %
    int current_power = 0;
    /**
     * Revolution counters of the power meter. The start values are -1 until the first reading and
     * then act as zero points; the current counts and event times let the next reading compute new
     * revolutions and elapsed time. The Bluetooth cadence callback writes the crank fields too.
     */
    int start_crank_revolutions = -1;
    int current_crank_revolutions = 0;
    int current_crank_revolution_t = 0;
    long start_wheel_revolutions = -1;
    long current_wheel_revolutions = 0;
    int current_wheel_revolution_t = 0;
    /**
     * Accumulated torque of the previous reading, -1 until the first one; each reading passes the
     * difference to update_torque.
     */
    int last_accumulated_torque = -1;
    float current_torque = 0.0f;
    float current_wheel_speed = 0.0f;
    float current_cadence = 0;
    float current_wheel_dist = 0.0f;
    float current_temperature = 0;
    
    /**
     * Seconds without ANT+ data after which check_ant_timeout restarts scanning; zero or less
     * switches the check off.
     */
    int ant_restart_timeout = -1; // sec
    int ant_restart_count = 0;
    
    /**
     * Saved address and auto-connect flag per Bluetooth sensor type; a non-empty address is
     * connected by a worker thread one second after onCreate.
     */
    String bt_hrate_connect_address = "";
    boolean bt_hrate_auto_connect = true;
    Bluetooth bt_hrt = null;
    
    String bt_power_connect_address = "";
    boolean bt_power_auto_connect = true;
    Bluetooth bt_pwr = null;
    
    String bt_cadence_connect_address = "";
    boolean bt_cadence_auto_connect = true;
    Bluetooth bt_cad = null;
    
    String bt_temperature_connect_address = "";
    boolean bt_temperature_auto_connect = true;
    Bluetooth bt_tmp = null;
    
    String bt_fitness_connect_address = "";
    boolean bt_fitness_auto_connect = true;
    Bluetooth bt_fit = null;
    
    /**
     * Bluetooth object for a device of any type: it writes what it finds to the Bluetooth log,
     * disconnects and tells the app where that log is.
     */
    Bluetooth bt_any = null;
    
    /**
     * ANT+ device numbers, as decimal strings, to connect when a scan reports them; each
     * successful connection overwrites the saved number.
     */
    String ant_hrate_connect_name = "";
    String ant_power_connect_name = "";
    String ant_cadence_connect_name = "";
    String ant_temp_connect_name = "";
    
    /**
     * Battery charge as a fraction from 0 to 1, or -1 when unknown; send_tracking_data sends it as
     * a percentage.
     */
    float battery_level = -1;
    /**
     * Kept by connectivity_receiver; network_connected gates every tracking upload and the SRTM3
     * auto-download.
     */
    boolean wifi_connected = false;
    boolean mobile_connected = false;
    boolean network_connected = false;
    /**
     * Fine-location permission as checked once in onCreate; without it the idle notification shows
     * a warning.
     */
    boolean location_permission = false;
    
    BroadcastReceiver battery_receiver;
    BroadcastReceiver connectivity_receiver;
    
    /**
     * Metres subtracted from GNSS altitudes; starts at 48 and is replaced by the geoid separation
     * found in NMEA GGA sentences.
     */
    float geoid_correction = 48.0f;
    /**
     * Positions whose accuracy radius exceeds accuracy_filter metres are dropped; ascent_eps is
     * handed to totalAsc; point_mindist is the least movement in metres that counts as moving.
     */
    float accuracy_filter = 50.0f;
    float ascent_eps = 1.0f;
    float point_mindist = 5.0f;
    
    /**
     * Ascent totals in metres that trigger sounds 11 to 13. read_config and update_config set only
     * the first three, so the fourth entry, 100000, keeps total_ascent_limit_index inside the
     * array for any smaller ascent.
     */
    double total_ascent_limit[] = {1000.0, 1500.0, 2000.0, 100000.0};
    int total_ascent_limit_index = 0;
        
    /**
     * Next ascent in metres at which an announcement plays, and the step it advances by
     * afterwards.
     */
    int total_ascent_notify_limit = 0;
    int total_ascent_notify_interval = 100;    
    
    /**
     * Same pair for distance, counted in kilometres.
     */
    int total_distance_notify_limit = 0;
    int total_distance_notify_interval = 10; // km
    
    /**
     * Altitude source switches, and indoor mode, in which GNSS positions, barometric altitude,
     * calibration and course following are skipped.
     */
    boolean use_srtm3_altitude = true;
    boolean use_barometer_altitude = true;
    boolean indoor_mode = false;
    
    /**
     * Speed in m/s that, when above 0 indoors, moves the simulated position forward every tick.
     */
    float indoor_fixed_speed = 0.0f;
    
    /**
     * Pressure sensor, or null when the device has none; without it the barometric ascent total is
     * not updated while recording.
     */
    Sensor barometer = null;
    /**
     * Pressures in hPa: baro_std_nn is the standard sea-level value used to fake pressure from
     * mock locations, baro_pressure_nn the sea-level reference set by calibration, baro_pressure
     * the averaged reading (0 until 25 readings), and the start values are taken at the first
     * recorded point.
     */
    float baro_std_nn = 1013.25f;
    float baro_pressure_nn = 1013.25f;
    float baro_pressure = 0.0f;
    float baro_pressure_start = 0.0f;
    double baro_alt_start = 0.0; 
    
    /**
     * Ring buffer of the last 25 pressure readings with its running sum and total count;
     * update_pressure replaces the oldest value and corrects the sum instead of adding all values
     * again.
     */
    float[] baro_values = new float[100 / 4];
    float baro_sum = 0.0f;
    int baro_count = 0;
                
    /**
     * Ring buffers of 7 power, 5 cadence and 5 torque samples, each averaged over as many samples
     * as have arrived until it is full.
     */
    float[] power_values = new float[300 / 42]; // 7
    float power_sum = 0.0f;
    int power_count = 0;

    float[] cadence_values = new float[300 / 60]; // 5
    float cadence_sum = 0.0f;
    int cadence_count = 0;

    float[] torque_values = new float[300 / 60]; 
    float torque_sum = 0.0f;
    int torque_count = 0;          
    
    // Pfade...
    File stracks_folder = null;
    /**
     * Folders under the app's files directory, set in onCreate: gps holds the current and saved
     * tracks with their logs, tmp the copied sound assets, srtm3 the matrix data and WayPoints the
     * .wpt files.
     */
    File gps_folder = null;
    File wp_folder = null;
    File log_folder = null;
    File tmp_folder = null;
    File srtm3_folder = null;
    
    // Einstellungen
    String srtm3_url_def = "xs:srtm3.example"; // user-settings
    /**
     * With the 'xs:' prefix, onCreate appends a fixed data path before handing the URL to the
     * matrix.
     */
    String srtm3_url = "xs:srtm3.example";
    
    srtm3Matrix srtm3_matrix = null;
    
    /**
     * current_gps_file exists from track_begin until track_finish renames it; onCreate takes its
     * existence as the sign to reload and resume a track, update_notification to show the track
     * notification.
     */
    File current_gps_file = null;
    File current_crs_file = null;
    File log_file = null;
    File bt_log_file = null; 
    
    /**
     * gps_writer is non-null only while points are recorded, from begin or start until stop or
     * finish. The log writers are opened in onCreate and truncate the previous logs.
     */
    FileWriter gps_writer;
    FileWriter log_writer;
    FileWriter bt_log_writer;
    
    /**
     * track_name is the long name cut to its first 16 characters.
     */
    String track_name = "";
    String track_name_long = "";
    
    /**
     * Wall-clock ms at track_begin, or parsed from the track name by reload_gps.
     */
    long track_begin_time = 0;
    
    /**
     * num_points counts recorded points and is the next index into the two per-point vectors;
     * last_calibration_point is the point count at the previous recompute_baro_ascent, where the
     * next correction begins.
     */
    int num_points = 0;
    int num_sent_points = 0;
    int last_calibration_point = 0;
    
    /**
     * Ascent totals per altitude source: 0 GNSS, 1 SRTM3, 2 barometer.
     */
    TotalAscent totalAsc = new TotalAscent();
    
    /**
     * last_loc is the last point at which movement was counted, null before the first recorded
     * point; last_dist is the recorded cumulative distance of that point while reload_gps replays
     * a file.
     */
    Location last_loc;
    float last_dist; 
    float total_dist;
    /**
     * Wall-clock time of the current tick, or of the replayed point during reload_gps.
     */
    long current_time;    
    /**
     * Time and location of the last live-tracking point handed to send_tracking_data, used to thin
     * out uploads.
     */
    long last_tracking_t;
    Location last_tracking_loc;
    
    // waypoints
    WayPoint[] waypoints = null;
    
    // global values
    int gps_count = 0;
    /**
     * Consecutive NMEA RMC sentences with status V; the fifth one marks GNSS unavailable.
     * srtm3_update_count counts the ticks spent waiting for SRTM3 data.
     */
    int gps_signal_lost_count = 0;
    int srtm3_update_count = 0;
    
    /**
     * user_name doubles as tracking_name; an empty name stops all live-tracking uploads.
     */
    String user_name = "";
    String tracking_name = "";
    boolean live_tracking = false; // livetracking: yes/no
    /**
     * Set from each accepted position; while true, pressure and barometric altitude are derived
     * from the GNSS altitude instead of the sensor.
     */
    boolean mock_locations = false;
    
    int lap_auto_time = 60; // (min)
    int lap_auto_dist = 10; // (km)
    int lap_auto_mode = 0; // 0 = off, 1 = time, 2 = distance
    /**
     * Lap counter and the time and distance at which the current lap began.
     */
    int lap_num;
    long lap_time;
    double lap_dist;
    
    /**
     * Signal volume in percent, capped at 100; 0 silences play_sound and skips every beep at the
     * end of update_location.
     */
    int acoustic_signals_volume = 80;
    
    /**
     * Connections per ANT+ type; the heart-rate and power connect sounds play only while the count
     * is 0.
     */
    int ant_hrate_connect_count = 0;
    int ant_power_connect_count = 0;
    int ant_cadence_connect_count = 0;
    int ant_temp_connect_count = 0;
    
    /**
     * Times of the latest sensor data; 0 means check_ant_timeout ignores that type.
     */
    long hrate_last_update_time = 0;
    long power_last_update_time = 0;
    long cadence_last_update_time = 0;
    long temp_last_update_time = 0;
    
    /**
     * Heart-rate alarm: sound 8 plays when the rate reaches hrate_limit, which then jumps to 1000
     * so the alarm sounds once; it re-arms at hrate_limit_low, 10 below the user limit, e.g. 170
     * and 160. hrate_max is the highest rate seen.
     */
    int user_hrate_limit = 180; // default
    int hrate_limit_low = user_hrate_limit - 10;
    int hrate_limit = user_hrate_limit;
    int hrate_max = -1;
        
    // GPS
    Location last_known_loc;
    /**
     * Position update_location works on next: the last accepted GNSS position, a simulated indoor
     * position, or last_known_loc at start-up, which is compared by identity to tell that start
     * position from real ones.
     */
    Location current_loc; 
    /**
     * Recent GNSS positions from which update_location takes gps_alt.
     */
    LocationBuffer location_buffer;
    
    Bitmap gps_icon_off;
    Bitmap gps_icon_on;
    
    /**
     * gps_enabled follows the user's gps command; gps_available is the signal state and changes
     * only through update_gps_status.
     */
    boolean gps_enabled = true;
    boolean gps_available = false;
    
    int num_satellites = 0; // Anzahl im View
    int used_satellites = 0; // Anzahl in fix
    /**
     * True after the tracking server answered a command; send_tracking_data sends no point while
     * it is false.
     */
    boolean connected = false;

    NotificationManagerCompat notificationManager;
    NotificationCompat.Builder notificationBuilder;  
    
    SharedPreferences prefs;
    LocationManager locationManager;
    LocationListener locationListener;
    
    /**
     * Status and NMEA listeners removed in onDestroy; which NMEA listener is set depends on the
     * API level.
     */
    GnssStatus.Callback gnssStatusCallback;
    GpsStatus.Listener gpsStatusListener;
    GpsStatus.NmeaListener nmea_listener;    
    OnNmeaMessageListener nmea_msg_listener;
    
    /**
     * calibration_loc is where the barometer was last calibrated, null until a calibration with a
     * location; calibration_count stays 0 until the first calibration, keeping baro_altitude
     * undefined; calibration_delta is the last correction in metres.
     */
    Location calibration_loc = null;
    int calibration_count = 0;
    float calibration_delta = 0.0f;
    
    // calibration with SRTM3 Elevation
    double srtm3_calibration_dist = 1.0; // m max. distance to srtm3 point
    /**
     * Closest SRTM3 matrix point to the current position, used as the location of an SRTM3
     * calibration.
     */
    Location srtm3_closest;
    
    /**
     * Positions closer than this to a waypoint calibrate the barometer to the waypoint's altitude,
     * and only positions with a better accuracy search for a waypoint at all.
     */
    double wp_calibration_dist = 30.0; // m (max. distance to waypoint)
    
    // refer Waypoints
    Location home_loc = null;
    /**
     * home_loc comes from the waypoint named Home; wp_loc and wp_name from the last find_waypoint
     * search, which update_location runs at most 10 times while no waypoint is found.
     */
    Location wp_loc = null;
    String wp_name = null;
    int wp_find_count = 0;
        
    /**
     * Handler on the main looper; worker threads post toasts, delayed sounds and the ANT+ restart
     * through it.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    
    // Planned Course
    Course course = null;
    /**
     * Course state: course_current_p is the course point reached (-1 before any),
     * course_current_loc the closest course position, course_current_dst the distance to it in
     * metres, and course_lost_count the ticks spent 50 m or more away since last coming within 20
     * m.
     */
    Location course_current_loc = null;
    boolean course_on_track = false;
    double course_current_dst = DISTANCE_UNDEFINED;
    int course_current_p = -1;
    int course_lost_count = 0;
    int course_dist_i = 0;
    
    /**
     * Off-course thresholds: 4 ticks at 50 m or more end the on-track state, coming back within 20
     * m resets the count.
     */
    int COURSE_LOST_LIMIT = 4;
    double COURSE_LOST_DIST = 50.0;
    double COURSE_FOUND_DIST = 20.0;
    
    /**
     * Barometric altitude and total distance of each recorded point, indexed by point number;
     * recompute_baro_ascent rebuilds the barometric ascent from them.
     */
    float[] elevation_vector = new float[1024];
    float[] distance_vector = new float[1024];
    
    
    /**
     * Doubles both per-point vectors, e.g. 1024 to 2048 entries, copying the old values to the
     * same indices, so the two arrays keep one length and all recorded points.
     */
    void resize_vectors() {
        int sz_old = elevation_vector.length;
        
        log("");
        int sz_new = 2 * sz_old;
        log("resize vector: sz = " + sz_new);
        
        float[] vect_old;
        
        vect_old = elevation_vector;
        elevation_vector = new float[sz_new];
        for(int i = 0; i < sz_old; i++) {
            elevation_vector[i] = vect_old[i];
        }
        
        vect_old = distance_vector;
        distance_vector = new float[sz_new];
        for(int i = 0; i < sz_old; i++) {
            distance_vector[i] = vect_old[i];
        }     
    }    
     
    
    /**
     * Picks the ascent total shown and announced: barometer when a sensor exists and its use is
     * on, else SRTM3 when enabled, else GNSS. Notifications, uploads and the ascent signals all
     * use this choice.
     */
    double totalAscent() {
        if( barometer != null && use_barometer_altitude ) {
            return totalAsc.getAscent(2);
        }
        if( use_srtm3_altitude ) {
            return totalAsc.getAscent(1);
        }
        return totalAsc.getAscent(0);
    }
    
    
    /**
     * Searches up to 1000 running services for a class name; onCreate uses it to leave the GPS
     * test provider in place while GpsService runs.
     */
    boolean isServiceRunning(String myService) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(1000)) {
            if (myService.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reports the foreground flag of this class's entry in the running-service list, false when
     * none is listed; if several entries match, the last decides.
     */
    @SuppressWarnings("deprecation")
    public boolean isForegroundService() {
        boolean isForeground = false;
        ActivityManager manager = (ActivityManager)getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        String service = DataService.class.getName();
       
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
           if (serviceInfo.service.getClassName().equals(service)) {
                isForeground = serviceInfo.foreground;
             }
        }
        return isForeground;
    }
        
    
    /**
     * Calls LocationManager.addNmeaListener(GpsStatus.NmeaListener) by reflection; any failure,
     * including a missing method, yields false. onCreate uses it below API 24 only.
     */
    boolean addNmeaListenerReflection(GpsStatus.NmeaListener listener) {
        boolean success = true;
        try {
            Method method = LocationManager.class.getMethod("addNmeaListener", new Class[] { GpsStatus.NmeaListener.class });
            success = ((Boolean) method.invoke(locationManager, listener)).booleanValue();
        } catch (Exception e) {
            success = false;
        }
        return success;
    }


    /**
     * Reflective removal of the same listener; failures are ignored.
     */
    void removeNmeaListenerReflection(GpsStatus.NmeaListener listener) {
        try {
            Method method = LocationManager.class.getMethod("removeNmeaListener", new Class[] { GpsStatus.NmeaListener.class });
            method.invoke(locationManager, listener);
        } catch (Exception e) {}
    }
    
    
    /**
     * Wall-clock time via Calendar, used for point times, sensor update times and lap times.
     */
    long get_current_time_millis() {
        Calendar c = Calendar.getInstance();
        return c.getTimeInMillis();
    }
    
    
    Date get_current_time() {
        Calendar c = Calendar.getInstance();
        return c.getTime();
    }
    
    
    /**
     * Local date and time as text for log headings and the service_restart tracking command.
     */
    String current_date_and_time() {
        Date d = get_current_time();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String txt = f.format(d);
        return txt;
    }
    
    
    /**
     * Moving time in ms: elapsed time minus finished breaks, minus the current break once it has
     * reached break_limit. Begin 0, now 600000, total_break 60000 and current_break 20000 with a
     * limit of 10000 give 520000; a current_break of 5000 would not be subtracted. A negative
     * result is logged and returned as 0.
     */
    long total_time() {
        long t = current_time - track_begin_time - total_break;
        if( current_break >= break_limit ) t -= current_break;
        if( t < 0 ) {
            log("");
            log("t = " + t);
            log("current_time:  " + current_time);
            log("track_begin:   " + track_begin_time);
            log("current_break: " + current_break);
            log("total_break:   " + total_break);
            t = 0;
        }
        return t;
    }
    
    
    /**
     * Counterpart of total_time: finished breaks plus a current break that has reached
     * break_limit, e.g. 60000 + 20000 = 80000.
     */
    long break_time() {
        long bt = total_break;
        if( current_break >= break_limit ) bt += current_break;
        return bt;
    }
    

    /**
     * Locale.US gives a decimal point in track lines, log lines and tracking messages whatever the
     * device locale, which keeps the track file readable by reload_gps.
     */
    String format(String fs, Object... args) {
        return String.format(Locale.US, fs, args);
    }
    
    
    /**
     * Writes to bluetooth_log.txt only, not to logcat.
     */
    void bt_log(String txt) {
        writeLog(bt_log_writer, txt);
    }
    
    
    /**
     * Writes to logcat and to service_log.txt; a null text is written as 'null'.
     */
    void log(String txt) {
        if( txt == null ) txt = "null";
        Log.v("sTrackService", txt);
        writeLog(log_writer, txt);
    }
    
    
    /**
     * Log line prefixed with the wall-clock time as HH:mm:ss.
     */
    void log_title(String txt) {
        Date d = get_current_time();
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
        String t = f.format(d);
        log(t + " " + txt);
    }

    
    /**
     * Writes the stack trace to the service log file only.
     */
    void log_exception(Exception e) {
        StringWriter s = new StringWriter();
        PrintWriter pw = new PrintWriter(s);
        e.printStackTrace(pw);
        pw.close();
        writeLog(log_writer, s.toString());

    }                


    /**
     * Appends one line and flushes at once, so a killed process keeps every finished line; without
     * a writer, or on a write error, the line is dropped.
     */
    void writeLog(FileWriter wr, String txt) {
        if( wr == null ) return;
        try {
            wr.write(txt, 0, txt.length());
            wr.write('\n');
            wr.flush();
        } catch(IOException ioe) {
        }
    }   
    
    
    /**
     * Copies in 1 KB blocks; track_finish uses it to save the service log beside the track. Errors
     * are only logged.
     */
    public void copy_file(File inp_file, File out_file) {
        try (FileInputStream fis = new FileInputStream(inp_file);
             FileOutputStream fos = new FileOutputStream(out_file)) {
            byte [] buffer = new byte[1024];
            int len;
            while (( len = fis.read(buffer) ) != -1) {
                fos.write(buffer, 0, len);
            }
            fis.close();
            fos.close();
        } catch (IOException ex) {
            log("copy_file: " + ex.toString());
        }                    
    }
        
    
    /**
     * Stops and releases the current player only while it is playing, and resets the play count.
     */
    void stop_sound() {
        if( mp == null ) return;
        if( ! mp.isPlaying() ) return;
        mp.stop();
        mp.release();
        mp = null;
        sound_playing_count = 0;
    }
    
    
    /**
     * Plays the configured sound of event index isound; the indices are listed where read_config
     * fills sound_uri.
     */
    void play_sound(int isound) {
        log("");
        log_title("SOUND: " + sTracksActivity.sound_title[isound]);
        play_sound(sound_uri[isound]);
    }
    
    
    /**
     * Plays one sound at the signal volume, which grows with the square root of the setting: 80
     * gives sqrt(80)/10 = 0.894, times a maximum of 15 is 13, and the built-in beep takes 0.6 of
     * that, 7 after the int cast. Volume 0, 'silent' and an empty uri play nothing.
     */
    void play_sound(String uri_id) {
        // A silent ringer suppresses every signal, speech included, with a toast instead.
        if( am.getRingerMode() == AudioManager.RINGER_MODE_SILENT ) {
           showToast("RingerMode: Silent");
           return;
        } 
        int max_vol = am.getStreamMaxVolume(stream_type_media);
        double mvol_logarithmic = Math.sqrt(acoustic_signals_volume) / 10;
        int vol = (int) (mvol_logarithmic * max_vol);
        if( uri_id.startsWith("tts:") ) log_title("play_sound");
        log("uri = " + uri_id);
        log("vol = " + vol + " / " + max_vol);
        if( vol == 0 ) return;
        if( uri_id.equals("silent") ) return;
        if( uri_id.equals("") ) return;
        // 'tts:Title:Text' speaks Title and then Text; 'tts:Text' speaks Text and then an empty
        // second part. Speech returns here and never touches the media player.
        if( uri_id.startsWith("tts:") && uri_id.length() > 4 ) {
            String text = uri_id.substring(4);
            int isep = text.indexOf(":"); // e.g. tts:title:text
            if( isep == -1 ) {
                speak(text, "", vol);
            } else {
                speak(text.substring(0, isep), text.substring(isep + 1), vol);
            }
            return;
        }
        String packageName = getPackageName();
        Uri myUri = null;
        String fn = null;
        String copy_sound_to = null;
        // Built-in names map to asset files, some with a lower volume factor.
        if( uri_id.equals("beep")) {
            copy_sound_to = "beep1000.mp3";
            vol *= 0.6f;
        } 
        else if( uri_id.equals("ecg")) {
            copy_sound_to = "ecg3500.mp3";
            vol *= 0.7f;
        } 
        else if( uri_id.equals("theetone")) {
            copy_sound_to = "theetone.mp3";
            vol *= 0.7f;
        } 
        else if( uri_id.equals("soft_bell")) {
            copy_sound_to = "soft_bell.mp3";
            vol *= 0.7f;
        } 
        else if( uri_id.equals("jodel")) {
            copy_sound_to = "jodel.mp3"; 
        } 
        else if( uri_id.equals("hawkcall")) {
            copy_sound_to = "hawkcall.mp3";
        } 
        else if( uri_id.equals("cowbell")) {
            copy_sound_to = "cowbell.mp3";
        } 
        else if( uri_id.equals("arcturus")) {
            copy_sound_to = "arcturus.ogg";
        } 
        
        // speichern unter tmp_folder in eine datei
        if( copy_sound_to != null ) {
            // The asset is copied to tmp_folder on every play and exposed through FileProvider
            // with the package name as authority, which must match the provider declared in the
            // manifest.
            fn = "audio/" + copy_sound_to;
            File tmp_file = new File(tmp_folder, copy_sound_to);
            assets.copyFile(fn, tmp_file);
            myUri = FileProvider.getUriForFile(this, packageName, tmp_file);
        } 
        else if( uri_id.equals("default")) {
            // 'default' plays the system notification sound; any other value is parsed as a URI
            // string.
            myUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        }
        else {
            myUri = Uri.parse(uri_id);
        }
        // A new player per sound; mp remembers only the newest, and older ones release themselves
        // on completion.
        mp = new MediaPlayer();        
        try {
            // Playback uses the music stream, whose volume is raised below and restored
            // afterwards.
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(this, myUri);
            mp.prepare();
        } catch (Exception e) {
            log("MediaPlayer Exception");
            log(e.toString());
            showToast("Cannot play " + uri_id);
            // AudioManager nicht wieder herstellen !
            return; 
        }
        // The stream volume changes only after prepare succeeded, so a sound that cannot play
        // leaves the user's volume untouched.
        am.setStreamVolume(stream_type_media, vol, 0);
        // Each completion releases its player and decrements the count; only the last running
        // sound restores the saved volume, so overlapping sounds don't drop it early.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if( DataService.this.mp == mp ) DataService.this.mp = null;
                mp.release();
                sound_playing_count--;
                if( sound_playing_count == 0 ) {
                    am.setStreamVolume(stream_type_media, stream_volume_media, 0);
                }
            }
        });   
        sound_playing_count++; 
        mp.start();  
    }
    
    
    void vibrate(int millis) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.vibrate(millis); 
    }   
    
    
    /**
     * Posts the toast to the main looper, so callbacks on worker threads, such as Bluetooth and
     * socket threads, can call this.
     */
    public void showToast(final String txt) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MyToast toast = new MyToast(getBaseContext(), txt, R.drawable.tv_back_grey2);
                toast.setTextColor(Color.WHITE);
                toast.show();
            }
       });
    }
    
    
    /**
     * Calibrates the barometer so that baro_altitude returns alt at the current pressure, by
     * solving the barometric formula for the sea-level reference. Nothing changes for an undefined
     * altitude, an accuracy above 100 m, or a loc within 3 m of the previous calibration location.
     * E.g. 954.6 hPa with alt 500 m gives a reference of about 1013.2 hPa.
     */
    void baro_calibrate(String cali_name, double alt, Location loc, double dist, float acc) {
        if( alt == DISTANCE_UNDEFINED ) {
            log_title("NO CALIBRATION: alt = undefined");
            return;
        }
        if( acc > 100 ) {
            log_title(format("NO CALIBRATION(%s): acc = %.0f", cali_name, acc));
            return;
        }
        // Altitude before the calibration; DISTANCE_UNDEFINED (-9999) while no calibration exists
        // yet.
        double alt_old = baro_altitude();
        
        // The delta is taken only while recording; otherwise calibration_delta keeps its previous
        // value.
        if( calibration_loc != null && loc != null ) {
            float distance = loc.distanceTo(calibration_loc);
            if( distance < 3.0f ) return;
            if( gps_writer != null )  calibration_delta = (float) (alt - alt_old);
        }
        // A user calibration has no location; its delta comes from the current altitude all the same.
        if( cali_name.equals("User") && alt_old != DISTANCE_UNDEFINED && gps_writer != null )  calibration_delta = (float) (alt - alt_old);
        // While points exist, a correction beyond 25 m is cut to 25 m in its direction: old 400 m
        // and new 440 m give delta 25 and alt 425, so one bad reference bends the recorded profile
        // by at most that much.
        if( num_points > 0 )  {
            if( Math.abs(calibration_delta) > CALIBRATION_DELTA_MAX ) {
                log("CALIBRATION: delta = " + calibration_delta);
                log("|delta| > " + CALIBRATION_DELTA_MAX);
                if( calibration_delta > 0 ) {
                    calibration_delta =  CALIBRATION_DELTA_MAX;                                
                } else {
                    calibration_delta = -CALIBRATION_DELTA_MAX;
                }
                alt = alt_old + calibration_delta; 
            }
        }
        // Solves h = 44330 * (1 - (p / p0)^(1/5.255)), the formula baro_altitude uses, for p0 with
        // h = alt.
        double pressure_nn = baro_pressure / Math.pow(1.0 - alt / 44330.0, 5.255);               
        
        baro_pressure_nn = (float) pressure_nn;
        calibration_count++;
        // Only calibrations with a location move calibration_loc; the GNSS fallback passes null
        // and can therefore repeat every tick until another source sets it or the count limit in
        // update_location is reached.
        if( loc != null ) calibration_loc = loc;
        
        // The lock keeps this block of lines together against other log blocks that lock the
        // service.
        synchronized(this) {        
            log("");
            log_title(format("CALIBRATION %d  %s", calibration_count, cali_name));
            if( loc == null ) {
                log("location = null");
            } else {
                if( loc == last_known_loc ) log("location = last_known_loc"); 
                log(format("longitude: %.6f ", loc.getLongitude()));
                log(format("latitude:  %.6f ", loc.getLatitude()));
            }
            log(format("altitude:  %.1f", alt));
            log(format("accuracy:  %.1f", acc));
            log(format("distance:  %.1f", dist));
            log(format("pressure:  %.1f", baro_pressure));
            log(format("calibrate: %.1f ---> %.1f", alt_old, alt));
            log(format("delta:     %.1f", calibration_delta));
            log("");
        }
        // Toasts only for calibrations the user can relate to: not the GNSS fallback and not one
        // placed at the start-up position.
        if( loc != last_known_loc && ! cali_name.equals("gps")) {
            if( cali_name.equals("srtm3")) {
                showToast(format("Altitude %.1f m  (%s)", baro_altitude(), cali_name));
            } else {
                showToast(format("%s  %.1f m", cali_name, baro_altitude()));
            }
        }
        // While recording, other sources write a '#calibration' line and spread the delta over the
        // profile; GNSS calibrations change neither.
        if( num_points > 0 && ! cali_name.equals("gps") ) {
            write_gps_line(format("#calibration %.1f", calibration_delta)); 
            recompute_baro_ascent(calibration_delta);
        }
    }
    
    
    /**
     * Barometric altitude in metres from the averaged pressure and the calibrated reference: 954.6
     * against 1013.25 hPa is about 500 m. DISTANCE_UNDEFINED indoors, before 25 readings and
     * before the first calibration; with mock locations it is the GNSS altitude of current_loc.
     */
    double baro_altitude() {
        if( indoor_mode ) return DISTANCE_UNDEFINED;
        if( mock_locations ) { // fake Barometer from GPS
            if( current_loc == null ) return DISTANCE_UNDEFINED;
            return current_loc.getAltitude();
        }    
        if( baro_pressure == 0 || calibration_count == 0 ) {
            return DISTANCE_UNDEFINED; 
        }
        double h =  44330.0 * (1.0 - Math.pow(baro_pressure / baro_pressure_nn, 1 / 5.255));
        return h;
    }
    
    
    /**
     * Starts a new track: truncates current_track.gps, writes the name, a gps:enabled/disabled
     * line and the column header, and resets time, distance, break, lap, ascent and announcement
     * state. The writer stays open, so the next tick already records points.
     */
    void track_begin(String name) {
        log_title("track_begin");
        this.track_name_long = name; 
        if( track_name_long.length() > 16 ) {
            track_name = track_name_long.substring(0, 16);
        } else {
            track_name = track_name_long;
        }
        lap_num = 0;
        lap_time = get_current_time_millis();
        lap_dist = 0;
        num_points = 0;
        num_sent_points = 0;
        // A writer from an earlier track is closed first; the new FileWriter truncates the file.
        if( gps_writer != null ) {
            try {
                gps_writer.close();
            } catch (IOException ioe) {
                log("track_begin: " + ioe.toString());
            }
        }
        gps_writer = null;
        try {
            gps_writer = new FileWriter(current_gps_file);
        } catch (IOException ioe) {
            log("track_begin: " + ioe.toString());
        }        
        write_gps_line(track_name_long);
        if( gps_enabled ) {
            write_gps_line("gps:enabled");
        } else {
            write_gps_line("gps:disabled");
        }
        // The header names the columns write_data writes, in the same order.
        write_gps_line("# t lon lat alt acc gps_alt srtm3_alt baro_alt dst spd prs hrt pwr cad tmp");
        // The start time is taken after the header, and every counter below starts at zero, so the
        // first tick measures from here.
        track_begin_time = get_current_time_millis();
        current_time = track_begin_time;
        current_break = 0;
        total_break = 0;
        total_dist = 0;
        last_loc = null;
        
        totalAsc.reset();
       
        total_ascent_limit_index = 0;
        
        // The first announcements fall one interval after the start.
        total_ascent_notify_limit = total_ascent_notify_interval;                
        total_distance_notify_limit = total_distance_notify_interval;
        
        // Registers the new track with the tracking server when live tracking is on.
        send_tracking_cmd("trk_begin " + track_name_long);
    }
    
    
    /**
     * Reopens the track file in append mode after a service restart or a resume command and
     * re-announces GNSS and the named Bluetooth sensors, so the app sees current device states.
     */
    void track_resume() {
        log_title("track_resume: " + track_name);
        update_device_message("gps", "", gps_available ? "available" : "unavailable", "resume");
        if( ant != null ) ant.updateStatus();
        if( ! bt_hrt.getDeviceName().equals("") ) {
            update_device_message("bt_hrate", bt_hrt.getDeviceName(), "available", bt_hrt.getDeviceAddress());
        }
        if( ! bt_pwr.getDeviceName().equals("") ) {
            update_device_message("bt_power", bt_pwr.getDeviceName(), "available", bt_pwr.getDeviceAddress());
        }
        if( ! bt_cad.getDeviceName().equals("") ) {
            update_device_message("bt_cadence", bt_cad.getDeviceName(), "available", bt_cad.getDeviceAddress());
        }
        if( gps_writer != null ) {
            try {
                gps_writer.close();
            } catch (IOException ioe) {
                log("track_resume: " + ioe.toString());
            }
        }
        gps_writer = null;
        try {
            gps_writer = new FileWriter(current_gps_file, true); // append mode
        } catch (IOException ioe) {
            log("track_resume: " + ioe.toString());
        } 
    }
    
    
    /**
     * Resumes recording after a stop: reopens the writer in append mode if needed, clears the
     * position and SRTM3 buffers and current_loc so the next point comes from a new position, and
     * writes '#start' with the time. stop_time = 0 ends the pause accounting in update_location.
     */
    void track_start() {
        if( gps_writer == null ) {
            // Without a begun track there is nothing to append to, so only a toast is shown.
            if( ! current_gps_file.exists() ) {
                showToast("GPS FILE NOT EXISTING");
            } else {
                try {
                    gps_writer = new FileWriter(current_gps_file, true); // append mode
                } catch (IOException ioe) {
                    log("ERROR start: " + ioe.toString());
                }
            }
        }
        stop_time = 0;
        location_buffer.clear();
        srtm3_matrix.clearBuffer();
        current_loc = null;
        // The ms times on '#start' and '#stop' lines let reload_gps turn pauses into break time.
        write_gps_line("#start "  + current_time);
        update_notification();
    }    
    

    /**
     * Pauses recording: stop_time marks the pause start, the '#stop' line is written before the
     * writer closes, and the null writer makes update_location count the pause as break.
     */
    void track_stop() {
        stop_time = current_time;
        write_gps_line("#stop  "  + current_time);
        if( gps_writer != null ) {
            try {
                gps_writer.close();
            } catch(Exception e) {}
        }
        gps_writer = null;
        update_notification();
    }
    
    
    /**
     * Logs a summary, saves current_track.gps under the name on its first line plus '.gps' with a
     * copy of the service log as '.log', trims old files, tells the tracking server and clears the
     * track state.
     */
    void track_finish() {
        long t = total_time();
        long bt = break_time();
        float p = baro_pressure - baro_pressure_start;
        double a = baro_altitude() - baro_alt_start;
        log("");
        log_title(track_name_long);
        log("");
        log("GPS   Count   = " + gps_count);
        log("Point Number  = " + num_points); 
        log("Total Time    = " + time_to_hms(t));
        log("Break Time    = " + time_to_hms(bt));
        log("Distance      = " + format("%.1f km", total_dist / 1000));
        log("");
        log(format("Ascent[GPS]  = %.1f m (%.2f)", totalAsc.getAscent(0), GPS_EPS));
        log(format("Ascent[SRTM3]= %.1f m (%.2f)", totalAsc.getAscent(1), SRTM3_EPS));
        log(format("Ascent[BARO] = %.1f m (%.2f)", totalAsc.getAscent(2), BARO_EPS));
        log(format("max correct  = %.2f", totalAsc.getMaxCorrection(2)));
        log(format("min correct  = %.2f", totalAsc.getMinCorrection(2)));
        log("");
        log("Calibration Summary");
        log(format("count = %d", calibration_count));
        log(format("delta = %.1f m", calibration_delta));
        log(format("diff  = %.1f hPa / %.1f m", p, a));
        log("");
        if( gps_writer == null ) log("track_finsh: gps_writer = null");
        String trk_name = "";
        // A read error names the saved file track_save.
        if( current_gps_file.exists() ) {
            try (FileReader fr = new FileReader(current_gps_file);
                 BufferedReader br = new BufferedReader(fr)) {
                trk_name = br.readLine();
            } catch (IOException e) {
                log(e.toString());
                trk_name = "track_save";
            }
            trk_name = trk_name.trim();
            // Renaming removes current_track.gps, which is what marks the track as finished for
            // onCreate and update_notification.
            File save_file = new File(gps_folder, trk_name + ".gps");
            current_gps_file.renameTo(save_file);
            File log_save = new File(gps_folder, trk_name + ".log");
            copy_file(log_file, log_save);
            
            // Files are sorted by name, oldest first when names start with the date, and all but
            // the last 50 are deleted; current_track files are skipped, and .gps and .log files
            // count alike.
            File[] files = gps_folder.listFiles();
            Arrays.sort(files, new Comparator<File>() { // sort in alphabetic order
                @Override
                public int compare(File file1, File file2) {
                    return (file1.getName()).compareTo(file2.getName());
                }
            });            
            int limit = 50; // keep the youngest files
            for(int i = 0; i < files.length - limit; i++) {
                String fn = files[i].getName();
                if( fn.startsWith("current_track") ) continue;
                files[i].delete();
            } 
        }
        send_tracking_cmd("trk_finish");
        
        track_name_long = "";
        track_name = "";
        // After a stop the writer is already null; this closes it when finish comes while
        // recording.
        if( gps_writer != null ) {
            try {
                gps_writer.close();
            } catch (IOException ioe) {
                log("track_finish: " + ioe.toString());
            }
        }
        gps_writer = null;
        // The broadcast now reports the state stopped.
        update_provider();
    }    
    
    
    /**
     * Appends one line to the open track file and flushes; does nothing while not recording, so
     * '#lap', '#calibration' and point lines appear only during recording.
     */
    void write_gps_line(String txt) {
        if( gps_writer == null ) return;
        try {
            gps_writer.write(txt, 0, txt.length());
            gps_writer.write('\n');
            gps_writer.flush();
        } catch(IOException ioe) {
            log("write_gps_line: " + ioe.toString());
        }
    }
    
    
    /**
     * Writes one point in the header's column order: time in ms, longitude and latitude with 6
     * decimals, the altitudes, accuracy, distance and speed, then pressure and sensor values.
     * Undefined altitudes appear as -9999.0.
     */
    void write_data(long   t, 
                    double lon, double lat, 
                    double alt, float acc, 
                    double gps_alt, double srtm3_alt, double baro_alt, 
                    float dst, float spd, 
                    float prs, int hrate, int power, float cadence, float temp) {
        try {
            String txt = format("%d %.6f %.6f %.1f %.1f %.1f %.1f %.1f %.2f %.2f %.1f %d %d %.1f %.1f", 
                t, lon, lat, alt, acc, gps_alt, srtm3_alt, baro_alt, dst, spd, prs, hrate, power, cadence, temp);
            write_gps_line(txt);
        } catch (Exception e) {
            log("write_data: " + e.toString());
        }            
    }
        
        
    /**
     * Sends one command to the tracking server on a worker thread, only with a network, live
     * tracking on and a non-empty name. connected is cleared first and set again only after the
     * server answers 'ok' or nothing, so send_tracking_data waits for that handshake; a failed
     * connection leaves it false.
     */
    void send_tracking_cmd(String cmd) {
        if( ! network_connected ) return;
        if( ! live_tracking     ) return;
        if( tracking_name.equals("") ) return;
        synchronized(this) {
            log_title("tracking: " + cmd);
        }
        connected = false;
        new MyThread() {
            @Override
            public void run() {
                LedaSocket socket = new LedaSocket();
                socket.setTimeout(5000);
                if( ! socket.connect(server_host, tracking_port) ) return;
                // Message layout: name, version with two decimals, command.
                socket.sendString(format("%s %.2f %s", tracking_name, client_version, cmd));
                String recv = socket.receiveString();
                if( ! recv.equals("ok") && ! recv.equals("") ) {
                    log("send_tracking_cmd: " + recv);
                    socket.disconnect();
                    return;
                }
                socket.disconnect();
                connected = true;
            }
        }.start();
    }  
    
    
    /**
     * Sends one point on a worker thread. Returns false without network or name, and while no
     * handshake succeeded, in which case it starts one with trk_begin instead; true means only
     * that the thread was started. Time goes out in seconds and the battery as a percentage, e.g.
     * 0.874 gives 87.
     */
    boolean send_tracking_data(String type, 
                               long   t, 
                               double  lon, double  lat, 
                               double  alt, float acc, 
                               float spd, 
                               double  dist, double ascent, 
                               int hrate) {
        if( ! network_connected ) return false;                              
        if( tracking_name.equals("") ) return false;
        if( ! connected ) {
            send_tracking_cmd("trk_begin " + track_name_long);
            return false;
        }
        int level = (int)(battery_level * 100 + 0.5);
        t /= 1000;
        final String data = format("%s %s %s %d %.6f %.6f %.1f %.2f %.2f %.1f %.1f %d %d", 
            tracking_name, client_version, type, t, lon, lat, alt, acc, spd, dist, ascent, hrate, level);
        new MyThread() {
             @Override
             public void run() {
                 LedaSocket socket = new LedaSocket();
                 socket.setTimeout(5000);
                 if( ! socket.connect(server_host, tracking_port) ) return;
                 socket.sendString(data);
                 String recv = socket.receiveString();
                 if( ! recv.equals("ok") && ! recv.equals("") ) log("send_tracking_data: " + recv);            
                 socket.disconnect();
             }
         }.start();
         return true;
    }

    
    /**
     * Chooses the altitude to send, barometer over SRTM3 over GNSS as each is enabled and defined,
     * and skips the point when none is defined. A point goes out when none was sent before, or it
     * lies 30 m or more from the last sent one, or 5 s or more after it.
     */
    void send_tracking_location( String type, long t, 
                                 Location loc, 
                                 double gps_alt, double srtm3_alt, double baro_alt,
                                 float spd,
                                 double distance, double ascent, 
                                 int hrate) {
        double lon = loc.getLongitude();
        double lat = loc.getLatitude();
        float acc = loc.getAccuracy();
        double alt;
        if( use_srtm3_altitude && srtm3_alt != DISTANCE_UNDEFINED ) {
           alt = srtm3_alt;
        } else {
           alt = gps_alt;
        }
        if( use_barometer_altitude && baro_alt != DISTANCE_UNDEFINED ) {
           alt = baro_alt;
        }
        if(alt == DISTANCE_UNDEFINED) return; // bug prevent
        double dist = 0;
        long dt = 0;
        if( last_tracking_loc != null ) {
            dist = loc.distanceTo(last_tracking_loc);
            dt = t - last_tracking_t;
        } 
        // E.g. 20 m and 3 s after the last sent point nothing goes out; at 6 s it does. The
        // last_tracking fields move on even when send_tracking_data returned false.
        if( last_tracking_loc == null || dist >= 30 || dt >= 5000) {
            send_tracking_data(type, t, lon, lat, alt, acc, spd, distance, ascent, hrate);
            last_tracking_loc = loc;
            last_tracking_t = t;
        }        
    }    
    
    
    /**
     * Formats ms as HH:MM:SS, e.g. 3723000 gives 01:02:03; hours are not wrapped at 24.
     */
    String time_to_hms(long t) {
        int tt = (int)(t / 1000);
        int ho = tt / 3600;
        tt -= 3600 * ho;
        int mi = tt / 60;
        tt -= 60 * mi;
        return format("%02d:%02d:%02d", ho, mi, tt);
    }
    
    
    /**
     * Drops a zero hour: 83000 gives 01:23, while 3723000 gives 1:02:03.
     */
    String time_to_ms(long t) {
        int tt = (int)(t / 1000);
        int ho = tt / 3600;
        tt -= 3600 * ho;
        int mi = tt / 60;
        tt -= 60 * mi;
        if( ho == 0 ) {
            return format("%02d:%02d", mi, tt);
        } else {
            return format("%d:%02d:%02d", ho, mi, tt);
        }
    }
    
    
    /**
     * Broadcasts the track summary: state 'stopped' without a writer, 'break' once current_break
     * exceeds break_limit, else 'moving', with the start time as yyyy-MM-dd-HH:mm, moving and
     * break time, distance, barometric altitude, chosen ascent and speed, and course progress once
     * a course point was reached.
     */
    void update_provider() {
        String name = "";
        long t = total_time();
        long bt = break_time();
        double asc = totalAscent();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
        double baro_alt = baro_altitude();
                
        name = sdf.format(track_begin_time);
        
        Intent intent = new Intent(UPDATE_PROVIDER);
        String state = "moving";
        if( gps_writer == null ) state = "stopped";
        else if( current_break > break_limit ) state = "break";
        intent.putExtra("state", state);
        intent.putExtra("name", name);
        intent.putExtra("time", t);
        intent.putExtra("break", bt);
        intent.putExtra("dist", total_dist);
        intent.putExtra("alt", baro_alt);
        intent.putExtra("asc", asc);
        intent.putExtra("spd", current_speed);
        // hrt is left out while no heart rate is known; hrtmax is then -1.
        if( current_hrate > 0 ) intent.putExtra("hrt", current_hrate);
        intent.putExtra("hrtmax", hrate_max);
        intent.putExtra("pwr", current_power);
        if( course != null ) {
          if( course_current_p != -1 ) {
            double crs_dist = course.getDistance(course_current_p);
            double crs_asc  = course.getAscent(course_current_p);
            intent.putExtra("crs_index", course_current_p);
            intent.putExtra("crs_lon", course_current_loc.getLongitude());
            intent.putExtra("crs_lat", course_current_loc.getLatitude());
            intent.putExtra("crs_dst", crs_dist);
            intent.putExtra("crs_asc", crs_asc);
            intent.putExtra("crs_closest_dst", course_current_dst);
            intent.putExtra("crs_on_track", course_on_track);
          }
        }
        sendBroadcast(intent);
    }    
    
    
    /**
     * Rebuilds the ongoing notification from a custom three-line layout. In night mode the title
     * turns light grey and each line gets a leading space; tapping it opens sTracksActivity. The
     * accent color is green while recording, red otherwise.
     */
    void notify(String title, String text, String text2) {
        Context ctx = getBaseContext();
        int color = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        int color_title = 0xff111111;
        int color_text = 0xffcccccc;
        if( color == Configuration.UI_MODE_NIGHT_NO ) {
            color_text = 0xff111111;
        } else {
            color_title = 0xffcccccc; // light-grey
            color_text = 0xffcccccc;
            title = " " + title;
            text = " " + text;
            text2 = " " + text2;
        }
        String pkgName = getPackageName();
        RemoteViews  remImportanceMed = new RemoteViews(pkgName, R.layout.notification);
        remImportanceMed.setTextColor(R.id.notification_title, color_title);
        remImportanceMed.setTextColor(R.id.notification_text,  color_text);
        remImportanceMed.setTextColor(R.id.notification_text2, color_text);
        Intent intent = new Intent(this, sTracksActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        // FLAG_UPDATE_CURRENT reuses one PendingIntent across calls; newer Android versions
        // require a mutability flag, here FLAG_IMMUTABLE.
        PendingIntent pendingIntent = 
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remImportanceMed.setOnClickPendingIntent(R.id.notification_main, pendingIntent);
        remImportanceMed.setTextViewText(R.id.notification_title, title);
        remImportanceMed.setTextViewText(R.id.notification_text,  text);

        // enlarge the ascent arrow
        Spannable notText = new SpannableString(text2);
        // Only the first up-arrow, the ascent marker from track_notify, is enlarged 1.3 times.
        int index = text2.indexOf("\u2191");
        if(index != -1) {
                notText.setSpan(new RelativeSizeSpan(1.3f), index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        remImportanceMed.setTextViewText(R.id.notification_text2, notText);

        if(gps_writer != null) {
            notificationBuilder.setColor(0xFF00A000);
        } else {
            notificationBuilder.setColor(0xFFA00000);
        }
        notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        notificationBuilder.setCustomContentView(remImportanceMed);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setWhen(0);
        // A failing notify is shown and logged instead of ending the service.
        try {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        } catch(Exception e) {
            showToast(e.toString());
            log("");
            log_title("EXCEPTION");
            log_exception(e);
            log("");
        }
    }    
    
    
    /**
     * Posts a high-importance message on the second channel; skipped below API 26, where onCreate
     * created no channels.
     */
    void notifyPopup(String title, String text) {
        if( Build.VERSION.SDK_INT < 26 ) return;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL2_ID) 
                .setSmallIcon(R.drawable.bike32a)
                .setContentTitle(title)
                .setContentText(text)
                .setColor(0xFFA00000) // red
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        notificationManager.notify(NOTIFICATION2_ID, builder.build());
    }        
    
    
    /**
     * Notification of a begun track: title is the start time, line two moving and break time, line
     * three distance, chosen ascent and mean moving speed in km/h, metres times 3600 over ms, e.g.
     * 12345 m in 3600000 ms gives 12.3. Distance shows in metres below 1 km, with two decimals
     * below 10 km, else one.
     */
    void track_notify() {
        long t = total_time();
        long bt = break_time();
        double spd2 = 0;
        if( t > 0 )  spd2 = total_dist * 3600.0f / (float) t;  // Durschnittsgeschwindigkeit
        double asc = totalAscent();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
        String title = sdf.format(track_begin_time);
        String ttext = time_to_hms(t) + "  /  " + time_to_ms(bt);
        String ptext = "";
        if( total_dist < 1000 ) ptext +=     format("%.0f m ",  total_dist);  
        else if( total_dist < 10000) ptext += format("%.2f km", total_dist / 1000);
        else ptext +=                         format("%.1f km",  total_dist / 1000);
        ptext += format("    %4.0f\u2191m", asc);
        ptext += format("     %4.1f km/h", spd2);
        notify(title, ttext, ptext);
    }    
    
    
    /**
     * Idle notification: a permission warning, the GNSS state, or for a logged-in user the server
     * host and user name.
     */
    void notrack_notify() {
        String title = "sTracks";
        String stext = "sTracks";
        if( ! location_permission ) {
            stext = "LOCATION: NO PERMISSION";
        } else {
            if( user_name.equals("") ) {
                stext = gps_available ? string_gnss_available : string_gnss_waiting;
            } else {
                title = server_host;
                stext = user_name;
            }
        }
        notify(title, stext, "");
    }
    
    
    /**
     * Chooses the track or idle notification by whether a begun track file exists, and with a
     * track also broadcasts the summary; called every tick and after state changes.
     */
    void update_notification() {
        if( ! current_gps_file.exists() ) {
            notrack_notify();
        } else {
            track_notify();
            update_provider();
        }
    }
    
    
    /**
     * Spreads a calibration correction linearly over the points recorded since the previous
     * calibration, so the profile gets a ramp rather than a step: delta 10 over 5 points adds 0,
     * 2, 4, 6 and 8 m. Then rebuilds the barometric ascent from all points and moves
     * last_calibration_point to the current count.
     */
    void recompute_baro_ascent(float delta) {
        int start_point = last_calibration_point;
        last_calibration_point = num_points;
        log("recompute_baro_ascent");
        log("num_points = " + num_points);
        log("start_point = " + start_point);
        log(format("diff = %.2f", delta));
        log(format("total_ascent (old) : %.1f", totalAsc.getAscent(2)));
        int count = num_points - start_point;
        // With no new points count is 0 and the loop does not run, so no division by zero happens.
        for(int i = start_point; i < num_points; i++) {
           int k = i - start_point;
           elevation_vector[i] += k * delta / count;
        }
        // recompute total_ascent
        totalAsc.reset(2);
        for(int i = 0; i < num_points; i++) {
            float z = elevation_vector[i];
            float d = distance_vector[i];
            totalAsc.update(2, z, d, SRTM3_EPS);
        }  
        log(format("total_ascent (new) : %.1f", totalAsc.getAscent(2)));
        log("");
    }    
    
    
    /**
     * One tick, called every second by the CountDownTimer: derives altitudes, calibrates the
     * barometer, follows the course and broadcasts UPDATE_TRACKPOINT; while recording it also
     * counts distance, ascent and breaks, writes a point, uploads it and plays the signals. With
     * current_loc null nothing happens.
     */
    public void update_location() {
        // Indoors with a fixed speed, each tick adds that many metres to the wheel distance, which
        // also sets a simulated current_loc.
        if( indoor_mode && indoor_fixed_speed > 0 ) {
            update_wheel_distance(current_wheel_dist + indoor_fixed_speed, indoor_fixed_speed);
        }
        if( current_loc == null ) return;
        
        current_time = get_current_time_millis();
        
        Intent intent = new Intent(UPDATE_TRACKPOINT);
        intent.putExtra("time", current_time);
        
        // *** SRTM3 
        srtm3_matrix.set_auto_download(network_connected);
        // For up to 10 ticks the tick returns early while the SRTM3 altitude is undefined; the
        // first success sets the count to 10 so the check never runs again, and after 10 undefined
        // ticks processing goes on without waiting.
        if( use_srtm3_altitude && current_loc != null ) {
            if( ++srtm3_update_count <= 10 ) {
                if( srtm3_matrix.getAltitude(current_loc) == DISTANCE_UNDEFINED ) {
                    if( srtm3_update_count == 10 ) {
                        log("");
                        log_title(format("SRTM3: timeout (%d)", srtm3_update_count));
                    }
                    return; // srtm3 not loaded yet
                } else {
                    log("");
                    log_title(format("SRTM3: ok (%d)", srtm3_update_count));
                    srtm3_update_count = 10;
                }
            }
        }
        // *** Altitudes
        double lon = 0;
        double lat = 0;
        double alt = 0;
        float spd = 0;
        float acc = -1;
        float vac = -1;
        double gps_alt = DISTANCE_UNDEFINED;        
        double srtm3_alt = DISTANCE_UNDEFINED;
        double srtm3_dist = DISTANCE_UNDEFINED;
        
        if( current_loc != null ) {
            lon = current_loc.getLongitude();         
            lat = current_loc.getLatitude();          
            alt = current_loc.getAltitude();
            spd = current_loc.getSpeed();   
            acc = current_loc.getAccuracy();     
            if( Build.VERSION.SDK_INT >= 26 ) {
                vac = current_loc.getVerticalAccuracyMeters();
            }
            
            // refer to waypoints
            if( current_loc != last_known_loc && wp_loc == null) {
                if( wp_find_count < 10 ) {
                    if( acc < wp_calibration_dist ) {
                        find_waypoint(current_loc, wp_calibration_dist);
                    }
                }
            }
            double home_dist = DISTANCE_UNDEFINED;
            if( home_loc != null ) home_dist = home_loc.distanceTo(current_loc);
            
            double wp_dist = DISTANCE_UNDEFINED;
            if( wp_loc != null ) wp_dist = wp_loc.distanceTo(current_loc);
            
            // Heading smoothing: the bearing from last_loc minus the heading is folded into
            // -180..180, and only turns over 15 degrees move the heading, by half. Heading 10 and
            // bearing 350 give -20 and a new heading of 0; the result is folded back into 0..360.
            if( last_loc != null && current_loc != last_loc ) {
                float dcurr = current_heading;
                float last_to_curr = last_loc.bearingTo(current_loc);
                float delta = last_to_curr - dcurr;
                if( delta > 180 ) delta -= 360;
                if( delta < -180 ) delta += 360;
                if( Math.abs(delta) > 15 ) {
                    current_heading = current_heading + delta / 2.0f;
                }
                if( current_heading < 0 ) {
                    current_heading += 360;
                } else if( current_heading > 360 ) {
                    current_heading -= 360;
                } 
            }
            current_speed = current_loc.getSpeed();
            if( use_srtm3_altitude ) {
                srtm3_alt = srtm3_matrix.updateAltitude(current_loc);
                srtm3_dist = srtm3Matrix.getDistance(current_loc);
                srtm3_closest = srtm3Matrix.closestPoint(current_loc);
            }
            // The start-up position is used as it stands; real positions go through
            // location_buffer, which supplies gps_alt.
            if( current_loc == last_known_loc ) {
                gps_alt = alt;    
            } else {
                // Each real position enters the buffer once per tick, as current_loc is replaced
                // only by new positions.
                location_buffer.add(current_loc);
                gps_alt = location_buffer.getCurrentAltitude();
            }
            // Calibration order: an unused waypoint within wp_calibration_dist; else SRTM3 when no
            // calibration location exists yet or the position lies within srtm3_calibration_dist
            // of a matrix point; else GNSS while no location-based calibration happened, until the
            // count reaches 25. Indoors, without a barometer or before 25 pressure readings none
            // runs.
            if( ! indoor_mode && barometer != null && use_barometer_altitude && baro_pressure > 0 ) {                
                if( wp_loc != null && calibration_loc != wp_loc && wp_dist < wp_calibration_dist ) {
                    baro_calibrate(wp_name, wp_loc.getAltitude(), wp_loc, wp_dist, acc);
                } 
                else if( srtm3_alt != DISTANCE_UNDEFINED && (calibration_loc == null || srtm3_dist < srtm3_calibration_dist) ) {
                    baro_calibrate("srtm3", srtm3_alt, srtm3_closest, srtm3_dist, acc);
                }
                else if( calibration_loc == null && calibration_count < 25) { // bug-prevention
                    baro_calibrate("gps", gps_alt, null, 0, acc);
                }
            }
            // Skipped indoors, where update_wheel_distance sets the course position itself.
            if( course != null && ! indoor_mode ) {
                long start = System.currentTimeMillis();
                int p = course.find_next_point(current_loc, course_current_p, COURSE_FOUND_DIST);
                Location closest_loc = course.find_closest_loc(current_loc, p);
                double dst = current_loc.distanceTo(closest_loc);
                        
                course_current_loc = closest_loc;
                course_current_p = p;
                course_current_dst = dst;
                // Distances between 20 and 50 m neither add to nor reset the lost count.
                if( dst >= COURSE_LOST_DIST ) {
                    course_lost_count++;
                    if( course_lost_count <= COURSE_LOST_LIMIT ) {
                        log_title(format("Off Course %d  p = %d  d = %.1f", course_lost_count, p, dst));
                    }
                }
                if( dst <= COURSE_FOUND_DIST ) {
                    if( course_lost_count > 0 ) {
                        log_title(format("On Course %d  p = %d  d = %.1f", course_lost_count, p, dst));
                        course_lost_count = 0;
                    }
                }
                // On track, 4 or more lost ticks end the state once with sound 15; off track, a
                // count of 0 restores it with sound 14. A setting of 'tts' is replaced by built-in
                // speech in German or English.
                if( course_on_track ) {
                    if( course_lost_count >= COURSE_LOST_LIMIT ) {
                        log("COURSE LOST");
                        course_on_track = false;
                        String sound_uri = this.sound_uri[15]; // sti_course_lost
                        if( sound_uri.equals("tts") ) { // only Default-Sounds
                            if( lang.equals("Deutsch")) {
                                sound_uri = format("tts:Warnung:Abweichung vom Kurs");
                            } else {
                                sound_uri = format("tts:Warning:Course lost");
                            }
                        }
                        play_sound(sound_uri); // ** TTS
                    }
                } else if( course_lost_count == 0 ) {
                    log("COURSE FOUND");
                    course_on_track = true;
                    String sound_uri = this.sound_uri[14]; // sti_course_found
                    if( sound_uri.equals("tts") ) {
                        if( lang.equals("Deutsch")) {
                            sound_uri = format("tts:Hinweis:Kurs gefunden");
                        } else {
                            sound_uri = format("tts:Notice:Course found");
                        }
                    }
                    play_sound(sound_uri); // ** TTS
                }
            }
            intent.putExtra("lon", lon);
            intent.putExtra("lat", lat);
            intent.putExtra("alt", alt);  
            intent.putExtra("dst", total_dist);
            intent.putExtra("spd", spd);
            intent.putExtra("acc", acc);  
            // Course progress goes out with the trackpoint only while recording.
            if( gps_writer != null && course_current_p != -1 ) {
                double crs_dist = course.getDistance(course_current_p);
                double crs_asc  = course.getAscent(course_current_p);
                intent.putExtra("crs_index", course_current_p);
                intent.putExtra("crs_lon", course_current_loc.getLongitude());
                intent.putExtra("crs_lat", course_current_loc.getLatitude());
                intent.putExtra("crs_dst", crs_dist);
                intent.putExtra("crs_asc", crs_asc);
                intent.putExtra("crs_closest_dst", course_current_dst);
                intent.putExtra("crs_on_track", course_on_track);
            }
            intent.putExtra("gps_alt", gps_alt);
            intent.putExtra("srtm3_alt", srtm3_alt); 
            intent.putExtra("srtm3_dist", srtm3_dist);
            intent.putExtra("home_dist", home_dist);
            
            intent.putExtra("speed", current_speed);
            intent.putExtra("heading", current_heading);
        }
        // Barometric altitude, pressure, reference and calibration count are always broadcast;
        // sensor values only when present.
        double baro_alt = baro_altitude();
        
        intent.putExtra("baro_alt", baro_alt);
        
        intent.putExtra("prs", baro_pressure);
        intent.putExtra("prsnn", baro_pressure_nn);
        intent.putExtra("cali", calibration_count);
        
        if( current_hrate > 0 ) 
            intent.putExtra("hrt", current_hrate);
        if( current_hrv_total_time > 0 )
            intent.putExtra("hrvt", current_hrv_total_time);
        if( current_hrv_artefacts > 0 )
            intent.putExtra("artefacts", current_hrv_artefacts);
        if( current_hrv_rr > 0 ) 
            intent.putExtra("hrr", current_hrv_rr);      
        if( current_hrv_sdnn > 0 ) 
            intent.putExtra("sdnn", current_hrv_sdnn);          
        if( current_hrv_rmssd > 0 ) 
            intent.putExtra("rmssd", current_hrv_rmssd);          
        if( current_hrv_pnn50 > 0 ) 
            intent.putExtra("pnn50", current_hrv_pnn50);                  
        if( current_power > 0 ) 
            intent.putExtra("pwr", current_power);    
        if( current_torque > 0 ) 
            intent.putExtra("trq", current_torque); 
        if( current_cadence > 0 )
            intent.putExtra("cad", current_cadence);
        if( current_temperature != 0 )
            intent.putExtra("temp", current_temperature);
            
        if( current_wheel_speed > 0 )
            intent.putExtra("wheel_spd", current_wheel_speed);         
        if( current_wheel_dist > 0 )
            intent.putExtra("wheel_dst", current_wheel_dist);            
                    
        // Auto lap: mode 1 starts a lap when lap_auto_time minutes have passed since the lap
        // began, 60 giving 3600000 ms; mode 2 when lap_auto_dist kilometres were added. The lap
        // counts even without recording, but the sound, '#lap' line and broadcast extra come only
        // while recording.
        long lap_auto_interval = 60000 * lap_auto_time;
        int  lap_auto_dist = 1000 * this.lap_auto_dist;
                       
        if( (lap_auto_mode == 1 && current_time > lap_time + lap_auto_interval) 
                ||
            (lap_auto_mode == 2 && total_dist   > lap_dist + lap_auto_dist)
           ) {
            lap_num++;
            lap_time = current_time;
            lap_dist = total_dist;
            if( gps_writer != null ) {
                play_sound(7);
                write_gps_line("#lap");
                intent.putExtra("lap", lap_num);
            }
        }
        sendBroadcast(intent);
        
        // Without an open track file no point is recorded. While a stopped track exists, the time
        // since stop_time goes into total_break every tick and stop_time moves forward, so each
        // paused second counts once. last_loc's time moves with it, so the next dt leaves it out.
        if( gps_writer == null ) {
            // A begun but stopped track gets its pause counted; without a track file there is
            // nothing to record.
            if( current_gps_file.exists() ) {
                if( last_loc != null ) {
                   if( stop_time > 0 ) {
                      // stop_time is set by track_stop()
                      total_break += current_time - stop_time; 
                      last_loc.setTime(last_loc.getTime() + current_time - stop_time);
                      stop_time = current_time;
                   }
                }
                update_notification();
            } else {
                // fixed position
                if( live_tracking && current_loc != null ) {
                    // Without a begun track, a live-tracking user is still shown at the current
                    // position as a 'point' without speed or totals.
                    send_tracking_location("point", current_time, current_loc, 
                      gps_alt, srtm3_alt, baro_alt, 0, 0, 0, current_hrate);
                }
            }
            return;
        }
        // gps_writer != null
        long dt = 0;
        double dists = 0;
        
        // The first recorded point sets the start pressure and barometric altitude for the finish
        // summary and becomes last_loc.
        if( last_loc == null ) {
            baro_pressure_start = baro_pressure;
            baro_alt_start = baro_altitude();
            last_loc = current_loc;    
        } else {
            // dt and dists are measured from last_loc, the last point counted as movement, so both
            // keep growing during a standstill.
            dt = current_time - last_loc.getTime();
            dists = current_loc.distanceTo(last_loc);
            // A move counts only if it reaches both point_mindist and the accuracy radius: with 5
            // m and an accuracy of 12 m, 12 m is needed.
            float dmin = acc < point_mindist ? point_mindist : acc;
            if( dists < dmin ) {
                // Crossing break_limit during a standstill plays sound 6 once; current_break then
                // follows dt.
                if( current_break < break_limit && dt >= break_limit ) {
                    play_sound(6);
                }
                current_break = dt;
            } else {
                // On movement the distance and the ascent totals advance, a break that reached
                // break_limit moves into total_break with sound 5, and last_loc moves here.
                total_dist += dists;
                totalAsc.update(0, alt, total_dist, acc);
                totalAsc.update(1, srtm3_alt, total_dist, acc);
                if( barometer != null ) 
                    totalAsc.update(2, baro_alt, total_dist, acc);
                        
                if( current_break >= break_limit ) {
                    play_sound(5);
                    total_break += dt;
                }
                current_break = 0;
                last_loc = current_loc;
            }
        }
        // The vectors grow before the write, so index num_points is always inside them.
        if( num_points > elevation_vector.length - 1 ) {
            resize_vectors();
        }        
        elevation_vector[num_points] = (float) baro_alt;
        distance_vector[num_points] = total_dist;
        write_data(current_time, lon, lat, alt, acc, gps_alt, srtm3_alt, baro_alt, total_dist, spd, 
                    baro_pressure, current_hrate, current_power, current_cadence, current_temperature);
        num_points++;        
            
        double total_ascent = totalAscent();
        // Only points with a positive accuracy are uploaded.
        if( live_tracking && acc > 0) {
            send_tracking_location("trkpoint", current_time, current_loc, 
              gps_alt, srtm3_alt, baro_alt, spd, total_dist, total_ascent, current_hrate);
        }
        //************ BEEPS *****************//
        
        if( acoustic_signals_volume == 0 ) return;
        
        // **** HRATE 
        if( current_hrate >= hrate_limit ) {
            // Raising the limit far above any rate makes the alarm fire once until the rate falls
            // back to hrate_limit_low.
            hrate_limit = 1000;
            play_sound(8);
        }
        if( current_hrate <= hrate_limit_low ) {
            hrate_limit = user_hrate_limit;
        }        
        
        // *** TOTAL ASCENT 
        boolean play_next = false;
        // The announcement for play_next follows the limit check below, which needs to know about
        // it.
        if( total_ascent >= total_ascent_notify_limit ) {
            play_next = true;
        }
        // Each ascent limit plays its sound once, as the index moves past it. When an ascent
        // announcement plays in the same tick, a worker thread waits 4 s before posting the limit
        // sound to the main thread, so the two don't overlap.
        if( total_ascent >= total_ascent_limit[total_ascent_limit_index]) {
            synchronized(this) {
                log_title("Total Ascent Limit");
                log("ascent = " + total_ascent);
                log("index = " + total_ascent_limit_index);
                log("");
            }
            final int limit_index = total_ascent_limit_index++;
            final boolean ascent_notify_sound = play_next;
            new MyThread() {
                @Override
                public void run() {
                    if( ascent_notify_sound ) sleep(4000);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if( limit_index == 0 ) play_sound(11); // sti_ascent1
                            if( limit_index == 1 ) play_sound(12);
                            if( limit_index == 2 ) play_sound(13); // sti_ascent3
                        }
                    });
                }
            }.start();
        }
        if( play_next ) {
            String sound_uri = this.sound_uri[10]; // sti_total_ascent                
            if( sound_uri.equals("tts") ) {
                if( lang.equals("Deutsch")) {
                    sound_uri = format("tts:Aufstieg:%d Meter", total_ascent_notify_limit);
                } else {
                    sound_uri = format("tts:Total Ascent:%d Meters", total_ascent_notify_limit);
                }
            }
            play_sound(sound_uri); // ** TTS                
            
            // Moves the limit past the current total in steps: interval 100 and ascent 250 after
            // announcing 200 give 300, so a jump across several steps announces once.
            while( total_ascent >= total_ascent_notify_limit ) {
                total_ascent_notify_limit += total_ascent_notify_interval;
            }
        }
        // Distance announcements work the same in kilometres: with interval 10, 25000 m announces
        // 20 and moves the limit to 30.
        if( total_dist >= total_distance_notify_limit * 1000 ) {
            String sound_uri = this.sound_uri[9]; // sti_total_distance
            if( sound_uri.equals("tts") ) {
                if( lang.equals("Deutsch")) {
                    sound_uri = format("tts:Distanz:%d Kilometer", total_distance_notify_limit);
                } else {
                    sound_uri = format("tts:Total Distance:%d Kilometers", total_distance_notify_limit);
                }
            }
            play_sound(sound_uri); // ** TTS
            while( total_dist >= total_distance_notify_limit * 1000 ) {
                total_distance_notify_limit += total_distance_notify_interval;
            }
        }    
        
    }
    
    
    /**
     * Acts only on a change of GNSS state: broadcasts it, plays sound 3 or 4 and refreshes the
     * notification.
     */
    void update_gps_status(boolean status, String logtext) {
        if( status == gps_available ) return;
        if( status == true ) {
            update_device_message("gps", "", "available", logtext);
            play_sound(3);
        } else {
            update_device_message("gps", "", "unavailable", logtext);
            play_sound(4);
        }
        gps_available = status;
        update_notification();
    }
    
    
    /**
     * Logs and broadcasts a device state; a param of USER_CANCELLED is passed on as 'user'.
     */
    void update_device_message(String type, String name, String msg, String param) {
        if( param != null ) {
            if( param.equals("USER_CANCELLED") ) param = "user";
        }
        log("");
        log_title("device message");
        log(format("%s %s %s %s", type, name, msg, param));        
        Intent intent = new Intent(UPDATE_DEVICE_MESSAGE);
        intent.putExtra("device", type);
        intent.putExtra("name", name);
        intent.putExtra("msg", msg);
        intent.putExtra("val", param);
        sendBroadcast(intent);
    }

    
    /**
     * Broadcasts a Bluetooth state and, on 'available', shows the name and plays isound for the
     * device's first connection; -1 means no sound.
     */
    void update_bt_device_message(Bluetooth dev, String bt_type, String name, String msg, String param, String alarm_msg, int isound) {
        update_device_message(bt_type, name, msg, param);
        if( msg.equals("available") ) {
            showToast(name);
            if( isound != -1 && dev.getConnectCount() == 0 ) play_sound(isound);
        } 
        else if( msg.equals("disconnected") ) {
            showToast("Disconnecting");
        } 
    }
   
    
    /**
     * Averages pressure over the last 25 readings; baro_pressure stays 0 until the buffer has
     * filled once, which keeps baro_altitude undefined. With mock locations, which set the
     * pressure themselves, sensor readings are ignored.
     */
    void update_pressure(float val, float acc) {
        if( mock_locations ) return;
        int i = baro_count % baro_values.length;
        baro_sum += val - baro_values[i];
        baro_values[i] = val;
        baro_count++;
        if( baro_count >= baro_values.length ) {
            baro_pressure = baro_sum / baro_values.length;
        }            
    }

    
    /**
     * Stores the rate, the update time watched by check_ant_timeout and the highest rate seen;
     * Bluetooth callbacks without data pass 0.
     */
    void update_hrate(int val, int ms) {
        hrate_last_update_time = get_current_time_millis();
        current_hrate = val;
        if( val > hrate_max ) hrate_max = val;
    }
    
    
    /**
     * Adds one RR interval, truncated to whole ms, and drops the oldest values until the sum fits
     * hrv_recording_interval seconds (120 s allows 120000 ms) and the vector has room, then reads
     * the HRV values from it.
     */
    void update_hrate_rr(float rr) {
        current_hrv_rr = (int) rr;
        rr_vector.add((int) rr);
        while( rr_vector.getSum() > 1000 * hrv_recording_interval
                 || 
               rr_vector.size() == rr_vector.length()) rr_vector.shift();
        current_hrv_total_time = (int) rr_vector.getSum();
        current_hrv_artefacts = rr_vector.getArtefacts();
        current_hrv_sdnn = rr_vector.getSDNN();
        current_hrv_rmssd = rr_vector.getRMSSD();
        current_hrv_pnn50 = rr_vector.getPNN50();
    }
    

    /**
     * Running mean of the last 7 power readings, rounded: 200, 210 and 220 give 210; once the ring
     * is full each reading replaces the oldest.
     */
    void update_power(float val) {
        power_last_update_time = get_current_time_millis();
        int i = power_count % power_values.length;
        power_sum += val - power_values[i];
        power_values[i] = val;
        power_count++;
        int n = power_count >= power_values.length? power_values.length: power_count;
        current_power = (int) (power_sum / n + 0.5f);
    }
    
    /**
     * Same running mean over 5 cadence readings, rounded to whole values.
     */
    void update_cadence(float val) {
        cadence_last_update_time = get_current_time_millis();
        int i = cadence_count % cadence_values.length;
        cadence_sum += val - cadence_values[i];
        cadence_values[i] = val;
        cadence_count++;
        int n = cadence_count >= cadence_values.length? cadence_values.length: cadence_count;
        current_cadence = (int) (cadence_sum / n + 0.5f);
    }

    
    /**
     * Mean of the last 5 torque values, not rounded.
     */
    void update_torque(float val) {
        int i = torque_count % torque_values.length;
        torque_sum += val - torque_values[i];
        torque_values[i] = val;
        torque_count++;
        int n = torque_count >= torque_values.length? torque_values.length: torque_count;
        current_torque = torque_sum / n;
    }    
    

    /**
     * Accepts only growing wheel distances in metres, stores the speed and turns the distance into
     * a simulated position for indoor rides.
     */
    void update_wheel_distance(float dist, float spd) {
        if( dist <= current_wheel_dist ) return;
        current_wheel_dist = dist;
        current_wheel_speed = spd;
        
        // simulate a location from the wheel distance
        if( course == null ) {
            // without course: circle around the last known location
            double lon = 0;
            double lat = 0;
            double alt = 0;
            if( last_known_loc != null ) {
                lon = last_known_loc.getLongitude();
                lat = last_known_loc.getLatitude();
                alt = last_known_loc.getAltitude();
            }            
            // Without a course the position circles last_known_loc on a 1000 m circumference: s is
            // the angle, one turn per 1000 m, and R the radius. The metre offsets become degrees
            // through the same constant, the longitude offset divided by cos(latitude).
            double s = dist * 2.0 * Math.PI / 1000.0;
            double R = 159.15494309189535; // 1000 / (2 * pi)
            double dl = R * Math.cos(s);            
            lat += R * Math.sin(s) * 180.0 / 20015086.79602057;
            lon += dl * 180.0 / (Math.cos(Math.PI * lat / 180.0) * 20015086.79602057);
            current_loc = new Location("stracks");
            current_loc.setLatitude(lat);
            current_loc.setLongitude(lon);
            current_loc.setAltitude(alt);
            current_loc.setAccuracy(5);
            current_loc.setSpeed(current_wheel_speed);
            current_loc.setTime(get_current_time_millis());
            return;
        }
        // with course: interpolate between the neighbouring course points
        int prev_i = course.find_next_point_by_dist(dist, course_dist_i);
        if( prev_i < course.size() - 1 ) {
            double d = dist - course.getDistance(prev_i);
            double dist_prev2next = course.getDistance(prev_i + 1) - course.getDistance(prev_i);
            Location prev_loc = course.getLocation(prev_i);
            double lon_prev = prev_loc.getLongitude();
            double lat_prev = prev_loc.getLatitude();
            double alt_prev = prev_loc.getAltitude();
            Location next_loc = course.getLocation(prev_i + 1);
            double next_lon = next_loc.getLongitude();
            double next_lat = next_loc.getLatitude();
            double next_alt = next_loc.getAltitude();
            current_loc = new Location("stracks");
            current_loc.setLongitude(lon_prev + (next_lon - lon_prev) * d / dist_prev2next);
            current_loc.setLatitude(lat_prev + (next_lat - lat_prev) * d / dist_prev2next);
            current_loc.setAltitude(alt_prev + (next_alt - alt_prev) * d / dist_prev2next);
            current_loc.setAccuracy(5);
            current_loc.setSpeed(current_wheel_speed);
            current_loc.setTime(get_current_time_millis());
        }
        course_current_p = prev_i;
        course_current_loc = current_loc;
        course_on_track = true;
        course_current_dst = 0;
    }

    
    void update_temperature(float temp) {
        temp_last_update_time = get_current_time_millis();
        current_temperature = temp;
    }
    
    
    /**
     * Counts the lines of a file, 0 on a read error.
     */
    int count_lines(File log_file) {
        try {
            FileReader fr = new FileReader(log_file);
            BufferedReader br = new BufferedReader(fr);
            int n = 0;
            while( br.readLine() != null ) n++;
            return n;
        } catch(IOException ioe) {}
        return 0;
    }    
    
    
    /**
     * Rebuilds the track state from current_track.gps after a service restart: GpsReader replays
     * the file and calls the handlers below per line kind, which redo the distance, break and
     * ascent sums of update_location from file values. Afterwards lap, announcement and
     * ascent-limit counters move past the restored totals so nothing is announced again.
     */
    void reload_gps() {
        log_title("reload_gps: " + current_gps_file.getPath());
        track_name_long = "";
        track_name = "";
        num_points = 0;
        total_dist = 0;
        gps_count = 0;
        current_break = 0;
        total_break = 0;
        last_loc = null;
        last_dist = 0;
        totalAsc.reset();
        
        GpsReader reader = new GpsReader(current_gps_file) {
            public void writeLog(String str) {
                log(str);
            }
            
            public void handle_track_begin(String name, int num_lines, int gps_mode) {
                // gps_mode 0 switches to indoor mode and stops GPS updates.
                if( gps_mode == 0 ) {
                    gps_enabled = false;
                    locationManager.removeUpdates(locationListener);
                    update_gps_status(false, "gps:disable");
                    indoor_mode = true;
                }
                // stop_time 0 means no pause is open.
                stop_time = 0;
            }
            
            public void handle_start(long t) {
                // A pause between stop and start lines goes into total_break, and not again into the next dt.
                if( stop_time != 0 ) total_break += t - stop_time;
                if( stop_time != 0 && last_loc != null ) last_loc.setTime(last_loc.getTime() + t - stop_time);
            }

            public void handle_stop(long t) {
                stop_time = t;
            }
            
            public void handle_lap() {
            
            }  
            
            public void handle_track_end() {
            
            }
            
            public void handle_track_point(int index, 
                                           Location loc, 
                                           double gps_alt, double srtm3_alt, double baro_alt, 
                                           float dst, float spd, float prs, int hrate, int power,
                                           float cadence, float temp) {
                gps_count++;
                long t        = loc.getTime();
                double alt    = loc.getAltitude();
                float acc     = loc.getAccuracy();

                // Lines with negative accuracy are skipped; gps_count counts them, num_points does
                // not.
                if( acc < 0 ) return;                                    
                
                num_points++;
                current_time = t;
                baro_pressure = prs;
                if( last_loc == null ) {
                    last_loc = loc;
                } else {
                    long dt = t - last_loc.getTime();
                    // Movement uses the recorded cumulative distance rather than the distance
                    // between positions, against the same threshold as update_location.
                    double dd = dst - last_dist;
                    float dmin = acc < point_mindist ? point_mindist : acc;
                    if( dd < dmin ) {
                        current_break = dt;
                    } else {
                        total_dist += dd;
                        totalAsc.update(0, alt, total_dist, acc);
                        totalAsc.update(1, srtm3_alt, total_dist, acc);
                        if( barometer != null ) 
                            totalAsc.update(2, baro_alt, total_dist, acc);
                                
                        if( current_break >= break_limit ) {
                            total_break += dt;
                        }
                        current_break = 0;
                        last_loc = loc;
                        last_dist = dst;
                    }
                }      
                // num_points has already been incremented, so the vectors must hold num_points
                // entries before index num_points - 1 is written.
                if( num_points > elevation_vector.length ) {
                    resize_vectors();
                }
                elevation_vector[num_points - 1] = (float) baro_alt;
                distance_vector[num_points - 1] = total_dist;
            }
        };
        
        // The name comes from the file's first line, as track_begin wrote it.
        track_name_long = reader.readTrackName();
        log("name = " + track_name_long);
        track_name = track_name_long;      
        if( track_name.length() > 16 ) {
            track_name = track_name.substring(0, 16);
        }
        SimpleDateFormat sdf;
        // A 16-character name is parsed as yyyy-MM-dd-HH-mm, any other as yyyy-MM-dd-HH-mm-ss;
        // when parsing fails track_begin_time keeps its previous value.
        if( track_name_long.length() == 16 ) {
            sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm");            
        } else { 
            sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss"); 
        }
        Date d = null;
        try {
            d = sdf.parse(track_name_long);
        } catch (Exception e) {
            log("reload_gps: " + e.toString());
        }
        if( d != null ) {
            track_begin_time = d.getTime();
        }
        log("begin_time = " + sdf.format(track_begin_time));
        current_time = track_begin_time;
        log("Start GpsReader");
        // read() drives the handlers above in file order.
        reader.read();
        
        // Mode 1 rebuilds lap times from the start in whole intervals, mode 2 lap distances in
        // whole distances; lap_num grows by one per step.
        if( lap_auto_mode == 1 ) {
            long interval = 60000 * lap_auto_time;
            lap_time = track_begin_time;
            while( current_time > lap_time + interval ) {
                lap_time += interval;
                lap_num++;
            }
        }
        if( lap_auto_mode == 2 ) {
            int distance = 1000 * lap_auto_dist;
            while( total_dist > lap_dist + distance ) {
                lap_dist += distance;
                lap_num++;
            }
        }
        double total_ascent = totalAscent();
        // Each limit moves to the first step above the restored total, e.g. 25 km with interval 10
        // gives 30, so only later steps are announced.
        total_distance_notify_limit = 0;
        while( total_dist >= total_distance_notify_limit * 1000 ) {
            total_distance_notify_limit += total_distance_notify_interval;
        }
        total_ascent_notify_limit = 0;
        while( total_ascent >= total_ascent_notify_limit ) {
            total_ascent_notify_limit += total_ascent_notify_interval;
        }        
        total_ascent_limit_index = 0;
        // The index skips every limit already passed; the fourth entry of 100000 stops the loop.
        while( total_ascent >= total_ascent_limit[total_ascent_limit_index] ) {
            total_ascent_limit_index++;
        }
        // Elapsed time with breaks included, for the log only.
        long t = current_time - track_begin_time;
        log("gps_count  = " + gps_count);
        log("num_points = " + num_points);
        log("track_begin_time: " + sdf.format(track_begin_time));
        log("current_time: " + sdf.format(current_time));
        log("total_time = " + time_to_hms(t));
        log(format("total_dist = %.2f km", total_dist / 1000));
        log(format("ascent[0] = %.2f m", totalAsc.getAscent(0)));
        log(format("ascent[1] = %.2f m", totalAsc.getAscent(1)));
        log(format("ascent[2] = %.2f m", totalAsc.getAscent(2)));
        log("end of reload_gps");
        log("");
    }    
    
    
    /**
     * Loads the settings from SharedPreferences into the fields under a lock on the service and
     * resets the limits derived from them. Some defaults differ from the field initialisers, e.g.
     * 170 bpm instead of 180 and 100 km instead of 10 km.
     */
    void read_config() {
        log_title("read config");
        log("");
        
        lang = prefs.getString("language", "English");
        if( lang.equals("Deutsch")) {
            string_gnss_available = "GNSS Signal verf\u00fcgbar";
            string_gnss_waiting = "Warten auf GNSS Signal.";
            string_gnss_deactivated = "Standortabfragen sind\ndeaktiviert - bitte einschalten.";
        }
        synchronized(this) {
            String tmp_host = prefs.getString("server_host", null);
            if( tmp_host != null ) server_host = tmp_host;
            log("server_host = " + server_host);
            
            srtm3_url = prefs.getString("srtm3_url", srtm3_url_def);
            log("srtm3_url = " + srtm3_url);
            
            user_name = prefs.getString("user", "");
            log("user_name = " + user_name);
            
            tracking_name = user_name;
            log("tracking_name = " + tracking_name);
            
            live_tracking = prefs.getBoolean("live_tracking", false);
            log("live_tracking = " + live_tracking);
            
            use_srtm3_altitude = prefs.getBoolean("use_srtm3_altitude", true);
            log("use_srtm3_altitude = " + use_srtm3_altitude);
            
            use_barometer_altitude = prefs.getBoolean("use_barometer_altitude", true);
            log("use_barometer_altitude = " + use_barometer_altitude);
            
            lap_auto_mode = prefs.getInt("lap_auto_mode", 0);
            log("lap_auto_mode = " + lap_auto_mode);            
            
            lap_auto_time = prefs.getInt("lap_auto_time", 0);
            log("lap_auto_time = " + lap_auto_time);
            
            lap_auto_dist = prefs.getInt("lap_auto_dist", 0);
            log("lap_auto_dist = " + lap_auto_dist);  
            
            srtm3_calibration_dist = prefs.getFloat("srtm3_calibration_dist", 1);
            log("srtm3_calibration_dist = " + srtm3_calibration_dist);               
            
            accuracy_filter = prefs.getFloat("accuracy_filter", 50);
            log(format("accuracy_filter = %5.2f", accuracy_filter));
            
            ascent_eps = prefs.getFloat("ascent_eps",  5);
            log(format("ascent_eps = %5.2f", ascent_eps));            
            
            point_mindist = prefs.getFloat("point_mindist",  5);
            log("point_mindist  = " + point_mindist);            
            
            // In ms; the default is 10 s.
            break_limit = prefs.getLong("break_limit", 10000); // 10 sec
            log("break_limit = " + break_limit);
            
            user_hrate_limit = prefs.getInt("user_hrate_limit", 170);
            log("user_hrate_limit  = " + user_hrate_limit);
            hrate_limit_low = user_hrate_limit - 10;
            hrate_limit = user_hrate_limit;            
            // The first three ascent limits, defaulting to 1000, 1500 and 2000 m.
            for(int i = 0; i < 3; i++) {
                int val = prefs.getInt("ascent_limit" + i, i * 500 + 1000);
                total_ascent_limit[i] = val;
                log("ascent_limit" + i + "  = " + val);
            }
            // Announcement limits restart one interval above zero.
            total_distance_notify_interval = prefs.getInt("distance_notify_interval", 100); // 100 km
            log("distance_notify_interval  = " + total_distance_notify_interval);             
            total_distance_notify_limit = total_distance_notify_interval;
            
            total_ascent_notify_interval = prefs.getInt("ascent_notify_interval", 100); // 100 m
            log("ascent_notify_interval  = " + total_ascent_notify_interval);                 
            total_ascent_notify_limit = total_ascent_notify_interval;
            
            bt_hrate_connect_address = prefs.getString("bt_hrate_connect_address","");
            log("bt_hrate_connect_address = " + bt_hrate_connect_address);
            bt_hrate_auto_connect = prefs.getBoolean("bt_hrate_auto_connect", true);
            log("bt_hrate_auto_connect = " + bt_hrate_auto_connect);
            
            bt_power_auto_connect = prefs.getBoolean("bt_power_auto_connect", true);
            log("bt_power_auto_connect = " + bt_power_auto_connect);            
            bt_power_connect_address = prefs.getString("bt_power_connect_address","");
            log("bt_power_connect_address = " + bt_power_connect_address);
            
            bt_cadence_auto_connect = prefs.getBoolean("bt_cadence_auto_connect", true);
            log("bt_cadence_auto_connect = " + bt_cadence_auto_connect);                     
            bt_cadence_connect_address = prefs.getString("bt_cadence_connect_address","");
            log("bt_cadence_connect_address = " + bt_cadence_connect_address);
            
            bt_temperature_auto_connect = prefs.getBoolean("bt_temperature_auto_connect", true);
            log("bt_temperature_auto_connect = " + bt_temperature_auto_connect);            
            bt_temperature_connect_address = prefs.getString("bt_temperature_connect_address","");
            log("bt_temperature_connect_address = " + bt_temperature_connect_address);
            
            bt_fitness_auto_connect = prefs.getBoolean("bt_fitness_auto_connect", true);
            log("bt_fitness_auto_connect = " + bt_fitness_auto_connect);                        
            bt_fitness_connect_address = prefs.getString("bt_fitness_connect_address","");
            log("bt_fitness_connect_address = " + bt_fitness_connect_address);
            
            ant_hrate_connect_name = prefs.getString("ant_hrate_connect_name", "");
            log("ant_hrate_connect_name  = " + ant_hrate_connect_name);
            
            ant_power_connect_name = prefs.getString("ant_power_connect_name", "");
            log("ant_power_connect_name  = " + ant_power_connect_name);        
            
            ant_cadence_connect_name = prefs.getString("ant_cadence_connect_name", "");
            log("ant_cadence_connect_name  = " + ant_cadence_connect_name);
            
            ant_temp_connect_name = prefs.getString("ant_temp_connect_name", "");
            log("ant_temp_connect_name  = " + ant_temp_connect_name);                    
            
            acoustic_signals_volume = prefs.getInt("acoustic_signals_volume", 80);
            // Settings above 100 are capped.
            if( acoustic_signals_volume > 100 ) acoustic_signals_volume = 100;
            log("acoustic_signals_volume = " + acoustic_signals_volume);
            
            // Sixteen sound settings, 'silent' by default. Indices used here: 0 heart-rate sensor
            // connected, 1 power or cadence sensor connected, 3 and 4 GNSS found and lost, 5
            // moving after a break, 6 break begins, 7 lap, 8 heart-rate alarm, 9 distance, 10
            // ascent, 11 to 13 ascent limits, 14 course found, 15 course lost.
            sound_uri = new String[16];
            for(int i = 0; i < sound_uri.length; i++) {
                sound_uri[i] = prefs.getString("sound_uri" + i, "silent");
                log("sound_uri" + i + " = " + sound_uri[i]);
            }
        }
    }

    
    /**
     * Applies one key=value setting from the app; unknown keys are ignored. A line without '=' or
     * with several gives an empty value.
     */
    void update_config_line(String line) {
        String[] aa = line.split("=");
        String key = aa[0];
        String val = "";
        if( aa.length == 2 ) val = aa[1];
        if( key.equals("user") ) {
            user_name = val;
            tracking_name = val;
            return;
        }
        if( key.equals("language") ) {
            lang = val;
            return;
        }        
        if( key.equals("live_tracking") ) {
            live_tracking = val.equals("true");
            return;
        }
        if( key.equals("acoustic_signals_volume") ) {
            acoustic_signals_volume = Integer.parseInt(val);
            if( acoustic_signals_volume > 100 ) acoustic_signals_volume = 100;
            return;
        }

        if( key.equals("server_host") ) {
            server_host = val;
            return;
        }
        if( key.equals("srtm3_url") ) {
            srtm3_url = val;
            return;
        }
        if( key.equals("use_srtm3_altitude") ) {
            use_srtm3_altitude = val.equals("true");
            return;
        }
        if( key.equals("use_barometer_altitude") ) {
            use_barometer_altitude = val.equals("true");
            return;
        }
        if( key.equals("accuracy_filter") ) {
            accuracy_filter = Float.parseFloat(val);
            return;
        }
        // Some values go straight to their users: ascent_eps and point_mindist to totalAsc, the
        // auto-connect flags to the Bluetooth objects. New announcement intervals take effect
        // after the next reached limit.
        if( key.equals("ascent_eps") ) {
            ascent_eps = Float.parseFloat(val);
            totalAsc.setAscentEps(ascent_eps);
            return;
        }
        if( key.equals("srtm3_calibration_dist") ) {
            srtm3_calibration_dist = Float.parseFloat(val);
            return;
        }  
        if( key.equals("point_mindist") ) {
            point_mindist = Float.parseFloat(val);
            totalAsc.setMinDist(point_mindist);
            return;
        }          
        if( key.equals("break_limit") ) {
            break_limit = Long.parseLong(val);
            return;
        }
        if( key.equals("lap_auto_mode") ) {
            lap_auto_mode = Integer.parseInt(val);
            return;
        }
        if( key.equals("lap_auto_time") ) {
            lap_auto_time = Integer.parseInt(val);
            return;
        }
        if( key.equals("lap_auto_dist") ) {
            lap_auto_dist = Integer.parseInt(val);
            return;
        }
        // sound_uriN sets entry N; a non-numeric or out-of-range N only shows a toast.
        if( key.startsWith("sound_uri") ) {
            int ind = -1;
            try {
                String tmp = key.replace("sound_uri", "");
                ind = Integer.parseInt(tmp);
            } catch(NumberFormatException ne) {
                ind = -1;
            }
            if( ind >= 0 && ind < sound_uri.length ) {
                sound_uri[ind] = val;
            } else {
                String msg = "sound: illegal index = " + ind;
                showToast(msg);
            }
            return;
        }
        if( key.equals("user_hrate_limit") ) {
            user_hrate_limit = Integer.parseInt(val);
            hrate_limit_low = user_hrate_limit - 10;
            hrate_limit = user_hrate_limit;            
        }
        // Three space-separated whole numbers for the first three limits.
        if( key.equals("ascent_limits") ) {
            aa = val.split(" ");
            total_ascent_limit[0] = Integer.parseInt(aa[0].trim());
            total_ascent_limit[1] = Integer.parseInt(aa[1].trim());
            total_ascent_limit[2] = Integer.parseInt(aa[2].trim());
            return;
        }
        if( key.equals("ascent_notify_interval") ) {
            total_ascent_notify_interval = Integer.parseInt(val);
            return;
        }
        if( key.equals("distance_notify_interval") ) {
            total_distance_notify_interval = Integer.parseInt(val);
            return;
        }        
        if( key.equals("bt_hrate_auto_connect") ) {
            bt_hrate_auto_connect = val.equals("true");
            bt_hrt.setAutoConnect(bt_hrate_auto_connect);
            return;
        }
        if( key.equals("bt_power_auto_connect") ) {
            bt_power_auto_connect = val.equals("true");
            bt_pwr.setAutoConnect(bt_power_auto_connect);
            return;
        }
        if( key.equals("bt_cadence_auto_connect") ) {
            bt_cadence_auto_connect = val.equals("true");
            bt_cad.setAutoConnect(bt_cadence_auto_connect);
            return;
        }
        if( key.equals("bt_temperature_auto_connect") ) {
            bt_temperature_auto_connect = val.equals("true");
            bt_tmp.setAutoConnect(bt_temperature_auto_connect);
            return;
        }
        if( key.equals("bt_fitness_auto_connect") ) {
            bt_fitness_auto_connect = val.equals("true");
            bt_fit.setAutoConnect(bt_fitness_auto_connect);
            return;
        }
    }
    
    
    /**
     * The app sends settings as one string of key=value pairs separated by ';', applied in order.
     */
    void update_config(String line) {
        String[] aa = line.split(";");
        for(int i = 0; i < aa.length; i++) {
            update_config_line(aa[i]);
        }
        log("");
    }    
    
    
    /**
     * Stops ANT+ scanning, clears the update times so the timeout check pauses, and after 2 s
     * calls startAnt on the main thread, which builds a new Ant object.
     */
    void ant_restart_scanning(String message) {
        ant_restart_count++;
        hrate_last_update_time = 0;
        power_last_update_time = 0;
        cadence_last_update_time = 0;       
        log_title("ANT:Restart " + ant_restart_count + " " + message);
        if( ant != null ) ant.stopScanning("all");
        new MyThread() {
            @Override
            public void run() {
                // The 2 s wait runs on this worker thread, before posting.
                sleep(2000);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startAnt(); 
                    }
                });
            }
        }.start();
    }
        
        
    /**
     * Checks for the ANT+ plugin and radio service packages plus either the adapter service or the
     * USB service with an attached device whose product name contains ANT. Only then builds the
     * Ant object, whose callbacks feed the update_* methods, and scans for all types; otherwise a
     * stopped message with ADAPTER_NOT_DETECTED tells the app.
     */
    void startAnt() {
        PackageManager packageManager = getPackageManager();
        String PLUGINS_PACKAGE = "com.dsi.ant.plugins.antplus";
        String ANT_RADIO_SERVICE_PACKAGE = "com.dsi.ant.service.socket";
        String ANT_ADAPTER_SERVICE_PACKAGE = "com.dsi.ant.server";
        String ANT_USB_SERVICE_PACKAGE = "com.dsi.ant.usbservice";
        boolean ant_plugins = false; // com.dsi.ant.plugins.antplus
        boolean ant_radio  = false;  // com.dsi.ant.service.socket
        boolean ant_hal    = false;  // com.dsi.ant.server
        boolean ant_usb    = false;  // com.dsi.ant.usbservice
        // getPackageInfo throws for a missing package, leaving its flag false.
        try {
            ant_plugins = packageManager.getPackageInfo(PLUGINS_PACKAGE, 0) != null;
        } catch(Exception e) {}
        try {
            ant_radio = packageManager.getPackageInfo(ANT_RADIO_SERVICE_PACKAGE, 0) != null;
        } catch(Exception e) {}
        try {
            ant_hal = packageManager.getPackageInfo(ANT_ADAPTER_SERVICE_PACKAGE, 0) != null;
        } catch(Exception e) {}
        try {
            ant_usb = packageManager.getPackageInfo(ANT_USB_SERVICE_PACKAGE, 0) != null;
        } catch(Exception e) {}
        log("ant_plugins = " + ant_plugins);
        log("ant_radio   = " + ant_radio);
        log("ant_hal     = " + ant_hal);
        log("ant_usb     = " + ant_usb);
        boolean usb_ok = false;
        
        // entweder hal oder usb_ok
        if( ant_plugins && ant_radio && ! ant_hal && ant_usb ) {
            UsbManager usb_manager = (UsbManager) getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usb_manager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            UsbDevice device;
            log("USB Devices: " + deviceList.size());
            while(deviceIterator.hasNext()){
                device = deviceIterator.next();
                log(device.getDeviceName());
                log("Product Name:  " + device.getProductName());
                log("Manufacturer:  " + device.getManufacturerName());
                log("Vendor Id:     " + device.getVendorId());
                log("Product Id:    " + device.getProductId());
                log("");
                if( device.getProductName().indexOf("ANT") != -1 ) {
                    usb_ok = true;
                    break;
                }
            }
        }                
        boolean antAvailable = ant_plugins && ant_radio &&
            (ant_hal || usb_ok);
        if( antAvailable ) {
            ant = new Ant(this) {
                // Channel failures and search timeouts restart scanning; a found device with a
                // saved number is connected; a connection shows a toast and saves the number,
                // playing a sound on the first heart-rate or power connection. Every message not
                // ending in a restart is also broadcast.
                @Override
                public void handleDeviceMessage(String device, int deviceNumber, String msg, String param) {
                    String name = format("%d", deviceNumber);
                    if( msg.equals("stopped") ) {
                        if( param.equals("OTHER_FAILURE") || param.equals("CHANNEL_NOT_AVAILABLE") ) {
                            log_title(format("ANT: %-7s %s", device, param));
                            ant_restart_scanning(param);
                            return;
                        }
                    }
                    if( msg.equals("connect_failed") ) {
                        log_title(format("ANT: %-7s %s", device, msg));
                        if( param.equals("SEARCH_TIMEOUT") ) {
                            ant_restart_scanning(param); 
                            return;
                        }                    
                    }
                    if( msg.equals("device") ) {
                        if( name.equals(ant_hrate_connect_name) ) {
                            ant.connectToHeartRateDevice(name);
                        }
                        if( name.equals(ant_power_connect_name) ) {
                            ant.connectToPowerDevice(name); 
                        }
                        if( name.equals(ant_cadence_connect_name) ) {
                            ant.connectToCadenceDevice(name); 
                        } 
                        if( name.equals(ant_temp_connect_name) ) {
                            ant.connectToTempDevice(name); 
                        }                           
                    }
                    if( msg.equals("connected") ) {
                        if( device.equals("ant_hrate") ) {
                            showToast("ANT+ HR-Sensor: " + name);
                            if( ant_hrate_connect_count == 0 ) play_sound(0);
                            ant_hrate_connect_name = name;
                            ant_hrate_connect_count++;
                        }                       
                        if( device.equals("ant_power") ) {
                            showToast("ANT+ PWR-Sensor: " + name);
                            if( ant_power_connect_count == 0 ) play_sound(1);
                            ant_power_connect_name = name;
                            ant_power_connect_count++;
                        }                       
                        if( device.equals("ant_cadence") ) {
                            showToast("ANT+ CAD-Sensor: " + name);
                            ant_cadence_connect_name = name;
                            ant_cadence_connect_count++;
                        }    
                        if( device.equals("ant_temperature") ) {
                            showToast("ANT+ Temp-Sensor: " + name);
                            ant_temp_connect_name = name;
                            ant_temp_connect_count++;
                        }                         
                    }
                    if( msg.equals("state") ) {
                        if( device.equals("ant_hrate") ) {
                            showToast(format("ANT+ HR %s : %s", name, param));
                        }                       
                        if( device.equals("ant_power") ) {
                            showToast(format("ANT+ PWR %s : %s", name, param));
                        }                       
                        if( device.equals("ant_cadence") ) {
                            showToast(format("ANT+ CAD %s : %s", ant_cadence_connect_name, param));
                        } 
                        if( device.equals("ant_temperature") ) {
                            showToast(format("ANT+ TEMP %s : %s", ant_temp_connect_name, param));
                        }                         
                    }
                    update_device_message(device, name, msg, param);
                }
                
                @Override
                public void handleHeartRateEvent(int isEstimatedTimestamp, long measurementTime, int hr, long computedHeartBeatCounter) {
                    update_hrate(hr, (int)computedHeartBeatCounter);
                }

                // RR values are divided by 1.024 before they reach update_hrate_rr.
                @Override
                public void handleRRIntervalEvent(int isEstimatedTimestamp, long measurementTime, float rr) {
                    update_hrate_rr(rr / 1.024f);
                }
                
                @Override
                public void handlePowerEvent(int isEstimatedTimestamp, long measurementTime, float power) {
                    update_power(power);
                }                
                
                @Override
                public void handlePowerTorqueEvent(int isEstimatedTimestamp, long measurementTime, float torque) {
                    update_torque(torque);
                }
                
                // Wheel data of the power meter drives the simulated position only when no fixed
                // indoor speed is set.
                @Override
                public void handlePowerWheelSpeedEvent(int isEstimatedTimestamp, long measurementTime, float speed) {
                    if( indoor_fixed_speed == 0 ) {
                        update_wheel_distance(current_wheel_dist, speed);
                    }
                }
                
                @Override
                public void handlePowerWheelDistanceEvent(int isEstimatedTimestamp, long measurementTime, float distance) {
                    if( indoor_fixed_speed == 0 ) {
                        update_wheel_distance(distance, current_wheel_speed);
                    }
                }                
                
                @Override
                public void handlePowerCadenceEvent(int isEstimatedTimestamp, long measurementTime, float cadence) {
                    update_cadence(cadence);
                }           
                
                // Cadence
                @Override
                public void handleCadenceEvent(int isEstimatedTimestamp, long measurementTime, float rpm) {
                    update_cadence(rpm);
                }
                
                // Temp
                @Override
                public void handleTempEvent(int isEstimatedTimestamp, long measurementTime, float temperature) {
                    update_temperature(temperature);
                }                

                @Override
                public void writeLog(String msg) {
                }
                
            };
            ant.startScanning("all");
        } else {
            log("ANT+ NOT AVAILABLE.");
            log("");
            update_device_message("ant_hrate", "0", "stopped", "ADAPTER_NOT_DETECTED");
        }
    }
    
    
    /**
     * Restarts ANT+ scanning when heart rate, power or cadence went silent for more than
     * timeout_interval seconds. A type with update time 0 is not checked, and the restart sets all
     * three to 0, so one silent sensor causes one restart until data arrives again.
     */
    void check_ant_timeout(int timeout_interval) {
        if( timeout_interval <= 0 ) return;
        int count = 0;
        long t = timeout_interval * 1000;
        long now = get_current_time_millis();
        if( hrate_last_update_time > 0 && now > hrate_last_update_time + t) {
            count++;
            log_title("ANT+ HR TIMEOUT " + timeout_interval);
        }
        if( power_last_update_time > 0 && now > power_last_update_time + t) {
            count++;
            log_title("ANT+ PWR TIMEOUT " + timeout_interval);
        }        
        if( cadence_last_update_time > 0 && now > cadence_last_update_time + t) {
            count++;
            log_title("ANT+ CAD TIMEOUT " + timeout_interval);
        }        
        if( count > 0 ) {
            ant_restart_scanning("TIMEOUT " + timeout_interval + " sec");
        }        
    }    
    
    
    /**
     * Uses two NMEA sentences: an RMC status of V on five sentences in a row marks GNSS
     * unavailable, any other status marks it available; the GGA geoid separation in field 11
     * replaces geoid_correction when non-zero and changed.
     */
    void handleNmeaMessage(String nmeaMessage, long time) {
        if( nmeaMessage == null || nmeaMessage.equals("") ) return;
        String cmp[] = nmeaMessage.split(",");
        if( cmp.length > 2 && cmp[0].endsWith("RMC") ) {
            if( cmp[2].equals("V") ) {
                gps_signal_lost_count++;
                if( gps_signal_lost_count == 5 ) {
                    update_gps_status(false, "NMEA RMC");
                }
            } else {
                gps_signal_lost_count = 0;
                update_gps_status(true, "NMEA RMC");
            }      
        } 
        else if( cmp.length >= 12 && cmp[0].endsWith("GGA") ) {
            float geoid_diff = 0;
            try {
                geoid_diff = Float.parseFloat(cmp[11]);
            } catch (Exception e) {}
            if( geoid_diff != 0 && geoid_diff != geoid_correction ) {
                log_title("geoid correction: " + geoid_diff);
                geoid_correction = geoid_diff;
            }                              
        }
    }    
    
    
    /**
     * Speaks cond and then desc through a new engine per call, in German or, slower, in English.
     * The first utterance raises the media volume to vol as it starts; the end of the second
     * restores the saved volume and shuts the engine down, and for a null desc 100 ms of silence
     * acts as that second utterance. Failed initialisation, a missing language or an error shut it
     * down too.
     */
    void speak(String cond, String desc, int vol2) {
        final int vol = vol2;
        // A one-element array lets the listener reach the engine created in this very statement.
        final TextToSpeech[] engine = new TextToSpeech[1];
        tts = engine[0] = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) {
                    log("TextToSpeech: Initialization failed.");
                    if( engine[0] != null ) engine[0].shutdown();
                    return;
                }
                Locale locale;
                if( lang.equals("Deutsch") ) {
                    locale = Locale.GERMAN;
                } else {
                    locale = Locale.ENGLISH;
                    engine[0].setSpeechRate(0.6f);
                }
                int result = engine[0].setLanguage(locale);
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    log("tts: Language not supported");
                    engine[0].shutdown();
                } else {
                    engine[0].setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                            if( utteranceId.equals("tts_text1_id") ) {
                                am.setStreamVolume(stream_type_media, vol, 0);
                            }
                        }
                        @Override
                        public void onDone(String utteranceId) {
                            if( utteranceId.equals("tts_text2_id") ) {
                                am.setStreamVolume(stream_type_media, stream_volume_media, 0);
                                engine[0].shutdown();
                                if( tts == engine[0] ) tts = null;
                            }                            
                        }
                        @Override
                        public void onError(String utteranceId) {
                            log("TEXTOSPEECH ERROR: id = " + utteranceId);
                            am.setStreamVolume(stream_type_media, stream_volume_media, 0);
                            engine[0].shutdown();
                        }
                        @Override
                        public void onError(String utteranceId, int errorCode) {
                            log("");
                            log("TEXTOSPEECH ERROR: id = " + utteranceId + " code = " + errorCode);
                            log_title("Available Voices");
                            Set<Voice> voice_set = engine[0].getVoices();
                            Iterator<Voice> iv = voice_set.iterator();
                            while( iv.hasNext() ) {
                                Voice v = iv.next();
                                String name = v.getName();
                                log(name);
                            }
                            log("");
                            am.setStreamVolume(stream_type_media, stream_volume_media, 0);
                            engine[0].shutdown();
                        }
                    });
                    
                    if( cond != null ) {
                        final HashMap<String, String> myHashAlarm1 = new HashMap<>();
                        myHashAlarm1.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "tts_text1_id");
                        engine[0].speak(cond, TextToSpeech.QUEUE_ADD, myHashAlarm1);
                        
                        final HashMap<String, String> myHashAlarm2 = new HashMap<>();
                        myHashAlarm2.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "tts_text2_id");
                        // onDone of the second utterance restores the volume
                        if( desc != null ) {
                            engine[0].speak(desc, TextToSpeech.QUEUE_ADD,  myHashAlarm2);
                        } else {
                            engine[0].playSilence(100, TextToSpeech.QUEUE_ADD, myHashAlarm2 );
                        }
                    }
                }
            }
        });
    }
    
    
    /**
     * Loads every .wpt file on the worker thread started by onCreate and takes the one named Home
     * as home_loc; with no files waypoints stays null.
     */
    void read_waypoints() {
        long t1 = System.currentTimeMillis();
        File[] wp_files = wp_folder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.getName().endsWith(".wpt");
                    }
                });
        int n = wp_files == null ? 0 : wp_files.length;
        if( n > 0 ) {
            waypoints = new WayPoint[n];
            for(int i = 0; i < n; i++) {
                WayPoint wp = new WayPoint();
                wp.read(wp_files[i]);
                waypoints[i] = wp;
                
                if( wp.getName().equals("Home") ) {
                    home_loc = wp.getLocation();
                }
            }
        }
        long t2 = System.currentTimeMillis();
        synchronized(this) {
            log("");
            log_title("read_waypoints");
            log(format("%d  Waypoints   %d msec", n, t2 - t1));
        }
    }
    
    
    /**
     * Keeps the nearest waypoint in wp_loc and wp_name if it lies within dmin metres; otherwise
     * wp_loc becomes null and wp_name the text 'null'. Each call counts toward the limit of 10 in
     * update_location, even before the waypoints are loaded.
     */
    void find_waypoint(Location loc, double dmin) {
        wp_find_count++;
        if( waypoints == null ) return;
        long t1 = System.currentTimeMillis();
        double distance_min = Double.MAX_VALUE;
        WayPoint wp_closest = null;
        for(int i = 0; i < waypoints.length; i++) {
            WayPoint wp = waypoints[i];
            Location wp_loc = wp.getLocation();
            double d = loc.distanceTo(wp_loc);
            if( d < distance_min ) {
               distance_min = d;
               wp_closest = wp;
            }
        }
        if( distance_min <= dmin ) {
            wp_loc = wp_closest.getLocation();
            wp_name = wp_closest.getName();
        } else {
            wp_loc = null;
            wp_name = "null";
        }
        long t2 = System.currentTimeMillis();
        synchronized(this) {
            log("");
            log_title("find_waypoint " + wp_find_count);
            log(format("%s  %.2f m  %d msec", wp_name, distance_min, t2 - t1));
        }
    }
    
    
    /**
     * Loads current_course.trk, reversed for modus 'reverse', queries the SRTM3 altitude of its
     * first point, recomputes the course ascent and resets course progress.
     */
    void load_current_course(String modus) {
        course = new Course() {
            @Override
            public void writeLog(String text) {
                log(text);
            }
        };
        course.load(current_crs_file);
        if( modus.equals("reverse") ) {
            course.reverse();
            log("course reversed");
        }
        // get_altitude
        Location loc = course.getLocation(0);
        if( loc != null ) srtm3_matrix.getAltitude(loc);
        log("");
        log("Course " + course.getName());
        log("size = " + course.size());
        log("dist = " + course.getTotalDistance());
        log("asc0 = " + course.getTotalAscent());
        course.recompute_ascent();
        log("asc1 = " + course.getTotalAscent());
        course_current_p = -1;
        course_dist_i = 0;
    }
    
    
    /**
     * Sets up the service in a fixed order: folders and log files, settings, waypoint thread,
     * saved volumes, SRTM3 matrix, wake lock, notification channels and foreground state,
     * barometer, Bluetooth objects, location listeners and start position, receivers, track
     * recovery, the one-second tick, ANT+ and the delayed Bluetooth connections.
     */
    @Override
    public void onCreate() { 
        super.onCreate();        
        Context ctx = getBaseContext();

        // ---------- INIT ALL VALUES -------------
        assets = new Assets(ctx);
        // Checked once; the idle notification shows the result.
        location_permission = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) 
                           == PackageManager.PERMISSION_GRANTED);        
        
        client_version = 0.001f * PackageCompat.getVersionCode(this);
        
        stracks_folder = getFilesDir();
        gps_folder = new File(stracks_folder, "gps");
        log_folder = new File(stracks_folder, "log");
        tmp_folder = new File(stracks_folder, "tmp");
        srtm3_folder = new File(stracks_folder, "srtm3");
        wp_folder = new File(stracks_folder, "WayPoints");
        
        log_file = new File(log_folder, "service_log.txt");   
        bt_log_file = new File(log_folder, "bluetooth_log.txt");
        current_gps_file = new File(gps_folder, "current_track.gps");
        current_crs_file = new File(stracks_folder, "current_course.trk");
        
        boolean gps_file_exist = current_gps_file.exists();
        
        gps_writer = null;
        log_writer = null;
        bt_log_writer = null;
        
        try {
            // Opened without append, so each service start begins new logs; on failure the writers
            // stay null and service lines reach logcat only.
            log_writer = new FileWriter(log_file);
            bt_log_writer = new FileWriter(bt_log_file);
        } catch (IOException err) {
            showToast(err.toString());
        }
        
        log("");
        log(format("sTracks-%.3f DataService ", client_version));

        String text = current_date_and_time();
        if( gps_file_exist ) {
            text += "  restart";
        } else {
            text += "  start";      
        }
        log("--------------------------------");
        log("");
        log(text);
        log("");

        prefs = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
        read_config();
        
        // totalAsc takes the settings just read.
        totalAsc.setAscentEps(ascent_eps);
        totalAsc.setMinDist(point_mindist);
        
        // Waypoints load on a worker thread; onCreate joins it only when it needs home_loc as
        // start position.
        final MyThread wp_thread = new MyThread() {
            @Override
            public void run() {
                // speichert Waypoint-Namen in Memory
                read_waypoints();
            }
        };
        wp_thread.start();
        
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        stream_type_notify = AudioManager.STREAM_NOTIFICATION;
        // These saved volumes are what sounds and speech restore afterwards.
        stream_volume_notify = am.getStreamVolume(stream_type_notify);
        stream_type_media = AudioManager.STREAM_MUSIC;
        stream_volume_media = am.getStreamVolume(stream_type_media);
        
        String myUrl = srtm3_url;
        if( srtm3_url.startsWith("xs:")) myUrl += "/data/SRTM3/all";
        log_title("SRTM3 Matrix");
        log("url = " + myUrl);
        srtm3_matrix = new srtm3Matrix(srtm3_folder, null, myUrl) {
            @Override
            public void write_log(String text) {
                // This lock is the matrix object, not the service.
                synchronized(this) {
                    log(text);
                }
            }           
        };
        location_buffer = new LocationBuffer();
        
        track_name_long = "";
        track_name = "";
        current_loc = null;
        gps_icon_off = MyBitmap.bitmap_from_image(getBaseContext(), R.drawable.location64_red,   0xFFA00000);
        gps_icon_on =  MyBitmap.bitmap_from_image(getBaseContext(), R.drawable.location64_green, 0xFF00A000);

        PowerManager power_manager = (PowerManager) getSystemService(POWER_SERVICE);
        wake_lock =  power_manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyPowerManagerTag1");
        wake_lock.acquire();

        log("");
        log_title("start notification");
            
        notificationManager = NotificationManagerCompat.from(this);
        // Channels exist from API 26: the status channel is silent with low importance, the popup
        // channel high importance.
        if( Build.VERSION.SDK_INT >= 26 ) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
            
            NotificationChannel notificationChannel2 = new NotificationChannel(CHANNEL2_ID, CHANNEL2_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel2);
        }        
        
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
           .setContentTitle("sTracks");         
        
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        notificationBuilder.setSmallIcon(R.drawable.bike32a);
        notificationBuilder.setOngoing(true);
            
        // The notification gets its content before startForeground posts it.
        notrack_notify();
        
        // mit foreGroundServiceType
        if( Build.VERSION.SDK_INT >= 29 ) {
                // From API 29 the type passed is the one declared in the manifest.
                int type = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST;
                startForeground(NOTIFICATION_ID, notificationBuilder.build(), type );
        } else {
            startForeground(NOTIFICATION_ID, notificationBuilder.build());
        }
        
        // ----------------------------------------------
        // barometer - start always (even after reset)
        // ----------------------------------------------
        log_title("barometer listener");
        SensorManager sensor_manager = (SensorManager) getSystemService(SENSOR_SERVICE);
        barometer = sensor_manager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // Without a pressure sensor no listener is registered and baro_pressure stays 0.
        if( barometer != null ) {
            sensor_manager.registerListener(new MySensorEventListener(), barometer, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // BT-Devices
        bt_any = new Bluetooth(this, "any") {
            @Override
            public void writeLog(String text) {
                bt_log(text);
            }
            
            public void handle_error(String message) {
                showToast(message);
                disconnect();
            }
            
            public void update_device(String device, String address, String state, String data) {
                bt_log("");
                bt_log("update_device");
                bt_log("name = " + device);
                bt_log("addr = " + address);
                bt_log("stat = " + state);
                bt_log("data = " + data);
                bt_any.disconnect(); // ** wird unterbrochen
                update_device_message("bt_log", bt_log_file.getPath(), "", "");
            }
        };
        // The probe object never reconnects by itself.
        bt_any.setAutoConnect(false);
        bt_any.registerReceiver();
        
        bt_hrt = new Bluetooth(this, "hrt") {
            @Override
            public void writeLog(String text) {
                log(text);
            }
            
            public void handle_error(String message) {
                update_device_message("bt_hrate", getDeviceName(), "error", message);
                disconnect();
            }
            
            public void update_device(String device, String address, String state, String data) {
                update_bt_device_message(this, "bt_hrate", device, state, address, data, 0);
            }
            
            // Heart-rate data arrives as fields: 'hrt' with the rate and an optional RR time, or
            // 'bat' with a battery level; null means no data and sets the rate to 0.
            public void update_data(String[] aa) {
                if( aa == null ) {
                    update_hrate(0, 0);
                    return;
                }
                if( aa[0].equals("bat") ) {
                    String device = getDeviceName();
                    update_device_message("bt_hrate", device, "battery", aa[1]);
                    return;
                }
                if( ! aa[0].equals("hrt") ) return;
                int hrate = Integer.parseInt(aa[1]);
                update_hrate(hrate, 0);
                int rr_time = 0;
                try {
                    rr_time = Integer.parseInt(aa[2]);
                } catch (Exception e) {}
                if( rr_time != 0 ) {
                    update_hrate_rr(rr_time);
                }
            }
        };
        bt_hrt.setAutoConnect(bt_hrate_auto_connect);
        bt_hrt.registerReceiver();
        
        bt_pwr = new Bluetooth(this, "pwr") {
            @Override
            public void writeLog(String text) {
                log(text);
            }            
            
            public void handle_error(String message) {
                String device = getDeviceName();
                if( message.equals("Calibration") ) {
                    update_device_message("bt_power", device, "calibration", "not available");
                    return;
                }
                showToast(message);
                disconnect();
            }
            
            // A new power-meter state resets the revolution and torque zero points.
            public void update_device(String device, String address, String state, String data) {
                update_bt_device_message(this, "bt_power", device, state, address, data, 1);
                start_crank_revolutions = -1;
                start_wheel_revolutions = -1;
                last_accumulated_torque = -1;
            }
            
            // 'pwr' readings carry power at index 1, accumulated torque at 3, wheel revolutions
            // and their event time at 4 and 5, crank revolutions and their event time at 6 and 7;
            // -1 marks a missing part.
            public void update_data(String[] aa) {
                String device = getDeviceName();
                if( aa == null ) {
                    // no data: the running means of power and of the crank cadence go to 0
                    for( int i = 0; i < power_values.length; i++ ) update_power(0);
                    for( int i = 0; i < cadence_values.length; i++ ) update_cadence(0);
                    return;
                }
                if( aa[0].equals("bat") ) {
                    update_device_message("bt_power", device, "battery", aa[1]);
                    return;
                }
                if( aa[0].equals("cal") ) {
                    String cal_msg = aa[1];
                    update_device_message("bt_power", device, "calibration", cal_msg);
                    return;
                }
                if( ! aa[0].equals("pwr") ) return;
                int power = Integer.parseInt(aa[1]);
                int aot = Integer.parseInt(aa[2]);
                int accumulated_torque = Integer.parseInt(aa[3]);
                long wheel_revolutions = Long.parseLong(aa[4]);
                int last_wheel_event_time = Integer.parseInt(aa[5]);
                int crank_revolutions = Integer.parseInt(aa[6]);
                int last_crank_revolutions_time = Integer.parseInt(aa[7]);   
                update_power(power);
                
                // Torque difference since the last reading, with a counter wrap undone by adding
                // 2048: last 2040 and now 10 give 18.
                if( accumulated_torque != -1) {
                    if( last_accumulated_torque == -1) {
                        last_accumulated_torque = accumulated_torque;
                    }
                    int delta = accumulated_torque - last_accumulated_torque;
                    if( delta < 0 ) delta += 2048;
                    last_accumulated_torque = accumulated_torque;
                    update_torque(delta);
                }
                // Cadence is new crank revolutions over the time between their events, wraps
                // undone by 65536 revolutions and 64000 ms: 2 revolutions in 1500 ms give 60 * 2 /
                // 1.5 = 80. No new revolutions and no time passed sets 0; no new revolutions with
                // time passed changes nothing.
                if( crank_revolutions != -1 ) {
                    if( start_crank_revolutions == -1 ) {
                        log("CRANK REVOLUTIONS: " + crank_revolutions);
                        start_crank_revolutions = crank_revolutions;
                    }
                    int trevs = ( crank_revolutions - start_crank_revolutions);
                    if( trevs < 0 ) trevs += 65536;               
                    int nrevs = trevs - current_crank_revolutions;
                    int ntmsec = last_crank_revolutions_time - current_crank_revolution_t;
                    if( ntmsec < 0 ) ntmsec += 64000;
                    current_crank_revolutions = trevs;
                    current_crank_revolution_t = last_crank_revolutions_time;
                    if( nrevs == 0 ) {
                        if( ntmsec == 0 ) update_cadence(0);
                    } else if( ntmsec > 0 ) {
                        float cadence = 60 * nrevs / (0.001f * ntmsec);
                        update_cadence(cadence);
                    }                        
                }
                // Distance is the revolutions since the first reading times 2.11, speed the new
                // revolutions times 2.11 over the event time difference in seconds, wraps undone
                // by 2^32 revolutions and 32000 units: 3 revolutions in 1000 units give 6.33.
                if( wheel_revolutions != -1 ) {                
                    if( start_wheel_revolutions == -1 ) {
                        log("WHEEL REVOLUTIONS: " + wheel_revolutions);
                        start_wheel_revolutions = wheel_revolutions;                        
                    }
                    long trevs = wheel_revolutions - start_wheel_revolutions;
                    if( trevs < 0 ) trevs += 4294967296L;
                    long nrevs = trevs - current_wheel_revolutions;
                    int ntime = last_wheel_event_time - current_wheel_revolution_t;
                    if( ntime < 0 ) ntime += 32000;
                    current_wheel_revolutions = trevs;
                    current_wheel_revolution_t = last_wheel_event_time;
                    float dist = current_wheel_revolutions * 2.11f;
                    float spd = 0;
                    if( nrevs > 0 && ntime > 0 ) {
                        spd = nrevs * 2.11f / (0.001f * ntime);
                    }                    
                    if( indoor_fixed_speed == 0 ) {
                        update_wheel_distance(dist, spd);
                    }
                }
            }
        };
        bt_pwr.setAutoConnect(bt_power_auto_connect);
        bt_pwr.registerReceiver();        
        
        bt_cad = new Bluetooth(this, "cad") {
            @Override
            public void writeLog(String text) {
                log(text);
            }            
            
            public void handle_error(String message) {
                showToast(message);
                disconnect();
            }
            
            public void update_device(String device, String address, String state, String data) {
                update_bt_device_message(this, "bt_cadence", device, state, address, data, 1);
            }
            
            // Shares the crank fields with the power meter but uses the raw counter without a zero
            // point; 'cad' readings carry the revolution count at index 3 and its event time at
            // index 4.
            public void update_data(String[] aa) {
                if( aa == null ) {
                    update_cadence(0);
                    return;
                }
                if( aa[0].equals("bat") ) {
                    String device = getDeviceName();
                    update_device_message("bt_cadence", device, "battery", aa[1]);
                    return;
                }
                if( ! aa[0].equals("cad") ) return;
                int last_crank_revolutions_time = Integer.parseInt(aa[4]);
                int crank_revolutions = Integer.parseInt(aa[3]);
                int nrevs = crank_revolutions - current_crank_revolutions;
                int ntmsec = last_crank_revolutions_time - current_crank_revolution_t;
                if( ntmsec < 0 ) ntmsec += 64000;
                current_crank_revolutions = crank_revolutions;
                current_crank_revolution_t = last_crank_revolutions_time;
                // Unlike the power meter, no new revolutions set cadence 0 at once.
                if( nrevs == 0 ) {
                    update_cadence(0);
                } else if( ntmsec > 0 ) {
                    float cadence = 60 * nrevs / (0.001f * ntmsec);
                    update_cadence(cadence);
                }                
            }
        };        
        bt_cad.setAutoConnect(bt_cadence_auto_connect);
        bt_cad.registerReceiver();
        
        bt_tmp = new Bluetooth(this, "tmp") {
            @Override
            public void writeLog(String text) {
                log(text);
            }            
            
            public void handle_error(String message) {
                showToast(message);
                disconnect();
            }
            
            public void update_device(String device, String address, String state, String data) {
                update_bt_device_message(this, "bt_temperature", device, state, address, data, -1);
            }
            
            public void update_data(String[] aa) {
                if( aa == null ) {
                    update_temperature(0);
                    return;
                }
                if( aa[0].equals("bat") ) {
                    String device = getDeviceName();
                    update_device_message("bt_temperature", device, "battery", aa[1]);
                    return;
                }
                if( ! aa[0].equals("tmp") ) return;
                // The value comes in hundredths, e.g. 2150 gives 21.5.
                int temperature = Integer.parseInt(aa[1]);
                float temp = 0.01f * temperature;
                update_temperature(temp);
            }
        };        
        bt_tmp.setAutoConnect(bt_temperature_auto_connect);
        bt_tmp.registerReceiver();        
        
        bt_fit = new Bluetooth(this, "fit") {
            @Override
            public void writeLog(String text) {
                log(text);
            }            
            
            public void handle_error(String message) {
                showToast(message);
                disconnect();
            }
            
            public void update_device(String device, String address, String state, String data) {
                update_bt_device_message(this, "bt_fitness", device, state, address, data, -1);
            }
            
            public void update_data(String[] aa) {
                if( aa == null ) return;
                if( aa[0].equals("bat") ) {
                    String device = getDeviceName();
                    update_device_message("bt_fitness", device, "battery", aa[1]);
                    return;
                }
                for(int i = 0; i < aa.length; i++) {
                }
            }
        };        
        bt_fit.setAutoConnect(true);
        bt_fit.registerReceiver();                         
        
        // --------------------------------------
        // *** LOCATION-SERVICE
        // --------------------------------------
        log("");
        log_title("Location Manager");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Any GPS test provider is removed unless GpsService is running; errors are ignored.
        if( ! isServiceRunning(GpsService.class.getName()) ) {
            try {
                locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
            } catch(Exception e) {}
        }
        
        boolean gps_provider_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        log_title("PROVIDER: enabled=" + gps_provider_enabled);
        // With GNSS off, a toast asks to enable it and the location settings open after 2 s.
        if( ! gps_provider_enabled) {
            showToast(string_gnss_deactivated);
            final Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity( intent );
                }
            }, 2000);
        }
        
        log_title("Add NMEA Listener");
        boolean success;
        // From API 24 the platform NMEA listener is used, below it the reflective call.
        if( Build.VERSION.SDK_INT >= 24 ) {
            nmea_msg_listener = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String message, long timestamp) {
                    handleNmeaMessage(message, timestamp);
                }
                
            };
            success = locationManager.addNmeaListener(nmea_msg_listener);
        } 
        else {
            nmea_listener = new GpsStatus.NmeaListener() { 
                @Override
                public void onNmeaReceived(long timestamp, String nmeaMessage) {
                    handleNmeaMessage(nmeaMessage, timestamp);
                }
            };
            success = addNmeaListenerReflection(nmea_listener);
        }
        if( ! success ) log("Adding NMEA-Listener failed");        
        
        gps_available = false;
        log_title("Location Listener");
        locationListener = new MyLocationListener();

        // Requests GPS updates every second; failures, e.g. without permission, are logged and
        // leave no updates.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
                locationMinTime, locationMinDist, locationListener);
        } catch (Exception e) {
            log("requestLocationUpdates: " + e.toString());
        }
        
        log("");
        log("Last Known Locations");
        // The last GPS position gets the geoid correction like live positions.
        Location loc_gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if( loc_gps != null )  {
            double alt = loc_gps.getAltitude();
            loc_gps.setAltitude(alt - geoid_correction);                                
            SimpleDateFormat f = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
            Date d = new Date(loc_gps.getTime());
            String t = f.format(d);
            log("GPS " + t);                
            log(format("%.6f / %.6f / %3.0f acc: %.0f", loc_gps.getLatitude(), 
                loc_gps.getLongitude(), loc_gps.getAltitude(), loc_gps.getAccuracy()));
            log("");
        }
        Location loc_net = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER ); 
        if( loc_net != null ) {
            SimpleDateFormat f = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
            Date d = new Date(loc_net.getTime());
            String t = f.format(d);
            log("NET " + t);                
            log(format( "%.6f / %.6f / %3.0f acc: %.0f", loc_net.getLatitude(), 
                loc_net.getLongitude(), loc_net.getAltitude(), loc_net.getAccuracy()));
            log("");
        }
        long net_time = loc_net == null ? 0 : loc_net.getTime();
        long gps_time = loc_gps == null ? 0 : loc_gps.getTime();
        // The newer of the GPS and network positions becomes the start position; without both,
        // onCreate waits for the waypoint thread and uses Home, else an empty Location at 0/0.
        if( net_time > gps_time ) {
            last_known_loc = loc_net;
        } else {
            last_known_loc = loc_gps;
        }
        if( last_known_loc == null ) {
            try {
                wp_thread.join();
            } catch (InterruptedException e) {}
            if( home_loc != null ) {
                last_known_loc = home_loc;
            } else {
                last_known_loc = new Location(LocationManager.GPS_PROVIDER);
            }
        }
        // current_loc starts as this very object, which update_location recognises by identity.
        current_loc = last_known_loc;
        if( use_srtm3_altitude && last_known_loc != null ) {
            srtm3_matrix.getAltitude(last_known_loc);
        }
        
        // ----------------------------------------------------
        // *** BROADCAST RECEIVER: Battery, Network-Connection        
        // ----------------------------------------------------
        battery_receiver = new BroadcastReceiver() {
            // Battery level as a fraction of scale; missing extras give -1.
            public void onReceive(Context context, Intent intent) {
                float level = intent.getIntExtra("level", -1);
                float scale = intent.getIntExtra("scale", -1);
                if(level >= 0 && scale > 0 ) {
                    battery_level = level / scale;
                } else {
                    battery_level = -1;
                }
            }
        };        
        registerReceiver(battery_receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); 
        
        connectivity_receiver = new BroadcastReceiver() {
            // Reads Wi-Fi and cellular state of the active network, through NetworkCapabilities
            // from API 29 and NetworkInfo before; only changes are broadcast.
            public void onReceive(Context context, Intent intent) {
                boolean wifi = false;
                boolean mobile = false;
                
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                
                if( Build.VERSION.SDK_INT >= 29) {
                    Network network = cm.getActiveNetwork();
                    if( network != null ) {
                        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                        if( capabilities != null ) {
                            wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                            mobile = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                        }
                    }
                } else {
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if( ni != null ) {
                        wifi = ni.getType() == ConnectivityManager.TYPE_WIFI;
                        mobile = ni.getType() == ConnectivityManager.TYPE_MOBILE;
                    }
                }
                if( wifi != wifi_connected ) {
                    String state = wifi ? "available" : "unavailable";
                    wifi_connected = wifi;
                    update_device_message("network", "", state, "wifi");
                }
                if( mobile != mobile_connected ) {
                    String state = mobile ? "available" : "unavailable";
                    mobile_connected = mobile;
                    update_device_message("network", "", state, "mobile");
                }
                network_connected = wifi_connected || mobile_connected ? true : false;
            }
        };
        registerReceiver(connectivity_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));        
    
        // Recovery after the service was killed with a begun track: state is rebuilt from the
        // file, the writer reopened in append mode and the server told.
        if( gps_file_exist ) {
            log_title("Service Restart");
            reload_gps();
            track_resume();
            send_tracking_cmd("service_restart " + current_date_and_time());
        }
        // ** start countdown to get current location  
        cdt = new CountDownTimer(100000000, 1000) {
            public void onTick(long millisUntilFinished) {                    
                // every second
                update_location();
                update_notification();
                check_ant_timeout(ant_restart_timeout);
            }
            public void onFinish() {
            }
        }.start();
        update_provider();
        
        
        // Created before ANT+ and Bluetooth connect, as their RR callbacks use it.
        rr_vector = new RRVector(500, 2000, 5);
        
        log("");
        log_title("Start ANT+ Scanning.");
        startAnt();

        // Bluetooth sensors with saved addresses are connected from a worker thread one second
        // later.
        new MyThread() {
            @Override 
            public void run() {
                sleep(1000);
                log_title("Connect BT devices.");
                if( ! bt_hrate_connect_address.equals("") ) {
                    bt_hrt.connect(bt_hrate_connect_address);
                }
                if( ! bt_power_connect_address.equals("") ) {
                    bt_pwr.connect(bt_power_connect_address);
                }
                if( ! bt_cadence_connect_address.equals("") ) {
                    bt_cad.connect(bt_cadence_connect_address);
                }
                if( ! bt_temperature_connect_address.equals("") ) {
                    bt_tmp.connect(bt_temperature_connect_address);
                }                
                if( ! bt_fitness_connect_address.equals("") ) {
                    bt_fit.connect(bt_fitness_connect_address);
                }
            }
        }.start();    
        
        // A missing gps folder is reported as a popup notification.
        if( ! gps_folder.exists() ) {
            notifyPopup("sTracks Error", "App-Folder not existing.");
        }
                    

        log_title("onCreate finished");
        
    }
    
    
    /**
     * Runs one app command taken from the extras cmd, param1 and param2, missing ones counting as
     * empty, then refreshes the notification. START_STICKY asks the system to restart the service
     * after it is killed; such a restart may deliver a null intent, which gives an empty command.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        super.onStartCommand(intent, 1, startId);
        String cmd = "";
        String param1 = "";
        String param2 = "";
        if( intent != null ) {
            if( intent.hasExtra("cmd") )    cmd =    intent.getStringExtra("cmd");
            if( intent.hasExtra("param1") ) param1 = intent.getStringExtra("param1");
            if( intent.hasExtra("param2") ) param2 = intent.getStringExtra("param2");
        }
        if( cmd.equals("update_config")) {
            log_title("cmd: " + cmd);
        } else {
            log_title("cmd: " + cmd + " " + param1 + " " + param2);
        }
        
        if( cmd.equals("crash") ) {
             play_sound(null); // runtime exception
        }
        else if( cmd.equals("load_current_course") ) {
             load_current_course(param1);
        }
        else if( cmd.equals("update_config")) {
             update_config(param1);
        }           
        else if( cmd.equals("login") ) {
             user_name = param1;
             tracking_name = param1; 
        } 
        else if( cmd.equals("logout") ) {
             user_name = "";
             tracking_name = "";              
        }         
        else if( cmd.equals("gps") ) {
             // 'enable' leaves indoor mode and requests location updates again, since reload_gps
             // may have removed them.
             if( param1.equals("enable") ) {
                gps_enabled = true;
                gps_available = false;
                indoor_mode = false;
                indoor_fixed_speed = 0;
                current_wheel_speed = 0;
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationMinTime, locationMinDist, locationListener);                    
             }
             if( param1.equals("disable") ) {
                gps_enabled = false;
                if( ant != null ) ant.resetWheelDistance();
                update_gps_status(false, "cmd");
             }
        }
        else if( cmd.equals("baro_calibrate") ) {
            // The altitude typed by the user is calibrated without a location.
            float alt = Float.parseFloat(param1);
            baro_calibrate("User", alt, null, 0, 0);
            if( calibration_loc == null ) calibration_loc = current_loc;   // calibrated: the SRTM3/GPS fallbacks stop
        }
        else if( cmd.equals("sound") ) {
                // Test sound: the current sound stops, an empty param1 plays the default sound,
                // and param2 overrides the volume for this call only.
                stop_sound();
                String sound_uri = "default";
                if( param1.equals("") ) {
                    param1 = "default";
                } else {
                    sound_uri = param1;
                }
                int current_volume = acoustic_signals_volume;
                if( ! param2.equals("") ) {
                    acoustic_signals_volume = Integer.parseInt(param2);
                }
                play_sound(sound_uri);
                acoustic_signals_volume = current_volume;
        }      

        else if( cmd.equals("speak") ) {
                // Speaks param1 and then param2.
                play_sound("tts:" + param1 + ":" + param2);
        }

        // **********************************
        // ** connectDevice (name, address)
        // **********************************        
        else if( cmd.equals("bt_connect") ) {
                if( param1.equals("any") || param1.equals("all") ) bt_any.connect(param2);
                if( param1.equals("hrt") ) bt_hrt.connect(param2);
                if( param1.equals("pwr") ) bt_pwr.connect(param2);
                if( param1.equals("cad") ) bt_cad.connect(param2);
                if( param1.equals("tmp") ) bt_tmp.connect(param2);
                if( param1.equals("fit") ) bt_fit.connect(param2);
        }
        else if( cmd.equals("bt_status") ) {
                if( param1.equals("any") ) bt_any.status(param2);
                if( param1.equals("hrt") ) bt_hrt.status(param2);
                if( param1.equals("pwr") ) bt_pwr.status(param2);
                if( param1.equals("cad") ) bt_cad.status(param2);
                if( param1.equals("tmp") ) bt_tmp.status(param2);
                if( param1.equals("fit") ) bt_fit.status(param2);
        } 
        
        // **********************************
        // ** writeData (data) 
        // **********************************        
        if( cmd.equals("bt_control") ) {
            // This test starts a second if-chain, checked after the first. param2 is decimal or
            // 0x-prefixed hexadecimal, e.g. 0x1F gives 31.
            int data = 0;
            if( param2.startsWith("0x") ) {
                data = Integer.parseInt(param2.substring(2), 16);
            } else {
                data = Integer.parseInt(param2);
            }
            if( param1.equals("hrt") ) bt_hrt.writeControl(data);
            if( param1.equals("pwr") ) bt_pwr.writeControl(data);
            if( param1.equals("cad") ) bt_cad.writeControl(data);
            if( param1.equals("tmp") ) bt_tmp.writeControl(data);
            if( param1.equals("fit") ) bt_fit.writeControl(data);            
        }
        
        // **********************************
        // ** disconnect 
        // **********************************
        else if( cmd.equals("bt_disconnect") ) {
                if( param1.equals("any") || param1.equals("all") ) bt_any.disconnect();
                if( param1.equals("hrt") || param1.equals("all") ) bt_hrt.disconnect();
                if( param1.equals("pwr") || param1.equals("all") ) bt_pwr.disconnect();
                if( param1.equals("cad") || param1.equals("all") ) bt_cad.disconnect();
                if( param1.equals("tmp") || param1.equals("all") ) bt_tmp.disconnect();
                if( param1.equals("fit") || param1.equals("all") ) bt_fit.disconnect();
        }         
        
        else if( ant == null && cmd.startsWith("ant_") && ! cmd.equals("ant_reset_hrv") && ! cmd.equals("ant_restart") ) {
            // ANT+ commands are ignored without an Ant object, except reset_hrv and restart, which
            // do not need one.
            log("ANT+ NOT AVAILABLE.");
        }
        else if( cmd.equals("ant_update") ) {
            ant.updateStatus();
        }
        
        else if( cmd.equals("ant_reset_hrv") ) {
            // Sets the HRV window in seconds, 120 if param1 is not a number, and clears the shown
            // values.
            int interval = 120;
            try {
                interval = Integer.parseInt(param1);
            } catch(NumberFormatException e) {}
            hrv_recording_interval = interval;
            current_hrate = 0;
            current_hrv_total_time = -1;
            current_hrv_artefacts = -1;
            current_hrv_rr = -1;
            current_hrv_sdnn = -1;
            current_hrv_rmssd = -1;
            current_hrv_pnn50 = -1;
        }

        // **********************************
        // ** startScanning 
        // **********************************        
        else if( cmd.equals("ant_start") ) {
            // Scanning again clears the shown heart values and the update times of the scanned
            // types, pausing their timeout check.
            current_hrate = 0;
            current_hrv_total_time = -1;
            current_hrv_artefacts = -1;
            current_hrv_rr = -1;
            current_hrv_sdnn = -1;
            current_hrv_rmssd = -1;
            current_hrv_pnn50 = -1;
            if( param1.equals("all") ) {
                 ant.startScanning("all");
                 hrate_last_update_time = 0;
                 power_last_update_time = 0;
                 cadence_last_update_time = 0;
            }
            else if( param1.equals("hrate") ) {
                 ant.startScanning("hrate");
                 hrate_last_update_time = 0;
            }
            else if( param1.equals("power") ) {
                 ant.startScanning("power");
                 power_last_update_time = 0;
            }       
            else if( param1.equals("cadence") ) {
                 ant.startScanning("cadence");
                 cadence_last_update_time = 0;
            }                       
        } 
        else if( cmd.equals("ant_stop") ) {
            if( param1.equals("all") ) {
                 ant.stopScanning("all");
            }
            else if( param1.equals("hrate") ) {
                 ant.stopHeartRateScanning();
            }
            else if( param1.equals("power") ) {
                 ant.stopPowerScanning();
            }       
            else if( param1.equals("cadence") ) {
                 ant.stopCadenceScanning();
            }                       
        }     
        else if( cmd.equals("ant_restart") ) {
            // 'disconnect' forgets the saved ANT+ devices, so the restart connects none by itself
            // and the next connections play their sounds again.
            if( param1.equals("disconnect") ) {
                ant_hrate_connect_name = "";
                ant_hrate_connect_count = 0;
                ant_power_connect_name = "";
                ant_power_connect_count = 0;
                ant_cadence_connect_name = "";
                ant_cadence_connect_count = 0;            
                ant_temp_connect_name = "";
                ant_temp_connect_count = 0;
            }
            ant_restart_scanning("user reset");
        }          
        
        
        else if( cmd.equals("ant_connect") ) {
            if( param1.equals("hrate") ) {
                 ant.connectToHeartRateDevice(param2);
            }
            if( param1.equals("power") ) {
                 ant.connectToPowerDevice(param2);
            }   
            if( param1.equals("cadence") ) {
                 ant.connectToCadenceDevice(param2);
            }
            if( param1.equals("temp") ) {
                 ant.connectToTempDevice(param2);
            }            
            
        } 
        else if( cmd.equals("ant_disconnect") ) {
            if( param1.equals("hrate") ) {
                 ant_hrate_connect_name = "";
                 hrate_last_update_time = 0;
                 ant.disconnectHeartRateDevice(param2);
            } 
            else if( param1.equals("power") ) {
                 ant_power_connect_name = "";
                 power_last_update_time = 0;
                 ant.disconnectPowerDevice(param2);
            }   
            else if( param1.equals("cadence") ) {
                 ant_cadence_connect_name = "";
                 cadence_last_update_time = 0;
                 ant.disconnectCadenceDevice(param2);
            }
            else if( param1.equals("temp") ) {
                 ant_temp_connect_name = "";
                 temp_last_update_time = 0;
                 ant.disconnectTempDevice(param2);
            }
            
        } 
        else if( cmd.equals("ant_pwr_calibrate") ) {
            ant.pwrManualCalibration();
        }
        else if( cmd.equals("ant_pwr_auto_zero") ) {
            ant.pwrSetAutoZero(true);
        }
            
        
        else if( cmd.equals("exit") || (cmd.equals("disconnect") && gps_writer == null ) ) {
             // Ends the service after a last summary broadcast and a service_stop message.
             update_provider();
             send_tracking_cmd("service_stop");
             stopSelf();
        }
        else if( cmd.equals("stop_self") ) {
             stopSelf();
        }
        else if( cmd.equals("connect") ) {
             // After 2 s the GNSS and network states are broadcast again for the newly connected
             // app; while recording the track gets a '#resuming' line.
             new MyThread() {
                @Override
                public void run() {
                    sleep(2000);
                    String state1 = gps_available ? "available" : "unavailable";
                    update_device_message("gps", "", state1, "start");
                    String state2 = wifi_connected ? "available" : "unavailable";
                    update_device_message("network", "", state2, "wifi");
                    String state3 = mobile_connected ? "available" : "unavailable";
                    update_device_message("network", "", state3, "mobile");
                }
             }.start();
             if( gps_writer != null ) {
                 write_gps_line("#resuming");
             }
        }
        else if( cmd.equals("begin") ) {
             track_begin(param1);
        } 
        else if( cmd.equals("resume") ) {
             track_resume();
        }          
        else if( cmd.equals("finish") ) {
             track_finish();
        }
        else if( cmd.equals("stop") ) {
             track_stop();   
        }            
        else if( cmd.equals("start") ) {
        
             // Indoor start: GNSS positions are ignored, the position comes from the fixed speed
             // in m/s, and course progress restarts.
             if( param1.equals("indoor") ) {
                 indoor_mode = true;
                 course_current_p = -1;
                 float speed = Float.parseFloat(param2);
                 indoor_fixed_speed = speed;
                 current_wheel_speed = speed;
                 log(format("indoor_fixed_speed = %.2f m/s", speed));
                 srtm3_matrix.set_auto_download(false);
             }
             track_start();
        }
        else if( cmd.equals("lap") ) {
             play_sound(7); // sti_lap
             write_gps_line("#lap");
        }     
        // Every command ends with a notification refresh.
        update_notification();
        return START_STICKY;
    }

    
    
    /**
     * Stops the tick, removes notifications, listeners, Bluetooth connections and receivers,
     * releases the wake lock and stops ProviderService, then kills its own process after 500 ms
     * from a daemon thread.
     */
    @Override
    public void onDestroy() { 
        log_title("onDestroy");

        cdt.cancel();
        notificationManager.cancel(NOTIFICATION_ID);
        notificationManager.cancel(NOTIFICATION2_ID);

        if( Build.VERSION.SDK_INT >= 24 ) {
            if( gnssStatusCallback != null ) {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            }
            if( nmea_msg_listener != null ) {
                locationManager.removeNmeaListener(nmea_msg_listener);
            }
        } else {
            if( gpsStatusListener != null ) {
                locationManager.removeGpsStatusListener(gpsStatusListener);
            }
            if( nmea_listener != null ) {
                removeNmeaListenerReflection(nmea_listener);
            }
        }
        locationManager.removeUpdates(locationListener);
        
        bt_hrt.disconnect();
        bt_hrt.unregisterReceiver();
        
        bt_pwr.disconnect();
        bt_pwr.unregisterReceiver();      
        
        bt_cad.disconnect();
        bt_cad.unregisterReceiver();

        bt_tmp.disconnect();
        bt_tmp.unregisterReceiver();        
        
        bt_fit.disconnect();
        bt_fit.unregisterReceiver();        
        
        bt_any.disconnect();
        bt_any.unregisterReceiver();        
        
        unregisterReceiver(battery_receiver);
        unregisterReceiver(connectivity_receiver);
        
        wake_lock.release();
        
        stopService(new Intent(this, ProviderService.class));
        super.onDestroy();
        
        // shutdown service process
        MyThread thr = new MyThread() {
            @Override
            public void run() {
                sleep(500);
                android.os.Process.killProcess(android.os.Process.myPid());
            } 
        };
        thr.setDaemon(true);
        thr.start();
    }
    
    
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        log_title("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }
    
    
    @Override
    public void onTaskRemoved (Intent rootIntent) {
        log_title("onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }
    
    @Override    
    @SuppressWarnings("deprecation") 
    public void onLowMemory() {
        log_title("onLowMemory");
        super.onLowMemory();
    }
    
    @Override    
    public void onTrimMemory(int level) {
        if( level != trim_memory_level ) {
            log_title("onTrimMemory  level = " + level);
        }
        trim_memory_level = level;
        super.onTrimMemory(level);        
    }    

    /**
     * Returns no binder; the app reaches the service through start commands and broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        log_title("onBind");
        return null;
    }
    
    /**
     * Checks GNSS positions and stores them for the next tick.
     */
    private class MyLocationListener implements LocationListener {
        String provider_status = "unknown";
        
        public void onLocationChanged(Location loc) {
            if( indoor_mode ) return;
            // A position exactly on the equator or the zero meridian is dropped as invalid.
            if( loc.getLongitude() == 0 || loc.getLatitude() == 0 ) {
                log_title("LOCATION IGNORED (invalid)");
                return;
            }
            // Any valid position, even an inaccurate one, marks GNSS available.
            update_gps_status(true, "onLocationChanged");  
            float acc = loc.getAccuracy();
            if( acc > accuracy_filter ) {
                synchronized(this) {
                    log_title(format("LOCATION IGNORED (acc = %.1f)", acc));
                    log(format("lon = %.7f", loc.getLongitude()));
                    log(format("lat = %.7f", loc.getLatitude()));
                    log(format("alt = %.1f", loc.getAltitude()));
                }
                return;
            }
            gps_count++;
            // The position time becomes device wall-clock time, so dt in update_location compares
            // times of one clock.
            loc.setTime(get_current_time_millis());
            double alt = loc.getAltitude();
            mock_locations = loc.isFromMockProvider();
            // A mock position gets a pressure computed from its altitude against the standard
            // 1013.25 hPa, so the barometer path works without a sensor; real positions lose the
            // geoid correction, e.g. 548 m with 48 becomes 500 m.
            if( mock_locations ) { // fake Barometer from GPS
                double pressure = baro_std_nn * Math.pow(1.0 - alt / 44330.0, 5.255);
                baro_pressure = (float) pressure;
            } else {                
                loc.setAltitude(alt - geoid_correction);
            }
            // Only the newest position is kept; the tick reads it once a second, so faster updates
            // replace each other.
            current_loc = loc;
        }

        public void onProviderDisabled(String provider) {
            update_gps_status(false, provider);
        }

        public void onProviderEnabled(String provider) {
            log_title(provider + " enabled.");
        }

        /**
         * Maps status codes 0, 1 and 2 to text and logs only changes.
         */
        public void onStatusChanged(String provider, int status, Bundle extras) {
            String this_status = null;
            switch( status ) {
                case 0 : 
                    this_status = "Out of Service";
                    break;
                case 1 : 
                    this_status = "Temporarily Unavailable";
                    break;
                case 2 : 
                    this_status = "Available";
                    break;
            }
            if( ! this_status.equals(provider_status) ) {
                log_title("GPS Status Changed: " + this_status);
                provider_status = this_status;
            }
        }
    }
    
    
    /**
     * Passes each pressure reading to the ring buffer in update_pressure.
     */
    private class MySensorEventListener implements SensorEventListener {
        
        public void onSensorChanged(SensorEvent event) {
            if( event.sensor.getType() == Sensor.TYPE_PRESSURE ) {
                float val = event.values[0];
                update_pressure(val, event.accuracy);
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    }

}
