/*
 * Builds the dialogs behind the track list screen. Each dialog takes a track file, shows a
 * MyDialog and, on confirm, either ends the activity with a result Intent carrying extra_file_path
 * plus a mode extra, or acts in place (copy, move, delete, export, upload) and refreshes the list.
 * Export converts the track on a MyThread while the shared progress dialog shows progress, then
 * shares the file or hands it to the system document creator under request code 2. Import opens a
 * file picker under request code 1. Label lists are '@'-separated strings kept in fields and
 * mirrored to shared preferences.
 */
package com.cyratia.activity;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.cyratia.accounts.GoogleFitClient;
import com.cyratia.gpx.TrkReader;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.system.MyThread;
import com.cyratia.stracks.sTracksRoot;
import java.io.File;
import java.util.ArrayList;

/**
 * Every dialog reads the shared fields below (context, preferences, strings, directories, dip), so
 * they must be filled before any dialog opens.
 */
public class TrackListActivity extends FragmentActivity {

    Context context;
    FragmentActivity activity;
    SharedPreferences config;

    /**
     * Used only by the Google Fit upload, which connects first and inserts the session from the
     * connect callback.
     */
    GoogleFitClient googleFitClient;

    String string_ok;
    String string_cancel;

    // Dialogs
    MyProgressDialog progress;
    /**
     * Reapplied to the shared progress dialog at the start of every export.
     */
    Drawable progress_drawable;

    // Directories
    File export_dir;
    /**
     * Target directory for course copies made by course_load_dialog and store_course_dialog.
     */
    File course_dir;
    /**
     * Passed to the file picker only when non-null.
     */
    File sd_external;

    // UI strings
    boolean course_mode;    // course or track
    String string_course;
    String string_store_course;
    String string_export;
    String string_reverse;
    String string_share;
    String string_store;
    String string_load_track;
    String string_load_course;
    String string_load_course_as;
    String string_only_full;

    /**
     * Multiplier for layout sizes, as in dip*10 for a ten-unit padding.
     */
    int dip;

    // Google fit upload
    public void google_fit_dialog(final File file) {
        String title = "Google Fit";
        // Locals used inside the anonymous listeners below are final so the inner classes can
        // capture them.
        final String trk_name = track_name(file);
        // Reader errors go to the log only; a failed read shows up as a null info line below.
        TrkReader trkReader = new TrkReader(file) {
            @Override
            public void file_error(String file_name, String message) {
                log( message );
            }
        };
        String line = trkReader.readInfoLine();
        // Without an info line there is nothing to summarise, so a toast is shown and no dialog
        // opens.
        if( line == null ) {
            show_toast( "No Track Data" );
            return;
        }
        long start = 0;
        long end = 0;
        double dist = 0;
        double ascent = 0;
        int time = 0;
        int breaks = 0;
        double maxspeed = 0;
        double avghrate = 0;
        double maxhrate = 0;
        double avgpower = 0;
        double maxpower = 0;
        double avgcadence = 0;
        double maxcadence = 0;
        double mintemp = 0;
        double maxtemp = 0;
        int points = 0;
        int laps = 0;
        // The info line holds ';'-separated key=value tokens, and commas become dots so decimal
        // commas parse. For example "dist=12,5; time=1800" yields dist 12.5 and time 1800. Unknown
        // keys are ignored. The catch sits inside the loop, so one bad number is logged, leaves
        // that value at 0 and does not stop the remaining tokens.
        String[] tkn = line.split( ";" );
        for( int i=0; i<tkn.length; i++ ) {
            String str = tkn[i].trim();
            str = str.replace( ",", "." );
            try {
                if (str.startsWith("start=")) start = Long.parseLong(str.substring(6));
                if (str.startsWith("end=")) end = Long.parseLong(str.substring(4));
                if (str.startsWith("dist=")) dist = Float.parseFloat(str.substring(5));
                if (str.startsWith("ascent=")) ascent = Float.parseFloat(str.substring(7));
                if (str.startsWith("time=")) time = Integer.parseInt(str.substring(5));
                if (str.startsWith("breaks=")) breaks = Integer.parseInt(str.substring(7));
                if (str.startsWith("maxspeed=")) maxspeed = Float.parseFloat(str.substring(9));
                if (str.startsWith("avghrate=")) avghrate = Float.parseFloat(str.substring(9));
                if (str.startsWith("maxhrate=")) maxhrate = Float.parseFloat(str.substring(9));
                if (str.startsWith("avgpower=")) avgpower = Float.parseFloat(str.substring(9));
                if (str.startsWith("maxpower=")) maxpower = Float.parseFloat(str.substring(9));
                if (str.startsWith("avgcadence=")) avgcadence = Float.parseFloat(str.substring(11));
                if (str.startsWith("maxcadence=")) maxcadence = Float.parseFloat(str.substring(11));
                if (str.startsWith("mintemp=")) mintemp = Float.parseFloat(str.substring(8));
                if (str.startsWith("maxtemp=")) maxtemp = Float.parseFloat(str.substring(8));
                if (str.startsWith("points=")) points = Integer.parseInt(str.substring(7));
                if (str.startsWith("laps=")) laps = Integer.parseInt(str.substring(5));
            }
            catch( NumberFormatException e ) {
                log( e.toString() );
            }
        }
        // start and end are scaled by 1000 for insertBikingSession; spd is distance divided by the
        // time token, not by end-start.
        final long t1 = start * 1000L;
        final long t2 = end * 1000L;
        final float dst = (float)dist;
        final float spd = (float)(dist / time);
        // The shown duration comes from end-start. For 3725 the hours are 1, the minutes
        // (3725-3600)/60 = 2 and the seconds 5, so the message shows 01:02:05.
        int s = (int)(end - start);
        int h = s / 3600;
        int m = (s-h*3600) / 60;
        MyDialog dialog = new MyDialog(this,title);
        dialog.setMessage("Upload Bike Fitness Data\n"+trk_name);

        String msg = "";
        msg += format("Total Time: %02d:%02d:%02d",h,m,s-(h*3600 + m*60));
        // The display treats dist as metres and spd as metres per second. dist 12500 with time
        // 1800 gives 12.50 km and 6.94*3.6 = 25.00 km/h.
        msg += "\n" + format("Total Dist: %5.2f km",dst/1000);
        msg += "\n" + format("Avg. Speed: %5.2f km/h",spd*3.6f);
        TextView tx = dialog.newBoxTextView(0xffd0d0d0);
        // A monospace font keeps the three label columns aligned.
        tx.setTypeface(Typeface.MONOSPACE);
        tx.setPadding(dip*5,dip*5,dip*5,dip*5);
        tx.setTextSize(18.0f);
        tx.setText( msg );

        String not = ""
                + "Note that Google Fit support is " + "experimental and that Google Fit "
                + "(in its current version) seems not " + "to be able to deal with the full "
                + "set of track data.";
        TextView text = dialog.newTextView();
        DipToPixels(10.0f);
        text.setPadding(0,dip*10,dip*10,0);
        text.setTextColor(0xff707070);
        text.setTextSize(19);
        text.setText( not );

        LinearLayout base = new LinearLayout(this);
        base.setOrientation( LinearLayout.VERTICAL);
        base.setPadding(dip*10,0,dip*10,dip*10);
        base.addView( tx );
        base.addView( text );
        // The cast relies on tx already sitting in the LinearLayout base; the top margin then
        // separates the summary box from the dialog message.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tx.getLayoutParams();
        params.topMargin = dip*8;
        tx.setLayoutParams(params);
        dialog.addView( base );

        dialog.setPositiveButton("Upload", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The session is inserted only from the connect callback, so the upload waits for
                // the connection, using the values captured above.
                googleFitClient.connect(new Runnable() {
                    @Override
                    public void run() {
                        googleFitClient.insertBikingSession(trk_name,t1,t2,dst,spd);
                    }
                });
            }
        });
        dialog.setNegativeButton("Cancel",null);
        dialog.show();
    }

    // load track
    public void track_load_dialog( final File file ){
        // On confirm, the activity returns the file's absolute path with extra_resume 0 and
        // finishes. Cancel only closes the dialog.
        String name = track_name(file);
        final MyDialog dialog = new MyDialog(this,name);
        dialog.setMessage( string_load_track );
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.putExtra("extra_file_path", file.getAbsolutePath());
                intent.putExtra("extra_resume",0);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    // load course (copying the track to the courses first if not in course mode)
    public void course_load_dialog( final File file ){
        String message = track_name(file);
        // The title tells the user whether the file is loaded directly or first saved under a new
        // course name.
        String title = course_mode ? string_load_course : string_load_course_as;
        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        LinearLayout base = new LinearLayout(this);
        base.setPadding(dip*10,dip*5,dip*10,dip*10);
        base.setOrientation( LinearLayout.VERTICAL);
        // The default name numbers one past the existing courses. With three courses it is the
        // course string followed by "-4".
        final String name = string_course + "-" + (number_of_courses() + 1);
        TextView text = dialog.newTextView();
        text.setText(" ");
        text.setTextSize(20);
        final EditText edit = dialog.newEditText();
        edit.setText(name);
        edit.setTextSize(20);
        // The name row is only useful when a copy will be made, so course mode shows just the
        // reverse checkbox.
        if( !course_mode ) {
            LinearLayout line = new LinearLayout(this);
            line.addView(text);
            line.addView(edit);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) edit.getLayoutParams();
            params.weight = 1;
            base.addView(line);
        }
        final CheckBox cb = dialog.newCheckBox();
        cb.setText( "  "+string_reverse );  // with margin
        cb.setChecked( false );
        base.addView( cb );
        dialog.addView(base);
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // Outside course mode, the track is copied to course_dir as the typed name plus
                // ".trk", and the result points at the copy.
                File nfile = file;
                if(!course_mode) {
                    String cname = edit.getText().toString();
                    String file_name = cname + ".trk";
                    nfile = new File(course_dir, file_name);
                    copy_trk_file(file, nfile, cname);
                }
                dialog.dismiss();
                Intent intent = new Intent();
                intent.putExtra("extra_file_path", nfile.getAbsolutePath());
                // extra_course 2 asks for the reversed course and 1 for the normal direction.
                if( cb.isChecked() )
                    intent.putExtra("extra_course", 2);
                else
                    intent.putExtra("extra_course", 1);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // export to SAF destination
    File export_file;

    /**
     * Remembers the file in export_file because the ACTION_CREATE_DOCUMENT result arrives later,
     * under request code 2. The suggested title is the file's own name.
     */
    void exportToFile( File file, String mime_type ) {
        export_file = file;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mime_type);
        intent.putExtra(Intent.EXTRA_TITLE, file.getName());
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOWNLOADS);
        // When no app handles document creation, the exception is caught and a toast replaces the
        // picker.
        try {
            startActivityForResult(intent, 2);
        }
        catch( Exception e ) {
            show_toast( "No Activity (ACTION_CREATE_DOCUMENT)" );
        }
    }

    // export track as FIT or GPX (share or store)
    public void export_track_dialog( final File file ) {
        final File xport_dir = export_dir;
        final String name = file.getName().replace(".trk", "").replace(".gpx", "");
        if(!sTracksRoot.full_version) {
            acknowledge( "Export "+name, string_only_full );
            return;
        }
        // Output names swap the ".trk" suffix, so "ride.trk" becomes ride.gpx and ride.fit inside
        // export_dir.
        final String gpx_name = file.getName().replace(".trk", ".gpx");
        final File gpx_file = new File(xport_dir, gpx_name);
        final String fit_name = file.getName().replace(".trk", ".fit");
        final File fit_file = new File(xport_dir, fit_name);
        String title = track_name(file);

        final MyDialog dialog = new MyDialog(this, title);

        TextView text = dialog.newTextView();
        text.setPadding(0,0,5*dip,5*dip);
        text.setTextSize(20);
        text.setText(string_export);

        final RadioGroup exsel = new RadioGroup(this);
        final RadioButton share = dialog.newRadioButton();
        share.setText(" "+string_share);
        // Fixed ids 8001/8002 and 9001/9002 let the confirm handler compare checked buttons
        // against constants. The defaults are share and FIT.
        share.setId(8001);
        exsel.addView(share);
        final RadioButton stored = dialog.newRadioButton();
        stored.setText(" "+string_store);
        stored.setId(8002);
        exsel.addView(stored);
        exsel.check(share.getId());

        TextView text2 = dialog.newTextView();
        text2.setPadding(0,10*dip,5*dip,5*dip);
        text2.setTextSize(19);
        text2.setText("Format");
        final RadioGroup fmtsel = new RadioGroup(this);
        final RadioButton fit = dialog.newRadioButton();
        fit.setText(" FIT");
        fit.setId(9001);
        fmtsel.addView(fit);
        final RadioButton gpx = dialog.newRadioButton();
        gpx.setText(" GPX");
        gpx.setId(9002);
        fmtsel.addView(gpx);
        fmtsel.check(fit.getId());

        LinearLayout base = new LinearLayout(this);
        base.setPadding(8*dip, 10*dip, 0*dip, 8*dip);
        base.setOrientation( LinearLayout.VERTICAL );
        base.addView(text);

        base.addView(exsel);
        base.addView(text2);
        base.addView(fmtsel);
        dialog.addView( base );

        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                final int but1 = exsel.getCheckedRadioButtonId();
                final int but2 = fmtsel.getCheckedRadioButtonId();
                // The progress dialog is set up and shown on the UI thread before the worker
                // starts; the worker passes it to the converter, which reports progress through
                // it.
                progress.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_HORIZONTAL);
                if( but2 == 9001 ) {     // FIT
                    progress.setTitle("FIT Export");
                    progress.setMessage(fit_name);
                }
                else {              // GPX
                    progress.setTitle("GPX Export");
                    progress.setMessage(gpx_name);
                }
                progress.setCancelable( false );
                progress.setProgressNumberFormat("%d / %d");
                progress.setProgressDrawable(progress_drawable);
                progress.show();

                // The worker first writes the chosen format, then refreshes the list and closes
                // the export dialog, then waits 1500 ms before dropping the progress dialog.
                // Sharing or saving comes last, so the target file exists before it is offered.
                new MyThread() {
                    @Override
                    public void run() {
                        File target;
                        String mime_type;
                        if( but2 == 9001 ) {     // FIT
                            export_fit(file, fit_file, progress, null);
                            target = fit_file;
                            mime_type = "application/vnd.ant.fit";
                        }
                        else {              // GPX
                            export_gpx(file, gpx_file, progress, null);
                            target = gpx_file;
                            mime_type = "application/gpx+xml";
                        }
                        refresh_track_list(0,false);
                        dialog.dismiss();
                        sleep(1500);
                        dismiss_dialog(progress);
                        // 8001 shares the file directly; 8002 lets the user choose a storage
                        // location through the system document creator.
                        if( but1 == 8001 ) {    // share
                            shareFile( target );
                        }
                        else {              // export
                            exportToFile( target, mime_type );
                        }
                    }
                }.start();
            }
        });
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // Cancelling also refreshes the list before closing.
                refresh_track_list(0,false);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // store track as course
    public void store_course_dialog( final File file ){
        String title = track_name(file);
        final MyDialog dialog = new MyDialog(this, title);
        dialog.setMessage( string_store_course );
        final String name = string_course + "-" + (number_of_courses() + 1);
        // A single pad value of six units drives the label spacing and the row padding; the bottom
        // and right padding are doubled.
        int pad = DipToPixels(6.0f);
        TextView text = dialog.newTextView();
        text.setTextSize(19);
        text.setText( "Name" );
        text.setPadding( 0,0,pad,0 );
        final EditText edit = dialog.newEditText();
        edit.setTextSize(19);
        edit.setText( name );
        // The cursor starts after the default name, so typing extends it.
        edit.setSelection( name.length() );
        LinearLayout base = new LinearLayout(this);
        base.setPadding(pad,pad,pad*2,pad*2);
        base.addView(text);
        base.addView(edit);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) edit.getLayoutParams();
        // Weight 1 lets the name field fill the row beside its label.
        params.weight = 1;
        dialog.addView(base);
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String cname = edit.getText().toString();
                String file_name = cname + ".trk";
                File nfile = new File( course_dir, file_name );
                copy_trk_file(file, nfile, cname);
                Intent intent = new Intent();
                intent.putExtra("extra_file_path", file_name );
                intent.putExtra("extra_goto_courses",0);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                refresh_track_list(0,false);
            }
        });
        dialog.show();
    }

    // move file (delete if dir is null)
    public void move_file_dialog( final File file, final File dir, final String title ) {
        MyDialog dialog = new MyDialog(this, title);
        dialog.setMessage(track_name(file));
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(dir == null) file.delete();
                else                          move_file_to_dir(file, dir);
                refresh_track_list(0,false);
            }
        });
        dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                refresh_track_list(0,false);
            }
        });
        dialog.show();
    }
    /**
     * A single file goes to move_file_dialog. Several files are listed one name per line, with the
     * count in the title, and are processed in order on confirm. An empty list shows an empty
     * message, and confirming only refreshes the list.
     */
    public void move_files_dialog(final ArrayList<File>files, final File dir, final String title ) {
        final int count = files.size();
        if(count == 1) {
            move_file_dialog(files.get(0),dir,title);
            return;
        }
        String[] names = new String[count];
        String list = "";
        for (int i = 0; i < count; i++) {
            File f = files.get(i);
            names[i] = track_name(f);
            if( i > 0 ) list += "\n";
            list += names[i];
        }
        String mtitle = title;
        if(count > 1) mtitle += format("  (%d Tracks)", count);
        MyDialog dialog = new MyDialog(this, mtitle);
        dialog.setMessage(list);
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int j = 0; j < count; j++) {
                    File file = files.get(j);
                    // As in the single-file dialog, a null dir deletes each file instead of moving
                    // it.
                    if(dir == null) file.delete();
                    else                          move_file_to_dir(file, dir);
                }
                refresh_track_list(0,false);
            }
        });
        dialog.setNegativeButton(string_cancel, null);
        dialog.show();
    }

    // import  : .fit .gpx .gps .txt .osm
    public void import_tracks_activity( File file ) {
        String import_dir = config.getString("import_tracks_directory",null);
        if( import_dir != null )   file = new File(import_dir);

        Intent intent = new Intent(context, com.cyratia.activity.FilePickerActivity.class);
        if( sd_external != null )
            intent.putExtra("sd_external_path", sd_external.getPath());
        intent.putExtra("file_path", file.getPath());
        ArrayList<String> file_extensions = new ArrayList<>();
        file_extensions.add( ".fit" );
        file_extensions.add( ".gpx" );
        file_extensions.add( ".gps" );
        file_extensions.add( ".txt" );
        file_extensions.add( ".osm" );
        intent.putExtra("file_extensions", file_extensions);
        startActivityForResult(intent, 1);
    }

    // labels
    String track_labels1;
    String track_labels2;
    String track_labels3;

    /**
     * Splitting with limit -1 keeps empty entries, including trailing ones, so only exact matches
     * are dropped. For "a@b@a@" without "a", the items are a, b, a and an empty item, and the
     * result is "b@".
     */
    private static String without_label( String labels, String label ) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for( String item : labels.split("@", -1) ) {
            if( item.equals(label) ) continue;
            if( !first ) sb.append("@");
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Confirming rewrites the chosen list field and its preference key, then shows the remaining
     * list in a toast. A list_no outside 1 to 3 changes nothing, but the editor is still
     * committed.
     */
    void remove_label_dialog( final String label, final int list_no ) {
        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle("Label:  " + label);
        dialog.setMessage("Remove from Label-List"+list_no+" ?");
        DialogInterface.OnClickListener lst = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final SharedPreferences.Editor editor = config.edit();
                switch( list_no ) {
                    case 1:
                        // Each label list is one '@'-separated string. Every entry equal to the
                        // label is removed.
                        track_labels1 = without_label(track_labels1, label);
                        editor.putString("track_labels1",track_labels1);
                        show_toast( track_labels1 );
                        break;
                    case 2:
                        track_labels2 = without_label(track_labels2, label);
                        editor.putString("track_labels2",track_labels2);
                        show_toast( track_labels2 );
                        break;
                    case 3:
                        track_labels3 = without_label(track_labels3, label);
                        editor.putString("track_labels3",track_labels3);
                        show_toast( track_labels3 );
                        break;
                }
                editor.commit();
            }
        };
        dialog.setPositiveButton(string_ok, lst);
        dialog.setNegativeButton(string_cancel, null);
        dialog.show();
    }
    /**
     * Shows the chosen label list as items. A tap copies the label into edit and refreshes the
     * track list; a long press opens the removal dialog for that label.
     */
    void select_label_dialog(String title, final EditText edit, final int list_no ) {
        String labels = "";
        switch( list_no ) {
            case 1: labels = track_labels1; break;
            case 2: labels = track_labels2; break;
            case 3: labels = track_labels3; break;
        }
        // Plain split drops trailing empty entries, and an empty or unknown list yields one empty
        // item.
        final String[] labels_field = labels.split("@");
        final MyDialog dialog = new MyDialog(this,title);
        dialog.setTitle(title);
        DialogInterface.OnClickListener lst = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                String sel = labels_field[which];
                edit.setText(sel);
                refresh_track_list(0,false);
                dialog.dismiss();
            }
        };
        dialog.setItems(labels_field,lst);
        // The long-press listener is attached once the dialog is shown, when its ListView is
        // fetched.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dlg) {
                ListView listView = dialog.getListView();
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Returning true consumes the long press, so the item's normal tap action
                        // does not also fire.
                        remove_label_dialog( labels_field[position], list_no );
                        dialog.dismiss();
                        return true;
                    }
                });
            }
        });
        dialog.show();
    }
}
