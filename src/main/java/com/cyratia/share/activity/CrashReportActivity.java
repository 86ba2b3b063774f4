/*
 * Shows a crash report passed in through intent extras and offers to email it with up to three
 * attached files. onCreate builds the whole view tree in code. It formats the crash text twice: as
 * plain text for the message body and as coloured HTML for the screen. It then prepares one
 * ACTION_SEND_MULTIPLE intent, kept in send_intent, which both the dialog's Submit and the
 * on-screen Submit button launch, so it is complete before either can be tapped. A dialog opens
 * over the report as the last step of onCreate.
 */
package com.cyratia.share.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.compat.HtmlCompat;
import com.cyratia.share.compat.PackageCompat;
import com.cyratia.share.dialog.MyDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CrashReportActivity extends FragmentActivity {

	ScrollView sv;
	LinearLayout layout;
	MyDialog dialog;
	TextView title;	
	TextView tv;
	Button but1;
	Button but2;
	
	File crash_file;
	/**
	 * Built once in onCreate and reused by both Submit handlers.
	 */
	Intent send_intent;
	/**
	 * Content URIs of the attached files that exist, in crash, log1, log2 order; empty when none
	 * exist.
	 */
	ArrayList<Uri> uri_list;
	
	LinearLayout buttons;

	/**
	 * When non-null, the on-screen Submit button pins send_intent to this component; otherwise the
	 * system chooses the receiving app.
	 */
	ComponentName emailComponentName;
    
	void log(String msg) {
		Log.v("sTracksLog", msg);
	}
	
	/**
	 * Maps the path to a content URI through the FileProvider whose authority is the app's package
	 * name, or returns null for a null path; getUriForFile throws IllegalArgumentException if the
	 * file lies outside the provider's configured paths.
	 */
	Uri getFileUri(String path) {
		if (path == null) {
			return null;
		}
        File f = new File(path);
	    Uri uri = FileProvider.getUriForFile(this, this.getPackageName(), f);
        return uri;		
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        MyDialog.setStyle(MyDialog.STYLE_HOLO_LIGHT);

        log("CrashReportDialog: onCreate");

        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);
        layout.setPadding(10, 10, 10, 10);

        title = new TextView(this);
        title.setTextSize(19);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(0xff777777);
        title.setPadding(10, 10, 10, 10);
        layout.addView(title);
        
        sv = new ScrollView(this);
    	
        tv = new TextView(this);
        tv.setTextSize(16);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(Typeface.MONOSPACE);
        sv.addView(tv);

        layout.addView(sv);
        // addView has already given sv LinearLayout.LayoutParams, so the cast holds; weight 1 lets
        // the scroll view take all the height left after the title and the button row.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)sv.getLayoutParams();
        lp.weight = 1;
        lp.topMargin = 10;
        lp.bottomMargin = 15;
        
        buttons = new LinearLayout(this);

        Button but1 = new Button(this);
        but1.setText("Cancel");
        but1.setTextSize(18);
        but1.setOnClickListener(new View.OnClickListener() {
        	@Override
	        public void onClick(View v) {
	        	CrashReportActivity.this.finish();
	        }        	
        });
        buttons.addView(but1);
        // Both buttons get weight 1, so they split the row's width evenly.
        lp = (LinearLayout.LayoutParams)but1.getLayoutParams();
        lp.weight = 1;

        Button but2 = new Button(this);
        but2.setText("Submit");
        but2.setTextSize(18);
        but2.setOnClickListener(new View.OnClickListener() {
	    	@Override
	        public void onClick(View v) {
   				// Unlike the dialog's Submit, this handler also finishes the activity, whether or
   				// not an app was found to send the report.
   				if(emailComponentName != null)
   					send_intent.setComponent(emailComponentName);
   				try {
   					startActivity(send_intent);
   				} catch (ActivityNotFoundException e) {
   					log("No app found to send the crash report");
   				}
	        	CrashReportActivity.this.finish();
	        }        	
        });
        buttons.addView(but2);
        lp = (LinearLayout.LayoutParams)but2.getLayoutParams();
        lp.weight = 1;
        
        layout.addView(buttons);

        setContentView(layout);

        String pkg = getPackageName();
        // Codes of 1000 and up show three decimals and smaller ones show two, e.g. 1234 gives
        // "1.234" and 95 gives "0.95".
        int version = PackageCompat.getVersionCode(this);
        String versionS;
        if(version >= 1000)
        	versionS = String.format(Locale.US, "%.3f", 0.001f * version);
        else
        	versionS = String.format(Locale.US, "%.2f", 0.01f * version);
        
        Intent intent = getIntent();
        String appName = intent.getStringExtra("CrashAppName");
		String crashText = intent.getStringExtra("CrashText");
		
		String my_title = appName + "-" + versionS + "\n" + pkg;
		String text_message = my_title + "\n\n";
		// Each line is trimmed and followed by a blank line in both the plain-text body and the
		// HTML.
		String[] lines = crashText.split("\n");
		String html = "";
		for(int i=0; i<lines.length; i++) {
			String line = lines[i].trim();
			text_message += line+"\n\n";
			// Encoding before the font tags are added keeps characters such as < in a stack trace
			// from being read as markup.
			line = TextUtils.htmlEncode(line);
			// Exception is tested first, so a line that also contains com.cyratia is shown in
			// red.
			if(line.indexOf("Exception") != -1)
				line = "<font color='red'>" + line + "</font>";
			else if(line.indexOf("com.cyratia") != -1)
				line = "<font color='yellow'>" + line + "</font>";
			html += line + "<br><br>";
		}
        title.setText(my_title);
        tv.setText(HtmlCompat.fromHtml(html));
        
		String crash_path = intent.getStringExtra("CrashPath");
		String log1_path = intent.getStringExtra("Log1Path");
		String log2_path = intent.getStringExtra("Log2Path");

		log("crash_path: " + crash_path);
		log("log1_path: " + log1_path);
		log("log2_path: " + log2_path);
		
		Uri crash_uri = null;
		Uri log1_uri = null;
		Uri log2_uri = null;
		
		File f;
		// Only files that exist get a URI, so missing logs are left out of the attachments.
		f = new File(crash_path);
		if(f.exists()) {
			crash_uri = getFileUri(crash_path);
		}
		f = new File(log1_path);
		if(f.exists()) {
			log1_uri = getFileUri(log1_path);
		}
		f = new File(log2_path);
		if(f.exists()) {
			log2_uri = getFileUri(log2_path);
		}
		
		uri_list = new ArrayList<>();
		if(crash_uri != null) uri_list.add(crash_uri);
		if(log1_uri != null) uri_list.add(log1_uri);
		if(log2_uri != null) uri_list.add(log2_uri);
		
		String subject = "Crash Report  " + appName + " " + versionS;
		String emailS = "crashreports@mail.example";
		
        send_intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        send_intent.setType("text/plain");
        send_intent.putExtra(Intent.EXTRA_TEXT, text_message);
        send_intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        send_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri_list);

        String[] to = { emailS }; 
		send_intent.putExtra(Intent.EXTRA_EMAIL, to);
		// The grant flags let the receiving app open the attached content URIs.
		send_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PackageManager manager = getPackageManager();
        List<ResolveInfo> apps = manager.queryIntentActivities(send_intent, 0);
        int nr_apps = apps.size();
  
        String emailMessage = "Please submit a crash report to " + emailS + ".";

		dialog = new MyDialog(this, "sTracks: Internal Error");

		dialog.setMessage(emailMessage);

		// Launches the prepared intent but leaves the report screen open.
		dialog.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					startActivity(send_intent);
				} catch (ActivityNotFoundException e) {
					log("No app found to send the crash report");
				}
			}
		});
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Makes the row holding the Cancel and Submit buttons visible, so the report can
				// still be sent or closed from the screen itself.
				buttons.setVisibility(View.VISIBLE);;
			}
		});
		dialog.show();
	}
}
