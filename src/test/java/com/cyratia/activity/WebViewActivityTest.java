/*
 * Opens the two web view activities under Robolectric and checks the URL the WebView shadow
 * reports as last loaded. One test picks a bookmark from a list given as an extra, and one presses
 * reload before the first load. Another opens a help page from the assets. The last checks the web
 * client's answer to an HTTP login request with and without credentials in the intent.
 */
package com.cyratia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.cyratia.share.activity.WebViewActivity1;
import com.cyratia.stracks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Polls up to 400 times at 50 ms, about 20 s, idling the main looper each round so the posted
     * load runs. Returns null on timeout, which makes the caller's assertEquals fail.
     */
    static String loaded(WebView w) throws InterruptedException {
        for (int i = 0; i < 400 && shadowOf(w).getLastLoadedUrl() == null; i++) {   // loaded by a thread after one second
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return shadowOf(w).getLastLoadedUrl();
    }

    @Test public void opensPageAndBookmarks() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
            .putExtra("url", "http://127.0.0.1/biking/index.html")
            .putExtra("bookmarks", "Club url=http://127.0.0.1/biking/club.html;Race url=http://127.0.0.1/biking/race.html;");
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        WebView w = a.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1/biking/index.html", loaded(w));

        // The button acts on a dispatched ACTION_DOWN at (0,0), not on performClick.
        a.findViewById(R.id.button_bookmarks).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Race", shadowOf(d).getItems()[1].toString());
        shadowOf(d).clickOnItem(1);
        // A bookmark load goes through the main looper at once, so one idle is enough without
        // polling.
        ShadowLooper.idleMainLooper();
        assertEquals("http://127.0.0.1/biking/race.html", shadowOf(w).getLastLoadedUrl());
    }

    @Test public void helpPageFromTheAssets() throws Exception {
        String url = "file:///android_asset/help/index.html";
        WebViewActivity1 a = Robolectric.buildActivity(WebViewActivity1.class,
            new Intent(RuntimeEnvironment.getApplication(), WebViewActivity1.class).putExtra("url", url)).setup().get();
        ShadowLooper.idleMainLooper();
        // WebViewActivity1 puts its WebView as the first child of the content frame.
        android.view.ViewGroup content = a.findViewById(android.R.id.content);
        assertEquals(url, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        // Opening and closing the asset throws if the help page is missing from the assets.
        a.getAssets().open("help/index.html").close();
    }

    @Test public void reloadBeforeThePageLoaded() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
            .putExtra("url", "http://127.0.0.1/biking/index.html");
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        // Reload pressed before the delayed first load must still end with the start URL loaded.
        a.findViewById(R.id.button_reload).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        WebView w = a.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1/biking/index.html", loaded(w));
    }

    @Test public void homeHostLoginTakesTheCallersAccountAndNoneWithout() throws Exception {
        for (String password : new String[] { null, "secret" }) {
            // Port 9 only appears in the URL; the login request below is sent by hand, so nothing
            // connects.
            Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity1.class).putExtra("url", "http://127.0.0.1:9/stats/index.html");
            if (password != null) i.putExtra("user", "demo").putExtra("password", password);
            WebViewActivity1 a = Robolectric.buildActivity(WebViewActivity1.class, i).setup().get();
            WebView w = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
            String[] answer = new String[1];
            // The client's callback is called directly with host and realm; the stub handler
            // records "user:pw" on proceed or "cancel".
            shadowOf(w).getWebViewClient().onReceivedHttpAuthRequest(w, new HttpAuthHandler() {
                @Override public void proceed(String user, String pw) { answer[0] = user + ":" + pw; }
                @Override public void cancel() { answer[0] = "cancel"; }
            }, "127.0.0.1", "stats");
            // Without user and password extras the client cancels; with them it passes them on
            // unchanged.
            assertEquals(password == null ? "cancel" : "demo:secret", answer[0]);
        }
    }
}
