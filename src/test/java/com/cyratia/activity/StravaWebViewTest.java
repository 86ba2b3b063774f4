package com.cyratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyratia.accounts.Strava;
import com.cyratia.stubs.WebServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StravaWebViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Points Strava and StravaWebView at the stand-in, as the app's settings do. */
    public static void use(WebServer server) {
        String base = "http://127.0.0.1:" + server.getPort();
        Strava.www = "127.0.0.1";
        Strava.port = "" + server.getPort();
        Strava.ssl = false;
        Strava.api_url = base + "/api/v3";
        StravaWebView.authorize_url = base + "/oauth/authorize";
        StravaWebView.redirect_uri = base + "/android/strava_auth.cgi";
    }

    /** What the login page does in the WebView: the authorize page redirects, the app takes the code. */
    public static String login_code(WebServer server) throws Exception {
        use(server);
        StravaWebView activity = Robolectric.buildActivity(StravaWebView.class).setup().get();
        ShadowWebView web = shadowOf(activity.webview);
        HttpURLConnection page = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webview, page.getHeaderField("Location")));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        return result.getStringExtra(StravaWebView.EXTRA_ACCESS_CODE);
    }

    @Test public void redirectGivesCodeWhichBecomesTokens() throws Exception {
        WebServer server = new WebServer(0, tmp.getRoot());
        try {
            String code = login_code(server);
            assertTrue(code, code.matches("[0-9a-f]{40}"));
            final String[] tokens = new String[3];
            final CountDownLatch done = new CountDownLatch(1);
            Strava strava = new Strava() {
                @Override public void update(String access, String refresh, long expires, boolean first) {
                    tokens[0] = access;
                    tokens[1] = refresh;
                    tokens[2] = expires + " " + first;
                    done.countDown();
                }
            };
            strava.login(code);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertTrue(tokens[0].matches("[0-9a-f]{40}") && tokens[1].matches("[0-9a-f]{40}"));
            long expires = System.currentTimeMillis() / 1000 + 21600;
            assertTrue(tokens[2], tokens[2].matches("(" + expires + "|" + (expires - 1) + ") true"));
            String[] name = new String[3];
            strava.getCurrentAthlete(name);
            assertEquals("Demo Rider", name[0] + " " + name[1]);
        } finally {
            server.stop();
        }
    }
}
