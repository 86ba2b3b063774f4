/*
 * Lists a rider's Strava activities, uploads, downloads and deletes them, and converts track files
 * between FIT, GPX and the app's own trk format. The Strava methods send a request through the
 * strava client and then read its outcome with getResult() and getError(). Upload responses are
 * parsed by plain string search. Download and delete find an activity id by matching a track name
 * against strava_name_list. Every UI change is posted through handler, so these methods can be
 * called from worker threads. Imports stream points into a TrkWriter while keeping a running
 * distance and an ascent total, and exports read a trk file twice, once to count its points and
 * once to write them.
 */
package com.cyratia.activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyratia.stracks.R;
import androidx.fragment.app.FragmentActivity;
import com.cyratia.accounts.Strava;
import com.cyratia.gpx.FitReader;
import com.cyratia.gpx.GpxReader;
import com.cyratia.gpx.GpxWriter;
import com.cyratia.gpx.TrackPoint;
import com.cyratia.gpx.TrkReader;
import com.cyratia.gpx.TrkWriter;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.dialog.MyToast;
import com.cyratia.share.system.MyThread;
import java.io.File;
import java.util.ArrayList;

public class TrackListActivity extends FragmentActivity {

  Strava strava = new Strava();
  /**
   * Every view update in this code goes through this handler, which lets worker threads such as
   * the Strava paging thread and the import threads change the UI.
   */
  Handler handler;

  File strava_dir;
  File trash_dir;
  File track_dir;
  File server_dir;
  File tmp_dir;

  TextView title_bar;
  ProgressBar progress_bar;

  Context context;

  String string_course;
  String string_courses;

  String string_ok;

  /**
   * refresh_title expects one entry per element of file_list and logs a mismatch when the sizes
   * differ.
   */
  int[] track_status;

  ArrayList<File> file_list;
  ArrayList<File> server_file_list;

  /**
   * When set, the title shows a course count and leaves out distance and ascent.
   */
  boolean course_mode;

  /**
   * The title prints sum_dist as kilometres and sum_ascent as metres; for the Strava directory
   * they are copied from the account totals.
   */
  float sum_dist;
  float sum_ascent;

  /**
   * Both lists are cleared at the start of each strava_track_list call, before the pages are
   * loaded again.
   */
  ArrayList<File> strava_file_list = new ArrayList<>();
  /**
   * Entries are matched by the prefix of a track name; the text after "id=" is taken as the
   * activity id, and "manual=true" marks a manual activity.
   */
  ArrayList<String> strava_name_list = new ArrayList<>();
  int strava_total_trks;
  float strava_total_dist;
  float strava_total_asc;

  /**
   * Loads the first page of 100 activities on the calling thread, and loads any further pages on a
   * background thread.
   */
  void strava_track_list() {

    if (!strava_login_check(false)) return;

    set_title("www.strava.com");

    strava.loadAthleteTotals();
    strava_total_trks = strava.getTotalTracks();
    // The account total distance is converted from metres to kilometres, so 12345 becomes 12.345.
    strava_total_dist = strava.getTotalDistance() * 0.001f;
    strava_total_asc = strava.getTotalAscent();

    strava_file_list.clear();
    strava_name_list.clear();

    // The return value is counted as the number of activities that this page added.
    final int first_count = strava_track_page(1, 100);

    // The header count changes only while the Strava directory is still the one on screen.
    if(current_dir==strava_dir) handler.post(new Runnable() {
      @Override
      public void run() {
        header3.setText(format("%d", first_count));
      }
    });

    // When the first page already holds every activity in the account totals, no background paging
    // is needed.
    if (first_count == strava_total_trks) {
      return;
    }

    // load the remaining pages in the background
    new MyThread() {
      // This running total belongs to the thread; each posted Runnable reads it when it runs, so
      // it may show a later value than the one at the time of posting.
      int count = first_count;

      @Override
      public void run() {
        // Pages 2 to 20 of 100 entries each cap the listing at 2000 activities. A page with fewer
        // than 100 entries ends the loop early.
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
        // The running count stays visible for two seconds before the header goes back to "Strava".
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
   * Returns the upload's status text when the response's error field is null or absent, and
   * returns the error text otherwise. For example, {"id":123,"error":null,"status":"ready","x":1}
   * gives "ready". Each value is cut from just after its key up to the next comma, with quotes
   * removed.
   */
  String strava_upload_status(String id) {
    strava.checkUploadStatus(id);
    String activity_id = "";
    String error = "";
    String status = "";
    String result = strava.getResult();
    if (result==null) {
      // With no result, the client's error text is returned as it is.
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
        // A response without an error key counts as a success, so the status is returned.
        error = "null";
      }
      int idx4 = result.indexOf("\"status\":");
      if (idx4!=-1) {
        idx4 += 9;
        int idx5 = result.indexOf(",", idx4);
        status = result.substring(idx4, idx5).replace("\"", "").trim();
      }
    }
    if (error.equals("null")) return status;
    else return error;
  }

  /**
   * Returns the new activity id, or "0" when the format is not gpx or fit, the login check fails,
   * the request fails or the response has an error. Unlike strava_upload_status, this method
   * treats a response as a success only when its error field reads "null".
   */
  String strava_upload(File file, String ext, final String name, String description) {
    String activity_id = "0";
    if(!ext.equals("gpx")&&!ext.equals("fit")) {
      acknowledge("Strava Upload", "Unsupported Format: " + ext);
      return "0";
    }
    if(!strava_login_check(true)) return "0";
    // Every upload is sent with the activity type "ride".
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
      // On any error the whole raw response is shown to the user and the id falls back to "0".
      if (!error.equals("null")) {
        acknowledge(name, result);
        activity_id = "0";
      }
    }
    return activity_id;
  }

  /**
   * Returns true only when the client's error text is empty after the download. Unknown names and
   * manual activities are refused, with a dialog, before any request is sent.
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
    if (!strava.getError().equals("")) {
      acknowledge("Strava Error", strava.getError());
      return false;
    }
    return true;
  }

  /**
   * Takes the first entry whose text starts with name and returns everything after "id=". For
   * example, "Ride 3 id=987" with name "Ride 3" gives "987". A matching entry without "id=" still
   * stops the search, so the method returns null and shows a dialog.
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
   * Uses the same first-prefix match as strava_track_id; a name with no match counts as not
   * manual.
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
   * The id lookup runs on the caller's thread, and the delete request runs on a worker. The worker
   * then hides the progress bar and refreshes the list whatever the outcome.
   */
  void strava_delete(String name) {
    if(!strava_login_check(true)) return;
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
   * Does nothing if the dialog is already closed, and logs any exception from dismiss() instead of
   * passing it on.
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
   * The dialog is built at once but shown through handler, and not at all if the activity is
   * finishing. The OK button gets no listener of its own.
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
   * Enlarges the first up-arrow character by a factor of 1.4, which is the arrow that
   * refresh_title places in front of the ascent unit.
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

  TrackListAdapter track_list_adapter;

  /**
   * Also tells the adapter that its data changed, so the list redraws each time the bar is shown
   * or hidden.
   */
  void show_progress_bar(final boolean f) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        track_list_adapter.notifyDataSetChanged();
        if(f) progress_bar.setVisibility(View.VISIBLE);
        else progress_bar.setVisibility(View.INVISIBLE);
      }
    });
  }

  TextView header3;
  File current_dir;

  /**
   * For Strava, the count and sums come from the account totals, not from the entries loaded so
   * far.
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
      count = strava_total_trks;
      sum_dist = strava_total_dist;
      sum_ascent = strava_total_asc;
    }

    if(course_mode) {
      if(count==1) stitle = format("%d  ",count)+string_course;
      else stitle = format("%d  ",count)+string_courses;
    }
    else {
      // Without any distance or ascent, "Track" is singular for a count of 1 and plural otherwise.
      // With figures present, "Tracks" is always used.
      if(sum_dist==0&&sum_ascent==0) {
        stitle = format("%d Track",count);
        if(count!=1) stitle += "s";
      }
      else stitle = format("%d Tracks",count);
      if(sum_dist>0) stitle += format("  %6.0f km",sum_dist);
      if(sum_ascent>0) stitle += format("  %7.0f \u2191m",sum_ascent);
    }

    if(current_dir==track_dir||current_dir==server_dir||current_dir==strava_dir) {
      // A size mismatch is only logged; the loop below then asserts that every file_list index is
      // valid in track_status.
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
   * Both helpers move a file by renaming it into dir, keeping its name here and using the given
   * name in move_file.
   */
  void move_file_to_dir(File f, File dir) {
    f.renameTo(new File(dir, f.getName()));
  }
  void move_file(File old, File dir, String name) {
    old.renameTo(new File(dir, name));
  }

  /**
   * Sets the progress bar's maximum to the file size in KB and estimates progress as 0.025 KB per
   * record. Record 400, for example, counts as 10 KB.
   */
  void import_fit(final File fit_file, final File trk_file, final ProgressBar progress_bar) {
    log("import_fit: file = "+fit_file.getName());
    long flen = fileSize(fit_file);

    final int kb = (int)(flen/1024);

    progress_bar.setMax(kb);
    progress_bar.setProgress(0);

    FitReader freader = new FitReader(fit_file.getPath()) {

      TrkWriter trk_writer;

      @Override
      public void handle_track_begin(int activity, String date) {
        // The writer is created only when the track begins, and the track is named by the first 10
        // characters of the date string.
        trk_writer = new TrkWriter(trk_file);
        String devname = Build.MODEL;
        trk_writer.begin_track(date.substring(0, 10), devname);
      }

      // Ascent counts only climbs of more than 3 m from the last reference altitude. For altitudes
      // 100, 102, 104, 103 and 108, the ascent is 4 at 104 and 8 at 108.
      final double ascent_eps = 3.0;

      double total_dist = 0;
      double total_ascent = 0;
      double ascent_last_alt = 0;
      Location last_loc = null;
      float lastkb = 0f;

      @Override
      public void handle_trackpoint(int record, Location loc, double timer_minutes, int hr, int cad) {


        if (progress_bar!=null) {
          float kb = record * 0.025f;
          // A progress update is posted only once the estimate passes the last posted value by
          // more than 1 KB, which is about every 41 records.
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
          if (last_loc == null) return;
          double lat = last_loc.getLatitude();
          alt = last_loc.getAltitude();
          lon = last_loc.getLongitude();
          loc.setAltitude(alt);
          loc.setLongitude(lon);
          loc.setLatitude(lat);
        }
        if (last_loc != null) {
          // distanceTo gives metres, so total_dist holds the running distance in metres that is
          // stored with each point.
          total_dist += loc.distanceTo(last_loc);
        }
        if (last_loc == null) {
          ascent_last_alt = alt;
        } else {
          double alt_diff = alt - ascent_last_alt;
          if (Math.abs(alt_diff) > ascent_eps) {
            if (alt_diff > 0) total_ascent += alt_diff;
            ascent_last_alt = alt;
          }
        }
        TrackPoint trkpt = new TrackPoint(0, loc, total_dist, total_ascent, hr, cad, 0, 0);
        trk_writer.add_point(trkpt);
        last_loc = loc;
      }

      @Override
      public void handle_lap(int lap) {
        // A lap that arrives before the track begins is ignored, because no writer exists yet.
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
        int n = trk_writer.finish_track();
        // A track with no points leaves no file. Otherwise the text of track_labels1 up to its
        // first "@" is added as labels, so "Ride@x" gives "Ride".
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
    freader.read();
    // A reader error is shown in a dialog and skips the info line.
    String errmsg = freader.get_error();
    if (errmsg != null) {
      acknowledge("FIT Error", errmsg);
      return;
    }
    TrkReader trkreader = new TrkReader(trk_file);
    trkreader.createInfoLine();
  }

  /**
   * Shows a dialog with a progress bar and imports on a worker into tmp_dir/fit_import.trk. After
   * a 500 ms pause the worker closes the dialog and opens the track editor, named after the file
   * name with ".fit" removed.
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
        File trk_file = new File(tmp_dir,"fit_import.trk");
        import_fit(fit_file,trk_file,progress);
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
   * Only the part before its first "@" is used, as labels for FIT imports.
   */
  String track_labels1;

  /**
   * point_handler returns the opposite of this flag; when the flag is set, import_gpx deletes the
   * partial file.
   */
  boolean gpx_importing_canceled = false;

  /**
   * Reads the GPX file twice: the first pass gives the track name and the point count for the
   * progress maximum, and the second pass writes the points. The ascent threshold here is 2 m.
   */
  void import_gpx(File gpx_file, final File trk_file, final ProgressBar progress_bar) {
    log("import_gpx: file = "+gpx_file.getName());

    GpxReader gpx_reader = new GpxReader(gpx_file) {
      public void write_log(String text) { log(text); }
    };
    gpx_reader.read();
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
        // A progress update is posted for every point; each Runnable reads count when it runs.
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
        TrackPoint trkpt = new TrackPoint(0, loc, total_dist, total_ascent, hr, cad, 0, 0);
        trk_writer.add_point(trkpt);
        last_loc = loc;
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
    // The trk file is kept, with an info line, only when the import was not canceled and wrote at
    // least one point.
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
   * Works like import_fit_dialog and writes to the same temporary file in tmp_dir, removing ".gpx"
   * from the name.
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
   * A first reader only counts the points for the progress maximum; the second reader's callbacks
   * write every point into one lap of a GPX track named after the trk file.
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

    final int number_of_points = trkreader.number_of_points();
    if(progress!=null) handler.post(new Runnable() {
      @Override
      public void run() {
        progress.setMax(number_of_points);
      }
    });

    final GpxWriter gpx_writer = new GpxWriter(gpx_file);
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
        // Progress is posted only on every 100th point, such as points 100, 200 and 300.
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
        // Time, position, altitude, speed, heart rate and power are passed on; cadence and
        // temperature are not.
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

    // Once reading is done, the bar is filled. When a finish text is given, the number format is
    // cleared, the message is replaced and the bar is reset to 0.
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
   * Wraps the single trk file in a list and hands it to the overload that takes a list of track
   * files.
   */
  void export_fit(File trk_file, File fit_file, MyProgressDialog progress, String finish_text) {
    String activity = trk_file.getName().replace(".trk","");
    log("export_fit: "+activity);
    ArrayList<File> list = new ArrayList<>();
    list.add(trk_file);
    export_fit(list,fit_file,progress,finish_text);
  }

}
