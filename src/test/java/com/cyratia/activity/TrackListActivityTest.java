package com.cyratia.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyratia.gpx.TrkReader;
import com.cyratia.gpx.TrkWriter;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.stracks.R;
import com.cyratia.stracks.sTracksRoot;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TrackListActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final long T0 = 1714558800000L;   // 2024-05-01 10:20 UTC

    @After public void flags() {
        sTracksRoot.full_version = false;
        sTracksRoot.developer_mode = false;
    }

    /** A folder of the app's program folder, made with the others as sTracksInit.folder_init makes them. */
    static File folder(String name) {
        File root = RuntimeEnvironment.getApplication().getFilesDir();
        for (String f : new String[] { "Tracks/Trash", "Tracks/Server", "Courses/Trash", "Courses/Server", "export", "tmp", "log" })
            new File(root, f).mkdirs();
        return new File(root, name);
    }

    /** A track as sTracksTimer writes it: n points 100 m apart northwards, 20 s apart, with its info line. */
    static File track(File dir, String name, int n, String labels, String description) {
        File f = new File(dir, name + ".trk");
        TrkWriter w = new TrkWriter(f);
        w.begin_track(name, "Pixel");
        for (int i = 0; i < n; i++) {
            Location l = new Location("gps");
            l.setLatitude(47.0 + i * 100 / 111195.0);
            l.setLongitude(11.0);
            w.add_point(T0 + i * 20000L, l, 600 + i, 5.0, i * 100.0, i, 120 + i, 150, 80, 20);
        }
        w.finish_track();
        new TrkReader(f).createInfoLine();
        if (labels != null || description != null) new TrkReader(f).addInfoLines(labels, description, null);
        return f;
    }

    /** The Intent sTracksActivity's track_list_intent makes. */
    Intent intent(File folder) {
        return new Intent(RuntimeEnvironment.getApplication(), TrackListActivity.class)
            .putExtra("extra_server_host", "127.0.0.1")
            .putExtra("extra_server_port", 9667)
            .putExtra("extra_language", "English")
            .putExtra("extra_unit_system", 0)
            .putExtra("extra_dialog_style", MyDialog.STYLE_HOLO_LIGHT)
            .putExtra("extra_show_help", true)
            .putExtra("extra_track_folder", folder.getPath());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the activity's worker threads run until cond holds. */
    static void until(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (cond.call()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    static TrackListActivity start(Intent intent) throws Exception {
        TrackListActivity a = Robolectric.buildActivity(TrackListActivity.class, intent).setup().get();
        until(() -> a.buttons_enabled);
        return a;
    }

    /** The rows the list shows. */
    static List<String> rows(TrackListActivity a) {
        ListView list = a.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.track_list_text)).getText().toString());
        }
        return out;
    }

    /** The dialog on top. */
    static MyDialog dialog(TrackListActivity a) throws Exception {
        idle();
        List<Fragment> f = a.getSupportFragmentManager().getFragments();
        for (int i = f.size() - 1; i >= 0; i--)
            if (f.get(i) instanceof MyDialog && !(f.get(i) instanceof MyProgressDialog) && ((MyDialog) f.get(i)).isShowing())
                return (MyDialog) f.get(i);
        fail("no dialog");
        return null;
    }

    /** Taps row i and picks item from its menu. */
    static MyDialog menu(TrackListActivity a, int row, String item) throws Exception {
        ListView list = a.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        MyDialog menu = dialog(a);
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(item)) {
                items.performItemClick(null, i, i);
                return dialog(a);
            }
        fail(item + " not in the menu");
        return null;
    }

    static View view(MyDialog d, int id) {
        View v = d.getView() != null ? d.getView().findViewById(id) : null;
        return v != null ? v : d.getDialog().findViewById(id);
    }

    static void ok(TrackListActivity a) throws Exception {
        dialog(a).getPositiveButton().performClick();
        idle();
    }

    /** A finger on a header, footer or the help label. */
    static void touch(TrackListActivity a, int id) {
        long t = SystemClock.uptimeMillis();
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
    }

    @Test public void listShowsTheNewestTenTracksWithTheirFigures() throws Exception {
        File dir = folder("Tracks");
        for (int d = 1; d <= 12; d++) track(dir, String.format("2024-05-%02d-10-20", d), 31, null, null);
        TrackListActivity a = start(intent(dir));
        List<String> rows = rows(a);
        assertEquals(10, rows.size());
        assertEquals("2024-05-12 10:20   3.0 km  0:10 h    30 m  18.0 km/h", rows.get(0));
        assertTrue(rows.get(9), rows.get(9).startsWith("2024-05-03 10:20"));
    }

    @Test public void courseListShowsCoursesByName() throws Exception {
        File dir = folder("Courses");
        track(dir, "Zugspitze", 11, null, null);
        track(dir, "Achensee", 21, null, null);
        TrackListActivity a = start(intent(dir).putExtra("extra_goto_courses", true));
        assertEquals("[Achensee           2.0 km  0:07 h    20 m  18.0 km/h, Zugspitze          1.0 km  0:03 h    10 m  18.0 km/h]",
            rows(a).toString());
        assertTrue(((TextView) a.findViewById(R.id.header_line)).getText().toString().trim().startsWith("Name"));
    }

    @Test public void detailsShowLabelsAndFigures() throws Exception {
        File dir = folder("Tracks");
        track(dir, "2024-05-01-10-20", 31, "Road@Alps", "Evening Ride:along the lake");
        TrackListActivity a = start(intent(dir));
        MyDialog d = menu(a, 0, "Details");
        TextView text = (TextView) view(d, R.id.textview1);
        until(() -> text.getText().length() > 0);
        String s = text.getText().toString();
        assertTrue(s, s.contains("Name:     Evening Ride\nText:     along the lake\nLabel1:   Road\nLabel2:   Alps\n"));
        assertTrue(s, s.contains("Distanz:  3.00 km\nAufstieg: 30 m\n"));
    }

    @Test public void editSetsNameDescriptionAndLabels() throws Exception {
        File dir = folder("Tracks");
        File f = track(dir, "2024-05-01-10-20", 31, "Road", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0).edit()
            .putString("track_labels2", "Alps@Gravel").commit();
        TrackListActivity a = start(intent(dir));
        MyDialog d = menu(a, 0, "Edit");
        ((TextView) view(d, R.id.name_edit)).setText("Morning Ride");
        ((TextView) view(d, R.id.description_edit)).setText("to the lake");
        view(d, R.id.label2_button).performClick();
        dialog(a).getListView().performItemClick(null, 1, 1);   // Gravel from the labels used before
        idle();
        ok(a);
        TrkReader r = new TrkReader(f);
        assertEquals("Road@Gravel", r.readLabels());
        assertEquals("Morning Ride:to the lake", r.readDescription());
        assertTrue(r.readInfoLine(), r.readInfoLine().contains("dist=3000.0;"));
    }

    @Test public void filterMovesShortTracksToTheTrash() throws Exception {
        File dir = folder("Tracks");
        track(dir, "2024-05-01-10-20", 31, null, null);
        track(dir, "2024-05-02-10-20", 61, null, null);
        TrackListActivity a = start(intent(dir));
        touch(a, R.id.footer_button2);
        ok(a);                                    // shorter than 5 km
        ok(a);                                    // move to the trash
        until(() -> rows(a).size() == 1);
        assertTrue(new File(dir, "Trash/2024-05-01-10-20.trk").isFile());
        assertFalse(new File(dir, "2024-05-01-10-20.trk").exists());
    }

    @Test public void trashTakesRestoresAndDeletesTracks() throws Exception {
        File dir = folder("Tracks");
        for (int d = 1; d <= 3; d++) track(dir, "2024-05-0" + d + "-10-20", 11, null, null);
        TrackListActivity a = start(intent(dir));
        for (int i = 0; i < 3; i++) {
            menu(a, 0, "Delete");
            ok(a);
        }
        touch(a, R.id.header_button4);
        assertEquals(3, rows(a).size());
        menu(a, 0, "Restore Track");              // the newest
        ok(a);
        assertTrue(new File(dir, "2024-05-03-10-20.trk").isFile());
        menu(a, 0, "Delete Permanently");
        ok(a);
        assertFalse(new File(dir, "Trash/2024-05-02-10-20.trk").exists());
        assertEquals("Empty Trash", ((TextView) a.findViewById(R.id.footer_button3)).getText().toString());
        touch(a, R.id.footer_button3);
        ok(a);
        assertEquals(0, new File(dir, "Trash").list().length);
        assertEquals(0, rows(a).size());
    }

    @Test public void loadingATrackOrCourseEndsWithThePathForTheMainActivity() throws Exception {
        File dir = folder("Tracks");
        File f = track(dir, "2024-05-01-10-20", 11, null, null);
        TrackListActivity a = start(intent(dir));
        menu(a, 0, "Load Track");
        ok(a);
        Intent r = shadowOf(a).getResultIntent();
        assertTrue(a.isFinishing());
        assertEquals(f.getAbsolutePath(), r.getStringExtra("extra_file_path"));
        assertEquals(0, r.getIntExtra("extra_resume", -1));

        a = start(intent(dir));
        menu(a, 0, "Load Course");
        ((android.widget.CheckBox) findView(dialog(a).getDialog().getWindow().getDecorView(), android.widget.CheckBox.class)).setChecked(true);
        ok(a);
        r = shadowOf(a).getResultIntent();
        File course = new File(folder("Courses"), "Course-1.trk");
        assertEquals(course.getAbsolutePath(), r.getStringExtra("extra_file_path"));
        assertEquals(2, r.getIntExtra("extra_course", 0));     // reversed
        assertEquals("TCourse-1", new java.io.BufferedReader(new java.io.FileReader(course)).readLine());
    }

    @Test public void playReturnsTheTrackToPlay() throws Exception {
        sTracksRoot.developer_mode = true;          // the menu offers "Playback" in the developer flavour
        File dir = folder("Tracks");
        File f = track(dir, "2024-05-01-10-20", 11, null, null);
        TrackListActivity a = start(intent(dir));
        ListView list = a.findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        dialog(a).getListView().performItemClick(null, 7, 7);
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(f.getAbsolutePath(), r.getStringExtra("extra_file_path"));
        assertEquals("1", r.getStringExtra("extra_play"));
    }

    @Test public void helpLabelOpensTheHelpPage() throws Exception {
        TrackListActivity a = start(intent(folder("Tracks")));
        assertEquals(View.VISIBLE, a.findViewById(R.id.title_help).getVisibility());
        touch(a, R.id.title_help);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("file:///android_asset/help/track_list.html", i.getStringExtra("url"));
        com.cyratia.share.activity.WebViewActivity1 w =
            Robolectric.buildActivity(com.cyratia.share.activity.WebViewActivity1.class, i).setup().get();
        assertEquals(i.getStringExtra("url"), shadowOf((android.webkit.WebView) findView(w.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl());
        assertTrue(new String(w.getAssets().open("help/track_list.html").readAllBytes()).contains("Track list"));
    }

    static View findView(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View r = findView(((android.view.ViewGroup) v).getChildAt(i), type);
                if (r != null) return r;
            }
        return null;
    }
}
