/*
 * A foreground service that runs GpsPlayer on request. onCreate creates the player, the
 * notification channel on API 26 and later, and an ongoing notification whose button sends a stop
 * command back to this service. onStartCommand reads the cmd, file, speed, start, skip and
 * accuracy extras, using defaults for absent ones. "play" checks that the app holds the
 * mock-location app op, shows the file and speed in the notification, then configures and starts
 * the player. "stop" stops the player, drops it and stops the service. onDestroy stops any
 * remaining player and removes the notification.
 */
package com.cyratia.service;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cyratia.stracks.R;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cyratia.share.compat.PackageCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class GpsService extends Service {

    /**
     * The channel id and notification id are shared by notify, startForeground and cancel, so all
     * of them act on the same notification.
     */
    static final String CHANNEL_ID = "GPS_Service_ID";
    static final String CHANNEL_NAME = "sTracks GPS Service";
    static final int NOTIFICATION_ID = 9662;

    /**
     * Only its existence is checked, in onCreate, to log whether the service is restarting.
     */
    File current_gps_file;
    File gps_folder;
    File stracks_folder;

    float client_version;
    int icon_res;
    Bitmap icon;

    Handler handler = new Handler(Looper.getMainLooper());
    LocationManager locationManager;
    LocationListener locationListener;
    GpsPlayer gps_player;

    NotificationManagerCompat notificationManager;
    NotificationCompat.Builder builder;

    private String current_time2() {
        Date today = new GregorianCalendar().getTime();
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        String time = timeFormat.format(today);
        return time;
    }

    /**
     * Empty messages are logged as a single space; callers pass "" to get separator lines.
     */
    private void log(String msg) {
	    if (msg.equals(""))
	        msg = " ";
        Log.v("GpsService", msg);
    }

    /**
     * Copies in 1024-byte chunks. Errors are logged and not rethrown.
     */
    public void copy_file(File file, File copy) {
        try {
            FileInputStream in = new FileInputStream(file);
            FileOutputStream out = new FileOutputStream(copy);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        } catch (IOException e1) {
            log("copy_file: " + e1.toString());
        }
    }

    /**
     * Posts to a main-looper handler, so it can be called from any thread.
     */
    public void showToast(final String toast) {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(getBaseContext(), toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds the custom view on each call and reposts it under NOTIFICATION_ID, replacing the
     * previous content. The button's PendingIntent restarts this service with cmd=stop.
     * FLAG_UPDATE_CURRENT keeps a single intent for request code 12745 with the latest extras. It
     * needs builder, so it can only run after onCreate has created it.
     */
    void notify(String titel, String text) {
        RemoteViews nv = new RemoteViews(getPackageName(), R.layout.notification_gps);
        nv.setTextColor(R.id.notification_title, Color.BLACK);
        nv.setTextColor(R.id.notification_text, Color.BLACK);
        Intent intent = new Intent(this, GpsService.class);
        intent.putExtra("cmd", "stop");
        PendingIntent ptnt = PendingIntent.getService(this, 12745, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        nv.setOnClickPendingIntent(R.id.notification_button, ptnt);
        nv.setTextViewText(R.id.notification_title, titel);
        nv.setTextViewText(R.id.notification_text, text);
        builder.setCustomContentView(nv);
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * True only when the AppOps mock-location op is allowed for this uid and package. Any
     * exception counts as disabled.
     */
    boolean mockEnabled() {
        boolean isMockEnabled = false;
        try {
            AppOpsManager opsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
            isMockEnabled = (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
        }
        return isMockEnabled;
    }

    /**
     * This service is started, not bound, so binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        log("onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getPackageManager();
        // The version code is scaled by 0.001, so 1234 becomes 1.234.
        client_version = PackageCompat.getVersionCode(this) * 0.001f;
        stracks_folder = getFilesDir();
        gps_folder = new File(stracks_folder, "gps");
        current_gps_file = new File(gps_folder, "current_track.gps");
        boolean restart = current_gps_file.exists();
        gps_player = new GpsPlayer(this);
        if (restart)
            log("onCreate (RESTART)");
        else
            log("onCreate");
        log("");

        log("start notification");
        notificationManager = NotificationManagerCompat.from(this);
        // Notification channels exist only from API 26. Below that, the builder receives the
        // channel id but no channel is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        }
        builder.setVisibility(Notification.VISIBILITY_SECRET);
        builder.setSmallIcon(R.drawable.play_white48);
        builder.setOngoing(true);
        notify("GPS Player", "");
        // The notification is built first, and startForeground then makes this a foreground
        // service so playback can keep running.
        startForeground(NOTIFICATION_ID, builder.build());
        if (restart)
            log("Service Restart");
        log("onCreate finished");
        log("");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Defaults match GpsPlayer's: speed 1, start 0, accuracy 5, breaks skipped. Because of
        // START_STICKY the system may restart the service with a null intent, which leaves cmd
        // empty so no command runs.
        String cmd = "", fname = null;
        float speed = 1;
        int start = 0;
        float acc = 5;
        boolean skip = true;
        if (intent != null) {
            if (intent.hasExtra("cmd"))
                cmd = intent.getStringExtra("cmd");
            if (intent.hasExtra("skip"))
                skip = intent.getBooleanExtra("skip", true);
            if (intent.hasExtra("file"))
                fname = intent.getStringExtra("file");
            if (intent.hasExtra("speed"))
                speed = intent.getFloatExtra("speed", 1f);
            if (intent.hasExtra("start"))
                start = intent.getIntExtra("start", 0);
            if (intent.hasExtra("accuracy"))
                acc = intent.getFloatExtra("accuracy", 5);
        }
        log("");
        log("onStartCommand " + current_time2());
        log("command = " + cmd);
        log("fname  = " + fname);
        log("speed  = " + speed);
        log("start  = " + start);

        if (cmd.equals("play")) {
           // Without the mock-location op, playback is not attempted and the service stops itself.
           if (!mockEnabled()) {
               showToast("Mock Location not enabled");
               stopSelf();
           }
           else {
               File f = new File(fname);
               notify(String.format(Locale.US, "GPS Player  %.1f x", speed), f.getName());
               // setSkipBreaks runs after setMaxBreak and overwrites max_break, so the skip flag
               // decides the cap: 2000 ms or none.
               gps_player.setMaxBreak(2000);
               gps_player.setSkipBreaks(skip);
               gps_player.setSpeed(speed);
               gps_player.setStart(start);
               gps_player.setAccuracy(acc);
               gps_player.start(f);
           }
        }

        // The player is dropped after stopping, so the null check in onDestroy skips a second
        // stop.
        if (cmd.equals("stop")) {
            if (gps_player != null)
                gps_player.stop();
            gps_player = null;
            stopSelf();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        // GpsPlayer.stop returns early when already stopped, so a second call does nothing
        // further.
        if (gps_player != null)
            gps_player.stop();
        notificationManager.cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log("onConfigurationChanged: " + newConfig.toString());
        super.onConfigurationChanged(newConfig);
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

}
