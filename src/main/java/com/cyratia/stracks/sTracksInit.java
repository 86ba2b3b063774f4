/*
 * Runs the main activity's one-time start-up work and routes incoming events into state shared
 * with the sTracksTimer hierarchy. folder_init resolves the storage roots and creates the working
 * folder tree. activity_init calls folder_init early, then logs device facts, wires the title-bar
 * and sensor listeners, builds the helper objects, reads the config, and registers the GNSS
 * callback and dataReceiver. dataReceiver turns service broadcasts into sensor, course and
 * trackpoint state. activity_start runs afterwards: it makes sure the data service is running,
 * then either reloads a track in progress or runs update and start-up checks on a worker thread.
 * init_popup_menu builds the main menu, whose item ids call_menu_action dispatches.
 */
package com.cyratia.stracks;

import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyratia.accounts.GoogleFitClient;
import com.cyratia.accounts.Strava;
import com.cyratia.ascent.TotalAscent;
import com.cyratia.share.app.SoftwareUpdate;
import com.cyratia.share.dialog.MyPopupMenu;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public abstract class sTracksInit extends sTracksTimer {

 /**
  * Sets every folder and file field that later code reads and creates the folders on disk. It must
  * run before anything that writes logs to log_folder or reads track, course or map files.
  * program_folder always points at internal storage, so only maps_folder_external depends on a
  * second external volume being present.
  */
 public void folder_init() {
  log("");
  log("FOLDER INIT");
  sd_root = Environment.getExternalStorageDirectory();    //  /storage/emulated/0 or /sdcard
  files_dir = getFilesDir();                              //  /data/data/com.cyratia.stracks/files  (internal storage)
  ext_files_dir = getExternalFilesDir(null);              //  /mnt/sdcard/Android/data/com.cyratia.stracks/files
  external_sd_root = null;
  external_files_dir = null;
  // Looks for a secondary external volume. getExternalFilesDirs can hold null entries for volumes
  // that are not mounted, and one entry equals the primary ext_files_dir; both are skipped. The
  // first remaining entry wins, and the loop stops there.
  File[] files = getExternalFilesDirs(null);
  for (File f : files) {
   if (f == null) continue;
   String path = f.getPath();
   if ((ext_files_dir!=null) && (ext_files_dir.getPath().equals(path))) continue;
   external_files_dir = f;
   // The root is the path cut before "/Android/", so
   // "/mnt/sdcard/Android/data/com.cyratia.stracks/files" gives "/mnt/sdcard". If the marker is
   // absent, external_files_dir is still set but external_sd_root stays null.
   int idx = path.indexOf("/Android/");                //  /mnt/sdcard/Android/data/com.cyratia.stracks/files
   if (idx != -1) external_sd_root = new File(path.substring(0,idx));  //  /mnt/sdcard
   break;
  }
  // Every folder below is derived from program_folder, so changing this one line moves the whole
  // tree. Trash and Server are nested inside Tracks and Courses.
  program_folder = files_dir;  //  internal storage
  maps_folder = new File(program_folder,"maps");
  maps_folder_external = null;
  if (external_files_dir != null) {
   maps_folder_external = new File(external_files_dir,"maps");
  }
  tmp_folder = new File(program_folder,"tmp");
  log_folder = new File(program_folder,"log");
  gps_folder = new File(program_folder,"gps");
  export_folder = new File(program_folder,"export");
  track_folder = new File(program_folder,"Tracks");
  track_trash_folder = new File(track_folder,"Trash");
  track_server_folder = new File(track_folder,"Server");
  course_folder = new File(program_folder,"Courses");
  course_trash_folder = new File(course_folder,"Trash");
  course_server_folder = new File(course_folder,"Server");
  waypoint_folder = new File(program_folder,"WayPoints");
  foto_folder = new File(program_folder,"Fotos");
  srtm3_folder = new File(program_folder,"srtm3");
  // create program folders
  if (!track_folder.exists()) track_folder.mkdir();
  // mkdir creates a single level only, so Tracks and Courses must be created before their Trash
  // and Server children. Reordering these lines would leave the nested folders missing on first
  // start. Return values are ignored, so a failed mkdir goes unnoticed here.
  if (!track_trash_folder.exists()) track_trash_folder.mkdir();
  if (!track_server_folder.exists()) track_server_folder.mkdir();
  if (!course_folder.exists()) course_folder.mkdir();
  if (!course_trash_folder.exists()) course_trash_folder.mkdir();
  if (!course_server_folder.exists()) course_server_folder.mkdir();
  if (!export_folder.exists()) export_folder.mkdir();
  if (!waypoint_folder.exists()) waypoint_folder.mkdir();
  if (!maps_folder.exists()) maps_folder.mkdir();
  if (!log_folder.exists()) log_folder.mkdir();
  if (!gps_folder.exists()) gps_folder.mkdir();
  if (!srtm3_folder.exists()) srtm3_folder.mkdir();
  if (!foto_folder.exists()) foto_folder.mkdir();
  if (!tmp_folder.exists()) tmp_folder.mkdir();
  if (maps_folder_external != null) {
   if (!maps_folder_external.exists()) maps_folder_external.mkdir();
  }
  // file definitions
  relnotes_file = new File(program_folder,"Release-Notes.txt");
  // These are plain File handles. Nothing is created here, and existence checks elsewhere, such as
  // current_gps_file in activity_start, decide behaviour.
  current_gps_file = new File(gps_folder,"current_track.gps");
  current_course_file = new File(program_folder,"current_course.trk");
  log_file = new File(log_folder,"logfile.txt");
  log_file_save = new File(log_folder,"logfile_save.txt");
  service_log_file = new File(log_folder,"service_log.txt");
  crash_file = new File(program_folder, "crash_report.txt");
  crash_file_save = new File(log_folder,"crash_report.txt");
  tracklist_log_file = new File(log_folder,"tracklist_log.txt");

  log("");
  // Logs each resolved root through log_file_path. That goes to the log file set up just above, so
  // the file definitions must come first.
  log_file_path("sd_root",sd_root);
  log("");
  log_file_path("files_dir",files_dir);
  log("");
  log_file_path("ext_files_dir",ext_files_dir);
  log("");
  log_file_path("external_sd_root",external_sd_root);
  log("");
  log_file_path("external_files_dir",external_files_dir);
  log("");
  log_file_path("program_folder",program_folder);
  log("");
 }

 /**
  * Smooths the heading by low-pass filtering its sine and cosine rather than the angle itself,
  * which avoids the jump at 0/360. The angle is in radians and k is the weight kept from the
  * previous state. Example with k = 0.5: a previous state of 350° (sin -0.174, cos 0.985) and a
  * new 10° (sin 0.174, cos 0.985) average to sin 0, cos 0.985, giving 0°, where averaging the
  * degrees would give 180°.
  */
 private void update_compass_heading(double angle, double k) {
  double alpha = k;
  compass_sin = alpha * compass_sin + (1-alpha) * Math.sin(angle);
  compass_cos = alpha * compass_cos + (1-alpha) * Math.cos(angle);
  float heading = (float)(Math.toDegrees(Math.atan2(compass_sin, compass_cos)));
  // atan2 returns -180..180 degrees, so negative results are shifted into 0..360. For example, -90
  // becomes 270.
  if (heading < 0) heading = heading + 360;
  compass_heading = heading;
  if (compass_view != null) compass_update();
  // In map_mode 2 the map view is rotated to the current heading on every compass update.
  if (map_mode == 2) map_view.setRotation(compass_heading);
 }

 /**
  * Main start-up sequence. The order matters: folder_init before file logging and asset copies,
  * the views before the listeners that use them, and read_config before the objects that take
  * configured values. The GNSS callback, dataReceiver and battery receiver are registered here and
  * are not removed in this method.
  */
 public void activity_init() {

  log("");
  log(format("ACTIVITY INIT  t = %d msec",getElapsedTime()));

  // timestamps

  GregorianCalendar c = new GregorianCalendar();
  // Formats the current time and the build, install and update times with the default locale. The
  // last three come from fields in milliseconds since the epoch, so a value of 0 prints the epoch
  // start.
  Date d1 = c.getTime();
  SimpleDateFormat dt_format1 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
  String timestamp = dt_format1.format(d1);

  d1 = new Date(build_time);
  SimpleDateFormat dt_format2 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
  String build_timestamp = dt_format2.format(d1);

  d1 = new Date(install_time);
  SimpleDateFormat dt_format3 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
  String install_timestamp = dt_format3.format(d1);

  d1 = new Date(update_time);
  SimpleDateFormat dt_format4 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
  String update_timestamp = dt_format4.format(d1);

  log("");
  log(timestamp);
  log("------------------------------");
  log("sTracks  %.3f / %s", client_version, svn_revision);
  log("------------------------------");
  log(pkg_name);
  log("");
  log("Target SDK: "+target_sdk);
  log("");
  log("Build Time: "+build_timestamp);
  log("Installed:  "+install_timestamp);
  log("Updated:    "+update_timestamp);

  // check folders

  folder_init();

  // Strict Mode

  if (Build.VERSION.SDK_INT >= 28) {
   // Strict Mode is turned on only on SDK 28 and newer, and only for a package name ending in
   // "devel". On those builds every VM violation is logged with its stack trace.
   if (pkg_name.endsWith("devel")) {
    StrictMode.VmPolicy.Builder vm_builder = new StrictMode.VmPolicy.Builder();
    vm_builder.detectAll();
    vm_builder.penaltyLog();
    // The listener runs on its own single-thread executor. Throwing there makes every violation
    // fatal except the four class names skipped below, so adding a name to that list is how a
    // violation type is tolerated.
    vm_builder.penaltyListener(Executors.newSingleThreadExecutor(), new StrictMode.OnVmViolationListener() {
     @Override
     public void onVmViolation(Violation v) {
      String name = v.getClass().getName();
      StringWriter sw = new StringWriter();
      v.printStackTrace(new PrintWriter(sw));
      log("Strict Mode");
      log(name);
      log("");
      log("Strack Trace");
      log(sw.toString());
      log("");
      // Violation types are compared by full class name, so a new violation subclass is not
      // matched by these checks and will throw.
      if (name.equals("android.os.strictmode.LeakedClosableViolation")) return;
      if (name.equals("android.os.strictmode.UnsafeIntentLaunchViolation")) return;
      if (name.equals("android.os.strictmode.IncorrectContextUseViolation")) return;
      if (name.equals("android.os.strictmode.InstanceCountViolation")) return;
      throw new RuntimeException("Strict Mode Violation",v);
     }
    });
    StrictMode.setVmPolicy(vm_builder.build());
   }
  }

  // layout, views

  layout_inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  white_layout = findViewById(R.id.white_layout);
  white_layout.setVisibility(View.INVISIBLE);
  black_layout = findViewById(R.id.black_layout);
  black_layout.setVisibility(View.GONE);
  // The black layout covers the screen while the display is dimmed. Any touch on it wakes the
  // screen, and returning true keeps the touch from reaching the views beneath.
  black_layout.setOnTouchListener(new View.OnTouchListener() {
   @Override
   public boolean onTouch(View v,MotionEvent ev) {
    turnScreenOn();
    return true;
   }
  });

  main_layout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
   @Override
   public void onSystemUiVisibilityChange(int visibility) {
   }
  });

  // ANT stuff

  PackageManager pm = getPackageManager();
  // Each getPackageInfo call throws when the named package is not installed. The empty catch then
  // leaves the matching version field at whatever it held before, and that value is what gets
  // logged below.
  try {
   PackageInfo pkg_info = pm.getPackageInfo("com.dsi.ant.plugins.antplus",0);
   if (pkg_info != null) {
    antplus_plugins_version = pkg_info.versionName;
   }
  } catch (Exception e) {
  }
  try {
   PackageInfo pkg_info = pm.getPackageInfo("com.dsi.ant.service.socket",0);
   if (pkg_info != null) {
    ant_radio_version = pkg_info.versionName;
   }
  } catch (Exception e) {
  }
  try {
   PackageInfo pkg_info = pm.getPackageInfo("com.dsi.ant.server",0);
   if (pkg_info != null) {
    ant_hal_version = pkg_info.versionName;
   }
  } catch (Exception e) {
  }
  try {
   PackageInfo pkg_info = pm.getPackageInfo("com.dsi.ant.usbservice",0);
   if (pkg_info != null) {
    ant_usb_version = pkg_info.versionName;
   }
  } catch (Exception e) {
  }

  log("ANT SERVICES");
  log("ant_radio_version = " + ant_radio_version);
  log("ant_hal_version = "  +  ant_hal_version);
  log("ant_usb_version = "  +  ant_usb_version);
  log("ant_plugins_version = "  +  antplus_plugins_version);
  log("");

  // strava activity upload

  strava = new Strava() {
   // Forwards the Strava client's callbacks to this activity, including new access and refresh
   // tokens with their expiration, plus toasts, acknowledge dialogs and log lines.
   public void update(String access_token, String refresh_token, long expiration, boolean first_time) {
    strava_update(access_token,refresh_token,expiration,first_time);
   }
   public void ack(String title, String text) {
    acknowledge(title,text);
   }
   public void showToast(String s) {
    show_toast(s);
   }
   public void writeLog(String s) {
    log(s);
   }
  };

  // title bar definitions

  title_height = (int)(screen_height_dp/17);
  // The title height starts at one seventeenth of the screen height in dp, then is clamped to
  // 35..50 dp. For example, 680 dp gives 40, 500 dp gives 29 raised to 35, and 900 dp gives 52 cut
  // to 50.
  if (title_height < 35) title_height = 35;
  if (title_height > 50) title_height = 50;
  title_bar = findViewById(R.id.title_bar);
  title_bar.getLayoutParams().height = DipToPixels(title_height);
  title_view = findViewById(R.id.title_text);
  title_view.setClickable(true);
  title_image1a = findViewById(R.id.title_image1a);
  title_image1b = findViewById(R.id.title_image1b);
  title_image1c = findViewById(R.id.title_image1c);
  title_image1d = findViewById(R.id.title_image1d);
  title_image_lock = findViewById(R.id.title_image_lock);
  title_image_lock.setClickable(false);
  title_progress = findViewById(R.id.title_progress);
  title_menu_button = findViewById(R.id.title_menu_button);

  // title button events

  title_view.setOnTouchListener(new View.OnTouchListener() {
   // Tracks press state so update_title can draw the title as pressed.
   public boolean onTouch(View v,MotionEvent ev) {
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
     title_bar_touched = true;
    }
    if (ev.getAction() == MotionEvent.ACTION_UP) {
     title_bar_touched = false;
    }
    update_title();
    // Returning false lets the click and long-click listeners below still receive the gesture.
    return false;
   }
  });
  // A tap is ignored while the display is locked. In layout configuration mode it opens the config
  // help page; otherwise it runs button action 6.
  title_view.setOnClickListener(new View.OnClickListener() {
   public void onClick(View v) {
    if (display_locked) return;
    if (layout_configuring) {
     start_help_web_view("config_page.html");
    } else {
     call_button_action(6);
    }
   }
  });
  // Clears the pressed state first, because the release that ends a long press is handled after
  // this callback. Returning true in every case stops a click from also firing. Button action 7
  // runs only when the display is neither locked nor being configured.
  title_view.setOnLongClickListener(new View.OnLongClickListener() {
   public boolean onLongClick(View v) {
    vibrate();
    title_bar_touched = false;
    update_title();
    if (display_locked) return true;
    if (layout_configuring) return true;
    call_button_action(7);
    return true;
   }
  });
  title_menu_button.setOnClickListener(new View.OnClickListener() {
   public void onClick(View v) {
    popup_menu.show(1, -1, R.style.animation_slide_in_out_right);
   }
  });
  // The long press opens the developer dialog only in developer mode; otherwise the press is
  // consumed without effect.
  title_menu_button.setOnLongClickListener(new View.OnLongClickListener() {
   public boolean onLongClick(View v) {
    if (developer_mode) {
     vibrate();
     developer_dialog();
    }
    return true;
   }
  });

  // program updates

  prog_update = new SoftwareUpdate(this,program_folder,"stracks","sTracks",version_code * 0.001f) {
   // The update checker gets the current version as version_code scaled by 0.001, so 1234 becomes
   // 1.234. Its log and error callbacks are routed to this activity.
   public void write_log(String s) {
    log(s);
   }
   public void error_handler(String s) {
    show_toast("Update Error: "+s);
   }
  };
  // Developer mode switches both the update host and the update folder, so the two builds fetch
  // from separate locations.
  if (developer_mode) {
   prog_update.set_host(developer_server);        // developer update server
   prog_update.set_update_dir("stracks_devel");   // developer update folder
  } else {
   prog_update.set_host(update_server);           // production update server
   prog_update.set_update_dir("stracks");         // production update folder
  }
  prog_update.set_svn_revision(svn_revision);
  prog_update.set_build_time(build_string);
  prog_update.set_prefs_name("sTracksPrefsFile");

  // google fit access

  googleFitClient = new GoogleFitClient(this) {
   public void toast(String s) {
    show_toast(s);
   }
   public void ack(String title, String message) {
    acknowledge(title,message);
   }
   public void write_log(String s) {
    log(s);
   }
  };
  // connectSilent is called on every start, right after the client is built.
  googleFitClient.connectSilent();

  // copy the release notes file

  assets.copyFile("Release-Notes.txt",relnotes_file);

  // fonts

  tf_mono = Typeface.MONOSPACE;
  tf_roboto = assets.getTypeface("Roboto-Regular.ttf");

  // user agent, permissions

  user_agent = "Mozilla/5.0 (Linux; Android 11; Pixel 3a Build/RQ2A.210305.006; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/89.0.4389.105 Mobile Safari/537.36";   // fallback user agent
  // A fixed fallback user agent is kept in case WebSettings.getDefaultUserAgent throws. Any
  // exception is swallowed and the fallback stays.
  try {
   user_agent = WebSettings.getDefaultUserAgent(this);
  } catch (Exception e) {
  }
  log("");
  log("user agent: "+user_agent);
  log("");
  log("Manifest Permissions");
  // Lists the manifest-requested permissions without their "android.permission." prefix.
  // Permissions with another prefix are not logged. A null list is skipped, and any exception ends
  // the listing quietly.
  try {
   PackageInfo pkg_info = pm.getPackageInfo(pkg_name, PackageManager.GET_PERMISSIONS);
   String[] req_permissions = pkg_info.requestedPermissions;
   if (req_permissions != null) {
    for (String s : req_permissions) {
     if (s.startsWith("android.permission.")) {
      s = s.replace("android.permission.","");
      log(s);
      // installPackages is only ever set to true here, never reset, so it reflects whether
      // INSTALL_PACKAGES appears in the manifest.
      if (s.equals("INSTALL_PACKAGES")) installPackages = true;
     }
    }
   }
  } catch (Exception e) {
  }
  log("");
  if (installPackages) {
   log("INSTALL_PACKAGES = YES");
  } else {
   log("INSTALL_PACKAGES = NO");
  }
  log("");
  // Reports whether the permission is currently granted through permission_handler, as opposed to
  // only being requested in the manifest as listed above.
  if (permission_handler.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
   log("WRITE_EXTERNAL_STORAGE: YES");
  } else {
   log("WRITE_EXTERNAL_STORAGE: NO");
  }

  log("");
  log_file_path("program_folder",program_folder);

  // log ANDROID SDK, display and memory

  String android_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);

  log("");
  log("developer mode = "+developer_mode);
  log("");
  log("ANDROID     "+Build.VERSION.RELEASE);
  log("SDK         "+Build.VERSION.SDK_INT);
  log("BOARD       "+Build.BOARD);
  log("BRAND       "+Build.BRAND);
  log("DEVICE      "+Build.DEVICE);
  log("DISPLAY     "+Build.DISPLAY);
  log("ID          "+Build.ID);
  log("MODEL       "+Build.MODEL);
  log("PRODUCT     "+Build.PRODUCT);
  log("TAGS        "+Build.TAGS);
  log("TIME        "+Build.TIME);
  log("");
  log("ANDROID_ID  "+android_id);
  log("");
  log("saved state =  " + saved_state);
  log("");
  log("Display Width  %4d px / %3.0f dp",screen_width,screen_width_dp);
  log("Display Height %4d px / %3.0f dp",screen_height,screen_height_dp);
  log("Real    Height %4d px / %3.0f dp",screen_height_real,screen_height_real_dp);
  log("");
  log("fontScale = %.2f",getResources().getConfiguration().fontScale);
  log("");
  final Runtime runtime = Runtime.getRuntime();
  // The runtime's memory limit is converted to MB and kept in max_memory for later use. Free
  // memory is only logged.
  max_memory = runtime.maxMemory() / (1024f * 1024f);
  log("Max  Memory: %5.2f MB",max_memory);
  log("Free Memory: %5.2f MB",runtime.freeMemory() / (1024f * 1024f));

  // internal storage space

  log("");
  log("Free Space");
  File files_dir = getFilesDir();                              // /data/data/com.cyratia.stracks/files  (internal storage)
  // Free and total space are block counts times block size, divided by 1024×1024. For example,
  // 1,000,000 free blocks of 4096 bytes log as about 3906 MB.
  StatFs sFile = new StatFs(files_dir.getPath());
  long total_blocks = sFile.getBlockCountLong();
  long block_size = sFile.getBlockSizeLong();
  long free_blocks = sFile.getAvailableBlocksLong();
  float mb = 1024.0f*1024.0f;
  float free_mb = free_blocks * sFile.getBlockSizeLong() / mb;
  float total_mb = total_blocks * block_size / mb;
  log("internal : %.0f / %.0f MB",free_mb,total_mb);
  // external storage space
  File[] dirs = getExternalFilesDirs(null);
  // Logs every mounted external files directory as sdcard-0, sdcard-1 and so on. Null entries for
  // unmounted volumes are skipped without using up a number.
  int sdcard_nr = 0;
  for (File dir : dirs) {
   if (dir == null) continue;
   sFile = new StatFs(dir.getPath());
   total_blocks = sFile.getBlockCountLong();
   block_size = sFile.getBlockSizeLong();
   free_blocks = sFile.getAvailableBlocksLong();
   free_mb = free_blocks * sFile.getBlockSizeLong() / mb;
   total_mb = total_blocks * block_size / mb;
   log("sdcard-%d : %.0f / %.0f MB", sdcard_nr, free_mb, total_mb);
   sdcard_nr++;
  }
  log("");

  // device name, time zones, country codes

  device_name = Build.MODEL;

  GregorianCalendar cal = new GregorianCalendar();    //  calculate GMT offset
  // gmt_offset is the default time zone's offset from UTC in milliseconds at the current instant,
  // so it includes any daylight-saving shift in effect.
  gmt_offset = cal.getTimeZone().getOffset(cal.getTime().getTime());
  country_code = Locale.getDefault().getCountry();   // ISO 3166-1 alpha-2 two letter country code: US, CH, DE
  log("Locale Country Code: "+country_code);
  language_code = Locale.getDefault().getLanguage();   // ISO 639-1 two letter language code: en, de, fr
  log("Locale Language Code: "+language_code);

  // simcard country code

  final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
  // When a SIM is ready, its country code replaces the locale country. Otherwise the locale value
  // stays.
  int sim_state = tm.getSimState();
  if (sim_state == TelephonyManager.SIM_STATE_READY) {
   country_code = tm.getSimCountryIso();
   log("Simcard Country Code: "+country_code);
  }
  // The comparison ignores case because the SIM country code is not necessarily upper case. Only
  // "US" selects unit system 1 (miles and feet); every other code selects 0.
  if (country_code.equalsIgnoreCase("US")) {
   unit_system = 1;  //   miles / feet
  } else {
   unit_system = 0;
  }
  // The emulator flag is derived only from the product names "google_sdk" and "sdk".
  emulator = Build.PRODUCT.equals("google_sdk") || Build.PRODUCT.equals("sdk");
  log("");
  log("EMULATOR = "+emulator);
  log("");

  // list the sensors

  sensor_manager = (SensorManager)getSystemService(SENSOR_SERVICE);
  log("Sensors:");
  // Logs every sensor as Sensor-00, Sensor-01 and so on, numbered by position in the returned
  // list.
  List<Sensor> sensorList = sensor_manager.getSensorList(Sensor.TYPE_ALL);
  for (int n=0; n<sensorList.size(); n++) {
   log(format("Sensor-%02d: ",n)+sensorList.get(n).getName());
  }
  log("");

  // barometer sensor

  barometer = sensor_manager.getDefaultSensor(Sensor.TYPE_PRESSURE);
  // A missing barometer leaves barometer null and is only logged. Code that reads barometer has to
  // allow for null.
  if (barometer == null) log("NO BAROMETER SENSOR");

  // accelerometer, magnetometer

  magnetometer_sensor = sensor_manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
  accelerometer_sensor = sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
  orientation_sensor = sensor_manager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

  // light_sensor

  light_sensor = sensor_manager.getDefaultSensor(Sensor.TYPE_LIGHT);

  // compass sensor

  compass_sensor_listener = new SensorEventListener() {
   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }
   @Override
   public void onSensorChanged(SensorEvent event) {
    // For this listener's sensor type, values[0] is the azimuth in degrees. It is used directly as
    // compass_heading without the smoothing in update_compass_heading.
    compass_heading = event.values[0];
    if (compass_view != null)    compass_update();
    if (map_mode == 2) {
     map_view.setRotation(compass_heading);
    }
   }
  };

  // Handles light, accelerometer and magnetic-field events in one listener by checking each
  // event's sensor type. In this method it is registered only with the light sensor, below.
  SensorEventListener light_listener = new SensorEventListener() {
   @Override
   public void onAccuracyChanged(Sensor sensor, int i) {
   }
   @Override
   public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
     ambient_light = event.values[0];
    }
    // Each accelerometer and magnetometer axis is low-pass filtered with equal weight on the old
    // and new value. For example, an old value of 10 and a new reading of 20 give 15.
    final float alpha = 0.5f;
    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
     for (int n=0; n<3; n++) {
      accelerometer_values[n] = alpha * accelerometer_values[n] + (1-alpha) * event.values[n];
     }
    }
    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
     for (int n=0; n<3; n++) {
      magnetometer_values[n] = alpha * magnetometer_values[n] + (1-alpha) * event.values[n];
     }
     // The heading is recomputed only on magnetic events, from the latest smoothed accelerometer
     // and magnetometer vectors. getOrientation's azimuth is in radians, which is what
     // update_compass_heading expects, and it is smoothed again there with k = 0.5.
     float[] rotation_matrix = new float[9];
     SensorManager.getRotationMatrix(rotation_matrix,null,accelerometer_values,magnetometer_values);
     float[] orientation = new float[3];
     orientation = SensorManager.getOrientation(rotation_matrix,orientation);
     float heading = orientation[0];
     update_compass_heading(heading,0.5);
    }
   }
  };

  // The light listener is registered only when a light sensor exists.
  if (light_sensor != null) {
   sensor_manager.registerListener(light_listener,light_sensor,SensorManager.SENSOR_DELAY_NORMAL);
  }

  // ----------------------
  // BATTERY BROADCASTER
  // ----------------------

  IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
  // batteryReceiver gets the sticky ACTION_BATTERY_CHANGED broadcast, so it receives the current
  // battery state as soon as it is registered.
  registerReceiver(batteryReceiver, iFilter);

  // ----------------------------
  // BLUETOOTH
  // ----------------------------

  btManager = null;
  btAdapter = null;

  // determine whether BLE is supported on the device
  if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
   // btAdapter stays null unless the device reports BLE and the Bluetooth service returns a
   // manager.
   btManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
   if (btManager != null) {
    btAdapter = btManager.getAdapter();
   }
  }

  // Check for BLE support.
  if (btAdapter == null) {
   // The toast shows whenever btAdapter is null, which covers both no BLE feature and no adapter.
   show_toast("Bluetooth not supported.");
  }

  AudioManager audio_manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

  // read the config file

  read_config();

  // total ascent initialization

  totalAsc = new TotalAscent() {
   // TotalAscent's log output is routed to the activity log.
   public void writeLog(String s) {
    log(s);
   }
  };
  // Set after read_config, so any values that read_config loads into ascent_eps and point_mindist
  // are the ones TotalAscent receives.
  totalAsc.setAscentEps(ascent_eps);
  totalAsc.setMinDist(point_mindist);

  // try to refresh the Strava access token

  if (!strava_access_token.equals("")) {
   // The token refresh is attempted only when a non-empty access token is stored. It comes after
   // read_config for the same reason as the lines above.
   strava.refresh();
  }

  locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
  // SDK 24 and newer use GnssStatus.Callback. Older systems fall back to the GpsStatus listener.
  // Both paths fill the same sat* arrays for the sky view.
  if (Build.VERSION.SDK_INT>=24) {
   locationManager.registerGnssStatusCallback(new GnssStatus.Callback() {
    @Override
    public void onStarted() {
     log("GPS_EVENT: started");
    }
    public void onStopped() {
     log("GPS_EVENT: stopped");
    }
    public void onFirstFix(int ttff) {
     log(format("GPS_EVENT: first fix (%d msec)",ttff));
    }
    public void onSatelliteStatusChanged(GnssStatus status) {
     // The arrays are rebuilt from index 0 on each status update, so entries past the new
     // satNumber are stale and must not be read.
     satNumberUsed = 0;
     int n_sat = status.getSatelliteCount();   // number of satellites "in view"
     // Capping the count at satNumberMax keeps n_displayed within the arrays. Satellites beyond
     // the cap are never examined, even if earlier ones are skipped.
     if (n_sat > satNumberMax) n_sat = satNumberMax;
     int n_displayed = 0;
     for (int n=0; n<n_sat; n++) {
      float snr = status.getCn0DbHz(n);
      // Satellites below 1.4 dB-Hz are dropped and not counted in satNumberUsed, so that count
      // covers only satellites that are shown. For example, 20 in view with a cap of 16 and 3 weak
      // signals gives satNumber 13.
      if (snr < 1.4f) continue;   // skip weak signals
      boolean used_in_fix = status.usedInFix(n);
      if (used_in_fix) satNumberUsed++;
      // n indexes the full status list, while n_displayed packs the kept satellites together with
      // no gaps.
      satType[n_displayed]   = status.getConstellationType(n);
      satSnr[n_displayed]       = status.getCn0DbHz(n);
      satID[n_displayed]        = status.getSvid(n);
      satAzimuth[n_displayed]   = status.getAzimuthDegrees(n);
      satElevation[n_displayed] = status.getElevationDegrees(n);
      satUsed[n_displayed] = status.usedInFix(n);
      satAlmanac[n_displayed] = status.hasAlmanacData(n);
      satEphemeris[n_displayed] = status.hasEphemerisData(n);
      n_displayed++;
     }
     satNumber = n_displayed;  // satellites displayed in Sky View
    }
   });
  } else {
   // The legacy listener pulls a fresh GpsStatus on each satellite-status event. The maximum
   // satellite count and time to first fix read here are not used further.
   locationManager.addGpsStatusListener(new GpsStatus.Listener() {
    @Override
    public void onGpsStatusChanged(int gps_event) {
     if (gps_event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
      GpsStatus gps_status = locationManager.getGpsStatus(null);
      int max_satellites = gps_status.getMaxSatellites();
      int ttff = gps_status.getTimeToFirstFix();   //  Time to first fix in msec
      Iterable<GpsSatellite> satellites = gps_status.getSatellites();
      // index is the packed write position, and satNumber is reset to 0 before filling.
      int index = 0;
      satNumber = 0;
      satNumberUsed = 0;
      for (GpsSatellite sat : satellites) {
       float snr = sat.getSnr();
       if (snr < 1.4f) continue;   // skip weak signals
       if (sat.usedInFix()) satNumberUsed++;
       // Without a constellation field, the type is guessed from PRN ranges. Codes 1 and 3 match
       // the GnssStatus GPS and GLONASS constellation constants, so satType means the same in both
       // branches.
       if (sat.getPrn() <= 32) {
        satType[index] = 1;   // GPS
       } else if (sat.getPrn() <= 96) {
        satType[index] = 3;   // GLONASS
       } else {
        satType[index] = 5;
       }
       satSnr[index]       = sat.getSnr();
       satID[index]        = sat.getPrn();
       satAzimuth[index]   = sat.getAzimuth();
       satElevation[index] = sat.getElevation();
       satUsed[index] = sat.usedInFix();
       satAlmanac[index] = sat.hasAlmanac();
       satEphemeris[index] = sat.hasEphemeris();
       index++;
       // The loop stops once the arrays are full, so later satellites are ignored.
       if (index == satNumberMax) break;
      }
      satNumber = index;  // satellites displayed in Sky View
     }
     if (gps_event == GpsStatus.GPS_EVENT_STARTED) {
      log("GPS_EVENT: started");
     }
     if (gps_event == GpsStatus.GPS_EVENT_STOPPED) {
      log("GPS_EVENT: stopped");
     }
     if (gps_event == GpsStatus.GPS_EVENT_FIRST_FIX) {
      log("GPS_EVENT: first fix");
     }
    }
   });
  }

  // Receives three broadcast actions: a track command, device status messages, and trackpoints
  // from the data service. While a track is loading, every broadcast is dropped, so the updates it
  // carries are lost rather than queued.
  dataReceiver = new BroadcastReceiver() {
   @Override
   public void onReceive(Context context,Intent intent) {
    if (track_loading) {
     return;
    }
    String action = intent.getAction();
    // Only the command value "start" has an effect. A null or other value is ignored.
    if (action.equals("sTracks_Provider_Track_Cmd")) {
     String cmd = intent.getStringExtra("value");
     if (cmd != null) {
      if (cmd.equals("start")) track_start();
     }
    } else if (action.equals("STRACKS_UPDATE_DEVICE_MESSAGE")) {
     // update devices depending on the message
     String device = intent.getStringExtra("device");  // can be network
     String device_name = intent.getStringExtra("name");  // name of device (if device != network)
     String msg = intent.getStringExtra("msg");  // can be: error
     String value = intent.getStringExtra("val");  // can be error message  (if msg = error)
     log("");
     log("UPDATE_DEVICE_MESSAGE");
     log("device: "+device);
     if (!device_name.equals("")) log("name:   "+device_name);
     log("msg:    "+msg);
     log("value:  "+value);
     // Network messages record wifi and mobile availability separately. Only the msg value
     // "available" sets the flag true; any other msg clears it.
     if (device.equals("network")) {
      if (value.equals("wifi")) {
       network_wifi_connected = msg.equals("available");
      } else if (value.equals("mobile")) {
       network_mobile_connected = msg.equals("available");
      }
     } else if (device.equals("gps")) {
      gps_available = msg.equals("available");
     } else if (device.equals("bt_log")) {
      // For bt_log, the name extra carries a file path, and that file is shown in the text viewer.
      File file = new File(device_name);
      show_text_file(file,true);
     } else if (device.equals("bt_hrate")) {  // heart sensor, data service
      if (msg.equals("error")) show_toast("Error: " + value);
      // Connect states used by every Bluetooth sensor below: 0 after connected or disconnected, 1
      // when unavailable, 2 when available. A connected message also saves the name and address
      // through write_config, so the sensor is remembered.
      if (msg.equals("connected")) {
       bt_hrate_connect_state = 0;
       bt_hrate_device_name = device_name;   // need this for heading in device dialog
       bt_hrate_connect_name = device_name;
       bt_hrate_connect_address = value;
       write_config();
      }
      if (msg.equals("available")) {
       // The battery request is delayed 2.5 s after the sensor becomes available rather than sent
       // at once.
       bt_hrate_connect_state = 2;   // now we can retrieve battery status
       handler.postDelayed(new Runnable() {
        public void run() {
         startDataService("bt_status","hrt","battery");
        }
       },2500);
      }
      // Disconnecting clears the device name, address and battery but keeps bt_hrate_connect_name,
      // so the last sensor's name stays available.
      if (msg.equals("unavailable")) bt_hrate_connect_state = 1;
      if (msg.equals("disconnected")) {
       bt_hrate_connect_state = 0;
       bt_hrate_device_name = "";
       bt_hrate_connect_address = "";
       bt_hrate_battery_level = "";
      }
      if (msg.equals("battery")) bt_hrate_battery_level = value;
      // The open Bluetooth dialog is refreshed only when it shows this sensor type ("hrt"), so
      // messages from other sensors leave it unchanged.
      if (bt_dialog != null) {
       if (bt_dialog.getType().equals("hrt")) {
        bt_dialog.setConnectName(bt_hrate_connect_name);
        bt_dialog.setConnectAddress(bt_hrate_connect_address);
        bt_dialog.setConnectState(bt_hrate_connect_state);
        bt_dialog.setBatteryLevel(bt_hrate_battery_level);
        bt_dialog.update();
       }
      }
     } else if (device.equals("bt_power")) {  // power sensor, data service
      // s and color_id are always passed to the dialog's message line below. s stays empty unless
      // a calibration message arrives.
      String s = "";
      int color_id = Color.rgb(0,0,170);
      if (msg.equals("connected")) {
       bt_power_connect_state = 0;
       bt_power_device_name = device_name;   // heading in device dialog
       bt_power_connect_name = device_name;
       bt_power_connect_address = value;
       write_config();
      }
      if (msg.equals("unavailable")) bt_power_connect_state = 1;
      if (msg.equals("available")) {
       bt_power_connect_state = 2;   // now we can retrieve battery status
       handler.postDelayed(new Runnable() {
        public void run() {
         startDataService("bt_status","pwr","battery");
        }
       },2500);
      }
      if (msg.equals("disconnected")) {
       bt_power_connect_state = 0;
       bt_power_device_name = "";
       bt_power_connect_address = "";
       bt_power_battery_level = "";
      }
      if (msg.equals("battery")) bt_power_battery_level = value;
      // A calibration value that starts with "20" is reported as success only when it equals
      // "200C01", and as failure otherwise. A value with any other prefix is reported as
      // calibration not available.
      if (msg.equals("calibration")) {
       if (value.startsWith("20")) {   // example: 200C01
        if (value.equals("200C01")) {
         color_id = Color.rgb(0,0,170);
         s = "Calibration Success  (" + value + ")";
        } else {
         color_id = Color.rgb(255,0,0);
         s = "Calibration failed  (" + value + ")";
        }
       } else {
        color_id = Color.rgb(255,0,0);
        s = "Calibration not available.";
       }
      }
      if (bt_dialog != null) {
       if (bt_dialog.getType().equals("pwr")) {
        bt_dialog.setMessage(s,color_id);
        bt_dialog.setConnectName(bt_power_connect_name);
        bt_dialog.setConnectAddress(bt_power_connect_address);
        bt_dialog.setConnectState(bt_power_connect_state);
        bt_dialog.setBatteryLevel(bt_power_battery_level);
        bt_dialog.update();
        // While the power dialog is open, each message schedules another battery request 2 s
        // later. It is sent only if the sensor is still in state 2 when the delay ends. The
        // cadence, temperature and fitness branches do the same with 2 s, 2 s and 2.5 s delays.
        handler.postDelayed(new Runnable() {
         public void run() {
          if (bt_power_connect_state == 2) startDataService("bt_status","pwr","battery");
         }
        },2000);
       }
      }
     } else if (device.equals("bt_cadence")) {  // cadence sensor, data service
      if (msg.equals("connected")) {
       bt_cadence_connect_state = 0;
       bt_cadence_device_name = device_name;    // for heading in device dialog
       bt_cadence_connect_name = device_name;
       bt_cadence_connect_address = value;
       write_config();
      }
      if (msg.equals("available")) {
       bt_cadence_connect_state = 2;   // now we can retrieve battery status
       handler.postDelayed(new Runnable() {
        public void run() {
         startDataService("bt_status","cad","battery");
        }
       },2500);
      }
      if (msg.equals("unavailable")) bt_cadence_connect_state = 1;
      if (msg.equals("disconnected")) {
       bt_cadence_connect_state = 0;
       bt_cadence_device_name = "";
       bt_cadence_connect_address = "";
       bt_cadence_battery_level = "";
      }
      if (msg.equals("battery")) bt_cadence_battery_level = value;
      if (bt_dialog != null) {
       if (bt_dialog.getType().equals("cad")) {
        bt_dialog.setConnectName(bt_cadence_connect_name);
        bt_dialog.setConnectAddress(bt_cadence_connect_address);
        bt_dialog.setConnectState(bt_cadence_connect_state);
        bt_dialog.setBatteryLevel(bt_cadence_battery_level);
        bt_dialog.update();
        handler.postDelayed(new Runnable() {
         public void run() {
          if (bt_cadence_connect_state == 2) startDataService("bt_status","cad","battery");
         }
        },2000);
       }
      }
     } else if (device.equals("bt_temperature")) {  // temperature sensor, data service
      if (msg.equals("connected")) {
       bt_temp_connect_state = 0;
       bt_temp_device_name = device_name;   // heading in device dialog
       bt_temp_connect_name = device_name;
       bt_temp_connect_address = value;
       write_config();
      }
      // Temperature and fitness sensors only record state 2 when available. They do not schedule a
      // battery request the way the heart-rate, power and cadence branches do.
      if (msg.equals("available")) bt_temp_connect_state = 2;
      if (msg.equals("unavailable")) bt_temp_connect_state = 1;
      if (msg.equals("disconnected")) {
       bt_temp_connect_state = 0;
       bt_temp_device_name = "";
       bt_temp_connect_address = "";
       bt_temp_battery_level = "";
      }
      if (msg.equals("battery")) bt_temp_battery_level = value;
      if (bt_dialog != null) {
       if (bt_dialog.getType().equals("tmp")) {
        bt_dialog.setConnectName(bt_temp_connect_name);
        bt_dialog.setConnectAddress(bt_temp_connect_address);
        bt_dialog.setConnectState(bt_temp_connect_state);
        bt_dialog.setBatteryLevel(bt_temp_battery_level);
        bt_dialog.update();
        handler.postDelayed(new Runnable() {
         public void run() {
          if (bt_temp_connect_state == 2) startDataService("bt_status","tmp","battery");
         }
        },2000);
       }
      }
     } else if (device.equals("bt_fitness")) {  // fitness device, data service
      if (msg.equals("connected")) {
       bt_fitness_connect_state = 0;
       bt_fitness_device_name = device_name;   // heading in device dialog
       bt_fitness_connect_name = device_name;
       bt_fitness_connect_address = value;
       write_config();
      }
      if (msg.equals("available")) bt_fitness_connect_state = 2;
      if (msg.equals("unavailable")) bt_fitness_connect_state = 1;
      if (msg.equals("disconnected")) {
       bt_fitness_connect_state = 0;
       bt_fitness_device_name = "";
       bt_fitness_connect_address = "";
       bt_fitness_battery_level = "";
      }
      if (msg.equals("battery")) bt_fitness_battery_level = value;
      if (bt_dialog != null) {
       if (bt_dialog.getType().equals("fit")) {
        bt_dialog.setConnectName(bt_fitness_connect_name);
        bt_dialog.setConnectAddress(bt_fitness_connect_address);
        bt_dialog.setConnectState(bt_fitness_connect_state);
        bt_dialog.setBatteryLevel(bt_fitness_battery_level);
        bt_dialog.update();
        handler.postDelayed(new Runnable() {
         public void run() {
          if (bt_fitness_connect_state == 2) startDataService("bt_status","fit","battery");
         }
        },2500);
       }
      }
     } else if (device.equals("ant_hrate")) {  // heart sensor, data service
      // ANT+ state per sensor is 0 when stopped or disconnected, 1 while scanning, and 2 when
      // connected. A stop clears the list of found devices.
      if (msg.equals("stopped"))      {
       ant_hrate_device_name = "";
       ant_hrate_device_list.clear();
       ant_hrate_state = 0;
       // Either of these two stop reasons marks ANT as unavailable for the whole app, not only for
       // this sensor.
       if (value.equals("DEPENDENCY_NOT_INSTALLED") || value.equals("ADAPTER_NOT_DETECTED")) {
        ant_available = 0;
        log("hr: ant_available = 0");
       }
      }
      if (msg.equals("scanning"))     {
       ant_hrate_device_name = "";
       ant_hrate_device_list.clear();
       ant_hrate_state = 1;
      }
      // Every found device is added to the scan list, including duplicates.
      if (msg.equals("device"))       {
       ant_hrate_device_list.add(device_name);
       if (!ant_hrate_connect_name.equals(device_name)) {
        // The post-increment means only the very first device that is not the saved one shows the
        // toast. ant_device_count is shared by all four ANT sensor types. For example, at 0 the
        // toast shows and the count becomes 1, and later new devices of any type stay silent.
        if (ant_device_count++ == 0) {
         show_toast("New ANT+ Devices");
        }
       }
      }
      if (msg.equals("connected"))    {
       ant_hrate_state = 2;
       ant_hrate_device_name = device_name;
       ant_hrate_connect_name = device_name;
       ant_hrate_connect_state = value;
       write_config();
       // A direct connection without a prior scan still leaves the connected device in the list
       // the dialog shows.
       if (ant_hrate_device_list.isEmpty()) ant_hrate_device_list.add(device_name);
      }
      if (msg.equals("disconnected")) {
       ant_hrate_device_name = "";
       ant_hrate_state = 0;
      }
      if (msg.equals("stopped"))      {
       ant_hrate_device_name = "";
       ant_hrate_state = 0;
      }
      if (msg.equals("state"))        {
       ant_hrate_connect_state = value;
      }
      if (msg.equals("battery"))      ant_hrate_battery_level = value;
      // The heart-rate dialog is refreshed after every heart-rate message, whatever its msg value.
      update_hr_sensor_dialog();
     } else if (device.equals("ant_power")) {  // power sensor, data service
      if (msg.equals("stopped"))      {
       ant_power_device_name = "";
       ant_power_device_list.clear();
       ant_power_state = 0;
       if (value.equals("DEPENDENCY_NOT_INSTALLED") || value.equals("ADAPTER_NOT_DETECTED")) {
        ant_available = 0;
        log("pwr: ant_available = 0");
       }
      }
      if (msg.equals("scanning"))     {
       ant_power_device_list.clear();
       ant_power_device_name = "";
       ant_power_state = 1;
      }
      if (msg.equals("device"))       {
       ant_power_device_list.add(device_name);
       if (!ant_power_connect_name.equals(device_name)) {
        if (ant_device_count++ == 0) {
         show_toast("New ANT+ Devices");
        }
       }
      }
      if (msg.equals("connected"))    {
       ant_power_state = 2;
       ant_power_device_name = device_name;
       ant_power_connect_name = device_name;
       ant_power_connect_state = value;
       write_config();
       if (ant_power_device_list.isEmpty()) ant_power_device_list.add(device_name);
      }
      if (msg.equals("disconnected")) {
       ant_power_device_name = "";
       ant_power_state = 0;
      }
      if (msg.equals("stopped"))      {
       ant_power_device_name = "";
       ant_power_state = 0;
      }
      if (msg.equals("battery"))        ant_power_battery_level = value;
      // Calibration and auto-zero replies are only shown as toasts; nothing is stored.
      if (msg.equals("calibration"))    show_toast("Manual Calibration: "+value);
      if (msg.equals("auto_zero_on"))   show_toast("Auto Zero On: "+value);
      if (msg.equals("auto_zero_off"))  show_toast("Auto Zero Off: "+value);
      if (msg.equals("state"))          ant_power_connect_state = value;
      update_pwr_sensor_dialog();
     } else if (device.equals("ant_cadence")) {  // cadence sensor, data service
      if (msg.equals("stopped"))      {
       ant_cadence_device_name = "";
       ant_cadence_device_list.clear();
       ant_cadence_state = 0;
       if (value.equals("DEPENDENCY_NOT_INSTALLED") || value.equals("ADAPTER_NOT_DETECTED")) {
        ant_available = 0;
        log("cad: ant_available = 0");
       }
      }
      if (msg.equals("scanning"))     {
       ant_cadence_device_name = "";
       ant_cadence_device_list.clear();
       ant_cadence_state = 1;
      }
      if (msg.equals("device"))       {
       ant_cadence_device_list.add(device_name);
       if (!ant_cadence_connect_name.equals(device_name)) {
        if (ant_device_count++ == 0) {
         show_toast("New ANT+ Devices");
        }
       }
      }
      if (msg.equals("connected"))    {
       ant_cadence_state = 2;
       ant_cadence_device_name = device_name;
       ant_cadence_connect_name = device_name;
       ant_cadence_connect_state = value;
       write_config();
       if (ant_cadence_device_list.isEmpty()) ant_cadence_device_list.add(device_name);
      }
      if (msg.equals("disconnected")) {
       ant_cadence_device_name = "";
       ant_cadence_state = 0;
      }
      if (msg.equals("stopped"))      {
       ant_cadence_device_name = "";
       ant_cadence_state = 0;
      }
      if (msg.equals("state"))        {
       ant_cadence_connect_state = value;
      }
      if (msg.equals("battery"))        ant_cadence_battery_level = value;
      update_cad_sensor_dialog();
     } else if (device.equals("ant_temperature")) {  // temperature sensor, data service
      if (msg.equals("stopped"))      {
       ant_temp_device_name = "";
       ant_temp_device_list.clear();
       ant_temp_state = 0;
       if (value.equals("DEPENDENCY_NOT_INSTALLED") || value.equals("ADAPTER_NOT_DETECTED")) {
        ant_available = 0;
        log("temp: ant_available = 0");
       }
      }
      if (msg.equals("scanning"))     {
       ant_temp_device_name = "";
       ant_temp_device_list.clear();
       ant_temp_state = 1;
      }
      if (msg.equals("device"))       {
       ant_temp_device_list.add(device_name);
       if (!ant_temp_connect_name.equals(device_name)) {
        if (ant_device_count++ == 0) {
         show_toast("New ANT+ Devices");
        }
       }
      }
      if (msg.equals("connected"))    {
       ant_temp_state = 2;
       ant_temp_device_name = device_name;
       ant_temp_connect_name = device_name;
       ant_temp_connect_state = value;
       write_config();
       if (ant_temp_device_list.isEmpty()) ant_temp_device_list.add(device_name);
      }
      if (msg.equals("disconnected")) {
       ant_temp_device_name = "";
       ant_temp_state = 0;
      }
      if (msg.equals("stopped"))      {
       ant_temp_device_name = "";
       ant_temp_state = 0;
      }
      if (msg.equals("state"))        {
       ant_temp_connect_state = value;
      }
      if (msg.equals("battery"))        ant_temp_battery_level = value;
      update_temp_sensor_dialog();

     }

    } else if (action.equals("STRACKS_UPDATE_TRACKPOINT")) {     // broadcast message received
     Location loc;
     int n_cali;
     long time = intent.getLongExtra("time",0);
     double longitude = intent.getDoubleExtra("lon",0);
     double latitude = intent.getDoubleExtra("lat",0);
     double gps_altitude = intent.getDoubleExtra("alt",0);
     float gps_acc_distance = intent.getFloatExtra("dst",0);
     float gps_speed = intent.getFloatExtra("spd",0);
     float gps_accuracy = intent.getFloatExtra("acc",-1.0f);
     // course
     course_current_lon = intent.getDoubleExtra("crs_lon",0.0);
     // Course progress comes with each trackpoint. A missing extra reads as 0.0, and
     // crs_closest_dst defaults to -9999 when absent.
     course_current_lat = intent.getDoubleExtra("crs_lat",0.0);
     course_current_dist = intent.getDoubleExtra("crs_dst",0.0);
     course_current_ascent = intent.getDoubleExtra("crs_asc",0.0);
     // Remaining values are course totals minus progress so far.
     course_remaining_dist = course_total_dist - course_current_dist;
     course_remaining_ascent = course_total_ascent - course_current_ascent;
     // Remaining time scales the course's total time by the fraction of distance left. For
     // example, a total time of 3,600,000 with 30 of 40 distance units left gives 2,700,000 in the
     // same unit.
     course_remaining_time = (long)(course_total_time * course_remaining_dist / course_total_dist);   // at the course's own average speed
     course_dist_to_course = (double)intent.getDoubleExtra("crs_closest_dst",-9999.0);
     // A course point is built only when there is a current fix and both course coordinates are
     // non-zero. The 0.0 defaults therefore mean no course point, and the overlay gets null.
     if ((current_loc != null) && (course_current_lon != 0.0) && (course_current_lat != 0.0)) {
      current_crs_loc = new Location("GPS");
      current_crs_loc.setLatitude(course_current_lat);
      current_crs_loc.setLongitude(course_current_lon);
     } else {
      current_crs_loc = null;
     }
     // update the course on the map
     if (map_overlay != null) {
      map_overlay.setCoursePoint(current_crs_loc);
     }
     // Barometer calibration
      barometer_pressure = intent.getFloatExtra("prs",0.0f);
      // The service sends a running count of barometer calibrations. A calibration marker is
      // placed at the current location only when that count goes up, so repeated trackpoints
      // carrying the same count add nothing.
      barometer_nn = intent.getFloatExtra("prsnn",0.0f);
      n_cali = intent.getIntExtra("cali",0);  // number of barometer calibrations received
      if (n_cali > calibration_count) {
       calibration_count = n_cali;
       if (current_loc != null) {
        map_overlay.addCalibrationPoint(current_loc);
       }
      }
     // -9999 marks an altitude or distance that the broadcast did not carry, and it is passed on
     // to set_location unchanged.
     double alt_gps = intent.getDoubleExtra("gps_alt",-9999.0);
     double alt_srtm3 = intent.getDoubleExtra("srtm3_alt",-9999.0);
     double alt_baro = intent.getDoubleExtra("baro_alt",-9999.0);
     double srtm3_dist = intent.getDoubleExtra("srtm3_dist",-9999.0);
     double home_dist = intent.getDoubleExtra("home_dist",-9999.0);
     float speed = intent.getFloatExtra("speed",0);
     float heading = intent.getFloatExtra("heading",0);
     float sensor_temp = intent.getFloatExtra("temp",-100.0f);
     // -100 marks no temperature reading. min_temperature at -100 is treated as unset, so the
     // first real reading becomes the minimum.
     if (sensor_temp > -100.0f) {
      current_temperature = sensor_temp;
      if (sensor_temp > max_temperature) max_temperature = sensor_temp;
      if ((sensor_temp < min_temperature) || (min_temperature == -100.0f)) min_temperature = sensor_temp;
     }
     // heartbeat
     int ant_hrate = intent.getIntExtra("hrt",0);
     // A missing heart-rate extra reads as 0 and still passes the check. min_hrate at 0 is treated
     // as unset, so a first reading of 120 sets both min and max to 120 when both start at 0.
     if (ant_hrate >= 0) {
      current_hrate = ant_hrate;
      if (ant_hrate > max_hrate) max_hrate = ant_hrate;
      if ((ant_hrate < min_hrate) || (min_hrate == 0)) min_hrate = ant_hrate;
     }
     // hrv
     current_hrv_time = intent.getIntExtra("hrvt",0);
     current_hrv_artefacts = intent.getIntExtra("artefacts",0);
     float hrv_rr = intent.getFloatExtra("hrr",0.0f);
     // The RR interval minimum uses 0.0 as its unset marker, in the same way as the heart-rate
     // minimum.
     if (hrv_rr >= 0.0f) {
      current_hrv_rr = hrv_rr;
      if (hrv_rr > max_hrv_rr) max_hrv_rr = hrv_rr;
      if ((hrv_rr < min_hrv_rr) || (min_hrv_rr == 0.0f)) min_hrv_rr = hrv_rr;
     }
     current_hrv_sdnn = intent.getFloatExtra("sdnn",0.0f);
     float hrv_rmssd = intent.getFloatExtra("rmssd",0.0f);
     if (hrv_rmssd >= 0.0f) {
      current_hrv_rmssd = hrv_rmssd;
      // The score is the natural log of RMSSD times a fixed factor. For example, an RMSSD of 50
      // gives ln 3.912 and a score of about 60.2. A value of 0 gives 0 rather than log's negative
      // infinity.
      current_hrv_lnrmssd = (hrv_rmssd > 0) ? (float)Math.log(hrv_rmssd) : 0.0f;
      current_hrv_score = current_hrv_lnrmssd * 15.384615f;
      if (hrv_rmssd > max_hrv_rmssd) max_hrv_rmssd = hrv_rmssd;
      if ((hrv_rmssd < min_hrv_rmssd) || (min_hrv_rmssd == 0.0f)) min_hrv_rmssd = hrv_rmssd;
     }
     current_hrv_pnn50 = intent.getFloatExtra("pnn50",0.0f);
     int power = intent.getIntExtra("pwr",0);
     current_power = power;
     // Power and cadence track only maxima. Their current values default to 0 when the extras are
     // missing.
     if (current_power > max_power) max_power = current_power;
     current_torque = intent.getFloatExtra("trq",0);
     float cadence = intent.getFloatExtra("cad",0);
     current_cadence = cadence;
     if (current_cadence > max_cadence) max_cadence = current_cadence;
     current_wheel_speed = intent.getFloatExtra("wheel_spd",0.0f);
     current_wheel_dist = intent.getFloatExtra("wheel_dst",0.0f);
     // lap information
     int lap_nr = intent.getIntExtra("lap",-1);
     // A lap extra other than -1 opens the lap dialog with a duration value of 4000 and the
     // current lap_auto_mode.
     if (lap_nr != -1) {
      int duration = 4000;
      lap_dialog(lap_auto_mode,duration);
     }
     // process location
     loc = new Location("GPS");
     // The trackpoint is rebuilt as a Location with the broadcast's own time, so later code sees
     // the service's timestamp rather than the receive time.
     loc.setTime(time);
     loc.setLongitude(longitude);
     loc.setLatitude(latitude);
     loc.setAltitude(gps_altitude);
     loc.setSpeed(gps_speed);
     loc.setAccuracy(gps_accuracy);
     // set_location gets the raw fix plus the separate altitude sources, SRTM3 and home distances,
     // speed and heading; timer_action is then driven by the same trackpoint time.
     set_location(loc,alt_gps,alt_srtm3,alt_baro,srtm3_dist,home_dist,gps_acc_distance,speed,heading);
     if (track_loading) {
      log("TRACK LOADING: NO TIMER ACTION");
     } else {
      timer_action(time);
     }
    }
   }
  };

  // All three actions handled in dataReceiver must be added to this filter, or their broadcasts
  // never arrive.
  IntentFilter filter = new IntentFilter();
  filter.addAction("STRACKS_UPDATE_DEVICE_MESSAGE");
  filter.addAction("STRACKS_UPDATE_TRACKPOINT");
  filter.addAction("sTracks_Provider_Track_Cmd");
  // On SDK 33 and newer the receiver is registered as not exported, so only this app can deliver
  // to it. Older versions require senders to hold the app's broadcast permission instead.
  if (Build.VERSION.SDK_INT >= 33) {
   registerReceiver(dataReceiver,filter,Context.RECEIVER_NOT_EXPORTED);
  } else {
   registerReceiver(dataReceiver,filter,"com.cyratia.stracks.permission.BROADCAST",null);   // a permission only this app holds
  }

  String s_loc = "gps";
  Location loc_gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
  Location loc_net = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

  // A missing provider location counts as time 0, so the other provider wins whenever it has a
  // fix.
  long net_time = (loc_net == null) ? 0 : loc_net.getTime();
  long gps_time = (loc_gps == null) ? 0 : loc_gps.getTime();

  last_known_loc = loc_gps;
  // The network fix is used only when it is strictly newer. For example, GPS at 1000 and network
  // at 2000 picks the network fix, while equal times keep GPS. If both are null, last_known_loc
  // stays null.
  if (net_time > gps_time) {
   last_known_loc = loc_net;
   s_loc = "net";
  }

  log("");
  if (last_known_loc == null) {
   log("Last Known Location: " + last_known_loc);
  } else {
   log("Last Known Location: " + s_loc);
   log(format("%.6f / %.6f / %3.0f acc: %.0f",last_known_loc.getLatitude(),last_known_loc.getLongitude(),last_known_loc.getAltitude(),last_known_loc.getAccuracy()));
  }
 }

 /**
  * Runs after activity_init. It applies brightness and layout, then makes sure the data service is
  * running. A recorded track in progress takes priority over intents, update checks and start-up
  * dialogs.
  */
 public void activity_start() {
  log("");
  log(format("ACTIVITY START  t = %d msec",getElapsedTime()));
  setDisplayBrightness(display_brightness);
  layout_init();
  // If the service is not running but a current track file exists, the service had stopped during
  // recording. The toast tells the user it is being restarted.
  boolean service_running = checkDataService();
  if (!service_running) {
   if (current_gps_file.exists()) show_toast("Restart Service");
   log("startDataService: connect");
   startDataService("connect",null);
  }
  read_waypoints(true);
  send_crash_report();     // process crash report
  // An existing current_track.gps means a recording was in progress. It is reloaded together with
  // the current course file, and the rest of the start-up path is skipped.
  if (current_gps_file.exists()) {
   track_load_gps(current_gps_file,current_course_file,true);
   return;
  }
  // Without a track in progress, a leftover current course file is removed so it is not paired
  // with a later recording.
  if (current_course_file.exists()) {
   current_course_file.delete();
  }
  // An intent that handleIntent accepts ends start-up here, before the update check and dialogs.
  if (handleIntent(getIntent())) return;
  // The update check runs on a worker thread. If check_for_updates returns true, neither the
  // release notes nor the initial checks dialog is shown.
  MyThread thread = new MyThread() {
   public void run() {
    if (check_for_updates()) return;
    if (open_release_notes) {
     show_text_file(relnotes_file,false);
    } else {
     initial_checks_dialog();
    }
   }
  };
  thread.start();
  log("");
  log(format("ACTIVITY START finished t = %d msec",getElapsedTime()));
  log("");
 }

 /**
  * Builds the main menu. It stays open after a selection (auto-dismiss off), and call_menu_action
  * dismisses it itself.
  */
 public void init_popup_menu() {
  popup_menu = new MyPopupMenu(this) {
   public void callMenuAction(View view, int row, int item_id) {
    call_menu_action(view,row,item_id);
   }
  };
  View anchor_view = findViewById(R.id.menu_anchor);
  popup_menu.setAnchorView(anchor_view);
  popup_menu.setAutoDismiss(false);
  popup_menu.setTextSize(17);
  popup_menu.setWidth(DipToPixels(205.0f));
  // add menu items
  popup_menu.add("sTracks",             R.drawable.crankset48b,   9);
  // The last number of each entry is the item id passed to call_menu_action, and it must match a
  // case there. The developer entry is added only in developer mode.
  popup_menu.add(string_waypoints,      R.drawable.archive32,     12);
  popup_menu.add(string_courses,        R.drawable.archive32,     16);
  popup_menu.add("Tracks",              R.drawable.archive32,     11);
  popup_menu.add("ANT +",               R.drawable.antplus48,     13);
  popup_menu.add("Bluetooth",           R.drawable.bluetooth_black48,       14);
  popup_menu.add(string_calibration,    R.drawable.calibrate48,   10);
  popup_menu.add("Home",                R.drawable.home48a,       2);
  popup_menu.add("Accounts",            R.drawable.login48,       15);
  popup_menu.add("App Info",            R.drawable.view48,        17);
  popup_menu.add("App Folder",          R.drawable.archive32,     18);
  popup_menu.add(string_settings,       R.drawable.preferences48,        6);
  if (developer_mode) {
   popup_menu.add("Developer",          R.drawable.settings48,    8);
  }
  // The menu height is estimated at 45.7 dp per item and capped at screen height minus 30 dp. For
  // example, 12 items need 548.4 dp, so a 500 dp screen limits it to 470 dp. Shorter menus keep
  // their natural height.
  float menu_height = popup_menu.getSize() * 45.7f;    // width and height are in dp
  float screen_height_half = screen_height_dp - 30;
  if (menu_height > screen_height_half) {
   popup_menu.setHeight(DipToPixels(screen_height_half));
  }
 }

 /**
  * Dispatches menu item ids to their actions. Ids 1, 3, 4, 5 and 7 have no entry in
  * init_popup_menu's list.
  */
 public void call_menu_action(View view, int row, int item_id) {
  Intent intent;
  String url;
  if (view == null) {
   show_toast("view = null");
  }
  // Every item except Bluetooth (14) closes the main menu first. Bluetooth leaves it open so its
  // sub-menu can appear beside the tapped row.
  if (item_id != 14) {
   popup_menu.dismiss();   // the bluetooth item keeps the main menu open for its sub menu
  }
  switch (item_id) {
   case 11:   // track list
    track_list_start();
    break;
   case 16:   // course list
    start_course_list(null);  // null = no filter (show all courses)
    break;
   case 12:   // waypoint list
    start_waypoint_list();
    break;
   case 13:   // ANT+ sensors
    config_sensor_dialog();
    break;
   case 10:   // calibration
    calibration_dialog();
    break;
   case 15:   // accounts
    config_accounts_dialog();
    break;
   case 2:    // go home
    pick_waypoint("Home",false);
    break;
   case 1:    // add as waypoint
    pick_waypoint("Waypoint "+num_waypoints,true);
    break;
   case 17:   // app info
    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+pkg_name));
    startActivity(intent);
    break;
   case 18:   // app folder
    exploreFolder(program_folder);
    break;
   case 8:    // developer dialog
    developer_dialog();
    break;
   case 9:    // splash animation
    // Reopens the splash screen with its buttons shown instead of the loading progress. The image
    // is sized to 45% of the screen height in pixels, for example 864 px on a 1920 px screen.
    splash_image_view_shadow.setVisibility(View.GONE);
    splash_progress_text.setVisibility(View.GONE);
    splash_anim_progress.setVisibility(View.GONE);
    splash_button0.setVisibility(View.VISIBLE);
    splash_button1.setVisibility(View.VISIBLE);
    splash_button2.setVisibility(View.VISIBLE);
    int splash_image_size = (int)(screen_height * 0.45f);
    splash_image_view.getLayoutParams().width  = splash_image_size;
    splash_image_view.getLayoutParams().height = splash_image_size;
    splash_layout.setVisibility(View.VISIBLE);
    break;
   case 14:   // bluetooth
    // Without the full version, only an acknowledge dialog is shown and no sub-menu is built.
    if (!full_version) {
     acknowledge("Bluetooth Support",string_only_full);
     return;
    }
    bt_menu = new MyPopupMenu(this) {
     public void callMenuAction(View view, int row, int item_id) {
      // The main menu was left open for this sub-menu, so any sub-menu choice closes it here.
      sTracksInit.this.popup_menu.dismiss();   // dismiss the main menu when the user selects a bt menu item
      switch (item_id) {
       case 1:
        bluetooth_dialog("hrt",true);
        break;
       case 2:
        bluetooth_dialog("pwr",true);
        break;
       case 3:
        bluetooth_dialog("cad",true);
        break;
       case 4:
        // Disconnect-all tells the service to drop every Bluetooth sensor, then clears all five
        // sensor state sets and saves the cleared config.
        startDataService("bt_disconnect","all","");
        bt_hrate_connect_address = "";
        bt_hrate_connect_name = "";
        bt_hrate_device_name = "";
        bt_hrate_connect_state = 0;
        bt_hrate_battery_level = "";
        bt_power_connect_address = "";
        bt_power_connect_name = "";
        bt_power_device_name = "";
        bt_power_connect_state = 0;
        bt_power_battery_level = "";
        bt_cadence_connect_address = "";
        bt_cadence_connect_name = "";
        bt_cadence_device_name = "";
        bt_cadence_connect_state = 0;
        bt_cadence_battery_level = "";
        bt_temp_connect_address = "";
        bt_temp_connect_name = "";
        bt_temp_device_name = "";
        bt_temp_connect_state = 0;
        bt_temp_battery_level = "";
        bt_fitness_connect_address = "";
        bt_fitness_connect_name = "";
        bt_fitness_device_name = "";
        bt_fitness_connect_state = 0;
        bt_fitness_battery_level = "";
        write_config();
        break;
       case 5:
        bluetooth_dialog("tmp",true);
        break;
       case 6:
        bluetooth_dialog("fit",true);
        break;
       case 7:
        bluetooth_dialog("all",true);
        break;
      }
     }
     // Undoes the bold highlight given to the tapped main-menu row when the sub-menu closes, and
     // clears the reference.
     public void dismissHandler() {
      if (sTracksInit.this.popup_menu_tv != null) {
       sTracksInit.this.popup_menu_tv.setTypeface(null,Typeface.NORMAL);
       sTracksInit.this.popup_menu_tv.setTextColor(Color.BLACK);
       sTracksInit.this.popup_menu_tv = null;
      }
     }
    };
    bt_menu.setTextSize(17);
    bt_menu.setWidth(DipToPixels(175.0f));
    bt_menu.setHeight(0);   // 0 = min_height
    bt_menu.add(string_heartrate,  0, 1);
    bt_menu.add(string_power,      0, 2);
    bt_menu.add(string_cadence,    0, 3);
    bt_menu.add(string_disconnect, 0, 4);
    if (developer_mode) {
     bt_menu.add(string_temperature, 0, Color.RED, 5);
     bt_menu.add("Fitness",          0, Color.RED, 6);
     bt_menu.add("All Devices",      0, Color.RED, 7);
    }
    // On SDK 30 and newer the sub-menu is anchored to the tapped row, offset 10 px right and 15 dp
    // up. The row's text views are bolded to show which entry opened it.
    if (Build.VERSION.SDK_INT >= 30) {
     bt_menu.setAnchorView(view);
     int x = 10;
     int y = -DipToPixels(15.0f);
     // The cast assumes the row view is a LinearLayout. Every TextView child is bolded, but
     // popup_menu_tv keeps only the last one found.
     LinearLayout ll = (LinearLayout)view;
     for (int j=0; j<ll.getChildCount(); j++) {
      View v = ll.getChildAt(j);
      if (v instanceof TextView) {
       popup_menu_tv = (TextView) v;
       popup_menu_tv.setTypeface(null,Typeface.BOLD);
      }
     }
     bt_menu.show(x,y,R.style.animation_slide_in_out_right);
    } else {
     View anchor_view2 = findViewById(R.id.menu_anchor);
     bt_menu.setAnchorView(anchor_view2);
     // On older versions the sub-menu hangs from the shared menu anchor and is pushed down by row
     // times 50 dp. For example, row 3 at density 2 gives 300 px.
     int x = 1;
     int y = row * DipToPixels(50.0f);
     bt_menu.show(x,y,R.style.animation_slide_in_out_right);
    }
    break;
   case 6:    // settings
    config_dialog_menu();
    break;
   case 3:    // live profile web page
    // The live profile page address is built from http_url, "/biking/" and the stored user name.
    url = http_url + "/biking/" + stracks_user_name;
    open_web_page(url + "/create_page.cgi?cmd=prof2&trk=live");
    break;
   case 7:    // web dialog
    www_dialog();
    break;
   case 4:    // log file
    show_text_file(log_file,false);
    break;
   case 5:    // crash report
    show_text_file(crash_file, true);
    break;
  }
 }

}
