/*
 * Shows a title and message in a small untitled window and closes itself after a set time, acting
 * like a toast that an intent can start. onCreate builds the two text views and fills them from
 * the title, text and duration extras. It then starts a CountDownTimer whose finish call ends the
 * activity.
 */
package com.cyratia.share.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

// -------------------------------------------------------------------
// Activity for Displaying a Toast
//
// -------------------------------------------------------------------
public class ToastActivity extends FragmentActivity {

	// -------------------------------------------------------------------
	// Attributes
	String title = null;
	String text = null;
	/**
	 * These defaults are replaced in onCreate, where a missing duration extra gives 3000 ms.
	 */
	int duration = 1000;
	
	Context context;
	LinearLayout layout;
	TextView title_view;
	TextView message_view;
	
	// -------------------------------------------------------------------
	// Constructor
	
	public ToastActivity() {
		title = null;
		text = null;
		duration = 1000;
	}

	// -------------------------------------------------------------------
	// Dip to Pix
	//
	int DipToPix(float dp) {
		// Scales by density against the 160 dpi baseline: at 320 dpi, 10 dp gives 10 * 2.0 = 20
		// pixels; the cast drops any fraction.
		int dpi = getResources().getDisplayMetrics().densityDpi;
		float scale = (float)dpi / (float)DisplayMetrics.DENSITY_DEFAULT;
		return (int) (dp * scale);
	}
	
	// -------------------------------------------------------------------
	// On Create

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// The toast window type is applied only on versions before O.
			getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
		}

		// layout
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(25, 25, 25, 25);

		title_view = new TextView(this);
		title_view.setTextSize(18);
		title_view.setTypeface(null, Typeface.BOLD);

		message_view = new TextView(this);
		message_view.setTextSize(18);
	
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);		
		layout.addView(title_view, llp);
		layout.addView(message_view, llp);
		setContentView(layout);
		
		// Intent
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		text = intent.getStringExtra("text");
		duration = intent.getIntExtra("duration", 3000);

		// Title Text View
		if (title == null) {
			// GONE rather than empty text, so a missing title takes no space above the message.
			title_view.setVisibility(View.GONE);
		}
		else {
			title_view.setText(title);
		}
		
		// Message Text View
		message_view.setText(text);

        // Count-Down Timer
		CountDownTimer count_down_timer = new CountDownTimer(duration, 1000) {
			public void onTick(long millisUntilFinished) {}
			public void onFinish() {
				ToastActivity.this.finish();
			}
		}.start();
	}

}
