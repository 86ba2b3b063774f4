/*
 * Shows a directory browser built entirely in code: a title bar with the current path, a sorted
 * list of the directory's entries, and a New/Home/Exit button bar. Tapping a folder moves into it.
 * Tapping a file whose extension matches the caller's list returns its path as the activity
 * result; other files open in FileViewerActivity. Long-pressing opens an
 * Open/Share/Delete/Rename/Import menu, gated by developer mode and a "/maps/" path check.
 * current_dir, file_list and list_adapter are shared state, and each navigation or file change
 * ends in refresh_list, which relists current_dir and notifies the adapter.
 */
package com.cyratia.share.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class FileExplorerActivity extends FragmentActivity {

	/**
	 * Intent extra keys. EXTRA_FILE_PATH is used both ways: on input it sets the home directory,
	 * and on a RESULT_OK result it carries the chosen file's absolute path, next to
	 * EXTRA_DIR_PATH.
	 */
	public static final String EXTRA_DIR_PATH            = "dir_path";
	public static final String EXTRA_FILE_PATH           = "file_path";
	public static final String EXTRA_SHOW_HIDDEN_FILES   = "show_hidden_files";
	public static final String EXTRA_FILE_EXTENSIONS     = "file_extensions";
	public static final String EXTRA_XHOST_NAME          = "xhost_name";
	public static final String EXTRA_SD_EXTERNAL_PATH    = "sd_external_path";
	

	/**
	 * Orders folders before files, then by case-insensitive name, so "maps/", "alpha.txt",
	 * "Zeta.txt" sort in that order. Two entries that are neither both files nor both folders in
	 * the mixed sense, such as two folders, fall through to the name comparison.
	 */
	private class FileComparator implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			// Identity shortcut only; equal but distinct File objects still go through the name
			// comparison.
			if (f1 == f2) {
				return 0;
			}
			if (f1.isDirectory() && f2.isFile()) {
				// Show directories above files
				return -1;
			}
			if (f1.isFile() && f2.isDirectory()) {
				// Show files below directories
				return 1;
			}
			// Sort by name, ignoring case
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	}


	/**
	 * Builds each list row as an icon plus one line of text, reusing a recycled row when the
	 * ListView supplies one.
	 */
	private class FileListAdapter extends ArrayAdapter<File> {
		private Context context;
		private List<File> files;

		public FileListAdapter(Context context, List<File> files) {
			super(context, android.R.layout.simple_list_item_1, files);
			this.context = context;
			this.files = files;
		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			File file = files.get(position);
			String name = file.getName();
			
			boolean is_file = file.isFile();
			
			LinearLayout layout;
			ImageView view;
			TextView text;

			// A recycled row was built by the else branch below, so child 0 is always the
			// ImageView and child 1 the TextView.
			if (convertView != null) {
				layout = (LinearLayout)convertView;
				view = (ImageView)layout.getChildAt(0);
				text = (TextView)layout.getChildAt(1);
			}
			else {
				// p is 5 dp, so the icon is a 45 dp square and the text gets 10 dp of left
				// padding.
				final int p = dp * 5;
				layout = new LinearLayout(context);

				view = new ImageView(context);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setPadding(p, p, p, p);

				text = new TextView(context);
				text.setSingleLine(true);
				text.setTextSize(18);
				text.setTextColor(Color.WHITE);
				text.setGravity(Gravity.CENTER_VERTICAL);
				text.setPadding(p*2, 0, 0, 0);

				layout.addView(view, new LinearLayout.LayoutParams(p*9, p*9));
				LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
				par.weight = 1;
				par.gravity = Gravity.CENTER_VERTICAL;
				layout.addView(text, par);
			}
			

			text.setText(name);

			if (is_file) {
				// The base class returns -1, so no icon is set unless a subclass supplies a
				// positive resource id.
				int res = getFileImageRes();
				if (res > 0)
					view.setImageResource(res);

				// With no extension filter every file is white. With a filter, files that would
				// not be returned on tap are greyed out; for example, with [".gpx"], "notes.txt"
				// is grey and "run.gpx" is white.
				if (accepted_ext.length == 0) {
					text.setTextColor(Color.WHITE);
				}
				else	{		
					if (!check_file_extension(file)) {
						text.setTextColor(0xFF777777);
					}
					else {	
						text.setTextColor(Color.WHITE);
					}
				}
			}
			else {
				int res = getFolderImageRes();
				if (res > 0)
					view.setImageResource(res);

				// Folders are always drawn pale yellow, whatever the filter.
				text.setTextColor(0xFFFFFFB0);
			}

			return layout;
		}
	}

	/**
	 * Set from EXTRA_SHOW_HIDDEN_FILES; refresh_list skips entries for which File.isHidden() is
	 * true unless this is set.
	 */
	boolean show_hidden_files = false;

	String xhost = null;
	int xport = 9668;
	/**
	 * Enables the parent of home as the navigation root, the long-press menu on any folder,
	 * deletion anywhere, renaming, and showing the package name in the title.
	 */
	boolean developer_mode = false;
	
	String pkg_name;

	/**
	 * These values must match the positions in the menu array built in context_menu_dialog,
	 * because the dialog's click index is passed straight through as the menu selection.
	 */
	private static final int FILE_MENU_OPEN   = 0;	
	private static final int FILE_MENU_SHARE   = 1;
	private static final int FILE_MENU_DELETE  = 2;
	private static final int FILE_MENU_RENAME  = 3;
	private static final int FILE_MENU_IMPORT  = 4;
	
	ListView list_view;
	TextView title_view;

	String sd_external_path;
	File sd_internal;
	File sd_external;

	/**
	 * Back navigation stops at root_dir. The Home button returns to home_dir, and current_dir is
	 * what refresh_list lists.
	 */
	File root_dir;
	File home_dir;
	File current_dir;
	
	/**
	 * Filename suffixes compared case-sensitively by check_file_extension; an empty array means no
	 * file is accepted for return.
	 */
	String accepted_ext[];
	
	Stack<File> directory_stack;

	ArrayList<File> file_list;
	FileListAdapter list_adapter;

	Handler handler;

	
	public FileExplorerActivity() {
		
	}
	

	/**
	 * Posts to handler so background threads can call it. handler is created in onCreate, so calls
	 * must come after that.
	 */
	public void showToast(final String txt) {

		final Context ctxt = this;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctxt, txt, Toast.LENGTH_SHORT).show();
			}
		});
	}
	

	/**
	 * Pixels per density-independent unit, rounded to an int in onCreate.
	 */
	int dp = 1;

	int dialog_style = MyDialog.STYLE_HOLO_LIGHT;

	int button_bg_clr = 0xFF505050;
	int button_fg_clr = 0xFFFFFFFF;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dialog_style = MyDialog.STYLE_HOLO_LIGHT;
		MyDialog.setStyle(dialog_style);

		// Rounds densityDpi/160 to the nearest integer: 480 dpi gives 3.0+0.5 and truncates to 3,
		// while 240 dpi gives 1.5+0.5 = 2.
		dp = (int)(getResources().getDisplayMetrics().densityDpi / 160f + 0.5f);

		handler = new Handler();

		// -- Determine storage paths ---
		sd_internal = Environment.getExternalStorageDirectory();

		sd_external = null;
		try {
			// Each entry is an app-specific directory on one storage volume. Cutting the path at
			// "/Android" gives the volume root; for example,
			// "/storage/ABCD-1234/Android/data/x/files" gives "/storage/ABCD-1234". A root that
			// differs canonically from primary storage marks a removable volume, and the last such
			// entry wins.
			File[] fs = getExternalFilesDirs(null);
			for (int i=0; i<fs.length; i++) {
				String path = fs[i].getPath();
				int n = path.indexOf("/Android");
				if (n != -1) {
					String root = path.substring(0, n);

					File f = new File(root);
					String p1 = f.getCanonicalPath();
					String p2 = sd_internal.getCanonicalPath();
					if (!p1.equals(p2)) {  // exclude Android emulated external storage
						sd_external = fs[i];
						sd_external_path = sd_external.getPath();
					}
				}
			}
		} catch (Exception e) {
		}



		home_dir = new File("/");
		accepted_ext = new String[0];

		
		// -- Process parameters --
		Intent intent = getIntent();

		// An explicit path from the caller overrides the volume found above.
		if (intent.hasExtra(EXTRA_SD_EXTERNAL_PATH)) {
			sd_external_path = intent.getStringExtra(EXTRA_SD_EXTERNAL_PATH);
			sd_external = new File(sd_external_path);
		}
		
		if (intent.hasExtra(EXTRA_FILE_PATH)) {
			String path = intent.getStringExtra(EXTRA_FILE_PATH);
			home_dir = new File(path);
		}

		pkg_name = getPackageName();
		developer_mode = pkg_name.endsWith("devel");

		// a marker file in the home directory enables developer mode
		File f = new File(home_dir, "jane.doe");
		if (f.exists())
			developer_mode = true;

		// In developer mode the root is one level above home, so Back can leave home once. At the
		// filesystem root, getParentFile is null and root stays home.
		root_dir = home_dir;
		if (developer_mode) {
			if (home_dir.getParentFile() != null)
				root_dir = home_dir.getParentFile();
		}
		
		// Home is pushed first, and each later change_dir pushes the new directory.
		directory_stack = new Stack<File>();
		current_dir = home_dir;
		directory_stack.push(home_dir);
		
		if (intent.hasExtra(EXTRA_SHOW_HIDDEN_FILES)) {
			show_hidden_files = intent.getBooleanExtra(EXTRA_SHOW_HIDDEN_FILES, false);
		}

		// Replaces the empty default array, so a missing extra keeps the filter empty.
		if (intent.hasExtra(EXTRA_FILE_EXTENSIONS)) {
			ArrayList<String>list = intent.getStringArrayListExtra(EXTRA_FILE_EXTENSIONS);
			accepted_ext = list.toArray(new String[list.size()]);
			Log.v("FileExplorer", "extensions n = " + accepted_ext.length);
			if (accepted_ext.length > 0)
				Log.v("FileExplorer", "ext = " + accepted_ext[0]);
		}

		if (intent.hasExtra(EXTRA_XHOST_NAME)) {
			xhost = intent.getStringExtra(EXTRA_XHOST_NAME);
		}


		// -- Layout screen --
		LinearLayout root_layout = new LinearLayout(this);
		root_layout.setOrientation(LinearLayout.VERTICAL);

		title_view = new TextView(this);
		title_view.setTextSize(19);
		title_view.setTextColor(button_fg_clr);
		title_view.setBackgroundColor(button_bg_clr);
		title_view.setPadding(4*dp, 8*dp, 4*dp, 8*dp);
		title_view.setGravity(Gravity.CENTER_VERTICAL);

		list_view = new ListView(this);
		list_view.setId(android.R.id.list);

		LinearLayout button_bar = new LinearLayout(this);

		// Each button overrides touch_action, which MyButton fires on ACTION_UP.
		MyButton new_button = new MyButton(this, "New") { public void touch_action() { create_file_dialog(); } };
		MyButton home_button = new MyButton(this, "Home") { public void touch_action() { change_dir(home_dir); } };
		MyButton exit_button = new MyButton(this, "Exit") { public void touch_action() { finish(); } };

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 47*dp);
		params.weight = 1;
		params.topMargin = 0;
		params.bottomMargin = 0;
		params.leftMargin = 1;
		params.rightMargin = 1;

		button_bar.addView(new_button, params);
		button_bar.addView(home_button, params);
		button_bar.addView(exit_button, params);

		// -1 is MATCH_PARENT width. Zero height with weight 1 lets the list fill the space between
		// the title and the button bar.
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-1, 0);
		params2.weight = 1;
		params2.leftMargin = 1;
		params2.rightMargin = 1;

		root_layout.addView(title_view);
		root_layout.addView(list_view, params2);
		root_layout.addView(button_bar);

		
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
				File file = (File)list_view.getItemAtPosition(position);

				if (file.isDirectory()) {
					change_dir(file);
				}
				else {
					// Directories never reach here. A file matching the filter ends the activity
					// with its paths; any other file, including every file when the filter is
					// empty, opens in the text viewer.
					if (check_file_extension(file)) {
						Intent intent = new Intent();

						intent.putExtra(EXTRA_DIR_PATH, current_dir.getPath());
						intent.putExtra(EXTRA_FILE_PATH, file.getAbsolutePath());

						setResult(RESULT_OK, intent);
						finish();
					}
					else {
						open_text_file(file);
					}
				}
			}
		});


		list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id) {
				File file = (File)list_view.getItemAtPosition(position);
				String path = file.getPath();

				// Outside developer mode, folders only get the menu when their path contains
				// "/maps/"; other folders just show a toast. Files always get the menu.
				if (!developer_mode && file.isDirectory() && path.indexOf("/maps/") == -1) {
					showToast("Folder");
				}
				else {
					context_menu_dialog(file, position);	
				}
				return true;
			}
		});


		// The adapter holds this same list object, so refresh_list can clear and refill it and
		// then call notifyDataSetChanged without building a new adapter.
		file_list = new ArrayList<>();
		list_adapter = new FileListAdapter(this, file_list);
		list_view.setAdapter(list_adapter);

		setContentView(root_layout);
	}
	
	
	/**
	 * Relists on every return to the activity, so changes made in the viewer or in other apps show
	 * up.
	 */
	@Override
	protected void onResume() {
		refresh_list();
		super.onResume();
	}

	
	private boolean check_file_extension(File file) {
		if (file.isDirectory())
			return true;

		String name = file.getName();

		boolean accept = false;
		// Any matching suffix accepts the file. The loop keeps scanning after a match, but the
		// result does not change.
		for (String ext : accepted_ext) {
			if (name.endsWith(ext)) {
				accept = true;
			}
		}

		return accept;
	}
		
	
	protected void refresh_list() {
		
		String path = current_dir.getPath();
		// The title hides the app data prefix: "/data/user/0/" plus the package name plus
		// "/files/maps" becomes "/files/maps" outside developer mode. In developer mode the
		// package name is kept.
		path = path.replace("/data/user/0/", "");
		if (!developer_mode)
			path = path.replace(pkg_name, "");

		title_view.setText(path);

		
		file_list.clear();
		
		// listFiles returns null for an unreadable or missing directory, leaving the list empty
		// after the clear above.
		File[] files = current_dir.listFiles();
		
		if (files != null) {
			for (File file : files) {
				if (!file.isHidden() || show_hidden_files)
					file_list.add(file);
			}

			Collections.sort(file_list, new FileComparator());
		}
		
		list_adapter.notifyDataSetChanged();
	}


	/**
	 * A null argument, such as the parent of "/", is ignored, so Back at the filesystem root does
	 * nothing.
	 */
	void change_dir(File dir) {

		if (dir == null)
			return;

		current_dir = dir;
		directory_stack.push(dir);

		refresh_list();
	}
	
	
	@Override
	public void onBackPressed() {

		// Compares path strings, so root_dir is matched only when current_dir was reached through
		// the same spelling of the path.
		if (current_dir.getPath().equals(root_dir.getPath())) {
			finish();
		}
		else {
			change_dir(current_dir.getParentFile());
		}
	}


	void handle_context_menu_selection(File file, String name, int index, final int pos) {

		if (index == FILE_MENU_OPEN) {
			// Despite its name, ext holds a MIME type chosen from the filename suffix,
			// case-sensitively. Names with no listed suffix go to the "open as text" prompt
			// instead of an external viewer.
			String ext = null;
			if (name.endsWith(".txt")) {
				ext = "text/plain";
			}
			else if (name.endsWith(".html") || name.endsWith(".htm")) {
				ext = "text/html";
			}
			else if (name.endsWith(".pdf")) {
				ext = "application/pdf";
			}
			else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
				ext = "image/jpg";
			}
			else if (name.endsWith(".png")) {
				ext = "image/png";
			}
			else if (name.endsWith(".mp3")) {
				ext = "audio/mpeg";
			}

			if (ext == null) {
				open_as_text_dialog(file);
			}
			else {
				Intent intent = new Intent(Intent.ACTION_VIEW);

				try {
					// The package name is used as the FileProvider authority. getUriForFile throws
					// IllegalArgumentException for files outside the provider's configured paths.
					// ActivityNotFoundException means no app handles the type; both cases end in a
					// toast.
					Uri uri = FileProvider.getUriForFile(this, pkg_name, file);

					intent.setDataAndType(uri, ext);
					// Without this flag the receiving app could not read the content URI.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
				}
				catch (IllegalArgumentException | ActivityNotFoundException e) {
					showToast("Cannot open " + name);
				}
			}
		}			
		else if (index == FILE_MENU_SHARE) {
			Intent share = new Intent(android.content.Intent.ACTION_SEND);

			Uri uri;
			try { uri = FileProvider.getUriForFile(this, pkg_name, file); }
			catch (IllegalArgumentException e) { showToast("Cannot share " + name); return; }

			// The MIME type is always text/plain, whatever kind of file is shared.
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_STREAM, uri);

			startActivity(Intent.createChooser(share, "Share File"));
		}
		else if (index == FILE_MENU_DELETE) {
			// Deletion needs developer mode or a path inside a "/maps/" folder; renaming needs
			// developer mode.
			if (developer_mode || file.getPath().indexOf("/maps/") != -1) {
				delete_file_dialog(file);
			}
			else {
				showToast("Read Only");
			}
		}
		else if (index == FILE_MENU_RENAME) {
			if (developer_mode) {
				rename_file_dialog(file);
			}
			else  {
				showToast("Read Only Access");
			}
		}
		else if (index == FILE_MENU_IMPORT) {
			// Import returns the file exactly as a tap on a matching file would, but skips the
			// extension check.
			Intent intent = new Intent();

			intent.putExtra(EXTRA_DIR_PATH, current_dir.getPath());
			intent.putExtra(EXTRA_FILE_PATH, file.getAbsolutePath());

			setResult(RESULT_OK, intent);
			finish();
		}
	}


	/**
	 * Shows the file name as the title above a list of the five actions, and hands the tapped
	 * index to handle_context_menu_selection before dismissing the dialog.
	 */
	void context_menu_dialog(File fsd, int pos) {

		final File file = fsd;

		String name = fsd.getName();

		final String menu_name = name;
		final int menu_pos = pos;

		final MyDialog dialog = new MyDialog(this, name);

		final String[] items = { "Open","Share","Delete","Rename","Import" };


		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return items.length;
			}

			@Override
			public String getItem(int position) {
				return items[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				TextView view = (TextView)convertView;
				if (view == null) {
					view = new TextView(FileExplorerActivity.this);
					view.setTextSize(20);
					view.setPadding(7*dp, 7*dp, 7*dp, 7*dp);

					// Light dialog styles get dark grey text and other styles get light grey, so
					// the text stays readable against the dialog background.
					if (dialog_style == MyDialog.STYLE_HOLO_LIGHT || dialog_style == MyDialog.STYLE_MATERIAL_LIGHT)
						view.setTextColor(0xFF555555);
					else
						view.setTextColor(0xFFCCCCCC);
				}
				view.setText(items[position]);
				return view;
			}
		};


		dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				handle_context_menu_selection(file, menu_name, which, menu_pos);
				dialog.dismiss();
			}
		});

		dialog.show();
	}


	/**
	 * Removes a run of fifteen spaces and every "bytes" from the status text before showing it.
	 * The show is posted to handler, so this can be called off the UI thread.
	 */
	public void print_status_dialog(String msg) {
		String status = msg.replace("               ", "");
		status = status.replace("bytes", "");

		final MyDialog dialog = new MyDialog(this);
		dialog.setTitle("Printer Status"); 
		dialog.setMessage(status);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{      
			public void onClick(DialogInterface dlg, int sumthin)
			{   
				refresh_list();
			}   
		});     
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{   
			public void onClick(DialogInterface dlg, int sumthin)
			{
				// Cancel runs xprint_cancel and then xprint_status on a worker thread, so both
				// calls stay off the UI thread; the list refresh below does not wait for them.
				new MyThread() {
					@Override
					public void run() {
						xprint_cancel();
						xprint_status();
					}
				}.start();

				refresh_list();
			}
		});

		handler.post(new Runnable() {
			public void run() {
				// Show Dialog
				dialog.show();
			}
		});
	}


	/**
	 * Depth-first: children are deleted before their directory, because File.delete only removes
	 * empty directories. Results of delete are not checked.
	 */
	void deleteRecursive(File f) {
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children)
					deleteRecursive(child);
			}
		}

		f.delete();
	}


	/**
	 * Deletes on a worker thread behind a spinner. refresh_list is posted back to handler because
	 * it touches views.
	 */
	void deleteFolder(File f) {
		final File dir = f;

		final MyProgressDialog dlg = new MyProgressDialog(this);
		dlg.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_SPINNER);
		dlg.setMessage("Deleting Folder");
		dlg.show();

		new MyThread() {
			@Override
			public void run() {
				deleteRecursive(dir);
				sleep(1500);
				dlg.dismiss();

				handler.post(new Runnable() {
					@Override
					public void run() {
						refresh_list();	
					}
				});
			}

		}.start();
	}

	public void delete_file_dialog(File file) {
		final File f = file;

		final MyDialog dialog = new MyDialog(this);
		if (file.isDirectory()) {
			dialog.setTitle("Delete Folder");
		}
		else {
			dialog.setTitle("Delete File");
		}

		dialog.setMessage(file.getName());

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{      
			public void onClick(DialogInterface dlg, int sumthin)
			{   
				// Files are deleted at once on the UI thread; only folders go through the
				// background delete.
				if (f.isDirectory()) {
					deleteFolder(f);
				}
				else {
					f.delete();
					refresh_list();
				}
			}   		
		});     
		
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{   
			public void onClick(DialogInterface dlg, int sumthin)
			{
				refresh_list();
			}
		});


		dialog.show();
	}

	
	public void rename_file_dialog(File file)
	{
		final File f = file;

		final MyDialog dialog = new MyDialog(this);
		dialog.setTitle("Rename File"); 
		dialog.setMessage(file.getName());

		final EditText edit = dialog.newEditText();
		edit.setText("");
		edit.setTextSize(20);
		edit.requestFocus();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(edit);

		LinearLayout.LayoutParams par = (LinearLayout.LayoutParams)edit.getLayoutParams();
		par.bottomMargin = 20;

		dialog.addView(layout);
		
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{      
			public void onClick(DialogInterface dlg, int sumthin)
			{   
				String name = edit.getText().toString();
				// The new name is resolved in current_dir, which is the file's own folder because
				// menu entries come from current_dir's listing. renameTo's result is ignored, so
				// the refresh shows whatever happened.
				File new_file = new File(current_dir, name);
				f.renameTo(new_file);

				refresh_list();
			}   		
		});     
		
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{   
			public void onClick(DialogInterface dlg, int sumthin)
			{
				refresh_list();
			}
		});

		dialog.show();
	}

	/**
	 * Creates or overwrites the file with the text encoded in the platform default charset.
	 * finally closes the stream even when the write throws, and any IOException becomes a toast.
	 */
	void writeStringToFile(File file, String text) {
		try {
			FileOutputStream f = new FileOutputStream(file);
			try {
				byte[] bytes = text.getBytes();
				f.write(bytes, 0, bytes.length);
			}
			finally {
				f.close();
			}
        }
        catch (IOException ex) {
			showToast("Could not write " + file.getName());
        }
	}


	public void create_file_dialog()
	{
		MyDialog dialog = new MyDialog(this);
		dialog.setTitle("New File"); 

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(5*dp, 5*dp, 5*dp, 5*dp);


		TextView tv = dialog.newTextView();
		tv.setText("Name");
		tv.setTextSize(19);
		layout.addView(tv);

		final EditText edit_name = dialog.newEditText();
		edit_name.setText("");
		edit_name.setTextSize(20);
		// Uses the email-address keyboard variant for the file name field.
		edit_name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		layout.addView(edit_name);


		tv = dialog.newTextView();
		tv.setText("Text");
		tv.setTextSize(19);
		layout.addView(tv);

		final EditText edit_text = dialog.newEditText();
		edit_text.setText("");
		edit_text.setTextSize(20);
		layout.addView(edit_text);

		
		dialog.addView(layout);
		
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{      
			public void onClick(DialogInterface dlg, int sumthin)
			{   
				String name = edit_name.getText().toString();
				String text = edit_text.getText().toString();

				// The name is resolved in current_dir; an existing file of that name is
				// overwritten.
				File new_file = new File(current_dir, name);

				writeStringToFile(new_file, text);

				refresh_list();
			}   		
		});     
		
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{   
			public void onClick(DialogInterface dlg, int sumthin)
			{   
				refresh_list();
			}
		});                

		dialog.show();
	}
	

	/**
	 * Passes the path as "file_name" and an "update_interval" of 0 to FileViewerActivity.
	 */
	void open_text_file(File file)  {

		Bundle args = new Bundle();

		args.putString("file_name", file.getPath());
		args.putInt("update_interval", 0);

		Intent i = new Intent(this, FileViewerActivity.class);
		i.putExtras(args);
		startActivity(i);
	}


	public void open_as_text_dialog(File file)
	{
		final File f = file;

		MyDialog dialog = new MyDialog(this);
		dialog.setTitle(file.getName()); 
		dialog.setMessage("Open as text ?");

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{      
			public void onClick(DialogInterface dlg, int sumthin)
			{
				open_text_file(f);
				refresh_list();
			}
		});

		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{   
			public void onClick(DialogInterface dlg, int sumthin)
			{   
				refresh_list();
			}
		});                

		dialog.show();
	}


	/**
	 * Button whose touch listener returns true for every event, so the normal click machinery
	 * never runs. It highlights on ACTION_DOWN, and on ACTION_UP restores the colour and calls
	 * touch_action.
	 */
	class MyButton extends Button {

		MyButton(Context ctxt, String text) {
			super(ctxt);

			super.setBackgroundColor(button_bg_clr);
			super.setTextColor(button_fg_clr);
			super.setText(text);
			super.setTextSize(19);

			super.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {

					Button button = (Button)view;

					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						button.setBackgroundColor(0xFF000066);
					}

					if (event.getAction() == MotionEvent.ACTION_UP) {
						button.setBackgroundColor(button_bg_clr);
						touch_action();
					}

					return true;
				}
			});
		}
		
		public void touch_action() {
			
		}
	}


	/**
	 * Hooks for subclasses; these defaults mean no icons, no custom open handling, and null print
	 * results.
	 */
	protected int getFileImageRes() {
		return -1;
	}


	protected int getFolderImageRes() {
		return -1;
	}
	
	
	protected boolean openFileHandler(File fsd) {
		return false;
	}
	
	
	public String xprint_file(File file) {
		return null;
	}

	public String xprint_cancel() {
		return null;
	}


	public void xprint_status() {

	}
}
