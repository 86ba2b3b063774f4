package com.cyratia.stracks;

import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the main activity's chain: the fields and statics that the chain, DataFieldListener, MapOverlay,
 * TrackListActivity and DataService share.
 */
public abstract class sTracksRoot extends FragmentActivity {

    // flavour, set from the manifest's AppMetaData in sTracksActivity.onCreate
    public static boolean full_version = false;
    public static boolean developer_mode = false;
    public static boolean test_mode = false;
    public static boolean check_updates = false;

    // read by DataService before any activity runs
    public static final String[] server_host_list = { "stracks.example" };
    public static final String[] sound_title = {
        "ANT+ heart rate connected", "ANT+ power connected", "Movement detected",
        "GPS available", "GPS lost", "Start / end of break", "Stop / start of break", "Lap",
        "Heart rate alarm", "Total distance", "Total ascent", "Ascent limit 1", "Ascent limit 2", "Ascent limit 3",
        "Course found", "Course lost" };

    // Init static
    static Context context;
    static Handler handler;
    static String pkg_name;
}
