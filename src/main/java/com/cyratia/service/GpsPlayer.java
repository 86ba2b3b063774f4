/*
 * Replays a track file as mock locations through a LocationManager test provider named "gps".
 * start copies the file to gps_player.trk, which also serves as the busy marker, registers the
 * test provider and starts a thread that reads the copy with TrkReader. Each trackpoint is sent
 * after sleeping for the recorded gap, capped by max_break and divided by speed_factor. stop,
 * reached from the service or at the end of the track, deletes the marker, sets the stopped flag
 * polled by the reader thread and removes the provider. The setters change fields that the reader
 * thread reads as it plays.
 */
package com.cyratia.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.cyratia.gpx.TrkReader;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class GpsPlayer {

    static void log(String s) {
        Log.v("GpsPlayer", s);
    }

    LocationManager location_manager;
    File rootDir;
    File play_file;
    String provider_name = "gps";
    long max_break;  // wie stark Pausen verkürzt werden
    boolean skip_breaks = true;
    float speed_factor;
    float gps_acc = 5;
    int start_dist = 0;  // ab dieser Strecke abspielen
    /**
     * Written by stop and read by the reader thread on every trackpoint.
     */
    volatile boolean stopped = false;
    MyThread trk_thread = null;
    Context context;
    Handler handler;
    File trk_file;

    /**
     * Posts to the handler created in the constructor, so toasts can be raised from the reader
     * thread.
     */
    void showToast(final String s) {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, s, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * On an IOException the partial copy is deleted, so start detects the failure by the copy's
     * absence.
     */
    void copy_file(File file, File copy) {
        try (FileInputStream in = new FileInputStream(file);
             FileOutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e1) {
            log("copy_file: " + e1.toString());
            copy.delete();
        }
    }

    /**
     * A play file left over at construction is removed, so start does not see a stale busy marker.
     */
    public GpsPlayer(Context context) {
        this.context = context;
        handler = new Handler();
        rootDir = this.context.getFilesDir();
        play_file = new File(rootDir, "gps_player.trk");
        if (play_file.exists()) {
            showToast("GPS-Player: delete play file.");
            play_file.delete();
        }
        speed_factor = 1;
        max_break = 2000;  // maximal 2 Sekunden je break
        location_manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * true caps each gap at 2000 ms. false sets the cap to 0, which read_trk treats as no cap, so
     * recorded pauses play in full.
     */
    void setSkipBreaks(boolean skip) {
        skip_breaks = skip;
        max_break = skip ? 2000 : 0;
    }

    void setSpeed(float speed) {
        speed_factor = speed;
    }

    void setStart(int dist) {
        start_dist = dist;
    }

    void setMaxBreak(long max) {
        max_break = max;
    }

    void setAccuracy(float acc) {
        gps_acc = acc;
    }

    /**
     * Stamps the location with the current wall clock and elapsed-realtime clock rather than the
     * recorded time. Test-provider errors are only logged.
     */
    void sendLocation(double x, double y, double a, float acc, float spd) {
        long now = System.currentTimeMillis();
        Location loc = new Location(provider_name);
        loc.setTime(now);
        loc.setLongitude(x);
        loc.setLatitude(y);
        loc.setAltitude(a);
        loc.setAccuracy(acc);
        loc.setSpeed(spd);
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        try {
            location_manager.setTestProviderLocation(provider_name, loc);
        } catch (Exception ex) {
            log(ex.toString());
        }
    }

    void read_trk(File trk_file) {
        TrkReader reader = new TrkReader(trk_file) {
            long last_time = 0;

            @Override
            public void file_error(String fname, String msg) {
                showToast("Error: " + msg);
            }

            @Override
            public boolean handle_trackpoint(int index, Location loc, double dist, double speed, double ascent,
                                             int hr, int power, int cadence, int temp) {
                // Points before start_dist are skipped without delay and leave last_time at 0, so
                // the first played point is sent at once.
                if (dist < start_dist)
                    return true;
                // Checked once per point, so a stop takes effect at the next trackpoint after any
                // sleep already in progress.
                if (stopped)
                    return false;

                long time = loc.getTime();
                double x = loc.getLongitude();
                double y = loc.getLatitude();
                double a = loc.getAltitude();

                double h = loc.getAltitude();
                double T0 = 288.15;    // Temperatur am Boden (K)
                // Luftdruckverhältnis, wird derzeit nicht verwendet
                double pr = Math.pow(1 - 0.0065 * h / T0, 5.225);
                float acc = gps_acc;
                // Takes the gap to the previous point minus 10 ms, caps it by max_break when that
                // is positive, and scales it by speed_factor. Example: times 1000 and 4000 give
                // 2990, which is capped to 2000, and at speed 2 this becomes a 1000 ms sleep.
                if (last_time != 0) {
                    long dt = time - last_time - 10;
                    if (max_break > 0 && dt > max_break)
                        dt = max_break;
                    if (dt > 0)
                        trk_thread.sleep((int) (dt / speed_factor + 0.5f));
                }
                // Speed is scaled too, so the reported speed matches the faster replay.
                sendLocation(x, y, a, acc, (float) speed * speed_factor);
                last_time = time;
                return true;
            }

            @Override
            public void handle_track_end() {
                // The end of the track shuts playback down the same way as an explicit stop.
                GpsPlayer.this.stop();
            }
        };
        reader.read();
    }

    /**
     * Refuses to start while the play file exists, that is, while a replay is running. Errors
     * setting up the provider are shown as a toast, but the thread still starts.
     */
    void start(File f) {
        if (play_file.exists()) {
            showToast("GPS-Player is busy.");
            return;
        }
        trk_file = f;
        copy_file(trk_file, play_file);
        if (!play_file.exists()) {
            showToast("GPS-Player: cannot read " + f.getName());
            return;
        }
        showToast("GpsPlayer: " + f.getName() + "  speed: " + speed_factor);

        try {
            location_manager.addTestProvider(provider_name, false, false, false, false, true, true, false, 1, 1);
            location_manager.setTestProviderEnabled(provider_name, true);
            location_manager.setTestProviderStatus(provider_name, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
        } catch (Exception ex) {
            showToast(ex.toString());
        }
        stopped = false;
        trk_thread = new MyThread() {
            @Override
            public void run() {
                read_trk(play_file);
            }
        };
        trk_thread.start();
    }

    /**
     * Called both from the reader thread at track end and from the service. The stopped flag makes
     * repeated calls return at once.
     */
    synchronized void stop() {
        if (stopped)
            return;
        if (!play_file.exists()) {
            showToast("GPS-Player not running.");
            return;
        }
        play_file.delete();
        stopped = true;
        trk_file = null;
        try {
            location_manager.removeTestProvider(provider_name);
        } catch (Exception ex) {
            log(ex.toString());
        }
        showToast("GpsPlayer stopped.");
    }

}
