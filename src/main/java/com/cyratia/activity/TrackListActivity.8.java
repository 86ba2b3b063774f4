/*
 * Manages track files stored in directories. An edit dialog reads labels, description, distance
 * and ascent from a track file through TrkReader, lets the user change them, writes them back, and
 * keeps recently used label lists in SharedPreferences. When a show name is passed, the same
 * dialog runs in import mode and renames or deletes the new file. Filter, restore and delete
 * dialogs pick files from file_list or a directory, move them to trash_dir or delete them, then
 * call refresh_track_list. Helpers copy track files, stream bytes and share a file through a
 * FileProvider URI.
 */
package com.cyratia.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyratia.stracks.R;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import com.cyratia.gpx.TrkReader;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.widgets.IntegerPicker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The dialogs read the directory, label, string and config fields below, so these fields must be
 * set before any dialog method is called.
 */
public class TrackListActivity extends FragmentActivity {


    // attributes
    //------------------------------------------------------------------------

    FragmentActivity activity;                // current activity
    /**
     * Passed to FileProvider.getUriForFile as the authority in shareFile.
     */
    String pkg_name;                          // current package name
    /**
     * The filter dialog scans this list, not the directory passed to it, when it picks files to
     * remove.
     */
    ArrayList<File> file_list;                // list of files in directory

    /**
     * Set to the renamed file when an import is confirmed, and reset to null when an import is
     * cancelled.
     */
    File new_file;                            // imported track file after renaming
    File current_dir;                         // current directory
    /**
     * Confirmed imports are renamed into this directory as "<name>.trk".
     */
    File track_dir;                           // main directory for imported tracks and recorded tracks
    /**
     * Compared by reference (==) with current_dir and with dialog arguments, so a File equal in
     * path but a different object will not count as the trash.
     */
    File trash_dir;                           // temporary storage for removed tracks

    /**
     * Each of these holds "@"-joined recently used labels for one label slot, newest first, and is
     * saved under the key of the same name.
     */
    String track_labels1;                     // labels that are associated with the imported track/course
    String track_labels2;                     //
    String track_labels3;                     //


    SharedPreferences config;                 // configuration data
    String string_smaller_than;
    String string_shorter_than;
    String string_older_than;
    String string_remove_all;
    String string_filter_tracks;
    String string_move_trash;
    String string_delete_permanently;
    String string_if;
    String string_delete;
    String string_move_all_trash;
    String string_delete_all_permanently;
    String string_empty_trash;
    String string_ok;
    String string_cancel;
    String string_restore_all_tracks;

    String string_import_track;               //  imported track
    String string_import_course;              //  imported course
    String string_import;                     //  import button
    String string_ascent;                     //  ascent in label editor
    String string_distance;                   //  distance in label editor
    String string_description;                //  description in label editor

    /**
     * The filter dialog compares this with File.getName() and never removes the matching file.
     */
    String current_track;                     // track that is never filtered out
    /**
     * Only chooses the dialog title when a file is being imported.
     */
    boolean course_mode;                      // course instead of track import

    //------------------------------------------------------------------------

    // edit label dialog
    // track_file: file that contains labels
    //------------------------------------------------------------------------

    public void track_edit_dialog(File track_file, String show_name) {

        // Reused for the position of "(" in the name and then of ":" in the description.
        int p1;

        // strip a suffix in parentheses from the name
        if(show_name != null && ((p1 = show_name.indexOf("(")) != -1))
            show_name = show_name.substring(0, p1).trim();

        // A non-null value marks import mode for the button and cancel listeners below.
        final String import_name = show_name;

        // In edit mode the title and default name come from track_name(track_file).
        String file_name = (show_name != null) ? show_name : track_name(track_file);
        String track_name = file_name;
        String labels_string = "";
        String desc_string;
        String info_string = "";

        double distance = 0.0;
        double ascent = 0.0;


        // read labels, distance and ascent from track file
        //------------------------------------------------------------------------

        String[] labels = { "", "", "" };

        // Read errors are routed to the activity log, not thrown.
        TrkReader trk = new TrkReader(track_file) {
            public void file_error(String file_name, String error_msg) {
                TrackListActivity.this.log(error_msg);
            }
        };

        // Labels are stored as one "@"-separated string and fill the three slots in order; slots
        // with no entry stay "".
        labels_string = trk.readLabels();
        if(labels_string != null) {
            String[] items = labels_string.split("@");
            for(int i = 0; i < items.length; i++)
                labels[i] = items[i];
        }

        info_string = trk.readInfoLine();
        desc_string = trk.readDescription();
        // The description holds "name:text", split at the first colon, so "Morning:by the lake"
        // gives name "Morning" and description "by the lake". With no colon, the name stays
        // file_name.
        if(desc_string != null && ((p1 = desc_string.indexOf(":")) != -1)) {
            track_name = desc_string.substring(0, p1);
            desc_string = desc_string.substring(p1+1);
        }

        // For example, "ascent=350;dist=12500;x=1" gives ascent 350, distance 12500 and a
        // remaining info_string of "x=1;". The comma-to-dot swap lets "12,5" parse.
        if(info_string != null) {
            String[] info_items = info_string.split(";");
            for(int i = 0; i < info_items.length; i++) {
                String item = info_items[i].trim();
                item = item.replace(",", ".");   // check different decimal separators
                if(item.startsWith("ascent=")) {
                    ascent = Float.parseFloat(item.substring(7));
                    info_items[i] = null;
                }
                else if(item.startsWith("dist=")) {
                    distance = Float.parseFloat(item.substring(5));
                    info_items[i] = null;
                }
            }
            // Only items not consumed above are kept, each in its original untrimmed form and
            // followed by ";".
            info_string = "";
            for(int i = 0; i < info_items.length; i++)
                if(info_items[i] != null)
                    info_string += info_items[i] + ";";
        }
        else
            info_string = "";

        String dialog_str;

        // Import mode shows a course or track heading; edit mode shows the file name.
        if(show_name != null)
            if(course_mode)
                dialog_str = string_import_course;
            else
                dialog_str = string_import_track;
        else
            dialog_str = file_name;

        final MyDialog dialog = new MyDialog(this, dialog_str);
        View content = dialog.addView(R.layout.dialog_track_edit);
        TextView label1_title = (TextView) content.findViewById(R.id.label1_title);
        // Focus is placed on the title so the dialog opens with it focused, not one of the edit
        // fields.
        label1_title.setFocusableInTouchMode(true);
        label1_title.requestFocus();

        // Label 1
        //------------------------------------------------------------------------

        final EditText label1_edit = (EditText) content.findViewById(R.id.label1_edit);
        label1_edit.setText(labels[0]);
        final ImageButton label1_button = (ImageButton) content.findViewById(R.id.label1_button);
        label1_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                select_label_dialog("Label 1", label1_edit, 1);
            }
        });

        // Label 2
        //------------------------------------------------------------------------

        final EditText label2_edit = (EditText) content.findViewById(R.id.label2_edit);
        label2_edit.setText(labels[1]);
        final ImageButton label2_button = (ImageButton) content.findViewById(R.id.label2_button);
        label2_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                select_label_dialog("Label 2", label2_edit, 2);
            }
        });

        // Label 3
        //------------------------------------------------------------------------

        final EditText label3_edit = (EditText) content.findViewById(R.id.label3_edit);
        label3_edit.setText(labels[2]);
        final ImageButton label3_button = (ImageButton) content.findViewById(R.id.label3_button);
        label3_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                select_label_dialog("Label 3",label3_edit, 3);
            }
        });


        // distance
        //------------------------------------------------------------------------

        ((TextView)content.findViewById(R.id.dist_title)).setText(string_distance);
        final EditText dist_edit = (EditText) content.findViewById(R.id.dist_edit);
        // Distance is stored in metres and shown in kilometres with one decimal, so 12500 is shown
        // as "12.5".
        dist_edit.setText(format("%.1f", distance/1000.0));

        // ascent
        //------------------------------------------------------------------------

        ((TextView)content.findViewById(R.id.ascent_title)).setText(string_ascent);
        final EditText ascent_edit = (EditText) content.findViewById(R.id.ascent_edit);
        // Ascent is shown rounded to a whole number.
        ascent_edit.setText(format("%.0f", ascent));

        // description
        //------------------------------------------------------------------------

        final TextView description_title = (TextView) content.findViewById(R.id.description_title);
        description_title.setText(string_description);

        final EditText description_edit = (EditText) content.findViewById(R.id.description_edit);
        description_edit.setText(desc_string);


        // name
        //------------------------------------------------------------------------

        ((TextView)content.findViewById(R.id.name_title)).setText("Name");
        final EditText name_edit = (EditText) content.findViewById(R.id.name_edit);
        name_edit.setText(track_name);


        // These are captured as finals so the button listener can rebuild the info line and fall
        // back to the old values.
        final String TbxInfo = info_string;
        final double old_distance = distance;
        final double old_ascent = ascent;

        // Import mode leaves only name, distance and ascent visible, with the cursor placed after
        // the name.
        if(show_name != null) {
            label1_title.setVisibility(View.GONE);
            description_title.setVisibility(View.GONE);
            label1_edit.setVisibility(View.GONE);
            label2_edit.setVisibility(View.GONE);
            label3_edit.setVisibility(View.GONE);
            description_edit.setVisibility(View.GONE);
            label1_button.setVisibility(View.GONE);
            label2_button.setVisibility(View.GONE);
            label3_button.setVisibility(View.GONE);
            name_edit.setSelection(track_name.length());
            name_edit.requestFocus();
        }

        String ok_string = (show_name != null) ? string_import : string_ok;

        dialog.setPositiveButton(ok_string, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                // An entry that fails to parse keeps the value read from the file, because the
                // exception is swallowed.
                double new_dist = old_distance;
                double new_ascent = old_ascent;
                try {
                    // The kilometre entry is converted back to metres, so "12.5" becomes 12500.
                    new_dist = Float.parseFloat(dist_edit.getText().toString().trim()) * 1000;
                }
                catch(NumberFormatException e) { }
                try {
                    new_ascent = Float.parseFloat(ascent_edit.getText().toString().trim());
                }
                catch(NumberFormatException e) { }
                String label1 = label1_edit.getText().toString().trim();
                // Literal text "null" in a label field is stored as an empty label.
                if(label1.equals("null"))
                    label1 = "";
                String label2 = label2_edit.getText().toString().trim();
                if(label2.equals("null"))
                    label2 = "";
                String label3 = label3_edit.getText().toString().trim();
                if(label3.equals("null"))
                    label3 = "";
                String new_labels;
                // An empty second label is left out of the "@"-joined string unless a third label
                // follows. The third label is appended whenever it is not empty.
                if(!label2.equals("") || !label3.equals(""))
                    new_labels = label1 + "@" + label2;
                else
                    new_labels = label1;
                if(!label3.equals(""))
                    new_labels += "@" + label3;
                String new_name = name_edit.getText().toString().trim();
                String new_descr = description_edit.getText().toString().trim();
                // The name is written back as a prefix before ":", matching how it was split when
                // read, for example "Morning:by the lake".
                String descr_str = (!new_name.equals("")) ? new_name + ":" + new_descr : new_descr;
                // A fresh TrkReader on the same file does the writing.
                TrkReader trk_writer = new TrkReader(track_file) {
                    public void file_error(String file_name, String error_msg) {
                        TrackListActivity.this.log(error_msg);
                    }
                };
                // Leftover info items come first, then ascent and distance with one decimal, for
                // example "x=1;ascent=350.0;dist=12500.0;".
                trk_writer.addInfoLines(new_labels, descr_str, TbxInfo + format("ascent=%.1f;", new_ascent) + format("dist=%.1f;", new_dist));

                // save labels in preferences

                // add or move to front
                if(!label1.equals("")) {
                    // Keep a most recently used list of labels, joined by "@". The label's entry
                    // is removed and the label goes in front, so "b@a@c" with label "a"
                    // becomes "a@b@c".
                    track_labels1 = move_label_to_front(track_labels1, label1);
                }
                // Labels 2 and 3 each keep their own recently used list in the same way.
                if(!label2.equals("")) {
                    track_labels2 = move_label_to_front(track_labels2, label2);
                }
                if(!label3.equals("")) {
                    track_labels3 = move_label_to_front(track_labels3, label3);
                }

                // commit writes synchronously, so the lists are stored before the list is
                // refreshed.
                SharedPreferences.Editor editor = config.edit();
                editor.putString("track_labels1", track_labels1);
                editor.putString("track_labels2", track_labels2);
                editor.putString("track_labels3", track_labels3);
                editor.commit();

                // In import mode the file takes the entered name inside track_dir; an empty name
                // gives ".trk".
                if(import_name != null) {
                    // set file name to track name
                    File new_file = new File(track_dir, new_name + ".trk");
                    track_file.renameTo(new_file);
                    TrackListActivity.this.new_file = new_file;
                }
                // The list is refreshed on every exit path, so the display matches the file after
                // any rename or delete.
                refresh_track_list(0, false);
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int id) {
                // Cancelling an import deletes the file, so an unconfirmed import leaves nothing
                // behind.
                if(import_name != null) {
                    track_file.delete();
                    TrackListActivity.this.new_file = null;
                }
                refresh_track_list(0, false);
                dialog.dismiss();
            }
        });

        // Back or outside-touch dismissal is handled the same way as the cancel button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface di) {
                if(import_name != null) {
                    track_file.delete();
                    TrackListActivity.this.new_file = null;
                }
                refresh_track_list(0, false);
                dialog.dismiss();
            }
        });

        // Import uses a normal dialog; editing uses the full-screen form.
        if(show_name != null)
            dialog.show();
        else
            dialog.show_fullscreen();
    }

    // filter and remove tracks from track directory
    //------------------------------------------------------------------------

    public void filter_directory_dialog(File dir) {

        MyDialog dialog = new MyDialog(this, string_filter_tracks);
        View content = dialog.addView(R.layout.dialog_track_filter);

        // Holds the explanatory text that says whether matches go to trash or are deleted
        // permanently.
        TextView p1 = (TextView) content.findViewById(R.id.filter_text);

        final CheckBox check_kb = (CheckBox) content.findViewById(R.id.checkbox_kb);
        dialog.setButtonDrawable(check_kb);
        // The size criterion is hidden and unchecked, so with this dialog as shown it never
        // selects a file.
        check_kb.setChecked(false);                         // not used
        check_kb.setVisibility(View.GONE);

        final CheckBox check_km = (CheckBox) content.findViewById(R.id.checkbox_km);
        dialog.setButtonDrawable(check_km);
        // Only the distance criterion starts checked.
        check_km.setChecked(true);

        final CheckBox check_mo = (CheckBox) content.findViewById(R.id.checkbox_mo);
        dialog.setButtonDrawable(check_mo);
        check_mo.setChecked(false);

        final CheckBox check_all = (CheckBox) content.findViewById(R.id.checkbox_all);
        dialog.setButtonDrawable(check_all);
        check_all.setText(string_remove_all);
        check_all.setTextSize(17);
        check_all.setChecked(false);

        final IntegerPicker kb_picker = (IntegerPicker) content.findViewById(R.id.kb_picker);
        kb_picker.setLabel(string_smaller_than);
        kb_picker.setMinValue(1);
        kb_picker.setMaxValue(99);
        kb_picker.setValue(25);
        kb_picker.setUnit("kb");
        kb_picker.setVisibility(View.GONE);                                 // not used

        final IntegerPicker km_picker = (IntegerPicker) content.findViewById(R.id.km_picker);
        km_picker.setLabel(string_shorter_than);
        km_picker.setMinValue(1);
        km_picker.setMaxValue(99);
        km_picker.setValue(5);
        km_picker.setUnit("km");

        final IntegerPicker mo_picker = (IntegerPicker) content.findViewById(R.id.month_picker);
        mo_picker.setLabel(string_older_than);
        mo_picker.setMinValue(1);
        mo_picker.setMaxValue(90);
        // The age picker ranges from 1 to 90 and starts at 30.
        mo_picker.setValue(30);
        mo_picker.setUnit("T.");


        // The directory name is appended whenever dir is not the track_dir object itself.
        String title_str = string_filter_tracks;
        if(dir != track_dir)
            title_str += "  (" + dir.getName() + ")";
        dialog.setTitle(title_str);


        // The wording depends on current_dir, not on the dir argument.
        if(current_dir != trash_dir)
            p1.setText("\n" + string_move_trash + string_if + "\n");
        else
            p1.setText("\n" + string_delete_permanently + string_if + "\n");

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The distance limit is in metres, so a picker value of 5 gives 5000.
                int kb_limit = kb_picker.getValue() * 1024;
                int km_limit = km_picker.getValue() * 1000;
                // The age limit is in milliseconds; the long arithmetic keeps 90 days
                // (7,776,000,000 ms) from overflowing int, and the default of 30 gives
                // 2,592,000,000.
                long day_limit = (long)mo_picker.getValue() * (long)(24 * 3600 * 1000);

                ArrayList<File> remove_list = new ArrayList<File>();
                for(int i = 0; i < file_list.size(); i++) {
                    File file = file_list.get(i);

                    // The current track is exempt from every criterion, including remove-all.
                    if(file.getName().equals(current_track))
                        continue;

                    // The first matching criterion wins, checked in this order: remove-all, size,
                    // distance, age. The track is only parsed when the first two do not decide.
                    if(check_all.isChecked())
                        remove_list.add(file);
                    else if(check_kb.isChecked() && file.length() < kb_limit)
                        remove_list.add(file);
                    else {
                        TrkReader reader = new TrkReader(file) {
                            public void file_error(String file_name, String error_msg) {
                                TrackListActivity.this.log(error_msg);
                            }
                        };
                        // read() must run before getTotalDistance and getFirstLocation are
                        // queried.
                        reader.read();

                        if(check_km.isChecked() && reader.getTotalDistance() < km_limit)
                            remove_list.add(file);
                        else if(check_mo.isChecked()) {
                            Location first = reader.getFirstLocation();
                            Date first_date = new Date(first.getTime());
                            Date now_date = new GregorianCalendar().getTime();
                            // Age is measured from the time of the track's first location to now.
                            if((now_date.getTime()-first_date.getTime()) > day_limit)
                                remove_list.add(file);
                        }
                    }
                }

                // With no matches nothing happens. Otherwise outside the trash the files go to
                // trash_dir, and inside it the null destination is used with the
                // delete-permanently text.
                if(remove_list.size() > 0) {
                    if(current_dir != trash_dir)
                        move_files_dialog(remove_list, trash_dir, string_delete);
                    else
                        move_files_dialog(remove_list, null, string_delete_permanently);
                }

                dialog.dismiss();
            }
        });

        dialog.setNegativeButton("Cancel", null);

        dialog.show();
    }


    // restore directory dialog
    //------------------------------------------------------------------------

    public void restore_directory_dialog(final File dir) {

        // Asks for confirmation before restore_directory(dir) runs.
        MyDialog dialog = new MyDialog(this);
        dialog.setTitle(dir.getName());
        dialog.setMessage(string_restore_all_tracks);

        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The list is refreshed after restoring so the moved tracks appear.
                restore_directory(dir);
                refresh_track_list(0, false);
            }
        });

        dialog.setNegativeButton(string_cancel, null);
        dialog.show();
    }

    // delete directory dialog
    //------------------------------------------------------------------------

    public void delete_directory_dialog(final File dir) {

        MyDialog dialog = new MyDialog(this);
        // In the trash, files are deleted for good; elsewhere they are moved to trash_dir.
        if(dir == trash_dir) {
            dialog.setTitle(string_empty_trash);
            dialog.setMessage(string_delete_all_permanently);
        }
        else {
            dialog.setTitle(dir.getName());
            dialog.setMessage(string_move_all_trash);
        }

        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Only regular files are handled; subdirectories are left in place.
                for(File file : dir.listFiles()) {
                    if(file.isFile()) {
                        if(dir == trash_dir)
                            file.delete();
                        else
                            move_file_to_dir(file, trash_dir);
                    }
                }
                refresh_track_list(0, false);
            }
        });
        // Cancel only closes the dialog.
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        dialog.show();
    }

    // Copy single track file (destination file is overwritten)
    // If course_name != null the first line is replaced by "T" + course_name
    //------------------------------------------------------------------------

    private String move_label_to_front(String labels, String label) {
        // Builds a new list with the label first, then the old entries minus empty ones and the
        // label itself. For example, labels "" with label "x" gives "x". labels must be non-null
        // because split is called on it.
        String result = label;
        for(String item : labels.split("@"))
            if(!item.equals("") && !item.equals(label))
                result += "@" + item;
        return result;
    }

    /**
     * Null-tolerant close that ignores IOException, used on the failure path of copy_trk_file.
     */
    private void close_quietly(Closeable c) {
        try {
            if(c != null)
                c.close();
        }
        catch(IOException e) { }
    }

    /**
     * The second argument to FileWriter, false, truncates dst. Every line is rewritten with
     * newLine, so line endings follow the platform separator.
     */
    public void copy_trk_file(File src, File dst, String course_name) {

        BufferedReader in = null;
        BufferedWriter out = null;
        try {
            in = new BufferedReader(new FileReader(src));
            out = new BufferedWriter(new FileWriter(dst, false));
            String line = in.readLine();
            // If src is empty and course_name is null, title is null and write throws; the catch
            // below then deletes dst.
            String title = (course_name != null) ? "T" + course_name : line;
            out.write(title);
            out.newLine();
            while((line = in.readLine()) != null) {
                out.write(line);
                out.newLine();
            }
            in.close();
            out.close();
        }
        catch(Exception e) {
            close_quietly(in);
            close_quietly(out);
            dst.delete();
            log(e.toString());
        }
    }

    /**
     * Copies in 1 KiB chunks. os is left open for the caller, and read or write errors end the
     * copy silently.
     */
    public void writeFileToStream(File file, OutputStream os) {
        byte[] bytes = new byte[1024];
        int n;
        try {
            FileInputStream is = new FileInputStream(file);
            while((n = is.read(bytes)) != -1)
                os.write(bytes, 0, n);
            is.close();
        } catch(IOException e) { }
    }

    /**
     * Creates or overwrites dst, then closes the stream that writeFileToStream leaves open; errors
     * are ignored.
     */
    public void copyFile(File src, File dst) {
        try {
            OutputStream os = new FileOutputStream(dst);
            writeFileToStream(src, os);
            os.close();
        }
        catch(Exception e) {  }
    }

    /**
     * Offers the file to other apps through a content URI from FileProvider using pkg_name as the
     * authority.
     */
    public void shareFile(File srcFile) {

        // sending a file

        Intent si = new Intent(Intent.ACTION_SEND);
        Uri uri = FileProvider.getUriForFile(this, pkg_name, srcFile);
        si.setType("text/plain");

        si.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this flag the receiving app could not read the content URI.
        si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(si, "Share File"));
    }
}
