/*
 * Robolectric tests that drive the main activity's title menu into the account and settings
 * dialogs, with local stub servers in place of the sTracks server (port 9667) and Strava (a free
 * port). The helper methods menu, choose, type and tick click and fill widgets. The await helper
 * pumps the main looper while worker threads finish network calls. Results are checked mostly in
 * the "sTracksPrefsFile" preferences, and startWithServer seeds that file before the activity
 * starts. tearDown stops any started server and puts back the static Strava, web view and map tile
 * fields it lists, plus the default uncaught exception handler.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.Screen;
import com.cyratia.accounts.Strava;
import com.cyratia.activity.StravaWebView;
import com.cyratia.service.DataService;
import com.cyratia.share.dialog.MyDialogFragment;
import com.cyratia.share.dialog.MyPopupMenu;
import com.cyratia.share.maps.MyMapView;
import com.cyratia.stubs.STracksServer;
import com.cyratia.stubs.WebServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The Settings and Accounts menus of the main activity, with the stand-in servers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class sTracksConfigTest {
    /**
     * Gives each test fresh folders for the stub servers' data and web roots, removed after the
     * test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set only by the tests that start a server, so tearDown checks both for null.
     */
    STracksServer stracks;
    WebServer web;

    @After
    public void tearDown() {
        if (stracks != null) stracks.stop();
        if (web != null) web.stop();
        Strava.www = "www.strava.com";
        Strava.port = "443";
        Strava.ssl = true;
        Strava.api_url = "https://www.strava.com/api/v3";
        StravaWebView.authorize_url = "https://www.strava.com/oauth/authorize";
        StravaWebView.redirect_uri = "http://auth.example/android/strava_auth.cgi";
        Thread.setDefaultUncaughtExceptionHandler(null);
        MyMapView.tileServer = null;
    }

    /**
     * Mode 0 is private mode; tests read results from this file and seed server settings into it
     * before starting the activity.
     */
    static SharedPreferences prefs() {
        return sTracksActivityTest.app().getSharedPreferences("sTracksPrefsFile", 0);
    }

    /** Runs the main looper until the worker threads have done what cond waits for. */
    static void await(BooleanSupplier cond) throws Exception {
        // Waits at most 200 rounds; each idles the main looper for 50 ms so posted callbacks run,
        // then sleeps 50 ms so worker threads progress, about 20 seconds at worst.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // A last idle runs whatever the final round posted; the assert fails the test if cond
        // never became true.
        ShadowLooper.idleMainLooper();
        assertTrue(cond.getAsBoolean());
    }

    /** The main menu (title menu button) item with this id. */
    static void menu(sTracksActivity a, int id) throws Exception {
        // The click opens the popup, and the idle lets it be built before its private
        // ListPopupWindow is read.
        a.title_menu_button.performClick();
        ShadowLooper.idleMainLooper();
        // MyPopupMenu keeps its ListPopupWindow in the private field "popup", so reflection is the
        // only way to click a row by position. If no row has the id, nothing is clicked and the
        // later choose fails.
        Field f = MyPopupMenu.class.getDeclaredField("popup");
        f.setAccessible(true);
        for (int i = 0; i < a.popup_menu.getSize(); i++)
            if (a.popup_menu.getId(i) == id) ((ListPopupWindow) f.get(a.popup_menu)).performItemClick(i);
        ShadowLooper.idleMainLooper();
    }

    /** The item of the dialog on top whose text starts with item; returns the dialog then on top. */
    static MyDialogFragment choose(sTracksActivity a, String item) {
        // Matches by prefix of each item's text and clicks only the first match, so "Map" would
        // also pick a longer label starting with it.
        ListView list = Screen.dialog(a).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().startsWith(item)) {
                // No row view is passed; position and id are both the index.
                list.performItemClick(null, i, i);
                // The dialog on top after the click may be a new one the item opened, or the same
                // list when the item only acts.
                return Screen.dialog(a);
            }
        fail(item + " not in the list");
        // Not reached because fail throws, but needed for the method to compile.
        return null;
    }

    /**
     * Collects the tree depth-first, parent before children, so the list follows layout order;
     * type relies on that order to find the field after its label.
     */
    static void views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    /** Types text into the input that follows the label (or has the id) in the dialog. */
    static void type(MyDialogFragment d, Object label, String text) {
        View root = d.getDialog().getWindow().getDecorView();
        // An Integer is taken as a resource id, for inputs without a visible label.
        if (label instanceof Integer) {
            ((EditText) root.findViewById((Integer) label)).setText(text);
            return;
        }
        List<View> all = new ArrayList<>();
        views(root, all);
        boolean found = false;
        for (View v : all) {
            if (found && v instanceof EditText) {
                ((EditText) v).setText(text);
                return;
            }
            // Sets found on the label's TextView; the next EditText in layout order is then
            // filled, even if it sits in a later row.
            if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(label)) found = true;
        }
        fail(label + " not in the dialog");
    }

    /**
     * Matches the checkbox's own text, not a separate label view, and fails the test if none
     * matches.
     */
    static void tick(MyDialogFragment d, String label, boolean on) {
        List<View> all = new ArrayList<>();
        views(d.getDialog().getWindow().getDecorView(), all);
        for (View v : all)
            if (v instanceof CheckBox && ((CheckBox) v).getText().toString().trim().equals(label)) {
                ((CheckBox) v).setChecked(on);
                return;
            }
        fail(label + " not in the dialog");
    }

    static sTracksActivity startWithServer(String host) {
        // commit writes synchronously, so the activity already reads the host when it starts.
        prefs().edit().putString("server_host", host).commit();
        return sTracksActivityTest.start();
    }

    @Test
    public void stracksLoginFirstPasswordAndChange() throws Exception {
        File data = tmp.newFolder("stracks");
        // Each line is user name then mail address; no third field means the account has no
        // password yet.
        Files.write(new File(data, "users.txt").toPath(), "demo.user demo@mail.example\n".getBytes());
        stracks = new STracksServer(data);
        stracks.start(9667, 0, 0);   // the port the account dialogs use
        sTracksActivity a = startWithServer("127.0.0.1");

        // log in (the account has no password yet)
        menu(a, 15);
        MyDialogFragment d = choose(a, "sTracks Login");
        // Typed in mixed case while the await expects "demo.user", so the check covers the name
        // being saved in lower case.
        type(d, R.id.user_edit, "Demo.User");
        d.getPositiveButton().performClick();
        await(() -> prefs().getString("user", "").equals("demo.user"));

        // first password
        menu(a, 15);
        d = choose(a, "sTracks Set password");
        type(d, R.id.pwd1_edit, "secret1");
        type(d, R.id.pwd2_edit, "secret1");
        d.getPositiveButton().performClick();
        // The saved preference and the server's users file must both hold this same hash, not the
        // plain password.
        String h1 = STracksServer.hash("secret1");
        await(() -> prefs().getString("password", "").equals(h1));
        assertTrue(new String(Files.readAllBytes(new File(data, "users.txt").toPath())).contains(h1));

        // change: a repeat that doesn't match is refused, a matching one is taken
        for (String pwd : new String[] { "wrong22", "secret22" }) {
            menu(a, 15);
            d = choose(a, "sTracks New password");
            type(d, R.id.old_passwd_edit, "secret1");
            type(d, R.id.new_passwd_edit, pwd);
            type(d, R.id.repeat_passwd_edit, pwd.equals("secret22") ? pwd : "other22");
            d.getPositiveButton().performClick();
            // Only an idle, not await, comes before the toast check, so the mismatch toast is
            // expected without a server round trip.
            ShadowLooper.idleMainLooper();
            if (pwd.equals("wrong22")) assertEquals("Non-matching passwords.\n", toast());
        }
        String h2 = STracksServer.hash("secret22");
        await(() -> prefs().getString("password", "").equals(h2));
        assertTrue(new String(Files.readAllBytes(new File(data, "users.txt").toPath())).contains(h2));
    }

    static String toast() {
        // Empty string when no toast was shown yet, so await conditions can compare without a null
        // check.
        return ShadowToast.getLatestToast() == null ? "" : Screen.texts(ShadowToast.getLatestToast().getView());
    }

    @Test
    public void stracksWrongPasswordThenANewOneByMail() throws Exception {
        File data = tmp.newFolder("stracks");
        // The third field holds the hash of "secret1", so the account has a password and "wrong1"
        // is refused.
        Files.write(new File(data, "users.txt").toPath(), ("demo.user demo@mail.example " + STracksServer.hash("secret1") + "\n").getBytes());
        stracks = new STracksServer(data);
        stracks.start(9667, 0, 0);
        sTracksActivity a = startWithServer("127.0.0.1");
        menu(a, 15);
        MyDialogFragment login = choose(a, "sTracks Login");
        type(login, R.id.user_edit, "demo.user");
        type(login, R.id.pwd_edit, "wrong1");
        login.getPositiveButton().performClick();
        await(() -> toast().equals("Invalid user or password.\n"));
        // A refused login leaves the user preference empty.
        assertEquals("", prefs().getString("user", ""));

        // "Password ?": the server mails a new one to the account's address
        login.getNegativeButton().performClick();
        await(() -> Screen.dialog(a) != login);
        assertTrue(Screen.texts(Screen.dialog(a)).contains("demo@mail.example"));
        Screen.dialog(a).getPositiveButton().performClick();
        File mail = new File(data, "mail.txt");
        // Built on an empty input and reset with the file's text on each poll. Until mail.txt
        // exists, reading throws and the poll returns false. After await, the matcher holds the
        // last successful find, so group(1) is the mailed password.
        Matcher m = Pattern.compile("New password for demo.user: (\\w+)\n").matcher("");
        await(() -> {
            try { return m.reset(new String(Files.readAllBytes(mail.toPath()))).find(); }
            catch (Exception e) { return false; }
        });
        menu(a, 15);
        MyDialogFragment d = choose(a, "sTracks Login");
        type(d, R.id.user_edit, "demo.user");
        type(d, R.id.pwd_edit, m.group(1));
        d.getPositiveButton().performClick();
        await(() -> prefs().getString("password", "").equals(STracksServer.hash(m.group(1))));
        assertEquals("demo.user", prefs().getString("user", ""));
    }

    @Test
    public void stravaLoginSavesTheTokens() throws Exception {
        web = new WebServer(0, tmp.newFolder("web"));
        // A short lifetime makes the saved expiry close enough that the next start refreshes the
        // token.
        web.token_lifetime = 200;
        // Points the Strava client at the stub server by preference rather than by the static
        // Strava fields.
        prefs().edit().putString("strava_url", "http://127.0.0.1:" + web.getPort()).commit();
        sTracksActivity a = sTracksActivityTest.start();

        menu(a, 15);
        choose(a, "Strava Login");
        // Login starts StravaWebView for a result; the test builds that activity itself from the
        // captured intent.
        Intent intent = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(StravaWebView.class.getName(), intent.getComponent().getClassName());

        // the web view: Strava's page sends the browser to the redirect with the code
        StravaWebView w = Robolectric.buildActivity(StravaWebView.class, intent).setup().get();
        WebView webview = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
        // The stub's authorize page is fetched directly with redirects off, and its Location
        // header is handed to the WebViewClient as if the browser had followed it.
        HttpURLConnection con = (HttpURLConnection) new URL(Shadows.shadowOf(webview).getLastLoadedUrl()).openConnection();
        con.setInstanceFollowRedirects(false);
        String location = con.getHeaderField("Location");
        Shadows.shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, location);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(w).getResultCode());

        // Counts toasts before passing the result on, so the await can detect the new expiry
        // toast.
        int toasts = Shadows.shadowOf(sTracksActivityTest.app()).getShownToasts().size();
        Shadows.shadowOf(a).receiveResult(intent, Activity.RESULT_OK, Shadows.shadowOf(w).getResultIntent());
        // the tokens are saved, then the toast tells when they expire
        await(() -> Shadows.shadowOf(sTracksActivityTest.app()).getShownToasts().size() > toasts);
        // The stub's tokens are 40 characters long.
        assertEquals(40, prefs().getString("strava_access_token", "").length());
        assertEquals(40, prefs().getString("strava_refresh_token", "").length());
        assertTrue(prefs().getLong("strava_expires_at", 0) > System.currentTimeMillis() / 1000);
        await(() -> prefs().getString("strava_user", "").equals("Demo Rider"));   // the athlete, for the upload boxes

        // the token expires within 5 minutes, so the next start refreshes it with the saved refresh token
        String token = prefs().getString("strava_access_token", "");
        // A second start reads the near expiry and the saved refresh token; await waits until a
        // different access token is stored.
        a = sTracksActivityTest.start();
        await(() -> !prefs().getString("strava_access_token", "").equals(token));
        assertEquals(40, prefs().getString("strava_access_token", "").length());

        menu(a, 15);                                          // logout clears the tokens and the athlete
        choose(a, "Strava Logout");
        // The default "x" is returned only for a missing key, so these checks require logout to
        // store empty strings rather than remove the keys.
        assertEquals("", prefs().getString("strava_access_token", "x"));
        assertEquals("", prefs().getString("strava_user", "x"));
    }

    @Test
    public void settingsDialogsSaveTheirValues() throws Exception {
        sTracksActivity a = sTracksActivityTest.start();
        // Id 6 opens the settings list.
        menu(a, 6);
        MyDialogFragment d = choose(a, "Map");
        tick(d, "SRTM3 Points", true);
        type(d, "Track Width", "9");
        d.getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().getBoolean("map_srtm3_points", false));
        assertEquals(9, prefs().getInt("map_track_width", 0));

        // No new menu call is needed: the settings list is on top again once the Map dialog
        // closes.
        choose(a, "Style");
        d = Screen.dialog(a);
        tick(d, "Miles / Feet", true);
        d.getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();
        // Miles / Feet is stored as unit system 1.
        assertEquals(1, prefs().getInt("unit_system", 0));
        // the data pages now show imperial units
        assertEquals("mph", unit(a.view[0], "Speed"));

        choose(a, "Server");
        d = Screen.dialog(a);
        type(d, "Web Server", "http://127.0.0.1:9");
        tick(d, "Live Tracking", true);
        d.getPositiveButton().performClick();
        // Read without an idle, so the Server dialog's values are expected to be saved during the
        // click itself.
        assertEquals("http://127.0.0.1:9", prefs().getString("http_url", ""));
        assertTrue(prefs().getBoolean("live_tracking", false));
    }

    static String unit(View page, String label) throws Exception {
        // Returns the unit of the first DataView whose label starts with label, or null if the
        // page has none.
        List<com.cyratia.widgets.DataView> views = new ArrayList<>();
        sTracksActivityTest.collect(page, views);
        for (com.cyratia.widgets.DataView d : views)
            if (sTracksActivityTest.field(d, "label").startsWith(label)) return sTracksActivityTest.field(d, "unit");
        return null;
    }

    @Test
    public void recordingSettingsReachDataService() throws Exception {
        sTracksActivity a = sTracksActivityTest.start();
        // The service is built from the intent the activity sent at start and started with start
        // id 1.
        ServiceController<DataService> service = Robolectric.buildService(DataService.class,
                Shadows.shadowOf(sTracksActivityTest.app()).getNextStartedService()).create().startCommand(0, 1);
        menu(a, 6);
        MyDialogFragment d = choose(a, "Recording");
        type(d, "GPS Accuracy (m)", "20");
        // Ascent limits are entered as one space-separated line.
        type(d, "Ascent Limits (m)", "800 1200 1600");
        type(d, "Auto Lap (0/1/2)", "2");
        type(d, "Lap Distance (km)", "1");
        d.getPositiveButton().performClick();
        assertEquals(20f, prefs().getFloat("accuracy_filter", 0), 0);

        Intent intent;
        // Drains every start intent the activity sent since the service was built and passes only
        // the update_config ones to the service.
        while ((intent = Shadows.shadowOf(sTracksActivityTest.app()).getNextStartedService()) != null)
            if ("update_config".equals(intent.getStringExtra("cmd"))) service.withIntent(intent).startCommand(0, 2);
        assertEquals(20f, (float) get(service.get(), "accuracy_filter"), 0);
        assertArrayEquals(new double[] { 800, 1200, 1600 },
                Arrays.copyOf((double[]) get(service.get(), "total_ascent_limit"), 3), 0);
        assertEquals(2, get(service.get(), "lap_auto_mode"));
        assertEquals(1, get(service.get(), "lap_auto_dist"));
        assertEquals(60, get(service.get(), "lap_auto_time"));   // untouched: the default, not 0
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void extraDataFieldShowsTheUrlsText() throws Exception {
        File root = tmp.newFolder("web");
        // The served text ends in a newline, while the shown value is expected to be "42 W".
        Files.write(new File(root, "extra.txt").toPath(), "42 W\n".getBytes());
        web = new WebServer(0, root);
        sTracksActivity a = sTracksActivityTest.start();

        // long press on the first field of page 1, then "Extra" from the field list
        a.data_field_listener[0][0].view.performLongClick();
        ShadowLooper.idleMainLooper();
        List<View> all = new ArrayList<>();
        views(Screen.dialog(a).getDialog().getWindow().getDecorView(), all);
        // Every ListView in the field dialog is scanned for a row equal to "Extra".
        for (View v : all)
            if (v instanceof ListView) {
                ListView list = (ListView) v;
                for (int i = 0; i < list.getAdapter().getCount(); i++)
                    if (list.getAdapter().getItem(i).equals("Extra")) list.performItemClick(null, i, i);
            }
        MyDialogFragment d = Screen.dialog(a);
        type(d, "URL", "http://127.0.0.1:" + web.getPort() + "/extra.txt");
        type(d, "Interval (s)", "5");
        d.getPositiveButton().performClick();
        // An interval of 5 seconds is stored as 5000.
        assertEquals(5000, prefs().getLong("extra_interval", 0));
        // the page is updated with each fix the service sends
        sTracksActivityTest.service();
        await(() -> {
            sTracksActivityTest.fix(48.0, 11.0, 0);
            try { return "42 W".equals(sTracksActivityTest.value(a.view[0], "Extra")); }
            catch (Exception e) { return false; }
        });
    }
}
