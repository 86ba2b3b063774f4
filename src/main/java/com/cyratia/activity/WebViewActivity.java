/*
 * A full-screen in-app browser started with a "url" extra and an optional "bookmarks" extra.
 * onCreate hides the system bars, computes window_width, parses bookmarks into parallel name and
 * URL arrays, wires six toolbar images through one touch listener and configures the WebView, then
 * loads the home URL from a background thread after a one-second delay. Home, reload, menu and
 * bookmark loads go through load_url, which picks an initial zoom and posts the load to the UI
 * thread. MyWebViewClient keeps every link inside this WebView and reapplies the full-screen flags
 * after each page.
 */
package com.cyratia.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.cyratia.stracks.R;

import com.cyratia.share.dialog.MyDialogBuilder;

public class WebViewActivity extends Activity {

	WebView webview;
	ScrollView scrollview;
	ProgressBar progress_bar;

	/**
	 * Hides navigation and status bars; the sticky immersive flag lets a swipe show them briefly
	 * before they hide again.
	 */
	static int full_screen = 
		View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		| View.SYSTEM_UI_FLAG_FULLSCREEN
		| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	Display display;
	View decor_view;
	Handler handler;
	/**
	 * Overwritten in onCreate by the "url" extra.
	 */
	String home_url = "http://www.google.de";
	/**
	 * Percent passed to setInitialScale; load_url recomputes it before every load.
	 */
	int initial_scale = 100;
	
	/**
	 * Sized to the raw entry count, but only the first num_bookmarks slots are filled.
	 */
	String[] bookmark_name;
	String[] bookmark_url;
	int num_bookmarks;
	int current_bookmark;

	ImageView but[] = new ImageView[6];
	/**
	 * Display width minus a 45 dp margin, in pixels; it feeds the zoom in load_url.
	 */
	int window_width;
	int dialog_style = MyDialogBuilder.STYLE_HOLO_LIGHT;

	void show_toast(String text) {
		final String toast = text;
		final Activity act = this;
		
		handler.post(new Runnable(){
			@Override
			public void run() {				
				Toast.makeText(act, toast, Toast.LENGTH_SHORT).show();
			}});
	}

	/**
	 * Touches views only through post and show_toast only through handler, so it may be called
	 * from the background load thread.
	 */
	void load_url(String url) {
		final String u = url;
		
		if (scrollview != null)	{
			scrollview.post(new Runnable() {
			    @Override
			    public void run() {
			    	scrollview.fullScroll(ScrollView.FOCUS_UP);
			}});
		}
		initial_scale = 100;
		if (url.indexOf("biking") != -1) {
			// Scales so window_width maps to 569 page pixels, e.g. width 945 gives 945*100/569 =
			// 166.08, plus 0.5, truncated to 166.
			initial_scale = (int)(window_width*100/569.f + 0.5);
		}
		
		webview.post(new Runnable() {
			@Override
		    public void run() {
		    	webview.setInitialScale(initial_scale);
				webview.loadUrl(u);
		}});
		show_toast(url);
	}

	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		MyDialogBuilder.setStyle(dialog_style);
		
		decor_view = getWindow().getDecorView();
        decor_view.setSystemUiVisibility( full_screen );
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		
		// 45 dp in pixels, e.g. 135 at density 3, so a 1080-pixel display gives window_width 945.
		int sc = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
	       
		Point size_point = new Point();
		display.getSize(size_point);
		window_width = size_point.x - sc;
		
		Intent intent = getIntent();

		home_url = intent.getStringExtra("url");
		
		String str_bm = "";
		if (intent.hasExtra("bookmarks")) {
			str_bm = intent.getStringExtra("bookmarks");
		}

		String[] bm = str_bm.split(";");
		bookmark_name = new String[bm.length];
		bookmark_url = new String[bm.length];
		num_bookmarks = 0;
		for (int i=0; i<bm.length; ++i) {
			String s = bm[i];
			int p = s.indexOf("url=");
			if (p != -1) {
				bookmark_name[num_bookmarks] = s.substring(0, p).trim();
				bookmark_url[num_bookmarks] = s.substring(p + 4).trim();
				num_bookmarks++;
			}
		}

		current_bookmark = 0;
		// Must exist before the touch listener and load thread post to it.
		handler = new Handler();

		but[0] = (ImageView)findViewById(R.id.button_home);
		but[1] = (ImageView)findViewById(R.id.button_bookmarks);
		but[2] = (ImageView)findViewById(R.id.button_back);
		but[3] = (ImageView)findViewById(R.id.button_reload);
		but[4] = (ImageView)findViewById(R.id.button_zoom_in);
		but[5] = (ImageView)findViewById(R.id.button_zoom_out);
		
		// Acts only on ACTION_DOWN, but returns true for every event so the images consume the
		// whole gesture.
		View.OnTouchListener button_touch = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				final ImageView button = (ImageView)view;
				int color = Color.rgb(32, 32, 128);
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					button.setBackgroundColor(color);
					
					// Restores the white background 750 ms after the press, posting back through
					// handler because views must change on the UI thread.
					Thread t = new Thread() {
					    public void run() {
					    	try { sleep(750); } catch(Exception e) {}
					    	handler.post(new Runnable() {
					    		@Override
					    		public void run() {
					    			button.setBackgroundColor(Color.WHITE);
					    	}});
					}};
					t.start();
					
					switch (button.getId()) {
					case R.id.button_home: 
						load_url(home_url); 
						break;
					case R.id.button_reload:
						if (webview.getUrl() != null) load_url(webview.getUrl());
						break;
					case R.id.button_back: 
						// With no page history left, back closes the activity.
						if (webview.canGoBack()) webview.goBack(); else finish(); 
						break;
					case R.id.button_bookmarks: 
						bookmark_dialog(); 
						break;
					case R.id.button_zoom_in:
						webview.zoomIn();
						break;
					case R.id.button_zoom_out:
						webview.zoomOut();
						break;
					}
				}
				
				return true;
			}
		};
		for (int i=0; i<6; ++i)	{
			but[i].setOnTouchListener(button_touch);
		}

		progress_bar = (ProgressBar)findViewById(R.id.progress_web);
		progress_bar.setVisibility(View.INVISIBLE);

		scrollview = null;
		webview = (WebView)findViewById(R.id.webview);
		
		webview.setWebViewClient(new MyWebViewClient(this));

		webview.getSettings().setJavaScriptEnabled(true);
		WebSettings settings = webview.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		// Downloads go to whatever app handles ACTION_VIEW for the URL; without one only a toast
		// appears.
		webview.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) { 
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setData(Uri.parse(url));
		        try {
		        	startActivity(i);
		        } catch (ActivityNotFoundException e) {
		        	show_toast("Cannot open: " + url);
		        }
		    }
		});

		// Disable scrolling
		if (scrollview != null)	{
			webview.setOnTouchListener(new View.OnTouchListener() {
			    public boolean onTouch(View v, MotionEvent event) {
					boolean eaten = false;
			        int action = event.getAction();
					if (action == MotionEvent.ACTION_MOVE) {
						eaten = true;
					}
					return eaten;
			}});
		}
		
		// Runs off the UI thread, which load_url permits; webview is already assigned above when
		// this starts.
		Thread load = new Thread() {
		    public void run() {
		    	try { sleep(1000); } catch(Exception e) {}
		    	load_url(home_url);
		}};
		load.start();
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.web_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem menu_item) {
		switch (menu_item.getItemId()) {
		case R.id.menu_exit: 
			finish(); 
			break;
		case R.id.menu_reload: {
			// Deletes the WebView database files and clears history and cache before reloading the
			// current page.
			getApplicationContext().deleteDatabase("webview.db");
			getApplicationContext().deleteDatabase("webviewCache.db");
			webview.clearHistory();
			webview.clearCache(true);
			if (webview.getUrl() != null) load_url(webview.getUrl()); 
			break;
		}
		case R.id.menu_google: 
			load_url("http://www.google.de"); 
			break;
		case R.id.menu_bookmarks: 
			bookmark_dialog(); 
			break;
		}
		return true;
	}

	/**
	 * Dialog item positions match bookmark_url indices because items is copied from bookmark_name
	 * in the same order.
	 */
	public void bookmark_dialog() {
    	int count = num_bookmarks;
    	final String[] items = new String[count];
    	String name = "";

    	for (int i=0; i<count; ++i)	{
    		name = bookmark_name[i];
    		items[i] = name; 
    	}
		MyDialogBuilder builder = new MyDialogBuilder(this, "Bookmarks");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   String url = bookmark_url[which];
		        	   String name = items[which].toString();
		        	   load_url(url);
		        }});
		// Cancelling reapplies the full-screen flags, as onPageFinished does after each load.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	               public void onCancel(DialogInterface dialog) {
	            	   runOnUiThread(new Runnable() {
	            		   public void run() {
	            			   decor_view.setSystemUiVisibility( full_screen );
	            		   }
	            	   });
	               }
	           });
		builder.show();
	}


	private class MyWebViewClient extends WebViewClient {
		int load_count = 0;
		WebViewActivity activity;
		MyWebViewClient(WebViewActivity a) { activity = a; }
		
		@Override public void onPageStarted(WebView view, String urlNewPage, Bitmap favicon) {
		}
		@Override
		public void onPageFinished(WebView view, String urlNewPage) {
			runOnUiThread(new Runnable() {
         		   public void run() { 
         			   decor_view.setSystemUiVisibility( full_screen ); 
         	}});
		}

		/**
		 * Loads every link in this WebView and returns true so no outside browser opens.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        view.loadUrl(url);
	        return true;
	    }
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			show_toast("Error: " + description);
		}
    }

	private class MyWebChromeClient extends WebChromeClient {
		WebViewActivity activity;
		MyWebChromeClient(WebViewActivity a) { activity = a; }
		
		@Override
		public void onProgressChanged(WebView view, final int progress) {
			// Scales 0–100 progress to the activity's 0–10000 progress range, e.g. 50 becomes
			// 5000.
			activity.setProgress(progress * 100);
		}
    }
};
