package com.cyratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyratia.Screen;
import com.cyratia.share.geo.WayPoint;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WayPointListActivityTest {

    File folder;
    WayPointListActivity a;

    @Before public void start() {
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "WayPoints");
        folder.mkdirs();
        new WayPoint("Summit", "2024-05-01", "10:20:00", 11.5, 47.2, 2100).write(new File(folder, "Summit.wpt"));
        new WayPoint("Home", "2024-05-01", "09:00:00", 11.4, 47.3, 550).write(new File(folder, "Home.wpt"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WayPointListActivity.class)
            .putExtra("extra_waypoint_folder", folder.getPath());
        a = Robolectric.buildActivity(WayPointListActivity.class, i).setup().get();
    }

    @Test public void listsWaypointsAndTapShowsOne() {
        assertTrue(Screen.texts(a).contains("Home\nSummit\n"));
        shadowOf(a.list_view).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(new File(folder, "Summit.wpt").getAbsolutePath(), r.getStringExtra("extra_file_path"));
        assertTrue(r.hasExtra("extra_show_waypoint"));
    }
}
