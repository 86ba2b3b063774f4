/*
 * Shows BluetoothDialog for heart-rate sensors on an enabled shadow adapter and waits for the
 * dialog's delayed scan to register a callback. It feeds that callback two advertisements and
 * clicks the second listed sensor. The dialog's connectHandler is overridden to record type, name
 * and address in the chosen field, so the last assertion checks what the dialog hands on when a
 * row is clicked.
 */
package com.cyratia.share.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.stracks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDialogTest {
    /**
     * Stays empty until connectHandler runs; the click at the end of the test fills it.
     */
    String chosen = "";

    @Test public void scanListsSensorsAndGivesBackTheChosenOne() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDialog dialog = new BluetoothDialog(activity) {
            public void connectHandler(String type, String name, String address) {
                chosen = type + " " + name + " " + address;
            }
        };
        // as sTracksDialog.bluetooth_dialog sets it up
        dialog.setType("hrt");
        dialog.setInitialScan(true);
        dialog.setFilter(true);
        dialog.setShowFilter(true);
        dialog.setShowAutoConnect(true);
        dialog.setTitleIcon(R.drawable.bluetooth48);
        dialog.setTitleProgress(R.layout.progress_spinner);
        dialog.show();
        // Runs what show() posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // the scan starts 2.5 s after the dialog shows
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The scan starts on a delay, so the test polls in real time: up to 100 rounds of 100 ms,
        // 10 s in all.
        for (int i = 0; i < 100 && scanner.getScanCallbacks().isEmpty(); i++) Thread.sleep(100);
        // If no callback was registered in that time, next() throws NoSuchElementException and the
        // test fails.
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        // Both results carry the same advertisement and differ only in address, name and signal
        // strength.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(adapter, "C0:00:00:00:00:01", "Polar H10", -60));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(adapter, "C0:00:00:00:00:02", "TICKR", -75));
        // Lets the rows posted by the callback be added before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout list = dialog.list_layout;  // rows with separators between
        // Row 0 is the first sensor and row 1 a separator, so the second sensor sits at row 2; the
        // first child of each row holds the name.
        assertEquals("Polar H10", ((TextView) ((LinearLayout) list.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("TICKR", ((TextView) ((LinearLayout) list.getChildAt(2)).getChildAt(0)).getText().toString());
        list.getChildAt(2).performClick();
        assertEquals("hrt TICKR C0:00:00:00:00:02", chosen);
    }

    /**
     * Builds a scan result for a named remote device with a fixed advertisement, the given signal
     * strength and a timestamp of 0.
     */
    static ScanResult result(BluetoothAdapter adapter, String address, String name, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // advertisement: flags, 16-bit service UUID 0x180D (heart rate)
        byte[] adv = {2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18};
        return new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, 0);
    }
}
