/*
 * Manages the lifecycle of a recorded track. track_begin resets the charts and all counters and
 * opens a TrkWriter. track_start and track_stop switch `running` and send commands to the data
 * service. track_finish closes the writer and appends an info line with the totals, and lap_start
 * snapshots the running totals as lap baselines. Saved GPS and trk files are replayed on a
 * background thread through the same begin/start/set_location/timer_action path as live recording.
 * While `track_loading` is set, service commands and layout changes are suppressed. track_simplify
 * thins a trk file with Douglas-Peucker in chunks of 1024 points.
 */
package com.cyratia.stracks;

import android.location.Location;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyratia.gpx.GpsReader;
import com.cyratia.gpx.TrackPoint;
import com.cyratia.gpx.TrkReader;
import com.cyratia.gpx.TrkWriter;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.geo.DouglasPeucker;
import com.cyratia.share.geo.Geometry;
import com.cyratia.share.geo.srtm3Matrix;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The flags `started`, `running` and `track_loading` and all totals are inherited fields, shared
 * between these methods and the reader callbacks that run on loader threads; begin must precede
 * start, and finish calls stop itself.
 */
abstract public class sTracksTrack extends sTracksBasic { 

    @Override
    public boolean track_begin() {
        // A null name makes track_begin build a timestamp name and write to a new .trk file.
        return track_begin(null, false);
    }

    @Override
    public boolean track_begin(final String track_name_long, boolean temporary) {
        log("track_begin");

        // A loaded course lives in chart 3 and survives a new track; only the recording charts 0
        // to 2 are cleared. If the course chart has values, dynamic bounds are switched off so the
        // axes stay fitted to the course.
        if (course_name != null) {
            if (elevation_chart.getNumValues(3) > 0) {        // zoom
                elevation_chart.setDynamicXBounds(false);
                elevation_chart.setDynamicYBounds(false);
            }
            elevation_chart.clearChart(0);            // altitude chart
            elevation_chart.clearChart(1);            // trackpoint added
            elevation_chart.clearChart(2);            // trackpoint current
        }
        else {                                        // no course, new chart
            elevation_chart.clearAllCharts();
        }

        speed_chart.clearAllCharts();
        hrate_chart.clearAllCharts();

        final Date begin_time = new GregorianCalendar().getTime();
        // Milliseconds since the epoch; track_finish divides this by 1000 to get unix seconds for
        // the info line.
        track_begin_time = begin_time.getTime();

        // Trackname

        if (track_name_long == null) {
            // The default name has the pattern yyyy-MM-dd-HH-mm-ss, which is 19 characters, so
            // cutting track_name to 16 keeps yyyy-MM-dd-HH-mm and drops the seconds.
            this.track_name_long =
                    new SimpleDateFormat("yyyy-MM-dd").format(begin_time) + "-" +
                    new SimpleDateFormat("HH-mm-ss")  .format(begin_time);
        }
        else {
            log("");
            log("loading: name = " + track_name_long);
            this.track_name_long = track_name_long;
        }
        log("track_begin_time = " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") .format(track_begin_time));
        // track_name is the short form used for the .trk and .log file names and the writer
        // header; the service gets the full name.
        track_name = this.track_name_long;
        if (track_name.length() > 16)
            track_name = track_name.substring(0,16);

        // Service
        if (!track_loading)
            startDataService("begin", this.track_name_long);

        log("track_name = " + track_name);
        log("point_mindist = " + point_mindist);

        gps_no_signal_count = 0;

        // reset variables

        // objects
        current_loc = null;
        last_loc = null;

        // primitive numeric
        num_laps = 0;
        lap_num_points = 0;
        lap_time = 0;
        lap_dist = 0;
        lap_ascent = 0;
        lap_descent = 0;
        lap_sum_hrate = 0;
        lap_sum_power = 0;
        lap_sum_cadence = 0;
        totalAsc.reset();
        max_slope = 0;
        min_slope = 0;
        // A zero min_hrate and a -100 temperature act as "no reading yet"; the point handlers
        // replace them with the first real value.
        min_hrate = 0;
        max_hrate = 0;
        max_power = 0;
        max_cadence = 0;
        min_temperature = -100;
        max_temperature = -100;
        total_dist = 0;
        total_time = 0;
        current_time = 0;
        last_time = 0;
        break_time = 0;
        current_break = 0;
        last_point = 0;
        num_points = 0;
        max_speed = 0;
        avg_speed = 0;
        sum_hrate = 0;
        avg_hrate = 0;
        sum_power = 0;
        avg_power = 0;
        sum_cadence = 0;
        avg_cadence = 0;

        started = true;

        map_overlay.clear_track();

        update_buttons();

        // trk

        File trk_file;
        // A file is opened only for a fresh recording (null name) or a temporary replay from
        // track_load_gps. track_load_trk passes a name with temporary false, so the writer gets
        // null and track_finish stops before touching the info line.
        if (track_name_long == null || temporary) {
            trk_file = new File(track_folder, track_name + ".trk");
        }
        else {
            trk_file = null;            // dummy file
        }
        trk_writer = new TrkWriter(trk_file);
        trk_writer.begin_track(track_name, device_name);

        // Calibration
        calibration_loc = null;
        calibration_count = 0;

        // Map mode and zoom are changed only for live recording, not during replay.
        if (!track_loading) {
            layout_set_map_mode(1);
            map_view.setZoom0(17);
        }

        return true;
    }

    @Override
    public void track_start() {

        // Posted to the handler so the screen call runs on the UI thread even when a loader thread
        // calls track_start.
        handler.post(new Runnable() {
            public void run() {
                turnScreenOn();
            }
        });

        // Calling start twice does nothing, and calling it with no track begun first begins a
        // default-named track.
        if (running) return;
        else if (!started)  track_begin();

        // Service
        if (!track_loading)
            if (recording_mode == 0)
                startDataService("start", null);
            else
                startDataService("start", "indoor", format("%.2f", (indoor_speed/3.6f)));

        running = true;

        update_buttons();

        update_view();

        // user info

        if (track_loading) return;

        // With auto-standby the start command has already gone to the service. A dialog is shown
        // and, after 3000 ms, a timer thread dismisses it, finishes the activity and cancels its
        // own timer.
        if (track_auto_standby) {
            final MyDialog dialog = new MyDialog(this, "Auto-Standby");
            if (recording_mode == 0 && gps_loc == null)
                dialog.setMessage(string_no_gps_msg);
            else
                dialog.setMessage(string_recording_continues1);
            dialog.show();
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() { public void run() {
                dialog.dismiss();
                finish();
                timer.cancel();
            }};
            timer.schedule(task, 3000);
            return;
        }

        if (recording_mode == 0 && gps_loc == null)
            acknowledge(string_no_gps_signal, string_no_gps_msg, -3000);
        else {
            play_sound(5);
            show_toast(" Timer Start ");
        }
    }

    @Override
    public void track_stop() {

        // Stopping when not running does nothing, so track_finish and the loaders can call it
        // freely.
        if (!running) return;

        log("track_stop");


        // Service
        if (!track_loading)
            startDataService("stop", null);

        log("current_break: " + time_to_hms(current_break));

        // store current break location
        if (current_loc != null && current_break >= break_limit) {
            trk_writer.add_break(current_time, current_loc, current_altitude(), current_speed, total_dist,
                    total_ascent(), current_hrate, current_power, (int)(current_cadence + 0.5f), (int)(current_temperature + 0.5f));

            break_time += current_break;
            current_break = 0;
        }
        last_loc = current_loc;
        // stop_loc keeps the stop position until track_finish clears it.
        stop_loc = current_loc;
        last_time = current_time;
        running = false;

        update_buttons();

        play_sound(6);
        show_toast(" Timer Stop ");

        update_view();
    }

    @Override
    public void track_finish(final int upload_list_id, final String author, final String description) {

        // Before stopping, recording_mode is forced to 0 and GPS is re-enabled in the service.
        // This is sent even while loading, unlike the other service commands here, so a replayed
        // indoor track leaves outdoor mode behind.
        if (!started) return;

        recording_mode = 0;
        startDataService("gps", "enable");

        // track_stop runs before finish_track so a pending long break is still written into the
        // open track.
        track_stop();
        trk_writer.finish_track();
        handler.post(new Runnable() {
            public void run() {
                map_overlay.finishTrack();
                map_view.setRotation(0);
            }
        });
        stop_loc = null;

        // Service
        if (!track_loading)
            startDataService("finish", null);

        // Track Time
        java.util.Date end_time = new GregorianCalendar().getTime();
        track_end_time = end_time.getTime();

        started = false;

        update_buttons();
        update_view();

        // Info Line
        File trk_file = trk_writer.get_file();
        // A null file means the track came from track_load_trk. No info line is added, the course
        // file is not deleted, no logs are sent, no upload happens and the layout is not reset.
        if (trk_file == null) return;                       // LOAD

        log("addInfoLine: " + trk_file.getPath());

        // Add Info Line

        TrkReader reader = new TrkReader(trk_file);
        // Times are converted to whole seconds and averages are rounded by adding 0.5 and casting,
        // e.g. avg_hrate 142.6 becomes 143.1 and is stored as 143.
        String temp = format("Calibrations: %d ", calibration_count);

        double total_asc = total_ascent();

        reader.addInfoLines(
                // strings
                author, description,
                (int)(track_begin_time/1000),    // unix_st (UTC)
                (int)(track_end_time  /1000),    // unix_en (UTC)
                (int)(total_time/1000),          // total_t
                (int)(break_time/1000),          // break_t
                trk_writer.num_points(),              // num
                num_laps,                        // num_laps
                total_dist,                      // dist
                total_asc,                       // asc
                max_speed,                       // max
                (int)(avg_hrate + 0.5),          // avg_hr  bpm
                max_hrate,                       // max_hr  bpm
                (int)(avg_power + 0.5),          // avg_pwr
                max_power,                       // max_pwr
                (int)(avg_cadence + 0.5),        // avg_cad rpm
                (int)(max_cadence),              // max_cad rpm
                (int)(min_temperature + 0.5),          // min_tmp
                (int)(max_temperature + 0.5),          // max_tmp
                temp                             // text_info
        );

        // delete Course file
        if (current_course_file.exists())
            current_course_file.delete();

        if (!track_loading)
            send_log_files(track_name + ".log");

        // Uploading happens only for a positive list id; track_load_trk passes 0.
        if(upload_list_id > 0)
            track_list_upload(upload_list_id, trk_file);

        // Layout
        if (!track_loading) {
            layout_set_map_mode(0);
        }
    }

    @Override
    public void track_cancel() {

        // Cancel stops the timer and clears `started` without calling finish_track, so no info
        // line is written and the service gets no finish command.
        if (!started) return;

        track_stop();

        started = false;

        update_buttons();
        update_view();
    }

    @Override
    public void lap_start(int lap_mode) {

        // The running totals are copied as lap baselines, so a lap's figures are the current
        // totals minus these values.
        num_laps ++;

        // Service: it writes an auto lap itself
        if (!track_loading && lap_mode == 0)
            startDataService("lap", null);

        trk_writer.add_lap();

        lap_num_points = num_points;
        lap_time = total_time;
        lap_dist = total_dist;
        lap_ascent = total_ascent();
        lap_descent = total_descent();
        lap_sum_hrate = sum_hrate;
        lap_sum_power = sum_power;
        lap_sum_cadence = sum_cadence;

        // Auto laps snap the baseline down to a whole multiple of the interval so they do not
        // drift. With lap_auto_time 5, lap_auto_millis is 300000 and total_time 612345 gives a
        // baseline of 600000. With lap_auto_dist 2 and total_dist 4123.4 m, the baseline becomes
        // 4000.
        long lap_auto_millis = lap_auto_time * 60000;
        int lap_auto_meters = lap_auto_dist * 1000;
        // mode 1: auto lap by time
        if (lap_mode == 1)
            lap_time = (int)(total_time / lap_auto_millis) * lap_auto_millis;

        // mode 2: auto lap by distance
        if (lap_mode == 2)
            lap_dist = (int)(total_dist / lap_auto_meters) * lap_auto_meters;

    }

    @Override
    public void track_load_gps(final File gps_file, final File crs_file, final boolean resume) {
        log("");
        log("track_load_gps");
        log("gps_file : " + gps_file.getPath());
        log("resume = " + resume);

        final MyDialog dialog = new MyDialog(this);
        final View v = dialog.addView(R.layout.dialog_progress);
        final TextView text_text = (TextView) v.findViewById(R.id.progress_text);
        final ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress_bar);
        final TextView info_text = (TextView) v.findViewById(R.id.progress_value);

        if (resume)
            dialog.setTitle(string_resume_track);
        else
            dialog.setTitle(string_load_track);

        dialog.show();

        final GpsReader gpsReader = new GpsReader(gps_file) {

            // The progress bar is refreshed every 25 points. stop_t holds the time of the last
            // stop event, and 0 means none seen yet.
            final static int PROGRESS_DELTA = 25;
            long stop_t = 0;

            public void writeLog(String text) {
                sTracksTrack.this.log(text);
            }

            public void handle_track_begin(final String name, final int num_lines, int mode) {

                // The bar maximum is 90% of the line count, e.g. 1000 lines give a maximum of 900.
                progress.setMax((int)(num_lines * 0.9));

                progress.setProgress(0);

                // File mode 0 is replayed as indoor recording (recording_mode 1, which track_start
                // treats as indoor) with no barometer; any other mode is replayed as outdoor.
                if (mode == 0) {
                    recording_mode = 1;
                    show_alt_profile = 1;
                    barometer = null;
                }
                else {
                    recording_mode = 0;
                    show_alt_profile = 2;
                }

                // Set again here because track_begin and track_start check it to skip service
                // commands and map mode changes.
                track_loading = true;
                barometer_pressure = 0;
                gps_loc = null;

                // Passing temporary true gives the TrkWriter a real file under track_folder with
                // the short name.
                track_begin(name, true);

                track_start();

                // track_begin calls map_overlay.clear_track, so the overlay is locked only
                // afterwards.
                map_overlay.lock();        // not before track begin!!

            }

            public void handle_track_point(int point_index, Location new_loc,
                                           double gps_alt, double srtm3_alt, double baro_alt, float dst, float spd,
                                           float prs, int hrate, int power, float cadence, float temperature) {

                long time = new_loc.getTime();

                double distance = srtm3Matrix.getDistance(new_loc);
                double dist_from_home;
                // -9999 stands for "no home location" when passed to set_location.
                if (home_loc == null)
                    dist_from_home = -9999;
                else
                    dist_from_home = new_loc.distanceTo(home_loc);

                // Each point goes through the same set_location path as a live fix; the recorded
                // distance and speed are passed as dst and spd.
                sTracksTrack.this.set_location(new_loc, gps_alt, srtm3_alt, baro_alt, distance, dist_from_home, dst, spd, 0.0);

                // Heart rate counts only when positive, and a min_hrate of 0 is treated as unset.
                if (hrate > 0) {
                    current_hrate = hrate;
                    if (hrate > max_hrate)
                        max_hrate = hrate;
                    if (hrate < min_hrate || min_hrate == 0)
                        min_hrate = hrate;
                }

                // Power and cadence are taken even when zero, so a zero overwrites the current
                // value; the maxima only grow.
                current_power = power;
                if (power > max_power)
                    max_power = power;

                current_cadence = cadence;
                if (cadence > max_cadence)
                    max_cadence = cadence;

                // Values of -100 and below mean no temperature reading and leave the stored values
                // untouched.
                if (temperature > -100) {
                    current_temperature = temperature;
                    if (temperature > max_temperature)
                        max_temperature = temperature;
                    if (min_temperature == -100 || temperature < min_temperature)
                        min_temperature = temperature;
                }

                // show timer and distance
                sTracksTrack.this.timer_action(time);

                // update progress bar every PROGRESS_DELTA track points

                if ((point_index % PROGRESS_DELTA) == 0)
                    update_progress(point_index);
            }

            public void handle_track_end() {
                update_progress(getTrackLength());
            }

            public void handle_start(long time) {
                // A start after a stop moves the gap from total_time into break_time. For example,
                // a stop at 1000000 ms and a start at 1090000 ms gives t = 90000.
                if (stop_t != 0) {
                    long t = time - stop_t;
                    writeLog("BREAK: t = " + t);
                    break_time += t;
                    total_time -= t;
                }
            }

            public void handle_stop(long time) {
                stop_t = time;
            }

            public void handle_lap() {
                lap_start(0);
            }

            // The reader runs on a MyThread, so the bar and text are updated by a Runnable posted
            // to the UI handler.
            public void update_progress(final int file_pos) {

                handler.post(new Runnable() {
                    public void run() {
                        String text = sTracksTrack.this.time_to_hm(total_time) + " h        ";
                        if (total_dist < 1000)
                            text += sTracksTrack.this.format("%3.0f m", total_dist);
                        else
                            text += sTracksTrack.this.format("%5.1f km", (total_dist/1000));

                        text += sTracksTrack.this.format("         %4.0f m", sTracksTrack.this.total_ascent());

                        final String info_str = text;

                        progress.setProgress(file_pos);
                        info_text.setText(info_str);
                    }
                });

            }
        };

        // Set before the thread starts, so any track_begin or track_start call made meanwhile
        // already skips the service.
        track_loading = true;

        text_text.setText(gpsReader.readTrackName());
        info_text.setText("00:00 h");

        // The background sequence is: set buttons for resume, wait, load the course, wait, replay
        // the GPS file, hand over to the service or stop, finalize the map, and finally dismiss
        // the dialog.
        new MyThread() {
            public void run() {

                if (resume)
                    handler.post(new Runnable() {
                        public void run() {
                            set_button_left("LAP");
                            set_button_right("STOP");
                        }});

                sleep(500);

                // read course
                if (crs_file != null && crs_file.exists())
                    course_load_trk(crs_file, false);

                sleep(500);

                // read gps file
                gpsReader.read();

                log("");
                log("End of Resume");
                log("count = " + gpsReader.getTrackLength());
                log("total_time = " + sTracksTrack.this.time_to_hms(total_time));
                log("break_time = " + sTracksTrack.this.time_to_hms(break_time));
                log("current_break = " + sTracksTrack.this.time_to_hms(current_break));
                log(sTracksTrack.this.format("total ascent   = %.2f", totalAsc.getAscent(2)));
                log("");

                // On resume the service continues the named track and gps_loc becomes the last
                // replayed fix. Otherwise the locations are cleared and the timer is stopped,
                // while `started` stays true.
                if (resume) {
                    startDataService("resume", gpsReader.getTrackName());
                    gps_loc = current_loc;
                }
                else {
                    gps_loc = null;
                    current_loc = null;
                    track_stop();
                }



                // end progress dialog thread

                handler.post(new Runnable() {
                    public void run() {
                        progress.setProgress(gpsReader.getTrackLength()/50 + 1);

                        map_view.setRotation(0);
                        map_overlay.finishTrack();
                        map_overlay.unlock();
                        map_overlay.zoomToPath();
                        map_view.postInvalidate();
                    }});

                // Leaves the final figures in the dialog for about two seconds before it closes.
                sleep(2000);

                handler.post(new Runnable() {
                    public void run() {

                        dialog.dismiss();

                        // track_loading is cleared on the UI thread only after the dialog closes,
                        // so service commands stay suppressed until then.
                        track_loading = false;

                        update_view();

                        splash_layout.setVisibility(View.GONE);

                    }});
            }
        }.start();
    }

    @Override
    public void course_load_trk(File crs_file, final boolean show_course) {

        log("course_load_trk: file = " + crs_file.getPath());

        TrkReader reader = new TrkReader(crs_file) {

            public boolean handle_track_begin(int track_number, String name) {
                log("Loading Course: " + name);
                course_name = name;
                return true;
            }
            public boolean handle_trackpoint(int index, Location new_loc, double dist, double speed,
                                             double ascent, int hrate, int power, int cadence, int temperature) {

                double altitude = new_loc.getAltitude();

                // Points with altitude -9999 have no elevation. They are skipped in the chart but
                // still drawn on the map. The x axis is the distance in km.
                if (altitude != -9999)
                    elevation_chart.addChartPoint(3, dist/1000, altitude);
                map_overlay.addCoursePoint(new_loc);

                return true;
            }

        };


        // Clearing chart 3 and the course overlay first lets a new course replace the old one.
        // Resetting the bounding box makes zoomToPath fit only the new path.
        elevation_chart.clearChart(3);        // Course
        map_overlay.lock();
        map_overlay.clear_course();
        map_overlay.reset_bounding_box();
        map_view.setRotation(0);

        if (show_course && view_visible[3]) {
            handler.post(new Runnable() {
                public void run() {
                    int course_position = viewPager.getCurrentItem();
                    // Moves forward from the current page until position_to_layout returns 3;
                    // view_visible[3] is checked first, so that layout is shown.
                    while (position_to_layout(course_position) != 3)
                        course_position++;
                    viewPager.setCurrentItem(course_position, false);
                }
            });
        }

        reader.read();

        reader.getTrackName();
        course_total_dist = reader.getTotalDistance();
        course_total_ascent = reader.getTotalAscent();
        course_total_time = reader.getTotalTime();

        course_remaining_dist = course_total_dist;
        course_remaining_ascent = course_total_ascent;
        course_remaining_time = course_total_time;

        // When the course is shown, the overlay is unlocked after 2.5 s. Otherwise it stays locked
        // here, and in track_load_gps it is unlocked by the final UI post.
        if (show_course && view_visible[3]) {
            handler.post(new Runnable() {
                public void run() {
                    map_overlay.zoomToPath();
                    map_view.postInvalidate();
                }
            });

            new MyThread() {
                public void run() {
                    sleep(2500);
                    handler.post(new Runnable() {
                        public void run() {
                            map_overlay.unlock();
                        }
                    });
                }
            }.start();

        }
    }

    @Override
    public void track_load_trk(File trk_file) {

        log("track_load_trk");
        log("trk_file = " + trk_file.getPath());
        log("");

        // The name is passed to track_begin with temporary false, so the writer gets no file and
        // the existing .trk is not rewritten.
        final String trk_name = trk_file.getName().replace(".trk", "");

        // A 250000-byte file gives a maximum of 244, the same kB unit as get_file_pos()/1024
        // below.
        int num_bytes = (int)(trk_file.length()/1024);        // show [kBytes]

        final MyDialog dialog = new MyDialog(this, string_load_track);
        final View v = dialog.addView(R.layout.dialog_progress);
        final TextView text_text = (TextView) v.findViewById(R.id.progress_text);
        final ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress_bar);
        final TextView info_text = (TextView) v.findViewById(R.id.progress_value);

        text_text.setText(trk_name);

        progress.setMax(num_bytes);
        progress.setProgress(0);
        info_text.setText("00:00 h          0 m");

        dialog.show();

        final TrkReader trk = new TrkReader(trk_file) {

            // The last point's values are kept so a break record can repeat that point.
            int current_hrt = 0;
            int current_pwr = 0;
            int current_cad = 0;
            int current_tmp = 0;
            Location current_loc = null;

            public void handle_break(int index, long time) {
                // A break re-sends the previous point, same Location object, with the break's
                // later time and zero distance, speed and ascent, so timer_action sees time pass
                // without movement. Break times that are not later are ignored.
                if (current_loc != null && time > current_loc.getTime()) {
                    current_loc.setTime(time);
                    handle_trackpoint(index, current_loc, 0, 0, 0, current_hrt, current_pwr, current_cad, current_tmp);
                }
            }

            public boolean handle_trackpoint(int index, Location new_loc, double dist, double speed,
                                             double ascent, int hrt, int pwr, int cad, int tmp) {

                current_loc = new_loc;
                current_hrt = hrt;
                current_pwr = pwr;
                current_cad = cad;
                current_tmp = tmp;

                long time = new_loc.getTime();

                double altitude = new_loc.getAltitude();
                // Standard-atmosphere pressure from altitude: p = barometer_nn * (1 - 0.0065 h /
                // 288.15)^5.225. For h = 1000 m the factor is about 0.888, so 1013.25 gives about
                // 899.
                float barometer = (float)(barometer_nn * Math.pow(1.0 - 0.0065 * altitude / 288.15, 5.225));

                double distance = srtm3Matrix.getDistance(new_loc);

                double dist_from_home;
                if (home_loc == null)
                    dist_from_home = -9999;
                else
                    dist_from_home = new_loc.distanceTo(home_loc);

                // A trk point has one altitude, so it is passed as the GPS, SRTM3 and barometric
                // value alike.
                sTracksTrack.this.set_location(new_loc, altitude, altitude, altitude, distance, dist_from_home, dist, speed, 0.0);

                // Only positive results replace the stored pressure.
                if (barometer > 0)
                    sTracksTrack.this.barometer_pressure = barometer;

                currentAltitude[2] = altitude;

                if (hrt > 0) {
                    current_hrate = hrt;
                    if (hrt > max_hrate)
                        max_hrate = hrt;
                    if (hrt < min_hrate || min_hrate == 0)
                        min_hrate = hrt;
                }
                // Unlike the GPS replay, a zero power or cadence keeps the previous current value.
                if (pwr > 0) {
                    current_power = pwr;
                    if (pwr > max_power)
                        max_power = pwr;
                }
                if (cad > 0) {
                    current_cadence = cad;
                    if (cad > max_cadence)
                        max_cadence = cad;
                }
                if (tmp > -100) {
                    current_temperature = tmp;
                    if (tmp > max_temperature)
                        max_temperature = tmp;
                    if (min_temperature == -100 || tmp < min_temperature)
                        min_temperature = tmp;
                }

                sTracksTrack.this.timer_action(time);           // show timer and distance

                final int progress_pos = get_file_pos() / 1024;         // show [kB]

                String text = sTracksTrack.this.time_to_hm(total_time) + " h          ";
                if (total_dist < 1000)
                    text += sTracksTrack.this.format("%3.0f m", total_dist);
                else
                    text += sTracksTrack.this.format("%3.0f km", (total_dist/1000));

                text += sTracksTrack.this.format("          %4.0f m", sTracksTrack.this.total_ascent());

                final String info_str = text;

                // Progress Bar
                handler.post(new Runnable() {
                    public void run() {
                        progress.setProgress(progress_pos);
                        info_text.setText(info_str);
                    }
                });

                return true;
            }
        };

        new MyThread() {
            public void run() {

                track_loading = true;

                track_begin(trk_name, false);
                track_start();

                // track_begin clears the track overlay, so locking and resetting the box must come
                // after it.
                map_overlay.lock();        // after track_begin!!!
                map_overlay.reset_bounding_box();
                trk.read();
                // track_finish calls track_stop again, but that returns at once because `running`
                // is already false.
                track_stop();
                track_finish(0, null, null);
                gps_loc = null;

                // Cleared before the UI post, unlike track_load_gps, which clears it only after
                // dismissing its dialog.
                track_loading = false;


                handler.post(new Runnable() {
                    public void run() {
                        map_view.setRotation(0);
                        map_overlay.finishTrack();
                        map_overlay.unlock();
                        map_overlay.zoomToPath();
                        map_view.postInvalidate();

                        if (view_visible[3]) {
                            int pos = viewPager.getCurrentItem();
                            while (position_to_layout(pos) != 3)
                                pos++;
                            viewPager.setCurrentItem(pos, false);

                            lock_view_pager();

                            map_overlay.zoomToPath();
                            map_view.postInvalidate();
                        }

                        // A negative break left by the replay is clamped to 0 before the view is
                        // refreshed.
                        if (current_break < 0)
                            current_break = 0;

                        update_view();
                    }
                });

                // The dialog is dismissed one second after the map is finalized.
                sleep(1000);

                handler.post(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }}.start();
    }


    @Override
    void track_simplify(final String trk_name, final File in_file, final File out_file) {

        final double eps = track_simplify_eps;

        final TrkWriter trk_writer = new TrkWriter(out_file);
        // Points are buffered in chunks of 1024. dp.run fills buffer_out with the indices of the
        // kept points and returns how many there are.
        final TrackPoint[] buffer = new TrackPoint[1024];
        final int[] buffer_out = new int[1024];

        DouglasPeucker dp = new DouglasPeucker(eps) {
            public double distance_to_line(int p1, int p2, int p) {
                // The indices passed by DouglasPeucker refer to slots in the current buffer chunk.
                return Geometry.distance_to_line(buffer[p1].getLocation(), buffer[p2].getLocation(), buffer[p].getLocation());
            }
        };


        TrkReader reader = new TrkReader(in_file) {

            Location current_loc = null;
            int points_in = 0;
            int points_out = 0;


            int count = 0;

            public boolean handle_track_begin(int track_number, final String track_name) {
                // Each track in the input restarts the buffer and is written under the passed
                // trk_name, not the name stored in the file.
                count = 0;
                trk_writer.begin_track(trk_name, null);
                return true;
            }

            public void handle_track_end() {
                // Flushes the last, partly filled chunk before closing the track; points_out then
                // holds the total kept across all chunks.
                int num = dp.run(buffer_out, count);
                for (int i = 0; i < num; i++)
                    trk_writer.add_point(buffer[buffer_out[i]]);

                trk_writer.finish_track();


                points_out += num;
                show_toast("simplify: " + points_in + " ---> " + points_out);
            }

            public boolean handle_trackpoint(int index, Location new_loc, double dist, double speed,
                                             double ascent, int hrate, int power, int cadence, int temperature) {

                points_in++;

                buffer[count++] = new TrackPoint(0, new_loc, dist, ascent, hrate, power, cadence, temperature);

                // Each full chunk is simplified on its own, so simplification never spans a chunk
                // border. For example, 2500 points run as 1024, 1024 and then 452 in
                // handle_track_end.
                if (count == buffer.length) {
                    int num = dp.run(buffer_out, count);
                    for (int i = 0; i < num; i++)
                        trk_writer.add_point(buffer[buffer_out[i]]);

                    points_out += num;
                    count = 0;
                }

                return true;
            }
        };

        // spinner
        final MyProgressDialog spinner = new MyProgressDialog(this);
        spinner.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_SPINNER);
        spinner.setBackgroundColor(-6710887); // 60% grey
        spinner.setMessage("Loading " + trk_name);
        spinner.show();

        // read trk file
        reader.read();

        // create info line of the simplified track
        TrkReader reader2 = new TrkReader(out_file);
        // out_file is complete only after reader.read returns, so the info line is built from the
        // written file afterwards.
        reader2.createInfoLine();

        // The spinner is dismissed 1.5 s later from a background thread.
        new MyThread() {
            public void run() {
                sleep(1500);
                spinner.dismiss();
            }
        }.start();

    }  // simplify

}
