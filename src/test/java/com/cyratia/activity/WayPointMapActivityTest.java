/*
 * Drives the waypoint-picking map activity under Robolectric. The tests send it synthetic touch
 * events and button clicks, then read the map's centre, zoom, rotation and the activity's result.
 * setUp points the map's static tile server at a stub web server on an empty temporary folder. It
 * then launches the activity at latitude 60, longitude 10, zoom 14. tearDown stops the server and
 * clears the static field so later tests do not inherit it. The shadow geocoder lets the search
 * dialog resolve a place without a network.
 */
package com.cyratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyratia.share.maps.MyMapView;
import com.cyratia.stracks.R;
import com.cyratia.stubs.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Config line installs GeocoderBackend for every Geocoder used in these tests. NATIVE graphics
 * mode lets map.draw render onto the Bitmap-backed canvas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WayPointMapActivityTest.GeocoderBackend.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WayPointMapActivityTest {

	/** Stands in for the device's geocoding backend: knows one place, the Stilfser Joch. */
	@Implements(Geocoder.class)
	public static class GeocoderBackend {
		/**
		 * Replaces Geocoder.getFromLocationName by prefix match: only a name starting "Stilfser
		 * Joch," gets one address; any other name gets an empty list, and max is ignored.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> list = new ArrayList<>();
			if (name.startsWith("Stilfser Joch,")) {
				Address a = new Address(Locale.GERMANY);
				a.setLatitude(46.5286);
				a.setLongitude(10.4528);
				list.add(a);
			}
			return list;
		}
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	WebServer server;
	WayPointMapActivity activity;
	MyMapView map;
	Canvas canvas;
	/**
	 * Taken once per test instance; touch offsets every event from it, so all events share one
	 * down time and differ only by their t.
	 */
	long t0 = SystemClock.uptimeMillis();

	@Before public void setUp() throws Exception {
		// The static tileServer must be set before the activity is built, since the map reads it;
		// the real port comes back from getPort.
		server = new WebServer(0, tmp.newFolder("www"));
		MyMapView.tileServer = "http://127.0.0.1:" + server.getPort();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WayPointMapActivity.class)
			.putExtra(WayPointMapActivity.EXTRA_LANGUAGE, "English")
			.putExtra(WayPointMapActivity.EXTRA_NAME, "Brunnen")
			.putExtra(WayPointMapActivity.EXTRA_NEW, false)
			.putExtra(WayPointMapActivity.EXTRA_LATITUDE, 60.0)
			.putExtra(WayPointMapActivity.EXTRA_LONGITUDE, 10.0)
			.putExtra(WayPointMapActivity.EXTRA_ZOOM, 14)
			.putExtra(WayPointMapActivity.EXTRA_MAPS_PATH, tmp.newFolder("maps").getPath())
			.putExtra(WayPointMapActivity.EXTRA_STRACKS_USER, "")
			.putExtra(WayPointMapActivity.EXTRA_STRACKS_PASSWORD, "");
		activity = Robolectric.buildActivity(WayPointMapActivity.class, intent).setup().get();
		map = activity.map_view;
		// The canvas is sized from the map's width and height after setup, so settle can draw
		// whole frames off screen.
		canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
	}

	@After public void tearDown() {
		server.stop();
		MyMapView.tileServer = null;
	}

	/** Runs the UI thread and draws the map until any animation has finished. */
	void settle() {
		// A fixed 60 rounds, not a completion check: each round runs pending main-thread messages,
		// then draws one frame.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			map.draw(canvas);
		}
	}

	/**
	 * xy holds one x,y pair per pointer, so (100,100,200,100) gives two pointers with ids 0 and 1.
	 */
	void touch(int action, long t, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// After the pointer arrays come metaState 0, buttonState 0, precisions 1, then device,
		// edge flags, source and flags all 0.
		map.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls at most 800 times at 25 ms, about 20 s, and returns quietly on timeout, so the
		// caller's assertion reports the failure.
		for (int i = 0; i < 800 && !done.getAsBoolean(); i++) Thread.sleep(25);
	}

	double[] center() {
		double[] c = new double[2];
		map.getCenter(c);
		return c;
	}

	/**
	 * Depth-first search for the first TextView, Buttons included, whose text equals the given
	 * string exactly; null if none.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	@Test public void panFlingZoomRotateFitAndTileMenu() throws Exception {
		settle();
		// one-pixel step in degrees of longitude at zoom 14 with 256 px tiles
		double px = 360.0 / (256 << 14);
		double[] c = center();
		// Dragging 50 px to the left moves the view east, so the centre's longitude rises by 50
		// px, within one pixel.
		touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 500, 50, 100);
		touch(MotionEvent.ACTION_UP, 1000, 50, 100);
		assertEquals(c[1] + 50 * px, center()[1], px);

		c = center();
		// The same 50 px in 10 ms is a fast swipe; after release the map keeps moving, and it must
		// end more than 1000 px away.
		touch(MotionEvent.ACTION_DOWN, 2000, 200, 100);
		touch(MotionEvent.ACTION_MOVE, 2010, 150, 100);
		touch(MotionEvent.ACTION_UP, 2020, 150, 100);
		java.lang.reflect.Field moving = MyMapView.class.getDeclaredField("keep_moving");   // the fling's thread ends it
		moving.setAccessible(true);
		// Reads the private flag by reflection until it turns false; an IllegalAccessException
		// counts as not yet done.
		com.cyratia.Screen.await(() -> { try { return !moving.getBoolean(map); } catch (IllegalAccessException e) { return false; } });
		assertTrue(center()[1] - c[1] > 1000 * px);

		activity.findViewById(R.id.button_zoom_in).performClick();
		settle();
		assertEquals(15, map.getZoomLevel());
		activity.findViewById(R.id.button_zoom_out).performClick();
		settle();
		assertEquals(14, map.getZoomLevel());

		// second finger at 100 px east of the first, then 200 px south of it: turned 90 degrees, spread 2x
		touch(MotionEvent.ACTION_DOWN, 3000, 100, 100);
		// The pointer index 1 is shifted into the action's index bits, so this reports the second
		// finger going down.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3010, 100, 100, 200, 100);
		// The second finger goes from (200,100) to (100,300): its offset from the first changes
		// from (100,0) to (0,200). That is twice the length, turned 90 degrees, which gives
		// rotation -90 and one zoom level more.
		touch(MotionEvent.ACTION_MOVE, 3100, 100, 100, 100, 300);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3200, 100, 100, 100, 300);
		touch(MotionEvent.ACTION_UP, 3210, 100, 100);
		assertEquals(-90, map.getRotation(), 0.01);
		// The zoom change from the pinch lands later than the rotation, so it is polled for.
		waitFor(() -> map.getZoomLevel() == 15);
		assertEquals(15, map.getZoomLevel());

		// the initial point with 0.01 degrees around it fits into the window
		activity.findViewById(R.id.button_zoom_fit).performClick();
		settle();
		double[] lat = new double[2], lon = new double[2];
		// lat and lon get the window's lower and upper bounds, index 0 below and 1 above, as the
		// asserts read them.
		map.windowCoords(lat, lon);
		assertTrue(lat[0] + " " + lat[1], lat[0] < 59.99 && lat[1] > 60.01);
		assertTrue(lon[0] < 9.99 && lon[1] > 10.01);
		assertEquals(0, map.getRotation(), 0.01);

		activity.findViewById(R.id.button_menu).performClick();
		// The menu opens as a list popup; item 1 picks the terrain tile source.
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
		assertEquals("OSM Terrain", map.getTileSource());
	}

	@Test public void searchAndTapPickTheWayPoint() throws Exception {
		settle();
		// The title starts with the name from the intent extra.
		assertTrue(((TextView) activity.findViewById(R.id.title)).getText().toString().startsWith("Brunnen"));
		activity.findViewById(R.id.button_search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The query comes from the dialog; the centre matches the shadow geocoder's address, so
		// the query has the prefix it accepts.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Search").performClick();
		settle();
		double[] c = center();
		assertEquals(46.5286, c[0], 1e-4);
		assertEquals(10.4528, c[1], 1e-4);

		// a double tap moves the tapped point to the centre
		int x = map.getWidth() / 4, y = map.getHeight() / 4;
		// The expected location is read before the tap, while the pixel still maps to the searched
		// view.
		Location tapped = map.fromPixels(x, y);
		// Two 50 ms taps 100 ms apart on one pixel form a double tap.
		touch(MotionEvent.ACTION_DOWN, 0, x, y);
		touch(MotionEvent.ACTION_UP, 50, x, y);
		touch(MotionEvent.ACTION_DOWN, 150, x, y);
		touch(MotionEvent.ACTION_UP, 200, x, y);
		// Each poll settles the map and waits until the latitude leaves the search result.
		waitFor(() -> { settle(); return center()[0] != c[0]; });
		settle();

		// Select returns the point now at the centre, which the double tap made the tapped point,
		// and keeps the name from the intent.
		activity.findViewById(R.id.button_select).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(tapped.getLatitude(), result.getDoubleExtra("waypoint_latitude", 0), 1e-4);
		assertEquals(tapped.getLongitude(), result.getDoubleExtra("waypoint_longitude", 0), 1e-4);
		assertTrue(result.hasExtra("waypoint_altitude"));
		assertEquals("Brunnen", result.getStringExtra("waypoint_name"));
		assertTrue(result.getBooleanExtra("waypoint_selected", false));
	}
}
