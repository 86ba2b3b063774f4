/*
 * Keeps a list of runtime permissions for a FragmentActivity, requests those not yet granted and
 * interprets the results with dialogs. Callers clear and add permissions, call
 * request_permissions, and pass the activity's permission-result arrays to handle_results.
 * request_permissions returns true only when everything is already granted; otherwise it starts an
 * asynchronous system request. handle_results updates the per-permission states. If the platform
 * still allows an explanation it shows a dialog whose OK asks again; otherwise it sends the user
 * to the App-Info settings, and cancelling either dialog finishes the activity. The granted array
 * is shared by check_permissions, request_permissions and handle_results.
 */
package com.cyratia.share.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.dialog.MyDialog;

import java.util.ArrayList;

public class PermissionHandler
{
    /**
     * Passed with every system request, so the activity's result callback can recognise these
     * results before handing them to handle_results.
     */
    static final int REQUEST_CODE = 7777;

    FragmentActivity activity;
    PackageManager pkg_mgr;
    String dialog_title;
    String pkg_name;
    /**
     * Only the value "Deutsch" changes the settings-screen notice; all other values, and the
     * button labels, stay English.
     */
    String language = "English";

    public PermissionHandler(FragmentActivity activity, String dialog_title)
    {
        this.activity = activity;
        this.dialog_title = dialog_title;
        pkg_name = activity.getPackageName();
        pkg_mgr  = this.activity.getPackageManager();
    }

    public void setLanguage(String language) { this.language = language; }

    /*****************************************************************************************************************/

    String [] permissions = new String[16];
    /**
     * Parallel fixed-size arrays: entry i of granted belongs to permissions[i], and a seventeenth
     * add without clear throws ArrayIndexOutOfBoundsException.
     */
    int    [] granted     = new int   [16];
    int num_permissions = 0;

    /**
     * Only the count is reset; old entries remain in the arrays until later add calls overwrite
     * them.
     */
    public void clear() { num_permissions = 0; }

    /**
     * A new entry starts as granted, so granted(i) reports true until check_permissions or
     * handle_results records the real state.
     */
    public void add(String permission) { permissions[num_permissions] = permission; granted[num_permissions] = PackageManager.PERMISSION_GRANTED; num_permissions++; }

    /**
     * i is the position in add order; it is not checked against num_permissions, so a higher index
     * reads a leftover entry.
     */
    public boolean granted(int i) { return granted[i] == PackageManager.PERMISSION_GRANTED; }

    /*****************************************************************************************************************/

    public String permissionInfo(String permission)
    {
        PermissionInfo pinfo = null;

        // An unknown permission name makes getPermissionInfo throw; the exception is swallowed and
        // null is returned.
        try { pinfo = pkg_mgr.getPermissionInfo(permission,PackageManager.GET_META_DATA); } catch (Exception e) { }

        if (pinfo == null)
          return null;
        else
          return pinfo.loadLabel(pkg_mgr).toString() + "\n" + pinfo.loadDescription(pkg_mgr).toString();
    }

    public int check_permissions()
    {
        int ungranted = 0;
        for (int i=0; i<num_permissions; i++)
        {
            // Every listed state is refreshed, so the returned count always matches the array
            // contents afterwards.
            granted[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
            if (granted[i] != PackageManager.PERMISSION_GRANTED)
              ungranted++;
        }

        return ungranted;
    }


    /**
     * Unlike request_permissions, this asks for the missing permissions without storing their
     * states in granted.
     */
    boolean request_permissions1()
    {
        ArrayList<String> permList = new ArrayList<String>();
        for(int i=0; i<num_permissions; i++)
        {
            if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED)
                permList.add(permissions[i]);
        }

        if (permList.isEmpty())
            return true;
        else
        {
            String [] permArray = permList.toArray(new String[0]);
            ActivityCompat.requestPermissions(activity,permArray,REQUEST_CODE);
            return false;
        }
    }

    public boolean request_permissions()
    {
        int ungranted = check_permissions();
        if (ungranted == 0)
            return true;

        // Sized from the check just made; example: three permissions with only the second missing
        // gives ungranted 1 and an array holding just permissions[1].
        String[] permArray = new String[ungranted];

        int k=0;
        for (int i=0; i<num_permissions; i++)
            if (granted[i] != PackageManager.PERMISSION_GRANTED)
            {
                permArray[k] = permissions[i];
                k++;
            }

        // The result arrives later through the activity's callback, so false here means that the
        // answer is still pending.
        ActivityCompat.requestPermissions(activity, permArray, REQUEST_CODE);

        return false;
    }

    /*****************************************************************************************************************/

    public boolean handle_results(String message, String [] permissions, int [] results)
    {
        // Empty result arrays mean the request was interrupted, which is treated as not granted
        // without showing any dialog.
        if (results.length == 0)
          return false;

        int ungranted = 0;
        for(int i=0; i<results.length; i++)
          if (!permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE"))
          {
              // Results are matched by name, so a permission added twice has both entries updated.
              for (int j=0; j<num_permissions; j++)
                  if (this.permissions[j].equals(permissions[i]))
                      this.granted[j] = results[i];

              if (results[i] != PackageManager.PERMISSION_GRANTED)
                  ungranted++;
          }

        if (ungranted == 0)
          return true;

        /*****************************************************************************************************************/

        int rejected = 0;
        // The rationale check returns false for granted permissions and for ones denied
        // permanently, so rejected greater than 0 means at least one permission can still be asked
        // for again.
        for(int i=0; i<results.length; i++)
        {
            boolean rationale = activity.shouldShowRequestPermissionRationale(permissions[i]);
            if (rationale)
                rejected++;
        }

        /*****************************************************************************************************************/

        if (rejected > 0)
        {
            MyDialog dialog = new MyDialog( activity, dialog_title );
            dialog.setMessageTextSize(18);
            dialog.setButtonTextSize(19);

            dialog.setMessage(message+"\n");

            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Starts a new system request whose results come back through the activity
                    // callback into handle_results again.
                    request_permissions();
                }
            });

            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    activity.finish();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    activity.finish();
                }
            });

            dialog.show();

            return false;
        }

        /*****************************************************************************************************************/

        // Permission to enter in the App settings

        String msg = message+ "\n";

        // Leaves a blank line between the caller's message and the fixed permanent-denial notice.
        msg += "\n";

        if (language.equals("Deutsch"))
          msg += "Diese Berechtigung wurde permanent verweigert und muss nun in den App-Info Einstellungen aktiviert werden.";
        else
          msg += "This permission has been denied permanently and now has to be granted in the App-Info settings.";

        MyDialog dlg = new MyDialog( activity, dialog_title );
        dlg.setMessageTextSize(18);
        dlg.setButtonTextSize(19);

        dlg.setMessage(msg+"\n");

        dlg.setPositiveButton("App-Info", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The package: URI makes the settings screen open on this app's own details page.
                Uri uri = Uri.parse("package:"+pkg_name);
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                activity.startActivity(intent);
                // Finishing after opening settings means the activity runs its checks again only
                // when the user returns and it is started anew.
                activity.finish();
            }
        });

        dlg.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                activity.finish();
            }
        });

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                activity.finish();
            }
        });
        dlg.show();
        return false;
    }

    /*****************************************************************************************************************/

    public boolean hasPermission(String permission)
    {
        // Checks against the package name directly, independent of the added list and its stored
        // states.
        int result = pkg_mgr.checkPermission(permission,pkg_name);

        return result == PackageManager.PERMISSION_GRANTED;
    }

    public String getLabel(String permission)
    {
        String name = null;
        try
        {
            // Any failure, including an unknown permission, leaves name null.
            name = pkg_mgr.getPermissionInfo(permission,0).loadLabel(pkg_mgr).toString();
        }
        catch(Exception e)
        { }

        return name;
    }

    public String getDescription(String permission)
    {
        String desc = null;

        try
        {
            // Any failure, including an unknown permission, leaves desc null.
            desc = pkg_mgr.getPermissionInfo(permission,0).loadDescription(pkg_mgr).toString();
        }
        catch(Exception e)
        { }

        return desc;
    }



    public void showToast(String text) { }

    public void writeLog(String text) { }

    /*****************************************************************************************************************/
}
/*********************************************************************************************************************/
