/*
 * Runs the app's main screen from launch to teardown, working on fields inherited from
 * sTracksInit. onCreate rotates the log file, derives the edition flags from manifest meta-data,
 * checks runtime permissions and shows a splash screen. When the splash delay ends, its callback
 * either calls activity_init() and then activity_start(), or asks for the missing permissions; in
 * that case onRequestPermissionsResult makes the same two calls once every permission is granted.
 * The other lifecycle methods hold the screen wake lock only between resume and pause, and release
 * services and receivers on destroy. The volume keys are routed to configurable button actions,
 * and results from started activities are dispatched by request code.
 */
package com.cyratia.stracks;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyratia.share.app.Assets;
import com.cyratia.share.app.PermissionHandler;
import com.cyratia.share.compat.PackageCompat;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.geo.WayPoint;
import com.cyratia.share.system.MyThread;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;

public class sTracksActivity extends sTracksInit
{
    // ==========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // =============================================
        // Start
        // =============================================

        activity_start_msec = getCurrentTime();
        // The start time is stored before anything else runs, so the final log line at the end of
        // onCreate can report how long start-up took.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // =============================================
        // Logfile
        // =============================================

        program_folder = getFilesDir();
        // The log folder lives in app-private storage and is created on first launch only.
        log_folder = new File(program_folder, "log");
        if (!log_folder.exists())
            log_folder.mkdir();

        log_file = new File(log_folder, "logfile.txt");
        log_file_save = new File(log_folder, "logfile_save.txt");

        // The previous run's log is kept by renaming it to logfile_save.txt before the writer
        // below truncates logfile.txt, so exactly one older log survives each launch.
        if (log_file.exists())
            log_file.renameTo(log_file_save);

        try
        {
            log_writer = new BufferedWriter(new FileWriter(log_file, false));
        }
        catch (Exception e)
        {
            // A null writer records that the log file could not be opened; onDestroy checks for
            // null before closing it.
            log_writer = null;
        }

        log("ON CREATE");
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock is only created here; onResume acquires it and onPause and onDestroy
        // release it.
        wake_lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "sTracksPowerManagerTag");

        // =============================================
        // Dialog
        // =============================================

        MyDialog.setStyle(dialog_style);
        MyDialog.setDefAnimationStyle(R.style.animation_fade);
        MyDialog.setGlobalTitleButtonLeft(R.drawable.crankset48a);

        // =============================================
        // Check startup state
        // =============================================

        saved_state = (savedInstanceState == null) ? 0 : 1;

        // =============================================
        // Init static
        // =============================================

        context = this;
        // A Handler created on the main thread posts to the main looper, which lets background
        // threads run UI work such as dismissing dialogs.
        handler = new Handler();
        pkg_name = getPackageName();

        // =============================================
        // Intent
        // =============================================

        Intent intent = getIntent();
        // An intent extra naming ACCESS_BACKGROUND_LOCATION switches on the background-location
        // request below and the changed rationale text in onRequestPermissionsResult.
        String permission = intent.getStringExtra("permission");
        if (permission != null && permission.equals(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            accessBackgroundLocation = true;


        // =============================================
        // Assets, build time, build string
        // =============================================

        assets = new Assets(this);
        svn_revision = assets.getString("revision.txt");
        // The asset stores the build time in seconds; multiplying by 1000 gives the milliseconds
        // SimpleDateFormat expects. A missing value falls back to 0, which formats as the epoch.
        build_time = assets.getLong("buildtime.txt", 0) * 1000;
        build_string = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(build_time);

        // =============================================
        // Package Info
        // =============================================

        PackageManager pm2 = getPackageManager();
        // These defaults stay in effect if the package lookup below throws; in that case the
        // exception text is shown as a toast.
        version_code = 0;
        version_name = "0.00";
        client_version = 0.f;
        try
        {
            ApplicationInfo appInfo = pm2.getApplicationInfo(pkg_name, 0);
            target_sdk = appInfo.targetSdkVersion;
            PackageInfo pkgInfo = pm2.getPackageInfo(pkg_name, 0);
            version_name = pkgInfo.versionName;
            install_time = pkgInfo.firstInstallTime;
            update_time = pkgInfo.lastUpdateTime;
        }
        catch (Exception e)
        {
            show_toast(e.toString());
        }

        app_name = "sTracks";
        meta_data = "";
        try
        {
            ApplicationInfo aInfo = pm2.getApplicationInfo(pkg_name, PackageManager.GET_META_DATA);
            Bundle bundle = aInfo.metaData;
            if (bundle != null)
                meta_data = bundle.getString("AppMetaData");
        }
        catch (Exception e)
        {
        }

        // The meta-data value selects the edition, and only one branch can match because the
        // strings differ. For example, "test" gives a full version in test mode with " Pro" added
        // to the name and " T" added to the version. Any other value leaves the four flags as they
        // were.
        if (meta_data.equals("light"))
        {
            full_version = false;
            developer_mode = false;
            test_mode = false;
            check_updates = false;
            version_name += " L";
        }

        if (meta_data.equals("full"))
        {
            full_version = true;
            developer_mode = false;
            test_mode = false;
            check_updates = false;
            app_name += " Pro";
            version_name += " P";
        }

        if (meta_data.equals("test"))
        {
            full_version = true;
            developer_mode = false;
            test_mode = true;
            check_updates = false;
            app_name += " Pro";
            version_name += " T";
        }

        if (meta_data.equals("devel"))
        {
            full_version = true;
            developer_mode = true;
            test_mode = true;
            check_updates = true;
            app_name += " Pro";
            version_name += " D";
        }

        if (meta_data.equals("local"))
        {
            full_version = true;
            developer_mode = false;
            test_mode = true;
            check_updates = true;
            version_name += " X";
        }

        // =============================================
        // ProgramInfo
        // =============================================

        version_code = PackageCompat.getVersionCode(this);
        // Dividing by 1000 turns the integer version code into a decimal client version, so a
        // version code of 1234 becomes 1.234.
        client_version = version_code / 1000.f;

        final String SHARED_PREFERENCE_KEY = "sTracksPrefsFile";
        SharedPreferences default_pref = getSharedPreferences(SHARED_PREFERENCE_KEY, MODE_PRIVATE);
        // The stored code is read before the current one is written, so version_code_old holds the
        // code from the previous launch, or 0 on a first install.
        version_code_old = default_pref.getInt("version_code", 0);
        SharedPreferences.Editor editor = default_pref.edit();
        editor.putInt("version_code", version_code);
        editor.apply();

        // =============================================
        // Init permission handler
        // =============================================

        permission_handler = new PermissionHandler(this, string_permissions)
        {
            // The anonymous subclass sends the handler's toasts and log lines through this
            // activity's own show_toast and log.
            @Override
            public void showToast(String msg)
            {
                show_toast(msg);
            }

            @Override
            public void writeLog(String msg)
            {
                log(msg);
            }
        };

        permission_handler.setLanguage(language);
        permission_handler.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Background location is added only when the intent asked for it. From Android 11 it is
        // left out until fine location has been granted, as the comment inside explains.
        if (accessBackgroundLocation)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                !permission_handler.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // We have to wait with Permission.ACCESS_BACKGROUND_LOCATION
                // until Permission.ACCESS_FINE_LOCATION has been granted.
            } else {
                permission_handler.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }
        // On Android 12 and later, Bluetooth scanning and connecting are runtime permissions, so
        // they join the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            permission_handler.add(Manifest.permission.BLUETOOTH_SCAN);
            permission_handler.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        // A result of 0 means nothing is missing. onCreate, the splash callback and
        // onRequestPermissionsResult all branch on this value.
        missing_permissions = permission_handler.check_permissions();

        // =============================================
        // Program Folder
        // =============================================

        program_folder = getFilesDir();

        // =============================================
        // Screen dimensions
        // =============================================

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // isInMultiWindowMode() exists only from Android 7, so on older versions the field
            // keeps its inherited value.
            multi_window_mode = isInMultiWindowMode();
        }

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display  = wm.getDefaultDisplay();

        Point size = new Point();
        // getSize gives the area available to the app, while getRealSize also counts system
        // decorations. This is why screen_height and screen_height_real can differ, for example by
        // the height of the navigation bar.
        display.getSize(size);
        screen_width  = size.x;
        screen_height = size.y;
        display.getRealSize(size);
        screen_height_real = size.y;

        screen_height_dp = PixelsToDip(screen_height);
        screen_width_dp = PixelsToDip(screen_width);
        screen_height_real_dp = PixelsToDip(screen_height_real);

        // =============================================
        // Language
        // =============================================

        language_def = getString(R.string.app_lang);
        language_init(language_def);

        // =============================================
        // Main Screen
        // =============================================

        main_layout = findViewById(R.id.main_layout);
        // A value of 0 clears any system UI visibility flags, so the status and navigation bars
        // show normally.
        main_layout.setSystemUiVisibility(0);

        // =============================================
        // Splash Screen
        // =============================================

        splash_layout = findViewById(R.id.splash_layout);
        // What a touch does depends on whether the help button is visible. If it is, lifting the
        // finger hides the splash. If not, pressing down only sets splash_anim_stopped. The
        // listener always returns true, so no touch reaches the views behind the splash.
        splash_layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (splash_button1.getVisibility() == View.VISIBLE)
                {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        splash_layout.setVisibility(View.GONE);
                }
                else
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        splash_anim_stopped = true;
                }
                return true;
            }
        });

        splash_progress_text = findViewById(R.id.splash_progress_text);
        splash_button_layout = findViewById(R.id.splash_button_layout);

        splash_button0 = findViewById(R.id.splash_button0);
        splash_button0.setTextColor(0xFF707070);
        splash_button0.setText("Home Page");
        splash_button0.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // The text turns white while the finger is down and grey again on release.
                // Returning false lets the click listener below still fire.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    ((Button) view).setTextColor(Color.WHITE);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    ((Button) view).setTextColor(0xFF707070);
                return false;
            }
        });
        splash_button0.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                open_web_page("http://www.vendor.example/sTracks");
            }
        });

        splash_button1 = (Button) findViewById(R.id.splash_button1);
        splash_button1.setTextColor(0xFF707070);
        splash_button1.setText("Help Pages");
        splash_button1.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    ((Button) view).setTextColor(Color.WHITE);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    ((Button) view).setTextColor(0xFF707070);
                return false;
            }
        });
        splash_button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                start_help_web_view("index.html");
            }
        });

        splash_button2 = (Button) findViewById(R.id.splash_button2);
        splash_button2.setTextColor(0xFF707070);
        splash_button2.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    ((Button) view).setTextColor(Color.WHITE);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    ((Button) view).setTextColor(0xFF707070);
                return false;
            }
        });
        splash_button2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                show_text_file(relnotes_file, false);
            }
        });

        // All three splash buttons start out hidden. While splash_button1 stays hidden, the splash
        // touch listener treats a touch as a request to stop the animation rather than to dismiss
        // the splash.
        splash_button0.setVisibility(View.GONE);
        splash_button1.setVisibility(View.GONE);
        splash_button2.setVisibility(View.GONE);

        splash_image_view = (ImageView) splash_layout.findViewById(R.id.anim_image);
        splash_image_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        splash_image_view.setImageResource(R.drawable.crankset256a);

        splash_image_view_shadow = (ImageView) splash_layout.findViewById(R.id.anim_image_shadow);
        splash_image_view_shadow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        splash_image_view_shadow.setImageResource(R.drawable.crankset256_shadow);

        splash_anim_progress = (ProgressBar) splash_layout.findViewById(R.id.anim_progress);

        ((TextView) splash_layout.findViewById(R.id.version_text)).setText("Version " + version_name);
        TextView build_time_view = (TextView) splash_layout.findViewById(R.id.build_time);

        // The build string is 19 characters long in the "yyyy/MM/dd HH:mm:ss" pattern. Keeping the
        // first 16 drops the ":ss" seconds, so only the date and the hours and minutes are shown.
        if (build_string.length() > 16)
            build_time_view.setText(build_string.substring(0, 16));
        else
            build_time_view.setText(build_string);

        ((TextView) splash_layout.findViewById(R.id.program_title)).setText(app_name);

        // =============================================
        // Start splash screen and init
        // =============================================

        int splash_ms = 1800;

        // The current-track file is set up only when all permissions are granted; otherwise the
        // splash callback goes to the permission dialog and never touches it.
        if (missing_permissions == 0)
            current_gps_file = new File(program_folder, "gps/current_track.gps");

        // The 1800 ms splash delay is skipped when a recorded track already exists, or when the
        // activity was started with a permission extra or a data URI.
        if ((current_gps_file != null && current_gps_file.exists()) || permission != null || intent.getData() != null)
            splash_ms = 0;

        startSplashAnimation(splash_ms, new Runnable()
        {
            @Override
            public void run()
            {
                // missing_permissions is read again when the splash ends. When it is 0, init runs
                // before start. The splash is hidden here only if no current track file exists;
                // otherwise it stays visible.
                if (missing_permissions == 0)
                {
                    activity_init();
                    activity_start();
                    if (!current_gps_file.exists())
                        splash_layout.setVisibility(View.GONE);
                }
                else
                {
                    // The request made here is answered in onRequestPermissionsResult, which
                    // repeats the init and start calls once everything is granted.
                    permission_request_dialog(false);
                }
            }
        });
        // If permissions are missing, they are requested by permission_request_dialog(..);
        // the results arrive in onRequestPermissionsResult(..)

        log(format("finished:  t = %d msec", getElapsedTime()));
    }

    // ==========================================================================
    // Lifecycle
    // ==========================================================================

    @Override
    protected void onRestart()
    {
        log("onRestart");
        super.onRestart();
    }

    // --------------------------------------------------------------------------

    @Override
    protected void onStart()
    {
        log("ON START");
        super.onStart();
    }

    // --------------------------------------------------------------------------

    @Override
    protected void onResume()
    {
        log("ON RESUME");
        if (wake_lock != null)
        {
            log("Acquire Wake Lock");
            // The lock is acquired on every resume and released in onPause, so it is held only
            // while the activity is in the foreground.
            wake_lock.acquire();
            turnScreenOn();
        }
        // interaction_t is refreshed on resume and on every user interaction, so it always holds
        // the time of the most recent activity by the user.
        interaction_t = getCurrentTime();
        super.onResume();
    }

    // --------------------------------------------------------------------------

    public void onUserInteraction()
    {
        interaction_t = getCurrentTime();
        super.onUserInteraction();
    }

    // --------------------------------------------------------------------------

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    // --------------------------------------------------------------------------

    @Override
    protected void onPause()
    {
        log("ON PAUSE " + (isFinishing() ? "(is finishing)" : ""));
        // isHeld() is checked first because releasing a PowerManager wake lock that is not held
        // throws an exception.
        if (wake_lock != null && wake_lock.isHeld())
        {
            log("Release Wake Lock");
            wake_lock.release();
        }
        super.onPause();
    }

    // --------------------------------------------------------------------------

    @Override
    protected void onStop()
    {
        log("ON STOP");
        // MapView statistics are written to the log on every stop, but only once a map view
        // exists.
        if (map_view != null)
        {
            log("");
            log("MapView Statistics");
            log(map_view.getStatistics());
            log("");
        }
        super.onStop();
    }

    // --------------------------------------------------------------------------

    @Override
    protected void onDestroy()
    {
        log("ON DESTROY");
        if (finished_by_user)
            log("finished_by_user");

        // The timer is cancelled, and the data service is told to disconnect only if
        // checkDataService() reports it, before the receivers are removed.
        if (cdt != null)
            cdt.cancel();
        if (checkDataService())
            startDataService("disconnect", null);

        if (wake_lock != null && wake_lock.isHeld())
        {
            log("Release Wake Lock");
            wake_lock.release();
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered. Each call has its own try block so one failure does not skip the next.
        try
        {
            log("unregister battery receiver");
            unregisterReceiver(batteryReceiver);
        }
        catch (Exception e)
        {
            log(e.toString());
        }

        try
        {
            log("unregister data receiver");
            unregisterReceiver(dataReceiver);
        }
        catch (Exception e)
        {
            log(e.toString());
        }

        try
        {
            // The writer is closed and set to null, so onCreate's null check also covers a writer
            // that has already been closed.
            if (log_writer != null)
                log_writer.close();
            log_writer = null;
        }
        catch (Exception e)
        {
            log(e.toString());
        }

        // A null token removes every pending callback and message, so nothing posted earlier, such
        // as the progress-dialog dismiss, runs after the activity is destroyed.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    // --------------------------------------------------------------------------

    public void onNewIntent(Intent intent)
    {
        log("ON NEW INTENT");
        // An intent delivered to the running instance is handed to handleIntent, rather than going
        // through onCreate's intent handling again.
        handleIntent(intent);
    }

    // --------------------------------------------------------------------------

    protected void onSaveInstanceState(Bundle outState)
    {
        log("ON SAVED INSTANCE STATE");
        View v = findViewById(android.R.id.content);
        // Pending input events such as queued clicks are cancelled, so none of them run after the
        // state has been saved.
        if (v != null)
            v.cancelPendingInputEvents();
    }

    // --------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        log("ON CONFIGURATION CHANGED");
        super.onConfigurationChanged(newConfig);

        String orient_text = "";
        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:    orient_text = "portrait";    break;
            case Configuration.ORIENTATION_LANDSCAPE:   orient_text = "landscape";   break;
            case Configuration.ORIENTATION_UNDEFINED:   orient_text = "undefined";   break;
        }

        // uiMode packs the device type and the night flag into one int, so each part is taken out
        // with its own mask. Types other than the three listed leave the text empty.
        int uimode_type = newConfig.uiMode & Configuration.UI_MODE_TYPE_MASK;
        String uimode_type_text = "";
        switch (uimode_type)
        {
            case Configuration.UI_MODE_TYPE_UNDEFINED: uimode_type_text = "undefined"; break;
            case Configuration.UI_MODE_TYPE_NORMAL:    uimode_type_text = "normal";    break;
            case Configuration.UI_MODE_TYPE_DESK:      uimode_type_text = "desk";      break;
        }
        int uimode_night = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        String uimode_text;
        if (uimode_night == Configuration.UI_MODE_NIGHT_YES)
            uimode_text = uimode_type_text += " (night)";
        else
            uimode_text = uimode_type_text += " (day)";

        log ("Configuration changed:");
        log ("orient = " + orient_text);
        log ("uimode = " + uimode_text);
        log ("");
    }

    // --------------------------------------------------------------------------

    @Override
    public void onBackPressed()
    {
        log("ON BACK PRESSED");
        // While the display is locked, Back does nothing at all.
        if (display_locked)
            return;

        // When the splash is showing, Back hides it only if the animation has ended. It always
        // sets splash_anim_stopped and never falls through to the checks below.
        if (splash_layout.getVisibility() == View.VISIBLE)
        {
            if (!splash_anim_running)
                splash_layout.setVisibility(View.GONE);
            splash_anim_stopped = true;
            return;
        }

        // ----------------------------------------
        // Other functions based on layout state
        // E.g. layout_configuring, srtm3_configuring, ...
        // ----------------------------------------

        if (layout_configuring)
            layout_finish_config(true);
        else if (srtm3_configuring)
            layout_srtm3_config(false);
        else if (started)
            standby_dialog();
        else
            exit_dialog();
    }

    // ==========================================================================
    // Key Events
    // ==========================================================================

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // result starts as true and is only replaced by the system's answer for keys passed on to
        // super, so volume events handled here are consumed.
        boolean result = true;
        int action  = event.getAction();
        int keycode = event.getKeyCode();
        switch (keycode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // When button_action[8] is 16 the key goes to the system untouched. Otherwise
                // every event is consumed here and the press is counted. A held key sends repeated
                // ACTION_DOWN events, so fewer than 3 downs before the ACTION_UP counts as a short
                // press.
                if (button_action[8] == 16)
                    result = super.dispatchKeyEvent(event);
                else
                {
                    if (action == KeyEvent.ACTION_DOWN)
                        volume_up_pressed++;
                    if (action == KeyEvent.ACTION_UP)
                    {
                        if (volume_up_pressed < 3)
                            call_button_action(8);
                        else
                            show_toast("Volume Up: Long");
                        volume_up_pressed = 0;
                    }
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // A locked display always takes this branch, whatever button_action[9] holds, so a
                // short press can unlock it. With the display unlocked and the action set to 16,
                // the key goes to the system.
                if ((!display_locked) && (button_action[9] == 16))
                    result = super.dispatchKeyEvent(event);
                else
                {
                    if (action == KeyEvent.ACTION_DOWN)
                        volume_down_pressed++;
                    if (action == KeyEvent.ACTION_UP)
                    {
                        // Volume Down allows up to 4 repeated ACTION_DOWN events before the
                        // release for a short press. A press held long enough to send 5 or more
                        // only shows a toast. On a locked display a short press unlocks it instead
                        // of running button action 9.
                        if (volume_down_pressed < 5)
                        {
                            if (display_locked)
                                lockDisplay(false);
                            else
                                call_button_action(9);
                        }
                        else
                            show_toast("Volume Down: Long");
                        // The counter is reset on every release, so each press is counted from
                        // zero.
                        volume_down_pressed = 0;
                    }
                }
                break;
            default:
                result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    // ==========================================================================
    // Activity Result
    // ==========================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        log("");
        log("Activity Result");
        log("requestCode =  " + requestCode);

        // Any result that arrives while the splash is visible is dropped without processing,
        // including permission-free results such as a camera picture.
        if (splash_layout.getVisibility() == View.VISIBLE)
        {
            log("skipped onActivityResult");
            return;
        }

        // ----------------------------------------
        // GPS Activation
        // (no resultCode handling)
        // ----------------------------------------

        if (requestCode == 9005)
        {
            // This request is handled before the resultCode check, so it returns even when the
            // user cancelled.
            log("GPS Activation Request");
            return;
        }

        // ----------------------------------------
        // Check resultCode for all other requests
        // ----------------------------------------

        if (resultCode != RESULT_OK)
        {
            // From here on, a cancelled or failed result ends processing for every remaining
            // request code.
            log("resultCode != RESULT_OK");
            return;
        }

        // ----------------------------------------
        // Fit Client OAUTH_REQUEST
        // ----------------------------------------

        if (requestCode == 9100)
        {
            log("resultCode == GoogleFitClient.OAUTH_REQUEST");
            // The fitness client resumes its connection only after the user has completed the
            // resolution activity with RESULT_OK.
            googleFitClient.connectAfterResolution();
            return;
        }

        // ----------------------------------------
        // Check data for further requests
        // ----------------------------------------

        if (data == null)
            log("data = null");

        // ----------------------------------------
        // Layout Page > Color Request
        // ----------------------------------------

        if (requestCode == 9001 && data != null)
        {
            int color1 = data.getIntExtra("color1", 0);
            int color2 = data.getIntExtra("color2", 0);
            int data_index = data.getIntExtra("param1", -1);
            // 0 is the default for missing colour extras, so a colour of exactly 0 (fully
            // transparent black) is treated as absent and the background is left unchanged.
            if (data_index != -1 && color1 != 0 && color2 != 0)
            {
                data_bg_clrs[data_index] = new int[]{color1, color2};
                layout_set_data_bg_color(data_index);
            }
        }

        // ----------------------------------------
        // GPS file Request
        // ----------------------------------------

        Bitmap newImage = null;
        if (data != null && requestCode == 9009)
        {
            if (data.hasExtra("file_path"))
            {
                String gps_path = data.getStringExtra("file_path");
                // Only paths ending in ".gps" are loaded; any other file returned for this request
                // is ignored.
                if (gps_path.endsWith(".gps"))
                    track_load_gps(new File(gps_path), null, false);
            }
        }

        // ----------------------------------------
        // Menu Start (Tracks resp. Course)
        // ----------------------------------------

        if (data != null && (
            requestCode == 9002 ||
            requestCode == 9008))
        {
            // The configuration is read again first, because the list screens may have changed it.
            read_config();

            // The extras are checked in a fixed order: go-to-courses, then login, then file path.
            // The first one present is handled and the method returns.
            if (data.hasExtra("extra_goto_courses"))
            {
                start_course_list(data.getStringExtra("extra_file_path"));
                return;
            }

            if (data.hasExtra("extra_login"))
            {
                int extra_login_int = data.getIntExtra("extra_login", 0);
                // A login value of 1 opens the sTracks login dialog and 2 opens the Strava web
                // view. Any other value returns without action.
                if (extra_login_int == 1)
                    stracks_login_dialog(null);
                if (extra_login_int == 2)
                    start_strava_web_view();
                return;
            }

            if (data.hasExtra("extra_file_path"))
            {
                String gps_path = data.getStringExtra("extra_file_path");
                // Only the first of these extras present is acted on. A file path with none of
                // them falls through to the return below without action.
                if (data.hasExtra("extra_course"))
                {
                    final File crs_file = new File(gps_path);
                    final int crs_dir = data.getIntExtra("extra_course", 0);
                    // Simplifying and loading the course runs on a background MyThread, and the
                    // data service is told to load the course only after the file has been
                    // written.
                    final MyThread thread = new MyThread()
                    {
                        public void run()
                        {
                            String crs_name = crs_file.getName();
                            // replace removes every ".trk" in the name, so "ride.trk" becomes
                            // "ride".
                            crs_name = crs_name.replace(".trk", "");
                            track_simplify(crs_name, crs_file, current_course_file);
                            course_load_trk(current_course_file, true);
                            // A direction of 1 loads the course forwards. Any other value,
                            // including the default 0, loads it reversed.
                            if (crs_dir == 1)
                                startDataService("load_current_course", "");
                            else
                                startDataService("load_current_course", "reverse");
                        }
                    };
                    thread.start();
                }
                else if (data.hasExtra("extra_resume"))
                {
                    final File resume_file = new File(gps_path);
                    track_load_trk(resume_file);
                }
                else if (data.hasExtra("extra_gps_file"))
                {
                    final File load_file = new File(gps_path);
                    track_load_gps(load_file, null, false);
                }
                else if (data.hasExtra("extra_txt_file"))
                {
                    File txt_file = new File(gps_path);
                    show_text_file(txt_file, false);
                }
                else if (data.hasExtra("extra_play"))
                {
                    final String track_name = gps_path;
                    play_track_dialog(track_name);
                }
                else if (data.hasExtra("extra_track_list_upload"))
                {
                    final File trk_file = new File(gps_path);
                    track_list_upload(3, trk_file);
                }
            }
            return;
        }

        // ----------------------------------------
        // Waypoint List Request
        // ----------------------------------------

        if (data != null && requestCode == 9004)
        {
            log("Waypoint File Request");

            // Refresh waypoint list
            read_waypoints(true);

            if (data.hasExtra("extra_new_waypoint"))
            {
                pick_waypoint("Waypoint", true);
                return;
            }

            if (data.hasExtra("extra_file_path"))
            {
                String file_path = data.getStringExtra("extra_file_path");
                log("file = " + file_path);
                File wp_file = new File(file_path);
                // A path that is not an existing regular file is only logged; no waypoint is read
                // and the map is left as it was.
                if (wp_file.isFile())
                {
                    // Read waypoint file
                    WayPoint wp = new WayPoint();
                    wp.read(wp_file);

                    // Show waypoint
                    if (data.hasExtra("extra_show_waypoint"))
                    {
                        // Show map view
                        if (view_visible[3])
                        {
                            int current_layout = viewPager.getCurrentItem();
                            // Starting from the current page, the position is increased until
                            // position_to_layout maps it to layout 3. The enabled check above
                            // makes sure such a page exists.
                            while (position_to_layout(current_layout) != 3)
                                current_layout++;
                            viewPager.setCurrentItem(current_layout, false);
                            map_overlay.setCenter(wp.getLocation(), true);
                            map_overlay.set_show_waypoints(true);
                            map_view.setZoom(15);
                            // The pager is locked once the map is centred and zoomed to level 15,
                            // so the map page stays on screen.
                            lock_view_pager();
                        }
                    }
                }
                else
                {
                    log(file_path + " non-existing.");
                }
            }
            return;
        }

        // ----------------------------------------
        // Waypoint Request
        // ----------------------------------------

        if (data != null & requestCode == 9003)
        {
            // Any coordinate extra that is missing defaults to 0, and the name defaults to empty.
            double wp_lat = 0;
            double wp_lon = 0;
            double wp_alt = 0;
            String wp_name = "";
            boolean show_dialog = false;

            if (data.hasExtra("waypoint_latitude"))
                wp_lat = data.getDoubleExtra("waypoint_latitude", 0);
            if (data.hasExtra("waypoint_longitude"))
                wp_lon = data.getDoubleExtra("waypoint_longitude", 0);
            if (data.hasExtra("waypoint_altitude"))
                wp_alt = data.getDoubleExtra("waypoint_altitude", 0);
            if (data.hasExtra("waypoint_name"))
                wp_name = data.getStringExtra("waypoint_name");
            if (data.hasExtra("waypoint_selected"))
                show_dialog = data.getBooleanExtra("waypoint_selected", false);

            Location map_location = new Location("map");
            map_location.setLatitude(wp_lat);
            map_location.setLongitude(wp_lon);
            // An altitude of -9999 means no altitude is set. Other values are rounded by adding
            // 0.5 and truncating: 123.6 becomes 124, but -3.7 gives -3.2 and truncates to -3.
            if (wp_alt != -9999)
                map_location.setAltitude((int) (wp_alt + 0.5));

            map_overlay.setCenter(map_location, true);
            // The map is always recentred on the point, while the waypoint dialog opens only when
            // the result marks the waypoint as selected.
            if (show_dialog)
                waypoint_dialog(wp_name, map_location);

            return;
        }

        // ---------------------------------------
        // Foto from Waypoint Dialog
        // ---------------------------------------

        if (requestCode == 9000)
        {
            log("requestCode = CAMERA_PIC");
            if (data != null)
            {
                Bundle extras = data.getExtras();
                if (extras == null)
                {
                    log("extras = null");
                    return;
                }
                // The camera returns its picture as a Bitmap under the "data" extra. A missing
                // extras bundle or bitmap ends processing before any upload.
                newImage = (Bitmap) extras.get("data");
                if (newImage == null)
                {
                    log("bitmap = null");
                    return;
                }
            }
            if (newImage != null && wp_image_view != null)
                wp_image_view.setImageBitmap(newImage);

            // The progress dialog is shown and made non-cancelable on the UI thread before the
            // upload thread starts, so the user cannot leave it during sending.
            final MyProgressDialog progressDialog = new MyProgressDialog(this);
            progressDialog.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_HORIZONTAL);
            progressDialog.setMessage("Sending Foto ... ");
            progressDialog.setCancelable(false);
            progressDialog.show();

            final Bitmap bmp = newImage;
            MyThread thread = new MyThread()
            {
                public void run()
                {
                    File file = new File(foto_folder, "waypoint.jpg");
                    // The bitmap is written to waypoint.jpg in the foto folder and sent on this
                    // background thread, which also reports progress to the dialog.
                    send_bitmap(this, bmp, file, progressDialog);

                    // The dismiss is posted to the main-thread handler because the dialog must be
                    // closed on the UI thread.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressDialog.dismiss();
                        }
                    });
                }
            };
            thread.start();

            return;
        }

        // ----------------------------------------
        // Strava Login Request
        // ----------------------------------------

        if (data != null && requestCode == 9007)
        {
            if (data.hasExtra("extra_access_code"))
            {
                String access_code = data.getStringExtra("extra_access_code");
                // The access code returned by the Strava web view is handed to the strava client
                // to complete the login.
                strava.login(access_code);
            }
        }
    }

    // ==========================================================================
    // Permission Request
    // ==========================================================================

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        log("onRequestPermissionsResult");
        log("requestCode = " + requestCode);
        // The rationale text depends on the language and on whether background location was
        // requested; the German text replaces the English one when the language is "Deutsch".
        String gps_rationale = "sTracks needs permission to access your location.";
        // Change for Background Location Permission
        if (accessBackgroundLocation)
        {
            gps_rationale = "START of recording from the GALAXY WATCH requires " +
                            "background location access. Please select 'Always allow' in the ";
            gps_rationale += "location permission settings.";
        }
        if (language.equals("Deutsch"))
        {
            gps_rationale = "sTracks benötigt Zugriff auf den genauen Standort.";
            if (accessBackgroundLocation)
            {
                gps_rationale = "Zum START der Aufzeichnung von der GALAXY WATCH muss der " +
                                "Standortzugriff im Hintergrund erlaubt sein. Bitte in den " +
                                "Standort Berechtigungen der App ";
                gps_rationale += "'Immer zulassen' auswählen.";
            }
        }
        // handle_results returns true only when all permissions are granted. That case repeats the
        // splash callback's init and start, and hides the splash without checking for a current
        // track.
        if (permission_handler.handle_results(gps_rationale, permissions, grantResults))
        {
            show_toast("All permissions granted.");
            log("All permissions granted.");
            missing_permissions = 0;
            activity_init();
            activity_start();
            splash_layout.setVisibility(View.GONE);
        }
        else
        {
            // On a partial grant, missing_permissions keeps its earlier non-zero value and the
            // activity is left uninitialised behind the splash.
            log("Not all permissions granted.");
        }

    }

    // ==========================================================================
    // Multi Window
    // ==========================================================================

    @Override
    public void onMultiWindowModeChanged(boolean in_multi_window)
    {
        log("onMultiWindowModeChanged: " + in_multi_window);
        // Changing to or from multi-window mode is only logged and shown as a toast; no layout is
        // recalculated here.
        if (in_multi_window)  show_toast("Multi-Window Start");
        else                  show_toast("Multi-Window End");
    }

}
