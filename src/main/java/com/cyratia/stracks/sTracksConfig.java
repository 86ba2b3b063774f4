/*
 * Loads and saves the app's settings and builds the dialogs that edit them. read_config copies
 * every stored preference into fields inherited from sTracksDialog, using defaults for keys not
 * yet stored, and hands tokens and server addresses to the Strava, map and update helpers. Every
 * settings dialog, and the sensor and account actions, ends by changing fields and calling
 * write_config. write_config commits them all back to the same preferences file and then, by
 * default, calls update_config. update_config sends the settings the running DataService needs as
 * one "key=value;key=value" line. The ANT+ sensor dialog is kept in fields so that the
 * update_*_sensor_dialog methods can rebuild its device lists whenever new state arrives.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyratia.accounts.Strava;
import com.cyratia.activity.StravaWebView;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.maps.MyMapView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The settings of the main activity: read_config / write_config in "sTracksPrefsFile" under the keys that
 * DataService, ProviderService and TrackListActivity read, and update_config to the running service.
 */
public abstract class sTracksConfig extends sTracksDialog {

    /**
     * The one preferences file behind read_config and write_config, opened with MODE_PRIVATE; a
     * key is only found again if both methods spell it the same way.
     */
    static final String PREFS_NAME = "sTracksPrefsFile";

    /**
     * Copies each stored setting into its field, falling back to a fixed default, or to the
     * field's current value, when the key has never been written. Other settings code depends on
     * it running before the Strava client and the update helper are used, since they receive their
     * values here.
     */
    public void read_config() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Passing the field itself as the default keeps its initial value on a first start, before
        // write_config has stored anything.
        language = prefs.getString("language", language);
        // With no stored host, the first entry of server_host_list is used, as in
        // config_server_dialog when the host is left empty.
        server_host = prefs.getString("server_host", server_host_list[0]);
        srtm3_url = prefs.getString("srtm3_url", srtm3_url);
        http_url = prefs.getString("http_url", http_url);
        update_server = prefs.getString("update_server", update_server);
        developer_server = prefs.getString("developer_server", developer_server);
        // The update helper gets developer_server when developer_mode is set and update_server
        // otherwise; if prog_update has not been created yet, it gets no host here.
        if (prog_update != null) prog_update.set_host(developer_mode ? developer_server : update_server);
        // Strava's and the map tiles' servers: another machine where these are set
        String strava_url = prefs.getString("strava_url", "");
        // An empty or missing strava_url leaves the Strava and StravaWebView statics as they are,
        // so only a stored override moves them. write_config never stores this key, nor
        // update_server, developer_server or tile_server.
        if (!strava_url.equals("")) {
            Uri uri = Uri.parse(strava_url);
            Strava.www = uri.getHost();
            // Uri.getPort returns -1 when the URL names no port, so Strava.port then holds the
            // string "-1".
            Strava.port = "" + uri.getPort();
            // Any scheme other than exactly "https" makes Strava.ssl false.
            Strava.ssl = uri.getScheme().equals("https");
            Strava.api_url = strava_url + "/api/v3";
            StravaWebView.authorize_url = strava_url + "/oauth/authorize";
        }
        // A null default means that with no stored tile_server, MyMapView.tileServer is null.
        MyMapView.tileServer = prefs.getString("tile_server", null);
        stracks_user_name = prefs.getString("user", "");
        stracks_user_pwd = prefs.getString("password", "");
        strava_user_name = prefs.getString("strava_user", "");
        strava_access_token = prefs.getString("strava_access_token", "");
        strava_refresh_token = prefs.getString("strava_refresh_token", "");
        // The expiry is kept in seconds; strava_update multiplies it by 1000 before formatting it
        // as a date.
        strava_expires_at = prefs.getLong("strava_expires_at", 0);
        // The Strava client refreshes with the stored tokens (activity_init, after read_config).
        if (strava != null) {
            // The tokens are only pushed when the client already exists; otherwise the fields
            // alone hold them.
            strava.setAccessToken(strava_access_token);
            strava.setRefreshToken(strava_refresh_token);
            strava.setExpiration(strava_expires_at);
        }
        track_labels1 = prefs.getString("track_labels1", "");
        track_labels2 = prefs.getString("track_labels2", "");

        live_tracking = prefs.getBoolean("live_tracking", false);
        use_srtm3_altitude = prefs.getBoolean("use_srtm3_altitude", true);
        use_barometer_altitude = prefs.getBoolean("use_barometer_altitude", true);
        lap_auto_mode = prefs.getInt("lap_auto_mode", 0);
        lap_auto_time = prefs.getInt("lap_auto_time", 60);
        lap_auto_dist = prefs.getInt("lap_auto_dist", 10);
        srtm3_calibration_dist = prefs.getFloat("srtm3_calibration_dist", 1);
        accuracy_filter = prefs.getFloat("accuracy_filter", 50);
        ascent_eps = prefs.getFloat("ascent_eps", 5);
        point_mindist = prefs.getFloat("point_mindist", 5);
        break_limit = prefs.getLong("break_limit", 10000);
        user_hrate_limit = prefs.getInt("user_hrate_limit", 170);
        // Three limits are stored as ascent_limit0 to ascent_limit2, with defaults i*500+1000,
        // that is 1000, 1500 and 2000.
        for (int i = 0; i < 3; i++)
            ascent_limit[i] = prefs.getInt("ascent_limit" + i, i * 500 + 1000);
        distance_notify_interval = prefs.getInt("distance_notify_interval", 100);
        ascent_notify_interval = prefs.getInt("ascent_notify_interval", 100);
        acoustic_signals_volume = prefs.getInt("acoustic_signals_volume", 80);
        // One key per entry of sound_uri (sound_uri0, sound_uri1, ...); any slot never stored
        // reads as "silent".
        for (int i = 0; i < sound_uri.length; i++)
            sound_uri[i] = prefs.getString("sound_uri" + i, "silent");

        bt_hrate_connect_address = prefs.getString("bt_hrate_connect_address", "");
        bt_power_connect_address = prefs.getString("bt_power_connect_address", "");
        bt_cadence_connect_address = prefs.getString("bt_cadence_connect_address", "");
        // The field is bt_temp_connect_address but the key is bt_temperature_connect_address;
        // write_config uses the same key, so renaming either side loses the stored value.
        bt_temp_connect_address = prefs.getString("bt_temperature_connect_address", "");
        bt_fitness_connect_address = prefs.getString("bt_fitness_connect_address", "");
        bt_hrate_auto_connect = prefs.getBoolean("bt_hrate_auto_connect", true);
        bt_power_auto_connect = prefs.getBoolean("bt_power_auto_connect", true);
        bt_cadence_auto_connect = prefs.getBoolean("bt_cadence_auto_connect", true);
        bt_temp_auto_connect = prefs.getBoolean("bt_temperature_auto_connect", true);
        bt_fitness_auto_connect = prefs.getBoolean("bt_fitness_auto_connect", true);
        ant_hrate_connect_name = prefs.getString("ant_hrate_connect_name", "");
        ant_power_connect_name = prefs.getString("ant_power_connect_name", "");
        ant_cadence_connect_name = prefs.getString("ant_cadence_connect_name", "");
        ant_temp_connect_name = prefs.getString("ant_temp_connect_name", "");

        // unit_system and dialog_style keep their field values as defaults, like language above.
        unit_system = prefs.getInt("unit_system", unit_system);
        dialog_style = prefs.getInt("dialog_style", dialog_style);
        show_help_buttons = prefs.getBoolean("show_help_buttons", true);
        track_auto_start = prefs.getBoolean("track_auto_start", false);
        track_auto_standby = prefs.getBoolean("track_auto_standby", false);
        home_loc_remind = prefs.getBoolean("home_loc_remind", true);
        display_timeout = prefs.getLong("display_timeout", 0);
        interaction_timeout = prefs.getInt("interaction_timeout", 0);
        // -1 is the stored default for display_brightness.
        display_brightness = prefs.getInt("display_brightness", -1);
        server_timeout = prefs.getInt("server_timeout", 10000);
        track_simplify_eps = prefs.getFloat("track_simplify_eps", 5);
        track_simplify_bound = prefs.getInt("track_simplify_bound", 10000);
        user_hrate_max = prefs.getInt("user_hrate_max", 190);
        recording_mode = prefs.getInt("recording_mode", 0);

        map_tile_source = prefs.getString("map_tile_source", "");
        map_external_sd = prefs.getBoolean("map_external_sd", false);
        map_show_waypoints = prefs.getBoolean("map_show_waypoints", true);
        map_srtm3_points = prefs.getBoolean("map_srtm3_points", false);
        map_calibration_points = prefs.getBoolean("map_calibration_points", false);
        map_default_zoom_level = prefs.getInt("map_default_zoom_level", 15);
        map_track_width = prefs.getInt("map_track_width", 6);
        map_course_width = prefs.getInt("map_course_width", 10);
        map_point_width = prefs.getInt("map_point_width", 12);
        map_track_color = prefs.getInt("map_track_color", 0xFFE00000);
        map_course_color = prefs.getInt("map_course_color", 0x800000E0);
        extra_url = prefs.getString("extra_url", "");
        extra_interval = prefs.getLong("extra_interval", 60000);

        // software_update is true only when a previous version code is known (greater than 0) and
        // lower than the current one. For example, version_code_old 41 with version_code 42 gives
        // true, while 0 on a fresh install gives false. open_release_notes copies that result.
        software_update = version_code_old > 0 && version_code_old < version_code;
        open_release_notes = software_update;
    }

    /**
     * Saves and also pushes the service settings; equivalent to write_config(true).
     */
    public void write_config() {
        write_config(true);
    }

    /**
     * Writes every field that read_config loads, except the server overrides and tile_server, back
     * under the same keys. When notify is true it then calls update_config so the running service
     * sees the change.
     */
    public void write_config(boolean notify) {
        // A fresh editor on the same file; no change is stored until commit is called at the end.
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();

        editor.putString("language", language);
        editor.putString("server_host", server_host);
        editor.putString("srtm3_url", srtm3_url);
        editor.putString("http_url", http_url);
        editor.putString("user", stracks_user_name);
        editor.putString("password", stracks_user_pwd);
        editor.putString("strava_user", strava_user_name);
        editor.putString("strava_access_token", strava_access_token);
        editor.putString("strava_refresh_token", strava_refresh_token);
        editor.putLong("strava_expires_at", strava_expires_at);
        editor.putString("track_labels1", track_labels1);
        editor.putString("track_labels2", track_labels2);

        editor.putBoolean("live_tracking", live_tracking);
        editor.putBoolean("use_srtm3_altitude", use_srtm3_altitude);
        editor.putBoolean("use_barometer_altitude", use_barometer_altitude);
        editor.putInt("lap_auto_mode", lap_auto_mode);
        editor.putInt("lap_auto_time", lap_auto_time);
        editor.putInt("lap_auto_dist", lap_auto_dist);
        editor.putFloat("srtm3_calibration_dist", srtm3_calibration_dist);
        editor.putFloat("accuracy_filter", accuracy_filter);
        editor.putFloat("ascent_eps", ascent_eps);
        editor.putFloat("point_mindist", point_mindist);
        editor.putLong("break_limit", break_limit);
        editor.putInt("user_hrate_limit", user_hrate_limit);
        for (int i = 0; i < 3; i++)
            editor.putInt("ascent_limit" + i, ascent_limit[i]);
        editor.putInt("distance_notify_interval", distance_notify_interval);
        editor.putInt("ascent_notify_interval", ascent_notify_interval);
        editor.putInt("acoustic_signals_volume", acoustic_signals_volume);
        for (int i = 0; i < sound_uri.length; i++)
            editor.putString("sound_uri" + i, sound_uri[i]);

        editor.putString("bt_hrate_connect_address", bt_hrate_connect_address);
        editor.putString("bt_power_connect_address", bt_power_connect_address);
        editor.putString("bt_cadence_connect_address", bt_cadence_connect_address);
        editor.putString("bt_temperature_connect_address", bt_temp_connect_address);
        editor.putString("bt_fitness_connect_address", bt_fitness_connect_address);
        editor.putBoolean("bt_hrate_auto_connect", bt_hrate_auto_connect);
        editor.putBoolean("bt_power_auto_connect", bt_power_auto_connect);
        editor.putBoolean("bt_cadence_auto_connect", bt_cadence_auto_connect);
        editor.putBoolean("bt_temperature_auto_connect", bt_temp_auto_connect);
        editor.putBoolean("bt_fitness_auto_connect", bt_fitness_auto_connect);
        editor.putString("ant_hrate_connect_name", ant_hrate_connect_name);
        editor.putString("ant_power_connect_name", ant_power_connect_name);
        editor.putString("ant_cadence_connect_name", ant_cadence_connect_name);
        editor.putString("ant_temp_connect_name", ant_temp_connect_name);

        editor.putInt("unit_system", unit_system);
        editor.putInt("dialog_style", dialog_style);
        editor.putBoolean("show_help_buttons", show_help_buttons);
        editor.putBoolean("track_auto_start", track_auto_start);
        editor.putBoolean("track_auto_standby", track_auto_standby);
        editor.putBoolean("home_loc_remind", home_loc_remind);
        editor.putLong("display_timeout", display_timeout);
        editor.putInt("interaction_timeout", interaction_timeout);
        editor.putInt("display_brightness", display_brightness);
        editor.putInt("server_timeout", server_timeout);
        editor.putFloat("track_simplify_eps", track_simplify_eps);
        editor.putInt("track_simplify_bound", track_simplify_bound);
        editor.putInt("user_hrate_max", user_hrate_max);
        editor.putInt("recording_mode", recording_mode);

        editor.putString("map_tile_source", map_tile_source);
        editor.putBoolean("map_external_sd", map_external_sd);
        editor.putBoolean("map_show_waypoints", map_show_waypoints);
        editor.putBoolean("map_srtm3_points", map_srtm3_points);
        editor.putBoolean("map_calibration_points", map_calibration_points);
        editor.putInt("map_default_zoom_level", map_default_zoom_level);
        editor.putInt("map_track_width", map_track_width);
        editor.putInt("map_course_width", map_course_width);
        editor.putInt("map_point_width", map_point_width);
        editor.putInt("map_track_color", map_track_color);
        editor.putInt("map_course_color", map_course_color);
        editor.putString("extra_url", extra_url);
        editor.putLong("extra_interval", extra_interval);
        // commit writes synchronously, so the file already holds the new values when update_config
        // runs below.
        editor.commit();

        // strava_update passes false, so a token refresh is stored without sending the settings
        // line to the service.
        if (notify) update_config();
    }

    /**
     * Hands the settings the running DataService uses over to it (DataService.update_config_line).
     */
    void update_config() {
        // The line is built as "key=value" pairs joined by ";". Booleans and floats are written
        // with Java's default string form, for example "live_tracking=true;accuracy_filter=50.0".
        // Only the settings listed here reach the service, so a new service setting must be
        // appended here as well as stored.
        String s = "user=" + stracks_user_name;
        s += ";language=" + language;
        s += ";live_tracking=" + live_tracking;
        s += ";acoustic_signals_volume=" + acoustic_signals_volume;
        s += ";server_host=" + server_host;
        s += ";srtm3_url=" + srtm3_url;
        s += ";use_srtm3_altitude=" + use_srtm3_altitude;
        s += ";use_barometer_altitude=" + use_barometer_altitude;
        s += ";accuracy_filter=" + accuracy_filter;
        s += ";ascent_eps=" + ascent_eps;
        s += ";srtm3_calibration_dist=" + srtm3_calibration_dist;
        s += ";point_mindist=" + point_mindist;
        s += ";break_limit=" + break_limit;
        s += ";lap_auto_mode=" + lap_auto_mode;
        s += ";lap_auto_time=" + lap_auto_time;
        s += ";lap_auto_dist=" + lap_auto_dist;
        // The index is part of the key, giving sound_uri0=..., sound_uri1=..., one pair per array
        // slot.
        for (int i = 0; i < sound_uri.length; i++)
            s += ";sound_uri" + i + "=" + sound_uri[i];
        s += ";user_hrate_limit=" + user_hrate_limit;
        // Unlike the three stored keys, the service gets one key whose value is three numbers
        // separated by spaces, e.g. "ascent_limits=1000 1500 2000".
        s += ";ascent_limits=" + ascent_limit[0] + " " + ascent_limit[1] + " " + ascent_limit[2];
        s += ";ascent_notify_interval=" + ascent_notify_interval;
        s += ";distance_notify_interval=" + distance_notify_interval;
        s += ";bt_hrate_auto_connect=" + bt_hrate_auto_connect;
        s += ";bt_power_auto_connect=" + bt_power_auto_connect;
        s += ";bt_cadence_auto_connect=" + bt_cadence_auto_connect;
        s += ";bt_temperature_auto_connect=" + bt_temp_auto_connect;
        s += ";bt_fitness_auto_connect=" + bt_fitness_auto_connect;
        // Sent under the command "update_config" with the whole line as its argument.
        startDataService("update_config", s);
    }

    /**
     * Strava's token callback: keep the tokens and store them for the track list; the first token
     * also brings the athlete's name.
     */
    public void strava_update(String access_token, String refresh_token, long expires_at, boolean first_time) {
        // The new tokens replace the old ones in the fields before anything is stored, so
        // write_config below saves them.
        strava_access_token = access_token;
        strava_refresh_token = refresh_token;
        strava_expires_at = expires_at;
        // Only the first token fetches the athlete; later refreshes keep strava_user_name as it
        // was.
        if (first_time) {
            // getCurrentAthlete fills this array in place; the first two entries are joined as the
            // shown name, and the third is not used.
            String[] name_info = { "", "", "" };
            strava.getCurrentAthlete(name_info);
            // trim drops the joining space when one part is empty, so a first name with an empty
            // last name is stored without a trailing blank; two empty parts give "".
            strava_user_name = (name_info[0] + " " + name_info[1]).trim();
        }
        // Stores the tokens without calling update_config, since none of them are part of the
        // service line.
        write_config(false);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        // expires_at is in seconds; multiplying by 1000L gives the milliseconds SimpleDateFormat
        // expects, and the long multiply avoids int overflow.
        show_toast_long("Strava Token Refresh\n" + sdf.format(Long.valueOf(expires_at * 1000L)));
    }

    // -------------------------------------------------------------------------------------------
    // settings dialogs
    // -------------------------------------------------------------------------------------------

    public void config_dialog_menu() {
        // Top-level settings menu; each entry only opens the matching sub-dialog and changes
        // nothing itself.
        final MyDialog dialog = new MyDialog(this,string_settings);
        // The item order must match the switch cases below.
        String[] items = { "Accounts", string_map, data_label[43], "Recording", "Style", "Server" };
        // which is the index into items, so entry 2, titled by data_label[43], opens
        // config_extra_dialog, which uses the same label as its title.
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                switch(which) {
                    case 0: config_accounts_dialog();
                        break;
                    case 1: config_map_dialog();
                        break;
                    case 2: config_extra_dialog();
                        break;
                    case 3: config_expert_dialog();
                        break;
                    case 4: config_style_dialog();
                        break;
                    case 5: config_server_dialog();
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Offers only the actions valid for the current login state of sTracks and Strava, plus Google
     * Fit, and runs the one picked.
     */
    public void config_accounts_dialog() {
        final MyDialog dialog = new MyDialog(this,"Accounts");
        // The items follow the account states: login or logout, then the password that fits.
        final ArrayList<String> items = new ArrayList<String>();
        // An empty user name means not logged in to sTracks; the password entries are then left
        // out, giving three items instead of four.
        if (stracks_user_name.equals("")) {
            items.add("sTracks "+string_login);
        } else {
            items.add("sTracks Logout  ("+stracks_user_name+")");
            if (stracks_user_pwd.equals("")) items.add("sTracks "+string_set_password);
            else                             items.add("sTracks "+string_new_password);
        }
        // An empty access token counts as logged out of Strava, whatever strava_user_name holds.
        if (strava_access_token.equals("")) items.add("Strava "+string_login);
        else                                items.add("Strava Logout");
        // Google Fit is always last and is the entry the final else branch handles.
        items.add("Google Fit");
        dialog.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                // The handler matches on the item text rather than on which, because the list has
                // three or four entries. "Strava Login" sits at index 1 when logged out of sTracks
                // but at index 2 when logged in.
                String item = items.get(which);
                dialog.dismiss();
                if (item.equals("sTracks "+string_login)) {
                    stracks_login_dialog(null);
                } else if (item.startsWith("sTracks Logout")) {
                    // Clearing both fields before write_config makes the stored user and password
                    // empty and sends "user=" in the next service line.
                    stracks_user_name = "";
                    stracks_user_pwd = "";
                    startDataService("logout","");
                    write_config();
                    update_view();
                } else if (item.equals("sTracks "+string_set_password)) {
                    stracks_first_passwd_dialog();
                } else if (item.equals("sTracks "+string_new_password)) {
                    stracks_change_passwd_dialog();
                } else if (item.equals("Strava "+string_login)) {
                    start_strava_web_view();
                } else if (item.equals("Strava Logout")) {
                    // The client is logged out first; the cleared tokens and the zero expiry are
                    // then stored by write_config.
                    strava.logout();
                    strava_access_token = "";
                    strava_refresh_token = "";
                    strava_expires_at = 0;
                    strava_user_name = "";
                    write_config();
                } else {
                    // The Runnable runs once the connection succeeds and only shows a toast.
                    googleFitClient.connect(new Runnable() { public void run() {
                        show_toast("Google Fit connected"); }});
                }
            }
        });
        dialog.show();
    }

    // the ANT+ sensor dialog: one part per sensor type (hrate, power, cadence, temp, as DataService's ant_* commands
    // name them), kept while it is open so that the update calls of the device broadcasts refresh it
    static final String[] ant_sensor_types = { "hrate", "power", "cadence", "temp" };
    /**
     * Set by config_sensor_dialog; update_sensor_dialog does nothing while it is null.
     */
    MyDialog sensor_dialog;
    /**
     * One state line and one device list per sensor type, indexed like ant_sensor_types: 0 heart
     * rate, 1 power, 2 cadence, 3 temperature.
     */
    TextView[] sensor_state_view = new TextView[4];
    LinearLayout[] sensor_list_layout = new LinearLayout[4];
    /**
     * Only the power section has this button; update_sensor_dialog shows it while power is
     * connected.
     */
    Button sensor_calibrate_button;

    /**
     * Builds the four sensor sections, stores their views in the fields above, and fills them
     * through the four update calls once the dialog is shown.
     */
    public void config_sensor_dialog() {
        // When ant_available is 0, the not-available dialog is shown instead, and the sensor
        // fields stay as they were.
        if (ant_available == 0) {
            ant_not_available_dialog();
            return;
        }
        sensor_dialog = new MyDialog(this, "ANT+ Sensors");
        // With auto-dismiss off, Search and Reset leave the dialog open, and the OK button has to
        // dismiss it itself.
        sensor_dialog.setAutoDismiss(false);
        String[] titles = { string_heartrate, string_power, string_cadence, string_temperature };
        // One 10 dp value in pixels serves as the side padding and as the gap above each title.
        int pad = DipToPixels(10);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, 0, pad, 0);
        for (int i = 0; i < 4; i++) {
            TextView title = sensor_dialog.newTextView();
            title.setTextSize(19);
            title.setTypeface(null, Typeface.BOLD);
            title.setPadding(0, pad, 0, 0);
            title.setText(titles[i]);
            layout.addView(title);
            sensor_state_view[i] = sensor_dialog.newTextView();
            sensor_state_view[i].setTextSize(16);
            layout.addView(sensor_state_view[i]);
            sensor_list_layout[i] = new LinearLayout(this);
            sensor_list_layout[i].setOrientation(LinearLayout.VERTICAL);
            layout.addView(sensor_list_layout[i]);
            // The calibration button goes right below the power device list; it sends
            // ant_pwr_calibrate to the service.
            if (i == 1) {
                sensor_calibrate_button = sensor_dialog.newButton("Calibration");
                sensor_calibrate_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startDataService("ant_pwr_calibrate", "");
                    }
                });
                layout.addView(sensor_calibrate_button);
            }
        }
        // Search sends ant_start with "all"; the devices found come back through the update
        // methods.
        sensor_dialog.addView(layout);
        sensor_dialog.setPositiveButton(string_search, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startDataService("ant_start", "all");
            }
        });
        sensor_dialog.setNeutralButton("Reset", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ant_reset_dialog();
            }
        });
        sensor_dialog.setNegativeButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                sensor_dialog.dismiss();
            }
        });
        // The views must exist before the update calls fill them, so show comes first; later
        // updates rebuild the same views.
        sensor_dialog.show();
        update_hr_sensor_dialog();
        update_pwr_sensor_dialog();
        update_cad_sensor_dialog();
        update_temp_sensor_dialog();
    }

    /**
     * State, battery and the devices found of one sensor type; a device ticked is connected, unticked disconnected.
     */
    void update_sensor_dialog(final int i, int state, String device_name, String connect_state, String battery,
                              String connect_name, ArrayList<String> device_list) {
        // Returns at once if the dialog was never opened, or this section's views were not built.
        if (sensor_dialog == null || sensor_state_view[i] == null) return;
        // State 2 shows connected with the device name and connection state, 1 shows scanning, and
        // every other value shows stopped.
        String txt = (state == 2) ? "connected  " + device_name + "  " + connect_state : (state == 1) ? "scanning ..." : "stopped";
        // The battery line is added only for a non-empty battery string.
        if (!battery.equals("")) txt += "\nBattery: " + battery;
        sensor_state_view[i].setText(txt);
        // The calibration button belongs to the power section (i == 1) and is hidden unless power
        // is connected.
        if (i == 1) sensor_calibrate_button.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        // The list is rebuilt from scratch on each update, so a device missing from device_list
        // loses its box.
        sensor_list_layout[i].removeAllViews();
        for (final String name : device_list) {
            final CheckBox cb = sensor_dialog.newCheckBox();
            cb.setText(" " + name);
            // A box is ticked only for the connected device: state 2 and its name equal to
            // device_name.
            cb.setChecked(state == 2 && name.equals(device_name));
            // When not connected, the device remembered as connect_name shows connect_state in
            // brackets, provided that state is non-empty.
            if (state != 2 && name.equals(connect_name) && !connect_state.equals("")) cb.setText(" " + name + "  (" + connect_state + ")");
            cb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Ticking sends ant_connect with the type string for index i and the device
                    // name, and stores nothing here.
                    if (cb.isChecked()) {
                        startDataService("ant_connect", ant_sensor_types[i], name);
                        return;
                    }
                    // Unticking disconnects and clears the remembered name for this type.
                    // write_config stores that and also sends the service line.
                    startDataService("ant_disconnect", ant_sensor_types[i], name);
                    // The index picks the matching connect-name field: 0 heart rate, 1 power, 2
                    // cadence, 3 temperature.
                    if (i == 0) ant_hrate_connect_name = "";
                    if (i == 1) ant_power_connect_name = "";
                    if (i == 2) ant_cadence_connect_name = "";
                    if (i == 3) ant_temp_connect_name = "";
                    write_config();
                }
            });
            sensor_list_layout[i].addView(cb);
        }
    }

    /**
     * Each of the four wrappers passes one sensor type's ANT+ fields with its fixed section index
     * (0 to 3) to update_sensor_dialog.
     */
    public void update_hr_sensor_dialog() {
        update_sensor_dialog(0, ant_hrate_state, ant_hrate_device_name, ant_hrate_connect_state, ant_hrate_battery_level,
                ant_hrate_connect_name, ant_hrate_device_list);
    }

    public void update_pwr_sensor_dialog() {
        update_sensor_dialog(1, ant_power_state, ant_power_device_name, ant_power_connect_state, ant_power_battery_level,
                ant_power_connect_name, ant_power_device_list);
    }

    public void update_cad_sensor_dialog() {
        update_sensor_dialog(2, ant_cadence_state, ant_cadence_device_name, ant_cadence_connect_state, ant_cadence_battery_level,
                ant_cadence_connect_name, ant_cadence_device_list);
    }

    public void update_temp_sensor_dialog() {
        update_sensor_dialog(3, ant_temp_state, ant_temp_device_name, ant_temp_connect_state, ant_temp_battery_level,
                ant_temp_connect_name, ant_temp_device_list);
    }

    /**
     * Edits the server addresses, the server timeout and live tracking; nothing changes until OK.
     */
    public void config_server_dialog() {
        final MyDialog dialog = new MyDialog(this,"Server");
        LinearLayout layout = config_layout(dialog);
        final EditText host_input = config_text(dialog,layout,"sTracks Server",server_host);
        final EditText http_input = config_text(dialog,layout,"Web Server",http_url);
        final EditText srtm3_input = config_text(dialog,layout,"SRTM3 Server",srtm3_url);
        // server_timeout is kept in milliseconds but edited in seconds: the default 10000 is shown
        // as "10".
        final EditText timeout_input = config_edit(dialog,layout,"Timeout (s)",format("%d",server_timeout/1000));
        final CheckBox live_box = config_check(dialog,layout,"Live Tracking",live_tracking);
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int whichButton) {
                // An empty host falls back to the first server of the list.
                server_host = host_input.getText().toString().trim();
                if (server_host.equals("")) server_host = server_host_list[0];
                http_url = http_input.getText().toString().trim();
                srtm3_url = srtm3_input.getText().toString().trim();
                // The seconds entered are multiplied back: "15" becomes 15000. The current seconds
                // go to parseInt as its second argument.
                server_timeout = parseInt(timeout_input.getText(),server_timeout/1000)*1000;
                // write_config then stores all fields and sends the new host, SRTM3 URL and
                // live_tracking flag to the service.
                live_tracking = live_box.isChecked();
                write_config(); } });
        dialog.setNegativeButton(string_cancel,null);
        dialog.show();
    }

    /**
     * Edits the look and the display settings. On OK it applies the dialog style at once and
     * rebuilds the open data pages.
     */
    public void config_style_dialog() {
        final MyDialog dialog = new MyDialog(this,"Style");
        LinearLayout layout = config_layout(dialog);
        // The radio ids are the MyDialog style numbers plus one.
        final RadioGroup style_grp = new RadioGroup(this);
        // Five styles, so the radio ids run from 1 to 5 and dialog_style from 0 to 4.
        String[] styles = { "Traditional", "Holo Dark", "Holo Light", "Material Dark", "Material Light" };
        for (int i = 0; i < styles.length; i++) {
            RadioButton button = dialog.newRadioButton();
            button.setText("   "+styles[i]);
            button.setId(i+1);
            style_grp.addView(button);
        }
        // The stored style is selected by its id, dialog_style + 1.
        style_grp.check(dialog_style+1);
        layout.addView(style_grp);
        // A single box switches between two languages: ticked means "Deutsch", unticked "English".
        final CheckBox lang_box = config_check(dialog,layout,"Deutsch",language.equals("Deutsch"));
        // unit_system 1 selects miles and feet, and OK writes 0 for everything else.
        final CheckBox unit_box = config_check(dialog,layout,"Miles / Feet",unit_system == 1);
        final CheckBox help_box = config_check(dialog,layout,string_help+" Buttons",show_help_buttons);
        // display_timeout is stored in milliseconds and shown in seconds; interaction_timeout is
        // stored and shown in minutes.
        final EditText display_input = config_edit(dialog,layout,"Display Timeout (s)",format("%d",display_timeout/1000));
        final EditText interaction_input = config_edit(dialog,layout,"Interaction Timeout (min)",format("%d",interaction_timeout));
        final EditText margin_input = config_edit(dialog,layout,"Field Margin",format("%d",data_field_margin));
        final EditText radius_input = config_edit(dialog,layout,"Field Radius",format("%d",data_field_radius));
        final EditText border_input = config_edit(dialog,layout,"Field Border",format("%d",data_field_border));
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int whichButton) {
                // Subtracting one turns the checked radio id back into the style number.
                dialog_style = style_grp.getCheckedRadioButtonId()-1;
                MyDialog.setStyle(dialog_style);
                // The texts switch to the new language at the next start.
                String lang = lang_box.isChecked() ? "Deutsch" : "English";
                if (!lang.equals(language)) show_toast_long(lang+": restart sTracks");
                language = lang;
                unit_system = unit_box.isChecked() ? 1 : 0;
                show_help_buttons = help_box.isChecked();
                // The seconds are cast back from the long field for parseInt and multiplied with
                // 1000L, so the result is a long in milliseconds.
                display_timeout = parseInt(display_input.getText(),(int)(display_timeout/1000))*1000L;
                interaction_timeout = parseInt(interaction_input.getText(),interaction_timeout);
                data_field_margin = parseInt(margin_input.getText(),data_field_margin);
                data_field_radius = parseInt(radius_input.getText(),data_field_radius);
                data_field_border = parseInt(border_input.getText(),data_field_border);
                // The field margin, radius and border are set before this, so layout_data_init for
                // each existing page picks up the new values; pages whose view slot is null are
                // skipped.
                layout_save();
                for (int i = 0; i < view.length; i++)
                    if (view[i] != null) layout_data_init(i);
                // Stored after the pages are rebuilt; update_view then redraws with the new unit
                // system and help buttons.
                write_config();
                update_view(); } });
        // The colour sets of the data pages (the first is the default).
        dialog.setNeutralButton(string_color, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int whichButton) {
                data_color_dialog(data_bg_predefined); } });
        dialog.setNegativeButton(string_cancel,null);
        dialog.show();
    }

    /**
     * Edits the recording and signal settings. On OK, every field is parsed with its current value
     * as parseInt's or parseFloat's second argument, and the result is stored.
     */
    public void config_expert_dialog() {
        final MyDialog dialog = new MyDialog(this,"Recording");
        LinearLayout layout = config_layout(dialog);
        final CheckBox start_box = config_check(dialog,layout,"Auto Start",track_auto_start);
        final CheckBox standby_box = config_check(dialog,layout,"Auto Standby",track_auto_standby);
        final CheckBox home_box = config_check(dialog,layout,"Home Reminder",home_loc_remind);
        final CheckBox srtm3_box = config_check(dialog,layout,"SRTM3 "+string_altitude,use_srtm3_altitude);
        final CheckBox baro_box = config_check(dialog,layout,"Barometer "+string_altitude,use_barometer_altitude);
        // Auto lap: 0 off, 1 every lap_auto_time minutes, 2 every lap_auto_dist km.
        final EditText lap_mode_input = config_edit(dialog,layout,"Auto Lap (0/1/2)",format("%d",lap_auto_mode));
        final EditText lap_time_input = config_edit(dialog,layout,"Lap Time (min)",format("%d",lap_auto_time));
        final EditText lap_dist_input = config_edit(dialog,layout,"Lap Distance (km)",format("%d",lap_auto_dist));
        // break_limit is kept in milliseconds and shown in seconds: the default 10000 appears as
        // "10".
        final EditText break_input = config_edit(dialog,layout,"Break (s)",format("%d",break_limit/1000));
        // The float settings are shown with one decimal, e.g. accuracy_filter 50 as "50.0".
        final EditText accuracy_input = config_edit(dialog,layout,"GPS Accuracy (m)",format("%.1f",accuracy_filter));
        final EditText mindist_input = config_edit(dialog,layout,"Point Distance (m)",format("%.1f",point_mindist));
        final EditText eps_input = config_edit(dialog,layout,"Ascent Eps (m)",format("%.1f",ascent_eps));
        final EditText cali_input = config_edit(dialog,layout,"SRTM3 "+string_calibration,format("%.1f",srtm3_calibration_dist));
        final EditText simplify_input = config_edit(dialog,layout,"Simplify Eps (m)",format("%.1f",track_simplify_eps));
        final EditText bound_input = config_edit(dialog,layout,"Simplify Points",format("%d",track_simplify_bound));
        final EditText hrate_max_input = config_edit(dialog,layout,"Max. "+string_heartrate,format("%d",user_hrate_max));
        final EditText hrate_limit_input = config_edit(dialog,layout,string_heartrate+" Alarm",format("%d",user_hrate_limit));
        // The three ascent limits share one field, separated by spaces, as in "1000 1500 2000".
        final EditText ascent_input = config_edit(dialog,layout,"Ascent Limits (m)",format("%d %d %d",ascent_limit[0],ascent_limit[1],ascent_limit[2]));
        final EditText dist_notify_input = config_edit(dialog,layout,string_distance+" Signal (km)",format("%d",distance_notify_interval));
        final EditText ascent_notify_input = config_edit(dialog,layout,string_ascent+" Signal (m)",format("%d",ascent_notify_interval));
        final EditText volume_input = config_edit(dialog,layout,"Volume (%)",format("%d",acoustic_signals_volume));
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int whichButton) {
                track_auto_start = start_box.isChecked();
                track_auto_standby = standby_box.isChecked();
                home_loc_remind = home_box.isChecked();
                use_srtm3_altitude = srtm3_box.isChecked();
                use_barometer_altitude = baro_box.isChecked();
                lap_auto_mode = parseInt(lap_mode_input.getText(),lap_auto_mode);
                lap_auto_time = parseInt(lap_time_input.getText(),lap_auto_time);
                lap_auto_dist = parseInt(lap_dist_input.getText(),lap_auto_dist);
                // The seconds entered go back to milliseconds as a long, e.g. "30" becomes 30000.
                break_limit = parseInt(break_input.getText(),(int)(break_limit/1000))*1000L;
                accuracy_filter = parseFloat(accuracy_input.getText(),accuracy_filter);
                point_mindist = parseFloat(mindist_input.getText(),point_mindist);
                ascent_eps = parseFloat(eps_input.getText(),ascent_eps);
                srtm3_calibration_dist = parseFloat(cali_input.getText(),srtm3_calibration_dist);
                track_simplify_eps = parseFloat(simplify_input.getText(),track_simplify_eps);
                track_simplify_bound = parseInt(bound_input.getText(),track_simplify_bound);
                user_hrate_max = parseInt(hrate_max_input.getText(),user_hrate_max);
                user_hrate_limit = parseInt(hrate_limit_input.getText(),user_hrate_limit);
                // Trimming first keeps leading blanks from producing an empty first token, and \s+
                // lets any run of blanks separate values.
                String[] limits = ascent_input.getText().toString().trim().split("\\s+");
                // Only as many limits as were typed are replaced. "1200 1800" updates the first
                // two and keeps the third, and tokens after the third are ignored. The (int) cast
                // drops any fraction.
                for (int i = 0; i < 3 && i < limits.length; i++)
                    ascent_limit[i] = (int) parseFloat(limits[i],ascent_limit[i]);
                distance_notify_interval = parseInt(dist_notify_input.getText(),distance_notify_interval);
                ascent_notify_interval = parseInt(ascent_notify_input.getText(),ascent_notify_interval);
                acoustic_signals_volume = parseInt(volume_input.getText(),acoustic_signals_volume);
                // The running ascent counter receives the new eps and minimum distance now instead
                // of only through the stored settings.
                totalAsc.setAscentEps(ascent_eps);
                totalAsc.setMinDist(point_mindist);
                // Also sends the service line, which carries the altitude, lap, break, signal and
                // volume settings edited here.
                write_config(); } });
        dialog.setNegativeButton(string_cancel,null);
        dialog.show();
    }

    /**
     * Edits what the map shows and how wide and in which colour it draws. Stored values always
     * change, while the overlay is updated only if it exists.
     */
    public void config_map_dialog() {
        final MyDialog dialog = new MyDialog(this,string_map);
        LinearLayout layout = config_layout(dialog);
        final CheckBox wpt_box = config_check(dialog,layout,string_waypoints,map_show_waypoints);
        final CheckBox srtm3_box = config_check(dialog,layout,"SRTM3 Points",map_srtm3_points);
        final CheckBox cali_box = config_check(dialog,layout,string_calibration+" Points",map_calibration_points);
        final CheckBox sd_box = config_check(dialog,layout,"External SD",map_external_sd);
        final EditText zoom_input = config_edit(dialog,layout,"Zoom Level",format("%d",map_default_zoom_level));
        final EditText track_input = config_edit(dialog,layout,"Track Width",format("%d",map_track_width));
        final EditText course_input = config_edit(dialog,layout,string_course+" Width",format("%d",map_course_width));
        final EditText point_input = config_edit(dialog,layout,"Point Width",format("%d",map_point_width));
        // Colours are given as ARGB hex, e.g. FFE00000.
        final EditText track_clr_input = config_edit(dialog,layout,"Track "+string_color,format("%08X",map_track_color));
        final EditText course_clr_input = config_edit(dialog,layout,string_course+" "+string_color,format("%08X",map_course_color));
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int whichButton) {
                // The old external-SD flag is kept so the restart hint below shows only when the
                // box was toggled.
                boolean external_sd = map_external_sd;
                map_show_waypoints = wpt_box.isChecked();
                map_srtm3_points = srtm3_box.isChecked();
                map_calibration_points = cali_box.isChecked();
                map_external_sd = sd_box.isChecked();
                map_default_zoom_level = parseInt(zoom_input.getText(),map_default_zoom_level);
                map_track_width = parseInt(track_input.getText(),map_track_width);
                map_course_width = parseInt(course_input.getText(),map_course_width);
                map_point_width = parseInt(point_input.getText(),map_point_width);
                try {
                    // Parsing as long accepts all eight hex digits: "FFE00000" is above
                    // Integer.MAX_VALUE as a long, and the int cast keeps its low 32 bits as the
                    // same ARGB bits. Text that does not parse, including an empty field, throws
                    // and is caught, so the colour stays as it was.
                    map_track_color = (int) Long.parseLong(track_clr_input.getText().toString().trim(),16);
                } catch (NumberFormatException e) { }
                try {
                    map_course_color = (int) Long.parseLong(course_clr_input.getText().toString().trim(),16);
                } catch (NumberFormatException e) { }
                // Stored before the overlay is touched, so the settings are kept even when no map
                // is open.
                write_config();
                // The map folder is chosen when the map is set up, so a new one waits for the next start.
                if (external_sd != map_external_sd) show_toast_long("External SD: restart sTracks");
                // map_overlay is null while the map has not been set up; the new values then take
                // effect only through the stored settings.
                if (map_overlay != null) {
                    map_overlay.set_track_width(map_track_width);
                    map_overlay.set_course_width(map_course_width);
                    map_overlay.set_node_width(map_point_width);
                    map_overlay.set_show_waypoints(map_show_waypoints);
                    map_overlay.set_course_color(map_course_color);
                    map_overlay.set_srtm3_points(map_srtm3_points);
                    map_overlay.set_calibration_points(map_calibration_points);
                    // The tile source is set again from the stored map_tile_source, which this
                    // dialog does not edit.
                    set_map_type(map_tile_source);
                    // postInvalidate queues a redraw, so the new widths and colours appear without
                    // waiting for the next map move.
                    map_view.postInvalidate();
                } } });
        // The SRTM3 tiles are picked on the map page.
        dialog.setNeutralButton("SRTM3", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int whichButton) {
                layout_srtm3_config(true); } });
        dialog.setNegativeButton(string_cancel,null);
        dialog.show();
    }

    /**
     * Edits the URL and the fetch interval behind the data field labelled data_label[43].
     */
    public void config_extra_dialog() {
        final MyDialog dialog = new MyDialog(this,data_label[43]);
        LinearLayout layout = config_layout(dialog);
        final EditText url_input = config_text(dialog,layout,"URL",extra_url);
        // extra_interval is kept in milliseconds and shown in seconds: the default 60000 appears
        // as "60".
        final EditText interval_input = config_edit(dialog,layout,"Interval (s)",format("%d",extra_interval/1000));
        dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int whichButton) {
                extra_url = url_input.getText().toString().trim();
                // The seconds typed are multiplied with 1000L, e.g. "120" becomes 120000.
                extra_interval = parseInt(interval_input.getText(),(int)(extra_interval/1000))*1000L;
                // The next update fetches the new URL at once.
                extra_time = 0;
                // The value shown for the old URL is cleared, so update_view does not show it for
                // the new one.
                extra_val = "";
                write_config();
                update_view(); } });
        dialog.setNegativeButton(string_cancel,null);
        dialog.show();
    }

    // -------------------------------------------------------------------------------------------
    // rows of the settings dialogs
    // -------------------------------------------------------------------------------------------

    LinearLayout config_layout(MyDialog dialog) {
        // Vertical container added to the dialog; the config_edit, config_text and config_check
        // helpers append their rows to it in call order.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 10 dp at the sides and 5 dp at the top and bottom, converted to pixels.
        layout.setPadding(DipToPixels(10),DipToPixels(5),DipToPixels(10),DipToPixels(5));
        dialog.addView(layout);
        return layout;
    }

    /**
     * A label of half the screen width and an input beside it, as in play_track_dialog.
     */
    EditText config_edit(MyDialog dialog, LinearLayout layout, String label, String value) {
        // Each call adds one horizontal row and returns its input, which the caller reads when OK
        // is pressed.
        LinearLayout row = new LinearLayout(this);
        TextView text_view = dialog.newTextView();
        // With a screen 1080 px wide the label gets 540 px and the input 308 px (1080 / 3.5 =
        // 308.57, truncated by the cast).
        text_view.setWidth((int)(screen_width/2));
        text_view.setTextSize(16);
        text_view.setText(label);
        EditText input = dialog.newEditText();
        input.setWidth((int)(screen_width/3.5));
        input.setSingleLine(true);
        input.setText(value);
        row.addView(text_view);
        row.addView(input);
        layout.addView(row);
        return input;
    }

    /**
     * A label with a full-width input below it, for host names and URLs.
     */
    EditText config_text(MyDialog dialog, LinearLayout layout, String label, String value) {
        TextView text_view = dialog.newTextView();
        text_view.setTextSize(16);
        text_view.setText(label);
        EditText input = dialog.newEditText();
        input.setSingleLine(true);
        // The URI keyboard variant suits host names and URLs; the returned text is trimmed by the
        // callers.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(value);
        layout.addView(text_view);
        layout.addView(input);
        return input;
    }

    /**
     * Adds a check box directly to the layout, outside any row, and returns it so the OK handler
     * can read isChecked.
     */
    CheckBox config_check(MyDialog dialog, LinearLayout layout, String label, boolean checked) {
        CheckBox box = dialog.newCheckBox();
        // The leading space separates the text from the box.
        box.setText(" "+label);
        box.setChecked(checked);
        layout.addView(box);
        return box;
    }
}
