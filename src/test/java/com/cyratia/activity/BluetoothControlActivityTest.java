/*
 * Drives BluetoothControlActivity through Robolectric's Bluetooth shadows. It sets up a simulated
 * heart-rate sensor, binds a real BluetoothLeService instance through the shadow application and
 * reports a GATT connection. It then checks the connection-state text, the readable service and
 * characteristic names in the expandable list, and the value shown after one notification.
 */
package com.cyratia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cyratia.share.bluetooth.AllGattCharacteristics;
import com.cyratia.share.bluetooth.AllGattServices;
import com.cyratia.share.bluetooth.BluetoothLeService;
import com.cyratia.share.bluetooth.BluetoothTest;
import com.cyratia.stracks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControlActivityTest {
    @Test public void connectsListsServicesByNameAndShowsAValue() throws Exception {
        String address = "00:11:22:33:44:55";
        BluetoothDevice device = BluetoothTest.sensor(address, "HRM", AllGattServices.HEART_RATE,
                AllGattCharacteristics.HEART_RATE_MEASUREMENT);
        // the bound service, as Android creates it for bindService
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Registers the service's binder under its component name, so the activity's bindService
        // is connected to this very instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class), service.onBind(null));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothControlActivity.class)
                .putExtra("DEVICE_NAME", "HRM").putExtra("DEVICE_ADDRESS", address);
        BluetoothControlActivity activity = Robolectric.buildActivity(BluetoothControlActivity.class, intent).setup().get();
        // Idling lets the service connection run, so the activity has asked the device for a GATT
        // connection before the first one is fetched below.
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Reporting the connection and idling again lets the activity's handling of it reach the
        // views checked next.
        shadowOf(gatt).notifyConnection(address);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("connected", ((TextView) activity.findViewById(R.id.connection_state)).getText().toString());
        ExpandableListView list = activity.findViewById(R.id.gatt_services_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals("Heart Rate", ((Map<?, ?>) adapter.getGroup(0)).get("NAME"));
        assertEquals("Heart Rate Measurement", ((Map<?, ?>) adapter.getChild(0, 0)).get("NAME"));

        // choosing the characteristic turns its notification on; the sensor then sends 72 bpm
        list.expandGroup(0);
        // With group 0 expanded, flat position 0 is the group row and position 1 is its first
        // child, the measurement characteristic.
        list.performItemClick(null, 1, 0);
        BluetoothTest.notify(gatt, AllGattCharacteristics.HEART_RATE_MEASUREMENT, new byte[] {0, 72});
        // The view shows the value with the short prefix hrt and a space before the number.
        assertEquals("hrt 72", ((TextView) activity.findViewById(R.id.data_value)).getText().toString());
    }
}
