/*
 * Renders a MyMapView subclass onto an off-screen 300 x 400 canvas while a local WebServer serves
 * tiles. It checks the status line the view hands to setText1 and the PNG files it stores under
 * the maps folder. Tiles arrive off the test thread, so the tests poll the folders with waitFor
 * before drawing again.
 */
package com.cyratia.share.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.stubs.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyMapViewTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	WebServer server;
	FragmentActivity activity;
	File maps;
	Canvas canvas = new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
	String text1 = "";

	@Before public void setUp() throws Exception {
		server = new WebServer(0, tmp.newFolder("www"));
		// tileServer is static: it is pointed at this server before any view is made and cleared
		// in tearDown so it does not carry into other tests.
		MyMapView.tileServer = "http://127.0.0.1:" + server.getPort();
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		maps = new File(tmp.getRoot(), "maps");
	}

	@After public void tearDown() {
		server.stop();
		MyMapView.tileServer = null;
	}

	/** A 300 x 400 map (3 x 5 tiles of 256 px) at zoom 14, as the app's subclass reports its status line. */
	MyMapView show() {
		MyMapView map = new MyMapView(activity, "OSM Road", maps) {
			public void setText1(String s, int color) { text1 = s; }
			public MyProgressDialog newProgressDialog() { return new MyProgressDialog(activity); }
		};
		map.layout(0, 0, 300, 400);
		map.setCenter(49.555, 6.823);
		map.setZoom(14);
		return map;
	}

	static int count(File dir) {
		// A folder that does not exist yet lists as null and counts as 0.
		String[] names = dir.list((d, n) -> n.endsWith(".png"));
		return names == null ? 0 : names.length;
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls at most 600 times, 50 ms apart (about 30 s). On a timeout it returns quietly, and
		// the assertions that follow then fail.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) Thread.sleep(50);
	}

	@Test public void showsTilesFromServerThenFromCache() throws Exception {
		MyMapView map = show();
		map.draw(canvas);
		// Nothing is cached on the first draw, so all 15 tiles are reported as loading.
		assertEquals("Loading  15 / 15", text1);
		File zoom14 = new File(maps, "OSM Road/14");
		waitFor(() -> count(zoom14) == 15);
		map.draw(canvas);
		assertEquals("OSM Road  14 ", text1);
		assertEquals(15, count(zoom14));

		// With the server stopped, a fresh view still shows the map's name and zoom, so its 15
		// tiles now come from the disk cache.
		server.stop();
		text1 = "";
		show().draw(canvas);
		assertEquals("OSM Road  14 ", text1);
	}

	@Test public void radarFramesShowAndAnimate() throws Exception {
		MyMapView map = show();
		map.setShowRadar(true);
		map.draw(canvas);
		File radar = new File(maps, "Radar/" + map.radar_sec + "/6");
		waitFor(() -> count(radar) == 15);
		map.draw(canvas);
		assertTrue(text1, text1.startsWith("Radar  "));

		map.startRadarAnimation();
		// Idles the main looper on every poll so the animation's posted steps run; the wait ends
		// once radar_step rises above -13.
		waitFor(() -> { shadowOf(Looper.getMainLooper()).idle(); return map.radar_step > -13; });
		assertEquals(13, new File(maps, "Radar").list().length);
		for (String frame : new File(maps, "Radar").list())
			assertEquals(frame, 15, count(new File(maps, "Radar/" + frame + "/6")));
		assertTrue(map.radarAnimationRunning());
		// 14 s of looper time let the animation run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertFalse(map.radarAnimationRunning());
	}
}
