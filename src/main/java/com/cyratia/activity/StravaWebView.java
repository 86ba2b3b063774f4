/*
 * Runs the Strava authorization page in a full-window WebView and hands the returned authorization
 * code back to the calling activity. onCreate clears cookies and loads an authorize URL that
 * carries a random per-instance state value. MyWebViewClient inspects each navigation: one aimed
 * at redirect_uri that carries a code and the same state puts the code into the result under
 * EXTRA_ACCESS_CODE and finishes with RESULT_OK. A redirect with a different state is blocked, and
 * the page stays open.
 */
package com.cyratia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.net.Uri;

import java.security.SecureRandom;

public class StravaWebView extends Activity {
	WebView webview;
	Handler handler;
	public static final String EXTRA_ACCESS_CODE = "extra_access_code";
	public static final String EXTRA_REFRESH_CODE = "extra_refresh_code";
	public static final String EXTRA_EXPIRES_AT = "extra_expires_at";

	// The authorize page and the redirect that brings the code back (settings may point them
	// elsewhere).
	public static String authorize_url = "https://www.strava.com/oauth/authorize";
	public static String redirect_uri = "http://auth.example/android/strava_auth.cgi";

	/**
	 * 32 hex characters, fixed for the lifetime of this activity instance and checked against the
	 * redirect.
	 */
	final String state = newState();

	/**
	 * Built when the instance is constructed, so later changes to the static URLs do not reach it,
	 * while the redirect check reads redirect_uri at navigation time.
	 */
	final String url = 
		authorize_url + "?" +
		"client_id=YOUR_CLIENT_ID&" + 
		"response_type=code&" +
		"redirect_uri=" + redirect_uri + "&" + 
		"scope=activity:write,activity:read&" +
		"state=" + state + "&" + 
		"approval_prompt=auto";

	/**
	 * Each of the 16 random bytes becomes two hex digits; a negative byte is formatted unsigned,
	 * so 0x0a gives "0a" and -1 gives "ff".
	 */
	private static String newState() {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/**
	 * Posts through handler so it may be called from any thread; handler exists only after
	 * onCreate.
	 */
	void show_toast(String text) {
		final String toast = text;
		final Activity act = this;
		
		handler.post(new Runnable(){
			@Override
			public void run() {				
				Toast.makeText(act, toast, Toast.LENGTH_SHORT).show();
			}});
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_NoTitleBar);
		handler = new Handler();
		
		webview = new WebView(this);
		setContentView(webview);
		webview.setWebViewClient(new MyWebViewClient(this));

		WebSettings settings = webview.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		
		// Clear cookies
		CookieManager cookieManager = CookieManager.getInstance();
		// Starts each run without cookies from an earlier sign-in.
		cookieManager.removeAllCookie();

		webview.loadUrl(url);
	}
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private class MyWebViewClient extends WebViewClient {
		Activity activity;
		MyWebViewClient(Activity act) { activity = act; }

		@Override
		public void onPageStarted(WebView view, String urlNewPage, Bitmap favicon) {
		}
		@Override
		public void onPageFinished(WebView view, String urlNewPage) {
		}
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(redirect_uri)) {
				// Example: redirect_uri + "?state=ab12&code=xyz" with a matching state yields code
				// "xyz".
				int pos = url.indexOf("code=");
				String returnedState = Uri.parse(url).getQueryParameter("state");
				if (pos > 0 && state.equals(returnedState)) {
					String code = Uri.parse(url).getQueryParameter("code");
					Intent resultIntent = new Intent();
					resultIntent.putExtra(EXTRA_ACCESS_CODE, code);
					activity.setResult(Activity.RESULT_OK, resultIntent);
					activity.finish();
				}
		    	// Returning true keeps the WebView from loading the redirect target itself,
		    	// whether or not the code was accepted.
		    	return true;
		    }
		    return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			show_toast("Error: " + description);
		}
    }
}
