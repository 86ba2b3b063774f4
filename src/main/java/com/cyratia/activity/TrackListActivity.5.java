/*
 * Lists track files from four sources (a local track directory, a trash directory, and remote
 * lists fetched from an sTracks server and from Strava) and lets the user act on each entry
 * through a context menu. set_current picks the shown source, updates the header highlight and
 * footer labels, and calls refresh_track_list, which posts refresh_track_list0 to rebuild the
 * parallel file_list, name_list and track_status arrays that track_list_adapter displays. Remote
 * lists are fetched on a MyThread and handed back through handler posts, after which a second
 * refresh merges them with local files to mark matching entries. onActivityResult sends picked
 * files to import dialogs or back to the caller, and stracks_upload sends trk files while driving
 * a progress dialog.
 */
package com.cyratia.activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyratia.stracks.R;
import androidx.fragment.app.FragmentActivity;

import com.cyratia.accounts.GoogleFitClient;
import com.cyratia.server.sTracksClient;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.network.LedaSocket;
import com.cyratia.share.system.MyThread;
import com.cyratia.stracks.sTracksRoot;
import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class TrackListActivity extends FragmentActivity {

    /**
     * Menu label arrays chosen by context_menu_dialog according to the current directory;
     * handle_context_menu_selection acts on the clicked index, so entry order must match its
     * switch cases.
     */
    String[] track_file_menu_items;
    String[] course_file_menu_items;
    String[] trash_dir_menu_items;
    String[] trash_file_menu_items;
    String[] server_file_menu_items;
    String[] strava_file_menu_items;

    String string_sync;
    String string_filter;
    String string_refresh;
    String string_restore;
    String string_delete_track;
    String string_delete_permanently;
    String string_empty_trash;
    String string_active_recording;

    /**
     * Caps how many local files are listed when sTracksRoot.full_version is false.
     */
    int tracks_num_limit;

    int dialog_style;
    /**
     * Set in onDestroy; refresh_track_list0 checks it so refreshes still queued after destruction
     * do nothing.
     */
    boolean finished;
    /**
     * Default header background; every header is reset to it before the active one is highlighted.
     */
    int back_clr;

    /**
     * List and view changes are posted here, so background threads never modify the adapter data
     * themselves.
     */
    Handler handler;
    MyProgressDialog progress;

    /**
     * Compared with ==, so it must hold the same File object as one of the four directory fields
     * below.
     */
    File current_dir;
    /**
     * file_cmp sorts course listings and file_cmp_inv sorts everything else; the direction also
     * decides which neighbours are checked for sync indicators.
     */
    Comparator<File> file_cmp;
    Comparator<File> file_cmp_inv;

    /**
     * Parallel with name_list and track_status: index n of each describes the same row.
     */
    ArrayList<File> file_list;
    ArrayList<String> name_list;

    File track_dir;
    File trash_dir;
    File server_dir;
    File strava_dir;

    /**
     * The row whose file name matches gets status 4; it is cleared after a refresh that starts no
     * background pass.
     */
    File new_file;
    /**
     * Target of the copy made when request code 2 returns a Uri.
     */
    File export_file;
    /**
     * Set to false while a background list update runs and back to true when it ends.
     */
    boolean buttons_enabled;


    // Google Fit
    GoogleFitClient googleFitClient;

    /**
     * Switches the server fetch to courses, the menu to course items, sorting to file_cmp, skips
     * distance sums and shifts menu indices by 10.
     */
    boolean course_mode;

    // sTracks
    sTracksClient stracks_client;
    String host;
    /**
     * Parallel lists, replaced only on the handler thread by set_server_lists.
     */
    ArrayList<File> server_file_list;
    ArrayList<String> server_name_list;

    // Strava
    ArrayList<File> strava_file_list;
    /**
     * Parallel with strava_file_list, one display line per remote file.
     */
    ArrayList<String> strava_name_list;

    /**
     * One header per source; set_current gives only the active one the highlight colour.
     */
    TextView header1;
    TextView header2;
    TextView header3;
    TextView header4;

    TextView footer1;
    TextView footer2;
    TextView footer3;

    BufferedWriter log_writer;

    @Override
    protected void onResume() {
        log("onResume");
        super.onResume();
    }

    public void onDestroy() {
        log("onDestroy");
        // Passing null drops every pending post, including queued refreshes.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (timer != null) timer.cancel();
        try {
            if (log_writer != null) log_writer.close();
        } catch (Exception ex2) {}
        finished = true;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    //

    void set_current(File current_dir, boolean update_tree) {
        this.current_dir = current_dir;
        // current_dir is already assigned when a login check fails; the method then returns
        // without changing the headers or refreshing.
        if ((current_dir == server_dir) && !stracks_login_check(true)) return;
        if ((current_dir == strava_dir) && !strava_login_check(true)) return;

        handler.post(new Runnable() {
            public void run() {
                // All four headers are reset first so only the header of the active source keeps
                // the highlight.
                header1.setBackgroundColor(back_clr);
                header2.setBackgroundColor(back_clr);
                header3.setBackgroundColor(back_clr);
                header4.setBackgroundColor(back_clr);

                if (current_dir == track_dir) {
                    header1.setBackgroundColor(-16777216);
                    footer1.setText(string_sync);
                    footer2.setText(string_filter);
                    footer3.setText("Exit");
                    footer1.setVisibility(View.VISIBLE);
                    footer2.setVisibility(View.VISIBLE);
                    footer3.setVisibility(View.VISIBLE);
                }
                if (current_dir == server_dir) {
                    header2.setBackgroundColor(-16777216);
                    footer1.setText(string_sync);
                    footer2.setText(string_refresh);
                    footer3.setText("Exit");
                    footer1.setVisibility(View.VISIBLE);
                    footer2.setVisibility(View.VISIBLE);
                    footer3.setVisibility(View.VISIBLE);
                }
                if (current_dir == strava_dir) {
                    header3.setBackgroundColor(-16777216);
                    footer1.setText(string_sync);
                    footer2.setText(string_refresh);
                    footer3.setText("Exit");
                    footer1.setVisibility(View.VISIBLE);
                    footer2.setVisibility(View.VISIBLE);
                    footer3.setVisibility(View.VISIBLE);
                }
                // The trash view hides the sync and filter buttons, and footer3 becomes the
                // empty-trash action.
                if (current_dir == trash_dir) {
                    header4.setBackgroundColor(-16777216);
                    footer1.setVisibility(View.GONE);
                    footer2.setVisibility(View.GONE);
                    footer3.setVisibility(View.VISIBLE);
                    footer3.setText(string_empty_trash);
                }
            }
        });

        // Mask 0 means no remote fetch; update_tree false rebuilds name_list from scratch.
        if (update_tree) refresh_track_list(0, false);
    }

    protected void restore_directory(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a readable directory, so that case is a no-op.
        if (files == null || files.length == 0) return;

        for (File file : files) {
            // Only visible regular files are moved back; subdirectories stay where they are.
            if (file.isFile() && !file.isHidden()) {
                move_file_to_dir(file, track_dir);
            }
        }
    }

    // sTracks track list

    void stracks_track_list() {
        if (!stracks_login_check(false)) return;
        final ArrayList<File> files = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();

        // The progress callbacks append either the size or the percentage to this prefix.
        final String title = host + " ";
        set_title(title);

        LedaSocket socket = new LedaSocket() {
            public void progress_init(int total_bytes) {
                // Integer kilobytes in thousands, e.g. 2500 bytes gives 2.
                int kb = (int)(total_bytes / 1000);
                set_title(title + format("  %d kb", kb));
            }

            public void progress(int bytes, int total_bytes) {
                // Rounded to the nearest percent, e.g. 512 of 2048 bytes gives 25.0 + 0.5, cast to
                // 25.
                int percent = (int)(100.0f * bytes / total_bytes + 0.5);
                set_title(title + format("  %d %%", percent));
            }
        };

        stracks_client.set_socket(socket);
        if (stracks_client.connect() != 0) {
            log(stracks_client.get_error());
            // Empty lists are still posted so that earlier server entries are cleared on failure.
            set_server_lists(files, names);
            return;
        }

        ArrayList<String> list = course_mode ? stracks_client.get_course_list(true)
                                             : stracks_client.get_track_list(true);

        for (int n = 0; n < list.size(); n++) {
            String name = list.get(n);
            String filename;
            if (course_mode) {
                // file name is the first word, the shown name gets it cut to 16 chars
                int i = name.indexOf(" ");
                if (i != -1) filename = name.substring(0, i);
                else filename = name;
                // E.g. "Loop_North_Extended_A 42 km" gives file name "Loop_North_Extended_A" and
                // display "Loop_North_Exten 42 km".
                name = (filename.length() > 16 ? filename.substring(0, 16) : filename) + (i != -1 ? name.substring(i) : "");
            }
            else {
                filename = name;
                // E.g. "Morning ride 12:30 long" is cut to "Morning ride 12:" and becomes
                // "Morning-ride-12-".
                if (filename.length() > 16) filename = filename.substring(0, 16);
                filename = filename.replaceAll(":", "-");
                filename = filename.replaceAll(" ", "-");
            }
            filename = filename.trim();
            files.add(new File(server_dir, filename));
            names.add(name);
        }

        // Course entries are sorted; track entries keep the order the server returned.
        if (course_mode) {
            Collections.sort(files);
            Collections.sort(names);
        }
        set_server_lists(files, names);
    }

    /**
     * Copies the fetched lists into the fields on the handler thread, where refresh_track_list0
     * reads them.
     */
    private void set_server_lists(final ArrayList<File> files, final ArrayList<String> names) {
        handler.post(new Runnable() {
            public void run() {
                server_file_list.clear();
                server_file_list.addAll(files);
                server_name_list.clear();
                server_name_list.addAll(names);
            }
        });
    }

    float sum_dist;
    float sum_ascent;

    /**
     * update_server_list is a bitmask (1 fetches sTracks, 2 fetches Strava); update_tree true
     * means a second pass that rewrites existing name_list lines in place instead of appending.
     */
    void refresh_track_list0(final int update_server_list, boolean update_tree) {
        if (finished) {
            log("refresh_track_list: Activity finished.");
            return;
        }

        file_list.clear();
        sum_dist = 0;
        sum_ascent = 0;
        // name_list is kept only for the track-directory second pass, which overwrites entries by
        // index.
        if ((current_dir != track_dir) || !update_tree) name_list.clear();

        if (current_dir == trash_dir) {
            File[] files = current_dir.listFiles();
            if (course_mode) Arrays.sort(files, file_cmp);
            else Arrays.sort(files, file_cmp_inv);

            // Sized for every directory entry, but only kept files advance count; every trash row
            // gets status 1.
            track_status = new int[files.length];

            int count = 0;
            for (File file : files) {
                if (file.isHidden() || file.isDirectory()) continue;

                file_list.add(file);
                name_list.add(track_line(file, true));
                track_status[count] = 1;
                count ++;
            }

            track_list_adapter.notifyDataSetChanged();
            refresh_title();
            return;
        }

        ArrayList<File> list = new ArrayList<>();
        File[] files = track_dir.listFiles();
        Arrays.sort(files, file_cmp_inv);

        for (File file : files) {
            if (file.isHidden() || file.isDirectory()) continue;

            list.add(file);
            // With tracks_num_limit 20, the loop stops right after the 20th visible file is added.
            if (!sTracksRoot.full_version && (list.size() >= tracks_num_limit)) {
                show_toast_long("Max Track Number: " + tracks_num_limit);
                break;
            }
        }

        // default status 5 for every entry
        int n = list.size();
        // Remote views size the status array from the remote list, not from local files.
        if (current_dir == server_dir) n = server_file_list.size();
        if (current_dir == strava_dir) n = strava_file_list.size();

        track_status = new int[n];
        // 5 remains in any slot the row loop below does not reach.
        for (int i = 0; i < n; i++) track_status[i] = 5;

        // remember all other stracks / strava tracks in main directory
        if (current_dir == track_dir) {
            // Remote names get .stracks or .strava suffixes so they sort among local files and can
            // be matched by prefix; the .trk filter below keeps them out of the rows.
            for (int i = 0; i < server_file_list.size(); i++) {
                String name = server_file_list.get(i).getName();
                list.add(new File(server_dir, name + ".stracks"));
            }
            for (int i = 0; i < strava_file_list.size(); i++) {
                String name = strava_file_list.get(i).getName();
                list.add(new File(strava_dir, name + ".strava"));
            }
        }

        if (current_dir == server_dir) list.addAll(server_file_list);
        if (current_dir == strava_dir) list.addAll(strava_file_list);

        if (course_mode) Collections.sort(list, file_cmp);
        else Collections.sort(list, file_cmp_inv);

        int count = 0;
        for (int pos = 0; pos < list.size(); pos++) {
            File file = list.get(pos);
            String name = file.getName();

            // The track view shows only .trk files, while remote views skip them, so local files
            // never appear as remote rows.
            if ((current_dir == track_dir) ? !name.endsWith(".trk") : name.endsWith(".trk")) continue;

            file_list.add(file);
            String line;

            if (current_dir == track_dir) {
                line = track_line(file, update_tree);
                if (update_tree) {
                    // On the update_tree pass the line at count is replaced; an index past the end
                    // is only logged.
                    if (count >= name_list.size()) log("TRACKLIST: count = " + count);
                    else name_list.set(count, line);
                }
                else name_list.add(line);
            }
            else if (current_dir == server_dir) {
                // Relies on the filtered remote files keeping the same order as server_name_list.
                line = server_name_list.get(count);
                name_list.add(line);
            }
            else {
                line = strava_name_list.get(count);
                name_list.add(line);
            }

            if (!course_mode) {
                // Tokens 2 and 6 are summed, e.g. "a b 12.5 c d e 300" adds 12.5 and 300; lines
                // that fail to parse are skipped.
                String[] args = line.split("\\s+");
                try {
                    sum_dist += Float.parseFloat(args[2]);
                    sum_ascent += Float.parseFloat(args[6]);
                } catch (Exception ex) { }
            }

            track_status[count] = 0;
            if (current_dir == track_dir) {
                if ((new_file != null) && new_file.getName().equals(name)) track_status[count] = 4;

                else {
                    // check indicators in sTracks / Strava tracks
                    int step = course_mode ? -1 : 1;
                    // With step 1 and pos 5 this checks i = 6 and 7; in course mode it checks 4
                    // and 3. A .stracks match adds 1 and a .strava match adds 2, so both give 3.
                    for (int i = pos + step; i != pos + step * 3; i += step) {
                        if ((i < 0) || (i >= list.size())) continue;

                        String name2 = list.get(i).getName();
                        if (!substring_equal(name, name2, 0, 16)) continue;
                        if (name2.endsWith(".stracks")) track_status[count]++;
                        if (name2.endsWith(".strava")) track_status[count]+=2;
                    }
                }
            }
            else {
                // check indicators in other server / top tracks
                int pos2 = course_mode ? pos + 1 : pos - 1;
                if ((pos2 >= 0) && (pos2 < list.size()) &&
                        substring_equal(name, list.get(pos2).getName(), 0, 16)) track_status[count] = 1;
            }
            count ++;
        }

        track_list_adapter.notifyDataSetChanged();

        // A background pass runs when a fetch is requested, or after the first track-directory
        // pass so its lines can be rebuilt with update_tree true.
        if ((update_server_list > 0) || ((current_dir == track_dir) && !update_tree)) {
            buttons_enabled = false;
            if (update_server_list > 0) show_progress_bar(true);
            new MyThread() {
                public void run() {
                    // E.g. mask 3 fetches both lists, mask 2 only Strava.
                    if ((update_server_list & 1) > 0) stracks_track_list();
                    if ((update_server_list &2) > 0) strava_track_list();

                    show_progress_bar(false);
                    // The follow-up refresh uses mask 0 and update_tree true, so it does not start
                    // another thread.
                    refresh_track_list(0, true);
                    buttons_enabled = true;
                }
            }.start();
        }
        else {
            refresh_title();
            new_file = null;
        }
    }

    void refresh_track_list(final int update_server_list, final boolean update_tree) {
        // Posting runs every rebuild on the handler thread, one after another.
        handler.post(new Runnable() {
            public void run() {
                refresh_track_list0(update_server_list, update_tree);
            }
        });
    }

    //

    TrackListAdapter track_list_adapter;

    public void onBackPressed() {
        Intent data = new Intent();
        // An OK result with an empty Intent is set before finishing.
        setResult(RESULT_OK, data);
        finish();
        super.onBackPressed();
    }

    /** onActivityResult **/

    protected void onActivityResult(int req_code, int res_code, Intent data) {
        if (res_code != RESULT_OK) return;

        // Request 9100 lets the Google Fit client retry its connection after a resolution.
        if (req_code == 9100) {
            googleFitClient.connectAfterResolution();
            return;
        }

        // Request 2 copies export_file into the chosen Uri; any exception is ignored.
        if (req_code == 2) {
            if (data != null) {
                Uri uri = data.getData();
                try {
                    OutputStream outputStream = getContentResolver().openOutputStream(uri);
                    writeFileToStream(export_file, outputStream);
                    outputStream.close();
                } catch (Exception ex) {}
            }
            return;
        }

        if (req_code != 1) return;

        // The chosen directory is saved under "import_tracks_directory" in sTracksPrefsFile.
        if (data.hasExtra("dir_path")) {
            String file_path = data.getStringExtra("dir_path");
            SharedPreferences sharedPrefs = getSharedPreferences("sTracksPrefsFile", 0);
            SharedPreferences.Editor ed = sharedPrefs.edit();
            ed.putString("import_tracks_directory", file_path);
            ed.commit();
        }

        if (data.hasExtra("file_path")) {
            String file_path = data.getStringExtra("file_path");
            File file = new File(file_path);

            // The extension decides the action: .fit and .gpx open import dialogs, .gps and .osm
            // return the path to the caller with a flag extra, .txt opens as text.
            if (file_path.endsWith(".fit")) {
                import_fit_dialog(file);
                return;
            }

            if (file_path.endsWith(".gpx")) {
                import_gpx_dialog(file);
                return;
            }

            if (file_path.endsWith(".gps")) {
                Intent data2 = new Intent();
                data2.putExtra("extra_file_path", file_path);
                data2.putExtra("extra_gps_file", 1);
                setResult(RESULT_OK, data2);
                finish();
                return;
            }

            if (file_path.endsWith(".osm")) {
                Intent data2 = new Intent();
                data2.putExtra("extra_file_path", file_path);
                data2.putExtra("extra_osm_file", 1);
                setResult(RESULT_OK, data2);
                finish();
                return;
            }

            if (file_path.endsWith(".txt")) {
                open_text_file(file);
            }
        }
    }

    // context menu

    int[] track_status; // 0: none, 1: sync to server, 2: sync to strava
    /**
     * Name of the file being recorded; its menu is replaced by a notice and its actions are
     * blocked.
     */
    String current_track;

    void context_menu_dialog(final File file, final int pos) {
        final String name = track_name(file);

        if (file.getName().equals(current_track)) {
            acknowledge(name, string_active_recording);
            return;
        }

        MyDialog dialog = new MyDialog(this, name);

        String[] items = null;
        if (file.isDirectory()) {
            if (file.equals(trash_dir)) items = trash_dir_menu_items;
        }
        else {
            // The file menu follows the current view, then course_mode, with the track menu as the
            // fallback.
            items = (current_dir == trash_dir) ? trash_file_menu_items :
                    (current_dir == server_dir) ? server_file_menu_items :
                    (current_dir == strava_dir) ? strava_file_menu_items : course_mode ? course_file_menu_items :
                    track_file_menu_items;
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
                R.layout.config_menu_item, items) {
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(pos,convertView,parent);
                tv.setTextSize(20);

                if (dialog_style == MyDialog.STYLE_TRADITIONAL) {
                    tv.setBackgroundColor(-16777216);
                    tv.setTextColor(-2236963);
                }
                else if (dialog_style == MyDialog.STYLE_HOLO_LIGHT ||
                        dialog_style == MyDialog.STYLE_MATERIAL_LIGHT) tv.setTextColor(-11184811);

                else tv.setTextColor(-3355444);
                // Positions 7 and above get a separate text colour whatever the style.
                if (pos >= 7) tv.setTextColor(-3407872);
                return tv;
            }
        };

        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface _dialog, int which) {
                handle_context_menu_selection(file, name, which, pos);
                // The dialog is closed after the selection has been handled.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void handle_context_menu_selection(File file, String name, int which, int pos) {
        // The same guard as in context_menu_dialog, for callers that reach this method directly.
        if (file.getName().equals(current_track)) return;

        // The trash directory's menu acts only on indices 1 and 2.
        if (file.isDirectory() && file.equals(trash_dir)) {
            switch (which) {
                case 1: restore_directory_dialog(file); break;
                case 2: delete_directory_dialog(file); break;
            }

            refresh_track_list(0, false);
            return;
        }

        if (current_dir == trash_dir) {
            switch (which) {
                case 0: track_data_dialog(file, ""); break;
                case 1: move_file_dialog(file, track_dir, string_restore); break;
                case 2: move_file_dialog(file, null, string_delete_permanently); break;
                case 3: open_text_file(file); break;
            }

            refresh_track_list(0, false);
            return;
        }

        if (current_dir == server_dir) {
            switch (which) {
                case 0: track_data_dialog(null, name); break;
                case 1: ArrayList<File> list = new ArrayList<>(); list.add(file);
                    download_dialog(list, "sTracks"); break;
                case 2: server_delete_dialog(file, "sTracks"); break;
            }

            return;
        }

        if (current_dir == strava_dir) {
            switch (which) {
                case 0: track_data_dialog(null, name); break;
                case 1: ArrayList<File> list = new ArrayList<>(); list.add(file);
                    download_dialog(list, "Strava"); break;
                case 2: server_delete_dialog(file, "Strava"); break;
            }

            return;
        }

        // Course menu indices are shifted, e.g. course item 0 becomes case 10 (course load) and
        // item 6 becomes case 16 (upload).
        if (course_mode) which += 10;

        switch (which) {
            // pos is the row index, so track_status[pos] passes that row's sync indicator to the
            // upload dialog.
            case 0:  case 16: upload_dialog_cb(file, track_status[pos]); break;
            case 1:  case 10: course_load_dialog(file); break;
            case 2: track_load_dialog(file); break;
            case 3:  case 11: track_data_dialog(file, ""); break;
            case 4:  case 12: track_edit_dialog(file, null); break;
            case 5:  case 13: export_track_dialog(file); break;
            case 6:  case 14: move_file_dialog(file, trash_dir, string_delete_track); break;

            // Play returns the file path to the caller with extra_play and closes this screen.
            case 7: {
                Intent data = new Intent();
                data.putExtra("extra_file_path", file.getAbsolutePath());
                data.putExtra("extra_play", "1");
                setResult(RESULT_OK, data);
                finish();
            }
            break;

            case 8: case 15: open_text_file(file); break;
        }
    }

    // sTracks stuff

    public void stracks_upload(final File[] file_list, String suffix, final MyProgressDialog pdlg) {
        // An empty array returns before any logging or login check.
        if (file_list.length == 0) return;
        log("stracks_upload: format = " + suffix);
        if (!stracks_login_check(true)) return;

        LedaSocket socket = new LedaSocket() {
            // Read and written only inside handler posts; it skips setProgress calls that would
            // repeat the same kilobyte value.
            int last_kb = 0;
            public void progress_init(int total_bytes_remote) {
                // Rounded to the nearest KiB, e.g. 1536 bytes gives 1.5 + 0.5 = 2.
                final int kb_max = (int)(total_bytes_remote / 1024.0f + 0.5f);
                log("total bytes: " + total_bytes_remote);
                handler.post(new Runnable() {
                    public void run() {
                        pdlg.setMax(kb_max);
                        pdlg.setProgress(0);
                    }
                });
            }
            public void progress(int bytes, int total_bytes) {
                final int kb = (int)(bytes / 1024.0f + 0.5f);
                handler.post(new Runnable() {
                    public void run() {
                        if (kb != last_kb) {
                            pdlg.setProgress(kb);
                            last_kb = kb;
                        }
                    }
                });
            }
        };

        stracks_client.set_socket(socket);
        // Only the "trk" suffix sends files; any other suffix connects and sends nothing.
        if (stracks_client.connect() != 0) log(stracks_client.get_error());
        else if (suffix.equals("trk")) stracks_client.send_trk(file_list);
    }
}
