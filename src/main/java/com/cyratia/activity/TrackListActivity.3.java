package com.cyratia.activity;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import com.cyratia.gpx.FitWriter;
import com.cyratia.gpx.TrkReader;
import com.cyratia.share.dialog.MyProgressDialog;
import java.io.File;
import java.util.ArrayList;

public class TrackListActivity extends FragmentActivity {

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
            // Copied into finals because total_points is reassigned above and an anonymous
            // Runnable can only capture effectively final values.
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

                @Override
                public void file_error(String file_name, String message) {
                    log(message);
                }

                // handle pause/resume
                @Override
                public void handle_break(int seq_no, long resume_time) {
                    fit.add_break(resume_time);
                }

                @Override
                public boolean handle_trackpoint(int index, Location loc, double dist, double speed, double ascent, int hr, int power, int cadence, int temp) {

                    counter++;
                    count++;

                    // Posting only every 100th point keeps the handler queue short; 1050 points
                    // post 10 updates, and the last 50 show only through the final setProgress.
                    if (dialog != null && counter % 100 == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reads counter when the runnable runs, not when it was posted, so
                                // the bar may show a later count than the multiple of 100 that
                                // triggered it.
                                dialog.setProgress(counter);
                            }
                        });
                    }

                    // Altitude goes to the writer as float and the ascent as int, truncating 21.7
                    // to 21.
                    long time = loc.getTime();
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

        if (dialog != null) {
            final int num_points = total_points;
            final MyProgressDialog progress = dialog;
            // Posted after close, so the bar reaches its max only once the file is complete.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progress.setProgress(num_points);
                    // With a message, the bar is reused: number format cleared and progress reset
                    // to 0 right after being set full.
                    if (msg != null) {
                        progress.setProgressNumberFormat("");
                        progress.setMessage(msg);
                        progress.setProgress(0);
                    }

                }
            });
        }

    }

    Handler handler;

    Drawable getDrawableRes (int res) {
        return getDrawable(res);
    }

    /**
     * A field rather than a local, because the anonymous reader and the posted runnables both
     * change and read it; it is reset to 0 per export and counts points across all tracks.
     */
    int counter;
}
