/*
 * Starts sTracksActivity through sTracksActivityTest after pointing the server, tile, update and
 * web hosts in its shared preferences at a loopback WebServer or a closed port. It then walks menu
 * entries and long presses, and checks the Intents the activity starts and the dialogs it shows.
 * The helpers open a menu entry by name, poll for started activities and dialog text, and find
 * buttons by a text prefix. Static sTracksRoot flags and MyMapView.tileServer outlive a test, so
 * tearDown resets them.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.cyratia.Screen;
import com.cyratia.share.activity.ColorPickerActivity;
import com.cyratia.share.activity.FileExplorerActivity;
import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.activity.WebViewActivity1;
import com.cyratia.share.dialog.MyDialogFragment;
import com.cyratia.share.maps.MyMapView;
import com.cyratia.stubs.WebServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The main menu's screens: About, help, app folder, web bookmarks, colours, update check and developer tools; the map's offline download. */
@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    WebServer server;

    @After public void tearDown() {
        // Some tests set these static switches, and they would otherwise carry over to the next
        // test in the same JVM.
        sTracksRoot.check_updates = false;
        sTracksRoot.developer_mode = false;
        sTracksRoot.full_version = false;
        if (server != null) server.stop();
        MyMapView.tileServer = null;
        // A default uncaught-exception handler is process-wide, so any handler installed while the
        // app ran is cleared here.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    static SharedPreferences prefs() {
        return sTracksActivityTest.app().getSharedPreferences("sTracksPrefsFile", 0);
    }

    /** The app started with its hosts on this machine. */
    static sTracksActivity start() {
        // commit() writes synchronously, so the hosts are stored before the activity is created
        // and reads them.
        prefs().edit().putString("server_host", "127.0.0.1").putString("srtm3_url", "xs:127.0.0.1").commit();
        return sTracksActivityTest.start();
    }

    /** The item of the main menu chosen, as its popup hands it on. */
    static void menu(sTracksActivity a, String name) {
        // Looks the entry up by its shown name, so the test does not depend on the order of the
        // menu.
        for (int i = 0; i < a.popup_menu.getSize(); i++)
            if (a.popup_menu.getName(i).equals(name)) {
                a.title_menu_button.performClick();
                // A new LinearLayout is passed as the clicked view, together with the entry's
                // position and id, as a tap on it would supply them.
                a.popup_menu.callMenuAction(new LinearLayout(a), i, a.popup_menu.getId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        // Reached only when no entry matches, so the failure names the missing entry.
        fail(name + " not in the menu");
    }

    /** The next activity started, waiting for worker threads. */
    static Intent next(sTracksActivity a, Class<?> c) throws Exception {
        Intent i = null;
        // Polls up to 200 times, 100 ms apart (about 20 s). Each pass idles the main looper so
        // starts posted from worker threads take place.
        for (int t = 0; t < 200 && i == null; t++) {
            ShadowLooper.idleMainLooper();
            i = shadowOf(a).getNextStartedActivity();
            if (i == null) Thread.sleep(100);
        }
        // If nothing started before the timeout, i is null and this line throws, which fails the
        // test.
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    static View button(View v, String text) {
        // Depth-first search: the first Button whose text starts with the prefix wins, so a prefix
        // has to single out one button. It returns null when none matches.
        if (v instanceof android.widget.Button && ((android.widget.Button) v).getText().toString().startsWith(text)) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View b = button(((android.view.ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    static String dialog_texts(sTracksActivity a, String part) throws Exception {
        String s = "";
        // Polls up to 200 times, 100 ms apart, for a showing dialog whose texts contain part.
        // After the timeout it returns the last text read, and the caller's assertion decides.
        for (int t = 0; t < 200 && !s.contains(part); t++) {
            Thread.sleep(100);
            MyDialogFragment d = Screen.dialog(a);
            // A fragment whose dialog has not been created yet is skipped.
            if (d != null && d.getDialog() != null) s = Screen.texts(d);
        }
        return s;
    }

    @Test public void aboutHelpReleaseNotesAndAppFolder() throws Exception {
        sTracksActivity a = start();
        menu(a, "sTracks");
        assertEquals(View.VISIBLE, a.splash_layout.getVisibility());
        assertEquals("Home Page\nHelp Pages\nRelease Notes\n", Screen.texts(a.splash_button_layout));
        a.splash_button1.performClick();
        assertEquals("file:///android_asset/help/index.html", next(a, WebViewActivity1.class).getStringExtra("url"));
        // Opening the asset throws if the help index is not packaged, so the URL checked above
        // names an existing page.
        a.getAssets().open("help/index.html").close();
        a.splash_button2.performClick();
        assertEquals(a.relnotes_file.getPath(), next(a, FileViewerActivity.class).getStringExtra("file_name"));

        menu(a, "App Folder");
        // Robolectric only records a started activity, so the explorer is built from the recorded
        // Intent to inspect its list.
        FileExplorerActivity e = Robolectric.buildActivity(FileExplorerActivity.class, next(a, FileExplorerActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        ListView lv = e.findViewById(android.R.id.list);
        String names = "";
        int notes = -1;
        for (int i = 0; i < lv.getCount(); i++) {
            names += ((File) lv.getItemAtPosition(i)).getName() + " ";
            if (((File) lv.getItemAtPosition(i)).getName().equals(a.relnotes_file.getName())) notes = i;
        }
        assertTrue(names, names.contains("Tracks ") && names.contains("WayPoints ") && notes >= 0);
        // Clicking the release-notes row starts a FileViewerActivity, which is built from its
        // Intent so its text can be read.
        lv.performItemClick(lv.getChildAt(notes), notes, notes);
        Intent viewer = shadowOf(e).getNextStartedActivity();
        FileViewerActivity v = Robolectric.buildActivity(FileViewerActivity.class, viewer).setup().get();
        assertTrue(Screen.texts(v).contains("sTracks release notes"));
    }

    @Test public void mapDownloadsTwoZoomLevels() throws Exception {
        server = new WebServer(0, tmp.newFolder("www"));
        prefs().edit().putString("tile_server", "http://127.0.0.1:" + server.getPort()).commit();
        sTracksActivity a = start();
        sTracksActivityTest.page(a, 3);
        a.but_menu.performClick();
        ListPopupWindow p = ShadowListPopupWindow.getLatestListPopupWindow();
        p.performItemClick(p.getListView().getCount() - 2);   // Offline Map
        // Waits until the offline dialog lists zoom 16.
        dialog_texts(a, "Zoom  16");
        View d = Screen.dialog(a).getDialog().getWindow().getDecorView();
        button(d, " Zoom  15:").performClick();
        button(d, " Zoom  16:").performClick();
        // Zoom 15 and 16 are now chosen, and more than 4 tiles give the download some work.
        assertTrue(a.map_view.numberOfTiles(15, 16) > 4);
        Screen.dialog(a).getPositiveButton().performClick();
        // Polls up to 300 times, 100 ms apart (about 30 s), idling the main looper so the end of
        // the download can re-enable the pager.
        for (int t = 0; t < 300 && !a.viewPager.isEnabled(); t++) {   // the pager unlocks when done
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(a.viewPager.isEnabled());
        // Done means every tile counted for zoom 15 and 16 is on disk.
        assertEquals(a.map_view.numberOfTiles(15, 16), a.map_view.numberOfExistingTiles(15, 16));
    }

    @Test public void webBookmarksFromHttpUrl() throws Exception {
        File web = tmp.newFolder("web");
        new File(web, "biking/anna").mkdirs();
        new File(web, "biking/demo.user").mkdirs();
        // The server root holds biking/anna, an empty folder, and biking/demo.user with one page.
        Files.write(new File(web, "biking/demo.user/alps.html").toPath(), "<html>Alps</html>".getBytes());
        server = new WebServer(0, web);
        String url = "http://127.0.0.1:" + server.getPort();
        // the user put "web" (action 8) on a long press of the title
        prefs().edit().putString("http_url", url).putString("user", "demo.user").putInt("button_action_7", 8).commit();
        sTracksActivity a = start();
        a.title_view.performLongClick();
        Intent w = next(a, com.cyratia.activity.WebViewActivity.class);
        assertEquals(url + "/biking/demo.user", w.getStringExtra("url"));
        String b = w.getStringExtra("bookmarks");
        // Each bookmark has the form "name url=address;": the folder anna with its path, and the
        // page alps with its file, named without .html.
        assertTrue(b, b.contains("anna url=" + url + "/biking/anna;"));
        assertTrue(b, b.contains("alps url=" + url + "/biking/demo.user/alps.html;"));
    }

    @Test public void colourOfADataPage() throws Exception {
        sTracksActivity a = start();
        a.but2.performLongClick();   // action 10: configure the page
        a.but3.performLongClick();   // colour of the page
        Intent i = next(a, ColorPickerActivity.class);
        // Copied before the change, because the activity updates its colour array in place.
        int[] old = a.data_bg_clrs[a.current_view].clone();
        ColorPickerActivity p = Robolectric.buildActivity(ColorPickerActivity.class, i).setup().get();
        button(p.getWindow().getDecorView(), "OK").performClick();   // the page's first colour as it is
        // Hands the picker's result code and Intent back to a, as the system would on return.
        shadowOf(a).receiveResult(i, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        // The page's first two colours have to differ, or the final check would pass with no
        // change at all.
        assertNotEquals(old[1], old[0]);
        // The page's second colour now holds what its first colour was.
        assertEquals(old[0], a.data_bg_clrs[a.current_view][1]);
    }

    @Test public void updateCheckAtTheStart() throws Exception {
        File web = tmp.newFolder("web");
        new File(web, "stracks").mkdirs();
        Files.write(new File(web, "stracks/version.txt").toPath(), "99.000\n".getBytes());
        server = new WebServer(0, web);
        prefs().edit().putString("update_server", "127.0.0.1:" + server.getPort()).putString("server_host", "127.0.0.1")
                .putString("srtm3_url", "xs:127.0.0.1").putString("tile_server", "http://127.0.0.1:9").commit();
        shadowOf(sTracksActivityTest.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Built directly rather than through start(), with the same hosts and the permissions set
        // above.
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        sTracksRoot.check_updates = true;   // as the flavours "local" and "devel" set it
        // Runs 2.5 s of main-looper time after the flag is set, so the update check and its dialog
        // can run.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(dialog_texts(a, "New version: 99.000").contains("sTracks Update"));
    }

    @Test public void developerToolsUpdateAndLog() throws Exception {
        File web = tmp.newFolder("web");
        new File(web, "stracks_devel").mkdirs();
        File version = new File(web, "stracks_devel/version.txt");
        server = new WebServer(0, web);
        prefs().edit().putString("developer_server", "127.0.0.1:" + server.getPort()).commit();
        sTracksActivity a = start();
        // Written with three decimals in the US locale, like "99.000", so the file holds exactly
        // the running version.
        Files.write(version.toPath(), String.format(Locale.US, "%.3f\n", a.client_version).getBytes());   // this version
        a.title_menu_button.performLongClick();
        // Without developer_mode, the long press must not bring up the Developer dialog.
        assertFalse(Screen.dialog(a) != null && Screen.texts(Screen.dialog(a)).contains("Developer"));

        sTracksRoot.developer_mode = true;   // as the flavour "devel" sets it
        a.title_menu_button.performLongClick();
        MyDialogFragment d = Screen.dialog(a);
        assertTrue(Screen.texts(d).contains("Developer"));
        ListView list = d.getListView();
        list.performItemClick(list.getChildAt(6), 6, 6);   // Activity Log
        Intent log = next(a, FileViewerActivity.class);
        assertEquals(a.log_file.getPath(), log.getStringExtra("file_name"));
        assertTrue(log.getBooleanExtra("email", false));
        list.performItemClick(list.getChildAt(9), 9, 9);   // Update: this version is not offered
        // Screen.await polls the log file, and a failed read counts as not there yet.
        assertTrue(Screen.await(() -> {
            try { return new String(Files.readAllBytes(a.log_file.toPath())).contains("update: no newer version"); }
            catch (Exception e) { return false; }
        }));
        // 98.000 is expected to be offered as newer, so client_version must be below it. The
        // dialog is opened again for the second Update click.
        Files.write(version.toPath(), "98.000\n".getBytes());
        a.title_menu_button.performLongClick();
        list = Screen.dialog(a).getListView();
        list.performItemClick(list.getChildAt(9), 9, 9);   // a newer one is
        assertTrue(dialog_texts(a, "New version: 98.000").contains("sTracks Update"));
    }
}
