/*
 * Builds and runs a Bluetooth LE sensor picker dialog. show() checks the adapter, assembles the
 * views and wires a ScanCallback and button listeners, and the dialog then drives scans through
 * start_scan and stop_scan. Each named device found adds a tappable row; tapping a row stops the
 * scan, clears the current connection fields and hands the chosen name and address to
 * connectHandler. Connection progress comes back in through the public setters followed by
 * update(), which redraws the connection block from connect_name, connect_addr, connect_state and
 * battery_level. One Handler carries both the automatic scan stop and the message timeouts, so
 * every removeCallbacksAndMessages(null) cancels both.
 */
package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.system.MyThread;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothDialog {

	/**
	 * Service UUID strings that start_scan parses with UUID.fromString, one per sensor type code.
	 */
	static String HEART_RATE_SERVICE      = AllGattServices.HEART_RATE;
    static String CYCLING_POWER_SERVICE   = AllGattServices.CYCLING_POWER;
    static String CYCLING_SPEED_AND_CADENCE = AllGattServices.CYCLING_SPEED_AND_CADENCE;
    static String ENVIRONMENTAL_SENSING   = AllGattServices.ENVIRONMENTAL_SENSING;
    static String FITNESS_MACHINE         = AllGattServices.FITNESS_MACHINE;

	// --- config ---

	int titleIconRes = 0;
	/**
	 * Padding for the title icon, applied only when titleIconRes is nonzero.
	 */
	int titleIconPadding = 0;
	/**
	 * Layout resource inflated into the right side of the title as the busy indicator when
	 * nonzero.
	 */
	int titleProgressRes = 0;

	/**
	 * Text colours indexed by connect_state: 0 not connected, 1 connected without data, 2
	 * connected; callers index it directly with the state.
	 */
	static int[]  TEXT_COLOR = { 0xFFBBBBBB, 0xFF666666, 0xFF008015 };

	/**
	 * Current connection shown in the upper block; an empty connect_addr hides that block and
	 * makes update() label the negative button Done.
	 */
	String connect_name = "";
	String connect_addr = "";
	/**
	 * One-shot message that update() shows and then clears, so it appears on the next update only.
	 */
	String message_text = "";
	int    message_color = Color.BLACK;
	String battery_level = "";

	String title = "";

	/**
	 * Seeded into the checkboxes by show, then read back from them on each row click, Done or
	 * cancel and reported through flagHandler.
	 */
	boolean auto_connect = false;
	boolean show_auto_connect = false;

	boolean apply_filter = false;
	boolean show_filter = false;

	/**
	 * When set, the dialog starts scanning as soon as it is shown, but only if no sensor name is
	 * set.
	 */
	boolean initial_scan = false;

	/**
	 * Connection state as read by update_info and setBatteryLine; update and show skip the name
	 * and address colour when it is -1.
	 */
	int connect_state = 0;

	// --- language stuff ---

	String string_scanning_for_sensors    = "Scanning for sensors  ...";
	/**
	 * XXX is a placeholder that the shown code strips with replace("XXX ", ""), so "No XXX devices
	 * detected." is displayed as "No devices detected."
	 */
	String string_no_devices_detected     = "No XXX devices detected.";
	String string_no_other_devices_detected = "No other XXX devices detected.";
	String string_cancel           		= "Cancel";
	String string_devices           		= "BT Devices";
	String string_heartrate        		= "Heartrate";
	String string_power           		= "Power";
	String string_cadence           	    = "Cadence";
	String string_temperature           	= "Temperature";
	String string_connect          		= "Connect";
	String string_disconnect	     		= "Disconnect";
	String string_not_connected    		= "Not Connected";
	String string_no_data           		= "No XXX Data";
	String string_done          		    = "Done";

	// ------------------------------------------------------------------------

	public void setLanguage(String s) {

		// Only the exact value Deutsch swaps the strings; any other value keeps English. The title
		// and button labels are read in show, so this must run before show to affect them, and the
		// Done label is not part of this set.
		if (s.equals("Deutsch")) {
			string_scanning_for_sensors         = "Suche nach Sensoren  ...";
			string_no_devices_detected          = "Keine XXX Sensoren gefunden.";
			string_no_other_devices_detected    = "Keine weiteren XXX Sensoren gefunden.";
			string_cancel               		= "Abbrechen";
			string_devices              		= "BT Sensoren";
			string_heartrate            		= "Herzfrequenz";
			string_power                		= "Leistung";
			string_cadence                      = "Trittfrequenz";
			string_temperature                  = "Temperatur";
			string_connect              		= "Verbinden";
			string_disconnect		     		= "Trennen";
			string_not_connected	    		= "Nicht verbunden.";
			string_no_data              		= "Keine XXX Daten.";
		}
	}

	// ------------------------------------------------------------------------

	Handler handler;
    /**
     * Created in show(); stop_scan and the button listeners use btLeScanner and btScanCallback, so
     * they only work after show has passed both adapter checks.
     */
    BluetoothManager btManager;
	BluetoothAdapter btAdapter;
	BluetoothLeScanner btLeScanner;
    ScanCallback btScanCallback;
    /**
     * btDeviceList holds devices found in the current scan for duplicate detection and is cleared
     * by start_scan; btViewList collects each row's RSSI view, tagged with the device name, for
     * in-place RSSI updates.
     */
    ArrayList<BluetoothDevice> btDeviceList;
    ArrayList<TextView> btViewList;
    /**
     * Sensor type code: all, hrt, pwr, cad, tmp or fit; it selects the scan filters and the title
     * and is passed to every hook.
     */
    String type;

	FragmentActivity    activity;

	MyDialog            dialog;
	View                title_progress_view;
	TextView            tv_msg;
	TextView            tv_name;
	TextView            tv_addr;
	TextView            tv_info;
	LinearLayout        connect_layout;
	LinearLayout        main_layout;
	LinearLayout        list_layout;
	CheckBox            cb_filter;
	CheckBox            cb_auto;
	ScrollView          scroll_view;

	// ------------------------------------------------------------------------

	public BluetoothDialog(FragmentActivity act) {
		this.activity = act;
		this.type = "all";
		// Handler() binds to the Looper of the constructing thread, normally the UI thread;
		// runnables posted from the scan thread in start_scan run there as well.
		handler = new Handler();
		btDeviceList = new ArrayList<BluetoothDevice>();
		btViewList = new ArrayList<TextView>();
	}

	// ------------------------------------------------------------------------

	String getDeviceName(BluetoothDevice device) {
		// Falls back to a fixed label when the device reports no name; scan rows themselves skip
		// unnamed devices before this is reached.
		String deviceName = device.getName();
		if (deviceName == null) deviceName = "Unknown Device";
		return deviceName;
	}

	/**
	 * These setters only store values; show() reads them when building the dialog, and after that
	 * update() is needed to redraw the connection block.
	 */
	public void setType(String s) { type = s; };
	public void setShowFilter(boolean b)	{ show_filter = b; }
	public void setShowAutoConnect(boolean b) { show_auto_connect = b; }
	public void setInitialScan(boolean b)	{ initial_scan = b; }

	public void setAutoConnect(boolean b)	{ auto_connect = b; }
	public void setFilter(boolean b)		{ apply_filter = b; }

	public void setMessage(String s, int c)	{ message_text = s; message_color = c; }
	public void setConnectName(String s) 	{ connect_name = s; }
	public void setConnectAddress(String s) { connect_addr = s; }
	public void setConnectState(int i)		{ connect_state = i; }
	public void setBatteryLevel(String s) 	{ battery_level = s; }

	public void setTitleIcon(int n)  		{ titleIconRes = n; }
	public void setTitleIconPadding(int n)  { titleIconPadding = n; }
	public void setTitleProgress(int n)	    { titleProgressRes = n; }

	public String getType()     		{ return type; }
	public boolean getAutoConnect()  	{ return auto_connect; }
	public int getConnectState()		{ return connect_state; }

	// ------------------------------------------------------------------------

	int DipToPixels(float dipValue) {
		// Converts dp to pixels by scaling with densityDpi/160 and rounding half up; 320 dp on a
		// 480 dpi screen gives 320 * 3 + 0.5 = 960.5, truncated to 960.
		int res = (int) ((dipValue * (activity.getResources().getDisplayMetrics().densityDpi / 160f)) + 0.5);
		return res;
	}

	// ------------------------------------------------------------------------

	void show_progress(boolean b) {
		if (b)
			title_progress_view.setVisibility(View.VISIBLE);
		else
			title_progress_view.setVisibility(View.GONE);
	}


	/**
	 * Shows msg in the left message area; a positive timeout in milliseconds adds an ellipsis,
	 * shows progress and schedules a red Timeout text. A later update(), stop_scan, Done or cancel
	 * clears the handler and so cancels that timeout; zero or less just shows the text.
	 */
	public void show_message(String msg, int color, int timeout) {
		tv_msg.setTextColor(color);
		if (timeout > 0)
			tv_msg.setText(msg + "  ..." );
		else
			tv_msg.setText(msg);
		tv_msg.setVisibility(View.VISIBLE);

		// --- timeout ---

		if (timeout>0) {
			show_progress(true);
			// Example: show_message("Connecting", ..., 15000) shows "Connecting  ..." and, unless
			// cancelled, changes to a red "Connecting  Timeout" after 15 seconds.
			handler.postDelayed(new Runnable() {
				public void run() {
					show_progress(false);
					tv_msg.setTextColor(Color.RED);
					tv_msg.setText(msg + "  Timeout");
				}
			}, timeout);
		}
	}

	// ------------------------------------------------------------------------

	void update_info() {
		// The state colour is set first and then overridden to red for state 1; state 2 hands text
		// and colour to setBatteryLine, which may hide the line.
		tv_info.setTextColor(TEXT_COLOR[connect_state]);
		tv_info.setVisibility(View.VISIBLE);
		if (connect_state == 0) {
			tv_info.setText(string_not_connected);
		}
		else if (connect_state == 1) {
			tv_info.setTextColor(Color.RED);
			tv_info.setText(string_no_data.replace("XXX ", ""));
		}
		else if (connect_state == 2) {
			setBatteryLine(tv_info);
		}
	}

	// ------------------------------------------------------------------------
	
	void stop_scan() {
		Button btnScan = dialog.getPositiveButton();
		btnScan.setText("Scan");
		btnScan.setTextColor(Color.BLACK);

		// Removes every pending runnable on the shared handler, both the automatic 10-second stop
		// and any message timeout, so a manual stop is not followed by a second stop later.
		handler.removeCallbacksAndMessages(null);

		btLeScanner.stopScan(btScanCallback);
		show_progress(false);

		// --- scan finished but no device found ---

		if (btDeviceList.size() == 0) {
			String string_not_found = string_no_devices_detected;
			// With a connected sensor (state 2) the "other devices" wording is chosen; either way
			// the placeholder is removed before display.
			if (connect_state == 2) string_not_found = string_no_other_devices_detected;
			show_message(string_not_found.replace("XXX ", ""), Color.RED, 0);
		}
	}
	
	// =============================================================================
	
	void start_scan() {
		
		// --- start of scan ---

		message_text = "";
		// Clearing message_text first keeps a later update() from replacing the scanning message
		// with an older queued message.
		show_message(string_scanning_for_sensors, 0xFF555555, 0);
		show_progress(true);

		// The device list and rows are cleared so each scan starts empty and previously seen
		// devices are listed again.
		btDeviceList.clear();
		list_layout.removeAllViews();  // delete all devices

		List<ScanFilter> filters = new ArrayList<ScanFilter>();
		// One builder is reused; each build() captures the service UUID set just before it, so
		// type all yields five filters, one per service, a single type yields one and an unknown
		// type yields none.
		ScanFilter.Builder builder = new ScanFilter.Builder();
		
		if (type.equals("hrt") || type.equals("all")) {
			builder.setServiceUuid(new ParcelUuid(UUID.fromString(HEART_RATE_SERVICE)));
			filters.add(builder.build());
		}
		if (type.equals("pwr") || type.equals("all")) {
			builder.setServiceUuid(new ParcelUuid(UUID.fromString(CYCLING_POWER_SERVICE)));
			filters.add(builder.build());
		}
		if (type.equals("cad") || type.equals("all")) {
			builder.setServiceUuid(new ParcelUuid(UUID.fromString(CYCLING_SPEED_AND_CADENCE)));
			filters.add(builder.build());
		}
		if (type.equals("tmp") || type.equals("all")) {
			builder.setServiceUuid(new ParcelUuid(UUID.fromString(ENVIRONMENTAL_SENSING)));
			filters.add(builder.build());
		}
		if (type.equals("fit") || type.equals("all")) {
			builder.setServiceUuid(new ParcelUuid(UUID.fromString(FITNESS_MACHINE)));
			filters.add(builder.build());
		}

		ScanSettings.Builder builder1 = new ScanSettings.Builder();
		builder1.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		ScanSettings settings = builder1.build();

		// The filter checkbox decides at scan start whether the filter list is passed at all; an
		// unchecked box scans without any service filter.
		apply_filter = cb_filter.isChecked();
		
		show_progress(true);
		Button btnScan = dialog.getPositiveButton();
		btnScan.setText("Stop");
		btnScan.setTextColor(0xFFAA0000);

		// --- SCAN START ---
		
		new MyThread() {
			// Starts the scan on a separate thread 2.5 seconds after the button press, then queues
			// stop_scan on the handler 10 seconds later, about 12.5 seconds from press to
			// automatic stop.
			public void run() {
				sleep(2500);
				if (apply_filter) btLeScanner.startScan(filters, settings, btScanCallback);
				else btLeScanner.startScan(btScanCallback);
				handler.postDelayed(new Runnable() {
					public void run() { stop_scan(); }
				}, 10000);  // 10 sec scan-time
			}
		}.start();
	}

	// ------------------------------------------------------------------------

	void setBatteryLine(TextView tv) {

		// In state 2 an empty battery level hides the line entirely; otherwise the level is parsed
		// as an integer, and a parse failure counts as 0.
		if (connect_state==2 && battery_level.equals("")) {
			tv.setVisibility(View.GONE);
		}
		else {
			tv.setVisibility(View.VISIBLE);
			int i = 0;
			try { i = Integer.parseInt(battery_level); } catch (Exception e) {}
			tv.setTextColor(TEXT_COLOR[connect_state]);
			// Zero or unparsable shows dashes; a value under 10 is drawn red, so "7" gives a red
			// "Battery  7 %" while "85" keeps the state colour.
			if (i==0) {
				tv.setText("Battery  ---");
			}
			else {
				if (i<10) tv.setTextColor(Color.RED);
				tv.setText("Battery  " + battery_level + " %");
			}
		}
	}

	// ------------------------------------------------------------------------

	public void update() {

		// --- no more timeout ---

		handler.removeCallbacksAndMessages(null);
		// update() ends any pending wait: it cancels every handler runnable, including message
		// timeouts and the queued automatic scan stop, and hides progress.
		show_progress(false);

		// --- left message and buttons ---

		if (message_text.equals("")) tv_msg.setVisibility(View.GONE);
		else {
			tv_msg.setVisibility(View.VISIBLE);
			tv_msg.setText(message_text);
			tv_msg.setTextColor(message_color);
			message_text = "";
		}

		// --- right message and buttons ---

		tv_name.setText(connect_name);
		tv_name.setText(connect_name);
		tv_addr.setText(connect_addr);

		update_info();

		// The positive button toggles scanning; the negative button's label, Done or Disconnect,
		// is what its listener compares to choose an action.
		Button btnScan = dialog.getPositiveButton();  // Scan
		Button btnConnect = dialog.getNegativeButton();  // Done / Disconnect
		if (connect_addr.equals("")) {
			connect_layout.setVisibility(View.GONE);
			btnConnect.setText(string_done);
		}
		else {
			connect_layout.setVisibility(View.VISIBLE);
			btnConnect.setText(string_disconnect);
		}

		// -1 has no entry in TEXT_COLOR, so the name and address colours are left unchanged for
		// it.
		if (connect_state != -1) {
			tv_name.setTextColor(TEXT_COLOR[connect_state]);
			tv_addr.setTextColor(TEXT_COLOR[connect_state]);
		}

		if (connect_state == 2)
			tv_name.setTypeface(null, Typeface.BOLD);
		else
			tv_name.setTypeface(null, Typeface.NORMAL);
	}

	// -------------------------------------------------------------------------

	public void show() {

		// Looks up the adapter and recreates the device list on each show; a missing adapter only
		// reaches the showToast hook before returning.
		btManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        btDeviceList = new ArrayList<BluetoothDevice>();

        if (btAdapter == null) {
        	showToast("BT Adapter not inialized.");
			// BT not supported on device
			return;
		}

		// enable BT here

		if (!btAdapter.isEnabled()) {
			// A disabled adapter triggers the system enable request and returns without building
			// the dialog, so the caller has to call show() again once Bluetooth is on.
			Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivity(enableBT);
			return;  // can't continue
		}

        // --- BT enabled here ---

		// --------------------------------------------------------
		// Dialog
		// --------------------------------------------------------

		dialog = new MyDialog(activity);
		// Because buttons no longer close the dialog, the Done branch and the cancel listener
		// dismiss it themselves.
		dialog.setAutoDismiss(false);  // to keep dialog open on "Scan"

		// --- title ---

		if (titleProgressRes != 0) {
			LayoutInflater inf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			title_progress_view = inf.inflate(titleProgressRes, null);
			dialog.setTitleViewRight(title_progress_view);
		}

		// Maps the type code to a title; an unrecognized code leaves title as it was, and the
		// fitness title has no translated string.
		if (type.equals("all")) title = string_devices;
		if (type.equals("hrt")) title = string_heartrate;
		if (type.equals("pwr")) title = string_power;
		if (type.equals("cad")) title = string_cadence;
		if (type.equals("tmp")) title = string_temperature;
        if (type.equals("fit")) title = "Fitness Machine";

		dialog.setTitle(title);

		// The title icon forwards the connection name and address current at click time to
		// titleClickHandler.
		if (titleIconRes != 0) {
			dialog.setTitleButtonPadding(titleIconPadding);
			dialog.setTitleButtonLeft(titleIconRes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dial, int which) {
					titleClickHandler(type, connect_name, connect_addr);
				}
			});
		}

		// --- scrollview of BT devices
		
		RelativeLayout layout = new RelativeLayout(activity);
		// The scroll list and the message view share one RelativeLayout, so the message overlays
		// the list area until the first new device hides it.
		layout.setGravity(Gravity.CENTER);
		
		scroll_view = new ScrollView(activity);
		list_layout = new LinearLayout(activity);
		list_layout.setOrientation(LinearLayout.VERTICAL);
		scroll_view.addView(list_layout);
		layout.addView(scroll_view);
		scroll_view.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		scroll_view.getLayoutParams().height = LayoutParams.MATCH_PARENT;

		// --- msg for scanning and result ---
		
		tv_msg = dialog.newTextView();
        tv_msg.setPadding(20, 25, 25, 25);
		tv_msg.setTextSize(18);
		tv_msg.setTextColor(Color.RED);
        tv_msg.setVisibility(View.GONE);
        layout.addView(tv_msg);

        // --- connect ---

        main_layout = new LinearLayout(activity);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        main_layout.setPadding(5, 5, 5, 10);

		tv_name = dialog.newTextView();
        tv_name.setText(connect_name);
        tv_name.setSingleLine(true);
		tv_name.setTextSize(18);
        tv_name.setPadding(20, 10, 0, 0);

		tv_addr = dialog.newTextView();
        tv_addr.setText(connect_addr);
		tv_addr.setTextSize(17);
        tv_addr.setSingleLine(true);
        tv_addr.setPadding(20, 0, 0, 0);

		tv_info = dialog.newTextView();
		tv_info.setTextSize(17);
        tv_info.setSingleLine(true);
		tv_info.setPadding(20, 0, 0, 0);

		// The connection block is built from the current fields so the dialog opens already
		// showing an existing connection; update() redraws the same views later.
		update_info();

		if (connect_state != -1) {
			tv_name.setTextColor(TEXT_COLOR[connect_state]);
			tv_addr.setTextColor(TEXT_COLOR[connect_state]);
		}

		if (connect_state == 2)
			tv_name.setTypeface(null, Typeface.BOLD);
		else
			tv_name.setTypeface(null, Typeface.NORMAL);

		connect_layout = new LinearLayout(activity);
		connect_layout.setOrientation(LinearLayout.VERTICAL);
		connect_layout.addView(tv_name);
		connect_layout.addView(tv_addr);
		connect_layout.addView(tv_info);

		// Separator below the connection info, 2 px high with a 20 px top margin; sizes are set
		// after addView because the layout params exist only then.
		View sep = new View(activity);
		sep.setBackgroundColor(0xFF888888);
		connect_layout.addView(sep);
		sep.getLayoutParams().height = 2;
		((LinearLayout.LayoutParams) sep.getLayoutParams()).topMargin = 20;

		// The whole block stays hidden when no address is known; tapping it only passes the sensor
		// name to showToast.
		if (connect_addr.equals("")) connect_layout.setVisibility(View.GONE);
		connect_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showToast(connect_name);
			}
		});

		main_layout.addView(connect_layout);

		// --- checkbox auto connect ---

		cb_auto = new CheckBox(activity);
		cb_auto.setTextSize(17);
		cb_auto.setTextColor(0xFF333333);
		cb_auto.setText("  Auto Connect");
		cb_auto.setChecked(auto_connect);

		// --- checkbox apply filter ---

		cb_filter = new CheckBox(activity);
		cb_filter.setTextSize(17);
		cb_filter.setTextColor(0xFF333333);
		// The label includes the type title, e.g. "  Filter  (Heartrate)" for hrt.
		cb_filter.setText("  Filter  (" + title + ")");
		cb_filter.setChecked(apply_filter);

		// --- add to dialog ---

		main_layout.addView(layout);
        ((LinearLayout.LayoutParams) layout.getLayoutParams()).weight = 1;
		
        // The list area takes weight 1 so it fills what the optional separator and checkboxes
        // leave; the checkboxes are created even when hidden because the close and connect paths
        // read their checked state.
        if (show_filter || show_auto_connect) {  // separator
			View sep1 = new View(activity);
			sep1.setBackgroundColor(0xFFC0C0C0);
			main_layout.addView(sep1);
			sep1.getLayoutParams().height = 2;
			((LinearLayout.LayoutParams) sep1.getLayoutParams()).bottomMargin = 7;
        }

        if (show_auto_connect) main_layout.addView(cb_auto);
        if (show_filter) main_layout.addView(cb_filter);

        if (show_auto_connect) ((LinearLayout.LayoutParams) cb_auto.getLayoutParams()).topMargin = 5;
        if (show_filter) ((LinearLayout.LayoutParams) cb_filter.getLayoutParams()).topMargin = 5;

		// The whole content is fixed at 320 dp high, converted by DipToPixels.
		dialog.addView(main_layout);
        main_layout.getLayoutParams().height = DipToPixels(320);

		// --------------------------------------------------------
		// Bluetooth
		// --------------------------------------------------------

		btLeScanner = btAdapter.getBluetoothLeScanner();

		// Runs for each advertisement received; a device already in btDeviceList only refreshes
		// RSSI text, while a new one is logged through writeLog and gets a row.
		btScanCallback = new ScanCallback() {

			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				BluetoothDevice device = result.getDevice();
				final String address = device.getAddress();
				final String name = device.getName();

				// Unnamed devices never enter btDeviceList, so they are neither logged nor listed.
				if (name == null) return;  // no unnamed devices

				final int rssi = result.getRssi();

				// Known devices update every RSSI view tagged with the same name, so two devices
				// sharing a name both show the latest reading.
				if (btDeviceList.contains(device)) {
					// --- set new RSSI to all with same name ---
					for (TextView rssi_view : btViewList) {
						String s = (String) rssi_view.getTag();
						if (s.equals(name)) {
							rssi_view.setText(rssi + " dBm");
						}
					}
					return;
				}

				btDeviceList.add(device);
				// The first new device hides the scanning message so it no longer overlays the
				// list.
				tv_msg.setVisibility(View.GONE);  // disappear on first device

				// ------------------------------
				// RAW data into the log file
				// ------------------------------

				writeLog(name);
				writeLog(address);

				ScanRecord scanRecord = result.getScanRecord();
				byte[] scanBytes = scanRecord.getBytes();

				// Logs the raw advertisement as space-separated two-digit hex bytes, e.g. bytes 2,
				// 1, 6 give "02 01 06 ".
				String raw = "";
				if (scanBytes != null) {
					for (byte b : scanBytes) raw += String.format("%02X ", b);
				}
				writeLog(raw);
				writeLog("");  // line spacing

				// name-based UUID of the raw scan record

				byte[] uuid_bytes = scanBytes;
				// UUID.nameUUIDFromBytes gives a type 3, MD5-based UUID of the whole record, so
				// identical advertisement bytes always log the same UUID.
				UUID uuid = UUID.nameUUIDFromBytes(uuid_bytes);

				writeLog("UUID =  " + uuid.toString());
				writeLog("RSSI =  " + rssi + " dBm");

				// TX power from Android 8.0 = API 26

				int txpwr = -69;  // default when no TX power is available

				// getTxPower exists from API 26; 127 is the platform value for an absent TX power
				// field, and both that case and older versions keep -69.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					txpwr = result.getTxPower();
					if (txpwr == 127) {
						writeLog("TXPWR = NOT PRESENT");
						txpwr = -69;
					}
					else
						writeLog("TXPWR = " + txpwr);
				}

				// Path-loss exponent n = 2: with txpwr -69 and rssi -79 the quotient is 10 / 20 =
				// 0.5 and the distance 10^0.5 ≈ 3.16 m; equal values give 1 m.
				double quotient = (txpwr-rssi)/(10*2.0);  // Formula: d = 10 ^ ((TxPower - RSSI) / (10 * n))
				double distance = Math.pow(10, quotient);
				writeLog("DIST = " + distance + " m");

				// ------------------------------
				// Manufacturer data
				// ------------------------------

				// map of manufacturer ids --> data bytes; the last id is used below
				SparseArray<byte[]> manuSpcfcDataArray = scanRecord.getManufacturerSpecificData();
				// After the loop beaconIdKey holds the last manufacturer id in the SparseArray;
				// with no manufacturer data it stays 0.
				int beaconIdKey = 0;
				for (int i=0; i< manuSpcfcDataArray.size(); i++) {
					beaconIdKey = manuSpcfcDataArray.keyAt(i);
					writeLog("manu  id = " + beaconIdKey); // List out the manufacturer ids
				}

				// Only the data of that last id is read and logged; a missing entry leaves the hex
				// string empty.
				byte[] manuBytes = scanRecord.getManufacturerSpecificData(beaconIdKey);
				String manuHex = "";
				if (manuBytes != null) for (byte b : manuBytes) manuHex += String.format("%02X ", b);
				writeLog("manu bytes: " + manuHex);
				writeLog("");

				// read temp of ThermoBeacon

				if (name.equals("ThermoBeacon")) {
					// For a device with this exact name and an 18-byte payload, byte pairs 9-10,
					// 11-12 and 13-14 each form a value as first * 255 + second, divided by 34 for
					// battery and 16 for the other two.
					if (manuBytes.length == 18) {
						// battery
						int m = manuBytes[9];
						int n = manuBytes[10];
						// Example: m = 2 and n = 0 give 510 / 34 = 15.
						float batt = (m*255 + n) / 34.0f;

						// temperature
						m = manuBytes[11];
						n = manuBytes[12];
						// Example: m = 1 and n = 144 give (255 + 144) / 16 ≈ 24.9.
						float temp = (m*255 + n) / 16.0f;

						// humidity
						m = manuBytes[13];
						n = manuBytes[14];
						float hum = (m*255 + n) / 16.0f;

						// The three values go to showToast and writeLog, with battery rounded to a
						// whole number.
						String tmp_nutz = String.format("tmp: %.1f  hum: %.1f  bat: %.0f %%", temp, hum, batt);
						showToast(tmp_nutz);
						writeLog(tmp_nutz);
					}
				}

				// ------------------------------
				// VIEW
				// ------------------------------

				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(20, 20, 25, 20);
				layout.setClickable(true);
                
				// Each row is a vertical LinearLayout holding the name and a horizontal line of
				// address (weight 1) and RSSI (fixed 80 dp).
				final TextView tv = dialog.newTextView();
                tv.setSingleLine(true);
				tv.setTextSize(18);
				tv.setText(getDeviceName(device));
				tv.setTextColor(0xFF000000);
                layout.addView(tv);
                ((LinearLayout.LayoutParams) tv.getLayoutParams()).weight = 1;

				LinearLayout ll = new LinearLayout(activity);
				ll.setOrientation(LinearLayout.HORIZONTAL);

				TextView tv_addr = dialog.newTextView();
                tv_addr.setSingleLine(true);
				tv_addr.setTextSize(15);
				tv_addr.setText(address);
				tv_addr.setTextColor(0xFF777777);
				ll.addView(tv_addr);
                ((LinearLayout.LayoutParams) tv_addr.getLayoutParams()).weight = 1;

				final TextView tv_rssi = dialog.newTextView();
                tv_rssi.setSingleLine(true);
				tv_rssi.setTextSize(15);
				tv_rssi.setText(rssi + " dBm");
                tv_rssi.setTextColor(0xFF777777);
                ll.addView(tv_rssi);
                ((LinearLayout.LayoutParams) tv_rssi.getLayoutParams()).width = DipToPixels(80);
                
                layout.addView(ll);

				// --- end of entry ---

                list_layout.addView(layout);
                View sep = new View(activity);
				sep.setBackgroundColor(0xFFC0C0C0);
                list_layout.addView(sep);
                sep.getLayoutParams().height = 1;

				// ------------------------------------------------------------------------
				// TAG
				// ------------------------------------------------------------------------

                layout.setTag(device);  // device will be found again in onClick()
				// The row's tag holds the device for the click handler, and the RSSI view's tag
				// holds the name that later scan results match against.
				tv_rssi.setTag(name);
				btViewList.add(tv_rssi);

                // --- touch change colors of entry ---

                layout.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent e) {
						// Highlighting is skipped when the list is taller than the scroll view, so
						// dragging to scroll does not colour a row; returning false lets click and
						// scroll handling continue.
						int sv_height = scroll_view.getHeight();
						if (scroll_view.getChildAt(0).getHeight() > sv_height)
							return false;  // scrollable
						if (e.getAction() == MotionEvent.ACTION_DOWN) {
							layout.setBackgroundColor(0xFF000077);  // dark blue
							tv.setTextColor(0xFFFFFFFF);  // white
							tv_rssi.setTextColor(0xFFFFFFFF);
						}
						else if (e.getAction() == MotionEvent.ACTION_UP) {
							layout.setBackgroundColor(0x0FFFFFFF);  // white
							tv.setTextColor(0xFF000000);
							tv_rssi.setTextColor(0xFF000000);
						}
						return false;
					}
				});
				
				// ------------------------------------------------------------------------
				// CONNECT
				// ------------------------------------------------------------------------

				layout.setOnClickListener(new OnClickListener() {
					// Stops the scan, clears the old connection and redraws before showing
					// Connecting, because update() cancels handler runnables and would otherwise
					// remove the 15-second timeout scheduled below.
					public void onClick(View v) {
						stop_scan();

						connect_addr = "";
						connect_name = "";
						connect_state = 0;
						update();

						// --- continue ---

						BluetoothDevice device = (BluetoothDevice) v.getTag();  // recover device !!

						// Checkbox states are stored and reported through flagHandler before
						// connecting.
						auto_connect = cb_auto.isChecked();
						flagHandler(type, "auto_connect", auto_connect);

						apply_filter = cb_filter.isChecked();
						flagHandler(type, "filter", apply_filter);

						// The list is emptied, so picking another device needs a new scan.
						list_layout.removeAllViews();  // delete all devices

						battery_level = "";
						update_info();

						show_message("Connecting", 0xFF555555, 15000);
						// The override performs the connection and reports back through the
						// setters and update(), which also cancels the Connecting timeout.
						connectHandler(type, getDeviceName(device), device.getAddress());
					}
				});
			}

			// ------------------------------------------------------------------------

			@Override
			public void onScanFailed(int errorCode) {
				// Scan failures only reach writeLog and showToast; the button label and progress
				// view stay as start_scan left them until stop_scan runs.
				writeLog("SCAN FAILED: error code = " + errorCode);
				showToast("BT Scan Failed: err = " + errorCode);
			}
		};

		// ------------------------------------------------------------------------
		// SCAN
		// ------------------------------------------------------------------------

		dialog.setPositiveButton("Scan", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The listener's parameter shadows the field, so the dialog is reached through
				// BluetoothDialog.this; the button's current text decides between stopping and
				// starting.
				Button btnScan = BluetoothDialog.this.dialog.getPositiveButton();

				if (btnScan.getText().equals("Stop"))
					// --- stop scan ---
					stop_scan();

				else {
					// --- start scan ---
					start_scan();
				}
			}
		});

		// ------------------------------------------------------------------------
		// DONE / DISCONNECT
		// ------------------------------------------------------------------------

		String done = string_done;
		// The initial label depends on connect_name, while update() later chooses it from
		// connect_addr.
		if (!connect_name.equals("")) done = string_disconnect;
		dialog.setNegativeButton(done, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				MyDialog dlg = BluetoothDialog.this.dialog;
				// Clears pending timeouts and the automatic scan stop before acting.
				handler.removeCallbacksAndMessages(null);

				Button btnConnect = dlg.getNegativeButton();

				auto_connect = cb_auto.isChecked();
				flagHandler(type, "auto_connect", auto_connect);

				apply_filter = cb_filter.isChecked();
				flagHandler(type, "filter", apply_filter);

				// --- finished ---

				if (btnConnect.getText().equals(string_done)) {
					// Done stops scanning, passes null sensor and address to connectHandler and
					// closes the dialog.
					btLeScanner.stopScan(btScanCallback);
					connectHandler(type, null, null);
					dlg.dismiss();
				}

				// --- connect ---

				if (btnConnect.getText().equals(string_connect)) {
					connectHandler(type, connect_name, connect_addr);
				}

				// --- disconnect ---

				if (btnConnect.getText().equals(string_disconnect)) {
					// If connect_state is already 0 when disconnectHandler returns, the fields are
					// cleared and redrawn at once; otherwise the override is left to update later.
					disconnectHandler(type, "");
					if (connect_state == 0) {  // disconnected
						connect_addr = "";
						connect_name = "";
						update();
					}
				}
			}
		});

		// ------------------------------------------------------------------------
		// CANCEL
		// ------------------------------------------------------------------------

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Cancelling, e.g. with the back key, stores both flags, clears handler work,
				// stops the scan and dismisses.
				auto_connect = cb_auto.isChecked();
				flagHandler(type, "auto_connect", auto_connect);

				apply_filter = cb_filter.isChecked();
				flagHandler(type, "filter", apply_filter);

				handler.removeCallbacksAndMessages(null);  // stop callbacks too
				btLeScanner.stopScan(btScanCallback);
				dialog.dismiss();
			}
		});

		// ------------------------------------------------------------------------
		// SHOW
		// ------------------------------------------------------------------------

		dialog.setOnShowListener(new OnShowListener() {
			public void onShow(final DialogInterface dialog) {
				// Hides the title progress once shown; an initial scan runs only with no connected
				// sensor name, and showHandler then tells the override the views exist.
				title_progress_view.setVisibility(View.GONE);

				if (initial_scan && connect_name.equals("")) start_scan();
				showHandler(type);
			}
		});

		dialog.show();
	}

	// ------------------------------------------------------------------------

	public void dismiss() { dialog.dismiss(); }

	public boolean isShowing() { return dialog.isShowing(); }

	// ------------------------------------------------------------------------

	public void connectHandler(String type, String sensor, String addr) {
		// nothing, to be overridden
	}

	/**
	 * These hooks are empty, so an override supplies only the ones it needs.
	 */
	public void disconnectHandler(String type, String sensor) {
		// nothing, to be overridden
	}
	
	public void flagHandler(String type, String flag, boolean value) {
		// nothing, to be overridden
	}

	public void showHandler(String type) {
		// callback to indicate that dialog is ready
	}

	public void showToast(String text) {
		// nothing, to be overridden
	}

	public void titleClickHandler(String type, String connect_name, String connect_addr) {
		// callback when the title icon is clicked
	}

	/**
	 * Receives each scan log line, including the empty lines used as separators.
	 */
	public void writeLog(String s) {
		// nothing, to be overridden
	}
}
