/*
 * Drives the two sensor dialogs of the main menu and checks that a chosen sensor's readings reach
 * the activity. Each test starts the activity and its DataService with the sibling test helpers.
 * It sends positions so the service reports values, and hands the queued service commands over
 * with TrackMenuTest.deliver. The Bluetooth test feeds a scan result and a GATT notification to
 * the shadowed adapter. The ANT test seeds Ant.sensors and calls the service's Ant object
 * directly.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyratia.Screen;
import com.cyratia.service.DataService;
import com.cyratia.share.bluetooth.AllGattCharacteristics;
import com.cyratia.share.bluetooth.AllGattServices;
import com.cyratia.share.bluetooth.BluetoothTest;
import com.cyratia.share.dialog.MyDialogFragment;
import com.cyratia.share.maps.MyMapView;
import com.cyratia.share1.ant.Ant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The sensor menus: Bluetooth (Pro) and ANT+. */
@RunWith(RobolectricTestRunner.class)
public class SensorMenuTest {

    /**
     * These static values are set by the tests or the started app. Resetting them keeps one test's
     * version flag, seeded sensors, crash handler or tile server from reaching the next test.
     */
    @After public void tearDown() {
        sTracksRoot.full_version = false;
        Ant.sensors.clear();
        Thread.setDefaultUncaughtExceptionHandler(null);
        MyMapView.tileServer = null;
    }

    /** The view of the dialog that shows text. */
    static View find(View v, String text) {
        // Searches depth-first in child order, and the first match wins. A TextView matches only
        // when its trimmed text equals text exactly. Returns null when nothing matches, so a
        // caller's chained getParent() or cast then throws.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test public void bluetoothSensorChosenIsConnectedAndItsValuesShow() throws Exception {
        sTracksActivity a = AppMenuTest.start();
        DataService ds = sTracksActivityTest.service();
        WaypointMenuTest.fixes(12);   // the service reports values with its fixes
        AppMenuTest.menu(a, "Bluetooth");
        assertTrue(Screen.texts(Screen.dialog(a)).contains(a.string_only_full));   // light: not offered

        sTracksRoot.full_version = true;   // as the flavour "full" sets it
        BluetoothAdapter adapter = a.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        String hrm_uuid = AllGattCharacteristics.HEART_RATE_MEASUREMENT;
        BluetoothDevice device = BluetoothTest.sensor("C0:00:00:00:00:01", "Polar H10", AllGattServices.HEART_RATE, hrm_uuid);
        AppMenuTest.menu(a, "Bluetooth");
        a.bt_menu.callMenuAction(null, 0, 1);   // heart rate
        ShadowLooper.idleMainLooper();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Polls in real time, up to 100 × 50 ms = 5 s, until the app has registered a scan
        // callback. If none appears, iterator().next() below throws.
        for (int i = 0; i < 100 && scanner.getScanCallbacks().isEmpty(); i++) Thread.sleep(50);   // the scan starts after 2.5 s
        byte[] adv = {2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18};   // flags, heart rate service
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        // The result carries the device, the parsed advertisement, an RSSI of -60 and a timestamp
        // of 0. It goes straight to the app's callback as a match.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, ScanRecord.parseFromBytes(adv), -60, 0));
        ShadowLooper.idleMainLooper();
        ((View) find(Screen.dialog(a).getDialog().getWindow().getDecorView(), "Polar H10").getParent()).performClick();

        TrackMenuTest.deliver(ds);   // bt_connect
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        // The first byte, 0, is the flags byte of the standard Heart Rate Measurement and selects
        // a one-byte value. The second byte, 142, is the value read back as current_hrate.
        BluetoothTest.notify(gatt, hrm_uuid, new byte[] {0x00, (byte) 142});
        idle();
        assertEquals("Polar H10", a.bt_hrate_connect_name);
        assertEquals(142, a.current_hrate);
        assertEquals(View.VISIBLE, a.title_image1a.getVisibility());
    }

    @Test public void antDialogListsConnectsAndShowsStates() throws Exception {
        for (String p : new String[] {"com.dsi.ant.plugins.antplus", "com.dsi.ant.service.socket", "com.dsi.ant.server"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = p;
            shadowOf(sTracksActivityTest.app().getPackageManager()).installPackage(pi);
        }
        // Each entry is a sensor kind and an id. The dialog text checked below lists them in this
        // order, as Heart rate with 4711 and Power with 815.
        Ant.sensors.add("ant_hrate 4711");
        Ant.sensors.add("ant_power 815");
        sTracksActivity a = AppMenuTest.start();
        DataService ds = sTracksActivityTest.service();
        WaypointMenuTest.fixes(12);   // the service reports values with its fixes
        idle();
        AppMenuTest.menu(a, "ANT +");
        MyDialogFragment d = Screen.dialog(a);
        d.getPositiveButton().performClick();   // Search
        TrackMenuTest.deliver(ds);
        idle();
        String s = Screen.texts(d);
        assertTrue(s, s.contains("Heart rate\nscanning ...\n 4711\nPower\nscanning ...\n 815\n"));

        CheckBox hr = (CheckBox) find(d.getDialog().getWindow().getDecorView(), "4711");
        hr.performClick();
        TrackMenuTest.deliver(ds);
        idle();
        assertTrue(Screen.texts(d).contains("connected  4711  TRACKING"));
        assertEquals("4711", AppMenuTest.prefs().getString("ant_hrate_connect_name", ""));
        ((Ant) WaypointMenuTest.field(ds, "ant")).handleHeartRateEvent(0, 0, 133, 1);
        // The heart-rate handler of the service's private Ant object, fetched by reflection, got
        // 133 as its third argument. After the looper runs, that value is expected in
        // current_hrate.
        idle();
        assertEquals(133, a.current_hrate);

        hr = (CheckBox) find(d.getDialog().getWindow().getDecorView(), "4711");
        hr.performClick();
        TrackMenuTest.deliver(ds);
        idle();
        assertTrue(Screen.texts(d).contains("Heart rate\nstopped\n 4711"));
        // The default "x" tells a missing key from an empty one. The assert therefore shows that
        // the key was written back as an empty string, not removed.
        assertEquals("", AppMenuTest.prefs().getString("ant_hrate_connect_name", "x"));
    }
}
