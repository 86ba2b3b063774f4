/*
 * Shows the readable .wpt files of one folder as a list of waypoint names and hands the choice
 * back to the caller. A tap returns that file's absolute path with the show flag, and the New
 * button returns only the new flag; both finish with RESULT_OK. The folder is read once in
 * onCreate, before the list is built on the names it produced.
 */
package com.cyratia.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.geo.WayPoint;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

// -------------------------------------------------------------------
// List of the Waypoints in a Folder (request 9004)
//
// Extra: extra_waypoint_folder (the folder of the .wpt files).
// Result: extra_file_path and extra_show_waypoint for a waypoint tapped, extra_new_waypoint for "New".
// -------------------------------------------------------------------
public class WayPointListActivity extends FragmentActivity {

    /**
     * Null when the intent has no folder extra; read_waypoints then leaves both lists empty.
     */
    File wp_folder;
    /**
     * Kept in step with wp_names: the list position of a name is the index of its file here, which
     * the click handler relies on.
     */
    ArrayList<File> wp_files = new ArrayList<File>();
    ArrayList<String> wp_names = new ArrayList<String>();

    ListView list_view;
    Button but_new;

    void read_waypoints() {
        // listFiles returns null when the path is not a readable directory, so a missing folder
        // gives an empty list rather than an error.
        File[] files = wp_folder == null ? null : wp_folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".wpt");
            }
        });
        if (files == null) return;
        // The files are sorted before reading, so the displayed order follows the file names,
        // ignoring case, not the waypoint names.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });
        for (File file : files) {
            WayPoint wp = new WayPoint();
            // A file WayPoint cannot read is added to neither list, so both lists keep the same
            // length.
            if (!wp.read(file)) continue;
            wp_files.add(file);
            wp_names.add(wp.getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.hasExtra("extra_waypoint_folder")) {
            wp_folder = new File(intent.getStringExtra("extra_waypoint_folder"));
        }
        // Runs before the adapter is made, since the adapter shows wp_names as it stands and no
        // later change to it is announced.
        read_waypoints();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setTextSize(19);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(10, 10, 10, 10);
        title.setText("Waypoints");
        layout.addView(title);

        list_view = new ListView(this);
        list_view.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, wp_names));
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // position indexes wp_files directly because the adapter was built on wp_names,
                // which was filled in step with it.
                data.putExtra("extra_file_path", wp_files.get(position).getAbsolutePath());
                data.putExtra("extra_show_waypoint", 1);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // Height 0 with weight 1 lets the list take whatever height the title and button leave,
        // keeping the button at the bottom.
        layout.addView(list_view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        but_new = new Button(this);
        but_new.setText("New");
        but_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("extra_new_waypoint", 1);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        layout.addView(but_new);

        setContentView(layout);
    }
}
