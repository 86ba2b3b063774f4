/*
 * Builds and refreshes the activity's swipeable pages: three data-field grids, a map page, a
 * satellite bar-chart page and four line-chart pages, plus the three bottom buttons, the title bar
 * and the map's control icons. layout_init runs once to create every page, wire the listeners,
 * load the stored layout and start the view pager; after that, update_view dispatches on
 * current_view to fill the visible page, and update_values with update_text turns each selected
 * data code into a formatted value inside a DataView. Field counts, field selections, background
 * colors and button actions live in arrays indexed by page and are written to and read from one
 * preferences file by layout_save and layout_load. Work started from background threads reaches
 * the views by posting to handler. layout_data_init sizes its rows from view_pager_height, so
 * every page grid is rebuilt whenever the pager's height changes.
 */
package com.cyratia.stracks;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyratia.map.MapOverlay;
import com.cyratia.share.activity.ColorPickerActivity;
import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.ChartViewVerticalLabels;
import com.cyratia.share.chart.LineChartView;
import com.cyratia.share.compat.HtmlCompat;
import com.cyratia.share.dialog.MyPopupMenu;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.geo.srtm3Matrix;
import com.cyratia.share.maps.MapGestureListener;
import com.cyratia.share.maps.MyMapView;
import com.cyratia.share.system.MyThread;
import com.cyratia.widgets.DataView;
import com.cyratia.widgets.MyScrollView;
import com.cyratia.widgets.MyViewPager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Abstract activity layer that holds page construction, page switching, value formatting, button
 * labelling and map wiring on top of sTracksAccount.
 */
public abstract class sTracksLayout extends sTracksAccount {

    //-----------------------------------------------------------------------------------------
    // select the srtm3 tile at the given position: delete it if present, download it otherwise
    //-----------------------------------------------------------------------------------------
    void config_srtm3_tile(double center_lat, double center_lon) {
        double lat = center_lat;
        double lon = center_lon;
        // The int cast truncates toward zero, so a negative coordinate is stepped down by one to
        // reach the tile's south or west edge: lat -0.5 casts to 0 and becomes -1, giving a name
        // that starts with S01.
        int ilat = (int)lat;
        if (lat < 0) ilat -= 1;
        int ilon = (int)lon;
        if (lon < 0) ilon -= 1;
        String tile_name;
        // The hemisphere letter carries the sign, so the numbers are printed as positive
        // magnitudes with two latitude digits and three longitude digits: lat 47.3, lon -122.5
        // gives ilat 47, ilon -123 and the name N47W123.
        if (ilat >= 0) {
            if (ilon >= 0) tile_name = format("N%02dE%03d", ilat, ilon);
            else           tile_name = format("N%02dW%03d", ilat, -ilon);
        }
        else {
            if (ilon >= 0) tile_name = format("S%02dE%03d", -ilat, ilon);
            else           tile_name = format("S%02dW%03d", -ilat, -ilon);
        }
        // The tile is stored as a zipped .hgt file under srtm3_folder, and whether that file
        // exists decides between deleting and downloading.
        File file = new File(srtm3_folder, tile_name + ".hgt.zip");
        // selected_tile is set before both redraw requests, so the overlay and map repaint with it
        // set while the worker runs; the worker clears it and redraws again when done.
        selected_tile = tile_name;
        map_overlay.invalidate();
        map_view.postInvalidate();
        String srtm3_url1 = srtm3_url;
        // A source beginning with xs: gets a fixed directory path appended before it is passed to
        // srtm3Matrix; any other source is passed on unchanged.
        if (srtm3_url.startsWith("xs:")) srtm3_url1 = srtm3_url + "/opt/data/SRTM3/all";
        // The anonymous subclass sends srtm3Matrix's log lines and its show_error messages into
        // this activity's log, so an error reported that way only appears there, with an
        // srtm3Matrix prefix.
        srtm3Matrix srtm3_matrix = new srtm3Matrix(srtm3_folder, home_loc, srtm3_url1) {
            @Override
            protected void write_log(String s) {
                log(s);
            }
            @Override
            protected void show_error(String s) {
                log("srtm3Matrix: " + s);
            }
        };
        // Deleting or downloading runs on a MyThread so file and network work stays off the UI
        // thread; the download reports its progress into progressBarDialog.
        MyThread config_srtm3_tile_thread = new MyThread() {
            public void run() {
                if (file.exists()) {
                    show_toast("Delete " + file.getName());
                    file.delete();
                }
                else {
                    show_toast("Download " + file.getName());
                    // A failed download is reported through acknowledge with the file name as
                    // title, and the thread ends at that point.
                    if (!srtm3_matrix.download_tile(file, progressBarDialog)) {
                        acknowledge(file.getName(), "Download failed.");
                        return;
                    }
                }
                // The 1.5 s pause keeps the tile marked for a moment after the action before
                // selected_tile is cleared and both map views are asked to repaint.
                sleep(1500);
                selected_tile = "";
                map_overlay.invalidate();
                map_view.postInvalidate();
            }
        };
        config_srtm3_tile_thread.start();
    }

    //---------------------------------------------------------------------------------------
    // disable hardware acceleration
    //---------------------------------------------------------------------------------------
    void disable_hw_acceleration(View v) {
        // Only this view is switched to a software layer; the rest of the window keeps its own
        // layer type.
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    //---------------------------------------------------------------------------------------
    // create bitmap
    //---------------------------------------------------------------------------------------
    @Override
    public Bitmap create_bitmap(int id, int r_add, int g_add, int b_add, float a_factor) {
        // Returns a recolored copy of a drawable resource: every pixel takes the fixed color
        // (r_add, g_add, b_add) and its alpha is multiplied by a_factor, so the result is a
        // single-color silhouette of the icon's shape that the map buttons use as tinted icons.
        Resources resources = getResources();
        Bitmap bitmapOrg = BitmapFactory.decodeResource(resources, id);
        // A new ARGB_8888 bitmap of the same size is the drawing target, so the decoded resource
        // bitmap itself is never modified.
        Bitmap bitmap1 = Bitmap.createBitmap(bitmapOrg.getWidth(), bitmapOrg.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap1);
        Paint paint = new Paint();
        // In this row-major 4x5 ColorMatrix the red, green and blue rows have all multipliers zero
        // and only an offset, while alpha is scaled by a_factor, with results clamped to 0..255:
        // create_bitmap(id, 230, 0, 0, 1.0f) draws a pure red shape, and a_factor 2.5 makes
        // semi-transparent edges up to 2.5 times more opaque.
        float a[] = {0, 0, 0, 0, r_add, 0, 0, 0, 0, g_add, 0, 0, 0, 0, b_add, 0, 0, 0, a_factor, 0};
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(a)));
        canvas.drawBitmap(bitmapOrg, 0, 0, paint);
        return bitmap1;
    }

    //-----------------------------------------------------------------------------------------
    // convert speed from SI units m/sec to km/h or mph
    //-----------------------------------------------------------------------------------------
    String speed_string(double v_si, int num_decimals, boolean monospace) {
        // Multiplying by 3.6 turns m/s into km/h, and for unit_system 1 the mile factor turns km/h
        // into mph: 5 m/s gives 18.0 km/h or about 11.2 mph.
        double v = v_si * 3.6;
        if (unit_system == 1)
            v = v * 0.621371192;
        String format = "";
        // One decimal is kept only when decimals are requested and the value is under 100; from
        // 100 upward whole numbers are printed, so 30 m/s (108 km/h) prints as 108 even with
        // decimals requested.
        if (num_decimals != 0 && v < 100) format = "%4.1f  ";
        else format = "%4.0f  ";
        // For column alignment, a value under 9.5 gets one more trailing space when monospace is
        // set: 2 m/s is 7.2 km/h and ends with three spaces instead of two.
        if (monospace && v < 9.5) format = format + " ";
        return format(format, v);
    }

    //-----------------------------------------------------------------------------------------
    // update data fields
    //-----------------------------------------------------------------------------------------
    void update_hrate(DataView compass_view, double hrate, boolean use_value_sz_factor) {
        // Positive readings are rounded by adding 0.49 and truncating, so 72.51 shows as 73 while
        // 72.5 shows as 72; zero or a negative value means no reading and shows dashes without
        // changing the unit.
        compass_view.setCenter(true);
        if (hrate > 0) {
            compass_view.setUnit("bpm");
            compass_view.setValue(format("%3d ", (int)(hrate + 0.49f)));
        }
        else
            compass_view.setValue("---");
    }

    /**
     * Power uses the same 0.49 rounding without a padded width, so 249.6 W shows as 250 with the
     * Watt unit, and zero shows dashes.
     */
    void update_power(DataView compass_view, double power, boolean use_value_sz_factor) {
        compass_view.setCenter(true);
        if (power > 0) {
            compass_view.setUnit("Watt");
            compass_view.setValue(format("%d", (int)(power + 0.49f)));
        }
        else
            compass_view.setValue("---");
    }

    /**
     * Cadence follows the same rule: values above zero are rounded with the 0.49 offset, so 89.4
     * becomes 89, and zero or below shows dashes.
     */
    void update_cadence(DataView compass_view, double cadence, boolean use_value_sz_factor) {
        compass_view.setCenter(true);
        if (cadence > 0) {
            compass_view.setUnit("rpm");
            compass_view.setValue(format("%d", (int)(cadence + 0.49f)));
        }
        else
            compass_view.setValue("---");
    }

    /**
     * Torque keeps one decimal and does not touch centering, so it keeps the non-centered setting
     * that update_text applied just before calling it.
     */
    void update_torque(DataView compass_view, double torque, boolean use_value_sz_factor) {
        if (torque > 0) {
            compass_view.setUnit("Nm");
            compass_view.setValue(format("%.1f", torque));
        }
        else
            compass_view.setValue("---");
    }

    /**
     * A missing barometer or a zero reading shows dashes; a field alone in its row shows three
     * decimals with no unit, any other shows whole hectopascals with the hPa unit, so 1013.257
     * becomes 1013.257 or 1013.
     */
    void update_pressure(DataView compass_view, double pressure, boolean use_value_sz_factor) {
        if (barometer == null || pressure == 0.0) {
            compass_view.setCenter(true);
            compass_view.setValue("---");
        }
        else {
            if (use_value_sz_factor) {
                compass_view.setUnit(null);
                compass_view.setCenter(true);
                compass_view.setValue(format("%.3f", pressure));
            }
            else {
                compass_view.setUnit("hPa");
                compass_view.setValue(format("%.0f", pressure));
                String value_text = format("%.0f", pressure);
                compass_view.setValue(value_text);
            }
        }
    }

    /**
     * -9999 is the sentinel for an unknown value; any other value is shown in whole metres or, for
     * unit_system 1, whole feet: 100 m becomes 328 ft.
     */
    void update_dist(DataView compass_view, double dist, boolean use_value_sz_factor) {
        if (dist != -9999) {
            compass_view.setUnit((unit_system == 0)? "m" : "ft");
            compass_view.setValue(format("%.0f", (unit_system == 1)? dist / 0.3048 : dist));
        }
        else {
            compass_view.setCenter(true);
            compass_view.setValue("---");
        }
    }

    /**
     * Unitless, always centered variant with one decimal, used for the per-source altitude, ascent
     * and distance codes; it shares the -9999 sentinel.
     */
    void update_dist1(DataView compass_view, double dist) {
        compass_view.setUnit(null);
        compass_view.setCenter(true);
        if (dist != -9999)
            compass_view.setValue(format("%.1f", dist));
        else
            compass_view.setValue("---");
    }

    /**
     * Fills one DataView for data code data_num: it builds the label, resets every display option
     * to its default, and then the matching case sets unit, centering and value text.
     * use_value_sz_factor is true when the field is alone in its row; many cases then use a larger
     * value and more precision or a longer format.
     */
    void update_text(int view, int data_num, DataView compass_view, boolean use_value_sz_factor) {
        String label = data_label[data_num];
        // Codes 22, 30 and 33 append the connected sensor's ANT name or a BT tag to the label;
        // when both an ANT name and a Bluetooth name are set, both suffixes appear one after the
        // other.
        if (data_num == 22) {
            if (!ant_hrate_device_name.equals(""))
                label += " (" + ant_hrate_device_name + ")";
            if (!bt_hrate_device_name.equals(""))
                label += " (BT)";
        }
        if (data_num == 30) {
            if (!ant_power_device_name.equals(""))
                label += "  (" + ant_power_device_name + ")";
            if (!bt_power_device_name.equals(""))
                label += "  (BT)";
        }
        if (data_num == 33) {
            if (!ant_cadence_device_name.equals(""))
                label += "  (" + ant_cadence_device_name + ")";
        }
        // For codes 9 and 10 the suffix names the altitude source in priority order: barometer
        // when one exists and barometer altitude is enabled, then SRTM3 terrain data when enabled,
        // otherwise GPS.
        if (data_num == 9 || data_num == 10) {
            if (barometer != null && use_barometer_altitude)
                label += "  (baro)";
            else if (use_srtm3_altitude)
                label += "  (srtm3)";
            else
                label += "  (gps)";
        }
        compass_view.setFont(tf_data);
        // view_show_labels is per page; when false the label text is blanked while the field keeps
        // its place and value.
        if (view_show_labels[view]) compass_view.setLabel(label);
        else                        compass_view.setLabel("");
        // Every option is reset here because the same DataView is reused for whatever code is
        // selected in that slot; without the reset a unit, marker, centering or size left by the
        // previously shown code would carry over.
        compass_view.setUnit(null);
        compass_view.setCenter(false);
        compass_view.setMarker(false);
        compass_view.setTextSizeFactor(1.0f);
        compass_view.setValueSizeFactor(1.0f);
        if (use_value_sz_factor) {
            compass_view.setValueSizeFactor(1.2f);
            compass_view.setCenter(true);
        }
        switch (data_num) {
            case 0:
                compass_view.setValue("");
                break;
            case 1:
            case 27:
            case 37:
            case 54:
            case 55:
            case 60:
            case 62:
                // distances (27: home distance, 62: wheel distance)
                double dist = home_distance;
                // The distance starts from total_dist and each code then picks its source: 37
                // subtracts the distance stored at the last lap mark, 54, 55 and 60 take the
                // course totals, 27 keeps home_distance and 62 uses the wheel sensor.
                double total_dist_adj = total_dist;
                if (data_num == 37) total_dist_adj -= lap_dist;
                if (data_num == 54) total_dist_adj = course_total_dist;
                if (data_num == 55) total_dist_adj = course_remaining_dist;
                if (data_num == 60) total_dist_adj = course_dist_to_course;
                if (data_num != 27) dist = total_dist_adj;
                if (data_num == 62) dist = current_wheel_dist;
                // Any of these sources can hold the -9999 sentinel, which is shown as centered
                // dashes.
                if (dist == -9999) {
                    compass_view.setCenter(true);
                    compass_view.setValue("---");
                }
                else {
                    // The feet conversion happens before the 1000 threshold, so imperial values
                    // switch to miles at 1000 ft while metric values switch to kilometres at 1000
                    // m.
                    if (unit_system == 1) dist = dist / 0.3048;
                    String dist_text;
                    if (dist < 1000) {
                        compass_view.setUnit((unit_system == 0)? "m" : "ft");
                        dist_text = format("%.0f", dist);
                    }
                    else {
                        // 5279.987 ft make one mile here; a single-field row under 10 gets two
                        // decimals, so 5432 m shows 5.43 km there and 5.4 km in a shared row,
                        // while 12345 m shows 12.3 km in both.
                        dist = dist / ((unit_system == 0)? 1000 : 5279.987);
                        compass_view.setUnit((unit_system == 0)? "km" : "mi");
                        if (dist < 10 && use_value_sz_factor)
                            dist_text = format("%.2f", dist);
                        else
                            dist_text = format("%.1f", dist);
                    }
                    if (use_value_sz_factor) compass_view.setCenter(true);
                    compass_view.setValue(dist_text);
                }
                break;
            case 2:
                // A pause shorter than break_limit still counts as moving time; once it reaches
                // the limit it is counted as break time instead, so current_break is added to
                // exactly one of the two totals.
                long time = total_time;
                if (current_break < break_limit) time += current_break;
                long break_time = this.break_time;
                if (current_break >= break_limit) break_time += current_break;
                String value_text = time_to_hms(time);
                // Breaks under one hour (3 600 000 ms) use the shorter time_to_ms format, longer
                // ones time_to_hms.
                String break_text = (break_time < 3600000)? time_to_ms(break_time) : time_to_hms(break_time);
                // Fields that share a row drop the last three characters of the time_to_hms string
                // to keep the value short.
                if (!use_value_sz_factor) value_text = value_text.substring(0, value_text.length() - 3);
                compass_view.setCenter(true);
                // The accumulated break is shown as a plus-prefixed unit beside the moving time,
                // and only when it is above zero.
                if (break_time > 0)
                    compass_view.setUnit("+" + break_text);
                compass_view.setValue(value_text);
                break;
            case 3:
                // Same break accounting as code 2, shown on its own and centered.
                break_time = this.break_time;
                if (current_break >= break_limit) break_time += current_break;
                compass_view.setCenter(true);
                if (break_time < 3600000)
                    compass_view.setValue(time_to_ms(break_time));
                else
                    compass_view.setValue(time_to_hms(break_time));
                break;
            case 4:
                // Wall-clock time from the system; seconds are shown only when the field has its
                // row to itself.
                Calendar cal = new GregorianCalendar();
                Date date = cal.getTime();
                compass_view.setCenter(true);
                if (use_value_sz_factor) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    compass_view.setValue(sdf.format(date));
                }
                else {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    compass_view.setValue(sdf.format(date));
                }
                break;
            case 5:
                cal = new GregorianCalendar();
                date = cal.getTime();
                // Current date formatted as day.month.year.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                String date_text = sdf.format(date);
                compass_view.setCenter(true);
                compass_view.setValue(date_text);
                break;
            case 6:
            case 7:
            case 8:
            case 39:
            case 61:
                // All speed codes share the km/h or mph unit; each converts its m/s source with
                // the factor 3.6 and, for imperial units, the mile factor.
                compass_view.setUnit((unit_system == 0)? "km/h" : "mph");
                if (data_num == 6) {
                    double speed = current_speed * 3.6;
                    if (unit_system == 1) speed = speed * 0.621371192;
                    compass_view.setValue(format("%.1f", speed));
                }
                else if (data_num == 61) {
                    double speed = current_wheel_speed * 3.6;
                    if (unit_system == 1) speed = speed * 0.621371192;
                    compass_view.setValue(format("%.1f", speed));
                }
                else if (data_num == 7) {
                    double speed = avg_speed * 3.6;
                    if (unit_system == 1) speed = speed * 0.621371192;
                    compass_view.setValue(format("%.1f", speed));
                }
                else if (data_num == 39) {
                    // Lap speed comes from distance and time since the lap mark: 1000 m over 120
                    // 000 ms gives 1000 * 3600 / 120000 = 30 km/h; under one second of lap time
                    // the value is left blank, and the break leaves the switch so only the final
                    // invalidate still runs.
                    long ms = total_time - lap_time;
                    if (ms < 1000) {
                        compass_view.setValue("");
                        break;
                    }
                    double speed = (total_dist - lap_dist) * 3600.0 / ms;
                    if (unit_system == 1) speed = speed * 0.621371192;
                    compass_view.setValue(format("%.1f", speed));
                }
                else if (data_num == 8) {
                    double speed = max_speed * 3.6;
                    if (unit_system == 1) speed = speed * 0.621371192;
                    compass_view.setValue(format("%.1f", speed));
                }
                break;
            case 9:
                // Altitude, total ascent and total descent all go through update_dist, which
                // supplies the sentinel check and metre or foot units.
                update_dist(compass_view, current_altitude(), use_value_sz_factor);
                break;
            case 10:
                update_dist(compass_view, total_ascent(), use_value_sz_factor);
                break;
            case 11:
                update_dist(compass_view, total_descent(), use_value_sz_factor);
                break;
            case 12:
                compass_view.setUnit("%");
                // Slopes are stored as fractions and multiplied by 100 for whole percent, so 0.12
                // shows as 12.
                compass_view.setValue(format("%.0f", 100.0 * current_slope()));
                break;
            case 13:
                compass_view.setUnit("%");
                compass_view.setValue(format("%.0f", 100.0 * max_slope));
                break;
            case 14:
                compass_view.setUnit("%");
                compass_view.setValue(format("%.0f", 100.0 * min_slope));
                break;
            case 15:
                compass_view.setCenter(true);
                // Without a location fix the coordinate shows dashes; otherwise six decimals in a
                // single-field row and four when the row is shared.
                if (current_loc == null)
                    compass_view.setValue("---");
                else {
                    if (use_value_sz_factor)
                        compass_view.setValue(format("%.6f", current_loc.getLatitude()));
                    else
                        compass_view.setValue(format("%.4f", current_loc.getLatitude()));
                }
                break;
            case 16:
                compass_view.setCenter(true);
                if (current_loc == null)
                    compass_view.setValue("---");
                else {
                    if (use_value_sz_factor)
                        compass_view.setValue(format("%.6f", current_loc.getLongitude()));
                    else
                        compass_view.setValue(format("%.4f", current_loc.getLongitude()));
                }
                break;
            case 17:
                // GPS accuracy reuses update_dist, passing the sentinel when there is no current
                // location.
                update_dist(compass_view, current_loc != null? current_loc.getAccuracy() : -9999, use_value_sz_factor);
                break;
            case 18:
                // Codes 18 and 19 show barometer_pressure and barometer_nn through the same
                // formatter and the same missing-barometer check.
                update_pressure(compass_view, barometer_pressure, use_value_sz_factor);
                break;
            case 19:
                update_pressure(compass_view, barometer_nn, use_value_sz_factor);
                break;
            case 20:
                // HtmlCompat turns &deg; into the degree sign.
                value_text = HtmlCompat.fromHtml(format("%.1f&deg;", compass_heading)).toString();
                compass_view.setCenter(true);
                compass_view.setValue(value_text);
                break;
            case 21:
                // compass tape
                compass_view.setLabel(label);
                compass_view.setMarker(true);
                compass_view.setCenter(true);
                // The tape text is drawn at 0.75 of the normal value size, with a marker and the
                // plain label whatever view_show_labels says.
                compass_view.setValueSizeFactor(0.75f);
                // update_view clears this.compass_view before every refresh, so the first tape
                // field reached in each refresh becomes the target of compass_update; the sensor
                // listener is then registered with a 50 000 microsecond sampling period and the
                // tape is drawn at once.
                if (this.compass_view == null) {
                    this.compass_view = compass_view;
                    if (orientation_sensor != null)
                        sensor_manager.registerListener(compass_sensor_listener, orientation_sensor, 50000);
                    compass_update();
                }
                break;
            case 22:
                update_hrate(compass_view, current_hrate, use_value_sz_factor);
                break;
            case 23:
                update_hrate(compass_view, min_hrate, use_value_sz_factor);
                break;
            case 24:
                update_hrate(compass_view, max_hrate, use_value_sz_factor);
                break;
            case 25:
                update_hrate(compass_view, avg_hrate, use_value_sz_factor);
                break;
            case 26:
                compass_view.setUnit("%");
                // battery_level is a fraction, so 0.83 shows as 83 percent.
                compass_view.setValue(format("%.0f", 100.0 * battery_level));
                break;
            case 28:
                // Altitude change since the first recorded altitude; if either altitude is unknown
                // the sentinel is passed on.
                update_dist(compass_view, (first_altitude == -9999 || current_altitude() == -9999)? -9999 : current_altitude() - first_altitude, use_value_sz_factor);
                break;
            case 29:
                update_torque(compass_view, current_torque, use_value_sz_factor);
                break;
            case 30:
                update_power(compass_view, current_power, use_value_sz_factor);
                break;
            case 31:
                update_power(compass_view, avg_power, use_value_sz_factor);
                break;
            case 32:
                update_power(compass_view, max_power, use_value_sz_factor);
                break;
            case 33:
                update_cadence(compass_view, current_cadence, use_value_sz_factor);
                break;
            case 34:
                update_cadence(compass_view, avg_cadence, use_value_sz_factor);
                break;
            case 35:
                update_cadence(compass_view, max_cadence, use_value_sz_factor);
                break;
            case 36:
            case 56:
            case 57:
                // The lap timer adds a pause shorter than break_limit like code 2 does; codes 56
                // and 57 take the course times instead.
                long timer = 0;
                if (data_num == 36) {
                    timer = total_time - lap_time;
                    if (current_break < break_limit) timer += current_break;
                }
                if (data_num == 56) timer = course_total_time;
                if (data_num == 57) timer = course_remaining_time;
                String tmr_text = time_to_hms(timer);
                // Fields that share a row keep only the first five characters of the formatted
                // time.
                if (!use_value_sz_factor) tmr_text = tmr_text.substring(0, 5);
                compass_view.setCenter(true);
                compass_view.setValue(tmr_text);
                break;
            case 38:
                // Ascent since the lap mark is total ascent minus the ascent stored when the lap
                // began.
                update_dist(compass_view, total_ascent() - lap_ascent, use_value_sz_factor);
                break;
            case 40:
                // The sums add one value per track point, so the lap's points divide them.
                long lap_points = num_points - lap_num_points;
                double hrate_avg = (sum_hrate - lap_sum_hrate) / lap_points;
                update_hrate(compass_view, hrate_avg, use_value_sz_factor);
                break;
            case 41:
                lap_points = num_points - lap_num_points;
                double power_avg = (sum_power - lap_sum_power) / lap_points;
                update_power(compass_view, power_avg, use_value_sz_factor);
                break;
            case 42:
                lap_points = num_points - lap_num_points;
                double cadence_avg = (sum_cadence - lap_sum_cadence) / lap_points;
                update_cadence(compass_view, cadence_avg, use_value_sz_factor);
                break;
            case 43:
                // value fetched periodically from extra_url
                if (extra_url.equals("")) break;
                long now = System.currentTimeMillis();
                // remaining is the time until the next fetch; once it is due, extra_time restarts
                // the interval and a background thread replaces extra_val, so the fetched text
                // appears on a later refresh while the previous text is shown now.
                long remaining = (extra_time + extra_interval) - now;
                if (remaining <= 0) {
                    extra_time = now;
                    MyThread extra_thread = new MyThread() {
                        public void run() {
                            extra_val = get_http_string(extra_url);
                        }
                    };
                    extra_thread.start();
                    remaining = 0;
                }
                // The label carries a countdown in whole seconds rounded up: 4500 ms left shows 5,
                // and a fetch started in this call shows 1.
                compass_view.setLabel(data_label[data_num] + format("  %2d", remaining / 1000 + 1));
                compass_view.setCenter(true);
                compass_view.setValue(extra_val);
                break;
            case 44:
                // Heart rate as a percentage of user_hrate_max: 150 of 190 gives 79; a zero
                // reading gives zero and shows dashes.
                float percent_today = current_hrate * 100.0f / user_hrate_max;
                if (percent_today > 0) {
                    compass_view.setUnit("%");
                    compass_view.setValue(format("%3.0f ", percent_today));
                }
                else
                    compass_view.setValue("---");
                break;
            case 45:
                compass_view.setCenter(true);
                // -100 is the sentinel for an unknown temperature.
                if (current_temperature == -100)
                    compass_view.setValue("---");
                else {
                    compass_view.setValue(format("%.1f", current_temperature));
                }
                break;
            case 46:
                if (current_hrv_rr > 0) {
                    // The unit is spelled out as msec only when the field has its row to itself.
                    if (use_value_sz_factor) compass_view.setUnit("msec");
                    else                     compass_view.setUnit("ms");
                    compass_view.setValue(format("%.0f", current_hrv_rr));
                }
                else {
                    compass_view.setCenter(true);
                    compass_view.setValue("---");
                }
                break;
            case 47:
                compass_view.setCenter(true);
                compass_view.setUnit(null);
                // HRV statistics use negative values as the no-data sentinel; codes 48 and 49
                // share the RMSSD check, and 49 shows current_hrv_lnrmssd instead.
                if (current_hrv_sdnn >= 0)
                    compass_view.setValue(format("%.1f", current_hrv_sdnn));
                else
                    compass_view.setValue("---");
                break;
            case 48:
            case 49:
                compass_view.setCenter(true);
                compass_view.setUnit(null);
                if (current_hrv_rmssd >= 0) {
                    double rmssd = current_hrv_rmssd;
                    if (data_num == 49) rmssd = current_hrv_lnrmssd;
                    compass_view.setValue(format("%.1f", rmssd));
                }
                else
                    compass_view.setValue("---");
                break;
            case 50:
                compass_view.setCenter(true);
                compass_view.setUnit(null);
                if (current_hrv_pnn50 >= 0)
                    compass_view.setValue(format("%.1f", current_hrv_pnn50));
                else
                    compass_view.setValue("---");
                break;
            case 51:
                compass_view.setCenter(true);
                compass_view.setUnit(null);
                if (current_hrv_score >= 0)
                    compass_view.setValue(format("%.1f", current_hrv_score));
                else
                    compass_view.setValue("---");
                break;
            case 52:
                compass_view.setCenter(true);
                compass_view.setUnit("");
                if (current_hrv_time >= 0)
                    compass_view.setValue(time_to_ms(current_hrv_time));
                else
                    compass_view.setValue("---");
                break;
            case 53:
                compass_view.setCenter(true);
                compass_view.setUnit(null);
                if (current_hrv_artefacts >= 0)
                    compass_view.setValue(format("%d", current_hrv_artefacts));
                else
                    compass_view.setValue("---");
                break;
            case 58:
                update_dist(compass_view, course_total_ascent, use_value_sz_factor);
                break;
            case 59:
                update_dist(compass_view, course_remaining_ascent, use_value_sz_factor);
                break;
            case 63:
                // Codes 63, 68 and 71 show entries 0, 1 and 2 of currentAltitude and codes 64, 69
                // and 72 the matching totalAsc entries, all unitless with one decimal.
                update_dist1(compass_view, currentAltitude[0]);
                break;
            case 64:
                update_dist1(compass_view, (double)totalAsc.getAscent(0));
                break;
            case 65:
                compass_view.setValue(format("%d", gps_count));
                break;
            case 66:
                // Raw speed from the last location fix, zero when there is none, always in km/h
                // whatever unit_system says.
                double speed_ms = (current_loc != null)? current_loc.getSpeed() : 0;
                compass_view.setUnit("km/h");
                compass_view.setValue(format("%.1f", speed_ms * 3.6));
                break;
            case 67:
                compass_view.setCenter(true);
                // Both coordinates in one string separated by a semicolon, with wider, more
                // precise formats when the field has its row to itself.
                if (current_loc == null)
                    compass_view.setValue("---");
                else {
                    if (use_value_sz_factor)
                        compass_view.setValue(format("%12.8f;%12.8f", current_loc.getLatitude(), current_loc.getLongitude()));
                    else
                        compass_view.setValue(format("%9.6f;%9.6f", current_loc.getLatitude(), current_loc.getLongitude()));
                }
                break;
            case 68:
                update_dist1(compass_view, currentAltitude[1]);
                break;
            case 69:
                update_dist1(compass_view, (double)totalAsc.getAscent(1));
                break;
            case 70:
                update_dist1(compass_view, (double)srtm3_distance);
                break;
            case 71:
                update_dist1(compass_view, (double)currentAltitude[2]);
                break;
            case 72:
                update_dist1(compass_view, (double)totalAsc.getAscent(2));
                break;
            case 73:
                compass_view.setValue(format("%d", calibration_count));
                break;
            case 74:
                // Time since the last user interaction, the same interval the title progress bar
                // shows against display_timeout.
                long ms = getCurrentTime() - interaction_t;
                compass_view.setCenter(true);
                compass_view.setValue(time_to_ms(ms));
                break;
            default:
        }
        // One invalidate after the switch repaints the field whichever case ran, including codes
        // that fall through to default.
        compass_view.invalidate();
    }

    /**
     * Walks the page's rows and each row's fields in order, so the running counter n matches the
     * flat data_select index that layout_data_init also uses for listeners: a page with rows of 2
     * and 1 fields maps them to 0, 1 and 2.
     */
    void update_values(int view) {
        // Background colors are applied first, even when the page has no data grid yet and the
        // method returns next.
        layout_set_data_bg_color(view);
        LinearLayout layout = data_layout[view];
        if (layout == null) return;
        int n = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            ViewGroup group_view = (ViewGroup)layout.getChildAt(i);
            int group_n = group_view.getChildCount();
            for (int j = 0; j < group_n; j++) {
                DataView compass_view = (DataView)group_view.getChildAt(j);
                int data_num = data_select[view][n];
                // A row with a single child gets the large single-field presentation in
                // update_text.
                boolean use_value_sz_factor = group_n == 1;
                update_text(view, data_num, compass_view, use_value_sz_factor);
                n++;
            }
        }
    }

    /**
     * Sets a button's text to a first line in text_color and, unless text2 is empty, a second
     * smaller line in text_color2; the string_none placeholder becomes dashes.
     */
    void button_lines(Button button, int text_color, String text1, int text_color2, String text2) {

        button.setTextColor(text_color);

        // Compound drawables are cleared so a button that carried an icon earlier shows only its
        // text.
        button.setCompoundDrawables(null, null, null, null);
        if (text2.equals("")) {
            button.setText(text1);
            return;
        }
        if (text2.equals(string_none)) text2 = "---";
        String button_text = text1 + "\n" + text2;
        Spannable button_spannable = new SpannableString(button_text);
        // A second line longer than 12 characters shrinks to half size, a shorter one to two
        // thirds.
        float size_factor = (text2.length() > 12)? 0.50f : 0.66f;
        // Both spans run from the newline to the end, leaving text1 at full size in the button's
        // own text color.
        button_spannable.setSpan(new RelativeSizeSpan(size_factor), text1.length(), button_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        button_spannable.setSpan(new ForegroundColorSpan(text_color2), text1.length(), button_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(button_spannable);
    }

    //-----------------------------------------------------------------------------------------
    // screen off/on
    //-----------------------------------------------------------------------------------------
    @Override
    void setDisplayBrightness(int value) {
        setWindowBrightness(getWindow(), value);
    }

    @Override
    public void turnScreenOff(final String msg) {
        // The flag makes repeated calls do nothing and tells turnScreenOn whether there is
        // anything to undo.
        if (screen_off) return;
        screen_off = true;
        title_progress.setProgress(0);
        update_title();
        show_toast_long(msg);
        // The black overlay and minimum brightness are applied one second later, so the toast with
        // msg can show before the screen goes dark.
        handler.postDelayed(new Runnable() {
            public void run() {
                black_layout.setVisibility(View.VISIBLE);
                setDisplayBrightness(1);
            }
        }, 1000);
    }

    @Override
    public void turnScreenOn() {
        if (!screen_off) return;
        screen_off = false;
        title_progress.setProgress(0);
        update_title();
        // Restores the stored display_brightness and removes the overlay at once, without the
        // delay used when turning off.
        setDisplayBrightness(display_brightness);
        black_layout.setVisibility(View.GONE);
    }

    @Override
    public void update_buttons() {
        // While a track is loading, button text is left as it is.
        if (track_loading) return;
        update_button_left();
        update_button_middle();
        update_button_right();
    }

    //-----------------------------------------------------------------------------------------
    // update buttons
    //-----------------------------------------------------------------------------------------
    @Override
    public void update_button_left() {
        // The left button's tap calls slot 0 and its long press slot 3, so the first line names
        // the state-based tap meaning and the second the long-press action; action code 10 shows
        // the current page name instead of an action name.
        int button_num = 3;
        String action_text = action_name[button_action[button_num]];
        if (button_action[button_num] == 10)
            action_text = view_name[current_view];
        String label_left = "EXIT";
        int label_color = 0xFFA00000;
        // In configuration the button becomes remove-field over Reset; otherwise it reads EXIT
        // before a start, LAP while running and FINISH when started but stopped.
        if (layout_configuring) {
            label_left = string_fields + " -";
            action_text = "Reset";
            label_color = 0xFFA00000;
        }
        else if (started) {
            if (running) {
                label_left = "LAP";
                label_color = 0xFF0000A0;
            }
            else {
                label_left = "FINISH";
                label_color = 0xFFA00000;
            }
        }
        button_lines(but1, label_color, label_left, 0xFF111111, action_text);
    }

    @Override
    public void update_button_middle() {
        // The middle button shows the tap action from slot 1 above the long-press action from slot
        // 4, the latter cut to 12 characters when it is a page name; configuration shows OK over
        // help.
        int button_num = 1;
        String action_text_left = action_name[button_action[button_num]];
        button_num = 4;
        String action_text_right = action_name[button_action[button_num]];
        if (button_action[button_num] == 10) {
            action_text_right = view_name[current_view];
            if (action_text_right.length() > 12)
                action_text_right = action_text_right.substring(0, 12);
        }
        if (layout_configuring) {
            action_text_left = string_ok;
            action_text_right = string_help;
        }
        button_lines(but2, 0xFF111111, action_text_left, 0xFF0000A0, action_text_right);
    }

    @Override
    public void update_button_right() {
        // The right button shows START or STOP over the long-press action from slot 5; in
        // configuration it becomes add-field over the color editor.
        int button_num = 5;
        String action_text = action_name[button_action[button_num]];
        if (button_action[button_num] == 10)
            action_text = view_name[current_view];
        String label_right = "START";
        int label_color = 0xFF008020;
        if (layout_configuring) {
            label_right = string_fields + " +";
            action_text = string_color;
            label_color = 0xFF008020;
        }
        else if (running) {
            label_right = "STOP";
            label_color = 0xFFA00000;
        }
        button_lines(but3, label_color, label_right, 0xFF111111, action_text);
    }

    @Override
    public void set_button_left(String label_left) {
        // Shows a caller-chosen label in grey over the long-press action, replacing the
        // state-based label until update_button_left runs again.
        int button_num = 3;
        String action_text = action_name[button_action[button_num]];
        if (button_action[button_num] == 10)
            action_text = view_name[current_view];
        int label_color = 0xFF777777;
        button_lines(but1, label_color, label_left, label_color, action_text);
    }

    @Override
    public void set_button_right(String label_right) {
        // Right-button counterpart: the caller's label in grey over the slot 5 long-press action,
        // until update_button_right runs again.
        int button_num = 5;
        String action_text = action_name[button_action[button_num]];
        if (button_action[button_num] == 10)
            action_text = view_name[current_view];
        int label_color = 0xFF777777;
        button_lines(but3, label_color, label_right, label_color, action_text);
    }

    // -------------------------------------------------------------------------------------------
    // pager adapter
    // -------------------------------------------------------------------------------------------
    private class ViewPagerAdapter extends PagerAdapter {

        /**
         * One View per layout index, passed in from the activity's view array; instantiateItem
         * hands out the same object for every position that maps to its layout.
         */
        View views[];

        /**
         * Debug helper that toasts each pager child's index together with the position tag set in
         * instantiateItem.
         */
        void show_views(MyViewPager viewPager) {
            String info = "(";
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                View view = viewPager.getChildAt(i);
                if (view != null) info += format(" %d/%d", i, (Integer)view.getTag());
                else              info += " null";
            }
            info += " )";
            show_toast(info);
        }

        ViewPagerAdapter(View[] v) {
            views = v;
        }

        @Override
        public int getCount() {
            // With more than two layouts the count is large so the pager can be swiped a long way
            // in either direction, and reset_view_pager starts in the middle of that range; with
            // one or two layouts the count is the layout count itself.
            if (get_layout_num() > 2) return view.length * 100;
            else                     return get_layout_num();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MyViewPager viewPager = (MyViewPager) container;
            // position_to_layout maps the virtual pager position onto a layout index, so many
            // positions share one View.
            int pos = position_to_layout(position);
            View view = views[pos];
            // A View can have only one parent, so a view still attached for another position is
            // detached before being added again; the tag records which position it now stands for.
            if (view.getParent() == viewPager) viewPager.removeView(view);
            viewPager.addView(view, 0);
            view.setTag(position);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        /**
         * Left empty so page views stay attached; instantiateItem detaches and re-adds a view when
         * it is needed again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, which
            // reset_view_pager calls after the set of pages may have changed.
            return POSITION_NONE;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No state is saved, and init_view_pager also disables view saving, so the pager
            // position always comes from reset_view_pager.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }
    }

    // -------------------------------------------------------------------------------------------
    // map gesture listener
    // -------------------------------------------------------------------------------------------
    class MyMapGestureListener extends MapGestureListener {

        /**
         * -1 means no two-finger gesture is in progress; onRotateStart stores the map's zoom level
         * here and onRotateFinish resets it.
         */
        int    zoom_start = -1;
        /**
         * Ratio of the current finger distance to the starting one, updated on every step and read
         * when the gesture ends.
         */
        float  zoom_f = 1.0f;
        /**
         * Finger angles in radians, converted with Math.toDegrees in onRotateStep; phi_start and
         * dist_start are fixed at the start, phi_prev follows each step.
         */
        double phi_start;
        double phi_prev;
        double dist_start;
        double heading_start;

        /**
         * Hooks MapGestureListener calls to ask about the pager; disallowing touch interception is
         * a no-op here.
         */
        public int getViewPagerCurrentItem() { return viewPager.getCurrentItem(); }
        public int getViewPagerScrollOffset() { return viewPager.scroll_offset; }
        public boolean getViewPagerEnabled() { return viewPager.isEnabled(); }
        public void disallowViewPagerInterceptTouchEvent(boolean disallow) { }
        public void showToast(String text) { show_toast(text); }

        public void onSingleClick(final int x, final int y) {
            // In SRTM3 configuration a single tap toggles the tile under the finger instead of
            // recentering the map.
            if (srtm3_configuring) {
                Location loc = map_view.fromPixels(x, y);
                config_srtm3_tile(loc.getLatitude(), loc.getLongitude());
                return;
            }
            // Otherwise the map animates to the current fix, or the last known one, with
            // white_layout shown until the animation's finish callback hides it; with neither
            // location the tap does nothing.
            handler.post(new Runnable() {
                public void run() {
                    Location loc = (current_loc != null)? current_loc : last_known_loc;
                    if (loc == null) return;
                    white_layout.setVisibility(View.VISIBLE);
                    map_view.setAnimFinish(new Runnable() {
                        public void run() {
                            white_layout.setVisibility(View.GONE);
                        }
                    });
                    map_view.animateTo(loc, -1, 0);
                }
            });
        }

        public void onDoubleClick(final int x1, final int y1) {
            // The zoom runs from a background thread that waits 100 ms and then posts to the UI
            // thread, animating one zoom level in around the tapped point.
            MyThread double_click = new MyThread() {
                public void run() {
                    sleep(100);
                    handler.post(new Runnable() {
                        public void run() {
                            final int x = x1, y = y1;
                            Location loc = map_view.fromPixels(x, y);
                            int zoom = map_view.getZoomLevel();
                            map_view.animateTo(loc, zoom + 1);
                        }
                    });
                }
            };
            double_click.start();
        }

        public void onLongClick(final int x, final int y) {
        }

        public void onRotateStart(double phi, double dist) {
            // The pager is locked at the start so a two-finger gesture on the map cannot turn the
            // page; the user unlocks it with the lock button.
            lock_view_pager();
            phi_start = phi_prev = phi;
            dist_start = dist;
            zoom_start = map_view.getZoomLevel();
            heading_start = map_view.getRotation();
            map_rotating = true;
        }

        public void onRotateStep(double phi, double dist) {
            // The new heading is the starting map rotation plus the degrees the finger angle has
            // changed since onRotateStart, and the live zoom factor is the finger distance ratio.
            double delta_phi = Math.toDegrees(phi_start - phi);
            double delta_step = Math.toDegrees(phi_prev - phi);

            zoom_f = (float)(dist / dist_start);
            map_view.setZoomFactor(zoom_f);
            phi_prev = phi;

            double heading = heading_start + delta_phi;
            map_view.setRotation((float)heading);
        }

        public boolean onRotateFinish(int flags) {
            map_rotating = false;
            // Converts the scale ratio to zoom levels with log2 and adds a bias before truncating:
            // from level 14, ratio 2 gives 15.6 and so 15, ratio 0.5 gives 13.4 and so 13; a
            // spread needs a ratio of about 1.32 to gain a level and a pinch must go below about
            // 0.76 to lose one.
            double zoom = zoom_start + (Math.log(zoom_f) / Math.log(2.0)) + ((zoom_f > 1.0f)? 0.6 : 0.4);
            map_view.animToZoomLevel((int)zoom);
            // Resetting zoom_start marks the gesture as finished.
            zoom_start = -1;
            return true;
        }
    }

    // -------------------------------------------------------------------------------------------
    // initialize the view pager
    // -------------------------------------------------------------------------------------------
    @Override
    public void init_view_pager() {
        // Creates the adapter over the page views, wires page changes to current_view and
        // update_view, and rebuilds the grids when the pager height changes; reset_view_pager then
        // sets the starting position.
        viewPager = (MyViewPager)findViewById(R.id.viewpager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(view);
        viewPager.setAdapter(adapter);
        // Saving is disabled so the platform does not restore an old pager position over the one
        // reset_view_pager sets.
        viewPager.setSaveEnabled(false);
        // Three pages on each side of the current one stay instantiated.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                // Each selected position is mapped back to a layout index; the map animation is
                // reset and the new page filled.
                current_view = position_to_layout(position);
                map_view.anim_reset();
                update_view();
            }
            public void onPageScrolled(int a, float b, int c) {
            }
            public void onPageScrollStateChanged(int state) {
                // viewPagerState is read by map_view, which skips restyling the map icons while a
                // swipe is in progress.
                viewPagerState = state;
            }
        });
        viewPager.setOnSizeChangeListener(new MyViewPager.OnSizeChangeListener() {
            public void onSizeChanged(int w, int h_new, int oldw, int h_old) {
                log("");
                log(format("VIEWPAGER HEIGHT: %d ---> %d", h_old, h_new));
                // Row heights in layout_data_init come from view_pager_height, so every existing
                // page grid is rebuilt when the height changes.
                if (h_new != view_pager_height) {
                    view_pager_height = h_new;
                    for (int i = 0; i < view.length; i++)
                        if (view[i] != null) layout_data_init(i);
                }

            }
        });

        reset_view_pager();
    }

    @Override
    public void reset_view_pager() {
        // Unlocks first, then jumps without animation to position n_layouts * 50 in the repeating
        // range, or to position 0 with one or two layouts; notifyDataSetChanged then rebuilds all
        // pages.
        unlock_view_pager();
        int n_layouts = get_layout_num();
        if (n_layouts > 2) {
            viewPager.setCurrentItem(n_layouts * 50, false);
        }
        else {
            // With one or two layouts position 0 is used, and current_view is set and the page
            // refreshed directly here.
            viewPager.setCurrentItem(0, false);
            current_view = position_to_layout(0);
            update_view();
        }
        viewPager.setVisibility(View.VISIBLE);
        viewPager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void lock_view_pager() {
        // Returns early when already locked, so the toast appears only on an actual change; the
        // icon swap is posted to the UI thread through handler.
        if (!viewPager.isEnabled()) return;
        viewPager.setEnabled(false);
        // Overlay animation is turned off while the pager is locked and back on in
        // unlock_view_pager.
        map_overlay.set_animation(false);
        handler.post(new Runnable() {
            public void run() {
                Drawable drawable = getDrawableRes(R.drawable.lock_red48);
                but_lock.setImageDrawable(drawable);
            }
        });
        show_toast("Pager locked.");
    }

    @Override
    public void unlock_view_pager() {
        if (viewPager.isEnabled()) return;
        viewPager.setEnabled(true);
        map_overlay.set_animation(true);
        handler.post(new Runnable() {
            public void run() {
                Drawable drawable = getDrawableRes(R.drawable.lock_grey48);
                but_lock.setImageDrawable(drawable);
            }
        });
    }

    //-----------------------------------------------------------------------------------------
    // calculate available view_pager-height
    //-----------------------------------------------------------------------------------------
    int compute_view_pager_height() {
        // The measured height is preferred; before the pager's first measure pass it is 0 and the
        // height is computed from screen metrics instead.
        int viewPagerMeasuredHeight = (viewPager != null)? viewPager.getMeasuredHeight() : 0;
        // Screen height minus status bar and title (screen_margin_top) and the button row: a 1920
        // px screen with 120 px on top and a 60 dp button row at 3x density gives 1920 - 120 - 180
        // = 1620 px.
        int viewPagerComputedHeight = screen_height - screen_margin_top - DipToPixels(button_height);
        // With the navigation bar hidden, the real full screen height replaces screen_height in
        // the sum.
        if ((main_layout.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
            viewPagerComputedHeight -= screen_height;
            viewPagerComputedHeight += screen_height_real;
        }
        // In multi-window mode the status bar height is added back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode())
            viewPagerComputedHeight += status_bar_height;
        int height =  (viewPagerMeasuredHeight > 0)? viewPagerMeasuredHeight : viewPagerComputedHeight;
        log("");
        log("MEASURED  HEIGHT: " + viewPagerMeasuredHeight);
        log("COMPUTED  HEIGHT: " + viewPagerComputedHeight);
        return height;
    }

    //-----------------------------------------------------------------------------------------
    // initialize width, height and margins in data layout
    //-----------------------------------------------------------------------------------------
    @Override
    public void layout_data_init(int view_num) {
        // Rebuilds page view_num's data grid: inflates the layout for its field count, places it
        // in the page, splits the pager height into rows and creates one DataFieldListener per
        // field; view_pager_height is computed here on first use.
        if (view_pager_height == 0) {
            view_pager_height = compute_view_pager_height();
            log("");
            log("COMPUTE VIEW_PAGER_HEIGHT");
            log("height = " + view_pager_height);
        }
        LinearLayout data_layout1 = null;
        LinearLayout layout_ref = null;
        // Pages from 3 upward are map and chart pages whose fields sit in an R.id.data_fields
        // container below the content and use the chart grid layouts; pages 0 to 2 are filled
        // entirely by the grid.
        if (view_num >= 3) {
            int res_id = 0;
            switch (data_fields[view_num]) {
                case 0: res_id = R.layout.layout_chart_data0; break;
                case 1: res_id = R.layout.layout_chart_data1; break;
                case 2: res_id = R.layout.layout_chart_data2; break;
                case 3: res_id = R.layout.layout_chart_data3; break;
                case 4: res_id = R.layout.layout_chart_data4; break;
            }
            // data_fields selects one of the prepared grid layouts; the configuration buttons keep
            // it within 0..4 on non-data pages and 1..12 on data pages, matching the resources
            // listed in these switches.
            data_layout1 = (LinearLayout)layout_inflater.inflate(res_id, null);
            layout_ref = (LinearLayout)view[view_num].findViewById(R.id.data_fields);
        }
        else {
            int res_id = 0;
            switch (data_fields[view_num]) {
                case 0: res_id = R.layout.layout_data0; break;
                case 1: res_id = R.layout.layout_data1; break;
                case 2: res_id = R.layout.layout_data2; break;
                case 3: res_id = R.layout.layout_data3; break;
                case 4: res_id = R.layout.layout_data4; break;
                case 5: res_id = R.layout.layout_data5; break;
                case 6: res_id = R.layout.layout_data6; break;
                case 7: res_id = R.layout.layout_data7; break;
                case 8: res_id = R.layout.layout_data8; break;
                case 9: res_id = R.layout.layout_data9; break;
                case 10: res_id = R.layout.layout_data10; break;
                case 11: res_id = R.layout.layout_data11; break;
                case 12: res_id = R.layout.layout_data12; break;
            }
            data_layout1 = (LinearLayout)layout_inflater.inflate(res_id, null);
            layout_ref = (LinearLayout)view[view_num];
        }
        // data_layout keeps the current grid so update_values and the color code find it;
        // removeAllViews drops the previous one.
        data_layout[view_num] = data_layout1;
        layout_ref.removeAllViews();
        layout_ref.addView(data_layout1);
        data_layout1.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        data_layout1.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;

        // The available height is the pager height minus a 3.5 dp border, divided evenly across
        // the rows, with the remainder handed out one pixel at a time to the top rows: 1000 px
        // over 3 rows gives 334, 333 and 333 before margins.
        int border = DipToPixels(3.5f);
        int h_avail = view_pager_height - border;
        int n = data_layout1.getChildCount();
        int row_ht = h_avail / n;
        int row_xx = h_avail - row_ht * n;
        int border_width = data_field_border;

        // Chart pages always divide by 6, so each of their data rows takes one sixth of the height
        // and the chart keeps the rest.
        if (view_num >= 3) {
            row_ht = h_avail / 6;
            row_xx = h_avail - row_ht * 6;
        }

        for (int i_remap = 0; i_remap < n; i_remap++) {
            // Each row loses the field margin, and every row except the last gains border_width,
            // which the next row's reduced top margin takes back so neighbouring borders overlap.
            row_height[i_remap] = row_ht - data_field_margin;
            if (i_remap < row_xx) row_height[i_remap]++;
            if (i_remap < n - 1)  row_height[i_remap] += border_width;
        }
        for (int i = 0, k = 0; i < n; i++) {
            LinearLayout layout_h = (LinearLayout)data_layout1.getChildAt(i);
            int m = layout_h.getChildCount();
            for (int j = 0; j < m; j++) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout_h.getChildAt(j).getLayoutParams();
                params.height = row_height[i];
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                params.leftMargin = params.rightMargin = 0;

                params.topMargin = params.bottomMargin = 0;
                // The first row starts half a margin from the top, the last ends a full margin
                // above the bottom, and a second column sits one margin minus the border width
                // right of the first.
                if (i == 0) params.topMargin = data_field_margin / 2;
                else        params.topMargin    = data_field_margin - border_width;
                if (i == n - 1) params.bottomMargin = data_field_margin;
                if (j == 1)     params.leftMargin   = data_field_margin - border_width;

                // k counts fields in row-major order, the same order update_values uses for
                // data_select, so listener k belongs to field k.
                data_field_listener[view_num][k] = new DataFieldListener(this, view_num, k, layout_h.getChildAt(j));
                k++;
            }
        }
        // Colors are applied to the fresh views before update_view fills them with values.
        layout_set_data_bg_color(view_num);
        update_view();
    }

    //-----------------------------------------------------------------------------------------
    // map
    //-----------------------------------------------------------------------------------------
    @Override
    public void layout_set_map_mode(int mode) {
        // Mode 1 turns the map to current_heading, mode 2 registers the compass sensor with a 10
        // 000 microsecond sampling period and shows the overlay compass, and mode 0 sets heading
        // and rotation to 0 and clears current_heading; modes 0 and 1 unregister the sensor, and
        // but_mode shows the mode's icon.
        map_mode = mode;
        if (map_mode == 1) {
            map_overlay.set_show_compass(false);
            map_view.setHeading((float)current_heading);
            map_view.setRotationAnim((float)current_heading);
            Drawable drawable = getDrawableRes(R.drawable.directions48);
            but_mode.setImageDrawable(drawable);
            if (orientation_sensor != null)
                sensor_manager.unregisterListener(compass_sensor_listener, orientation_sensor);
        }
        if (map_mode == 2) {
            map_overlay.set_show_compass(true);
            Drawable drawable = getDrawableRes(R.drawable.compass48);
            but_mode.setImageDrawable(drawable);
            if (orientation_sensor != null)
                sensor_manager.registerListener(compass_sensor_listener, orientation_sensor, 10000);
        }
        if (map_mode == 0) {
            map_overlay.set_show_compass(false);
            current_heading = 0;
            map_view.setHeading(0);
            map_view.setRotationAnim(0);
            Drawable drawable = getDrawableRes(R.drawable.location48);
            but_mode.setImageDrawable(drawable);
            if (orientation_sensor != null)
                sensor_manager.unregisterListener(compass_sensor_listener, orientation_sensor);
        }
        map_view.postInvalidate();
        map_overlay.invalidate();
    }

    //-----------------------------------------------------------------------------------------
    // initialize layout
    //-----------------------------------------------------------------------------------------
    @Override
    public void layout_init() {
        // Runs once to build the UI: measures the status bar, creates the nine page views,
        // configures the charts and the map, wires the button listeners, loads the stored layout,
        // builds every grid and starts the pager; update_view stays disabled until the end so no
        // refresh touches half-built views.
        log("");
        log("layout_init ");
        log("");

        status_bar_height = 0;
        Window window = getWindow();
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        log("contentViewTop:    " + contentViewTop);
        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        log("frameRect.top:     " + rect.top);
        Resources resources = this.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int resource_height = (resourceId > 0)? resources.getDimensionPixelSize(resourceId) : 0;
        log("resource_height:   " + resource_height);
        // The status bar height falls back through three sources in order: the content view's top,
        // the visible display frame's top, then the system dimension resource; full-screen mode
        // forces it to zero.
        if (status_bar_height == 0) status_bar_height = contentViewTop;
        if (status_bar_height == 0) status_bar_height = rect.top;
        if (status_bar_height == 0) status_bar_height = resource_height;
        if ((main_layout.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)
            status_bar_height = 0;
        log("status_bar_height: " + status_bar_height);
        log("");
        log("title_height: dip = " + title_height);
        log("title_height: pix = " + DipToPixels(title_height));
        // screen_margin_top is the amount compute_view_pager_height subtracts from the screen
        // height.
        screen_margin_top = status_bar_height + DipToPixels(title_height);
        log("screen_margin_top: " + screen_margin_top);

        title_image1a.setVisibility(View.GONE);
        title_image1b.setVisibility(View.GONE);
        title_image1c.setVisibility(View.GONE);
        title_image1d.setVisibility(View.GONE);
        title_image_lock.setVisibility(View.GONE);

        // Pages 0 to 2 are empty containers that layout_data_init fills; page 3 is the map, 4 the
        // satellite bars and 5 to 8 line charts whose roles are assigned just below.
        view[0] = new LinearLayout(this);
        view[1] = new LinearLayout(this);
        view[2] = new LinearLayout(this);
        view[3] = layout_inflater.inflate(R.layout.layout_map, null);
        view[4] = layout_inflater.inflate(R.layout.layout_bar_chart, null);
        view[5] = layout_inflater.inflate(R.layout.layout_line_chart, null);
        view[6] = layout_inflater.inflate(R.layout.layout_line_chart, null);
        view[7] = layout_inflater.inflate(R.layout.layout_line_chart, null);
        view[8] = layout_inflater.inflate(R.layout.layout_line_chart, null);

        map_layout = (RelativeLayout)((LinearLayout)view[3]).findViewById(R.id.map_layout);
        map_progress_bar = (ProgressBar)map_layout.findViewById(R.id.progress_bar);
        map_textview1 = (TextView)map_layout.findViewById(R.id.textview1);
        // The touch listener only gives pressed feedback and returns false, so the click listener
        // still receives the tap.
        map_textview1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v0, MotionEvent event) {
                TextView v = (TextView)v0;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(0xFFAAAAAA);
                    v.setTextColor(0xFFFFFFFF);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(0x00000000);
                    v.setTextColor(0xFF303030);
                }
                return false;
            }
        });
        map_textview1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While the radar layer is shown this text toggles the radar animation; otherwise
                // it opens the map zoom dialog.
                if (map_view.getShowRadar()) {
                    if (map_view.radarAnimationRunning()) map_view.stopRadarAnimation();
                    else                                  map_view.startRadarAnimation();
                }
                else {
                    map_zoom_dialog();
                }
            }
        });
        map_textview2 = (TextView)map_layout.findViewById(R.id.textview2);
        map_textview2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v0, MotionEvent event) {
                TextView v = (TextView)v0;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(0xFFAAAAAA);
                    v.setTextColor(0xFFFFFFFF);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(0x00000000);
                    v.setTextColor(0xFF303030);
                }
                return false;
            }
        });
        map_textview2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While radar is shown this label opens the radar provider's page; otherwise it
                // opens an attribution page only for tile sources with the matching name prefix.
                if (map_view.getShowRadar()) {
                    open_web_page("https://rainviewer.com");
                }
                else if (map_tile_source.startsWith("OSM")) {
                    open_web_page("https://www.openstreetmap.org/copyright");
                }
            }
        });
        map_tile_logo = (ImageView)map_layout.findViewById(R.id.tile_logo);
        map_tile_logo.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(0xFFAAAAAA);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(0x00000000);
                }
                return false;
            }
        });
        map_tile_logo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The tile logo behaves the same way: the radar page while radar is shown,
                // otherwise a terms page only for sources with the matching prefix.
                if (map_view.getShowRadar()) {
                    open_web_page("https://rainviewer.com");
                }
                else if (map_tile_source.startsWith("HERE")) {
                    open_web_page("https://legal.here.com/us-en/terms");
                }
            }
        });

        sat_layout = (LinearLayout)view[4];
        elevation_layout = (LinearLayout)view[5];
        hrate_layout = (LinearLayout)view[6];
        power_layout = (LinearLayout)view[7];
        speed_layout = (LinearLayout)view[8];

        // Charts start 30 dp narrower than the screen; resize_current_chart(0) returns to this
        // same width.
        int view_width = screen_width - DipToPixels(30.0f);

        // chart: elevation
        elevation_chart = (LineChartView)elevation_layout.findViewById(R.id.line_chart);
        elevation_chart.setContentDescription(string_elevation_profile);
        elevation_chart_title = (TextView)elevation_layout.findViewById(R.id.chart_title);
        elevation_chart_title.setText(string_elevation_profile);
        ImageButton chart_title_button = (ImageButton)elevation_layout.findViewById(R.id.chart_title_button);
        chart_title_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The developer-only title button cycles show_alt_profile through -1, 0, 1, 2 and
                // back to -1, which elevation_view reads.
                show_alt_profile++;
                if (show_alt_profile == 3) show_alt_profile = -1;
                update_view();
            }
        });
        if (!developer_mode) chart_title_button.setVisibility(View.GONE);
        elevation_chart.getLayoutParams().width = view_width;
        ChartViewVerticalLabels vlabels = (ChartViewVerticalLabels)elevation_layout.findViewById(R.id.vertical_labels);

        ImageButton button_zoom_out = (ImageButton)elevation_layout.findViewById(R.id.button_zoom_out);
        button_zoom_out.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resize_current_chart(0);
            }
        });
        ImageButton button_zoom_in = (ImageButton)elevation_layout.findViewById(R.id.button_zoom_in);
        button_zoom_in.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resize_current_chart(1.5f);
            }
        });
        elevation_chart.setVerticalLabelsView(vlabels);
        elevation_chart_title.setText(string_elevation_profile);
        elevation_chart.setMarginBot(0.1f);
        elevation_chart.setMarginRight(0.06f);
        elevation_chart.setGridColor(0xFFAAAAAA);
        // The elevation line width is 1/240 of the screen width in float math: 4.5 px on a 1080 px
        // screen.
        float border_width = screen_width / 240.0f;
        // Series order matters: indices 0, 1 and 2 are the GPS, SRTM3 and barometer elevations
        // that elevation_view switches by show_alt_profile, and 3 is the course profile, always
        // visible.
        elevation_chart.addChart("Elev-GPS", 0xFFFFFF77, 0, border_width);
        elevation_chart.addChart("Elev-SRTM3", 0xFF5555FF, 0, border_width);
        elevation_chart.addChart("Elev-Baro", 0xFFFF5555, 0, border_width);
        elevation_chart.addChart("Elev-Course", Color.WHITE, 0x80FFFFFF, border_width);
        elevation_chart.setDynamicLabels(true);
        elevation_chart.setDynamicHLines(9, 100);
        elevation_chart.setDynamicVLines(11);
        // Imperial factors scale the X axis to miles and the Y axis to feet.
        if (unit_system == 1) {
            elevation_chart.setUnitFactorX(0.621371192);
            elevation_chart.setUnitFactorY(3.280839895);
        }

        // chart: speed
        speed_chart = (LineChartView)speed_layout.findViewById(R.id.line_chart);
        speed_chart.setContentDescription(string_speed);
        speed_chart_title = (TextView)speed_layout.findViewById(R.id.chart_title);
        speed_chart_title.setText(string_speed);
        ImageButton chart_title_button1 = (ImageButton)speed_layout.findViewById(R.id.chart_title_button);
        if (!developer_mode) chart_title_button1.setVisibility(View.GONE);
        speed_chart.getLayoutParams().width = view_width;
        ChartViewVerticalLabels vlabels1 = (ChartViewVerticalLabels)speed_layout.findViewById(R.id.vertical_labels);

        ImageButton button_zoom_out1 = (ImageButton)speed_layout.findViewById(R.id.button_zoom_out);
        button_zoom_out1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resize_current_chart(0);
            }
        });
        ImageButton button_zoom_in1 = (ImageButton)speed_layout.findViewById(R.id.button_zoom_in);
        button_zoom_in1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resize_current_chart(1.5f);
            }
        });
        speed_chart.setVerticalLabelsView(vlabels1);
        speed_chart_title.setText(string_speed);
        speed_chart.setMarginBot(0.1f);
        speed_chart.setMarginRight(0.06f);
        speed_chart.setGridColor(0xFFAAAAAA);
        // This is integer division, so a 1080 px screen gives 3 px, and the average line is drawn
        // at twice that width.
        border_width = screen_width / 360;
        speed_chart.addChart("Current Speed", 0xFF2050F0, 0x80FFFFFF, border_width);
        speed_chart.addChart("Average Speed", 0xFFFFFF00, 0, border_width * 2);
        speed_chart.setDynamicLabels(true);
        speed_chart.setDynamicHLines(12, 5);
        speed_chart.setDynamicVLines(12);
        // The speed chart starts with a fixed 0..60 Y range, as the power chart does with 0..300.
        speed_chart.setYBounds(0, 60);
        if (unit_system == 1) {
            speed_chart.setUnitFactorX(0.621371192);
            speed_chart.setUnitFactorY(0.621371192);
        }

        // chart: heart rate
        hrate_chart = (LineChartView)hrate_layout.findViewById(R.id.line_chart);
        hrate_chart.setContentDescription(string_heartrate);
        hrate_chart_title = (TextView)hrate_layout.findViewById(R.id.chart_title);
        hrate_chart_title.setText(string_heartrate);
        ImageButton chart_title_button2 = (ImageButton)hrate_layout.findViewById(R.id.chart_title_button);
        if (!developer_mode) chart_title_button2.setVisibility(View.GONE);
        hrate_chart.getLayoutParams().width = view_width;
        ChartViewVerticalLabels vlabels2 = (ChartViewVerticalLabels)hrate_layout.findViewById(R.id.vertical_labels);
        ImageButton button_zoom_out2 = (ImageButton)hrate_layout.findViewById(R.id.button_zoom_out);
        button_zoom_out2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resize_current_chart(0);
            }
        });
        ImageButton button_zoom_in2 = (ImageButton)hrate_layout.findViewById(R.id.button_zoom_in);
        button_zoom_in2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resize_current_chart(1.5f);
            }
        });
        hrate_chart.setVerticalLabelsView(vlabels2);
        hrate_chart_title.setText(string_heartrate);
        hrate_chart.setMarginBot(0.1f);
        hrate_chart.setMarginRight(0.06f);
        hrate_chart.setGridColor(0xFFAAAAAA);
        border_width = screen_width / 360;
        hrate_chart.addChart("Current Heartrate", 0xFF2050F0, 0x80FFFFFF, border_width);
        hrate_chart.addChart("Average Heartrate", 0xFFFFFF00, 0, border_width * 2);
        hrate_chart.setDynamicHLines(12, 5);
        hrate_chart.setDynamicVLines(11);
        hrate_chart.setDynamicLabels(true);
        if (unit_system == 1) {
            hrate_chart.setUnitFactorX(0.621371192);
            hrate_chart.setUnitFactorY(1.0);
        }

        // chart: power
        power_chart = (LineChartView)power_layout.findViewById(R.id.line_chart);
        power_chart.setContentDescription(string_power);
        TextView power_chart_title = (TextView)power_layout.findViewById(R.id.chart_title);
        power_chart_title.setText(string_power);
        ImageButton chart_title_button3 = (ImageButton)power_layout.findViewById(R.id.chart_title_button);
        if (!developer_mode) chart_title_button3.setVisibility(View.GONE);
        power_chart.getLayoutParams().width = view_width;
        ChartViewVerticalLabels vlabels3 = (ChartViewVerticalLabels)power_layout.findViewById(R.id.vertical_labels);
        ImageButton button_zoom_out3 = (ImageButton)power_layout.findViewById(R.id.button_zoom_out);
        button_zoom_out3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resize_current_chart(0);
            }
        });
        ImageButton button_zoom_in3 = (ImageButton)power_layout.findViewById(R.id.button_zoom_in);
        button_zoom_in3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resize_current_chart(1.5f);
            }
        });
        power_chart.setVerticalLabelsView(vlabels3);
        power_chart_title.setText(string_power);
        power_chart.setMarginBot(0.1f);
        power_chart.setMarginRight(0.06f);
        power_chart.setGridColor(0xFF888888);
        border_width = screen_width / 360;
        power_chart.addChart("Current Power", 0xFF2050F0, 0x80FFFFFF, border_width);
        power_chart.addChart("Average Power", 0xFFFFFF00, 0, border_width * 2);
        power_chart.setYBounds(0, 300);
        power_chart.setDynamicHLines(12, 50);
        power_chart.setDynamicVLines(11);
        power_chart.setDynamicLabels(true);
        if (unit_system == 1) {
            power_chart.setUnitFactorX(0.621371192);
            power_chart.setUnitFactorY(1.0);
        }

        sat_chart1 = (BarChartView)sat_layout.findViewById(R.id.bar_chart1);
        sat_chart1_title_left = (TextView)sat_layout.findViewById(R.id.chart_title1_left);
        sat_chart1_title_right = (TextView)sat_layout.findViewById(R.id.chart_title1_right);
        sat_chart1_title_left.setText(string_satellites);
        // Satellite bars reuse the border_width last computed for the power chart.
        sat_chart1.addChart("Data", 0xFFCC0077, 0, border_width);
        sat_chart1.setYBounds(0, satMaxSnr);
        sat_chart1.setMarginLeft(0.14f);
        sat_chart1.setMarginRight(0.075f);
        sat_chart1.setMarginBot(0.11f);
        sat_chart1.setGridColor(0xFF888888);
        // One label per 5 SNR steps from the top down, with text on every second one: with
        // satMaxSnr 50 the labels read 50, blank, 40, blank and so on down to 0.
        for (int i = 0; i <= satMaxSnr / 5; i++)
            if (i % 2 == 0) sat_chart1.addVerticalLabel(format("%d", satMaxSnr - i * 5));
            else            sat_chart1.addVerticalLabel("");

        sat_chart2 = (BarChartView)sat_layout.findViewById(R.id.bar_chart2);
        sat_chart2_title_left = (TextView)sat_layout.findViewById(R.id.chart_title2_left);
        sat_chart2_title_right = (TextView)sat_layout.findViewById(R.id.chart_title2_right);
        sat_chart2_title_left.setText(string_satellites);
        sat_chart2_title_left.setText(string_satellites);
        sat_chart2.addChart("Data", 0xFFCC0077, 0, border_width);
        sat_chart2.setYBounds(0, satMaxSnr);
        sat_chart2.setMarginLeft(0.14f);
        sat_chart2.setMarginRight(0.075f);
        sat_chart2.setMarginBot(0.11f);
        sat_chart2.setGridColor(0xFF888888);
        for (int i = 0; i <= satMaxSnr / 5; i++)
            if (i % 2 == 0) sat_chart2.addVerticalLabel(format("%d", satMaxSnr - i * 5));
            else            sat_chart2.addVerticalLabel("");
        // Tapping the second chart advances sat_type modulo 7 and skips 1 and 4, so starting from
        // 0 it visits 3, 5, 6 and returns to 0.
        sat_chart2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sat_type++;
                sat_type = sat_type % 7;
                if (sat_type == 1) sat_type = 3; // SBAS --> GLONASS
                if (sat_type == 4) sat_type = 5; // QZSS --> Beidou
            }
        });

        // map layout
        mapLayout = (LinearLayout)map_layout.findViewById(R.id.map_linear_layout);

        // setup_map creates map_view and map_overlay and adds the map to mapLayout, which is
        // looked up just before.
        setup_map();

        // Button height is a ninth of the screen height in dp, raised in multi-window mode to 48
        // below 48 and to 58 below 58, and capped at 70: a 640 dp screen gives 71, capped to 70,
        // with text size 28.
        button_height = (int)(screen_height_dp / 9.0f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            if (button_height < 48)      button_height = 48;
            else if (button_height < 58) button_height = 58;
        }
        if (button_height > 70) button_height = 70;
        // Text size is 40 percent of the button height but never below 23 dp.
        button_text_sz = (int)((float)button_height / 2.5f);
        if (button_text_sz < 23) button_text_sz = 23;
        log("button_height  = " + button_height);
        log("button_text_sz  = " + button_text_sz);

        but1 = (Button)findViewById(R.id.button_1);
        but1.setContentDescription("Button 1");
        but1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, button_text_sz);
        but1.getLayoutParams().height = DipToPixels(button_height);
        but1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (display_locked) return;
                if (layout_configuring) {
                    // In configuration a tap removes one field, down to 1 on data pages or 0 on
                    // other pages, and rebuilds the grid; otherwise the tap runs the action in
                    // slot 0.
                    int min_fields = (current_view <= 2)? 1 : 0;
                    if (data_fields[current_view] > min_fields) {
                        data_fields[current_view]--;
                        layout_data_init(current_view);
                    }
                }
                else call_button_action(0);
            }
        });
        but1.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                if (display_locked) return true;
                vibrate();
                // A long press opens the reset dialog for the page in configuration, otherwise
                // runs slot 3, the action shown on the button's second line.
                if (layout_configuring) layout_reset_dialog(current_view);
                else                    call_button_action(3);
                return true;
            }
        });

        but2 = (Button)findViewById(R.id.button_2);
        but2.setContentDescription("Button 2");
        but2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, button_text_sz);
        but2.getLayoutParams().height = DipToPixels(button_height);
        but2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (display_locked) return;
                // The middle tap ends configuration with saving, otherwise runs slot 1; its long
                // press opens the configuration help page or runs slot 4.
                if (layout_configuring) layout_finish_config(true);
                else                    call_button_action(1);
            }
        });
        but2.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                if (display_locked) return true;
                vibrate();
                if (layout_configuring) start_help_web_view("config_page.html");
                else                    call_button_action(4);
                return true;
            }
        });

        but3 = (Button)findViewById(R.id.button_3);
        but3.setContentDescription("Button 3");
        but3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, button_text_sz);
        but3.getLayoutParams().height = DipToPixels(button_height);
        but3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (display_locked) return;
                if (layout_configuring) {
                    // In configuration a tap adds one field, up to 12 on data pages or 4
                    // elsewhere, matching the grid layouts layout_data_init can inflate.
                    int max_fields = (current_view <= 2)? 12 : 4;
                    if (data_fields[current_view] < max_fields) {
                        data_fields[current_view]++;
                        layout_data_init(current_view);
                    }
                }
                else call_button_action(2);
            }
        });
        but3.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                if (display_locked) return true;
                vibrate();
                if (layout_configuring) layout_color_edit();
                else                    call_button_action(5);
                return true;
            }
        });

        update_buttons();

        but_rain = (ImageButton)map_layout.findViewById(R.id.button_rain);
        // The radar icon starts dark grey; map_view later redraws it red while radar is shown.
        Bitmap bitmap = create_bitmap(R.drawable.rain52, 80, 80, 80, 1.0f);
        but_rain.setImageBitmap(bitmap);
        but_rain.setContentDescription("Wetter");
        but_rain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The new radar state is read at tap time and applied on the UI thread through
                // handler.
                final boolean show = !map_view.getShowRadar();
                handler.post(new Runnable() {
                    public void run() {
                        if (show) show_toast_long("rainviewer.com");
                        map_view.setShowRadar(show);
                    }
                });
            }
        });
        but_home = (ImageButton)map_layout.findViewById(R.id.button_home);
        but_home.setContentDescription("Home");
        but_home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (home_loc == null) show_toast("Home undefined.");
                else {
                    show_toast("Home Position");
                    // Home recenters at zoom 16; without a home location only a toast appears.
                    map_view.animateTo(home_loc, 16, 0);
                }
            }
        });
        but_search = (ImageButton)map_layout.findViewById(R.id.button_search);
        but_search.setContentDescription("Suche");
        but_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                address_dialog();
            }
        });
        but_lock = (ImageButton)map_layout.findViewById(R.id.button_lock);
        but_lock.setContentDescription("Lock");
        but_lock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (viewPager.isEnabled()) lock_view_pager();
                else                       unlock_view_pager();
            }
        });
        but_mode = (ImageButton)map_layout.findViewById(R.id.button_mode);
        but_mode.setContentDescription("Modus");
        but_mode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (map_mode == 0)      { show_toast("Navigation View"); layout_set_map_mode(1); }
                else if (map_mode == 1) { show_toast("Compass View");    layout_set_map_mode(2); }
                else                    { show_toast("Fixed View");      layout_set_map_mode(0); }
            }
        });
        but_menu = (ImageButton)map_layout.findViewById(R.id.button_menu);
        but_menu.setContentDescription("Menu");
        but_menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Outside developer mode the tile list is cut back so it ends at the last source
                // whose name has a given prefix, and which prefix depends on whether
                // stracks_user_name is empty.
                int tile_sources = MyMapView.tileSourceNames.length;
                if (!developer_mode) {
                    if (stracks_user_name.equals("")) {
                        while (!MyMapView.tileSourceNames[tile_sources - 1].startsWith("OSM"))
                            tile_sources--;
                    }
                    else {
                        while (!MyMapView.tileSourceNames[tile_sources - 1].startsWith("HERE"))
                            tile_sources--;
                    }
                }
                // Menu ids 0 to tile_sources - 1 select sources by index; the two ids after them
                // open the offline download and the map settings dialogs.
                final int menu_offset = tile_sources;
                MyPopupMenu popup_menu = new MyPopupMenu(sTracksLayout.this) {
                    public void callMenuAction(View anchor, int menu_pos, int menu_id) {
                        if (menu_id == menu_offset + 0) {
                            download_tiles_dialog();
                            return;
                        }
                        if (menu_id == menu_offset + 1) {
                            config_map_dialog();
                            return;
                        }
                        // Choosing a source applies it, refreshes the page and persists it through
                        // both layout_save and write_config.
                        String source = getName(menu_id);
                        set_map_type(source);
                        map_view.invalidate();
                        update_view();
                        layout_save();
                        write_config();
                        dismiss();
                    }
                };
                popup_menu.setAnchorView(but_menu);
                int popup_menu_width = DipToPixels(180.0f);
                popup_menu.setWidth(popup_menu_width);
                popup_menu.setHeight(0);
                for (int i = 0; i < tile_sources; i++) {
                    String tile_name = MyMapView.tileSourceNames[i];

                    int clr;
                    // Entries are colored by the tile source's name prefix.
                    if      (tile_name.startsWith("OSM"))  clr      = 0xFF0000A0;
                    else if (tile_name.startsWith("GMap")) clr      = 0xFFA00000;
                    else                                  clr     = 0xFF008000;
                    popup_menu.add(tile_name, 0, clr, i);
                }
                popup_menu.add("Offline " + string_map, 0, 0xFF303030, menu_offset + 0);
                popup_menu.add(string_settings, 0, 0xFF303030, menu_offset + 1);
                popup_menu.setAnimationStyle(R.style.animation_slide_in_out_right);
                popup_menu.show(1, -10);
            }
        });
        but_zoom_out = (ImageButton)map_layout.findViewById(R.id.button_zoom_out);
        but_zoom_out.setContentDescription("Zoom Out");
        but_zoom_out.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                map_view.zoomOut();
            }
        });
        but_zoom_in = (ImageButton)map_layout.findViewById(R.id.button_zoom_in);
        but_zoom_in.setContentDescription("Zoom In");
        but_zoom_in.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                map_view.zoomIn();
            }
        });
        but_zoom_fit = (ImageButton)map_layout.findViewById(R.id.button_zoom_fit);
        but_zoom_fit.setContentDescription("Zoom Fit");
        but_zoom_fit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                map_overlay.zoomToPath();
            }
        });

        // Defaults are set first so any key missing from preferences keeps its default in
        // layout_load, and layout_save then writes the merged result back.
        layout_reset();
        layout_load();
        layout_save();
        // Grids can only be built after the stored field counts have been loaded.
        for (int i = 0; i < view.length; i++)
            if (view[i] != null) layout_data_init(i);

        current_view = 0;
        update_buttons();
        init_view_pager();

        // update_view returns at once until this flag is set; the first full refresh happens here
        // with all views in place.
        update_view_enabled = true;
        update_view();
    }

    //-----------------------------------------------------------------------------------------
    // map
    //-----------------------------------------------------------------------------------------

    @Override
    public void set_map_type(String source_name) {
        // Satellite sources get a fixed yellow track, others map_track_color; when setup_map first
        // calls this the overlay does not exist yet, so only the source is set.
        log("set_map_type: " + source_name);
        map_tile_source = source_name;
        map_view.setTileSource(map_tile_source);
        if (map_overlay != null) {
            if (map_view.isSatellite()) map_overlay.set_track_color(0xFFFFFF00);
            else                        map_overlay.set_track_color(map_track_color);
        }
    }

    //-----------------------------------------------------------------------------------------
    // map
    //-----------------------------------------------------------------------------------------
    @Override
    public void setup_map() {

        // External storage is used only when it is chosen and its folder is available.
        File maps_dir = maps_folder;
        if (map_external_sd && maps_folder_external != null)
            maps_dir = maps_folder_external;
        log("setup_map");
        log("maps_dir = " + maps_dir.getPath());
        // The anonymous MyMapView subclass routes the map's callbacks into the activity; every
        // view change is posted through handler so it runs on the UI thread whichever thread the
        // map calls from.
        map_view = new MyMapView(this, map_tile_source, maps_dir) {

            MapGestureListener listener = new MyMapGestureListener();

            public void writeLog(String s) { log(s); }
            public MyProgressDialog newProgressDialog() { return new MyProgressDialog(sTracksLayout.this); }
            // Map touches are handed to a MyMapGestureListener for tap, double-tap and two-finger
            // handling.
            public boolean touchEventHandler(MotionEvent ev) { return listener.onTouch(null, ev); }
            public void showToast(String s) {
                show_toast(s);
            }
            public void setTitle(String title) {
                final String title1 = title;
                handler.post(new Runnable() {
                    public void run() {
                        title_view.setText(title1);
                    }

                });
            }
            public void dragStartHandler() {
            }
            public void dragEndHandler() {
            }
            public void setText1(String title, int color) {
                final String title1 = title;
                final int    color1 = color;
                handler.post(new Runnable() {
                    public void run() {
                        // A text starting with Radar gets a grey background and a play or pause
                        // icon that matches the current animation state; any other text clears
                        // both.
                        if (title1.startsWith("Radar")) {
                            map_textview1.setBackgroundColor(0xFFCCCCCC);
                            int image_id = map_view.radarAnimationRunning()? R.drawable.pause_white48 : R.drawable.play_white48;
                            int drawablePadding = DipToPixels(1.0f);
                            Drawable drawable = getDrawableRes(image_id);
                            map_textview1.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                            map_textview1.setCompoundDrawablePadding(drawablePadding * 10);
                        }
                        else {
                            map_textview1.setBackgroundColor(0x00000000);
                            map_textview1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        }
                        map_textview1.setTextColor(color1);
                        map_textview1.setText(title1);
                    }
                });
            }
            public void setText2(String title, int color) {
                final String title1 = title;
                final int    color1 = color;
                handler.post(new Runnable() {
                    public void run() {
                        // A text starting with LOGO shows the tile logo image in place of the text
                        // label.
                        if (title1.startsWith("LOGO")) {
                            map_tile_logo.setVisibility(View.VISIBLE);
                            map_textview2.setVisibility(View.GONE);
                        }
                        else {
                            map_tile_logo.setVisibility(View.GONE);
                            map_textview2.setVisibility(View.VISIBLE);
                        }
                        map_textview2.setTextColor(color1);
                        map_textview2.setText(title1);
                    }
                });
            }
            public boolean showProgress(int zoom, int max) {
                final int zoom1 = zoom;
                final int max1 = max;
                // Returns whether a progress dialog is showing to receive updates; a negative zoom
                // fills the bar to max, any other value starts a new zoom level at 0 of max.
                if (progressBarDialog != null && progressBarDialog.isShowing()) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (zoom1 < 0) progressBarDialog.setProgress(max1);
                            else {
                                progressBarDialog.setTitle(map_view.getTileSource());
                                progressBarDialog.setMessage("Zoom Level " + zoom1);
                                progressBarDialog.setMax(max1);
                                progressBarDialog.setProgress(0);
                            }
                        }
                    });
                    return true;
                }
                else return false;
            }
        };
        // set_map_type runs before the overlay exists to set the tile source, and again once the
        // overlay is attached so the track color is applied too.
        set_map_type(map_tile_source);
        map_view.setDeveloperMode(developer_mode);
        map_view.setUserAgent(user_agent);
        map_view.setZoom0(14);
        // The map starts at zoom 14, centered on the last known location when there is one.
        if (last_known_loc != null) map_view.setCenter(last_known_loc);
        mapLayout.addView(map_view, 0);
        map_overlay = new MapOverlay(this, map_view);
        map_view.setOverlay(map_overlay);
        set_map_type(map_tile_source);
        if (last_known_loc != null) map_overlay.setPoint(last_known_loc, true);
        else                        map_overlay.setPoint(home_loc, true);
        map_overlay.set_simplify_eps(track_simplify_eps);
        // With max_memory under 32 the simplify bound is set to 0.
        if (max_memory >= 32.0)     map_overlay.set_simplify_bound(track_simplify_bound);
        else                        map_overlay.set_simplify_bound(0);
        map_overlay.set_track_width(map_track_width);
        map_overlay.set_course_width(map_course_width);
        map_overlay.set_node_width(map_point_width);
        map_overlay.set_show_waypoints(map_show_waypoints);
        if (map_view.isSatellite()) map_overlay.set_track_color(0xFFFFFF00);
        else                        map_overlay.set_track_color(map_track_color);
        map_overlay.set_course_color(map_course_color);
        map_overlay.set_srtm3_points(map_srtm3_points);
        map_overlay.set_calibration_points(map_calibration_points);
        map_overlay.setHome(home_loc);
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.home36);
        map_overlay.setHomeBitmap(image);
        Bitmap image1 = BitmapFactory.decodeResource(getResources(), R.drawable.wpoint_red20);
        map_overlay.setWaypointBitmap(image1);
    }

    //-----------------------------------------------------------------------------------------
    // set data background color
    //-----------------------------------------------------------------------------------------
    private GradientDrawable bg_drawable(int[] clrs, int width) {
        // Builds a top-to-bottom gradient from a page's two colors with rounded corners and a
        // stroke; fully transparent stops default to dark and light grey, and working on a clone
        // leaves the stored array unchanged.
        int[] clrs1 = clrs.clone();
        if (clrs1[0] == 0x00000000) clrs1[0] = 0xFF303030;
        if (clrs1[1] == 0x00000000) clrs1[1] = 0xFFA0A0A0;
        GradientDrawable border = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, clrs1);
        float corner_radius = DipToPixels(data_field_radius);
        border.setCornerRadius(corner_radius);
        int clr = clrs1[1];
        int r = Color.red(clr);
        int g = Color.green(clr);
        int b = Color.blue(clr);
        // The stroke contrasts with the bottom color: a channel sum above 400 gets a dark stroke,
        // so 0xFFA0A0A0 (sum 480) gets 0xFF303030.
        if (r + g + b > 400) border.setStroke(width, 0xFF303030);
        else                 border.setStroke(width, 0xFFC0C0C0);
        return border;
    }

    @Override
    public void layout_set_data_bg_color(int i) {
        layout_set_data_bg_color(i, null, -1);
    }

    @Override
    public void layout_set_data_bg_color(int i, int[] clrs, int n) {
        int clr1 = 0xFFFFFFFF;
        int clr2 = 0xFFC8C8C8;

        // A null clrs means the page's stored colors are used; otherwise the given colors are
        // stored as a copy and used.
        if (clrs == null) clrs = data_bg_clrs[i];
        else              data_bg_clrs[i] = clrs.clone();
        int r = (clrs[1] >> 16) & 0xFF;
        int g = (clrs[1] >> 8) & 0xFF;
        int b = (clrs[1] >> 0) & 0xFF;
        // A bright bottom color switches value and label text to dark greys, using the same 400
        // threshold as the stroke.
        if (r + g + b > 400) { clr1 = 0xFF323232; clr2 = 0xFF505050; }

        // set background color of charts
        // ------------------------------
        if (i >= 4 && i <= 8) {

            LinearLayout view_layout = (LinearLayout)view[i];
            LinearLayout chart_view = null;
            LinearLayout border_view2 = null;

            // Page 4 has two chart panels that both get the background; pages 5 to 8 have one.
            if (i == 4) {
                chart_view = (LinearLayout)view_layout.findViewById(R.id.chart_view1);
                border_view2 = (LinearLayout)view_layout.findViewById(R.id.chart_view2);
            }
            else {
                chart_view = (LinearLayout)view_layout.findViewById(R.id.chart_view);
            }
            GradientDrawable drawable = bg_drawable(clrs, data_field_border);
            if (chart_view != null) chart_view.setBackground(drawable);
            if (border_view2 != null) border_view2.setBackground(drawable);
        }
        // Pages without a data grid stop after the chart background.
        if (data_layout[i] == null) return;

        // set background color of data fields
        // -----------------------------------
        LinearLayout layout_v = data_layout[i];
        int m = 0;

        for (int j = 0; j < layout_v.getChildCount(); j++) {
            ViewGroup layout_h = (ViewGroup)layout_v.getChildAt(j);
            int layout_h_n = layout_h.getChildCount();
            for (int k = 0; k < layout_h_n; k++) {
                // n = -1 paints every field; otherwise only field n, counted in row-major order
                // like data_select; a field whose listener reports is_active is left as it is.
                if (n == -1 || m == n) {
                    if (!data_field_listener[i][m].is_active()) {
                        DataView data_view = (DataView)layout_h.getChildAt(k);
                        GradientDrawable border = bg_drawable(clrs, data_field_border);
                        data_view.setBackground(border);
                        data_view.setLabelColor(clr2);
                        data_view.setValueColor(clr1);
                        data_view.setUnitColor(clr2);
                    }
                }
                m++;
            }
        }
    }

    @Override
    public void rotate_view(int val) {
        // Steps the pager by val pages with animation; actions 14 and 15 in call_button_action
        // pass 1 and -1.
        int i = viewPager.getCurrentItem();
        viewPager.setCurrentItem(i + val, true);
    }

    //-----------------------------------------------------------------------------------------
    // set (default) layout parameters
    //-----------------------------------------------------------------------------------------
    @Override
    public void layout_reset_colors() {
        // Restores every page's default colors and rebuilds each existing grid so the change shows
        // at once.
        log("reset layout colors");
        for (int i = 0; i < view.length; i++) {
            data_bg_clrs[i] = data_bg_clrs_def[i].clone();
            if (view[i] != null) layout_data_init(i);
        }
    }

    @Override
    public void layout_reset_page(int i) {
        // Restores page i's defaults, clears all 12 selection slots to code 0, which update_text
        // shows as an empty value, and then the switch sets the page's own field count and
        // selections, overriding data_fields_def.
        data_fields[i] = data_fields_def[i];
        data_bg_clrs[i] = data_bg_clrs_def[i].clone();
        for (int k = 0; k < 12; k++)
            data_select[i][k] = 0;
        switch (i) {
            case 0:
                data_fields[i] = 10;
                data_select[i][0] = 2;
                data_select[i][1] = 1;
                data_select[i][2] = 6;
                data_select[i][3] = 7;
                data_select[i][4] = 9;
                data_select[i][5] = 10;
                data_select[i][6] = 30;
                data_select[i][7] = 22;
                data_select[i][8] = 33;
                data_select[i][9] = 29;
                break;
            case 1:
                data_fields[i] = 10;
                data_select[i][0] = 2;
                data_select[i][1] = 1;
                data_select[i][2] = 55;
                data_select[i][3] = 54;
                data_select[i][4] = 59;
                data_select[i][5] = 58;
                data_select[i][6] = 57;
                data_select[i][7] = 56;
                data_select[i][8] = 60;
                data_select[i][9] = 27;
                break;
            case 2:
                data_fields[i] = 11;
                data_select[i][0] = 21;
                data_select[i][1] = 2;
                data_select[i][2] = 1;
                data_select[i][3] = 63;
                data_select[i][4] = 64;
                data_select[i][5] = 68;
                data_select[i][6] = 69;
                data_select[i][7] = 71;
                data_select[i][8] = 72;
                data_select[i][9] = 18;
                data_select[i][10] = 73;
                break;
            case 3:
                // The map page's default is no data fields, with two selections kept ready for
                // when fields are added.
                data_fields[i] = 0;
                data_select[i][0] = 9;
                data_select[i][1] = 10;
                break;
            case 4:
                data_fields[i] = 2;
                data_select[i][0] = 63;
                data_select[i][1] = 17;
                data_select[i][2] = 64;
                data_select[i][3] = 66;
                break;
            case 5:
                data_fields[i] = 2;
                data_select[i][0] = 10;
                data_select[i][1] = 11;
                data_select[i][2] = 12;
                data_select[i][3] = 13;
                break;
            case 6:
                data_fields[i] = 2;
                data_select[i][0] = 25;
                data_select[i][1] = 24;
                data_select[i][2] = 23;
                data_select[i][3] = 44;
                break;
            case 7:
                data_fields[i] = 2;
                data_select[i][0] = 31;
                data_select[i][1] = 32;
                break;
            case 8:
                data_fields[i] = 2;
                data_select[i][0] = 7;
                data_select[i][1] = 8;
                break;
            default:
        }
        // Rebuilding the grid makes the reset visible at once when the page view exists.
        if (view[i] != null)
            layout_data_init(i);
    }

    @Override
    public void layout_reset() {
        log("reset layout");
        // Resets margin, radius and border, every page with its visibility, and every button
        // action to the defaults.
        data_field_margin = data_field_margin_def;
        data_field_radius = data_field_radius_def;
        data_field_border = data_field_border_def;
        for (int i = 0; i < view.length; i++) {
            layout_reset_page(i);
            view_visible[i] = view_visible_def[i];
        }
        for (int i = 0; i < button_action.length; i++)
            button_action[i] = button_action_def[i];
        update_buttons();
    }

    @Override
    public void layout_save() {
        log("save layout");
        // Writes everything to sTracksPrefsFile under keys built from the page and field indices;
        // commit writes synchronously before returning.
        SharedPreferences pref = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("data_field_margin", data_field_margin);
        editor.putInt("data_field_radius", data_field_radius);
        editor.putInt("data_field_border", data_field_border);
        for (int i = 0; i < view.length; i++) {
            editor.putInt("data_bg_clr1_" + i, data_bg_clrs[i][0]);
            editor.putInt("data_bg_clr2_" + i, data_bg_clrs[i][1]);
            editor.putInt("data_fields_" + i, data_fields[i]);
            editor.putBoolean("view_visible_" + i, view_visible[i]);
            for (int j = 0; j < 12; j++)
                editor.putInt(format("field-%d-%d", i, j), data_select[i][j]);
        }
        for (int i = 0; i < button_action.length; i++)
            editor.putInt("button_action_" + i, button_action[i]);
        editor.commit();
    }

    @Override
    public void layout_load() {
        log("load layout");
        SharedPreferences pref = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
        data_field_margin = pref.getInt("data_field_margin", data_field_margin_def);
        data_field_radius = pref.getInt("data_field_radius", data_field_radius_def);
        data_field_border = pref.getInt("data_field_border", data_field_border_def);
        for (int i = 0; i < view.length; i++) {
            view_visible[i] = pref.getBoolean("view_visible_" + i, view_visible_def[i]);
            log(format("view  %d  visible = %b", i, view_visible[i]));
            // Stored field counts and colors are read unless this run follows a software update
            // from a version_code_old below 1670, in which case the current values stay.
            if (!software_update || version_code_old >= 1670) {
                data_fields[i] = pref.getInt("data_fields_" + i, data_fields_def[i]);
                int clr1 = pref.getInt("data_bg_clr1_" + i, data_bg_clrs_def[i][0]);
                int clr2 = pref.getInt("data_bg_clr2_" + i, data_bg_clrs_def[i][1]);
                data_bg_clrs[i][0] = clr1;
                data_bg_clrs[i][1] = clr2;
            }
            for (int j = 0; j < 12; j++) {
                // A missing key reads as -1 and leaves the current selection in place.
                int data = pref.getInt(format("field-%d-%d", i, j), -1);
                if (data >= 0) {
                    data_select[i][j] = data;
                }
            }
        }
        if (!software_update || version_code_old >= 1690) {
            for (int i = 0; i < button_action.length; i++) {
                int val = pref.getInt("button_action_" + i, -1);
                // Stored actions outside 0..16 are ignored, keeping the current action for that
                // slot.
                if (val >= 0 && val < 17)
                    button_action[i] = val;
            }
        }
        // After a software update from a version_code_old below 1793, slot 10 is set to action 12.
        if (software_update && version_code_old < 1793) button_action[10] = 12;
        update_buttons();
    }

    // ----------------------------------------------------------------------------------------
    // layout configuration
    // ----------------------------------------------------------------------------------------
    @Override
    public void layout_start_config() {
        // Locks page swiping for the whole configuration session and restyles the current page.
        if (layout_configuring) return;
        viewPager.setEnabled(false);
        show_toast(string_configure_page);
        layout_configuring = true;
        layout_set_data_bg_color(current_view);
        update_view();
    }

    @Override
    public void layout_finish_config(boolean store) {
        if (!layout_configuring) return;
        layout_configuring = false;
        // Leaving configuration on the map page hides the SRTM3 tiles and recenters on home, or
        // else the last known location, at the default zoom.
        if (current_view == 3) {
            map_overlay.set_show_srtm3_tiles(false);
            if (home_loc != null) map_overlay.setPoint(home_loc, true);
            else if (last_known_loc != null) map_overlay.setPoint(last_known_loc, true);
            map_view.setZoom(map_default_zoom_level);
        }
        update_view();
        // With store false, preferences are not written, though the in-memory changes remain until
        // reloaded or reset.
        if (store) layout_save();
        viewPager.setEnabled(true);
    }

    @Override
    public void layout_color_edit() {
        // Opens the color picker for the current page with its top color, or its bottom color when
        // the top is transparent, the page index as param1 and the bottom colors of the predefined
        // sets as choices; it is started for a result with request code 9001.
        Bundle bundle = new Bundle();
        int param = current_view;
        String caption = view_name[param];
        int clr[] = data_bg_clrs[param];
        int clr1 = clr[0];
        if (clr1 == 0x00000000) clr1 = data_bg_clrs[param][1];
        bundle.putString("title", caption);
        bundle.putInt("color", clr1);
        bundle.putInt("param1", param);
        ArrayList<Integer> arrayList = new ArrayList<Integer>();
        for (int i = 0; i < data_bg_predefined.length; i++)
            arrayList.add(data_bg_predefined[i][1]);
        bundle.putIntegerArrayList("predefined", arrayList);
        Intent intent = new Intent(this, ColorPickerActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 9001);
    }

    @Override
    public void layout_srtm3_config(boolean active) {
        // Entering makes the map page visible if needed, moves to a map position, locks the pager,
        // hides the three buttons and shows SRTM3 tiles; leaving reverses this, resets the map
        // rotation and resets the pager.
        if (srtm3_configuring == active) return;
        srtm3_configuring = active;
        if (srtm3_configuring) {
            if (!view_visible[3]) {
                view_visible[3] = true;
                init_view_pager();
                update_view();
            }
            int i = viewPager.getCurrentItem();
            while (position_to_layout(i) != 3) i++;
            viewPager.setCurrentItem(i, false);
            lock_view_pager();
            but1.setVisibility(View.GONE);
            but2.setVisibility(View.GONE);
            but3.setVisibility(View.GONE);
            map_overlay.set_show_srtm3_tiles(true);
            map_overlay.zoomToPath();
        }
        else {
            map_overlay.set_show_srtm3_tiles(false);
            map_view.setRotation(0.0f);
            map_view.postInvalidate();
            but1.setVisibility(View.VISIBLE);
            but2.setVisibility(View.VISIBLE);
            but3.setVisibility(View.VISIBLE);
            reset_view_pager();
        }
    }

    // reload data from preferences
    @Override
    public void layout_reload_config(int param) {
        // Rereads page param's colors and field count from preferences, discarding unsaved edits,
        // then rebuilds its grid.
        SharedPreferences pref = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
        data_bg_clrs[param][0] = pref.getInt("data_bg_clr1_" + param, data_bg_clrs_def[param][0]);
        data_bg_clrs[param][1] = pref.getInt("data_bg_clr2_" + param, data_bg_clrs_def[param][1]);
        data_fields[param] = pref.getInt("data_fields_" + param, data_fields_def[param]);
        update_view();
        layout_data_init(param);
    }

    @Override
    public void layout_reset_config(int param) {
        // Restores page param's default colors and field count in memory only and rebuilds its
        // grid.
        data_bg_clrs[param] = data_bg_clrs_def[param].clone();
        data_fields[param] = data_fields_def[param];
        update_view();
        layout_data_init(param);
    }

    @Override
    public void call_button_action(int button_num) {
        // Runs the action stored in slot button_num; taps use slots 0 to 2 and long presses 3 to
        // 5. Several actions depend on state: 1 opens the lap, finish or exit dialog, 11 standby
        // or exit, 12 toggles the screen, 10 toggles configuration, and codes without a case do
        // nothing.
        if (display_locked) return;
        switch (button_action[button_num]) {
            case 0:
                if (running) track_stop();
                else         track_start();
                break;
            case 1:
                if (running) lap_dialog(0, -1);
                else if (started) track_finish_dialog();
                else              exit_dialog();
                break;
            case 2:
                popup_menu.show(1, -1, R.style.animation_slide_in_out_right);
                break;
            case 3:
                track_list_start();
                break;
            case 5:
                pick_waypoint("Waypoint " + (num_waypoints + 1), true);
                break;
            case 7:
                calibration_dialog();
                break;
            case 8:
                www_dialog();
                break;
            case 9:
                lock_display_dialog();
                break;
            case 10:
                if (layout_configuring) layout_finish_config(true);
                else                    layout_start_config();
                break;
            case 11:
                if (started) standby_dialog();
                else         exit_dialog();
                break;
            case 12:
                if (screen_off) turnScreenOn();
                else            turnScreenOff(string_screen_off);
                break;
            case 13:
                if (!started) indoor_track_dialog();
                break;
            case 14:
                rotate_view(1);
                break;
            case 15:
                rotate_view(-1);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------------------
    // show title bar
    // ---------------------------------------------------------------------------------------
    @Override
    public void update_title() {
        // While the title bar is touched it only turns grey and the rest is skipped.
        if (title_bar_touched) {
            title_bar.setBackgroundColor(0xFFCCCCCC);
            return;
        }
        Calendar cal = new GregorianCalendar();
        Date date = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String date_text = sdf.format(date);
        sdf = new SimpleDateFormat("HH:mm:ss");
        String time_text = sdf.format(date);
        title_image1a.setVisibility(View.GONE);
        title_image1b.setVisibility(View.GONE);
        title_image1c.setVisibility(View.GONE);
        title_image1d.setVisibility(View.GONE);
        // Each sensor icon appears when a Bluetooth address or an ANT name is configured, and its
        // opacity follows the connection state (0, 1, 2 or DEAD, SEARCHING, TRACKING); the ANT
        // check runs second and so decides the final alpha.
        if (!bt_hrate_connect_address.equals("")) {
            title_image1a.setVisibility(View.VISIBLE);
            if (bt_hrate_connect_state == 0) title_image1a.setAlpha(0.2f);
            if (bt_hrate_connect_state == 1) title_image1a.setAlpha(0.5f);
            if (bt_hrate_connect_state == 2) title_image1a.setAlpha(0.8f);
        }
        if (!ant_hrate_device_name.equals("")) {
            title_image1a.setVisibility(View.VISIBLE);
            if (ant_hrate_connect_state.equals("TRACKING"))  title_image1a.setAlpha(0.8f);
            if (ant_hrate_connect_state.equals("SEARCHING")) title_image1a.setAlpha(0.5f);
            if (ant_hrate_connect_state.equals("DEAD"))      title_image1a.setAlpha(0.2f);
        }
        if (!bt_power_connect_address.equals("")) {
            title_image1b.setVisibility(View.VISIBLE);
            if (bt_power_connect_state == 0) title_image1b.setAlpha(0.3f);
            if (bt_power_connect_state == 1) title_image1b.setAlpha(0.6f);
            if (bt_power_connect_state == 2) title_image1b.setAlpha(1.0f);
        }
        if (!ant_power_device_name.equals("")) {
            title_image1b.setVisibility(View.VISIBLE);
            if (ant_power_connect_state.equals("TRACKING"))  title_image1b.setAlpha(1.0f);
            if (ant_power_connect_state.equals("SEARCHING")) title_image1b.setAlpha(0.6f);
            if (ant_power_connect_state.equals("DEAD"))      title_image1b.setAlpha(0.3f);
        }
        if (!bt_cadence_connect_address.equals("")) {
            title_image1c.setVisibility(View.VISIBLE);
            if (bt_cadence_connect_state == 0) title_image1c.setAlpha(0.3f);
            if (bt_cadence_connect_state == 1) title_image1c.setAlpha(0.7f);
            if (bt_cadence_connect_state == 2) title_image1c.setAlpha(1.0f);
        }
        if (!ant_cadence_device_name.equals("")) {
            title_image1c.setVisibility(View.VISIBLE);
            if (ant_cadence_connect_state.equals("TRACKING"))  title_image1c.setAlpha(1.0f);
            if (ant_cadence_connect_state.equals("SEARCHING")) title_image1c.setAlpha(0.7f);
            if (ant_cadence_connect_state.equals("DEAD"))      title_image1c.setAlpha(0.3f);
        }
        if (!bt_temp_connect_address.equals("")) {
            title_image1d.setVisibility(View.VISIBLE);
            if (bt_temp_connect_state == 0) title_image1d.setAlpha(0.3f);
            if (bt_temp_connect_state == 1) title_image1d.setAlpha(0.6f);
            if (bt_temp_connect_state == 2) title_image1d.setAlpha(0.9f);
        }
        if (!ant_temp_device_name.equals("")) {
            title_image1d.setVisibility(View.VISIBLE);
            if (ant_temp_connect_state.equals("TRACKING"))  title_image1d.setAlpha(0.9f);
            if (ant_temp_connect_state.equals("SEARCHING")) title_image1d.setAlpha(0.6f);
            if (ant_temp_connect_state.equals("DEAD"))      title_image1d.setAlpha(0.3f);
        }
        int n = 0;
        if (title_image1a.getVisibility() == View.VISIBLE) n++;
        if (title_image1b.getVisibility() == View.VISIBLE) n++;
        if (title_image1c.getVisibility() == View.VISIBLE) n++;
        if (title_image1d.getVisibility() == View.VISIBLE) n++;
        // More icons leave less room, so the title text shrinks: title_height / 1.8 with none, /
        // 1.9 with one and / 2.05 with more.
        if (n == 0)      title_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, title_height / 1.8f);
        else if (n == 1) title_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, title_height / 1.9f);
        else             title_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, title_height / 2.05f);

        // Outside the map page, white_layout shows while the pager is locked and hides when it is
        // enabled.
        if (viewPager != null && current_view != 3) {
            if (viewPager.isEnabled()) {
                if (white_layout != null) white_layout.setVisibility(View.INVISIBLE);
            } else {
                if (white_layout != null) white_layout.setVisibility(View.VISIBLE);
            }
        }

        // The progress bar shows the time since the last interaction, clamped to
        // 0..display_timeout, and only after a start with a timeout set.
        if (started && display_timeout > 0) {
            long remaining = current_time - interaction_t;
            if (remaining > display_timeout) remaining = display_timeout;
            if (remaining < 0)               remaining = 0;
            title_progress.setVisibility(View.VISIBLE);
            title_progress.setMax((int)display_timeout);
            title_progress.setProgress((int)remaining / 1);
        }
        else title_progress.setVisibility(View.GONE);

        // Configuration shows the page name on a white background and returns before the
        // state-based title.
        if (layout_configuring) {
            set_title_background(Color.WHITE);
            title_view.setTextColor(Color.WHITE);
            String text = string_configuration + ":  ";
            text += view_name[current_view];
            title_view.setText(text);
            return;
        }

        int clr = Color.BLACK;
        int bg_clr = Color.WHITE;
        String text = "";
        if (srtm3_configuring) {
            clr = Color.WHITE;
            text = "";
            text += "SRTM3 Tiles";
        }
        else if (track_name.equals("")) {
            clr = Color.WHITE;
            if (gps_available) {
                text += format("%s    %2d / %2d", string_satellites, satNumberUsed, satNumber);
                if (current_loc != null) text += format("     %.0f m", current_loc.getAccuracy());
                bg_clr = 0xFF00FF00;
            }
            else {
                text += format("%s    %d / %d", string_satellites, satNumberUsed, satNumber);
                clr = 0xFFFFFFFF;
                bg_clr = 0xFFFF0000;
            }
        }
        else {
            text += track_name;
            if (!started)     {
                clr = Color.WHITE;
                if (course_name != null) text = string_course + "  " + text;
                else                     text += "   finished";
            }
            else if (!running) {
                clr = Color.rgb(255, 128, 128);
                text += "   stopped";
            }
            else if (recording_mode == 1) {
                clr = 0xFFFFFFA0;
                text += "   Indoor";
            }
            else {
                if (num_laps > 0) text += format("/%d", num_laps);
                text += format("    %d", num_points);
                if (gps_available) {
                    clr = Color.rgb(128, 255, 128);
                }
                else {
                    clr = Color.WHITE;
                    bg_clr = 0xFFFF0000;
                }
            }
        }

        set_title_background(bg_clr);
        title_view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        title_view.setTextColor(clr);
        title_view.setText(text);
    }

    // -------------------------------------------------------------------------------------------
    // only update data views and map
    // -------------------------------------------------------------------------------------------
    @Override
    public void update_view() {
        // Central refresh: skipped while a track loads or before layout_init has finished,
        // otherwise updates buttons and title and fills the current page.
        if (track_loading || !update_view_enabled) return;
        // Clearing these first means the chart zoom buttons and compass_update only act on what
        // this refresh sets; pages without a chart or tape leave them null.
        current_chart = null;
        current_sv = null;
        compass_view = null;
        update_buttons();
        // The map may use the data connection only while the map page is current.
        if (map_view != null) map_view.setUseDataConnection(current_view == 3);
        // The title is not refreshed while a two-finger map gesture is active.
        if (!map_rotating) update_title();
        switch (current_view) {
            case 0:
                update_values(0);
                break;
            case 1:
                update_values(1);
                break;
            case 2:
                update_values(2);
                break;
            case 3:
                map_view();
                break;
            case 4:
                sat_view();
                break;
            case 5:
                elevation_view();
                break;
            case 6:
                hrate_view();
                break;
            case 7:
                power_view();
                break;
            case 8:
                speed_view();
                break;
            default:
                break;
        }
    }

    @Override
    public void map_view() {
        // Refreshes the map page's fields, then, only when the pager is idle, regenerates the
        // control icons tinted for the map type and sets the heading.
        update_values(3);
        if (viewPagerState != ViewPager.SCROLL_STATE_IDLE) return;
        boolean is_satellite_map = map_view.isSatellite();
        // Icons are drawn black on satellite maps and dark grey (80) on others.
        int shade = is_satellite_map? 0 : 80;
        Resources resources = getResources();
        but_menu.setImageBitmap(create_bitmap(R.drawable.overflow_grey48, shade, shade, shade, 2.5f));
        but_search.setImageBitmap(create_bitmap(R.drawable.search48a, shade, shade, shade, 1.0f));
        if (map_view.getShowRadar())
            but_rain.setImageBitmap(create_bitmap(R.drawable.rain52, 230, 0, 0, 1.0f));
        else
            but_rain.setImageBitmap(create_bitmap(R.drawable.rain52, shade, shade, shade, 1.0f));

        but_home.setImageBitmap(create_bitmap(R.drawable.home48, shade, shade, shade, 1.0f));
        if (viewPager.isEnabled()) {
            but_lock.setImageBitmap(create_bitmap(R.drawable.lock_grey48, shade, shade, shade, 1.0f));
        }
        else {
            Drawable drawable = getDrawableRes(R.drawable.lock_red48);
            but_lock.setImageDrawable(drawable);
        }
        switch (map_mode) {
            case 0:
                but_mode.setImageBitmap(create_bitmap(R.drawable.location48, shade, shade, shade, 1.0f));
                break;
            case 1:
                but_mode.setImageBitmap(create_bitmap(R.drawable.directions48, shade, shade, shade, 1.0f));
                break;
            case 2:
                but_mode.setImageBitmap(create_bitmap(R.drawable.compass48, shade, shade, shade, 1.0f));
                break;
            default:
        }
        // The heading is applied only in mode 1 with the pager enabled; otherwise it is 0.
        if (viewPager.isEnabled() && map_mode == 1)
            map_view.setHeading((float)current_heading);
        else
            map_view.setHeading(0.0f);

        map_overlay.invalidate();
        map_view.postInvalidate();
    }

    @Override
    public void sat_view() {
        // The first chart always shows type 1 and the second the type in sat_type; sat_type -1 is
        // resolved once to 6 if any satellite has type 6, otherwise to 3.
        update_values(4);
        sat_view(sat_chart1, sat_chart1_title_left, sat_chart1_title_right, "GPS", 1);
        if (sat_type == -1) // automatically selected at start-up
            for (int i = 0; i < satNumber; i++)
                if (satType[i] == 6) sat_type = 6;
        if (sat_type == -1) sat_type = 3;  // GLONASS
        String title = "";
        switch (sat_type) {
            case 0: title = "ALL"; break;
            case 1: title = "GPS"; break;
            case 2: title = "SBAS"; break;
            case 3: title = "ГЛОНАСС"; break;
            case 4: title = "QZSS"; break;
            case 5: title = "Beidou"; break;
            case 6: title = "Galileo"; break;
        }
        sat_view(sat_chart2, sat_chart2_title_left, sat_chart2_title_right, title, sat_type);
    }

    void sat_view(BarChartView barChartView, TextView left, TextView right, String title, int type) {

        // Counting sort by satellite ID: counts per ID, prefix sums turn counts into end slots,
        // and each satellite takes the slot just before its ID's end; IDs 5, 3, 5 get slots 2, 0,
        // 1, so the bars read 3, 5, 5. IDs must be below 256.
        int page[] = new int[256];
        int snr_avail = 0;
        int sat_n = 0;
        for (int j = 0; j < satNumber; j++) { // build index system
            // A type of 0 or below includes every satellite.
            if (type <= 0 || satType[j] == type) {
                boolean alm = satAlmanac[j];
                boolean eph = satEphemeris[j];
                if (satUsed[j])
                    snr_avail++;
                page[satID[j]]++;
                sat_n++;
            }
        }
        for (int k = 1; k < 256; k++) page[k] += page[k - 1];

        // At least 14 bar slots are laid out; slots past the last satellite get grey zero bars
        // with empty labels.
        satNumberDisp = 14;
        if (sat_n > 14) satNumberDisp = sat_n;

        barChartView.clearChart(0);
        barChartView.clearHorizontalLabels();
        barChartView.setLabelFontFactors(12.0f / (float)satNumberDisp, 1.0f);
        for (int i = 0; i < satNumberDisp; i++) {
            barChartView.addHorizontalLabel(" ");
        }

        left.setText(title);
        right.setText(format("%d / %d", snr_avail, sat_n));

        for (int i = 0; i < satNumber; i++) {
            if (type <= 0 || satType[i] == type) {
                float snr_float = satSnr[i];
                int snr = (int)(snr_float + 0.5f);
                if (snr > satMaxSnr)  snr = satMaxSnr;
                int clr = Color.WHITE;
                int bar = 256 / satMaxSnr;
                // Color moves from red at SNR 0 toward green as SNR rises, with blue rising to mid
                // range and falling after it, in integer steps of bar = 256 / satMaxSnr.
                if (snr * 2 * bar < 256)  clr = Color.rgb(255 - snr * bar, snr * bar, snr * 2 * bar);
                else                      clr = Color.rgb(255 - snr * bar, snr * bar, 512 - snr * 2 * bar);
                // Satellites not in use are grey, and an SNR at or below 0.1 overrides that with
                // red.
                if (!satUsed[i]) clr = Color.rgb(150, 150, 150);

                String label = format("%d", satID[i]);
                if (snr_float <= 0.1f) clr = Color.RED;
                barChartView.addChartPoint(0, --page[satID[i]], snr_float, clr);
                barChartView.setHorizontalLabel(page[satID[i]], label);
            }
        }
        for (int i = sat_n; i < satNumberDisp; i++) {
            barChartView.addChartPoint(0, i, 0.0, 0xFF888888);
            barChartView.setHorizontalLabel(i, "");
        }

        barChartView.invalidate();
    }

    @Override
    public void elevation_view() {

        // Shows all three elevation series without fill for -1, or only the selected series,
        // filled, for 0, 1 or 2; the course series is always visible.
        current_chart = (LineChartView)elevation_layout.findViewById(R.id.line_chart);
        current_chart_title = (TextView)elevation_layout.findViewById(R.id.chart_title);
        String title = string_elevation_profile;
        if (show_alt_profile == -1) title += "  (all)";
        else if (show_alt_profile == 0) title += "  (gps)";
        else if (show_alt_profile == 1) title += "  (srtm3)";
        else if (show_alt_profile == 2) title += "  (baro)";
        current_chart_title.setText(title);
        for (int i = 0; i < 3; i++)
            current_chart.setFillColor(i, 0x00000000);
        if (show_alt_profile != -1)
            current_chart.setFillColor(show_alt_profile, 0x80FFFFFF);
        current_chart.setVisible(0, show_alt_profile == 0 || show_alt_profile == -1);
        current_chart.setVisible(1, show_alt_profile == 1 || show_alt_profile == -1);
        current_chart.setVisible(2, show_alt_profile == 2 || show_alt_profile == -1);
        current_chart.setVisible(3, true);
        current_chart.invalidate();
        // current_chart and current_sv set here are what the zoom buttons' resize_current_chart
        // acts on.
        current_sv = (MyScrollView)elevation_layout.findViewById(R.id.scroll_view);
        update_values(5);
    }

    @Override
    public void hrate_view() {
        current_chart = (LineChartView)hrate_layout.findViewById(R.id.line_chart);
        current_chart_title = (TextView)hrate_layout.findViewById(R.id.chart_title);
        current_chart.invalidate();
        current_sv = (MyScrollView)hrate_layout.findViewById(R.id.scroll_view);
        update_values(6);
    }

    @Override
    public void power_view() {
        current_chart = (LineChartView)power_layout.findViewById(R.id.line_chart);
        current_chart_title = (TextView)power_layout.findViewById(R.id.chart_title);
        current_chart.invalidate();
        current_sv = (MyScrollView)power_layout.findViewById(R.id.scroll_view);
        update_values(7);
    }

    @Override
    public void speed_view() {
        current_chart = (LineChartView)speed_layout.findViewById(R.id.line_chart);
        current_chart_title = (TextView)speed_layout.findViewById(R.id.chart_title);
        current_chart.invalidate();
        current_sv = (MyScrollView)speed_layout.findViewById(R.id.scroll_view);
        update_values(8);
    }

    @Override
    public void compass_update() {
        // Draws the compass tape from compass_text at 3.75 degrees per character, 96 characters
        // per full turn, showing 23; heading 100 gives index 26 and a fractional offset of (100 -
        // 97.5) / 3.75 = 0.67 of a character for smooth scrolling.
        if (compass_view == null) return;
        DataView compass_view1 = (DataView)compass_view;
        String label = data_label[21] + format("  %5.1f", compass_heading);
        compass_view1.setLabel(label + HtmlCompat.fromHtml("&deg;").toString());
        int ndx = (int)(compass_heading / 3.75);
        int ndx0 = ndx % 96;
        double off_f = compass_heading - ndx * 3.75;
        compass_view1.setOffset(off_f / 3.75);
        // ndx0 can reach 95, so compass_text must be at least 118 characters long for the
        // 23-character window.
        compass_view1.setValue(compass_text.substring(ndx0, ndx0 + 23));
        compass_view1.invalidate();
    }

    void set_title_background(int clr[]) {
        // The title bar gets a three-stop top-to-bottom gradient from the given colors.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, clr);
        title_bar.setBackground(g);
    }

    @Override
    public void set_title_background(int clr) {
        // Only pure blue, green and red map to their own gradients; any other color, white
        // included, gives the grey gradient.
        int clr1[] = new int[] { 0xFF808080, 0xFF505050, 0xFF606060 };
        switch (clr) {
            case 0xFF0000FF: clr1 = new int[] { 0xFF3388DD, 0xFF0A3088, 0xFF1A50A1 };  break;
            case 0xFF00FF00: clr1 = new int[] { 0xFF50A870, 0xFF005030, 0xFF208040 };  break;
            case 0xFFFF0000: clr1 = new int[] { 0xFFDD3344, 0xFF880A15, 0xFFA11D30 };  break;
        }
        set_title_background(clr1);
    }

    @Override
    public void resize_current_chart(float factor) {
        // Factor 0 restores the default width; other factors scale the current width, and vertical
        // grid lines are one per 60 px: 1050 px times 1.5 is 1575 px with 26 lines.
        if (current_chart == null) return;
        ViewGroup.LayoutParams params = current_chart.getLayoutParams();
        if (factor == 0.0f) params.width = screen_width - DipToPixels(30.0f);
        else                params.width = (int)(factor * params.width);
        current_chart.setLayoutParams(params);
        current_chart.setDynamicVLines(params.width / 60);
        // A chart narrower than the screen needs no scrolling, so the scroll view is disabled and
        // rewound and the pager enabled; a wider one enables scrolling and locks the pager so
        // horizontal swipes scroll the chart.
        if (params.width < screen_width) {
            current_sv.setEnabled(false);
            current_sv.post(new Runnable() {
                public void run() {
                    current_sv.smoothScrollTo(0, 0);
                }
            });
            if (!viewPager.isEnabled()) viewPager.setEnabled(true);
        }
        else {
            current_sv.setEnabled(true);
            if (viewPager.isEnabled()) {
                viewPager.setEnabled(false);
                show_toast("Pager locked.");
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // drawables, window and layout parameters
    // -------------------------------------------------------------------------------------------
    @Override
    public Drawable getDrawableRes(int res_id) {
        return getDrawable(res_id);
    }

    @Override
    void setWindowBrightness(Window window, int value) {
    }

    @Override
    public void setMargins(View view, int left, int top, int right, int bottom) {
        // Converts dp to pixels and edits the view's existing LinearLayout params in place; the
        // view must sit in a LinearLayout or the cast throws ClassCastException, and the same
        // holds for the setters below.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin   = DipToPixels(left);
        params.topMargin    = DipToPixels(top);
        params.rightMargin  = DipToPixels(right);
        params.bottomMargin = DipToPixels(bottom);
    }

    @Override
    public void setLeftMargin(View view, int left) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin   = DipToPixels(left);
    }

    @Override
    public void setRightMargin(View view, int right) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.rightMargin  = DipToPixels(right);
    }

    @Override
    public void setTopMargin(View view, int top) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.topMargin  = DipToPixels(top);
    }

    @Override
    public void setBottomMargin(View view, int bottom) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.bottomMargin  = DipToPixels(bottom);
    }

    @Override
    public void setLayoutWidth(View view, int width) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = DipToPixels(width);
    }

    @Override
    public void setLayoutHeight(View view, int height) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.height = DipToPixels(height);
    }

    @Override
    public void setLayoutWeight(View view, float weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight   = weight;
    }
}
