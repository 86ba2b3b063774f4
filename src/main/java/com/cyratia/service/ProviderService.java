/*
 * Runs an Android service that acts as the phone-side provider of a Samsung Accessory SDK link to
 * a watch, and feeds the watch HTML pages built from live track and course data. onCreate
 * initializes the SDK, registers a receiver for the "STRACKS_UPDATE_PROVIDER" broadcast, and
 * starts a foreground notification. The receiver copies each update into the trk_ and crs_ fields.
 * A successful connection stores the socket in connectionHandler, and sendMessage does nothing
 * until then. Watch commands arriving on ServiceConnection.onReceive either ask for a page, which
 * sendData renders from the stored fields, change the screen state, start a track through
 * DataService, or stop the service.
 */
package com.cyratia.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cyratia.stracks.R;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cyratia.share.system.MyThread;
import com.cyratia.stracks.sTracksActivity;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ProviderService extends SAAgent {
    /**
     * Used as the log tag and also passed to the SAAgent constructor as the agent name.
     */
    static final String TAG = "ProviderService";
    /**
     * Passed to the SAAgent constructor as the socket type, which is why
     * onServiceConnectionResponse can cast the accepted socket to ServiceConnection.
     */
    static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;

    /** Required for IPC: **/
    final IBinder binder = new LocalBinder();

    /**
     * Set first in onCreate; used as the notification text, as the RemoteViews package and for the
     * "-D" suffix in start_page.
     */
    String pkg_name;
    /**
     * Null until a connection succeeds and reset to null when it is lost; sendMessage silently
     * drops messages while it is null.
     */
    ServiceConnection connectionHandler = null;
    BroadcastReceiver receiver;

    // these properties may change anytime
    boolean screen_on = true;
    /**
     * num_pages is reported to the watch in the Provider reply; last_ascent and last_dist are the
     * last crossed multiples of delta_ascent (100 of ascent) and delta_dist (10000 m of distance)
     * that trigger a watch vibration.
     */
    int num_pages = 3, last_ascent = 0, delta_ascent = 100, last_dist = 0, delta_dist = 10000;

    // these properties are static for the life cycle of the service
    String language = "English";
    /**
     * Read from preferences in onCreate and sent to the watch in the Provider reply.
     */
    String user_name = "";
    String peer_name = "";  // watch name
    /**
     * Set from the peer accessory on connection; updateNotification maps some known ids to
     * readable model titles.
     */
    String product_id = ""; // e.g. SM-R600 for Gear Sport
    /**
     * Both are built in onCreate from the same drawable, tinted with the two colors that
     * updateNotification uses for screen on and off.
     */
    Bitmap icon_screen_on, icon_screen_off;

    /**
     * Set when a START from the watch is refused; error_count is how many following sendData calls
     * show this message instead of the requested page.
     */
    String error_title = null, error_msg = null;
    int error_count = 0;

    // these properties are updated by BroadcastReceiver
    String trk_state = "stopped", trk_name = "No Track";
    /**
     * Distances are in metres and speeds in km/h, as the receiver converts them.
     */
    float trk_dist = 0, trk_avg_spd = 0, trk_spd = 0;
    /**
     * A heart rate of -1 means no sensor; sendData and main_page both branch on it.
     */
    int trk_alt = 0, trk_asc = 0, trk_hrt = -1, trk_hrtmax = -1, trk_pwr = -1;
    long trk_tm = 0, trk_brk = 0;

    /**
     * A crs_current_dist of -1 means no active course, which sendData checks before drawing the
     * course page.
     */
    double crs_current_dist = -1, crs_current_ascent = 0, crs_remaining_dist = 0;
    double crs_remaining_ascent = 0, crs_dist_to_course = 0;
    boolean crs_on_track = true;


    /**
     * The first channel carries the ongoing foreground notification; the second carries the
     * high-priority permission popup.
     */
    static final String CHANNEL_ID = "sTracks_Provider_Channel_ID";
    static final String CHANNEL_NAME = "sTracks Accessory Provider Channel1";
    static final String CHANNEL2_ID = "sTracks_Provider_Channel2_ID";
    static final String CHANNEL2_NAME = "sTracks Accessory Provider Channel2";
    static final int NOTIFICATION_ID = 9661;
    static final int NOTIFICATION2_ID = 9662;
    /**
     * Action names broadcast by this service, each carrying a "value" extra.
     */
    public static final String CONNECTION_STATE = "sTracks_Provider_Connection_State";
    public static final String SCREEN_STATE = "sTracks_Provider_Screen_State";
    public static final String TRACK_CMD = "sTracks_Provider_Track_Cmd";
    NotificationCompat.Builder notificationBuilder;
    NotificationManagerCompat notificationManager;

    /**
     * Locale.US keeps the decimal point a '.' in the HTML no matter what the device locale is.
     */
    String format(String fmt, Object ... args) {
        return String.format(Locale.US, fmt, args);
    }

    void log(String s) {
        Log.d(TAG, s);
    }

    /**
     * Posts the toast to the main looper because it is called from socket callbacks and worker
     * threads that have no looper.
     */
    void showToast(final String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Splits on ':' and rejoins the tokens with a colon wrapped in a span that lifts it by 5px, so
     * "01:02:03" keeps its text but gets two raised colons.
     */
    String colon_correction(String s) {
        String[] tokens = s.split(":");
        s = tokens[0];
        for (int i = 1; i < tokens.length; i++) {
            s += "<span style='position:relative;top:-5px;'>:</span>";
            s += tokens[i];
        }
        return s;
    }

    /**
     * Converts milliseconds to zero-padded h:m:s. For example, 3725000 ms is 3725 s, which gives
     * h=1, leaves 125 s, gives m=2, leaves s=5, and produces "01:02:05". Hours are not capped at
     * two digits.
     */
    String time_to_hms(long t) {
        int total_s = (int) (t/1000);
        int h, m, s, remainder;
        h = total_s/3600;
        remainder = total_s - h*3600;
        m = remainder/60;
        remainder -= m*60;
        s = remainder;
        return colon_correction(format("%02d:%02d:%02d", h, m, s));
    }

    /**
     * Formats break time. Under an hour it drops the hours and adds a plus sign, so 65000 ms
     * becomes "+ 1:05". From one hour up it becomes "h:mm:ss" with no plus sign.
     */
    String time_to_ms(long t) {
        int total_s = (int) (t/1000);
        int h, m, s, remainder;
        h = total_s/3600;
        remainder = total_s - h*3600;
        m = remainder/60;
        remainder -= m*60;
        s = remainder;
        if (h==0)
            return colon_correction(format("+ %d:%02d", m, s));
        else
            return colon_correction(format("%d:%02d:%02d", h, m, s));
    }

    /** send message to watch **/
    void sendMessage(final String msg) {
        // Reads the field once, so the worker thread keeps the socket that existed at call time
        // even if onServiceConnectionLost clears the field meanwhile.
        final ServiceConnection conn = connectionHandler;
        if (conn == null)
            return;
        log("sendMessage: " + msg);
        // The send runs on a new thread so that the receiver and socket callbacks that call this
        // method do not block on socket I/O.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Channel id 0 is the first channel of the service profile; getBytes uses the
                    // platform default charset.
                    conn.send(getServiceChannelId(0), msg.getBytes());
                } catch (IOException e) {
                    log(e.toString());
                }
            }
        }).start();
    }


    /**
     * Builds page 0 while a track is running: the track name, a table of elapsed time and
     * distance, heart rate or break time with ascent, and average speed.
     */
    void main_page() {
        String body = "";
        // State "moving" and state "break" each get their own color; any other state, such as
        // "stopped", gets grey.
        String color = (trk_state.equals("moving")) ? "#88cc88" : ((trk_state.equals("break")) ? "#ee4050" : "#cccccc");
        body += "<div style='margin-top:4px;white-space:nowrap;font-size:13.00vh;' >";
        body += "<div style='color:" + color + ";'>";
        // The name is HTML-encoded before colon_correction, so the span markup that
        // colon_correction adds is not escaped.
        body += colon_correction(TextUtils.htmlEncode(trk_name));
        body += "</div>";
        body += "<table style='width:100%;margin-top:-2px;'>";
        body += "<tr>";
        body += "<td align='right' style='width:50%;padding:2px 12px 0px 0px;border:1px solid #aaaaaa;'>";
        body += time_to_hms(trk_tm);
        body += "</td>";
        // Chooses the unit and precision. 850 gives "850 m", 4321 gives "4.32 km", and 12345 gives
        // "12.3 km".
        if (trk_dist < 1000) {
            body += "<td align='right' style='width:31.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>";
            body += format("%.0f", trk_dist);
            body += "</td>";
            body += "<td align='center' style='width:19.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>";
            body += "m";
            body += "</td>";
        } else if (trk_dist < 10000) {
            body += "<td align='right' style='width:31.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>";
            body += format("%.2f", trk_dist/1000);
            body += "</td>";
            body += "<td align='center' style='width:19.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>";
            body += "km";
            body += "</td>";
        } else {
            body += "<td align='right' style='width:31.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>";
            body += format("%.1f", trk_dist/1000);
            body += "</td>";
            body += "<td align='center' style='width:19.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>";
            body += "km";
            body += "</td>";
        }
        body += "</tr>";
        body += "<tr>";
        // With a sensor (trk_hrt >= 0) the cell shows a heart symbol and the rate; otherwise it
        // shows the break time from time_to_ms.
        if (trk_hrt>=0) {
            body += "<td align='right' style='width:50%;padding:2px 12px 0px 0px;border:1px solid #aaaaaa;'>";
            body += "&#9825";
            body += "<span style='display:inline-block;width:25vw;text-align:right;'>";
            body += trk_hrt;
            body += "</span>";
            body += "</td>";
        } else {
            body += "<td align='right' style='width:50%;padding:2px 12px 0px 0px;border:1px solid #aaaaaa;'>";
            body += time_to_ms(trk_brk);
            body += "</td>";
        }
        body += "<td align='right' style='width:31.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>";
        body += trk_asc;
        body += "</td>";
        body += "<td align='center' style='width:19.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>";
        body += "&uarr;&nbsp;";
        body += "</td>";
        body += "</tr>";
        body += "<tr>";
        // Values below 10 get two leading non-breaking spaces, so a single-digit speed lines up
        // with a two-digit one.
        if (trk_avg_spd < 10) {
            body += "<td colspan='3' style='width:100%;padding:2px 0px 0px 0px'>";
            body += format("&nbsp;&nbsp;%.1f km/h", trk_avg_spd);
            body += "</td>";
        }
        else {
            body += "<td colspan='3' style='width:100%;padding:2px 0px 0px 0px'>";
            body += format("%.1f km/h", trk_avg_spd);
            body += "</td>";
        }
        body += "</tr>";
        body += "</table>";
        body += "</div>";

        sendMessage(body);
    }

    /**
     * Both strings are inserted as raw HTML, which is why callers pass "<br>" for line breaks.
     */
    void msg_page(String s, String s2) {
        String body = "";
        body += "<div style='padding:10vh;'>";
        body += "<div style='color:#ffffff;line-height:16vh;font-size:13vh;'>";
        body += s;
        body += "</div>";
        body += "<div style='margin-top:3vh;color:#ffff80;font-size:11vh;'>";
        body += s2;
        body += "</div>";
        body += "</div>";
        sendMessage(body);
    }

    /** Page with a title and rows of the form "value:unit" **/
    void page(String title, String[] arr, String color) {
        String body = "";
        body += "<table cellpadding='4' ";
        body += "style='width:100%;margin-top:5vh;color:#ffffff'>";
        body += "<tr style='line-height:17.0vh;color:" + color + ";'>";
        body += "<td colspan='2' align='center' ";
        body += "style='width:100%;font-size:13vh;'>";
        body += title;
        body += "</td>";
        body += "</tr>";

        for (int i = 0; i < arr.length; i++) {
            String[] s = arr[i].split(":");
            body += "<tr style='color:#dddddd;line-height:22.5vh;";
            body += "border:1px solid #777777;'>";
            body += "<td align='right' ";
            body += "style='width:65%;padding:0px 16px;font-size:18vh;'>";
            body += s[0];
            body += "</td>";
            if (s.length>1) {
                body += "<td align='left'  style='width:35%;font-size:11vh;'>";
                body += s[1];
                body += "</td>";
            }
            body += "</tr>";
        }

        body += "</table>";
        sendMessage(body);
    }

    /**
     * Shown on page 0 when the track state is "stopped": the app name, the phone model and a START
     * button whose onclick calls startTrack() in the watch page.
     */
    void start_page() {
        String body = "";
        String s = "<div style='margin-top:5px;color:#ffffff;font-weight:bold;font-size:13vh;'>"
                + "sTracks";
        // A package name ending in "devel" marks the title with "-D".
        if (pkg_name.endsWith("devel")) {
            s += "-D";
        }
        s += "</div>";
        body = body + s;
        body += "<div style='margin-top:-4px;color:#dddddd;font-size:10vh;'>";
        body += android.os.Build.MODEL;
        body += "</div>";
        body += "<div style='margin-top:14px;' >";
        body += "<center>";
        body += "<button style='font-size:11vh;font-weight:bold;padding:5px 15px;";
        body += "background-color:#aaaaaa;color:#000000;' ";
        body += "onclick='startTrack()'>START</button>";
        body += "</center>";
        body += "</div>";
        sendMessage(body);
    }

    /**
     * Renders page n and sends it to the watch. While an error is pending, the error page takes
     * the place of any request: after a refused START sets error_count to 5, the next five calls
     * show the error whatever n is. Page 0 is the start or main page, 1 is heart rate, 2 is
     * distance to the course, and -1 is the error page; any other n sends nothing.
     */
    public void sendData(int n) {
        if (error_msg != null && error_count > 0) {
            msg_page(error_title, error_msg);
            error_count--;
        }
        else
            switch (n) {
                case 0:
                    if (trk_state.equals("stopped")) {
                        start_page();
                    } else {
                        main_page();
                    }
                    break;
                case 1:
                    if (trk_hrt == -1)
                        msg_page("Heartrate", "No ANT+ Sensor connected to phone.<br>");
                    else
                        page("Heartrate", new String[] {format("%d:bpm", trk_hrt), format("%d:max", trk_hrtmax)}, "#ffffff");
                    break;
                case 2:
                    // The course page turns its title color to the alert color when crs_on_track
                    // is false.
                    if (crs_current_dist == -1) {
                        msg_page("Course", "No active course.<br><br>");
                    } else
                        page("Distance to Course",
                                new String[] {format("%.0f:m", crs_dist_to_course)},
                                crs_on_track ? "#ffffff" : "#aa0000");
                    break;
                case -1:
                    msg_page(error_title, error_msg);
                    break;
                default:
                    break;
            }
    }

    /** Helper function to send the command to service DataService **/
    void startDataService(String s, String param1) {
        Context context = getBaseContext();
        Intent data_intent = new Intent(context, DataService.class);
        if (s != null)
            data_intent.putExtra("cmd", s);
        if (param1 != null)
            data_intent.putExtra("param1", param1);

        if ( Build.VERSION.SDK_INT >= 26) {
            try {
                startForegroundService(data_intent);
            } catch (Exception e) {
                showToast("Exception " + e.toString());
            }
        } else {
            startService(data_intent);
        }
    }

    /**
     * Refreshes the ongoing notification in place, because it reuses the shared builder and
     * NOTIFICATION_ID. The title defaults to peer name plus product id and is replaced for a few
     * known product ids. The accent color reflects screen_on.
     */
    void updateNotification() {
        String title = peer_name + "   " + product_id;
        String text = pkg_name;
        if (product_id.equals("SM-R600")) title = "Gear Sport";
        if (product_id.equals("SM-R760")) title = "Gear S3 frontier";
        if (product_id.equals("SM-R770")) title = "Gear S3 classic";
        if (product_id.equals("SM-R800")) title = "Galaxy Watch 46 mm ";
        if (product_id.equals("SM-R805")) title = "Galaxy Watch LTE 46 mm ";
        if (product_id.equals("SM-R810")) title = "Galaxy Watch 42 mm";
        if (product_id.equals("SM-R815")) title = "Galaxy Watch LTE 42 mm";
        int title_color, text_color;
        // Only NIGHT_NO gets dark text. Night mode and an undefined mode both get light text plus
        // a leading space on title and text.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO:
                text_color = 0xFF111111;
                title_color = 0xFF111111;
                break;
            default:
                text_color = 0xFFCCCCCC;
                title_color = 0xFFCCCCCC;
                title = " " + title;
                text = " " + text;
                break;
        }

        RemoteViews rv = new RemoteViews(pkg_name, R.layout.notification);
        rv.setTextColor(R.id.notification_title, title_color);
        rv.setTextColor(R.id.notification_text, text_color);
        rv.setTextViewText(R.id.notification_title, title);
        rv.setTextViewText(R.id.notification_text, text);

        notificationBuilder.setCustomContentView(rv);
        notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        if (screen_on) {
            notificationBuilder.setColor(0xff00a000);
        } else {
            notificationBuilder.setColor(0xffa00000);
        }

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }


    /**
     * Posts the permission popup only from API 26, since the second channel is created only there.
     * Its action button opens sTracksActivity with a "permission" extra naming background location
     * access.
     */
    void notifyPopup(String title, String text, String msg) {
        if ( Build.VERSION.SDK_INT < 26) return;

        Intent intent = new Intent(this, sTracksActivity.class);
        intent.putExtra("permission", "android.permission.ACCESS_BACKGROUND_LOCATION");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_IMMUTABLE keeps the pending intent from being changed by whoever fires it, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL2_ID)
                .setSmallIcon(R.drawable.ic_schedule1)
                .setContentTitle(title)
                .setContentText(text)
                .setColor(0xffa00000)
                .addAction(0, msg, pIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        notificationManager.notify(NOTIFICATION2_ID, builder.build());
    }

    /**
     * A null value sends the action without a "value" extra.
     */
    void broadcast(String channel, String value) {
        Intent intent = new Intent(channel);
        if (value != null)
            intent.putExtra("value", value);
        sendBroadcast(intent);
    }

    /**
     * Reports whether DataService is running by scanning running services for its class name.
     * START uses this to decide whether it must check the background location permission.
     */
    public boolean dataServiceRunning() {
        boolean service_is_running = false;
        ActivityManager manager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE );
        ActivityManager.RunningServiceInfo service;
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            service = runningServiceInfo;
            if (service.service.getClassName().equals(DataService.class.getName())) {
                service_is_running = true;
                break;
            }
        }
        return service_is_running;
    }

    /** Constructor: **/
    public ProviderService() {
        // Registers this agent under TAG with ServiceConnection as its socket class.
        super(TAG, SASOCKET_CLASS);
    }

    @Override
    public void onCreate() {
        // Set before any other step, because updateNotification and start_page read it.
        pkg_name = getPackageName();
        log("onCreate");
        super.onCreate();
        screen_on = true;
        icon_screen_on = MyBitmap.bitmap_from_drawable(this, R.drawable.ic_schedule1, 0xff00a000);
        icon_screen_off = MyBitmap.bitmap_from_drawable(this, R.drawable.ic_schedule1, 0xffa00000);

        // The preferences file name and keys must match those used by the rest of the app; the
        // defaults apply on first run.
        SharedPreferences pref = getSharedPreferences("sTracksPrefsFile", 0);
        user_name = pref.getString("user", "");
        language = pref.getString("language", "English");
        log("user_name = " + user_name);

        // If the device lacks the accessory framework, SsdkUnsupportedException is only logged.
        // Any other initialization failure also calls stopSelf, but the remaining onCreate steps
        // still run.
        SA mAccessory = new SA();
        try {
            mAccessory.initialize(this);
        } catch (SsdkUnsupportedException e) {
            // try to handle SsdkUnsupportedException
            log("SsdkUnsupportedException: " + e.toString());
        } catch (Exception e1) {
            log("Exception " + e1.toString());
            e1.printStackTrace();
            stopSelf();
        }

        /** Register Broadcast Receiver;
         *  receives the current track and course data
         */
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent rec_intent) {
                String action = rec_intent.getAction();
                switch (action) {

                    // Replaces every field on each update, and absent extras fall back to their
                    // defaults. A missing "hrt" gives -1 (no sensor), and a missing "crs_dst"
                    // gives -1 (no course).
                    case "STRACKS_UPDATE_PROVIDER":
                        trk_state = rec_intent.getStringExtra("state");
                        trk_name = rec_intent.getStringExtra("name");

                        trk_tm = rec_intent.getLongExtra("time", 0);
                        trk_brk = rec_intent.getLongExtra("break", 0);

                        trk_dist = rec_intent.getFloatExtra("dist", 0);
                        trk_alt = (int) rec_intent.getDoubleExtra("alt", 0.0);
                        trk_asc = (int) rec_intent.getDoubleExtra("asc", 0.0);
                        trk_hrt = rec_intent.getIntExtra("hrt", -1);
                        trk_hrtmax = rec_intent.getIntExtra("hrtmax", -1);
                        trk_pwr = (int) rec_intent.getIntExtra("pwr", 0);
                        // The factor 3.6 converts m/s to km/h.
                        trk_spd = (float) rec_intent.getFloatExtra("spd", 0) * 3.6f;
                        // Metres times 3600 divided by milliseconds gives km/h: 5000 m after
                        // 1800000 ms gives 10 km/h. A zero time gives 0 instead of dividing by
                        // zero.
                        trk_avg_spd = (trk_tm > 0) ? trk_dist * 3600 / trk_tm : 0;

                        crs_current_dist = rec_intent.getDoubleExtra("crs_dst", -1);
                        crs_current_ascent = rec_intent.getDoubleExtra("crs_asc", 0);
                        crs_dist_to_course = rec_intent.getDoubleExtra("crs_closest_dst", 0);
                        crs_on_track = rec_intent.getBooleanExtra("crs_on_track", true);

                        /** vibrate watch **/
                        if (trk_asc > last_ascent + delta_ascent) {
                            while (trk_asc > last_ascent + delta_ascent)
                                last_ascent += delta_ascent;
                            sendMessage("vibrate 150 100 150");
                        }

                        // Uses the same stepping as ascent, with 10000 m steps and a longer
                        // vibration pattern to tell the two apart.
                        if (trk_dist > last_dist + delta_dist) {
                            while (trk_dist > last_dist + delta_dist)
                                last_dist += delta_dist;
                            sendMessage("vibrate 150 100 150 100 150");
                        }
                        break;

                    default:
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("STRACKS_UPDATE_PROVIDER");
        // Non-exported registration, available from API 33, lets only this app's own broadcasts
        // reach the receiver; below it, a permission that only this app holds does the same.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter, "com.cyratia.stracks.permission.BROADCAST", null);
        }

        log("");
        log("start notification");
        // The foreground notification must exist before startForeground, so the channels and
        // builder are set up here.
        notificationManager = NotificationManagerCompat.from(this);
        // Create the notification channels
        if (Build.VERSION.SDK_INT >= 26) {
            // The ongoing channel uses low importance to stay quiet; the popup channel uses
            // maximum importance so the permission request is noticed.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            NotificationChannel channel2 = new NotificationChannel(CHANNEL2_ID, CHANNEL2_NAME,
                    NotificationManager.IMPORTANCE_MAX);
            notificationManager.createNotificationChannel(channel2);
        }
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.ic_schedule1);
        notificationBuilder.setOngoing(true);
        // VISIBILITY_SECRET hides the ongoing notification on the lock screen.
        if (Build.VERSION.SDK_INT >= 21) {
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        }

        // Create that notification for foreground
        try {
            // A failure to enter the foreground is only shown as a toast, and the service
            // continues.
            startForeground(NOTIFICATION_ID, notificationBuilder.build());
        } catch (Exception e) {
            showToast("Exception " + e.toString());
        }

        // connection state to service -> endpoint
        broadcast(CONNECTION_STATE, "1");
    }

    /** Called with the result of a search for peer agents **/
    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        log("onFindPeerAgentResponse : result =" + result);
    }

    /** Accept a connection request by a remote device **/
    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        // Accepts every request that has a peer agent; a null peer is only logged.
        log("onServiceConnectionRequested");
        if (peerAgent == null) {
            log("peerAgent = null");
        } else {
            acceptServiceConnectionRequest(peerAgent);
        }
    }

    /** Handles the result of a connection request **/
    @Override
    protected void onServiceConnectionResponse(final SAPeerAgent peerAgent, SASocket thisConnection, int result) {
        // The status name is used only for the log line.
        String status = "";
        switch (result) {
            case SAAgent.CONNECTION_SUCCESS:
                status = "CONNECTION_SUCCESS";
                break;
            case SAAgent.CONNECTION_ALREADY_EXIST:
                status = "CONNECTION_ALREADY_EXIST";
                break;
            case SAAgent.CONNECTION_DUPLICATE_REQUEST:
                status = "CONNECTION_DUPLICATE_REQUEST";
                break;
            case SAAgent.CONNECTION_FAILURE_DEVICE_UNREACHABLE:
                status = "CONNECTION_FAILURE_DEVICE_UNREACHABLE";
                break;
            case SAAgent.CONNECTION_FAILURE_INVALID_PEERAGENT:
                status = "CONNECTION_FAILURE_INVALID_PEERAGENT";
                break;
            case SAAgent.CONNECTION_FAILURE_NETWORK:
                status = "CONNECTION_FAILURE_NETWORK";
                break;
            case SAAgent.CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE:
                status = "CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE";
                break;
            case SAAgent.CONNECTION_FAILURE_PEERAGENT_REJECTED:
                status = "CONNECTION_FAILURE_PEERAGENT_REJECTED";
                break;
            case SAAgent.CONNECTION_FAILURE_SERVICE_LIMIT_REACHED:
                status = "CONNECTION_FAILURE_SERVICE_LIMIT_REACHED";
                break;
            default:
                status = "";
                break;
        }

        log("onServiceConnectionResponse: " + status);
        // Only a successful result with a non-null socket goes on to store the connection.
        if (result != SAAgent.CONNECTION_SUCCESS) {
            return;
        }
        if (thisConnection == null)
            return;

        // A new connection assumes the watch screen is on, so page requests are answered at once.
        screen_on = true;
        broadcast(SCREEN_STATE, "1");

        // The cast holds because SASOCKET_CLASS makes ServiceConnection the socket type for this
        // agent.
        connectionHandler = (ServiceConnection) thisConnection;
        SAPeerAccessory peerAccessory = peerAgent.getAccessory();
        product_id = peerAccessory.getProductId();
        peer_name = peerAccessory.getName();
        updateNotification();
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
        log("onAuthenticationResponse");
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        log("onError");
        super.onError(peerAgent, errorMessage, errorCode);
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        // Broadcasts the disconnect before unregistering the receiver that onCreate registered.
        broadcast(CONNECTION_STATE, "0");
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        log("onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        log("onLowMemory");
        super.onLowMemory();
    }

    /** This is called if the service is started and also if it is already running and some activity
     * calls bindService
     * @param i
     * @return IBinder
     */
    @Override
    public IBinder onBind(Intent i) {
        log("onBind");
        return binder;
    }

    /** Socket of the connection to the watch **/
    public class ServiceConnection extends SASocket {
        public ServiceConnection() {
            super(ServiceConnection.class.getName());
            log("ServiceConnection " + ServiceConnection.class.getName());
        }

        @Override
        public void onError(int channelId, String errorString, int error) {
            log("ServiceConnection.onError: " + errorString);
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            // Commands are plain text: "GET PROVIDER", "GET n", "SCREEN OFF", "SCREEN ON", "START"
            // and "EXIT". Anything else is shown as an unknown command toast.
            final String cmd = new String(data);
            log("onReceive: cmd = " + cmd);
            if (cmd.startsWith("GET")) {
                String[] s = cmd.split(" ");
                if (s.length < 2) return;
                if (s[1].equals("PROVIDER")) {
                    // Replies with colon-separated fields, for example
                    // "Provider:<user>:<model>:3", where the last field is num_pages.
                    sendMessage(format("Provider:%s:%s:%d", user_name, Build.MODEL, num_pages));
                } else {
                    int n = Integer.parseInt(s[1]);
                    // Page requests are ignored while the watch reports its screen off.
                    if (screen_on)
                        sendData(n);
                }
            }
            else if (cmd.equals("SCREEN OFF")) {
                // The state changes only on a real transition, so repeated "SCREEN OFF" messages
                // do not broadcast or redraw the notification again.
                if (screen_on) {
                    screen_on = false;
                    broadcast(SCREEN_STATE, "0");
                    updateNotification();
                }
            }
            else if (cmd.equals("SCREEN ON")) {
                if (screen_on == false) {
                    screen_on = true;
                    broadcast(SCREEN_STATE, "1");
                    updateNotification();
                }
            }
            else if (cmd.equals("START")) {
                // From API 29, starting a track needs background location access. If DataService
                // is not already running and the permission is missing, START sets a localized
                // error for the next five page requests, posts the phone popup and returns without
                // starting anything.
                if (Build.VERSION.SDK_INT >= 29) {
                    if ( !dataServiceRunning()
                            && checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                        error_title = "Missing Permmission";
                        error_msg = "See the<br>Notification<br>on your phone.<br><br><br><br>";
                        if (language.equals("Deutsch")) {
                            error_title = "Fehlende Berechtigung";
                            error_msg = "Siehe aktuelle<br>Benachrichtigung<br>auf deinem Phone.<br><br><br><br>";
                        }
                        error_count = 5;
                        if (language.equals("Deutsch"))
                            notifyPopup("START von der Uhr (Galaxy Watch)", "Standortzugriff 'Immer zulassen'", "Berechtigung erteilen");
                        else
                            notifyPopup("START from Watch (Galaxy Watch)", "Location Access 'Always allow'", "Grant Permission");
                        return;
                    }
                }
                Date date_tm = new GregorianCalendar().getTime();
                // The track name is the current time to the minute, in the "yyyy-MM-dd-HH-mm"
                // pattern.
                final String trk_name = new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(date_tm);
                showToast("START " + trk_name);
                // Runs on a worker thread so the sleeps do not block the socket callback.
                // DataService receives "connect", then "begin" with the track name, then "start",
                // separated by sleep(500) calls, and TRACK_CMD "start" is broadcast last.
                new MyThread() {
                    @Override
                    public void run() {
                        startDataService("connect", null);
                        sleep(500);
                        startDataService("begin", trk_name);
                        sleep(500);
                        startDataService("start", null);
                        sleep(500);
                        broadcast(TRACK_CMD, "start");
                    }
                }.start();
            }
            else if (cmd.equals("EXIT")) {
                // Stops the service from a worker thread after sleep(500), so this callback
                // returns before the service shuts down.
                new MyThread() {
                    @Override
                    public void run() {
                        sleep(500);
                        stopSelf();
                    }
                }.start();
            }
            else
                showToast("unknown cmd: " + cmd);
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            log("onServiceConnection lost.");
            connectionHandler = null;
            stopSelf();
        }
    }

    /** Binder that gives bound clients access to this service **/
    public class LocalBinder extends Binder {
        /** this method will be called by client to get an instance of the service that client is bound to.**/
        public ProviderService getService() {
            log("LocalBinder.getService");
            return ProviderService.this;
        }
    }
}
