/*
 * Shows a text file, or the app's filtered logcat output, in a scrolling monospaced view. onCreate
 * reads the file_name and email extras and builds the layout through init_layout. It then calls
 * read_log when the name is "log" and load_file otherwise; the Reload button repeats that choice
 * and scrolls to the end. The Export and Reload buttons exist only when email is true, and Export
 * sends the File that load_file last stored in the file field. Pressing back returns RESULT_OK to
 * the caller before closing.
 */
package com.cyratia.share.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

// -------------------------------------------------------------------
// File Viewer Activity
//
// -------------------------------------------------------------------
public class FileViewerActivity extends FragmentActivity {

	// -------------------------------------------------------------------
	// Attributes
	private String file_name;
	/**
	 * Set by load_file from file_name; send_file reads it when Export is pressed.
	 */
	private File file;
	private boolean email = false;
	private long last_modified = 0;

	private LinearLayout layout;
	private ScrollView sv;
	private TextView tv;
	/**
	 * Built by init_layout; but1 and but2 stay null unless buttons were requested, which is why
	 * onCreate checks them before adding listeners.
	 */
	private Button but1;
	private Button but2;
	
	// -------------------------------------------------------------------
	// Constructor
	
	public FileViewerActivity() {}

	// -------------------------------------------------------------------
	// Toasts
	
	void show_toast(String toast) {
		// A duration of 0 is the value of Toast.LENGTH_SHORT.
		Toast.makeText(this, toast, (int)0).show();
	}
	
	// -------------------------------------------------------------------
	// Get URI of File
	
	Uri getFileUri(String file_name) {
		// Maps a path to a content URI through FileProvider, with the package name as authority; a
		// null path yields null instead of a File.
		if (file_name == null) return null;

		File file = new File(file_name);

		return FileProvider.getUriForFile(this, getPackageName(), file);
	}
	
	// -------------------------------------------------------------------
	// Send File
	
	private void send_file(File file) {
		String[] emails = new String[1];

		emails[0] = "support@mail.example";

		// Builds an email-style share: the file name goes in subject and body, the file itself
		// travels as a content URI in EXTRA_STREAM so the receiving app can read it, and the
		// chooser lets the user pick that app.
		Intent sendIt = new Intent(android.content.Intent.ACTION_SEND);
		sendIt.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
		sendIt.putExtra(android.content.Intent.EXTRA_SUBJECT, file.getName());
		sendIt.putExtra(android.content.Intent.EXTRA_TEXT, file.getName());
		sendIt.setType("message/rfc822");

		sendIt.putExtra(
			android.content.Intent.EXTRA_STREAM,
	        FileProvider.getUriForFile(
	        	this,
	            getPackageName(),
	            file
	        )
		);
		startActivity(Intent.createChooser(sendIt, "Export"));
    }
	
	// -------------------------------------------------------------------
	// Load File
	
	void load_file() {
		FileReader fr = null;
		BufferedReader br = null;
		String line = null;
		// Holds at most 2048 lines; reading stops at that count, so a longer file shows only its
		// first 2048 lines.
		String[] lines = new String[2048];
		int num_lines = 2048;
		int k = 0;
    	
		file = new File(file_name);

		file.lastModified();

		this.setTitle(file.getName());
		
		// A missing file shows a short notice instead of text; the title is already set to the
		// file name.
		if (!file.exists()) {
			tv.setText("non-existing file");
			return;
		}
		
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			while (true) {
				line = br.readLine();
				if (line == null) break;
				// Checked before storing, so k never exceeds 2048 and the modulo index never
				// wraps.
				if (k >= num_lines) break;
				lines[k%num_lines] = line;
				k++;
			}
		}
		catch (IOException e) {
			// A read error keeps the lines read so far, and the code below still shows them.
			show_toast("FileViewer: " + e.toString());
		}
		
		try {
			if (fr != null) fr.close();
			if (br != null) br.close();
		}
		catch (IOException e) {
			show_toast("FileViewer: " + e.toString());
		}
		
		String s = new String();
		int m = k - num_lines;
		if (m < 0) m = 0;
		for (int n=m; n<k; n++) {
			s += lines[n%num_lines];
			s += "\n";
		}
		
		tv.setText(s);
	}

	// -------------------------------------------------------------------
	// Read Log
	
	void read_log() {
		// -d dumps the current log and exits, so the read loop ends; -s sTracks keeps only entries
		// with that tag.
		String cmd = "logcat -d -s sTracks";
		int k = 0;
		
		this.setTitle("LogCat");
		
		// A 512-slot ring buffer: unlike load_file there is no cap, so later lines overwrite older
		// slots and only the last 512 remain.
		String[] lines = new String[512];
		int num_lines = 512;
		
		try {
			Process process = Runtime.getRuntime().exec(cmd);
			BufferedReader reader = new BufferedReader(
			new InputStreamReader(
			process.getInputStream()));
			k = 0;
			String line;
			while (true) {
				line = reader.readLine();
				if (line == null) break;
				lines[k%num_lines] = line;
				k += 1;
			}
			reader.close();
		}
		catch (Exception e) {
			// errors are ignored, the lines read so far are shown
		}
		
		int m = k - num_lines;
		if (m < 0) m = 0;
		String s = new String();
		for (int n=m; n<k; n++) {
			String l = lines[n%num_lines];
			// Drops everything up to the first colon, the logcat header, and trims the rest; lines
			// without a colon are shown whole.
			int colon = l.indexOf(":");
			if (colon != -1) l = l.substring(colon+1).trim();
			s += l;
			s += "\n";
		}
		tv.setText(s);

		// Posted so the scroll runs after the new text has been laid out, landing on the newest
		// entry.
		sv.post(new Runnable() {
			@Override
			public void run() {
				sv.fullScroll(ScrollView.FOCUS_DOWN);
			}
		 });
		
	}
	
	// -------------------------------------------------------------------
	// Init Layout

	private void init_layout(boolean have_buttons) {
		LinearLayout.LayoutParams llp;
		
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		sv = new ScrollView(this);
		
		tv = new TextView(this);
		tv.setSingleLine(false);
		tv.setBackgroundColor(Color.BLACK);
		tv.setTextSize(16);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		tv.setTypeface(Typeface.MONOSPACE);
		tv.setTextColor(Color.WHITE);

		sv.addView(tv);
		// Zero height with weight 1 lets the scroll view take all the height left over after the
		// button row.
		llp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			0);
		llp.weight = 1;
		layout.addView(sv, llp);

		if (have_buttons) {
			LinearLayout bll = new LinearLayout(this);

			// Each button gets zero width and weight 1, so the two share the row equally; the same
			// params object serves both.
			llp = new LinearLayout.LayoutParams(
			0,
			LinearLayout.LayoutParams.FILL_PARENT);
			llp.weight = 1;
			llp.setMargins(0, 12, 12, 0);

			but1 = new Button(this);
			but1.setText("Export");
			but1.setTextSize(18);
			but1.setTypeface(null, Typeface.BOLD);
			but1.setTextColor(Color.WHITE);
			bll.addView(but1, llp);

			but2 = new Button(this);
			but2.setText("Reload");
			but2.setTextSize(18);
			but2.setTypeface(null, Typeface.BOLD);
			but2.setTextColor(Color.WHITE);
			bll.addView(but2, llp);

			layout.addView(bll);
		}
	}

	// -------------------------------------------------------------------
	// On Create
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// retrieve the attributes
		Bundle extras = getIntent().getExtras();
		// The string "log" selects the logcat view instead of a file path.
		file_name = extras.getString("file_name");
		// Also decides whether the Export and Reload buttons are created.
		email = extras.getBoolean("email", false);

		// Layout
		init_layout(email);
		setContentView(this.layout);
		
		// Export Button
		if (but1 != null) but1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send_file(file);
			}
		});
		
		// Refresh Button
		if (but2 != null) but2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (file_name.equals("log"))
					read_log();
				else
					load_file();

				sv.post(new Runnable() {
		            @Override
		            public void run() {
		                sv.fullScroll(ScrollView.FOCUS_DOWN);
		            }
		        });				
			}
		});

		// load the file
		if (file_name.equals("log"))
			read_log();
		else
			load_file();
	}
	
    // -------------------------------------------------------------------
	// On Destroy

    @Override
    protected void onDestroy() {
        // These lifecycle overrides only call through to the superclass.
        super.onDestroy();
    }
	
	// -------------------------------------------------------------------
	// On Restart
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    // -------------------------------------------------------------------
	// On Start
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    // -------------------------------------------------------------------
	// On Resume
    
    @Override
    protected void onResume() {
        super.onResume();
    }

	// -------------------------------------------------------------------
	// On Pause
    
    @Override
    protected void onPause() {
        super.onPause();
    }

	// -------------------------------------------------------------------
	// On Stop
    
    @Override
    protected void onStop() {
        super.onStop();
    }
	
	// -------------------------------------------------------------------
	// Back Pressed
    
    @Override
    public void onBackPressed() {
    	// Tells the calling activity the viewer closed normally, with file_viewer set to ok.
    	Intent ret = new Intent();
    	ret.putExtra("file_viewer", "ok");
    	setResult(RESULT_OK, ret);

    	super.onBackPressed();
    }

	// -------------------------------------------------------------------
	// File Observer
    
    private class MyFileObserver extends FileObserver {
    	public String file_path;
    	
    	public MyFileObserver(String file_path) {
    		// Registers for every event on the path; onEvent filters them.
    		super(file_path, FileObserver.ALL_EVENTS);
    		this.file_path = file_path;
    		show_toast("observer: file = " + file_path);
    	}

		@Override
		public void onEvent(int event, String path) {
			show_toast("event:path = " + path);
			
			// ignore events without a path
			if (path == null) return;

			// Only modify events reload the text; event is a bit mask, so the test holds even when
			// other bits are set.
			if ((event & FileObserver.MODIFY) != 0) {
				load_file();
			}
		}
    }
    
}
