/*
 * Shows one Bluetooth LE device's connection state, its GATT services and characteristics, and the
 * latest data value. onCreate reads the device name and address from the launching intent,
 * registers gattUpdateReceiver for four action strings and binds BluetoothLeService, and
 * serviceConnection starts a connection as soon as the binding arrives. From then on the service's
 * broadcasts drive the screen: connect and disconnect set the connected flag and button label,
 * service discovery fills the expandable list together with the parallel gattCharacteristics
 * lists, and data broadcasts update the value field. Tapping a characteristic goes through
 * setNotification, which keeps at most one characteristic tracked as subscribed; onDestroy
 * releases the receiver and the binding.
 */
package com.cyratia.activity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cyratia.stracks.R;
import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.bluetooth.AllGattCharacteristics;
import com.cyratia.share.bluetooth.AllGattServices;
import com.cyratia.share.bluetooth.BluetoothLeService;
import com.cyratia.share.dialog.MyDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BluetoothControlActivity extends FragmentActivity {
	private final static String TAG = "BLE Sample";
	
	/**
	 * Keys the launching intent must carry; onCreate reads both, and the address is what every
	 * connect call uses.
	 */
	public final static String EXTRAS_DEVICE_NAME    = "DEVICE_NAME";
	public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";


	private TextView connectionState;
	private TextView dataField;
	private String deviceName;
	private String deviceAddress;
	private Button connectButton;
	private ExpandableListView gattServicesList;
	private BluetoothLeService bleService;
	/**
	 * Indexed as [service group][characteristic child] in the same order as the list adapter, so
	 * click positions map straight to characteristic objects; displayGattServices replaces it on
	 * each discovery.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	/**
	 * The characteristic this activity last subscribed to, or null when none is subscribed.
	 */
	private BluetoothGattCharacteristic notifyCharacteristic;
	

	/**
	 * Set only by the broadcast receiver; the connect button reads it to choose between connect
	 * and disconnect.
	 */
	private boolean connected = false;
	/**
	 * Subscribes to c when it supports notifications, first unsubscribing a different earlier one;
	 * otherwise drops the current subscription.
	 */
	void setNotification(BluetoothGattCharacteristic c)	{
		c.getUuid();
		c.getPermissions();
		int properties = c.getProperties();
		// Tests the notify bit of the property mask, e.g. properties 0x12 (read 0x02 plus notify
		// 0x10) gives 0x10, which is non-zero.
		if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			// Re-tapping the same characteristic skips the stop and only starts it again.
			if (notifyCharacteristic != null && notifyCharacteristic != c) bleService.stopNotification(notifyCharacteristic);
			bleService.startNotification(c);
			notifyCharacteristic = c;	
		} else {
			// Tapping a characteristic without notify support turns off whatever was subscribed.
			if (notifyCharacteristic != null) bleService.stopNotification(notifyCharacteristic);
			notifyCharacteristic = null;
		}
	}

	private Handler handler = new Handler();
	void showToast(final String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ble_control);

		final Intent intent = getIntent();
		deviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		deviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
		
		getActionBar().setTitle(deviceName);
		((TextView) findViewById(R.id.device_address)).setText(deviceAddress);


		connectButton = (Button)findViewById(R.id.connect_button);
		connectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicks are ignored until the service is bound or after it has gone away.
				if (bleService == null) return;
				if (connected) {
					bleService.disconnect();
				} else {
					bleService.connect(deviceAddress, 0);
				}
			}
		});

		gattServicesList = (ExpandableListView) findViewById(R.id.gatt_services_list);
		gattServicesList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				if (gattCharacteristics != null) {
					// Group and child positions line up with gattCharacteristics because
					// displayGattServices builds it in the same loop as the adapter data.
					final BluetoothGattCharacteristic characteristic = gattCharacteristics.get(groupPosition).get(childPosition);
					setNotification(characteristic);
					return true;
				}
				return false;
			}
		});

		connectionState = (TextView) findViewById(R.id.connection_state);
		dataField = (TextView) findViewById(R.id.data_value);


		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_CONNECTED");
		filter.addAction("ACTION_DISCONNECTED");
		filter.addAction("ACTION_SERVICES_DISCOVERED");
		filter.addAction("ACTION_DATA_AVAILABLE");
		
		Log.i(TAG, "registerReceiver");
		// From Android 13 on, RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts;
		// older versions instead require the sender to hold the named permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(gattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(gattUpdateReceiver, filter, "com.cyratia.stracks.permission.BROADCAST", null);
		}
		Log.i(TAG, "bindService");
		// BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
		// serviceConnection, so bleService is null until then.
		bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes exactly the registration and binding made in onCreate; each must happen once per
		// instance.
		unregisterReceiver(gattUpdateReceiver);
		unbindService(serviceConnection);
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "onServiceConnected");
			// A null result leaves bleService null, which keeps the connect button inert.
			bleService = BluetoothLeService.getService(service);
			if (bleService == null) {
				showToast("onServiceConnected: service == null");
				Log.d(TAG, "Could not initialize BT Service");
				return;
			}
			// The boolean only reports whether the request was issued; the real state change
			// arrives as an ACTION_CONNECTED broadcast.
			boolean ok = bleService.connect(deviceAddress, 0);
			showToast("onServiceConnected: service != null");

			Log.i(TAG, "Connect request result=" + ok);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "onServiceDisConnected");
			bleService = null;
		}
	};

	/**
	 * Builds two parallel structures from the service list: name and UUID string maps for the
	 * adapter, and the characteristic objects for clicks. Names come from the lookup tables keyed
	 * by UUID string. Returns false only for a null list; an empty list returns true and shows an
	 * empty view. Example: two services with three and one characteristics give gattServiceData of
	 * size 2, gattCharacteristicData [[3 maps],[1 map]] and gattCharacteristics [[3],[1]].
	 */
	private boolean displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)	return false;
		String uuid = null;

		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();

		// A fresh list replaces the old one, so click positions always refer to the latest
		// discovery.
		gattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		for (BluetoothGattService gattService : gattServices) {
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();

			currentServiceData.put(LIST_NAME, AllGattServices.lookup(uuid));
			currentServiceData.put(LIST_UUID, uuid);
			gattServiceData.add(currentServiceData);

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
			// This local hides the field of the same name, which is why the field is reached
			// through this. below.
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<String, String>();
				uuid = gattCharacteristic.getUuid().toString();
				currentCharaData.put(LIST_NAME, AllGattCharacteristics.lookup(uuid));
				currentCharaData.put(LIST_UUID, uuid);
				gattCharacteristicGroupData.add(currentCharaData);
			}
			this.gattCharacteristics.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}

		// Group rows and child rows both use the two-line layout, mapping NAME to text1 and UUID
		// to text2.
		SimpleExpandableListAdapter gattServiceAdapter = new SimpleExpandableListAdapter(this,
				gattServiceData,
				android.R.layout.simple_expandable_list_item_2,
				new String[] {LIST_NAME, LIST_UUID},
				new int[] { android.R.id.text1, android.R.id.text2 },
				gattCharacteristicData,
				android.R.layout.simple_expandable_list_item_2,
				new String[] {LIST_NAME, LIST_UUID},
				new int[] { android.R.id.text1, android.R.id.text2 }
				);

		gattServicesList.setAdapter(gattServiceAdapter);

		return true;
	}

	private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i(TAG, "onReceive: action = " + action);

			if (action.equals("ACTION_CONNECTED")) {
				connected = true;
				connectionState.setText("connected");
				connectButton.setText("disconnect");
			} else if (action.equals("ACTION_DISCONNECTED")) {
				connected = false;
				connectionState.setText("disconnected");
				connectButton.setText("connect");
				// Removing the adapter empties the visible list when the link drops.
				gattServicesList.setAdapter((ExpandableListAdapter)null);
				dataField.setText("No Data");
			} else if ("ACTION_SERVICES_DISCOVERED".equals(action)) {
				// Show all the supported services and characteristics on the user interface.
				List<BluetoothGattService> svcs = bleService.getSupportedGattServices();
				// The dialog appears only when the service returned a null list; both its button
				// and cancelling it close this activity.
				if (!displayGattServices(svcs)) {
					MyDialog dialog = new MyDialog(BluetoothControlActivity.this);
					dialog.setTitle(deviceName);
					dialog.setMessage("No Heartrate Monitor");
					dialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	finish();
		                }
		            });
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			               public void onCancel(DialogInterface dialog) {
			            	   finish();
			               }
			           });
					dialog.show();
				}
				
			} else if ("ACTION_DATA_AVAILABLE".equals(action)) {
				// The extra is shown as delivered, with no parsing.
				String data = intent.getStringExtra("EXTRA_DATA");
				dataField.setText(data);
			}
		}
	};
	
	/**
	 * Map keys shared by the row maps and the adapter's from-arrays; changing one without the
	 * other leaves the rows blank.
	 */
	private final String LIST_NAME = "NAME";
	private final String LIST_UUID = "UUID";
}
