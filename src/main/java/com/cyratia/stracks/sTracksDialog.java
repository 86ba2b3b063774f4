/*
 * Builds and shows the activity's dialogs and toasts. They cover recording control (start, pause,
 * finish, discard, resume, playback), waypoints and calibration, map tile download, sensor setup
 * for ANT+ and Bluetooth, and developer tools, all on top of the fields and helpers inherited from
 * sTracksLanguage. Most button handlers change shared activity state such as running, started, the
 * label lists or the sensor fields, then call write_config or startDataService to persist or pass
 * the change on. Slow work (geocoding, HTTP, tile counting and download, folder deletion) runs on
 * MyThread workers, and their results are posted back through handler or runOnUiThread before any
 * view is touched.
 */
package com.cyratia.stracks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cyratia.activity.WebViewActivity;
import com.cyratia.share.bluetooth.BluetoothDialog;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.dialog.MyToast;
import com.cyratia.share.geo.WayPoint;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract activity layer that turns the state kept by its superclasses into user dialogs; most
 * public methods override hooks declared higher in the hierarchy so other code can ask for a
 * dialog without building it.
 */
public abstract class sTracksDialog extends sTracksLanguage {

    /**
     * Text-to-speech engine created by config_text_to_speech; it is replaced on each call and shut
     * down in onDestroy.
     */
    private TextToSpeech tts;

    /**
     * Suppressed while track_loading is set, so loading a track produces no toast noise; otherwise
     * the toast is built inside a Runnable posted to handler rather than inline, so callers need
     * not be on the thread handler serves.
     */
    @Override
    public void show_toast(final String txt) {
        if (track_loading)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                final MyToast toast = new MyToast(context,txt, R.drawable.tv_back_white1);
                toast.setTextColor(Color.BLACK);
                toast.show();
            }
        });
    }

    @Override
    public void show_toast_long(final String txt) {
        if (track_loading)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                final MyToast toast = new MyToast(context, txt, R.drawable.tv_back_white1);
                toast.setTextColor(Color.BLACK);
                toast.show_long();
            }
        });
    }

    /**
     * Same posting and track_loading rules as show_toast, but with the grey background and
     * MyToast's default text colour instead of forced black.
     */
    @Override
    public void show_toast1(final String txt) {
        if (track_loading)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                new MyToast(context,txt, R.drawable.tv_back_grey2).show();
            }
        });
    }

    /**
     * OK finishes the activity, so this is meant for messages after which the screen cannot
     * continue.
     */
    @Override
    public void acknowledge_finish(String message, String title) {
        MyDialog dialog = new MyDialog(this,title);
        dialog.setMessage(message);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish(); }
        });
        dialog.show();
    }

    /**
     * timeout picks the behaviour: any value >= 0 adds an OK button, and any non-zero value closes
     * the dialog after abs(timeout) ms. For example, -5000 gives no button and closes after 5 s,
     * 3000 gives OK plus closing after 3 s, and 0 gives OK and stays open.
     */
    @Override
    public void acknowledge_dialog(String message, String title, long timeout) {
        final MyDialog dialog = new MyDialog(this,title);
        dialog.setMessage(message);
        if (timeout >= 0)
            dialog.setPositiveButton("OK",null);
        dialog.show();
        if (timeout != 0) {
            // A fresh Timer is used for each dialog and cancelled inside its own task, so its
            // background thread ends after the single dismiss.
            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                public void run() {
                    dialog.dismiss(); // when the task active then close the dialog
                    t.cancel(); // also stop the timer thread
            }}, Math.abs(timeout));
        }
    }

    /**
     * Posts to handler with a null title and timeout 0, so the dialog gets an OK button and stays
     * until the user closes it.
     */
    @Override
    public void acknowledge(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                acknowledge_dialog(message, null,0);
            }
        });
    }

    @Override
    public void acknowledge(final String title, final String message, final long timeout) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                acknowledge_dialog(message, title, timeout);
            }
        });
    }

    /**
     * Delegates with timeout 0: OK button, no automatic close.
     */
    @Override
    public void acknowledge(final String title, final String message) {
        acknowledge(title, message, 0);
    }

    @Override
    public boolean confirm(String title, String message) {
        MyDialog dialog = new MyDialog(this,title);
        dialog.setMessage(message);
        dialog.setPositiveButton(string_yes,null);
        dialog.setNegativeButton(string_no, null);
        dialog.show();
        return false;
    }

    /**
     * Warns that the app will close in 15 s unless the user reacts; when the countdown runs out
     * the activity finishes with RESULT_OK.
     */
    @Override
    public void interaction_timeout_dialog() {
        log("Interaction Timeout Dialog");
        MyDialog dialog = new MyDialog(this,"Interaction Timeout");
        int pad = DipToPixels(10);
        final TextView tv = dialog.newTextView();
        tv.setTextSize(19);
        tv.setPadding(pad,pad,pad,pad/2);
        tv.setText("Finish sTracks in 15 sec.");
        dialog.addView(tv);
        // 15000 ms total with a tick every 1000 ms; each tick rewrites the text with the remaining
        // whole seconds (millis/1000) and a note on whether recording continues or has stopped.
        final CountDownTimer cd = new CountDownTimer(15000,1000) {
            @Override
            public void onTick(long millis) {
                String txt = "Die App schließt in "+(millis/1000)+" sec.\n";
                if (running)
                    txt += "\n"+string_recording_continues;
                else if (started)
                    txt += "\n"+string_recording_stopped;
                tv.setText(txt);
            }
            @Override
            public void onFinish() {
                log("FINISH (Interaction Timeout)");
                // The data service is stopped only for a started but paused recording; a running
                // recording keeps its service after the activity finishes.
                if (started && !running)
                    stopDataService();
                setResult(RESULT_OK);
                finish();
            }
        };
        // Both the Cancel button and back/outside cancel stop the countdown and reset
        // interaction_t to now, restarting the inactivity measurement.
        dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                cd.cancel();
                interaction_t = getCurrentTime();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cd.cancel();
                interaction_t = getCurrentTime();
            }
        });
        dialog.show();
        cd.start();
    }

    /**
     * Adds a title help icon only when show_help_buttons is set; tapping it opens html_file in the
     * help web view.
     */
    @Override
    public void helpButtonHTML(MyDialog dialog, final String html_file) {
        if (!show_help_buttons)
            return;
        dialog.setTitleButton(R.drawable.help48, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                start_help_web_view(html_file); } });
    }

    @Override
    public void ant_not_available_dialog() {
        String msg = "Please check whether ANT+ is supported by your phone. " +
                "Visit the ANT+ connection guide at ";
        msg += "thisisant.com for additional information."+"\n";
        MyDialog dialog =new MyDialog(this,"ANT+ not available");
        dialog.setMessage(msg);
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialog.show();
    }

    /**
     * Asks whether to restart ANT+ scanning, optionally dropping every known ANT+ device first.
     */
    @Override
    public void ant_reset_dialog() {
        MyDialog dialog = new MyDialog(this,"ANT+  Reset");
        dialog.setMessage("Restart Scanning");
        final CheckBox cb = dialog.newCheckBox();
        cb.setTextSize(18);
        cb.setText(" disconnect devices");
        cb.setChecked(false);
        LinearLayout layout = new LinearLayout(this);
        layout.addView(cb);
        setLeftMargin(cb,10);
        dialog.addView(layout);
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // With the box checked, the connect and device names of all four ANT+ sensor types
                // are cleared before "disconnect" is passed with ant_restart; unchecked sends an
                // empty argument, so the restart keeps the existing names.
                if (cb.isChecked()) {
                    ant_hrate_connect_name = "";
                    ant_power_connect_name = "";
                    ant_cadence_connect_name = "";
                    ant_temp_connect_name = "";
                    ant_hrate_device_name = "";
                    ant_power_device_name = "";
                    ant_cadence_device_name = "";
                    ant_temp_device_name = "";
                    startDataService("ant_restart","disconnect");
                } else
                    startDataService("ant_restart", "");
            }
        });
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {} });
        dialog.show();
    }

    /**
     * Reports a newly connected device; "Settings" opens the sensor configuration, "Continue" just
     * closes.
     */
    @Override
    public void ant_new_device_dialog(String title, String name) {
        MyDialog dialog = new MyDialog(this,title);
        dialog.setMessage("Connected to "+name);
        dialog.setPositiveButton("Continue",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { } });
        dialog.setNegativeButton("Settings",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { config_sensor_dialog(); } });
        dialog.show();
    }

    /**
     * On Yes the file is deleted and view is asked to redraw from any thread via postInvalidate,
     * so a list showing the file can update.
     */
    @Override
    public void delete_file_dialog(String title, final File file, final View view) {
        MyDialog dialog = new MyDialog(this,title);
        dialog.setMessage(file.getName());
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                file.delete();
                view.postInvalidate();
            } });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            } });
        dialog.show();
    }

    /**
     * Confirms resetting page view_index to its default fields; view_index must be a valid index
     * into view_name.
     */
    @Override
    public void layout_reset_dialog(final int view_index) {
        String name = view_name[view_index];
        MyDialog dialog = new MyDialog(this,name);
        if (language.equals("Deutsch"))
            dialog.setMessage("Layout auf Standardfelder zurücksetzen ?");
        else
            dialog.setMessage("Reset layout to default fields ?");
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                layout_reset_page(view_index);
                layout_finish_config(true);
        }});
        // In developer mode the negative button becomes a second reset choice: developer_mode is
        // cleared only for the duration of layout_reset_page and restored before
        // layout_finish_config runs.
        if (developer_mode) {
            dialog.setNegativeButton(string_default, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    developer_mode = false;
                    layout_reset_page(view_index);
                    developer_mode = true;
                    layout_finish_config(true);
            }});
        } else
            dialog.setNegativeButton(string_cancel,null);
        dialog.show();
    }

    /**
     * Confirms removing label from label list 1 or 2; the lists are single strings with entries
     * separated by '@', and the result is saved with write_config.
     */
    private void remove_label_dialog(final String label, final int list_no) {
        MyDialog dialog = new MyDialog(this, label);
        if (list_no == 1)
            dialog.setMessage("Remove from Label List 1 ?");
        if (list_no == 2)
            dialog.setMessage("Remove from Label List 2 ?");
        DialogInterface.OnClickListener ok_listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (list_no == 1) {
                            // The first replace removes an entry that has a '@' in front of it
                            // (middle or last), the second removes an entry followed by '@'
                            // (first). For example, removing B from "A@B@C" gives "A@C", and
                            // removing A gives "B@C".
                            track_labels1 = track_labels1.replace("@" + label, "");
                            track_labels1 = track_labels1.replace(label + "@", "");
                        }
                        if (list_no == 2) {
                            track_labels2 = track_labels2.replace("@" + label, "");
                            track_labels2 = track_labels2.replace(label + "@", "");
                        }
                        write_config();
                    }
                };
        dialog.setPositiveButton(string_ok,ok_listener);
        dialog.setNegativeButton(string_cancel,null);
        dialog.show();
    }

    /**
     * Shows the entries of label list list_no; a tap copies the chosen label into edit, a long
     * press offers to remove it.
     */
    private void select_label_dialog(final EditText edit, final int list_no) {
        // String.split on an empty list string returns a single empty entry, so the dialog then
        // shows one blank item.
        final String[] labels = (list_no == 1)? track_labels1.split("@") : track_labels2.split("@");
        final MyDialog dialog = new MyDialog(this,"Label "+list_no);
        dialog.setItems(labels,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                edit.setText(labels[which]);
                dialog.dismiss(); } });
        // The long-click listener is attached in onShow because the dialog's list view is only
        // available once the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                dialog.getListView().setOnItemLongClickListener(
                        new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                        remove_label_dialog(labels[pos],list_no);
                        dialog.dismiss();
                        return true;
                    }});
            }});
        dialog.show();
    }

    /**
     * Offers the total ascent as measured by each source so the user can pick one for edit: index
     * 0 is GPS, 1 is SRTM3, and 2 (barometer) is listed only when a barometer exists and
     * use_barometer_altitude is on.
     */
    private void select_ascent_dialog(final EditText edit) {
        int cnt = (barometer == null || !use_barometer_altitude)? 2 : 3;
        final String[] labels = new String[cnt];
        labels[0] = String.format("%4.0f m  (GPS)",totalAsc.getAscent(0));
        labels[1] = String.format("%4.0f m  (SRTM3)",totalAsc.getAscent(1));
        if (cnt == 3) labels[2] = String.format("%4.0f m  (Barometer)",totalAsc.getAscent(2));
        final MyDialog dialog = new MyDialog(this,string_ascent);
        dialog.setItems(labels,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case 0:
                        edit.setText(String.format("%.0f",totalAsc.getAscent(0)));
                        break;
                    case 1:
                        edit.setText(String.format("%.0f",totalAsc.getAscent(1)));
                        break;
                    case 2:
                        edit.setText(String.format("%.0f",totalAsc.getAscent(2)));
                        break;
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                dialog.getListView().setOnItemLongClickListener(
                        new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                        remove_label_dialog(labels[pos],1);
                        dialog.dismiss();
                        return true;
                    }});
            }});
        dialog.show();
    }

    /**
     * On OK the stop location is cleared, the track is finished with no upload, label or name, and
     * the recording file from trk_writer is deleted.
     */
    @Override
    public void track_discard_dialog() {
        MyDialog dialog = new MyDialog(this,string_discard_track);
        dialog.setMessage(track_name);
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                stop_loc = null;
                track_finish(0,null,null);
                trk_writer.get_file().delete();
            } });
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {} });
        dialog.show();
    }

    /**
     * Ends recording at once by clearing running, then asks how to finish. Short tracks get a
     * plain confirm; longer ones get the full form with name, description, labels and upload
     * targets.
     */
    @Override
    public void track_finish_dialog() {
        running = false;
        // stop_loc is cleared while the dialog is open and saved locally, so the short-track
        // Cancel can put it back.
        final Location stop_loc_save = stop_loc;
        stop_loc = null;

        // Under 10 recorded points the track is treated as not worth keeping: OK finishes it and
        // deletes its file.
        if (num_points < 10) {
            MyDialog dialog = new MyDialog(this,string_finish_track);
            dialog.setMessage(track_name);
            dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    track_finish(0,null,null);
                    trk_writer.get_file().delete();
                } });
            dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    stop_loc = stop_loc_save;
                } });
            dialog.show();

        } else {
            final MyDialog dialog = new MyDialog(this, string_finish_track);
            View v = dialog.addView(R.layout.dialog_track_finish);
            ((TextView) v.findViewById(R.id.upload_title)).setText(string_upload);

            final EditText edit_name = ((EditText) v.findViewById(R.id.name_edit));
            edit_name.setText(track_name);
            ((TextView) v.findViewById(R.id.description_title)).setText(string_description);
            final EditText edit_description = ((EditText) v.findViewById(R.id.description_edit));
            edit_description.requestFocus();

            final EditText edit_label1 = ((EditText) v.findViewById(R.id.label1_edit));
            // Label 1 starts with the first entry of track_labels1, the text before the first '@'
            // or the whole string if there is none.
            int p = track_labels1.indexOf("@");
            if (p == -1) p = track_labels1.length();
            String label1_start = track_labels1.substring(0, p);
            edit_label1.setText(label1_start);
            edit_label1.setSelection(label1_start.length());
            ((ImageButton) v.findViewById(R.id.label1_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select_label_dialog(edit_label1, 1); }});
            final EditText edit_label2 = ((EditText) v.findViewById(R.id.label2_edit));
            edit_label2.setText("");
            edit_label2.setSelection(0);
            ((ImageButton) v.findViewById(R.id.label2_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select_label_dialog(edit_label2, 2); }});

            final CheckBox cb1 = dialog.findCheckBox(R.id.upload_checkbox1);
            cb1.setText("  sTracks (" + stracks_user_name + ")");
            cb1.setChecked(false);
            final CheckBox cb2 = dialog.findCheckBox(R.id.upload_checkbox2);
            if (strava_user_name.equals(""))
                cb2.setText("  Strava");
            else
                cb2.setText("  Strava  (" + strava_user_name + ")");
            cb2.setChecked(false);

            // Each upload target is hidden when its account is not set up: no sTracks user name,
            // or no Strava access token.
            if (stracks_user_name.equals(""))
                cb1.setVisibility(View.GONE);
            if (strava_access_token.equals(""))
                cb2.setVisibility(View.GONE);

            dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // upload is a bit mask: 1 for sTracks, 2 for Strava, so both checked gives 3
                    // and none gives 0.
                    int upload = 0;
                    if (cb1.isChecked()) upload += 1;
                    if (cb2.isChecked()) upload += 2;
                    String label1 = edit_label1.getText().toString().trim();
                    // A label that is not already at index 0 is moved or added to the front of its
                    // list. With "A@B", entering B gives "B@A", entering A leaves it unchanged,
                    // and entering C gives "C@A@B".
                    if (!label1.equals("") && track_labels1.indexOf(label1) != 0) {
                        track_labels1 = track_labels1.replace("@" + label1, "");
                        if (track_labels1.equals(""))
                            track_labels1 = label1;
                        else
                            track_labels1 = label1 + "@" + track_labels1;
                    }
                    if (label1.equals("null")) label1 = "";
                    String label2 = edit_label2.getText().toString().trim();
                    if (!label2.equals("") && track_labels2.indexOf(label2) != 0) {
                        track_labels2 = track_labels2.replace("@" + label2, "");
                        if (track_labels2.equals(""))
                            track_labels2 = label2;
                        else
                            track_labels2 = label2 + "@" + track_labels2;
                    }
                    if (label2.equals("null")) label2 = "";
                    // The track label joins the two fields with '@' only when both are filled: "A"
                    // and "" give "A", "" and "B" give "B", "A" and "B" give "A@B".
                    String label = (label2.equals("")) ? label1 : ((label1.equals("")) ? label2 : label1 + "@" + label2);
                    String name = edit_name.getText().toString().trim();
                    String descr = edit_description.getText().toString().trim();
                    // Name and description travel to track_finish as a single "name:description"
                    // string.
                    name += ":" + descr;
                    track_finish(upload, label, name);
                    write_config();
                    dialog.dismiss();
                } });
            // Cancel here does not resume; it switches to the discard confirmation.
            dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
                track_discard_dialog();
                dialog.dismiss(); } });
            dialog.show_fullscreen();
        }
    }

    /**
     * Loading another track is refused while a recording is started; the user is told to finish
     * the current one first.
     */
    @Override
    public void track_resume_dialog(final String fname) {
        if (started) {
            acknowledge(string_finish_current_recording, track_name);
            return;
        }
        // The displayed name is the file name without ".trk"; this local variable shadows the
        // track_name field only inside this method.
        String track_name = new File(fname).getName().replace(".trk","");
        MyDialog dialog = new MyDialog(this,string_load_track);
        dialog.setMessage(track_name);
        CheckBox box = dialog.newCheckBox();
        box.setText(" "+string_resume_track);
        box.setChecked(false);
        int pad = DipToPixels(5);
        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(pad,pad,pad,pad);
        layout.addView(box);
        dialog.addView(layout);
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
            track_load_trk(new File(fname)); } });
        dialog.setNegativeButton(string_cancel, null);
        dialog.show();
    }

    /**
     * Replays a .trk file through the GPS service as mock locations, with options for skipping
     * breaks, speed factor, start distance and GPS accuracy.
     */
    @Override
    public void play_track_dialog(final String fname) {
        int mockOK = 0;
        // Playback needs the app to hold the mock-location app op. Any exception while checking
        // leaves mockOK at 0, so playback is refused.
        try {
            android.app.AppOpsManager opsManager = (android.app.AppOpsManager)
                    getSystemService(Context.APP_OPS_SERVICE);
            mockOK = opsManager.checkOp(android.app.AppOpsManager.OPSTR_MOCK_LOCATION,
                    android.os.Process.myUid(), getPackageName())
                    == android.app.AppOpsManager.MODE_ALLOWED ? 1 : 0;
        } catch (Exception e) { }
        if (mockOK == 0) {
            acknowledge("Track Playback", "Mock Locations have to be enabled " +
                    "for this App in the developper settings.");
            return;
        }
        String track_name = new File(fname).getName().replace(".trk","");
        MyDialog dialog = new MyDialog(this,"Playback");
        dialog.setMessage(track_name);
        ViewGroup viewGroup = new LinearLayout(this);
        TextView textView = dialog.newTextView();
        // Rows are sized from the screen width: labels half the width, inputs width/3.5, row
        // height width/11. For example, 1080 px gives 540 px labels, 308 px inputs and 98 px rows.
        textView.setWidth((int)(screen_width/2));
        textView.setHeight((int)(screen_width/11));
        textView.setTextSize(18);
        textView.setPadding(DipToPixels(10),0,0,0);
        textView.setText("Skip Breaks");
        final CheckBox cb = dialog.newCheckBox();
        cb.setPadding(DipToPixels(10),0,0,0);
        cb.setChecked(true);
        viewGroup.addView(textView);
        viewGroup.addView(cb);
        ViewGroup viewGroup1 = new LinearLayout(this);
        textView = dialog.newTextView();
        textView.setWidth((int)(screen_width/2));
        textView.setHeight((int)(screen_width/11));
        textView.setTextSize(18);
        textView.setPadding(DipToPixels(10),0,0,0);
        textView.setText("Speed Factor");
        final EditText speed_input = dialog.newEditText();
        speed_input.setWidth((int)(screen_width/3.5));
        speed_input.setText("1");
        speed_input.setSelection(1);
        viewGroup1.addView(textView);
        viewGroup1.addView(speed_input);
        ViewGroup viewGroup2 = new LinearLayout(this);
        textView = dialog.newTextView();
        textView.setWidth((int)(screen_width/2));
        textView.setHeight((int)(screen_width/11));
        textView.setTextSize(18);
        textView.setPadding(DipToPixels(10),0,0,0);
        textView.setText("Start Distance");
        final EditText start_input = dialog.newEditText();
        start_input.setWidth((int)(screen_width/3.5));
        start_input.setText("0");
        start_input.setSelection(1);
        viewGroup2.addView(textView);
        viewGroup2.addView(start_input);

        ViewGroup viewGroup3 = new LinearLayout(this);
        textView = dialog.newTextView();
        textView.setWidth((int)(screen_width/2));
        textView.setHeight((int)(screen_width/11));
        textView.setTextSize(18);
        textView.setPadding(DipToPixels(10),0,0,0);
        textView.setText("GPS Accuracy");
        EditText gps_input = dialog.newEditText();
        gps_input.setWidth((int)(screen_width/3.5));
        gps_input.setText("5.0");
        gps_input.setSelection(1);
        viewGroup3.addView(textView);
        viewGroup3.addView(gps_input);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(viewGroup);
        layout.addView(viewGroup1);
        layout.addView(viewGroup2);
        layout.addView(viewGroup3);
        dialog.addView(layout);
        final EditText e_input = gps_input;
        dialog.setPositiveButton("Play", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The second arguments 1, 5 and 0 are the fallback values passed to parseFloat and
                // parseInt, matching the prefilled field texts.
                float speed = parseFloat(speed_input.getText(),1);
                float gps_acc = parseFloat(e_input.getText(),5);
                int dist = parseInt(start_input.getText(),0);
                boolean skip = cb.isChecked();
                log("play: file = "+fname+"  speed = "+speed);
                startGpsService("play",fname,skip,speed,dist,gps_acc); } });
        dialog.setNegativeButton(string_cancel, null);
        dialog.show();
    }

    /**
     * Shows a short summary of the lap just ended, reading the lap's time and distance from the
     * running totals before lap_start(misc_data_idx) is called.
     */
    @Override
    public void lap_dialog(int misc_data_idx, int num_points) {
        long lap_t = total_time - lap_time;
        double lap_dis = total_dist - lap_dist;
        total_ascent();
        double lap_asc = lap_ascent;
        total_descent();
        double lap_desc = lap_descent;
        double hrate = sum_hrate;
        double lap_hrate = this.lap_sum_hrate;
        double power = sum_power;
        double lap_power = this.lap_sum_power;
        double cadence = sum_cadence;
        double lap_cadence = this.lap_sum_cadence;
        // Distance is in metres and time in milliseconds, so m*3600/ms gives km/h. For example,
        // 5000 m in 600000 ms gives 5000*3600/600000 = 30 km/h; a zero lap time gives 0 instead of
        // dividing by zero.
        double speed = (lap_t > 0)? lap_dis*3600/lap_t : 0;
        lap_start(misc_data_idx);

        // The time format depends on the length: under 60 s it shows plain seconds, under one hour
        // minutes and seconds, otherwise hours, minutes and seconds.
        String str = (lap_t < 60000)? "Zeit           "+format("%d sec",lap_t/1000) :
                (lap_t < 3600000)? "Zeit           "+time_to_ms(lap_t) :
                        "Zeit           "+time_to_hms(lap_t);
        str += "\n";
        str += format("Distanz    %.1f km",lap_dis/1000);
        str += "\n";
        str += format("Speed      %.1f km/h",speed);
        // A negative timeout gives a dialog without a button that closes itself after 5 s.
        acknowledge(format("Lap %d",num_laps),str,-5000);
    }

    /**
     * Starts a recording without GPS, either driven by a speed sensor or at a fixed speed entered
     * by the user; the speed row is shown only for the fixed option.
     */
    @Override
    public void indoor_track_dialog() {
        String msg = " "+string_recording_without_gps;
        // 25 km/h is preset as the fixed speed each time the dialog opens.
        indoor_speed = 25.0f;
        final MyDialog dialog = new MyDialog(this,"Indoor Recording");
        dialog.setMessage(msg);
        helpButtonHTML(dialog, "indoor.html");
        final LinearLayout main_layout = new LinearLayout(this);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        main_layout.setPadding(30,30,30,30);
        final LinearLayout speed_layout = new LinearLayout(this);
        speed_layout.setOrientation(LinearLayout.HORIZONTAL);
        TextView speed_label = dialog.newTextView();
        speed_label.setTextSize(18);
        speed_label.setText("Speed   ");
        final EditText speed_input = dialog.newEditText();
        speed_input.setTextSize(18);
        // This DigitsKeyListener accepts the digits 0 to 9 and a decimal point, with no sign.
        speed_input.setKeyListener(new DigitsKeyListener(false, true));
        String s = format("%.1f",indoor_speed);
        speed_input.setText(s);
        speed_input.setSelection(s.length());
        TextView kph_label = dialog.newTextView();
        kph_label.setTextSize(18);
        kph_label.setText("  km/h");
        speed_layout.addView(speed_input);
        setLeftMargin(speed_input,50);
        speed_layout.addView(kph_label);
        speed_layout.setVisibility(View.GONE);
        ((LinearLayout.LayoutParams)speed_input.getLayoutParams()).width = DipToPixels(100f);
        final RadioButton button1 = dialog.newRadioButton();
        button1.setText("   Speed Sensor");
        // Explicit ids 1 and 2 let the listener and the START handler tell the two options apart
        // by getCheckedRadioButtonId.
        button1.setId(1);
        final RadioButton button2 = dialog.newRadioButton();
        button2.setText("   Fixed Speed");
        button2.setId(2);
        final RadioGroup radio_grp = new RadioGroup(this);
        radio_grp.addView(button1);
        radio_grp.addView(button2);
        radio_grp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == 1) {
                    speed_layout.setVisibility(View.GONE);
                } else {
                    speed_layout.setVisibility(View.VISIBLE);
                }
            }
        });
        radio_grp.check(1);
        main_layout.addView(radio_grp);
        main_layout.addView(speed_layout);
        setBottomMargin(speed_layout,10);

        dialog.addView(main_layout);
        dialog.setPositiveButton("START", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // GPS is disabled in the data service before anything else; indoor_speed 0 selects
                // sensor speed, otherwise the typed value is used, falling back to the current
                // indoor_speed if it cannot be parsed.
                startDataService("gps","disable");
                if (radio_grp.getCheckedRadioButtonId() == 1)
                    indoor_speed = 0;
                else
                    indoor_speed = parseFloat(speed_input.getText(), indoor_speed);
                // Indoor mode is marked with recording_mode 1; barometer is dropped and
                // show_alt_profile set to 1 before track_start.
                recording_mode = 1;
                barometer = null;
                show_alt_profile = 1;
                track_start();
                dialog.dismiss(); } });
        dialog.setNegativeButton(string_cancel,null);
        dialog.show();
    }

    /**
     * Pauses the active recording and closes the app; without a running recording it only shows a
     * toast.
     */
    @Override
    public void track_stop_dialog() {
        if (!running) {
            show_toast("Keine aktive Aufzeichnung");
            return;
        }
        MyDialog dialog = new MyDialog(this,"Aufzeichnung unterbrechen");
        dialog.setMessage(string_recording_stopped);
        dialog.setPositiveButton(string_ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The track is stopped before the data service, and finished_by_user marks the
                // close as requested by the user.
                track_stop();
                stopDataService();
                setResult(RESULT_OK);
                finished_by_user = true;
                finish(); } });
        dialog.setNegativeButton(string_cancel,null);
        dialog.show();
    }

    /**
     * Full exit: finishes the track with no upload, resets recording_mode to 0, saves the config
     * via write_config(false), stops the data service and closes the activity.
     */
    @Override
    public void exit_dialog() {
        final MyDialog dialog = new MyDialog(this, string_exit_stracks);
        dialog.setMessage(string_exit_sure);
        DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                track_finish(0,null,null);
                dialog.dismiss();
                recording_mode = 0;
                write_config(false);
                stopDataService();
                setResult(RESULT_OK);
                finished_by_user = true;
                finish();
            }};
        dialog.setPositiveButton(string_ok, ok_listener);
        dialog.setNegativeButton(string_cancel, null);
        dialog.show();
    }

    @Override
    public void lock_display_dialog() {
        MyDialog dialog = new MyDialog(this,string_lock_display);
        dialog.setMessage(string_lock_display_text);
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                lockDisplay(true); } });
        dialog.setNegativeButton(string_cancel, null);
        dialog.show();
    }

    /**
     * Closes the activity without ending the recording; the message depends on whether a recording
     * is running, paused or absent.
     */
    @Override
    public void standby_dialog() {
        MyDialog dialog = new MyDialog(this,string_close_app);
        if (started) {
            if (running)
                dialog.setMessage(string_recording_continues1);
            else
                dialog.setMessage(string_recording_stopped);
        } else
            dialog.setMessage(string_no_current_recording);
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The data service keeps running for a running recording so capture continues in
                // the background; it is stopped only when a recording is started but paused.
                if (started && !running)
                    stopDataService();
                setResult(RESULT_OK);
                finished_by_user = true;
                finish();
            } });
        dialog.setNegativeButton(string_cancel, null);
        dialog.show();
    }

    /**
     * Shows five activity types as radio buttons with the first one preselected.
     */
    @Override
    public void select_activity_dialog() {
        String[] act_labels = {"Rennrad","MTB","Laufen","Wandern","Sonstiges"};
        final MyDialog dialog = new MyDialog(this,"Select type of activity");
        final RadioGroup radioGroup = new RadioGroup(context);
        int sel = 0;
        for (int i = 0; i < 5; i++) {
            RadioButton button = new RadioButton(context);
            button.setText(act_labels[i]);
            radioGroup.addView(button,i);
            if (i == 0) {
                button.setChecked(true);
                sel = button.getId();
            }
        }
        dialog.addView(radioGroup);
        radioGroup.check(sel);

        dialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }});
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }});
        dialog.show();

    }

    /**
     * Calls a stored phone number; the number is kept in the "sTracksPrefsFile" preferences under
     * "phone_number".
     */
    @Override
    public void phone_dialog() {
        final SharedPreferences config = getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
        String phone_number = config.getString("phone_number","");
        final MyDialog dialog = new MyDialog(this,string_phone_call);
        final EditText edit = dialog.newEditText();
        edit.setInputType(InputType.TYPE_CLASS_PHONE);
        edit.setTextSize(32);
        edit.setText(phone_number);
        dialog.setPositiveButton(string_call, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The edited number is saved with commit on both Call and Cancel, so the next
                // dialog shows the last typed value.
                String phone_number = edit.getText().toString();
                SharedPreferences.Editor editor = config.edit();
                editor.putString("phone_number",phone_number);
                editor.commit();
                log("dial: " + phone_number);
                // ACTION_CALL places the call directly rather than opening the dialer, which
                // requires the CALL_PHONE permission.
                final Intent dial_intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone_number));
                startActivity(dial_intent);
                dialog.dismiss();
            } });
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String phone_number = edit.getText().toString();
                SharedPreferences.Editor editor = config.edit();
                editor.putString("phone_number",phone_number);
                editor.commit();
                dialog.dismiss();
            } });
        dialog.show();
    }

    /**
     * Opens the waypoint editor for an existing WayPoint by its name and location.
     */
    @Override
    public void waypoint_dialog(WayPoint wp) {
        waypoint_dialog(wp.getName(),wp.getLocation());
    }

    /**
     * Edits a waypoint or the home position and saves it. The dialog offers a photo, fills
     * lat/lon/alt from loc or, if loc is null, from gps_loc, and shows a reverse-geocoded address.
     */
    @Override
    public void waypoint_dialog(String name, Location loc) {

        final double lon, lat;

        // When neither loc nor gps_loc is available, lat and lon become NaN and the coordinate
        // fields stay empty.
        Location loc0 = (loc == null)? gps_loc : loc;
        lat = (loc0 != null)? loc0.getLatitude() : Double.NaN;
        lon = (loc0 != null)? loc0.getLongitude() : Double.NaN;

        String title = string_waypoint;
        if (name.equals("Home"))
            title = "Home Position";

        final MyDialog dialog = new MyDialog(this,title);

        // Auto-dismiss is off so OK can reject input and leave the dialog open; each button and
        // the image touch therefore dismiss the dialog explicitly.
        dialog.setAutoDismiss(false);
        final View dialog_layout = dialog.addView(R.layout.dialog_waypoint);

        wp_image_view = (ImageView) dialog_layout.findViewById(R.id.image_view);

        // A photo saved earlier as foto_folder/<name>.jpg is shown if present; otherwise the
        // default waypoint icon.
        File img_file = new File(foto_folder,name+".jpg");
        if (img_file.isFile())
            wp_image_view.setImageBitmap(BitmapFactory.decodeFile(img_file.getPath()));
        else
            wp_image_view.setImageResource(R.drawable.wpoint64);

        ((TextView)dialog_layout.findViewById(R.id.title_address)).setText(string_address);
        final TextView txt_addr = ((TextView)dialog_layout.findViewById(R.id.text_address));

        TextView textview = ((TextView)dialog_layout.findViewById(R.id.text_name));
        textview.setText("Name");
        final EditText edt_name = ((EditText)dialog_layout.findViewById(R.id.edit_name));
        edt_name.setText(name);
        edt_name.setSelection(name.length());
        edt_name.requestFocus();

        // The name "Home" is fixed, so its name row is hidden and cannot be edited.
        if (name.equals("Home")) {
            textview.setVisibility(View.GONE);
            edt_name.setVisibility(View.GONE);
        }

        Location loc1 = (loc == null)? gps_loc : loc;

        textview = ((TextView) dialog_layout.findViewById(R.id.text_latitude));
        textview.setText(data_label[15]);
        final EditText edt_lat = ((EditText) dialog_layout.findViewById(R.id.edit_latitude));
        if (loc1 != null)
            edt_lat.setText(format("%.6f", lat));

        textview = ((TextView) dialog_layout.findViewById(R.id.text_longitude));
        textview.setText(data_label[16]);
        final EditText edt_lon = ((EditText) dialog_layout.findViewById(R.id.edit_longitude));
        if (loc1 != null)
            edt_lon.setText(format("%.6f", lon));

        textview = ((TextView) dialog_layout.findViewById(R.id.text_altitude));
        textview.setText(data_label[9]);
        final EditText edt_alt = ((EditText) dialog_layout.findViewById(R.id.edit_altitude));
        if (loc1 != null)
            edt_alt.setText(format("%.2f", loc1.getAltitude()));

        // ------------------------------------------------------------

        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int whichButton) {
                String wp_name = edt_name.getText().toString();
                double lon = parseFloat(edt_lon.getText());
                double lat = parseFloat(edt_lat.getText());
                double alt = parseFloat(edt_alt.getText());
                // An altitude of 0 or below is refused with a toast and the dialog stays open.
                if (alt <= 0) {
                    show_toast1("Bitte eine Höhe angeben.");
                    return;
                }
                Location loc = new Location("gps");
                loc.setLatitude(lat);
                loc.setLongitude(lon);
                loc.setAltitude(alt);
                // "Home" updates home_loc and the map's home marker; any other name is added to
                // the overlay as a waypoint. The map is redrawn in both cases.
                WayPoint wp = update_waypoint(wp_name, loc);
                if (wp_name.equals("Home")) {
                    home_loc = loc;
                    map_overlay.setHome(home_loc);
                } else
                    map_overlay.addWayPoint(wp.getName(), wp.getLocation(),true);
                map_view.postInvalidate();
                dialog.dismiss(); } });

        dialog.setNeutralButton("Foto", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int whichButton) {
                log("Start Camera");
                // The typed name is stored in current_waypoint before the camera starts, and the
                // camera writes to foto_folder/waypoint.jpg through a FileProvider URI under
                // authority pkg_name, returning with request code 9000.
                current_waypoint = edt_name.getText().toString();
                Intent cam_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File fil = new File(foto_folder,"waypoint.jpg");
                Uri fileUri = FileProvider.getUriForFile(context,pkg_name,fil);
                cam_intent.putExtra(MediaStore.EXTRA_OUTPUT,fileUri);
                cam_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(cam_intent, 9000);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int whichButton) {
                dialog.dismiss();
            }
        });
        dialog.show_fullscreen();

        // Tapping the image does the same as the Foto button, on finger release only; returning
        // true consumes every touch event.
        wp_image_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    log("Start Camera");
                    current_waypoint = edt_name.getText().toString();
                    Intent cam_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File fil = new File(foto_folder,"waypoint.jpg");
                    Uri fileUri = FileProvider.getUriForFile(context,pkg_name,fil);
                    cam_intent.putExtra(MediaStore.EXTRA_OUTPUT,fileUri);
                    cam_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(cam_intent, 9000);
                    dialog.dismiss();
                }
                return true;
            }
        });

        txt_addr.setText("");

        // Reverse geocoding runs on a worker thread using the coordinates captured above; the
        // first result is formatted and posted back through handler, and failures only print a
        // stack trace.
        new MyThread() { public void run() {
            Geocoder geocoder = new Geocoder(context);
            try {
                List<Address> addresses = geocoder.getFromLocation(lat,lon, 1);
                if (addresses.size() > 0) {
                    final Address address = addresses.get(0);
                    handler.post(new Runnable() { public void run() {
                        String addr = "";
                        int num_line = address.getMaxAddressLineIndex()+1;
                        // When the geocoder returns one address line, it is split at commas into
                        // separate lines, so a line with three comma-separated parts shows as
                        // three lines; otherwise each address line is shown as is.
                        if (num_line == 1) {
                            String l[] = address.getAddressLine(0).split(",");
                            for (int i = 0; i < l.length; i++) {
                                if (i > 0) addr += "\n";
                                addr += l[i].trim();
                            }
                            txt_addr.setText(addr);
                        } else {
                            for (int i = 0; i < num_line; i++) {
                                if (i > 0) addr += "\n";
                                addr += address.getAddressLine(i);
                            }
                            txt_addr.setText(addr);
                        }}});
                }
            } catch (Exception e) {
                e.printStackTrace();
            } }}.start();
    }

    // -------------------------------------------------------------

    @Override
    public void download_tiles_dialog() {
        // Offers offline download of map tiles for the visible window, zoom levels 0 to 18. A
        // worker counts missing tiles per level behind a spinner, then the checkbox dialog is
        // shown; OK downloads the checked levels on another worker with a progress bar.
        final MyDialog dialog = new MyDialog(this,map_tile_source);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(5,5,5,5);
        final TextView tv = dialog.newTextView();

        // Both arrays are indexed by zoom level 0..18: download holds the number of missing tiles
        // per level, and cbox holds that level's checkbox, which stays null for levels that are
        // already complete.
        final long download[] = new long[19];
        final CheckBox cbox[] = new CheckBox[19];
        tv.setPadding(10,5,10,5);
        tv.setTextSize(19);
        tv.setText("Download Tiles:  0");
        layout.addView(tv);
        dialog.addView(layout);

        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int whichButton) {
                // The total to download is the sum of missing tiles over the checked levels; with
                // nothing selected the click does nothing more.
                long load = 0;
                for (int level = 0; level <= 18; level++) {
                    CheckBox cb = cbox[level];
                    if (cb != null && cb.isChecked())
                        load += download[level];
                }
                if (load == 0)
                    return;
                progressBarDialog = new MyProgressDialog(sTracksDialog.this);
                progressBarDialog.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_HORIZONTAL);
                progressBarDialog.setTitle(map_view.getTileSource());
                progressBarDialog.setMessage("Zoom Level");
                progressBarDialog.setProgressNumberFormat("%d / %d Tiles");
                progressBarDialog.setProgress(0);
                progressBarDialog.setCancelable(false);
                progressBarDialog.setButton(DialogInterface.BUTTON_NEGATIVE, string_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unlock_view_pager();
                        dialog.dismiss();
                    }
                });
                // The worker first shows the progress dialog on the UI thread and polls every 50
                // ms until it is visible, then downloads one level at a time after resetting the
                // bar to that level's tile count.
                new MyThread() { public void run() {
                    runOnUiThread(new Runnable() { public void run() {
                        progressBarDialog.show();
                    }});
                    while (!progressBarDialog.isShowing()) sleep(50);
                    for (int level = 0; level <= 18; level++) {
                        if (cbox[level] == null || !cbox[level].isChecked())
                            continue;
                        final int num = (int) download[level]; final int lev = level;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarDialog.setMax(num);
                                progressBarDialog.setProgress(0);
                                progressBarDialog.setMessage("Zoom Level " + lev);
                            }
                        });
                        // The tile download runs on this worker thread; only the progress dialog
                        // changes are posted to the UI thread.
                        map_view.downloadTiles(level, num);
                    }
                    sleep(1000);
                    // After a 1 s pause the view pager is unlocked and the progress dialog closed;
                    // the Cancel button on the progress dialog does the same unlock.
                    runOnUiThread(new Runnable() { public void run() {
                        unlock_view_pager();
                        progressBarDialog.dismiss();
                    }});
                }}.start();
                dialog.dismiss();
            } });

        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unlock_view_pager();
                dialog.dismiss();
            }
        });

        // windowCoords fills coord1, which is printed as the latitude range, and coord2, printed
        // as the longitude range, for the spinner message.
        double coord1[] = new double[2];
        double coord2[] = new double[2];
        map_view.windowCoords(coord1,coord2);
        String coord_txt = String.format("Lat: %8.6f -- %8.6f\n",coord1[0],coord1[1]);
        coord_txt += String.format("Lng: %8.6f -- %8.6f",coord2[0],coord2[1]);

        // The view pager stays locked while the tile dialogs are open; it is unlocked by Cancel on
        // either dialog or at the end of a download.
        lock_view_pager();
        final MyProgressDialog spinDialog = new MyProgressDialog(this);
        spinDialog.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_SPINNER);
        spinDialog.setTitle("Preparing Download");
        spinDialog.setMessage(coord_txt);
        spinDialog.show();
        final Typeface mono = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);

        final int min_level = 0;

        // The first loop finds the lowest level whose tiles from level 0 up to it are not all
        // stored. For example, if levels 0–9 are complete and 10 is not, first_level is 10.
        new MyThread() { public void run() {
            int level = min_level;
            while (level <= 18) {
                long tiles = map_view.numberOfTiles(0,level);
                long tiles_in_store = map_view.numberOfExistingTiles(0, level);
                if (tiles != tiles_in_store)
                    break;
                level++;
            }
            // first level that is not completely stored
            int first_level = level;
            // Fully stored levels are summarised by a single disabled, checked box instead of one
            // box per level.
            if (level > min_level) {
                final String txt = String.format("Zoom %d-%d: complete",0,level-1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CheckBox cb = dialog.newCheckBox();
                        cb.setText(" " + txt);
                        cb.setTypeface(mono);
                        cb.setTextSize(17);
                        cb.setEnabled(false);
                        cb.setChecked(true);
                        layout.addView(cb);
                    }
                });
            }
            while (level <= 18) {
                long tiles = map_view.numberOfTiles(level,level);
                long tiles_in_store = map_view.numberOfExistingTiles(level,level);
                // The missing count is the total tiles at this level minus those already stored.
                download[level] = tiles-tiles_in_store;
                String interv;
                // The spacing keeps the rows aligned with the summary line in the monospace font:
                // "Zoom 0-9" and "Zoom  10" are both 8 characters, "Zoom 0-11" and "Zoom   12"
                // both 9.
                if (first_level <= 10)
                    interv = String.format("Zoom  %2d: %d",level,download[level]);
                else
                    interv = String.format("Zoom   %2d: %d",level,download[level]);
                final int lev = level;
                final String level_txt = interv;
                runOnUiThread(new Runnable() { public void run() {
                    CheckBox cb = dialog.newCheckBox();
                    cbox[lev] = cb;
                    cb.setText(" "+level_txt);
                    cb.setTypeface(mono);
                    cb.setTextSize(17);
                    // Any checkbox change recomputes the selected total over all levels and shows
                    // it in the header text.
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    long download_count = 0;
                                    for (int level = 0; level <= 18; level++) {
                                        if (cbox[level] != null && cbox[level].isChecked())
                                            download_count += download[level];
                                    }
                                    tv.setText(String.format("Selected Tiles:  %d",download_count));
                                }});
                            }});
                    layout.addView(cb);
                }});
                level++;
            }
            // The pause lets the posted checkbox additions run before the spinner is replaced by
            // the full-screen dialog.
            sleep(1000);
            runOnUiThread(new Runnable() { public void run() {
                spinDialog.dismiss();
                dialog.show_fullscreen();
            }});
        }}.start();
    }

    // -------------------------------------------------------------

    @Override
    public void track_begin_dialog() {
        // Starts a new recording: OK clears track_name before track_start.
        MyDialog dialog = new MyDialog(this,string_start_recording);
        View dialog_layout = dialog.addView(R.layout.track_begin);
        ((TextView) dialog_layout.findViewById(R.id.text)).setText(track_name);
        RadioGroup radio_grp = (RadioGroup) dialog_layout.findViewById(R.id.radio1);
        ((RadioButton) dialog_layout.findViewById(R.id.radio_button1)).setText("  "+string_begin_new_track);
        ((RadioButton) dialog_layout.findViewById(R.id.radio_button2)).setText("  "+string_resume_current_track);
        radio_grp.check(R.id.radio_button1);
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                track_name = "";
                track_start();
                dialog.dismiss(); } });
        dialog.setNegativeButton(string_cancel, null);
        dialog.show();
    }

    /**
     * Sets the current altitude by hand and sends it to the data service as barometer calibration,
     * optionally saving the position as a waypoint. It requires a current GPS location.
     */
    @Override
    public void calibration_dialog() {
        if (current_loc == null) {
            acknowledge("No Calibration", string_wait_gps_signal);
            return;
        }

        final MyDialog dialog = new MyDialog(this,string_calibration);
        dialog.setMessage(string_adjust_altitude);
        dialog.setAnimationStyle(R.style.animation_slide_in_right);
        dialog.setAutoDismiss(false);
        helpButtonHTML(dialog,"calibration.html");
        View dialog_layout = dialog.addView(R.layout.dialog_calibration);

        double alt = currentAltitude[0];
        ((TextView) dialog_layout.findViewById(R.id.text_altitude)).setText(string_altitude);
        final EditText edt_alt = (EditText) dialog_layout.findViewById(R.id.edit_altitude);
        // -9999 marks an unknown altitude and is shown as "---".
        String altitude = (alt != -9999)? format("%.0f",alt) : "---";
        edt_alt.setText(altitude);
        edt_alt.setSelection(altitude.length());
        final EditText edt_name = (EditText) dialog_layout.findViewById(R.id.edit_name);
        String wp_name = "Waypoint "+(num_waypoints+1);
        edt_name.setText(wp_name);
        edt_name.setSelection(wp_name.length());
        final CheckBox cb = dialog.findCheckBox(R.id.checkbox_waypoint);
        cb.setText("  "+string_store_as_waypoint);

        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String s = edt_alt.getText().toString();
                // Input that cannot be parsed falls back to -9999 and is rejected; with
                // auto-dismiss off the dialog stays open.
                double altitude = parseFloat(s,-9999);
                if (altitude == -9999)
                    return;
                String name = edt_name.getText().toString();
                current_loc.setAltitude(altitude);
                if (cb.isChecked()) {
                    Date now = new GregorianCalendar().getTime();
                    String date = new SimpleDateFormat("yyyy-MM-dd").format(now);
                    String time = new SimpleDateFormat("HH:mm:ss").format(now);
                    double lon = current_loc.getLongitude();
                    double lat = current_loc.getLatitude();
                    WayPoint wp = new WayPoint(name,date,time,lon,lat,altitude);
                    // The new waypoint joins the waypoints array only while it has room, but its
                    // .wpt file in waypoint_folder is written either way.
                    if (num_waypoints < waypoints.length) waypoints[num_waypoints++] = wp;
                    File file = new File(waypoint_folder,name+".wpt");
                    wp.write(file);
                }
                // The altitude goes to the service with one decimal, for example 523 becomes
                // "523.0".
                startDataService("baro_calibrate",format("%.1f",altitude));
                dialog.dismiss();
            }});

        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss(); } });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
        }});
        dialog.show();
    }

    /**
     * Fetches the web bookmark lists on a worker thread, then opens WebViewActivity on the user's
     * page with the bookmarks passed along.
     */
    @Override
    public void www_dialog() {
        log("www_dialog");
        final MyProgressDialog progress_dialog = new MyProgressDialog(this);
        progress_dialog.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_SPINNER);
        progress_dialog.setMessage("Download Bookmarks");
        progress_dialog.show();
        new MyThread() { public void run() {
            final String url = http_url+"/biking/";
            String[] users = new String[0];
            String[] bookmarks = new String[0];
            // Without an sTracks user name no HTTP requests are made and only the overview entry
            // is produced.
            if (!stracks_user_name.equals("")) {
                users = get_http_lines(url + "users.cgi");
                bookmarks = get_http_lines(url + stracks_user_name + "/bookmarks.cgi");
            }
            log("");
            log("bookmarks");
            int num_bmrk = users.length+bookmarks.length;
            // Slot 0 is the overview map; the user entries come next, turned into "name
            // url=<base><name>;" strings, then the raw bookmark lines.
            String bmrks[] = new String[1+num_bmrk];
            bmrks[0] = "Overview Map   url="+url+"index.html;";
            log(bmrks[0]);
            int i = 0;
            for (int j = 0; j < users.length; j++) {
                bmrks[i+1] = users[j]+" url="+url+users[j]+";";
                log(bmrks[i+1]);
                i++;
            }
            for (int j = 0; j < bookmarks.length; j++) {
                bmrks[i+1] = bookmarks[j];
                i++;
            }
            String bmrk_string = "";
            for (i = 0; i < bmrks.length; i++)
                bmrk_string += bmrks[i];
            CharSequence titles[] = new CharSequence[num_bmrk+1];
            final String urls[] = new String[num_bmrk+1];
            // Each entry is split at "url=" and the following ";". For example, "Overview Map
            // url=<base>index.html;" gives the title "Overview Map" and the URL
            // "<base>index.html".
            for (i = 0; i < bmrks.length; i++) {
                String bmark = bmrks[i];
                int p = bmark.indexOf("url=");
                int q = bmark.indexOf(";");
                if (p == -1)
                    titles[i] = "";
                else
                    titles[i] = bmark.substring(0,p).trim();
                if (q == -1)
                    urls[i] = bmark.substring(p+4).trim();
                else
                    urls[i] = bmark.substring(p+4,q).trim();
            }
            final String bmark_string1 = bmrk_string;
            // The web view opens at the base URL, with the user name appended when one is set; the
            // spinner is dismissed just before the activity starts.
            handler.post(new Runnable() { public void run() {
                String url1 = url;
                if (!stracks_user_name.equals(""))
                    url1 += stracks_user_name;
                log("WebView: url = "+url1);
                Intent web_view = new Intent(context,WebViewActivity.class);
                web_view.putExtra("url",url1);
                web_view.putExtra("bookmarks",bmark_string1);
                progress_dialog.dismiss();
                startActivity(web_view); }});
        }}.start();
    }

    /**
     * OK asks the system to uninstall this package through an ACTION_DELETE intent with a
     * "package:" URI.
     */
    @Override
    public void uninstall_dialog() {
        MyDialog dialog = new MyDialog(this,"Uninstall sTracks");
        dialog.setMessage("Really uninstall ?");
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Uri uri = Uri.parse("package:"+pkg_name);
                Intent intent = new Intent(Intent.ACTION_DELETE,uri);
                startActivity(intent); } });
        dialog.setNegativeButton(string_cancel, null);
        dialog.show();
    }

    /**
     * Offers to send a crash report, only when a crash file from an earlier run exists.
     */
    @Override
    public void crash_report_dialog() {
        if (!crash_file.exists())
            return;
        MyDialog dialog = new MyDialog(this,"Fehlerbericht");
        String msg = "Beim letzten Start ist ein"+"\n";
        msg += "interner Fehler aufgetreten."+"\n";
        msg += "\n";
        msg += "Fehlerbericht senden ?"+"\n";
        dialog.setMessage(msg+"\n");
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                send_crash_report();
            } });
        dialog.setNegativeButton(string_cancel,null);
        dialog.show();
    }

    /**
     * With track_auto_start on, recording starts at once and a button-less notice that closes
     * after 6 s reports the detected distance. Otherwise a sound plays and the user is asked to
     * start or resume.
     */
    @Override
    public void movement_dialog(int dist) {
        if (track_auto_start) {
            String msg = string_recording_starts+"\n";
            msg += "(dist = "+dist+" m)"+"\n";
            acknowledge(string_movement_detected, msg, -6000);
            track_start();
        } else {
            play_sound(2);
            MyDialog dialog = new MyDialog(this, string_movement_detected);
            if (started)
                dialog.setMessage(string_resume_recording+" ?");
            else
                dialog.setMessage(string_start_recording+" ?");
            dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    track_start();
                } });
            dialog.setNegativeButton(string_cancel,null);
            dialog.show();
        }
    }

    /**
     * Any previous engine is shut down before a new one is created. After a successful init the
     * German locale is set and the default voice, the current voice and every voice whose name
     * starts with "de" are listed in a dialog.
     */
    public void config_text_to_speech() {
        if (tts != null)
            tts.shutdown();
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    tts.setLanguage(Locale.GERMANY);
                    Set<Voice> voices = tts.getVoices();
                    String txt = "";
                    txt += tts.getDefaultVoice().getName()+"\n";
                    txt += tts.getVoice().getName()+"\n";
                    txt += "\n";

                    for (Voice voice : voices) {
                        String name = voice.getName();
                        if (name.startsWith("de"))
                            txt += name + "\n";
                    }
                    acknowledge("Voices",txt);
                }}});
    }

    /**
     * Releases the speech engine before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }

    // ---------------------------------------------------

    @Override
    public void developer_dialog() {
        // Developer menu: the item index selects the action. Only Splash Screen and Update close
        // the menu themselves.
        final MyDialog dialog = new MyDialog(this,"Developer");
        String[] items = { "Server Settings", "Style Settings", "Expert Settings", "Splash Screen", "Crash", "Crash Report", "Activity Log", "Service Log", "Permissions", "Update" };
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case 0: config_server_dialog();
                        break;
                    case 1: config_style_dialog();
                        break;
                    case 2: config_expert_dialog();
                        break;
                    case 3: startSplashAnimation(2000,null);
                        dialog.dismiss();
                        break;
                    case 4: produce_crash();
                        break;
                    case 5: show_text_file(crash_file,true);
                        break;
                    case 6: show_text_file(log_file,true);
                        break;
                    case 7: show_text_file(service_log_file,true);
                        break;
                    case 8: permission_request_dialog(true);
                        break;
                    // The update check runs off the UI thread against developer_server with the
                    // "stracks_devel" update directory.
                    case 9:
                        new MyThread() { public void run() {
                            prog_update.set_host(developer_server);
                            prog_update.set_update_dir("stracks_devel");
                            prog_update.updateRemoteVersion();
                            prog_update.update_dialog(false, -1.0f);
                        }}.start();
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.show();
    }

    // ---------------------------------------------------

    private void list_files(File file, ArrayList<File> file_list) {
        // Recursive pre-order walk: the entry itself is added before the contents of a directory.
        file_list.add(file);
        if (file.isDirectory()) {
            for (File f: file.listFiles())
                list_files(f,file_list);
        }
    }

    /**
     * Counts the entry itself plus everything below it, so a directory holding two files counts 3;
     * this matches the number of steps delete_files reports.
     */
    private int count_files(File file) {
        int cnt = 1;
        if (file.isDirectory()) {
            for (File f : file.listFiles())
                cnt += count_files(f);
        }
        return cnt;
    }

    private void delete_files(File file, MyProgressDialog progress_dialog) {
        // Children are deleted first, because File.delete cannot remove a directory that still has
        // contents; the bar advances once per entry, deleted or not.
        if (file.isDirectory()) {
            for (File f : file.listFiles())
                delete_files(f,progress_dialog);
        }
        file.delete();
        progress_dialog.incrementProgressBy(1);
    }

    /**
     * Deletes dir and its whole tree on a worker thread behind a horizontal progress bar.
     */
    @Override
    public void delete_folder_dialog(final File dir) {
        final MyProgressDialog progress_dialog = new MyProgressDialog(this);
        progress_dialog.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_HORIZONTAL);
        progress_dialog.setTitle("Delete Folder");
        progress_dialog.setMessage(dir.getPath());
        progress_dialog.setProgress(0);
        // The maximum stays 0 until the worker has counted the entries; after deletion a 1 s pause
        // keeps the full bar visible before dismissal.
        progress_dialog.setMax(0);
        progress_dialog.show();

        new MyThread() { public void run() {
            int num_files = count_files(dir);
            progress_dialog.setMax(num_files);
            delete_files(dir,progress_dialog);
            sleep(1000);
            progress_dialog.dismiss();
        }}.start();
    }

    // -------------------------------------------------

    @Override
    void data_color_dialog(final int clr[][]) {

        // Shows one button per colour set in clr, painted with its gradient; choosing one applies
        // it as the data background of current_view.
        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle(string_color);

        int n = clr.length;
        Button[] buttons = new Button[n];

        for (int i = 0; i < n; i++) {
            // Each row is cloned so replacing an unset first colour does not change the caller's
            // array; a first colour of 0 is replaced by dark grey.
            final int clrs[] = clr[i].clone();
            if (clrs[0] == 0)
                clrs[0] = 0xff303030;
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,clrs);
            gd.setStroke(1,0xffc0c0c0);
            // The text colour follows the brightness of the second colour: an RGB sum above 600
            // gets black text. For example, white sums to 765 and gets black, mid grey 0x808080
            // sums to 384 and gets white.
            int sum = Color.red(clrs[1])+Color.green(clrs[1])+Color.blue(clrs[1]);
            final Button button = new Button(this);
            button.setBackground(gd);
            if (sum > 600) button.setTextColor(Color.BLACK);
            else button.setTextColor(Color.WHITE);
            button.setTextSize(24);
            button.setText(format("%d",i+1));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setBackgroundColor(0xff707070);
                    ((Button)v).setTextColor(Color.WHITE);
                    layout_set_data_bg_color(current_view,clrs,Color.WHITE);
                    dialog.dismiss(); }});
            buttons[i] = button;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Buttons are added two per loop pass, in index order, each with height 70 dp and weight
        // 1.
        for (int i = 0; i < n/2; i++) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DipToPixels(70));
            layoutParams.weight = 1;
            layout.addView(buttons[2*i],layoutParams);
            layout.addView(buttons[2*i+1],layoutParams);
        }
        dialog.addView(layout);

        dialog.setPositiveButton("Edit",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                layout_color_edit();
            }});

        dialog.show();
    }

    /**
     * Suggests defining a home position for barometer calibration, only while home_loc_remind is
     * set; otherwise a toast reports that there is none.
     */
    @Override
    void home_location_dialog() {
        if (!home_loc_remind) {
            show_toast("No Home Position");
            return;
        }
        MyDialog dialog = new MyDialog(this,"Home Position");
        if (language.equals("Deutsch"))
            dialog.setMessage("Es wird empfohlen, eine\nHome-Position für die\nBarometer-Kalibrierung\nfestzulegen.");
        else
            dialog.setMessage("It is recommended to define a home position to be used for barometer calibration.");
        CheckBox box = dialog.newCheckBox();
        box.setText(string_never_remind_again);
        box.setChecked(!home_loc_remind);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The "never remind" box is the inverse of home_loc_remind and is saved as soon as
                // it changes.
                home_loc_remind = !isChecked;
                write_config();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        box.setPadding(DipToPixels(10),0,0,0);
        layout.addView(box);
        setTopMargin(box,5);
        setLeftMargin(box,15);
        dialog.addView(layout);

        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Picking the home waypoint runs on a worker thread.
                new MyThread() { public void run() {
                    pick_waypoint("Home",false);
                }}.start();
            } });
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            } });
        dialog.show();
    }

    /**
     * Warns only when the system power save mode is on; OK opens the battery saver settings, and
     * showing the dialog is posted through handler.
     */
    @Override
    void initial_checks_dialog() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean powerSaveMode = pm.isPowerSaveMode();
        if (powerSaveMode) {
            final MyDialog dialog = new MyDialog(this,"Energiesparmodus");
            dialog.setMessage(
                    "Ein aktivierter Energiespar-\nmodus kann zu Problemen\nbei der Datenaufzeichnung\n" +
                    "führen. Bitte deaktivieren\nSie den Energiesparmodus\nin den Systemeinstellungen.\n");
            dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS);
                    startActivity(intent);
                } } );
            dialog.setNegativeButton(string_cancel, null);
            handler.post(new Runnable() { public void run() {
                dialog.show();
            }});
        }
    }

    /**
     * Looks up a street and city with the geocoder and moves the map marker to the first match.
     */
    @Override
    public void address_dialog() {
        final MyDialog dialog = new MyDialog(this,string_address);
        final View dialog_layout = dialog.addView(R.layout.dialog_address);
        ((TextView) dialog_layout.findViewById(R.id.text_street)).setText(string_street);
        final EditText edt_street = ((EditText) dialog_layout.findViewById(R.id.edit_street));
        edt_street.setText("Stilfser Joch");
        // Cursor index 13 equals the length of each prefilled text, so the cursor sits at its end.
        edt_street.setSelection(13);
        ((TextView) dialog_layout.findViewById(R.id.text_city)).setText(string_city);
        final EditText edt_city = ((EditText) dialog_layout.findViewById(R.id.edit_city));
        edt_city.setText("Stilfs, Italy");
        edt_city.setSelection(13);
        final Geocoder geocoder = new Geocoder(this);
        dialog.setPositiveButton(string_search, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String street = edt_street.getText().toString();
                String city = edt_city.getText().toString();
                final String address = street+","+city;
                // The lookup runs on a worker; the marker update is posted to handler, with the
                // view pager unlocked for setPoint and locked again afterwards.
                new MyThread() { public void run() {
                try {
                    List<Address> addresses = geocoder.getFromLocationName(address, 1);
                    if (addresses.size() > 0) {
                        Address address1 = addresses.get(0);
                        double latitude = address1.getLatitude();
                        double longitude = address1.getLongitude();
                        final Location loc = new Location("gps");
                        loc.setLatitude(latitude);
                        loc.setLongitude(longitude);
                        handler.post(new Runnable() { public void run() {
                        unlock_view_pager();
                        map_overlay.setPoint(loc,true);
                        lock_view_pager();
                        }});
                    }
                } catch (Exception e) { e.printStackTrace(); } }}.start(); }});
        dialog.setNegativeButton(string_cancel, null);
        dialog.show();
    }

    /**
     * Chooses the map zoom with a seek bar; lifting the finger applies it and closes the dialog.
     */
    @Override
    public void map_zoom_dialog() {
        final MyDialog dialog = new MyDialog(this);

        final TextView zoom_text = dialog.newTextView();
        final int zoom = map_view.getZoomLevel();
        final int max_zoom = map_view.getMaxZoomLevel();
        zoom_text.setTextSize(19);
        zoom_text.setText(format("Zoom Level  %d",zoom));

        final SeekBar bar = dialog.newSeekBar();
        // The bar works in tenths of a level so it moves smoothly; for example, max zoom 19 gives
        // 190 steps and zoom 12 starts at 120.
        bar.setMax(max_zoom*10);
        bar.setProgress(zoom*10);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is rounded to the nearest whole level: 127 gives 12.7 + 0.5 = 13.2,
                // truncated to 13.
                int z = (int) (seekBar.getProgress()/10.0f+0.5f);
                map_view.setZoom(z);
                dialog.dismiss();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int z, boolean fromUser) {
                zoom_text.setText(format("Zoom Level  %.0f",z/10f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });

        int pixel = DipToPixels(1);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10*pixel,7*pixel,10*pixel,10*pixel);
        layout.addView(zoom_text);
        layout.addView(bar);
        setMargins(bar,0,3*pixel,0,5*pixel);
        dialog.addView(layout);
        dialog.show();

    }

    /**
     * Shows the location-data disclosure in German or English before the permission request; both
     * Continue and cancelling go on to request_permissions.
     */
    @Override
    public void permission_request_dialog(boolean first_time) {
        log("Missing Permissions: show disclosure");
        String title, msg;
        MyDialog dialog = new MyDialog(this);
        dialog.setTitleTextSize(24);
        dialog.setMessageTextSize(17);
        dialog.setButtonTextSize(18);
        if (language.equals("Deutsch")) {
            title = "Standortdaten";
            msg = "sTracks erfasst Standortdaten zur Aufzeichnung und Aus- " +
                                    "wertung von Fahrradtouren. Die wesentliche Funktion der App ist " +
                                    "die präzise Aufzeichnung der Touren (GPS Tracking) über lange Zeiträume.\n\n" +
                                    "Die Erfassung der Daten erfolgt zu diesem Zweck im Hintergrund, " +
                                    "auch wenn die eigentliche App geschlossen ist.\n\nBeim Beenden der laufenden Aufzeichnung " +
                                    "und dem endgültigen Schließen der App wird auch die Erfassung der Standortdaten beendet.";
        } else {
            title = "Location Access";
            msg = "sTracks collects location data for the recording and evaluation of bike tours. " +
                                    "The core function of the app is the precise capturing of these tours (gps tracking) over long periods of time.\n\n" +
                                    "To this purpose the capturing of location data continues in the background even when the main app has been closed. " +
                                    "After the app is finally finished the recording of location data will be stopped as well.\n";
        }
        dialog.setTitle(title);
        TextView text = dialog.newTextView();
        int pad = DipToPixels(10);
        text.setPadding(pad,pad,pad,pad);
        text.setTextSize(17);
        text.setText(msg);
        dialog.addView(text);
        dialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                permission_handler.request_permissions();
            }});
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permission_handler.request_permissions();
            }});
        // When version_code_old is non-zero and this is not the first time, the disclosure is
        // skipped and permissions are requested directly.
        if (version_code_old != 0  && !first_time) {
            permission_handler.request_permissions();
        } else
            dialog.show();
    }

    /**
     * Opens the Bluetooth sensor dialog for one device type ("hrt", "pwr", "cad", "tmp", "fit") or
     * "all". Its callbacks are routed to the data service and to the per-type bt_* fields.
     */
    @Override
    public void bluetooth_dialog(final String type, boolean initial_scan) {
        bt_dialog = new BluetoothDialog(this) {
            @Override
            public void writeLog(String message) {
                log(message);
            }
            @Override
            public void showToast(String message) {
                show_toast(message);
            }
            @Override
            public void showHandler(String dev_type) {
                // Battery status is requested only when the dialog's connect state is 2.
                if (getConnectState() == 2)
                    startDataService("bt_status", dev_type, "battery");
            }
            @Override
            public void flagHandler(String dev_type, String flag, boolean val) {
                // Only the "auto_connect" flag is handled; the value is stored in the matching
                // type's field and saved.
                if (!flag.equals("auto_connect"))
                    return;
                if (dev_type.equals("hrt")) bt_hrate_auto_connect = val;
                if (dev_type.equals("pwr")) bt_power_auto_connect = val;
                if (dev_type.equals("cad")) bt_cadence_auto_connect = val;
                if (dev_type.equals("tmp")) bt_temp_auto_connect = val;
                if (dev_type.equals("fit")) bt_fitness_auto_connect = val;
                write_config();
            }
            @Override
            public void connectHandler(String dev_type, String name, String address) {
                if (address != null)
                   startDataService("bt_connect", dev_type, address);
            }
            @Override
            public void titleClickHandler(String dev_type, String name, String address) {
                // Tapping the title sends a control code to the service for power and temperature
                // sensors; other types do nothing.
                if (dev_type.equals("pwr")) {
                    setMessage("Calibration  ...",0xff333333);
                    update();
                    startDataService("bt_control", dev_type, "0x0c");
                }
                if (dev_type.equals("tmp")) {
                    show_toast("Get Temperature");
                    startDataService("bt_control", dev_type, "0x01");
                }
            }
            @Override
            public void disconnectHandler(String dev_type, String name) {
                // Disconnecting clears the stored address, names and connect state of that type
                // and saves the config, so the sensor is not reconnected from stored values.
                startDataService("bt_disconnect", dev_type, "");
                if (dev_type.equals("hrt")) {
                    bt_hrate_connect_address = "";
                    bt_hrate_connect_name = "";
                    bt_hrate_device_name = "";
                    bt_hrate_connect_state = 0;
                }
                if (dev_type.equals("pwr")) {
                    bt_power_connect_address = "";
                    bt_power_connect_name = "";
                    bt_power_device_name = "";
                    bt_power_connect_state = 0;
                }
                if (dev_type.equals("cad")) {
                    bt_cadence_connect_address = "";
                    bt_cadence_connect_name = "";
                    bt_cadence_device_name = "";
                    bt_cadence_connect_state = 0;
                }
                if (dev_type.equals("tmp")) {
                    bt_temp_connect_address = "";
                    bt_temp_connect_name = "";
                    bt_temp_device_name = "";
                    bt_temp_connect_state = 0;
                }
                if (dev_type.equals("fit")) {
                    bt_fitness_connect_address = "";
                    bt_fitness_connect_name = "";
                    bt_fitness_device_name = "";
                    bt_fitness_connect_state = 0;
                }
                write_config();
            }
        };

        // The dialog is preset from the stored fields of the requested type; "all" matches none of
        // these branches.
        bt_dialog.setType(type);
        bt_dialog.setInitialScan(initial_scan);
        if (type.equals("hrt")) {
            bt_dialog.setAutoConnect(bt_hrate_auto_connect);
            bt_dialog.setConnectName(bt_hrate_connect_name);
            bt_dialog.setConnectAddress(bt_hrate_connect_address);
            bt_dialog.setConnectState(bt_hrate_connect_state);
        }
        else if (type.equals("pwr")) {
            bt_dialog.setAutoConnect(bt_power_auto_connect);
            bt_dialog.setConnectAddress(bt_power_connect_address);
            bt_dialog.setConnectName(bt_power_connect_name);
            bt_dialog.setConnectState(bt_power_connect_state);
        }
        else if (type.equals("cad")) {
            bt_dialog.setAutoConnect(bt_cadence_auto_connect);
            bt_dialog.setConnectName(bt_cadence_connect_name);
            bt_dialog.setConnectAddress(bt_cadence_connect_address);
            bt_dialog.setConnectState(bt_cadence_connect_state);
        }
        else if (type.equals("tmp")) {
            bt_dialog.setAutoConnect(bt_temp_auto_connect);
            bt_dialog.setConnectName(bt_temp_connect_name);
            bt_dialog.setConnectAddress(bt_temp_connect_address);
            bt_dialog.setConnectState(bt_temp_connect_state);
        }
        else if (type.equals("fit")) {
            bt_dialog.setAutoConnect(bt_fitness_auto_connect);
            bt_dialog.setConnectName(bt_fitness_connect_name);
            bt_dialog.setConnectAddress(bt_fitness_connect_address);
            bt_dialog.setConnectState(bt_fitness_connect_state);
        }
        // "all" lists devices unfiltered with auto-connect off, while a single type filters for
        // its device kind; the auto-connect option is shown in both cases.
        if (type.equals("all")) {
            bt_dialog.setFilter(false);
            bt_dialog.setShowFilter(false);
            bt_dialog.setAutoConnect(false);
            bt_dialog.setShowAutoConnect(true);
        } else {
            bt_dialog.setFilter(true);
            bt_dialog.setShowFilter(true);
            bt_dialog.setShowAutoConnect(true);
        }

        bt_dialog.setLanguage(language);
        bt_dialog.setTitleIcon(R.drawable.bluetooth48);
        bt_dialog.setTitleIconPadding(DipToPixels(6));
        bt_dialog.setTitleProgress(R.layout.progress_spinner);
        bt_dialog.show();
    }

    @Override
    public void show_snack(String msg) {
    }
}
