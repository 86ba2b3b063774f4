/*
 * Runs TrackListActivity under Robolectric against track files written on the fly, local HTTP
 * servers and the app's shared preferences. It checks listing, editing, filtering, the trash,
 * loading, playback, help, GPX and FIT export and import, and upload, sync, download and delete on
 * the sTracks and Strava tabs. Helpers write tracks with TrkWriter, start the activity and wait
 * until it is settled, tap rows and menu items by their text and press dialog buttons. Each wait
 * goes through until, which idles the main looper between short sleeps so worker threads can post
 * back. The static last and the After method keep one test's threads and global settings from
 * carrying over into the next.
 */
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
import com.cyratia.share.system.MyThread;
import com.cyratia.stracks.R;
import com.cyratia.stracks.sTracksRoot;
import com.cyratia.accounts.Strava;
import com.cyratia.stubs.STracksServer;
import com.cyratia.stubs.WebServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TrackListActivityTest {
    /**
     * Holds the data folders of the local servers; JUnit removes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final long T0 = 1714558800000L;   // 2024-05-01 10:20 UTC

    /**
     * Every place that builds the activity sets this, so reset can wait for that activity to
     * settle.
     */
    static TrackListActivity last;

    @After public void reset() throws Exception {
        if (last != null) until(() -> settled(last));   // its worker threads end in this test, not in the next
        last = null;
        // Puts the static flags and Strava endpoints that single tests change back to fixed values
        // before the next test.
        sTracksRoot.full_version = false;
        sTracksRoot.developer_mode = false;
        Strava.www = "www.strava.com";
        Strava.port = "443";
        Strava.ssl = true;
        Strava.api_url = "https://www.strava.com/api/v3";
        StravaWebView.authorize_url = "https://www.strava.com/oauth/authorize";
        // FileProvider keeps the roots it found in a static cache; each test has another files folder
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection must open it before the map can be cleared.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** A folder of the app's program folder, made with the others as sTracksInit.folder_init makes them. */
    static File folder(String name) {
        // Each call makes the whole folder set, so a test may ask for any folder first; mkdirs
        // leaves existing folders alone.
        File root = RuntimeEnvironment.getApplication().getFilesDir();
        for (String f : new String[] { "Tracks/Trash", "Tracks/Server", "Courses/Trash", "Courses/Server", "export", "tmp", "log" })
            new File(root, f).mkdirs();
        return new File(root, name);
    }

    /** A track as sTracksTimer writes it: n points 100 m apart northwards, 20 s apart, with its info line. */
    static File track(File dir, String name, int n, String labels, String description) {
        // A brk of -1 fails brk >= 0 and never equals an index, so no break is written and no time
        // shift happens.
        return track(dir, name, n, labels, description, -1);
    }

    /** The same with a 60 s break before point brk. */
    static File track(File dir, String name, int n, String labels, String description, int brk) {
        // A lap of -1 never equals a point index, so no lap is added.
        return track(dir, name, n, labels, description, brk, -1);
    }

    /** The same with a lap ending before point lap. */
    static File track(File dir, String name, int n, String labels, String description, int brk, int lap) {
        File f = new File(dir, name + ".trk");
        TrkWriter w = new TrkWriter(f);
        w.begin_track(name, "Pixel");
        for (int i = 0; i < n; i++) {
            // The lap mark goes in before point lap, so that point starts the next lap.
            if (i == lap) w.add_lap();
            Location l = new Location("gps");
            // Each step adds 100 m of latitude at 111195 m per degree; 31 points make 30 steps,
            // the 3.0 km the list rows show.
            l.setLatitude(47.0 + i * 100 / 111195.0);
            l.setLongitude(11.0);
            // Points are 20 s apart from T0, and from brk on every point is 60 s later; 31 points
            // without a break span 600 s, shown as 0:10 h, and 3000 m in 600 s is 5 m/s, the 18.0
            // km/h of the rows.
            long t = T0 + i * 20000L + (brk >= 0 && i >= brk ? 60000 : 0);
            // The break record comes just before its point, with the same time and position.
            if (i == brk) w.add_break(t, l, 600 + i, 0, i * 100.0, i, 0, 0, 0, 20);
            // Altitude rises 1 m per point, giving 30 m of ascent for 31 points; the heart rate
            // climbs as 120 + i, while 150 and 80 show up as power and cadence in the exported
            // files.
            w.add_point(t, l, 600 + i, 5.0, i * 100.0, i, 120 + i, 150, 80, 20);
        }
        w.finish_track();
        new TrkReader(f).createInfoLine();
        // createInfoLine writes the summary the list reads; labels and description are added only
        // when at least one is given.
        if (labels != null || description != null) new TrkReader(f).addInfoLines(labels, description, null);
        return f;
    }

    /** The Intent sTracksActivity's track_list_intent makes. */
    Intent intent(File folder) {
        // Tests that use the local sTracks server put its own port over extra_server_port.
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
        // 200 rounds of 50 ms give about 10 s before the test fails.
        for (int i = 0; i < 200; i++) {
            idle();
            if (cond.call()) {
                // A further idle lets whatever the last round posted reach the views before the
                // caller checks them.
                idle();
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    static TrackListActivity start(Intent intent) throws Exception {
        // last is set before the wait, so reset still waits for this activity when the wait itself
        // fails.
        TrackListActivity a = last = Robolectric.buildActivity(TrackListActivity.class, intent).setup().get();
        until(() -> settled(a));
        return a;
    }

    /** No progress dialog up and no list loading. */
    static boolean settled(TrackListActivity a) {
        idle();
        // A showing progress dialog means work is still running; otherwise the activity's
        // buttons_enabled flag decides.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof MyProgressDialog && ((MyProgressDialog) f).isShowing()) return false;
        return a.buttons_enabled;
    }

    /** The rows the list shows. */
    static List<String> rows(TrackListActivity a) {
        ListView list = a.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through the adapter, so the text comes from the list's data
            // and not from what happens to be laid out.
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.track_list_text)).getText().toString());
        }
        return out;
    }

    /** The dialog on top, or null. */
    static MyDialog top(TrackListActivity a) {
        idle();
        List<Fragment> f = a.getSupportFragmentManager().getFragments();
        // Walks from the last added fragment back, so the newest showing dialog wins; progress
        // dialogs are left to settled.
        for (int i = f.size() - 1; i >= 0; i--)
            if (f.get(i) instanceof MyDialog && !(f.get(i) instanceof MyProgressDialog) && ((MyDialog) f.get(i)).isShowing())
                return (MyDialog) f.get(i);
        return null;
    }

    static MyDialog dialog(TrackListActivity a) {
        MyDialog d = top(a);
        assertNotNull("no dialog", d);
        return d;
    }

    /** Taps row i and picks item from its menu; gives the dialog that opens, if one does. */
    static MyDialog menu(TrackListActivity a, int row, String item) throws Exception {
        ListView list = a.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        MyDialog menu = dialog(a);
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(item)) {
                items.performItemClick(null, i, i);
                // May be null when the item acts at once and opens no dialog.
                return top(a);
            }
        fail(item + " not in the menu");
        return null;
    }

    static View view(MyDialog d, int id) {
        // Looks in the fragment's own view first and falls back to the dialog's window.
        View v = d.getView() != null ? d.getView().findViewById(id) : null;
        return v != null ? v : d.getDialog().findViewById(id);
    }

    static void ok(TrackListActivity a) throws Exception {
        // Presses the positive button of the top dialog, then runs what the click posted.
        dialog(a).getPositiveButton().performClick();
        idle();
    }

    /** A finger on a header, footer or the help label. */
    static void touch(TrackListActivity a, int id) throws Exception {
        until(() -> settled(a));                  // the buttons are off while a list is loading
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at (1, 1) is sent, with no ACTION_UP; the touched views react to the
        // down event alone.
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
    }

    @Test public void listShowsTheNewestTenTracksWithTheirFigures() throws Exception {
        File dir = folder("Tracks");
        // Twelve daily tracks of 31 points, so the newest ten fill the list and the two oldest
        // stay out.
        for (int d = 1; d <= 12; d++) track(dir, String.format("2024-05-%02d-10-20", d), 31, null, null);
        TrackListActivity a = start(intent(dir));
        List<String> rows = rows(a);
        assertEquals(10, rows.size());
        // 31 points give 3.0 km, 10 minutes, 30 m of ascent and 18.0 km/h, as traced in track.
        assertEquals("2024-05-12 10:20   3.0 km  0:10 h    30 m  18.0 km/h", rows.get(0));
        assertTrue(rows.get(9), rows.get(9).startsWith("2024-05-03 10:20"));
    }

    @Test public void courseListShowsCoursesByName() throws Exception {
        File dir = folder("Courses");
        track(dir, "Zugspitze", 11, null, null);
        track(dir, "Achensee", 21, null, null);
        TrackListActivity a = start(intent(dir).putExtra("extra_goto_courses", true));
        // Courses are sorted by name, so Achensee comes first although written second; 11 points
        // give 1.0 km in 200 s, shown as 0:03 h.
        assertEquals("[Achensee           2.0 km  0:07 h    20 m  18.0 km/h, Zugspitze          1.0 km  0:03 h    10 m  18.0 km/h]",
            rows(a).toString());
        assertTrue(((TextView) a.findViewById(R.id.header_line)).getText().toString().trim().startsWith("Name"));
    }

    @Test public void detailsShowLabelsAndFigures() throws Exception {
        File dir = folder("Tracks");
        // The description splits at the colon into name and text, and the labels split at @; only
        // three label fields exist, so the fourth is dropped.
        track(dir, "2024-05-01-10-20", 31, "Road@Alps@Lake@Tom", "Evening Ride:along the lake");
        TrackListActivity a = start(intent(dir));
        MyDialog d = menu(a, 0, "Details");
        TextView text = (TextView) view(d, R.id.textview1);
        // The details text fills in after the dialog opens, so the test waits for it.
        until(() -> text.getText().length() > 0);
        String s = text.getText().toString();
        assertTrue(s, s.contains("Name:     Evening Ride\nText:     along the lake\nLabel1:   Road\nLabel2:   Alps\nLabel3:   Lake\n"));
        // The figure names in the details text are Distanz and Aufstieg, whatever the language
        // extra says.
        assertTrue(s, s.contains("Distanz:  3.00 km\nAufstieg: 30 m\n"));
        ok(a);   // a fourth label is left out in the edit dialog too
        assertEquals("Lake", ((TextView) view(menu(a, 0, "Edit"), R.id.label3_edit)).getText().toString());
    }

    @Test public void editSetsNameDescriptionAndLabels() throws Exception {
        File dir = folder("Tracks");
        File f = track(dir, "2024-05-01-10-20", 31, "Road", null);
        // Seeds the labels used before, which the label2 button offers as a list.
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
        // Label 1 stays Road and label 2 becomes the chosen Gravel; the rewritten info line keeps
        // the 3000 m distance.
        assertEquals("Road@Gravel", r.readLabels());
        assertEquals("Morning Ride:to the lake", r.readDescription());
        assertTrue(r.readInfoLine(), r.readInfoLine().contains("dist=3000.0;"));
    }

    @Test public void editWithTheDistanceClearedKeepsTheOldDistance() throws Exception {
        File dir = folder("Tracks");
        File f = track(dir, "2024-05-01-10-20", 31, null, "Evening Ride:along the lake");
        TrackListActivity a = start(intent(dir));
        MyDialog d = menu(a, 0, "Edit");
        ((TextView) view(d, R.id.dist_edit)).setText("");
        ((TextView) view(d, R.id.description_edit)).setText("to the lake");
        ok(a);
        TrkReader r = new TrkReader(f);
        // Clearing the distance field leaves dist at 3000.0, while the new text still replaces the
        // part after the colon.
        assertEquals("Evening Ride:to the lake", r.readDescription());
        assertTrue(r.readInfoLine(), r.readInfoLine().contains("dist=3000.0;"));
    }

    @Test public void filterMovesShortTracksToTheTrash() throws Exception {
        File dir = folder("Tracks");
        track(dir, "2024-05-01-10-20", 31, null, null);
        // 31 points make 3 km and 61 points 6 km, so only the first falls under the 5 km the
        // filter confirms.
        track(dir, "2024-05-02-10-20", 61, null, null);
        TrackListActivity a = start(intent(dir));
        touch(a, R.id.footer_button2);
        ok(a);                                    // shorter than 5 km
        ok(a);                                    // move to the trash
        until(() -> rows(a).size() == 1);
        // Filtered tracks move into the Trash subfolder of the track folder under the same file
        // name.
        assertTrue(new File(dir, "Trash/2024-05-01-10-20.trk").isFile());
        assertFalse(new File(dir, "2024-05-01-10-20.trk").exists());
    }

    @Test public void trashTakesRestoresAndDeletesTracks() throws Exception {
        File dir = folder("Tracks");
        for (int d = 1; d <= 3; d++) track(dir, "2024-05-0" + d + "-10-20", 11, null, null);
        TrackListActivity a = start(intent(dir));
        for (int i = 0; i < 3; i++) {
            // After each delete the next newest track is row 0, so three rounds move all three
            // into the trash.
            menu(a, 0, "Delete");
            ok(a);
        }
        // header_button4 shows the trash, which now lists all three tracks.
        touch(a, R.id.header_button4);
        assertEquals(3, rows(a).size());
        menu(a, 0, "Restore Track");              // the newest
        ok(a);
        assertTrue(new File(dir, "2024-05-03-10-20.trk").isFile());
        // After the restore, row 0 of the trash is the middle track, the one deleted here for
        // good.
        menu(a, 0, "Delete Permanently");
        ok(a);
        assertFalse(new File(dir, "Trash/2024-05-02-10-20.trk").exists());
        // With the trash shown, footer_button3 reads Empty Trash; confirming it removes the last
        // file and empties the list.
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
        // Load Track finishes the activity with the track's absolute path and extra_resume 0.
        assertEquals(0, r.getIntExtra("extra_resume", -1));

        a = start(intent(dir));
        menu(a, 0, "Load Course");
        ((android.widget.CheckBox) findView(dialog(a).getDialog().getWindow().getDecorView(), android.widget.CheckBox.class)).setChecked(true);
        ok(a);
        r = shadowOf(a).getResultIntent();
        // Loading as a course copies the track into Courses as Course-1.trk, whose first line is
        // the letter T and the new name.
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
        // Item 7 of the row menu is the developer entry; it answers at once with RESULT_OK and
        // extra_play 1, with no dialog.
        dialog(a).getListView().performItemClick(null, 7, 7);
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(f.getAbsolutePath(), r.getStringExtra("extra_file_path"));
        assertEquals("1", r.getStringExtra("extra_play"));
    }

    @Test public void helpLabelOpensTheHelpPage() throws Exception {
        TrackListActivity a = start(intent(folder("Tracks")));
        // extra_show_help true makes the help label visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.title_help).getVisibility());
        touch(a, R.id.title_help);
        Intent i = shadowOf(a).getNextStartedActivity();
        // The help page is a bundled asset, and the started intent carries its URL in the url
        // extra that WebViewActivity1 loads.
        assertEquals("file:///android_asset/help/track_list.html", i.getStringExtra("url"));
        com.cyratia.share.activity.WebViewActivity1 w =
            Robolectric.buildActivity(com.cyratia.share.activity.WebViewActivity1.class, i).setup().get();
        assertEquals(i.getStringExtra("url"), shadowOf((android.webkit.WebView) findView(w.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl());
        assertTrue(new String(w.getAssets().open("help/track_list.html").readAllBytes()).contains("Track list"));
    }

    static View findView(View v, Class<?> type) {
        // Depth-first search that includes v itself and returns the first view of the type, or
        // null when there is none.
        if (type.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View r = findView(((android.view.ViewGroup) v).getChildAt(i), type);
                if (r != null) return r;
            }
        return null;
    }

    /** The activity the list started, once its worker thread got there. */
    static Intent started(TrackListActivity a) throws Exception {
        Intent[] i = new Intent[1];
        // The array lets the lambda keep the intent it polled, since getNextStartedActivity takes
        // it off the queue.
        until(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    /** Exports row 0 in the chosen format (9001 FIT, 9002 GPX) to share (8001) or to store (8002). */
    static Intent export(TrackListActivity a, int format, int target) throws Exception {
        MyDialog d = menu(a, 0, "Export");
        // format and target are ids of the export dialog's choices, clicked in that order before
        // OK.
        view(d, format).performClick();
        view(d, target).performClick();
        ok(a);
        return started(a);
    }

    /** Starts the list with a file to import, as a VIEW intent to sTracksActivity does, and names the track. */
    TrackListActivity importFile(File file, String name) throws Exception {
        // last is set here too, as this path builds the activity without start.
        TrackListActivity a = last = Robolectric.buildActivity(TrackListActivity.class,
            intent(folder("Tracks")).putExtra("extra_import_path", file.getPath())).setup().get();
        MyDialog[] d = new MyDialog[1];
        // The import dialog comes up some time after start; d keeps the dialog whose name field
        // was found, so the name is set on that same dialog.
        until(() -> view(d[0] = dialog(a), R.id.name_edit) != null);
        ((TextView) view(d[0], R.id.name_edit)).setText(name);
        ok(a);
        return a;
    }

    static String info(File trk) {
        return new TrkReader(trk).readInfoLine();
    }

    @Test public void exportGpxToShareAndImportAGpxFile() throws Exception {
        // Export needs the full version flag; reset clears it.
        sTracksRoot.full_version = true;
        File dir = folder("Tracks");
        track(dir, "2024-05-01-10-20", 31, null, null);
        Intent chooser = export(start(intent(dir)), 9002, 8001);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is a content URI of the app's FileProvider pointing into the export
        // folder.
        assertEquals("content://com.cyratia.stracks/files/export/2024-05-01-10-20.gpx",
            send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        String gpx = new String(java.nio.file.Files.readAllBytes(new File(folder("export"), "2024-05-01-10-20.gpx").toPath()));
        // Splitting at the point tag gives one piece more than there are points, hence the minus
        // one; all 31 must be present.
        assertEquals(31, gpx.split("<trkpt ").length - 1);
        assertTrue(gpx, gpx.contains("<power>150</power><gpxtpx:TrackPointExtension><gpxtpx:hr>150</gpxtpx:hr>"));

        File in = new File(folder("Download"), "ride.gpx");
        in.getParentFile().mkdirs();
        // The copy to import drops the power and adds a cadence of 85 after each heart rate.
        java.nio.file.Files.write(in.toPath(), gpx.replace("<power>150</power>", "").replace("</gpxtpx:hr>", "</gpxtpx:hr><gpxtpx:cad>85</gpxtpx:cad>").getBytes());
        importFile(in, "Lake Ride");
        String line = info(new File(dir, "Lake Ride.trk"));
        // avghrate 135 is the mean of 120 + i for i from 0 to 30, that is (120 + 150) / 2.
        assertTrue(line, line.contains("points=31;") && line.contains("avghrate=135;"));
        assertTrue(line, line.contains("avgpower=0;") && line.contains("avgcadence=85;") && line.contains("maxtemp=-100;"));
    }

    @Test public void exportIsOnlyInTheFullVersion() throws Exception {
        File dir = folder("Tracks");
        track(dir, "2024-05-01-10-20", 11, null, null);
        TrackListActivity a = start(intent(dir));
        MyDialog d = menu(a, 0, "Export");
        // The export dialog holds only the full-version notice, and confirming it writes nothing
        // to the export folder.
        assertTrue(texts(d.getDialog().getWindow().getDecorView()).contains("only available in sTracks full version."));
        ok(a);
        assertEquals(0, folder("export").list().length);
    }

    @Test public void exportFitToStoreAndImportAFitFile() throws Exception {
        sTracksRoot.full_version = true;
        File dir = folder("Tracks");
        // The break before point 10 shifts the later points by 60 s, so the time span and the FIT
        // timer total differ.
        File trk = track(dir, "2024-05-01-10-20", 31, null, null, 10);
        TrackListActivity a = start(intent(dir));
        Intent create = export(a, 9001, 8002);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("2024-05-01-10-20.fit", create.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(folder("Download"), "ride.fit");
        out.getParentFile().mkdirs();
        // Hands the chosen file back as the CREATE_DOCUMENT result, which makes the activity write
        // the FIT file there.
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(out)));
        float[] timer = new float[1];
        com.garmin.fit.MesgBroadcaster fit = new com.garmin.fit.MesgBroadcaster(new com.garmin.fit.Decode());
        // The cast drops the fraction of the timer total so it can be compared with the whole
        // seconds in the info line.
        fit.addListener((com.garmin.fit.SessionMesgListener) m -> timer[0] = m.getTotalTimerTime());
        try (java.io.InputStream is = new java.io.FileInputStream(out)) { fit.run(is); }
        assertTrue(info(trk), info(trk).contains("time=" + (int) timer[0] + ";"));   // moving time, without the break

        importFile(out, "Lake Ride");
        String line = info(new File(dir, "Lake Ride.trk"));
        assertTrue(line, line.contains("points=31;") && line.contains("dist=3000.0;"));
        // The FIT round trip keeps all 31 points and 3000 m, and the cadence of 80 that track
        // writes for every point.
        assertTrue(line, line.contains("avgpower=0;") && line.contains("avgcadence=80;") && line.contains("maxtemp=-100;"));
    }

    @Test public void exportFitWritesTheBreakEventsAndIndexesEachLap() throws Exception {
        sTracksRoot.full_version = true;
        File dir = folder("Tracks");
        // A break before point 10 and a lap mark before point 20, giving one break and two laps.
        track(dir, "2024-05-01-10-20", 31, null, null, 10, 20);
        TrackListActivity a = start(intent(dir));
        Intent create = export(a, 9001, 8002);
        File out = new File(folder("Download"), "ride.fit");
        out.getParentFile().mkdirs();
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(out)));
        List<String> events = new ArrayList<>();
        List<Integer> laps = new ArrayList<>();
        com.garmin.fit.MesgBroadcaster fit = new com.garmin.fit.MesgBroadcaster(new com.garmin.fit.Decode());
        fit.addListener((com.garmin.fit.EventMesgListener) m -> events.add(m.getEvent() + " " + m.getEventType()));
        fit.addListener((com.garmin.fit.LapMesgListener) m -> laps.add(m.getMessageIndex()));
        try (java.io.InputStream is = new java.io.FileInputStream(out)) { fit.run(is); }
        // The break becomes one timer stop and one timer start event, and the two laps carry
        // message indexes 0 and 1 in order.
        assertEquals("[TIMER STOP_ALL, TIMER START]", events.toString());
        assertEquals("[0, 1]", laps.toString());
    }

    /** The sTracks stand-in with the account demo, whose login the app keeps in its settings. */
    STracksServer stracks() throws Exception {
        File data = tmp.newFolder("stracks");
        // users.txt gets one line of name, mail and password hash; the same name and hash go into
        // the preferences, so the app logs in as demo.
        java.nio.file.Files.write(new File(data, "users.txt").toPath(),
            ("demo demo@mail.example " + STracksServer.hash("secret") + "\n").getBytes());
        STracksServer server = new STracksServer(data);
        server.start(0, 0, 0);
        RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0).edit()
            .putString("user", "demo").putString("password", STracksServer.hash("secret")).commit();
        return server;
    }

    /**
     * Ticks the first checkbox of the dialog; in the upload dialog that adds sTracks as a target.
     */
    static void check(MyDialog d) {
        ((android.widget.CheckBox) findView(d.getDialog().getWindow().getDecorView(), android.widget.CheckBox.class)).setChecked(true);
    }

    @Test public void stracksUploadAndSyncThenTheServerTabListsThem() throws Exception {
        STracksServer server = stracks();
        try {
            File dir = folder("Tracks");
            File older = track(dir, "2024-05-01-10-20", 11, null, null);
            File newer = track(dir, "2024-05-02-10-20", 31, null, null);
            TrackListActivity a = start(intent(dir).putExtra("extra_server_port", server.port()));
            // The server keeps uploads under users, the user's name and tracks, with the same file
            // name.
            File stored = new File(tmp.getRoot(), "stracks/users/demo/tracks/" + newer.getName());
            check(menu(a, 0, "Upload"));
            ok(a);
            until(() -> stored.isFile() && settled(a));
            // The stored copy equals the local file byte for byte.
            assertArrayEquals(java.nio.file.Files.readAllBytes(newer.toPath()), java.nio.file.Files.readAllBytes(stored.toPath()));

            touch(a, R.id.footer_button1);            // Sync offers the track not yet on the server
            // Sync lists only the older track, since the newer one is already on the server.
            assertEquals("  2024-05-01 10:20", ((TextView) findView(dialog(a).getDialog().getWindow().getDecorView(),
                android.widget.CheckBox.class)).getText().toString());
            ok(a);
            File stored2 = new File(tmp.getRoot(), "stracks/users/demo/tracks/" + older.getName());
            until(() -> stored2.isFile() && settled(a));

            // header_button2 shows the server's list, which now holds both tracks, newest first.
            touch(a, R.id.header_button2);
            until(() -> rows(a).size() == 2);
            assertEquals("[2024-05-02 10:20   3.0 km  0:10 h    30 m  18.0 km/h, 2024-05-01 10:20   1.0 km  0:03 h    10 m  18.0 km/h]",
                rows(a).toString());
        } finally {
            server.stop();
        }
    }

    @Test public void stracksTabDownloadsAndDeletes() throws Exception {
        STracksServer server = stracks();
        try {
            File tracks = new File(tmp.getRoot(), "stracks/users/demo/tracks");
            tracks.mkdirs();
            // The track is written straight into the server's folder, so the server tab lists it
            // without any upload.
            File on_server = track(tracks, "2024-05-03-10-20", 21, null, null);
            File dir = folder("Tracks");
            TrackListActivity a = start(intent(dir).putExtra("extra_server_port", server.port()));
            touch(a, R.id.header_button2);
            until(() -> rows(a).size() == 1);
            menu(a, 0, "Download");
            File local = new File(dir, "2024-05-03-10-20.trk");
            until(() -> local.isFile() && settled(a));
            assertArrayEquals(java.nio.file.Files.readAllBytes(on_server.toPath()), java.nio.file.Files.readAllBytes(local.toPath()));

            touch(a, R.id.header_button2);
            menu(a, 0, "Delete");
            ok(a);
            // Delete on the server tab removes the server's file and, after the reload, the tab's
            // only row.
            until(() -> !on_server.exists() && settled(a) && rows(a).isEmpty());
        } finally {
            server.stop();
        }
    }

    /** Every text a view shows. */
    static String texts(View v) {
        // Collects the text of every TextView, visible or not, depth first, one per line.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        String s = "";
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) s += texts(((android.view.ViewGroup) v).getChildAt(i));
        return s;
    }

    /** The web stand-in, where the main activity's strava_url setting points Strava and its login page. */
    WebServer strava() throws Exception {
        // Strava's host, port, scheme, API URL and login page are all pointed at this local server
        // over plain HTTP.
        WebServer server = new WebServer(0, tmp.newFolder("web"));
        String base = "http://127.0.0.1:" + server.getPort();
        Strava.www = "127.0.0.1";
        Strava.port = "" + server.getPort();
        Strava.ssl = false;
        Strava.api_url = base + "/api/v3";
        StravaWebView.authorize_url = base + "/oauth/authorize";
        return server;
    }

    /** The login page's code, made into tokens as the main activity saves them. */
    static void stravaLogin() throws Exception {
        // Opening StravaWebView loads the login URL, which the local server answers with a
        // redirect carrying the code.
        StravaWebView w = Robolectric.buildActivity(StravaWebView.class).setup().get();
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(w.webview).getLastLoadedUrl()).openConnection();
        // The redirect is not followed, so its Location header can be handed to the WebView client
        // the way the page would hand it.
        page.setInstanceFollowRedirects(false);
        shadowOf(w.webview).getWebViewClient().shouldOverrideUrlLoading(w.webview, page.getHeaderField("Location"));
        String[] tokens = new String[2];
        long[] expires = new long[1];
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        new Strava() {
            @Override public void update(String access, String refresh, long expires_at, boolean first) {
                tokens[0] = access;
                tokens[1] = refresh;
                expires[0] = expires_at;
                done.countDown();
            }
        }.login(shadowOf(w).getResultIntent().getStringExtra(StravaWebView.EXTRA_ACCESS_CODE));
        // login turns the code into tokens and reports them through update, which may come from
        // another thread; the latch waits up to 10 s for it.
        assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        // Stores the tokens under the preference keys the activity reads for Strava.
        RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0).edit()
            .putString("strava_user", "Demo Rider").putString("strava_access_token", tokens[0])
            .putString("strava_refresh_token", tokens[1]).putLong("strava_expires_at", expires[0]).commit();
    }

    @Test public void stravaUploadWithStatusThenTheStravaTabListsAndDownloads() throws Exception {
        sTracksRoot.full_version = true;
        WebServer server = strava();
        try {
            stravaLogin();
            File dir = folder("Tracks");
            File trk = track(dir, "2024-05-01-10-20", 31, null, null);
            TrackListActivity a = start(intent(dir));
            menu(a, 0, "Upload");
            ok(a);                                          // Strava, as checked
            ((TextView) view(dialog(a), R.id.name_edit)).setText("Lake Ride, north");
            ok(a);                                          // FIT
            // Waits until the progress dialog shows the upload status title followed by the
            // server's READY text.
            until(() -> a.progress.isShowing() && texts(a.progress.getDialog().getWindow().getDecorView())
                .contains("Strava Upload Status\n" + WebServer.READY));
            until(() -> settled(a));

            touch(a, R.id.header_button3);
            String row = "2024-05-01 10:20   3.0 km  0:10 h    30 m  18.0 km/h manual=false id=";
            assertEquals(1, rows(a).size());
            assertTrue(rows(a).get(0), rows(a).get(0).startsWith(row));
            String title = ((TextView) a.findViewById(R.id.title)).getText().toString();   // the athlete's totals
            // The title shows the athlete's totals: one track, 3 km and 30 m of climb.
            assertTrue(title, title.matches("1 Tracks +3 km +30 \u2191m"));
            byte[] recorded = java.nio.file.Files.readAllBytes(trk.toPath());
            // Removing the local file lets the download be seen as the file coming back.
            trk.delete();
            menu(a, 0, "Download");
            until(() -> trk.isFile() && settled(a));
            assertEquals(31, new TrkReader(trk).number_of_points());
            // The name given in the upload comes back at the start of the downloaded track's info
            // line.
            assertTrue(info(trk), info(trk).startsWith("name=Lake Ride, north;"));
        } finally {
            server.stop();
        }
    }

    @Test public void stravaTabWithARevokedTokenListsNothing() throws Exception {
        WebServer server = strava();
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0).edit()
                .putString("strava_access_token", "revoked").commit();
            TrackListActivity a = start(intent(folder("Tracks")));
            touch(a, R.id.header_button3);
            until(() -> settled(a));
            assertEquals(0, rows(a).size());
            assertEquals("0 Tracks", ((TextView) a.findViewById(R.id.title)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test public void startWithAnUploadMaskUploadsAndCloses() throws Exception {
        STracksServer server = stracks();
        try {
            File dir = folder("Tracks");
            File trk = track(dir, "2024-05-01-10-20", 11, null, null);
            // extra_file_path with extra_upload_mask 1 uploads that file to sTracks and finishes
            // with no user step, the black cover hiding the list meanwhile.
            TrackListActivity a = last = Robolectric.buildActivity(TrackListActivity.class, intent(dir)
                .putExtra("extra_server_port", server.port())
                .putExtra("extra_file_path", trk.getPath()).putExtra("extra_upload_mask", 1)).setup().get();
            assertEquals(View.VISIBLE, a.findViewById(R.id.cover_black).getVisibility());
            until(() -> a.isFinishing());
            assertTrue(new File(tmp.getRoot(), "stracks/users/demo/tracks/" + trk.getName()).isFile());
        } finally {
            server.stop();
        }
    }

    @Test public void uploadToSTracksAndStravaKeepsTheListOpenAndClosesWhenStartedToUpload() throws Exception {
        sTracksRoot.full_version = true;
        STracksServer stracks = stracks();
        WebServer server = strava();
        try {
            stravaLogin();
            File dir = folder("Tracks");
            File trk = track(dir, "2024-05-01-10-20", 11, null, null);
            File stored = new File(tmp.getRoot(), "stracks/users/demo/tracks/" + trk.getName());
            TrackListActivity a = start(intent(dir).putExtra("extra_server_port", stracks.port()));
            check(menu(a, 0, "Upload"));                    // sTracks, beside Strava as checked
            ok(a);
            until(() -> a.progress.isShowing() && texts(a.progress.getDialog().getWindow().getDecorView())
                .contains("Strava Upload Status\n" + WebServer.READY));
            // Waits until no MyThread is alive, so the sTracks upload has ended before the stored
            // file and the still-open list are checked.
            until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof MyThread));
            assertTrue(stored.isFile());
            assertFalse(a.isFinishing());

            stored.delete();
            // Started with mask 3 and a file path, the same uploads run and the activity finishes
            // when they are done.
            TrackListActivity b = last = Robolectric.buildActivity(TrackListActivity.class, intent(dir)
                .putExtra("extra_server_port", stracks.port())
                .putExtra("extra_file_path", trk.getPath()).putExtra("extra_upload_mask", 3)).setup().get();
            until(() -> b.isFinishing());
            assertTrue(stored.isFile());
        } finally {
            // Both servers are stopped whatever the outcome, so their ports are released for the
            // next test.
            server.stop();
            stracks.stop();
        }
    }
}
