/*
 * Lists the permission names passed in the permissions extra and asks the system to grant them.
 * When the answer arrives, it appends for each one whether it was granted and whether a rationale
 * should be shown.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

public class PermissionActivity extends Activity {

    TextView tv;
    String[] permissions;

    // ----------
    // On Create
    // ----------

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Layout
        tv = new TextView(this);
        tv.setBackgroundColor(0xffeeeeee);
        tv.setTextColor(0xff000000);
        tv.setTextSize(17);
        setContentView(tv);

        // Get Permissions
        Intent intent = getIntent();
        // The extra must be present; a missing array would fail on length below.
        permissions = intent.getStringArrayExtra("permissions");

        // Write the Permissions
        for (int k=0; k<permissions.length; k++) {
            tv.append(permissions[k] + "\n");

        }
        tv.append("\n");

        // Request Permissions
        int requestCode = 9999;
        // The request code is fixed and is not checked in the callback.
        ActivityCompat.requestPermissions(
            this,
            permissions,
            requestCode
        );
    }


    // -------------------------------------------
    // On Request Permissions Result
    // -------------------------------------------

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        tv.append("\n");

        for (int k=0; k<permissions.length; k++) {
            tv.append(permissions[k] + "\n");
            // grantResults is parallel to permissions, so index k gives the outcome for
            // permissions[k].
            if (grantResults[k] == PackageManager.PERMISSION_GRANTED) {
                tv.append("Permission granted.\n");
            }
            else {
                tv.append("Permission NOT granted.\n");
            }

            // Reported per permission, so the text shows whether the system would still offer a
            // rationale.
            if (shouldShowRequestPermissionRationale(permissions[k])) {
                tv.append("Show Rationale.\n");
            }
            else {
                tv.append("Do not show Rationale.\n");
            }

            tv.append("\n");
        }
    }

}
