/*
 * Hosts a WebView that opens the URL from the url extra at the zoom from the scale extra, with
 * JavaScript and pinch zoom enabled. MyWebViewClient keeps every link inside this view, toasts
 * load errors and answers HTTP authentication for the home host with the user and password extras.
 * Downloads are handed to another app through ACTION_VIEW. Back steps through the page history
 * before leaving. show_toast and the progress helpers post their UI work to the UI thread, so they
 * can be called from other threads.
 */
package com.cyratia.share.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.compat.HtmlCompat;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.system.MyThread;

// -------------------------------------------------------------------
// Web View Activity
// -------------------------------------------------------------------
public class WebViewActivity1 extends FragmentActivity {

	// -------------------------------------------------------------------
	// Attributes
	
	WebView web_view;
	
	Display display;
	View decor_view;
	/**
	 * Combined system UI flags that hide the navigation and status bars in sticky immersive mode.
	 */
	static int full_screen = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	
	/**
	 * Replaced in onCreate by the url extra, so this default matters only before that.
	 */
	String	home_url = "http://www.google.de";
	/**
	 * Initial zoom in percent; onCreate sets it from the scale extra, with 100 as fallback.
	 */
	int scale = 200;
	
    // Dialogs
    MyProgressDialog progress_dialog;

	// -------------------------------------------------------------------
	// Constructor
	
	public WebViewActivity1() {
	}

	// -------------------------------------------------------------------
	// Toasts
	
	void show_toast(final String toast) {
		// Captures the activity so the posted Runnable can pass it as the toast context.
		final WebViewActivity1 ctxt = this;
	    runOnUiThread(new Runnable() {
	        public void run() {
	            Toast.makeText(ctxt, toast, Toast.LENGTH_SHORT).show();
	        }
	    });		
	}
	
	// -------------------------------------------------------------------
	// Load URL
	
	void load_url(String url) {
		// Resets zoom to 100 percent for each new page and echoes the URL in a toast.
		web_view.setInitialScale(100);
    	web_view.loadUrl(url);
    	
    	show_toast(url);
	}
	
	// -------------------------------------------------------------------
	// Progress Indicator
	
    void progress_start(final String txt) {
    	// Only one dialog exists at a time; a second call while one is up does nothing.
    	if (progress_dialog != null) return;
    	progress_dialog = new MyProgressDialog(this);

		// The dialog object is made on the calling thread, but message, style and show run on the
		// UI thread.
		this.runOnUiThread(new Runnable() {
			public void run() {
				Spanned sp = HtmlCompat.fromHtml("<big>" + txt + "</big>");
				progress_dialog.setMessage(sp);
		        progress_dialog.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_SPINNER);
		        progress_dialog.show();
			}
		});
    }

    void progress_finish() {
    	if (progress_dialog == null) return;
		// The field is cleared inside the posted Runnable, so a progress_start that runs before it
		// sees the old dialog and returns.
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (progress_dialog.isShowing()) {
					progress_dialog.dismiss();
				}
				progress_dialog = null;
			}
		});
    }
	
	// -------------------------------------------------------------------
	// On Create
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		web_view = new WebView(this);
        setContentView(web_view);

        decor_view = getWindow().getDecorView();
        
        // Display
    	WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	display = wm.getDefaultDisplay();
    	
    	// retrieve the URL
    	Intent intent = getIntent();
    	home_url = intent.getStringExtra("url");
    	// Percent value fed to setInitialScale below.
    	scale= intent.getIntExtra("scale", 100);
    	
    	// WebView Client
        web_view.setWebViewClient(new MyWebViewClient(this));
        
        // WebView Chrome Client
        web_view.setWebChromeClient(new MyWebChromeClient(this));
        
        // JavaScript
        web_view.getSettings().setJavaScriptEnabled(true);
        
        // add Zoom
        web_view.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays active while the on-screen zoom buttons are hidden.
        web_view.getSettings().setDisplayZoomControls(false);
        
        // Remove the scrollbars
        web_view.setVerticalScrollBarEnabled(false);
        web_view.setHorizontalScrollBarEnabled(false);

        web_view.setInitialScale(scale);

        // Downloads are not handled here: the URL goes to whichever app answers ACTION_VIEW, and a
        // toast reports when none does.
        web_view.setDownloadListener(new DownloadListener() {
        	 public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {
					show_toast("Cannot open: " + url);
				}
        	 }
		});   
        
        // load the home URL
        web_view.loadUrl(home_url);
	}
    
    // -------------------------------------------------------------------
	// On Resume
    
    @Override
    public void onResume() {
        super.onResume();
    }

	// -------------------------------------------------------------------
	// Back Pressed
    
    @Override
    public void onBackPressed () {
    	// Walks back through the WebView history first; only when there is no earlier page does
    	// back close the activity.
    	if (web_view.canGoBack())
    		web_view.goBack();
    	else
    		super.onBackPressed();
    }

	// -------------------------------------------------------------------
	// My Web View Client
    
    private class MyWebViewClient extends WebViewClient {
    
    	int load_count = 0;
    	
    	// the owning activity
    	WebViewActivity1 activity;
    	
    	// Constructor
    	MyWebViewClient(WebViewActivity1 activity) {
    		this.activity = activity;
    	}
    	
		@Override
	    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// the caller that names the home host gives its account
			String password = activity.getIntent().getStringExtra("password");
			if (is_home_host(host) && password != null) {
				handler.proceed(activity.getIntent().getStringExtra("user"), password);
			}
			else {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
		}

		private boolean is_home_host(String host) {
			if (host == null || home_url == null) return false;
			// Reads home_url at call time and compares hosts ignoring case; a URL without a host
			// never matches.
			String home_host = Uri.parse(home_url).getHost();
			return home_host != null && home_host.equalsIgnoreCase(host);
		}
        
		@Override
        public void onPageStarted(WebView view, String url, Bitmap fav) {
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            MyThread tm = new MyThread() {
	        	public void run() {
		        	activity.runOnUiThread(new Runnable() {
			        	public void run() {
			        	}
		        	});
		        }
    	    };
        	tm.start();    	
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Loads every link in this same view; returning true tells WebView the navigation is
        	// handled here.
        	view.loadUrl(url);
    		return true;
    	}
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	// Each load error is reported as a toast with the WebView's description.
	    	show_toast("Error: " + description);
        }
        
    }

    // -------------------------------------------------------------------
	// My Web Chrome Client
    
    private class MyWebChromeClient extends WebChromeClient {

    	// the owning activity
    	WebViewActivity1 activity;
    	    	
    	// Constructor
    	MyWebChromeClient(WebViewActivity1 activity) {
    		this.activity = activity;
    	}
    	
        @Override
        public void onProgressChanged(WebView view, int progress) {
        }
        
    }
			
}
