/*
 * Lets the user pick one geographic point on a scrollable tile map, and optionally look up an
 * address, then returns the chosen latitude, longitude and altitude to the caller in a result
 * Intent. onCreate reads the caller's extras, builds the map view with its gesture handling, and
 * attaches OverlayPoint. Each time OverlayPoint draws, it resets its current coordinates to the
 * centre of the visible map, so whatever sits in the middle of the screen is what the apply button
 * returns. Altitudes come from an optional srtm3Matrix. Background threads hand all UI changes
 * back to the main thread through the shared Handler.
 */
package com.cyratia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyratia.stracks.R;
import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.compat.PackageCompat;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyPopupMenu;
import com.cyratia.share.geo.srtm3Matrix;
import com.cyratia.share.maps.IMapOverlay;
import com.cyratia.share.maps.MapGestureListener;
import com.cyratia.share.maps.MyMapView;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class WayPointMapActivity extends FragmentActivity {
/**
 * These are the Intent extra keys the caller uses. The latitude, longitude, altitude and name keys
 * are read in onCreate and written back by the apply button, which also sets EXTRA_SELECTED to
 * true.
 */
public static final String EXTRA_LANGUAGE = "waypoint_language";
public static final String EXTRA_SRTM3_URL = "waypoint_srtm3_url";
public static final String EXTRA_SRTM3_PATH = "waypoint_srtm3_path";

public static final String EXTRA_MAPS_PATH = "waypoint_maps_path";
public static final String EXTRA_STRACKS_USER = "waypoint_user";
public static final String EXTRA_STRACKS_PASSWORD = "waypoint_password";
public static final String EXTRA_LATITUDE = "waypoint_latitude";
public static final String EXTRA_LONGITUDE = "waypoint_longitude";
public static final String EXTRA_ALTITUDE = "waypoint_altitude";
public static final String EXTRA_ZOOM = "waypoint_zoom";
public static final String EXTRA_NEW = "waypoint_new";
public static final String EXTRA_NAME = "waypoint_name";
public static final String EXTRA_SELECTED = "waypoint_selected";

/**
 * onCreate treats the home position as present when either coordinate is nonzero. When both are
 * zero, no home Location is built.
 */
public static final String EXTRA_HOME_LATITUDE = "waypoint_home_latitude";
public static final String EXTRA_HOME_LONGITUDE = "waypoint_home_longitude";
public static final String EXTRA_HOME_ALTITUDE = "waypoint_home_altitude";

/**
 * This is a reference to the activity that anonymous listeners and the srtm3 error callback use
 * for context and toasts.
 */
WayPointMapActivity activity = this;

/**
 * The UI strings default to English. onCreate replaces most of them only when the language extra
 * equals "Deutsch".
 */
String language = "English";
String string_cancel = "Cancel";
String string_ok = "OK";
String string_apply = "Apply";
String string_search = "Search";
String string_address = "Address";
String string_city = "City";
String string_street = "Street";
String string_define_home = "Define Home Location";
String string_define_waypoint = "Define Waypoint";
String string_new_waypoint = "New Waypoint";
String string_home_position = "Home Position";
/**
 * wp_new and wp_name choose the title text. They also decide whether the existing-waypoint marker
 * is placed, which happens only for a waypoint that is not new and not named "Home...".
 */
String wp_name = "";
boolean wp_new = false;

MyMapView map_view;
OverlayPoint map_overlay;
String maps_path;
File maps_folder;
String user = "";
String password = "";
ImageButton but_lock;
ImageButton but_mode;
ImageButton but_menu;
ImageButton but_zoom_out;
ImageButton but_zoom_in;
ImageButton but_zoom_fit;
ImageButton but_home;
ImageButton but_search;
TextView title_view;
String title;
TextView map_textview1;
TextView map_textview2;
/**
 * srtm3 stays null unless the caller passes EXTRA_SRTM3_PATH. Every altitude lookup in this class
 * then falls back to 0.
 */
File srtm3_folder = null;
srtm3Matrix srtm3 = null;
String srtm3_path;
String srtm3_url;
/**
 * initial_location is built in onCreate from the extras, or from the map centre. The zoom-fit
 * button returns to it.
 */
Location initial_location = null;
Location home_location = null;
int display_width;
int display_height;
Display display;

float client_version = 0;

/**
 * The Handler is created together with the activity on the main thread. Background MyThread bodies
 * post their view updates here, because views may only be touched on that thread.
 */
Handler handler = new Handler();

// recolors the resource bitmap: every pixel gets the color (r,g,b), alpha scaled by s
Bitmap create_bitmap(int id, int r, int g, int b, float s) {
    // The source image supplies only its alpha channel as a shape mask. Its own colours are
    // discarded by the matrix below.
    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmpGrayscale);
    Paint paint = new Paint();
    // In this colour matrix each output colour channel is the constant r, g or b, and output alpha
    // is source alpha times s, clamped to 255. For example, with s = 2.5 a half-faded edge pixel
    // of alpha 80 becomes 200, so thin icon strokes look bolder.
    float matrix[] = {
            0, 0, 0, 0, r,
            0, 0, 0, 0, g,
            0, 0, 0, 0, b,
            0, 0, 0, s, 0};
    ColorFilter f = new ColorMatrixColorFilter(new ColorMatrix(matrix));
    paint.setColorFilter(f);
    c.drawBitmap(bitmap, 0, 0, paint);
    return bmpGrayscale;
}

void initButtons() {
    // Button icons are tinted pale yellow over satellite imagery and dark grey over road maps.
    // initButtons therefore runs again after each tile source change.
    boolean sat = map_view.isSatellite();
    int r, g, b;
    if (sat) {
        r = 255;
        g = 255;
        b = 128;
    } else {
        r = 96;
        g = 96;
        b = 96;
    }

    but_lock = (ImageButton) findViewById(R.id.button_lock);
    but_lock.setVisibility(View.GONE);

    but_mode = (ImageButton) findViewById(R.id.button_mode);
    but_mode.setVisibility(View.GONE);

    but_menu = (ImageButton) findViewById(R.id.button_menu);
    // The overflow icon gets a stronger alpha boost (2.5) than the other icons (1.0).
    but_menu.setImageBitmap(create_bitmap(R.drawable.overflow_grey48, r, g, b, 2.5f));
    but_menu.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Choosing an entry switches the tile source by its name, redraws the map, re-tints
            // the buttons for the new background and closes the menu.
            MyPopupMenu menu = new MyPopupMenu(activity) {
                public void callMenuAction(View v, int pos, int mi) {
                    map_view.setTileSource(getName(mi));
                    map_view.invalidate();
                    initButtons();
                    dismiss();
                }
            };
            menu.setAnchorView(but_menu);
            menu.setWidth(display_width / 2);
            menu.setHeight(0);
            // Names are added in array order until the first name starting with "HERE" (when no
            // user is set) or "GMap" (when a user is set). The break drops that entry and every
            // entry after it, so the menu's contents depend on the array's ordering.
            int n = MyMapView.tileSourceNames.length;
            for (int i = 0; i < n; i++) {
                String name = MyMapView.tileSourceNames[i];
                if (user.equals("") ? name.startsWith("HERE") : name.startsWith("GMap")) break;
                menu.add(name, 0, i);
            }
            menu.setAnimationStyle(R.style.animation_slide_in_out_right);
            menu.show(1, -10);
        }
    });

    but_search = (ImageButton) findViewById(R.id.button_search);
    but_search.setImageBitmap(create_bitmap(R.drawable.search48a, r, g, b, 1.0f));
    but_search.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            address_dialog();
        }
    });


    but_home = (ImageButton) findViewById(R.id.button_home);
    but_home.setImageBitmap(create_bitmap(R.drawable.home48, r, g, b, 1.0f));
    // When a home Location exists, this zooms the map to a box of ±0.01° around it through
    // setPoint's fit mode. Otherwise the tap does nothing.
    but_home.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (home_location != null)
                map_overlay.setPoint(home_location, true);
        }
    });

    but_zoom_out = (ImageButton) findViewById(R.id.button_zoom_out);
    but_zoom_out.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            map_view.zoomOut();
        }
    });
    but_zoom_in = (ImageButton) findViewById(R.id.button_zoom_in);
    but_zoom_in.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            map_view.zoomIn();
        }
    });

    but_zoom_fit = (ImageButton) findViewById(R.id.button_zoom_fit);
    // This returns to the starting point with the same ±0.01° fit that the home button uses.
    but_zoom_fit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (initial_location != null)
                map_overlay.setPoint(initial_location, true);
        }
    });

}

@Override
protected void onResume() {
    super.onResume();
}

@Override
public void onBackPressed() {
    super.onBackPressed();
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
}


@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The version code is scaled by 0.001, so a code of 1234 becomes 1.234.
    client_version = PackageCompat.getVersionCode(this) * 0.001f;

    setContentView(R.layout.map_waypoint);
    activity = this;

    // The screen size measured here sizes the tile menu (half the width), the overlay nodes and
    // the grid crosses.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    display = wm.getDefaultDisplay();
    Point point = new Point();
    display.getSize(point);
    display_width = point.x;
    display_height = point.y;

    MyDialog.setStyle(MyDialog.STYLE_HOLO_LIGHT);

    Intent intent = getIntent();
    if (intent.hasExtra(EXTRA_SRTM3_URL))
        srtm3_url = intent.getStringExtra(EXTRA_SRTM3_URL);

    double initial_lat = 0, initial_lon = 0, initial_alt = 0;
    double home_lat = 0, home_lon = 0, home_alt = 0;
    int initial_zoom = 12;

    // Any coordinate missing from the extras reads as 0, which later means "not given". A missing
    // zoom reads as 0 through getInt.
    Bundle extras = intent.getExtras();
    if (extras != null) {
        language = extras.getString(EXTRA_LANGUAGE);
        wp_name = extras.getString(EXTRA_NAME);
        wp_new = extras.getBoolean(EXTRA_NEW);
        initial_lat = extras.getDouble(EXTRA_LATITUDE, 0);
        initial_lon = extras.getDouble(EXTRA_LONGITUDE, 0);
        initial_alt = extras.getDouble(EXTRA_ALTITUDE, 0);

        home_lat = extras.getDouble(EXTRA_HOME_LATITUDE, 0);
        home_lon = extras.getDouble(EXTRA_HOME_LONGITUDE, 0);
        home_alt = extras.getDouble(EXTRA_HOME_ALTITUDE, 0);

        user = extras.getString(EXTRA_STRACKS_USER);
        password = extras.getString(EXTRA_STRACKS_PASSWORD);

        initial_zoom = extras.getInt(EXTRA_ZOOM);

        srtm3_path = extras.getString(EXTRA_SRTM3_PATH);
        if (srtm3_path != null) srtm3_folder = new File(srtm3_path);

        maps_path = extras.getString(EXTRA_MAPS_PATH);
        if (maps_path != null) maps_folder = new File(maps_path);

    }
    // Without a maps folder the activity asks to finish. The rest of onCreate still runs during
    // this call.
    if (maps_path == null) {
        show_toast("Maps Folder undefined");
        finish();
    }

    home_location = null;
    // A Location with the "gps" provider carries the home position into the home button and
    // OverlayPoint.
    if (home_lat != 0 || home_lon != 0) {
        home_location = new Location("gps");
        home_location.setLatitude(home_lat);
        home_location.setLongitude(home_lon);
        home_location.setAltitude(home_alt);
    }

    if (language.equals("Deutsch")) {
        string_cancel = "Abbrechen";
        string_apply = "Übernehmen";
        string_search = "Suchen";
        string_address = "Adresse";
        string_city = "Stadt";
        string_street = "Straße";
        string_define_home = "Home Position festlegen";
        string_define_waypoint = "Waypoint definieren";
        string_new_waypoint = "New Waypoint";
    }

    // A new waypoint gets a generic title, and any name starting with "Home" is shown as "Home".
    // Otherwise the waypoint's own name is used.
    if (wp_new)
        title = "Waypoint";
    else if (wp_name.startsWith("Home"))
        title = "Home";
    else
        title = wp_name;

    final Button cancel_button = (Button) findViewById(R.id.button_cancel);
    cancel_button.setText(string_cancel);
    // Cancel finishes without setResult, so the caller receives Android's default RESULT_CANCELED
    // with no data.
    cancel_button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    });

    final Button ok_button = (Button) findViewById(R.id.button_select);
    ok_button.setText(string_apply);
    ok_button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();

            // This is the map centre as of the last overlay draw, and its altitude is the last one
            // stored by a touch, a search or the startup lookup.
            Location loc = map_overlay.getCurrentLocation();

            intent.putExtra(EXTRA_LATITUDE, loc.getLatitude());
            intent.putExtra(EXTRA_LONGITUDE, loc.getLongitude());
            intent.putExtra(EXTRA_ALTITUDE, loc.getAltitude());
            intent.putExtra(EXTRA_NAME, wp_name);
            intent.putExtra(EXTRA_SELECTED, true);

            setResult(RESULT_OK, intent);
            finish();
        }
    });

    // Without extras there is nothing to return to, so both the select and cancel buttons are
    // hidden.
    if (extras == null) {
        cancel_button.setVisibility(View.GONE);
        ok_button.setVisibility(View.GONE);
    }

    LinearLayout container = (LinearLayout) findViewById(R.id.map_container);
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.layout_map, null);
    container.addView(viewGroup, 0);
    LinearLayout map_linear_layout = (LinearLayout) viewGroup.findViewById(R.id.map_linear_layout);

    Runtime.getRuntime().maxMemory();

    title_view = (TextView) findViewById(R.id.title);

    GradientDrawable drawable = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xff5070a8, 0xff003050, 0xff204080});
    title_view.setBackground(drawable);
    title_view.setText(title);

    map_textview1 = (TextView) findViewById(R.id.textview1);
    map_textview2 = (TextView) findViewById(R.id.textview2);

    // This anonymous MyMapView subclass routes touches through its own gesture listener, writes
    // status text on the main thread, and refreshes the overlay's altitude on every touch.
    map_view = new MyMapView(this, "OSM Road", maps_folder) {

        // The listener keeps the state of one two-finger gesture: the starting angle, finger
        // distance, zoom level and heading. zoom_start is -1 outside a gesture.
        MapGestureListener listener = new MapGestureListener() {
            double phi_start, phi_prev;
            double dist_start;
            double heading_start;
            int zoom_start = -1;
            float zoom_f = 1.0f;

            public void showToast(String txt) {
                WayPointMapActivity.this.show_toast(txt);
            }

            public void onSingleClick(int x, int y) {
                WayPointMapActivity.this.map_view.setRotationAnim(0);
            }

            // Double-tap waits 100 ms off the main thread, then posts to the UI thread a zoom-in
            // by one level animated toward the tapped pixel's location.
            public void onDoubleClick(int x, int y) {
                new MyThread() {
                    public void run() {
                        sleep(100);
                        WayPointMapActivity.this.handler.post(new Runnable() {
                                         public void run() {
                                             // zoom in
                                             Location loc = WayPointMapActivity.this.map_view.fromPixels(x, y);

                                             int zoom = WayPointMapActivity.this.map_view.getZoomLevel();
                                             WayPointMapActivity.this.map_view.animateTo(loc, zoom + 1);
                                         }
                                     }
                        );
                    }
                }.start();
            }

            public void onRotateStart(double phi, double dist) {
                phi_start = phi;
                phi_prev = phi;
                dist_start = dist;
                zoom_start = WayPointMapActivity.this.map_view.getZoomLevel();
                heading_start = WayPointMapActivity.this.map_view.getRotation();
            }

            // Rotation and scale both follow the fingers live. The heading is the start heading
            // plus the angle turned since the start, and the zoom factor is the current finger
            // distance divided by the starting distance.
            public void onRotateStep(double phi, double dist) {
                double dphi_start = phi_start - phi;
                double dphi_prev = phi_prev - phi;

                zoom_f = (float) (dist / dist_start);
                WayPointMapActivity.this.map_view.setZoomFactor(zoom_f);

                phi_prev = phi;

                double heading = heading_start + Math.toDegrees(dphi_start);
                WayPointMapActivity.this.map_view.setRotation((float) heading);
            }

            // The pinch factor is turned into a whole zoom level: start level plus log2 of the
            // factor plus a bias, then truncated. For example, from level 14 a factor of 2 gives
            // 14+1+0.6=15.6, which becomes 15. A factor of 0.5 gives 13.4, which becomes 13. A
            // factor of 1.2 gives 14.86, which stays at 14, so zooming in needs a factor of about
            // 1.32 or more.
            public boolean onRotateFinish(int mode) {
                double zoom_level = zoom_start + Math.log(zoom_f) / Math.log(2);
                zoom_level += zoom_f > 1 ? 0.6 : 0.4;
                WayPointMapActivity.this.map_view.animToZoomLevel((int) zoom_level);
                zoom_start = -1;
                return true;
            }
        };

        public boolean touchEventHandler(MotionEvent event) {
            return listener.onTouch(null, event);
        }

        public void showToast(String txt) {
            WayPointMapActivity.this.show_toast(txt);
        }

        public void setText1(final String txt, final int clr) {
            WayPointMapActivity.this.handler.post(new Runnable() {
                public void run() {
                    map_textview1.setTextColor(clr);
                    map_textview1.setText(txt);
                }
            });
        }

        public void setText2(final String txt, final int clr) {
            WayPointMapActivity.this.handler.post(new Runnable() {
                public void run() {
                    map_textview2.setTextColor(clr);
                    map_textview2.setText(txt);
                }
            });
        }

        // Before the base class handles a touch, this looks up the terrain height at the overlay's
        // current centre. Negative heights, including the lookup's failure value, are clamped to 0
        // and stored in the overlay.
        public boolean onTouchEvent(MotionEvent event) {
            double lon = map_overlay.getCurrentLongitude();
            double lat = map_overlay.getCurrentLatitude();
            double alt = srtm3 != null ? srtm3.getAltitude(lat, lon) : 0;
            if (alt < 0) alt = 0;
            map_overlay.setAltitude(alt);
            return super.onTouchEvent(event);
        }

        // This appends the centre coordinates to the title bar as a side effect. It returns the
        // altitude rounded to whole metres, or an empty string when the altitude is unknown or not
        // above 0.
        public String centerLabel(double lat, double lon) {
            title_view.setText(title + format("    %.5f / %.5f", lat, lon));
            double alt = srtm3 != null ? srtm3.getAltitude(lat, lon) : 0;
            String string = alt <= 0 ? "" : format("%.0f m", alt);
            return string;
        }

    };

    // initButtons must run after map_view exists, because it reads isSatellite() to choose the
    // icon tint.
    initButtons();

    // The overlay is attached before any setPoint call, because the listeners and the apply button
    // all dereference map_overlay.
    map_overlay = new OverlayPoint(this, map_view);
    map_view.setOverlay(map_overlay);
    map_view.setZoom(16);
    map_overlay.setHomeBitmap(R.drawable.home36);
    map_overlay.setWpBitmap(R.drawable.wpoint_red20);
    if (home_location != null)
        map_overlay.setHomePoint(home_location);

    // The marker size scales with the screen. A 1080-pixel-wide display gives node_width 18, which
    // also sets the grid cut-off and the text size.
    map_overlay.set_node_width(display_width / 60.0f);

    map_linear_layout.addView(map_view, 0);

    // When no starting coordinates came in (both zero), the starting point is the map view's
    // current centre and its altitude is 0.
    if (initial_lat == 0 && initial_lon == 0) {
        double center[] = new double[2];
        map_view.getCenter(center);
        initial_lat = center[0];
        initial_lon = center[1];
        initial_alt = 0;
    }
    initial_location = new Location("map");
    initial_location.setLatitude(initial_lat);
    initial_location.setLongitude(initial_lon);
    initial_location.setAltitude(initial_alt);

    // The red waypoint pin marks the stored position only when editing an existing, non-home
    // waypoint.
    if (!wp_new && !wp_name.startsWith("Home"))
        map_overlay.setWayPoint(initial_location);

    if (srtm3_folder != null) {
        srtm3 = new srtm3Matrix(srtm3_folder, initial_location, srtm3_url) {
            protected void show_error(String txt) {
                activity.show_toast(txt);
            }
        };
        // Automatic download is turned off, so lookups rely on tiles already present in the srtm3
        // folder.
        srtm3.set_auto_download(false);
    }

    // Zoom is set before centring. setPoint with false only re-centres, so the caller's zoom level
    // is kept.
    map_view.setZoom(initial_zoom);
    map_overlay.setPoint(initial_location, false);

    // Without elevation data the startup altitude lookup below is skipped.
    if (srtm3 == null) return;

    // initial altitude
    new MyThread() {
        public void run() {
            // This polls for up to ten tries at 500 ms intervals, about 5 s, while the lookup
            // still returns the -9999 failure value. On success it updates both the starting
            // location and the overlay, then uses postInvalidate because it is off the UI thread.
            double alt = -9999;
            int tries = 10;
            while (tries-- > 0 && alt == -9999) {
                sleep(500);
                alt = srtm3.getAltitude(initial_location);
            }
            if (alt != -9999) {
                initial_location.setAltitude(alt);
                map_overlay.setAltitude(alt);
                map_view.postInvalidate();
            }
        }
    }.start();

}

/**
 * Formatting uses Locale.US, so decimals always use a dot. Any formatting exception yields "format
 * error" instead of throwing.
 */
String format(String format, Object... args) {
    String string = "format error";
    try {
        string = String.format(Locale.US, format, args);
    } catch (Exception e) {
    }
    return string;
}

/**
 * Because the toast is posted through the Handler, show_toast can be called from background
 * threads such as the srtm3 callback and the map view.
 */
void show_toast(String txt) {
    handler.post(new Runnable() {
        public void run() {
            Toast.makeText(activity, txt, Toast.LENGTH_SHORT).show();
        }
    });
}

public File get_srtm3_folder() {
    return srtm3_folder;
}

/**
 * The dialog prefills street and city fields. Search joins them as "street,city", geocodes the
 * text off the main thread, and moves the map to the first match.
 */
public void address_dialog() {
    MyDialog dialog = new MyDialog(this, string_address);
    View layout = dialog.addView(R.layout.dialog_address);
    TextView street_text = (TextView) layout.findViewById(R.id.text_street);
    street_text.setText(string_street);
    final EditText edt_street = (EditText) layout.findViewById(R.id.edit_street);
    edt_street.setText("Stilfser Joch");
    // Index 13 is the length of each prefilled text, so the cursor starts at the end of the field.
    edt_street.setSelection(13);
    TextView city_text = (TextView) layout.findViewById(R.id.text_city);
    city_text.setText(string_city);
    final EditText edt_city = (EditText) layout.findViewById(R.id.edit_city);
    edt_city.setText("Stilfs, Italy");
    edt_city.setSelection(13);

    final Geocoder geo = new Geocoder(this);

    dialog.setPositiveButton(string_search,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String location = edt_street.getText().toString()
                            + ","
                            + edt_city.getText().toString();
                    new MyThread() {
                        public void run() {
                            try {
                                // The geocoder is asked for at most one result. An empty list
                                // changes nothing, and exceptions such as network failures are
                                // only printed.
                                List<Address> addresses = geo.getFromLocationName(location, 1);
                                if (addresses.size() > 0) {
                                    Address address = addresses.get(0);
                                    final double lat = address.getLatitude();
                                    final double lon = address.getLongitude();
                                    final double alt = srtm3 != null ? srtm3.getAltitude(lat, lon) : 0;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            map_overlay.setPoint(lat, lon, true);
                                            map_overlay.setAltitude(alt);
                                            map_view.postInvalidate();
                                            // Resetting the title removes the coordinates that
                                            // centerLabel appended.
                                            title_view.setText(title);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }
    );
    dialog.setNegativeButton(string_cancel,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }
    );
    dialog.show();
}


/**
 * OverlayPoint is an inner class, so it can reach the activity's resources and display size. It
 * draws the home and waypoint markers, the 3-arc-second grid and elevation tile outlines, and
 * tracks the selected point as the map centre.
 */
class OverlayPoint implements IMapOverlay {
    MyMapView map_view;
    WayPointMapActivity root;
    Paint paint;

    Bitmap homeBitmap;
    Bitmap wpBitmap;

    /**
     * current_* holds the selected point. setPoint and draw both overwrite it, and a value of zero
     * for home or waypoint coordinates means no marker.
     */
    double current_lat = 0;
    double current_lon = 0;
    double current_alt = 0;
    double home_lat = 0;
    double home_lon = 0;
    double wp_lat = 0;
    double wp_lon = 0;
    float node_width = 12;

    /**
     * A locked overlay stores new points but neither moves the map nor draws anything. invalid is
     * cleared at the start of every draw.
     */
    boolean invalid = false;
    boolean locked = false;

    public OverlayPoint(WayPointMapActivity mapActivity, MyMapView map_view) {
        this.root = mapActivity;
        this.map_view = map_view;

        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
    }

    public double getCurrentLongitude() {
        return current_lon;
    }

    public double getCurrentLatitude() {
        return current_lat;
    }

    public void invalidate() {
        invalid = true;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    /**
     * This builds a fresh Location on each call, so callers never share the overlay's state.
     */
    public Location getCurrentLocation() {
        Location loc = new Location("map");
        loc.setLatitude(current_lat);
        loc.setLongitude(current_lon);
        loc.setAltitude(current_alt);
        return loc;
    }

    /**
     * For an unrotated map, index 0 of each array is the south or west edge and index 1 is the
     * north or east edge. These come from the top-left and bottom-right pixels.
     */
    void window_coords(double lat[], double lon[]) {
        int w = map_view.getWidth();
        int h = map_view.getHeight();
        Location loc0 = map_view.fromPixels(0, 0);
        Location loc1 = map_view.fromPixels(w - 1, h - 1);
        lon[0] = loc0.getLongitude();
        lon[1] = loc1.getLongitude();
        lat[0] = loc1.getLatitude();
        lat[1] = loc0.getLatitude();
    }

    public void set_node_width(float s) {
        node_width = s;
    }

    public void setPoint(Location loc, boolean sflag) {
        current_alt = loc.getAltitude();
        setPoint(loc.getLatitude(), loc.getLongitude(), sflag);
    }

    /**
     * Fit mode zooms to a 0.02°-wide box centred on the point. Otherwise only the centre moves.
     * When locked, only the coordinates are stored.
     */
    public void setPoint(double lat, double lon, boolean sflag) {
        current_lat = lat;
        current_lon = lon;
        if (locked) return;
        if (sflag) {
            double delta = 0.01;
            map_view.zoomToFit(lat - delta, lon - delta, lat + delta, lon + delta);
        } else {
            map_view.setCenter(lat, lon);
        }
    }

    public void setAltitude(double a) {
        current_alt = a;
    }

    public double getAltitude() {
        return current_alt;
    }

    /**
     * Passing null zeroes the home coordinates, which hides the home marker in draw.
     */
    public void setHomePoint(Location loc) {
        if (loc != null) {
            home_lat = loc.getLatitude();
            home_lon = loc.getLongitude();
        } else {
            home_lat = 0;
            home_lon = 0;
        }
    }

    /**
     * This also copies the waypoint's altitude into current_alt, so the displayed altitude starts
     * from the stored one.
     */
    public void setWayPoint(Location loc) {
        if (loc != null) {
            wp_lat = loc.getLatitude();
            wp_lon = loc.getLongitude();
            current_alt = loc.getAltitude();
        } else {
            wp_lat = 0;
            wp_lon = 0;
        }
    }

    public void setHomeBitmap(int id) {
        homeBitmap = BitmapFactory.decodeResource(WayPointMapActivity.this.getResources(), id);
    }

    public void setWpBitmap(int id) {
        wpBitmap = BitmapFactory.decodeResource(WayPointMapActivity.this.getResources(), id);
    }

    /**
     * The tile name encodes the south-west corner: character 0 is N or S, characters 1–2 are
     * degrees of latitude, character 3 is E or W, and characters 4–6 are degrees of longitude. For
     * example, "S12W034" gives lat -12 and lon -34, and the one-degree cell is outlined from
     * there. An empty name draws nothing.
     */
    void drawTile(Canvas canvas, String name, boolean fill) {
        if (name.equals("")) return;
        int lat = Integer.parseInt(name.substring(1, 3));
        if (name.substring(0, 1).equals("S")) lat = -lat;
        int lon = Integer.parseInt(name.substring(4, 7));
        if (name.substring(3, 4).equals("W")) lon = -lon;

        Path path = new Path();
        Point pt = new Point();
        map_view.toPixels(lat, lon, pt);
        path.moveTo(pt.x, pt.y);
        Point pt1 = new Point();
        map_view.toPixels(lat, lon + 1, pt1);
        path.lineTo(pt1.x, pt1.y);
        // me_width is the cell's width on screen in pixels, used to size the label. A cell 450
        // pixels wide gets text 100 pixels high.
        int me_width = pt1.x - pt.x;
        map_view.toPixels(lat + 1, lon + 1, pt);
        path.lineTo(pt.x, pt.y);
        map_view.toPixels(lat + 1, lon, pt);
        path.lineTo(pt.x, pt.y);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        int alpha = 100;
        int r = 150;
        int g = 150;
        int b = 150;
        paint.setARGB(alpha, r, g, b);
        if (fill)
            paint.setARGB(128, 255, 0, 0);
        canvas.drawPath(path, paint);
        // This changes the shared paint's stroke width and style. Later drawing code resets any
        // fields it depends on.
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLUE);
        canvas.drawPath(path, paint);
        map_view.toPixels(lat + 0.5, lon + 0.5, pt);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        int h = (int) (me_width / 4.5f);
        paint.setTextSize(h);
        paint.setColor(Color.rgb(255, 255, 128));
        canvas.drawText(name, pt.x, pt.y, paint);
    }

    /**
     * Tiles are outlined only when the visible longitude span is between 0.5° and 50°, so cells
     * are neither too large to be useful nor too small to see. Each file in the srtm3 folder, with
     * ".hgt.zip" stripped from its name, becomes one outlined tile.
     */
    public void drawSRTM3(Canvas canvas) {
        if (locked) return;
        double lat[] = new double[2];
        double lon[] = new double[2];
        window_coords(lat, lon);
        double w_lon = lon[1] - lon[0];
        if (w_lon <= 0.5 || w_lon >= 50) return;
        File folder = root.get_srtm3_folder();
        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName().replace(".hgt.zip", "");
            drawTile(canvas, name, false);
        }
    }

    public void drawGrid(Canvas canvas) {
        if (locked) return;

        // The division is done in integers before conversion, so a 1080-pixel width gives z = 10,
        // the half-length of each grid cross in pixels.
        float z = WayPointMapActivity.this.display_width / 100;
        double lat[] = new double[2];
        double lon[] = new double[2];
        window_coords(lat, lon);
        double lon0 = lon[0];
        double lon1 = lon[1];
        double lat0 = lat[0];
        double lat1 = lat[1];

        // grid step of 3 arc seconds
        double h = 1.0 / 1200;
        // w_lat is the visible latitude span in 3-arc-second steps. With node_width 18, the grid
        // is skipped once the span exceeds 21.6 steps, about 0.018°.
        double w_lat = (lat1 - lat0) / h;
        if (w_lat > 1.2f * node_width) return;

        if (map_view.isSatellite())
            paint.setARGB(255, 255, 255, 200);
        else
            paint.setARGB(128, 64, 64, 64);
        // The stroke is z/2.5 rounded, so z = 10 gives 4-pixel lines.
        paint.setStrokeWidth((int) (z / 2.5 + 0.5));

        // The start corner is snapped to the nearest 1/1200° node, so crosses sit on the same
        // elevation-sample positions whatever the scroll offset.
        lon0 = Math.floor(lon0 * 1200 + 0.5) / 1200;
        lat0 = Math.floor(lat0 * 1200 + 0.5) / 1200;
        // The +2 leaves room for the extra column and row that snapping and the inclusive loop
        // bounds can add.
        int n_lon = (int) ((lon1 - lon0) / h + 2);
        int n_lat = (int) ((lat1 - lat0) / h + 2);
        // Each node produces two segments of four floats each, one horizontal and one vertical,
        // forming a cross.
        float pts[] = new float[n_lon * n_lat * 8];
        Point pt = new Point();
        int k = 0;
        for (double y = lat0; y <= lat1; y += h) {
            for (double x = lon0; x <= lon1; x += h) {
                map_view.toPixels(y, x, pt);
                pts[k++] = pt.x - z;
                pts[k++] = pt.y;
                pts[k++] = pt.x + z;
                pts[k++] = pt.y;
                pts[k++] = pt.x;
                pts[k++] = pt.y - z;
                pts[k++] = pt.x;
                pts[k++] = pt.y + z;
            }
        }
        canvas.drawLines(pts, 0, k, paint);
    }

    /**
     * This draws the latitude near the left edge, level with the point, and the altitude to the
     * point's right when it is above 0. The longitude is centred below.
     */
    public void drawCurrentPoint(Canvas canvas, double lat, double lon, double alt) {
        Point pt = new Point();
        map_view.toPixels(lat, lon, pt);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(node_width / 4);
        if (map_view.isSatellite())
            paint.setColor(Color.YELLOW);
        else
            paint.setARGB(128, 64, 64, 64);

        if (map_view.isSatellite())
            paint.setColor(Color.YELLOW);
        else
            paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(node_width * 3.5f);
        if (map_view.isSatellite())
            paint.setColor(Color.YELLOW);
        else
            paint.setColor(Color.BLUE);
        float xc = node_width;
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(format("%8.5f", lat), xc, pt.y - 0.75f * xc, paint);
        if (current_alt > 0)
            canvas.drawText(format("%.0f m", current_alt), pt.x + 1.2f * xc, pt.y - 0.75f * xc, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(format("%8.5f", lon), pt.x - 0.75f * xc, pt.y * 2 - xc, paint);
    }

    /**
     * With align the icon is tinted and centred on the point. Without it, the icon is centred
     * horizontally with its bottom edge at the point, like a pin tip.
     */
    public void drawBitmap(Canvas canvas, double lat, double lon, Bitmap bitmap, boolean align) {
        Point pt = new Point();
        map_view.toPixels(lat, lon, pt);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Paint p = new Paint();
        if (align) {
            float matrix[];
            // On satellite maps red and green are multiplied by 2.5, which brightens the icon. On
            // road maps red and green are removed and alpha drops to 75%, leaving a translucent
            // blue icon.
            if (map_view.isSatellite()) {
                float s = 1.25f;
                matrix = new float[]{
                        2.0f * s, 0, 0, 0, 0,
                        0, 2.0f * s, 0, 0, 0,
                        0, 0, 1, 0, 0,
                        0, 0, 0, 1, 0};
            } else {
                matrix = new float[]{
                        0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        0, 0, 1, 0, 0,
                        0, 0, 0, 0.75f, 0};
            }
            ColorFilter f = new ColorMatrixColorFilter(new ColorMatrix(matrix));
            p.setColorFilter(f);
        }
        pt.x -= w / 2;
        if (align) pt.y -= h / 2;
        else pt.y -= h;
        canvas.drawBitmap(bitmap, pt.x, pt.y, p);

    }

    /**
     * This draws a half-transparent filled circle of radius node_width, then a 1-pixel outline
     * that contrasts with the map background.
     */
    public void drawPoint(Canvas canvas, double lat, double lon, int r, int g, int b) {
        Point pt = new Point();
        map_view.toPixels(lat, lon, pt);
        paint.setARGB(128, r, g, b);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(pt.x, pt.y, node_width, paint);
        if (map_view.isSatellite())
            paint.setColor(Color.WHITE);
        else
            paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(pt.x, pt.y, node_width, paint);
    }

    public void draw(Canvas canvas) {
        if (locked) return;
        // The flag is cleared before the null-canvas check, so a skipped draw still marks the
        // overlay as valid.
        invalid = false;
        if (canvas == null) return;

        // The grid appears only at zoom 16 and above. drawGrid additionally skips itself when the
        // view spans too many steps.
        if (map_view.getZoomLevel() >= 16) {
            // draw grid
            drawGrid(canvas);
        }

        double lat[] = new double[2];
        double lon[] = new double[2];
        window_coords(lat, lon);
        // The selected point always follows the view centre. For example, visible latitudes from
        // 46.50 to 46.52 make current_lat 46.51, and this is what the apply button returns.
        current_lat = (lat[0] + lat[1]) / 2;
        current_lon = (lon[0] + lon[1]) / 2;

        // A marker is drawn only when both of its coordinates are nonzero.
        if (home_lat != 0 && home_lon != 0)
            drawBitmap(canvas, home_lat, home_lon, homeBitmap, true);
        if (wp_lat != 0 && wp_lon != 0)
            drawBitmap(canvas, wp_lat, wp_lon, wpBitmap, false);
    }


}

}
