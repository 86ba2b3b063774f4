/*
 * Attaches tap, double-tap and long-press handling to one data field view, identified by a layout
 * and index, and lets the user pick which data item that field shows. A long press highlights the
 * field and opens a full-screen list grouped into sections. Choosing an item writes its key into
 * root.data_select, refreshes and saves the layout, then restores the field's background one
 * second later. Single and double taps are told apart by counting clicks within a 350 ms window,
 * and each action returns early while root reports itself locked.
 */
package com.cyratia.stracks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.system.MyThread;

import java.util.ArrayList;

public class DataFieldListener implements View.OnLongClickListener, View.OnClickListener, View.OnTouchListener {
    sTracksRoot root;
    AlertDialog dialog;
    /**
     * layout and index are zero-based and locate this field in root.data_select[layout][index];
     * the dialog title shows them one-based.
     */
    int layout, index;
    View view;
    Handler handler = new Handler();
    /**
     * Number of taps in the current 350 ms window; only the delayed runnable posted from onClick
     * sets it back to zero.
     */
    int click_count = 0;
    /**
     * True from activate until reset, i.e. while the field is highlighted for selection.
     */
    boolean active = false;
    float brightness = -1;

    public DataFieldListener(sTracksRoot _root, int _layout, int _index, View _view) {
        root = _root;
        layout = _layout;
        index = _index;
        view = _view;

        view.setOnLongClickListener(this);
        view.setOnClickListener(this);
        view.setOnTouchListener(this);
    }

    public boolean is_active() {
        return active;
    }

    /**
     * Gives the field the grey background while it is being configured; reset clears the flag and
     * hands the background back to root.
     */
    void activate() {
        active = true;
        Drawable bg = root.getDrawableRes(R.drawable.tv_back_grey1);
        view.setBackground(bg);
    }

    void reset() {
        active = false;
        root.layout_set_data_bg_color(layout, null, index);
    }

    void single_click_action() {
        if (root.locked()) return;
    }

    void long_click_action() {
        if (root.locked()) return;
        config_field();
    }

    void double_click_action() {
        if (root.locked()) return;
        root.call_button_action(10);
    }

    void config_field() {
        if (root.locked()) return;
        activate();

        String[] sections = {"void", root.string_time, root.string_distance, root.string_speed, root.string_altitude, root.string_heartrate, root.string_power, root.string_cadence, root.string_course, root.string_general, "Developer"};
        // Each key matches one adapter row in the same order: a negative key k is a header titled
        // sections[-k], and a non-negative key indexes root.data_label. The trailing 0 is a normal
        // item listed last under General.
        int[] keys = {-1, 2, 36, 3, 4, 5,  // Time
                -2, 1, 37, 27,  // Distance
                -3, 6, 7, 8, 39,  // Speed
                -4, 9, 10, 11, 38, 12, 14, 13, 28,  // Altitude
                -5, 22, 44, 25, 23, 24, 40, 46, 47, 48, 49, 50, 51, 52, 53,  // Heartrate
                -6, 30, 31, 32, 41, 29,  // Power
                -7, 33, 34, 35, 42,  // Cadence
                -8, 54, 55, 56, 57, 58, 59, 60,  // Course
                -9, 21, 20, 26, 18, 19, 45, 15, 16, 17, 43,  // General
                0,
        };

        if (sTracksRoot.developer_mode) {
            // append developer section after the last entry
            int[] dev_keys = new int[keys.length + 15];
            System.arraycopy(keys, 0, dev_keys, 0, keys.length);
            dev_keys[keys.length] = -10;  // developer mode
            // For example, i = 61 goes to keys.length + 1 and i = 74 goes to keys.length + 14, the
            // last slot.
            for (int i = 61; i < 75; i++)
                dev_keys[keys.length + 1 + (i - 61)] = i;
            keys = dev_keys;
        }

        // For example, layout 0 and index 2 give the suffix "1.3".
        String title = String.format("%s  %d.%d", root.string_data_field, layout+1, index+1);
        final MyDialog dialog = new MyDialog(root, title);
        // Auto-dismiss is off so that tapping a header leaves the dialog open; the dialog is
        // dismissed explicitly on a choice or on cancel.
        dialog.setAutoDismiss(false);

        ListView listView = new ListView(dialog.getContext());
        DataSelectAdapter adapter = new DataSelectAdapter(root);
        for (int key : keys) {
            if (key < 0) {
                adapter.addSectionHeaderItem(sections[-key]);
            } else {
                adapter.addItem(root.data_label[key]);
            }
        }

        listView.setAdapter(adapter);
        // This final copy is needed for the anonymous listener because keys may have been
        // reassigned above. A list position indexes kk directly because the adapter received
        // exactly one row per key.
        final int[] kk = keys;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int key = kk[position];
                // Header rows do nothing, and the dialog stays open.
                if (key < 0) {
                    ;
                } else {
                    root.data_select[layout][index] = key;
                    root.update_view();
                    root.layout_save();
                    dialog.dismiss();
                    // Key 43 also opens root's extra configuration dialog.
                    if (key == 43) root.config_extra_dialog();

                    // After one second, reset is posted to handler, which was created with this
                    // listener, so the background change runs on that thread's looper.
                    MyThread thread = new MyThread() {
                        @Override
                        public void run() {
                            sleep(1000);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    reset();
                                }
                            });
                        }
                    };
                    thread.start();
                }
            }
        });

        dialog.addView(listView);
        // Cancelling also schedules the delayed reset, so the field does not stay grey.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                MyThread thread = new MyThread() {
                    @Override
                    public void run() {
                        sleep(1000);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                reset();
                            }
                        });
                    }
                };
                thread.start();
                dialog.dismiss();
            }
        });
        dialog.show_fullscreen();
    }

    @Override
    public boolean onLongClick(View view) {
        root.vibrate();
        long_click_action();
        // Returning true consumes the long press.
        return true;
    }

    @Override
    public void onClick(View view) {
        // Two taps 200 ms apart: the first tap sets the count to 1 and posts a check. The second
        // sets it to 2 and runs double_click_action immediately. When the first check fires, the
        // count is 2, so no single action runs and the count returns to 0. A lone tap is still 1
        // at the check and runs single_click_action.
        click_count++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (click_count == 1)
                    single_click_action();
                click_count = 0;
            }
        }, 350);     // DoubleClickTime

        if (click_count == 2) {
            double_click_action();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false leaves the event unconsumed, so click and long-click detection still
        // happen.
        return false;
    }

    /**
     * Rows are plain label strings; section headers are stored with a leading "." marker.
     */
    class DataSelectAdapter extends BaseAdapter {
        public DataSelectAdapter(Context _context) {
            context = _context;
            data = new ArrayList<String>();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public String getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void addItem(final String item) {
            data.add(item);
            notifyDataSetChanged();
        }
        public void addSectionHeaderItem(final String item) {
            // getItemViewType relies on this prefix, and getView strips it; any label that itself
            // begins with "." would also be drawn as a header.
            data.add("." + item);
            notifyDataSetChanged();
        }

        static final int TYPE_ITEM = 0;
        static final int TYPE_SEPARATOR = 1;

        @Override
        public int getItemViewType(int position) {
            String item = data.get(position);
            if (item == null) return TYPE_ITEM;
            return (item.startsWith(".")) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            // This must match the two TYPE_ constants so ListView recycles header and item rows in
            // separate pools.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v;
            if (convertView == null) {
                v = new TextView(context);
                v.setTextSize(19);
                v.setPadding(12, 12, 12, 12);
            } else {
                // A recycled row keeps its old colours and typeface, so the switch below restyles
                // every row it returns.
                v = (TextView) convertView;
            }

            int rowType = getItemViewType(position);
            switch (rowType) {
                case TYPE_ITEM:
                    v.setTextColor(Color.rgb(51, 51, 51));
                    v.setBackgroundColor(Color.WHITE);
                    v.setTypeface(null, Typeface.NORMAL);
                    break;
                case TYPE_SEPARATOR:
                    v.setTextColor(Color.WHITE);
                    v.setBackgroundColor(Color.rgb(119, 119, 119));
                    v.setTypeface(null, Typeface.BOLD);
                    break;
            }

            String item = data.get(position);
            if (item == null)
                item = "pos = " + position;
            // For example, ".Speed" is displayed as "Speed".
            String label = item.startsWith(".") ? item.substring(1, item.length()) : item;
            v.setText(label);
            return v;
        }

        Context context;
        ArrayList<String> data;
    }
}
