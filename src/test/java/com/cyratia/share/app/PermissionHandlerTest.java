/*
 * Exercises PermissionHandler and PermissionActivity against Robolectric's permission shadows. A
 * handler is built for one activity with three permissions; it counts and requests only the
 * missing ones and takes the answers the system would return. Denied answers lead to a dialog
 * whose positive button either asks again or opens the app's settings page, depending on whether
 * the system still shows a rationale. Answers are matched by permission name, so a partial or
 * empty answer list is handled.
 */
package com.cyratia.share.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.Screen;
import com.cyratia.share.activity.PermissionActivity;
import com.cyratia.share.dialog.MyDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionHandlerTest {

    /**
     * They are added in this order, so granted(0), granted(1) and granted(2) refer to location,
     * scan and connect.
     */
    static final String LOC = Manifest.permission.ACCESS_FINE_LOCATION, SCAN = Manifest.permission.BLUETOOTH_SCAN,
        CONNECT = Manifest.permission.BLUETOOTH_CONNECT;

    PermissionHandler handler(FragmentActivity a) {
        PermissionHandler h = new PermissionHandler(a, "Permissions");
        h.add(LOC);
        h.add(SCAN);
        h.add(CONNECT);
        return h;
    }

    @Test public void permissionActivityRequestsAndShowsTheAnswers() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class)
            .putExtra("permissions", new String[] { LOC });
        // setup starts the activity, and starting it makes the request read back below.
        PermissionActivity a = Robolectric.buildActivity(PermissionActivity.class, i).setup().get();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] { LOC }, r.requestedPermissions);
        // The system dialog is bypassed by handing the result straight to the activity.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(Screen.texts(a).contains("Permission granted."));
    }

    @Test public void onlyMissingPermissionsAreRequested() {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOC);
        PermissionHandler h = handler(a);
        // Location was granted just before, so 2 of the 3 permissions are missing.
        assertEquals(2, h.check_permissions());
        // false because something is still missing; the request then holds only the missing two,
        // in the order they were added.
        assertFalse(h.request_permissions());
        assertArrayEquals(new String[] { SCAN, CONNECT }, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // true once every requested permission comes back granted.
        assertTrue(h.handle_results("msg", new String[] { SCAN, CONNECT },
            new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED }));
    }

    @Test public void deniedPermissionIsAskedAgainOrSentToAppInfo() {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PermissionHandler h = handler(a);
        h.request_permissions();
        int[] denied = { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED };
        // the user may still be asked: OK asks again
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(LOC, true);
        // All three denied gives false and shows a dialog with the message passed in.
        assertFalse(h.handle_results("Location is needed.", new String[] { LOC, SCAN, CONNECT }, denied));
        MyDialogFragment d = Screen.dialog(a);
        assertTrue(Screen.texts(d).contains("Location is needed."));
        shadowOf(a).getLastRequestedPermission();
        d.getPositiveButton().performClick();
        // The positive button repeats the request for all three permissions, not only for
        // location.
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
        // denied for good: App-Info opens the app's settings
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(LOC, false);
        // With no rationale left for location, the same answers produce the permanent-denial
        // dialog instead.
        assertFalse(h.handle_results("Location is needed.", new String[] { LOC, SCAN, CONNECT }, denied));
        d = Screen.dialog(a);
        assertTrue(Screen.texts(d).contains("denied permanently"));
        d.getPositiveButton().performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void interruptedRequestIsNotGrantedAndAnswersAreStoredByName() {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOC);
        PermissionHandler h = handler(a);
        assertFalse(h.request_permissions());   // asks for SCAN and CONNECT
        // Empty arrays, as when the request is interrupted, count as not granted.
        assertFalse(h.handle_results("msg", new String[0], new int[0]));   // interrupted: no answers
        assertTrue(h.handle_results("msg", new String[] { SCAN, CONNECT },
            new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED }));
        // granted(0) holds from the earlier grant; 1 and 2 come from the answers, found by name.
        assertTrue(h.granted(0) && h.granted(1) && h.granted(2));
    }
}
