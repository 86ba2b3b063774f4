/*
 * Renders a scrollable, rotatable tile map as an Android view. drawTiles picks the grid of tiles
 * around centerLat/centerLon, takes each from a memory ring, a per-source disk folder or a
 * background download, and paints them into an offscreen bitmap. onDraw then draws that bitmap
 * with the drag offset, pinch factor, rotation and step animation applied. Touch handling, the
 * fling thread, animateTo and onDraw all work through shared fields (drag offsets, anim_* values,
 * center, zoomLevel), and a finished drag or animation is committed back into the center and zoom.
 * Radar tiles follow the same load path from time-stamped folders and can be downloaded and played
 * back frame by frame; onSizeChanged must run before drawing because it sets the tile size and
 * creates the buffer and caches.
 */
package com.cyratia.share.maps;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.network.HttpClient;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("deprecation")
public class MyMapView extends View {
	/* public variables and methods */
	public static String[] tileSourceNames = {
		"OSM Road", "OSM Terrain", "OSM Light", "OSM Watercolor",
		"HERE Road", "HERE Terrain", "HERE Satellite",
		"GMap Road", "GMap Terrain", "GMap Satellite",
		"XYZ Error"
	};
	/**
	 * Highest zoom for each source; setTileSource copies it to maxZoomLevel, which setZoomLevel
	 * and getZoomToFit use as the upper clamp.
	 */
	public static int tileSourceMaxZoom[] = {
		19, 17, 19, 19,
		20, 20, 18,
		20, 20, 20,
		20
	};
	/**
	 * Format patterns taking, in order, a subdomain character, the zoom level and the tile x and
	 * y; loadTile and downloadTiles pass these four arguments in that order.
	 */
	public static String[] tileSourceUrls = {
		"https://%c.tile.openstreetmap.org/%d/%d/%d.png",
		"https://%c.tile.opentopomap.org:443/%d/%d/%d.png",
		"https://%c.basemaps.cartocdn.com/light_all/%d/%d/%d.png",
		"https://stamen-tiles-%c.a.ssl.fastly.net/watercolor/%d/%d/%d.png",
		"https://%c.base.maps.ls.hereapi.com/maptile/2.1/maptile/newest/normal.day/%d/%d/%d/256/png?apiKey=YOUR_HERE_API_KEY",
		"https://%c.aerial.maps.ls.hereapi.com/maptile/2.1/maptile/newest/terrain.day/%d/%d/%d/256/png?apiKey=YOUR_HERE_API_KEY",
		"https://%c.aerial.maps.ls.hereapi.com/maptile/2.1/maptile/newest/hybrid.day/%d/%d/%d/256/png?apiKey=YOUR_HERE_API_KEY",
		"https://mt%c.google.com/vt?lyrs=m&hl=de&z=%d&x=%d&y=%d",
		"https://mt%c.google.com/vt?lyrs=p&hl=de&z=%d&x=%d&y=%d",
		"https://mt%c.google.com/vt?lyrs=y&hl=de&z=%d&x=%d&y=%d",
		"https://%c.base.maps.ls.hereapi.com/maptile/2.1/maptile/newest/normal.day/%d/%d/%d/256/png",
	};
	/**
	 * Tile server for runs on this machine: null keeps the hosts above. Otherwise a tile or radar URL
	 * goes to this base with its host and path kept below /tiles/ or /radar/, e.g.
	 * http://127.0.0.1:8080/tiles/a.tile.openstreetmap.org/14/8612/5621.png.
	 */
	public static String tileServer = null;

	/**
	 * Applied once when a URL is built: setTileSource calls it for the map URL and the
	 * radarBaseURL field initializer calls it at construction, so setting tileServer later only
	 * affects map tiles after the next setTileSource.
	 */
	static String serverUrl(String url, String prefix) {
		if (tileServer == null) return url;
		return tileServer + prefix + url.substring(url.indexOf("://") + 3);
	}

	/**
	 * All setup is done in init; a null tile source falls back to the first entry of
	 * tileSourceNames and a null folder to the app's files directory.
	 */
	public MyMapView(Context context, String tileSource, File mapFolder) {
		super(context);
		init(context, tileSource, mapFolder);
	}

	/**
	 * On a background thread, fetches a file into user_agent.txt inside maps_folder with a 5 s
	 * timeout, sending userAgent if set; on failure the client's error text goes to showToast.
	 */
	void checkUserAgent() {
		new MyThread() {
			public void run() {
				File f = new File(maps_folder, "user_agent.txt");
				HttpClient client = new HttpClient("http://www.maps-host.example/user_agent.cgi", 5000);
				if (userAgent != null) client.setUserAgent(userAgent);
				if (! client.getFile(f)) showToast(client.getError());
			}
		} .start();
	}

	/**
	 * Records the grid size on every call, but rebuilds the tile caches and the offscreen bitmap
	 * only when the buffer's pixel size changes. Example: tileSize 768 on a 5 x 7 grid gives a
	 * 3840 x 4760 RGB_565 buffer holding 35 cells.
	 */
	void allocateBuffer(int cols, int rows) {
		this.tile_cols = cols;
		this.tile_rows = rows;
		int w = bufferTileSize * cols;
		int h = bufferTileSize * rows;
		if (w == bufWidth && h == bufHeight) return;
		bufWidth = w;
		bufHeight = h;
		num_tiles = cols * rows;
		mapTileStack = new TileStack(num_tiles);
		radarTileStack = new TileStack(num_tiles);
		// With radar shown each cell needs a map tile and a radar tile, so num_tiles counts both;
		// loadTile compares cache fill against half of it.
		if (showRadar) num_tiles *= 2;
		// The old bitmap is recycled before replacement, and bufferCanvas is recreated because a
		// Canvas draws into the bitmap it was built with.
		if (bufferBitmap != null) bufferBitmap.recycle();
		bufferBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		bufferCanvas = new Canvas(bufferBitmap);
		if (mapOverlay != null) mapOverlay.invalidate();
		invalidate();
	}

	/**
	 * Returns to the idle state: anim_step_num 0 makes onDraw skip the animated pass and run
	 * animFinish. Drag offsets are cleared without being applied to the center, unlike
	 * finishMoving.
	 */
	public void anim_reset() {
		anim_step_num = 0;
		anim_step = 0;
		drag_off_x = 0f;
		drag_off_y = 0f;
		anim_zoom_f = 1f;
		anim_zoom_delta = 0f;
		anim_rotate_delta = 0f;
		anim_zoom_target = zoomLevel;
	}
	
	/**
	 * viewWidth and viewHeight mirror the measured size; the map's own sizing happens in
	 * onSizeChanged.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();
		setMeasuredDimension(viewWidth, viewHeight);
	}
	
	/**
	 * Derives tile and buffer size from the new width; a zero width or height is ignored so the
	 * previous buffer stays in place.
	 */
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		if (newWidth == 0 || newHeight == 0) return;
		this.mapWidth = newWidth;
		this.mapHeight = newHeight;
		// Rounds width / 128 to the nearest whole, subtracts 2 and keeps at least 2 units of 128
		// px. Example: width 1080 gives 8.44 + .5 -> 8, minus 2 = 6, so tiles of 768 px; width 320
		// gives 3 - 2 = 1, raised to 2, so 256 px.
		int tile_size = (int) (newWidth / 128f + .5f) -2;
		if (tile_size < 2) tile_size = 2;
		this.tileSize = tile_size * 128;
		this.bufferTileSize = this.tileSize;
		projection.setTileSize(this.tileSize);
		// Views narrower than 350 px get a 3 x 5 grid, others 5 x 7.
		if (mapWidth < 350)
			allocateBuffer(3, 5);
		else
			allocateBuffer(5, 7);
		paint.setTextSize(mapHeight / 30);
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
	}

	/**
	 * Commits the current drag or fling offset to centerLat/centerLon and stops motion; the shift
	 * is negated because moving the content right by dx moves the center left by dx. Clearing
	 * keep_moving also ends the loop of a running fling thread, which then calls this again with
	 * zero offsets.
	 */
	void finishMoving() {
		shiftCenter(-drag_off_x, -drag_off_y);
		drag_off_x = 0;
		drag_off_y = 0;
		move_speed_x = 0;
		move_speed_y = 0;
		keep_moving = false;
	}

	/**
	 * The touch point is first mapped through rotationMatrix, which holds +rotation about the view
	 * center while onDraw rotates the canvas by -rotation, so the handler and drag logic get
	 * coordinates in unrotated map space. If touchEventHandler returns true the event is consumed
	 * there.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		float[] pnt = new float[2];
		pnt[0] = event.getX();
		pnt[1] = event.getY();
		rotationMatrix.mapPoints(pnt);
		event.setLocation(pnt[0], pnt[1]);
		if (touchEventHandler(event)) return true;
		float x = event.getX();
		float y = event.getY();
		switch(event.getAction()) {
		// A new touch first commits and stops any fling, so a tap halts a moving map where it is.
		case MotionEvent.ACTION_DOWN:
			finishMoving();
			down_t = event.getEventTime();
			move_t = down_t;
			down_x = x;
			down_y = y;
			move_x = x;
			move_y = y;
			break;
		// Velocity, in pixels per millisecond, is resampled only when time advanced and the finger
		// moved more than 1 px since the last sample, so jitter between events does not reset it
		// to zero. The drag offset is measured from the down point, not summed from deltas.
		case MotionEvent.ACTION_MOVE:
			long t = event.getEventTime();
			float dx = x - move_x;
			float dy = y - move_y;
			float dt = t - move_t;
			if (dt > 0 && Math.hypot(dx, dy) > 1) {
				move_speed_x = dx / dt;
				move_speed_y = dy / dt;
				move_t = t;
				move_x = x;
				move_y = y;
			}
			// Both offsets are zero only before the first move of a gesture, so dragStartHandler
			// runs once per drag.
			if (drag_off_x == 0 && drag_off_y == 0) dragStartHandler();
			drag_off_x = x - down_x;
			drag_off_y = y - down_y;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			float speed = (float) Math.hypot(move_speed_x, move_speed_y);
			float dragLen = (float) Math.hypot(drag_off_x, drag_off_y);
			// Caps the release speed at 7.5 px/ms while keeping its direction; e.g. speed 10 is
			// scaled by 0.75.
			if (speed > 7.5f) {
				move_speed_x *= 7.5f / speed;
				move_speed_y *= 7.5f / speed;
			}
			// A slow release (under 0.5 px/ms) or a drag shorter than 10 px is committed at once
			// without a fling; dragEndHandler fires only if the map was actually dragged.
			if (speed < .5f || dragLen < 10) {
				if (drag_off_x != 0 || drag_off_y != 0) dragEndHandler();
				shiftCenter(-drag_off_x, -drag_off_y);
				drag_off_x = 0;
				drag_off_y = 0;
				invalidate();
				break;
			}
			keep_moving = true;
			// Each fling step adds 7 times the release speed in px/ms to the offset.
			move_speed_x *= 7f;
			move_speed_y *= 7f;
			// Each step adds the speed to the offset and shrinks it by 2 %, until it drops to 1 px
			// per step, 250 steps pass, or a new touch clears keep_moving. Example: a capped start
			// of 7.5 x 7 = 52.5 px falls below 1 after about ln(52.5) / -ln(0.98) = 196 steps,
			// before the cap. Redraws are posted because this runs off the UI thread.
			new MyThread() {
				public void run() {
					int i = 0;
					while (keep_moving && Math.hypot(move_speed_x, move_speed_y) > 1) {
						drag_off_x += move_speed_x;
						drag_off_y += move_speed_y;
						move_speed_x *= .98f;
						move_speed_y *= .98f;
						postInvalidate();
						sleep(5);
						if (++i >= 250) break;
					}
					finishMoving();
					postInvalidate();
				} 
			} .start();
			break;
		}
		return true;
	}
	
	/**
	 * Draws the offscreen buffer shifted by buffer_dx/buffer_dy as computed in drawTiles. If
	 * drawing throws, the tile size shrinks by 128 px (e.g. 768 to 640), the buffer is reallocated
	 * with the same grid, and the buffer origin is reset so the next drawTiles refills it at the
	 * smaller size.
	 */
	void drawBuffer(Canvas canvas, float x, float y) {
		boolean done = false;
		try {
			canvas.drawBitmap(bufferBitmap, x + buffer_dx, y + buffer_dy, null);
			done = true;
		}
		catch(Exception e) {
		}
		if (done) return;
		int cols = tile_cols;
		int rows = tile_rows;
		tileSize -= 128;
		bufferTileSize = tileSize;
		showToast(format("Resize Map: %d x %d x %d", cols, rows, tileSize));
		projection.setTileSize(tileSize);
		allocateBuffer(cols, rows);
		buffer_tile_x = 0;
		buffer_tile_y = 0;
	}
	
	/**
	 * Builds both status texts. The second is an attribution picked by tile-source prefix,
	 * replaced by the radar site while radar is on; the first takes the first matching case in
	 * this order: pinch zoom, step animation, radar frame time, loading count, plain zoom level.
	 */
	void update_status_line() {
		String text = "";
		String text2 = "";
		int color = Color.rgb(48, 48, 48);
		int color2 = Color.rgb(48, 48, 48);
		double zoom = zoomLevel;
		if (showRadar) {
			text2 = " http://rainviewer.com ";
			color2 = Color.rgb(196, 0, 0);
		}
		else if (tileSource.startsWith("OSM"))
			text2 = "© OSM Contributors";		
		else if (tileSource.startsWith("GMap"))
			text2 = "© Google";
		else if (tileSource.startsWith("HERE"))
			text2 = "LOGO:HERE";
		// The pinch factor adds log2(zoom_f) levels; e.g. zoom 12 with zoom_f 1.5 shows 12.58.
		if (zoom_f != 1) {
			zoom += Math.log(zoom_f) / Math.log(2);
			text = tileSource + format("  %.2f", zoom);
		}
		else
		if (anim_zoom_f != 1) {
			zoom += Math.log(anim_zoom_f) / Math.log(2);
			zoom -= .01;
			text = tileSource + format("  %.1f", zoom);
		}
		else
		if (showRadar) {
			text = "Radar  "+ radar_time;
			// Red marks a radar frame other than the current one (radar_step not 0).
			if (radar_step != 0) color = Color.rgb(196, 0, 0);
		}
		else
		if (missing_tiles > 0) {
			// Both counts come from the last buffer fill; e.g. 12 placeholders on a 5 x 7 grid
			// without radar show "Loading 12 / 35".
			text = "Loading  " + missing_tiles +" / "+ num_tiles;
		}
		else
			text = tileSource + format("  %d ", (int) (zoom + .5));
		setText1(text, color);
		setText2(text2, color2);
	}
	
	/**
	 * Each frame refreshes the status line, lets drawTiles refill the buffer if needed, then draws
	 * the buffer rotated by -rotation about the view center and scaled by zoom_f. The buffer is
	 * centered in the view plus the drag offset: width 1080, buffer width 3840 and zoom_f 1 give
	 * px = (1080 - 3840) / 2 = -1380.
	 */
	protected void onDraw(Canvas canvas) {
		update_status_line();
		drawTiles();
		int ww = mapWidth;
		int wh = mapHeight;
		float px = (ww - bufWidth * zoom_f) / 2 +drag_off_x;
		float py = (wh - bufHeight * zoom_f) / 2 +drag_off_y;
		canvas.save();
		canvas.rotate(-rotation, ww /2, wh /2);
		canvas.scale(zoom_f, zoom_f, px, py);
		canvas.drawColor(Color.rgb(180, 180, 180));
		drawBuffer(canvas, px, py);
		canvas.restore();
		drawCrossHairs(canvas);
		// While tiles are missing and the map is still, a redraw every 250 ms picks up tiles
		// finished by download threads, which post no redraw of their own.
		if (missing_tiles > 0 && drag_off_x == 0 && drag_off_y == 0)
			postInvalidateDelayed(250);
		// With no animation running, a pending animFinish runs once and is cleared.
		if (anim_step_num == 0) {
			if (animFinish != null) {
				animFinish.run();
				animFinish = null;
			}
			return;
		}
		// The animated pass draws over the first one. The buffer moves by anim_step pixel deltas
		// times the scale the animation ends at: 2 for zoom in (1 + n * 1/n), 0.5 for zoom out (1
		// - n * 0.5/n) and 1 otherwise, because animateTo measured the deltas in pixels at the old
		// level.
		float dx1, dy1;
		px = (ww - bufWidth * anim_zoom_f) / 2;
		py = (wh - bufHeight * anim_zoom_f) / 2;
		if (anim_zoom_delta < 0) {
			dx1 = px - .5f * anim_step * anim_xpix_delta;
			dy1 = py - .5f * anim_step * anim_ypix_delta;
		}
		else
		if (anim_zoom_delta > 0) {
			dx1 = px - 2 * anim_step * anim_xpix_delta;
			dy1 = py - 2 * anim_step * anim_ypix_delta;
		}
		else {
			dx1 = px - 1f * anim_step * anim_xpix_delta;
			dy1 = py - 1f * anim_step * anim_ypix_delta;
		}
		canvas.save();
		canvas.rotate(-rotation, ww /2, wh /2);
		canvas.scale(anim_zoom_f, anim_zoom_f, dx1, dy1);
		canvas.drawColor(Color.rgb(180, 180, 180));
		drawBuffer(canvas, dx1, dy1);
		canvas.restore();
		drawCrossHairs(canvas);
		// Factor and rotation advance after drawing; rotation changes only from step 1 on, so over
		// steps 1..n it turns by exactly n * anim_rotate_delta, the full wrapped difference.
		anim_zoom_f += anim_zoom_delta;
		if (anim_step > 0) rotation += anim_rotate_delta;
		// The frame whose step equals anim_step_num commits: the target zoom is set, the touch
		// matrix gets the new rotation, the center moves by n times the per-step lat/lon delta,
		// and the state returns to idle before animFinish runs.
		if (anim_step++ == anim_step_num) {
			setZoomLevel(anim_zoom_target);
			rotationMatrix.setRotate(rotation, ww /2, wh /2);
			centerLat += anim_step_num * anim_lat_delta;
			centerLon += anim_step_num * anim_lon_delta;
			anim_reset();
			if (animFinish != null) {
				animFinish.run();
				animFinish = null;
			}
		}
		// Keeps requesting frames until the animation commits.
		invalidate();
	}
	
	/**
	 * Draws a ring of radius mapWidth / 60 at the view center with lines out to the edges (width
	 * 1080 gives radius 18 and stroke 1.69 px), light yellow for the satellite source and grey
	 * otherwise. onDraw calls it after canvas.restore, so it ignores rotation and zoom.
	 */
	void drawCrossHairs(Canvas canvas) {
		paint.setStyle(Paint.Style.STROKE);
		if (isSatellite())
			paint.setColor(0xffffff80);
		else
			paint.setColor(0xff777777);
		int cx = mapWidth / 2;
		int cy = mapHeight / 2;
		int r = mapWidth / 60;
		canvas.save();
		canvas.translate(cx, cy);
		paint.setStrokeWidth(mapWidth / 640f);
		canvas.drawCircle(0, 0, r, paint);
		canvas.drawLine(-mapWidth, 0, -r, 0, paint);
		canvas.drawLine(r, 0, mapWidth, 0, paint);
		canvas.drawLine(0, -mapHeight, 0, -r, paint);
		canvas.drawLine(0, r, 0, mapHeight, paint);
		// The label position includes the current drag, so it names the point under the crosshair
		// while dragging; a null from centerLabel draws no text.
		double px = projection.longitudeToPixelX(centerLon);
		double py = projection.latitudeToPixelY(centerLat);
		double lat = projection.pixelYToLatitude(py -drag_off_y);
		double lon = projection.pixelXToLongitude(px -drag_off_x);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		if (isSatellite())
			paint.setColor(Color.rgb(255, 255, 128));
		else
			paint.setColor(0xff000000);
		String s = centerLabel(lat, lon);
		if (s != null) canvas.drawText(s, r +2, -r -2, paint);
		canvas.restore();
	}
	
	/**
	 * Returns a tile bitmap from the memory cache or the disk file, or returns null and, when
	 * allowed, starts a background download so a later redraw finds the file. Null is also
	 * returned for coordinates outside 0 to projection.tileSize() - 1. Files live at
	 * folderPath/zoom/x.y.png.
	 */
	Bitmap loadTile(final String server_url, final String folderPath, final int zoom,
				final long x, final long y, TileStack bitmapStack, final boolean radar) {
		// fail, if coords are out of range
		if (x < 0 || x >= projection.tileSize()) return null;
		if (y < 0 || y >= projection.tileSize()) return null;
		// construct file names
		String name = format("%d.%d.png", x, y);
		File folder = new File(folderPath + "/" + zoom);
		final File tile_file = new File(folder, name);
		folder.mkdirs();
		// try to retrieve bitmap from bitmap stack
		Bitmap bitmap = null;
		// The key packs y above bit 30 and adds x; radar keys are negated so map and radar entries
		// of one cell differ. Keys carry no zoom or source; setZoomLevel and setTileSource clear
		// the caches when those change.
		long key = (y << 30) + x;
		if (radar) key = -key;
		// The memory cache is searched only once it holds at least half of num_tiles entries.
		if (bitmapStack != null && bitmapStack.size() >= num_tiles / 2) {
			bitmap = bitmapStack.find(key);
			if (bitmap != null) return bitmap;
		}
		// load bitmap from file
		long now = System.currentTimeMillis();
		// The header is decoded first; only a 256 x 256 image is fully decoded, as RGB_565.
		if (tile_file.exists()) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeFile(tile_file.getPath(), opt);
			if (opt.outWidth == 256 && opt.outHeight == 256) {
				opt.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(tile_file.getPath(), opt);
			}
			// An undecodable file is logged, counted in corrupted_tiles and deleted unless it was
			// modified within the last 100 ms; the next call then downloads it again.
			if (bitmap == null) {
				writeLog("Decode Failed\n"+ tile_file.getPath());
				long modified = tile_file.lastModified();
				if (modified < now - 100) {
					tile_file.delete();
					corrupted_tiles++;
				}
			}
		}
		if (bitmap != null) {
			if (bitmapStack != null)
				bitmapStack.push(key, bitmap);
			return bitmap;
		}
		// check whether a download may be started
		if (! useDataConnection) return null;
		int au = thread_active_count.get();
		if (au > MAX_ACTIVE_THREAD_NUM) return null;
		if (http_errors > MAX_HTTP_ERRORS) return null;
		// launch thread for tile download
		new MyThread() {
			public void run() {
				// thread_max_count keeps the peak number of concurrent downloads for
				// getStatistics.
				int au = thread_active_count.incrementAndGet();
				if (au > thread_max_count) thread_max_count = au;
				if (developerMode) update_status_line();
				// The download goes to a temporary name ending in .thr, unique per thread, and is
				// renamed into place only on success, so the file check above does not pick up a
				// partial tile; cleanMapFolder removes leftovers.
				File tmp_file = new File(tile_file.getPath() +"."+ getId() + ".thr");
				String url;
				// Radar URLs take zoom, x and y directly; map URLs get a subdomain character
				// first.
				if (radar)
					url = format(server_url, zoom, x, y);
				else {
					// The subdomain rotates with x + y: letters a to c by default, digits 0 to 3
					// for names starting with GMap, 1 to 4 for HERE and XYZ. Example: x 8612, y
					// 5621 gives 14233 % 3 = 1, so 'b'.
					char subdomain = (char) ((x + y) % 3 + 'a');
					if (tileSource.startsWith("GMap"))
						subdomain = (char) ((x + y) % 4 + '0');
					if (tileSource.startsWith("HERE"))
						subdomain = (char) ((x + y) % 4 + '1');
					if (tileSource.startsWith("XYZ"))
						subdomain = (char) ((x + y) % 4 + '1');
					url = format(server_url, subdomain, zoom, x, y);
				}
				HttpClient client = new HttpClient(url, 5000);
				if (userAgent != null) client.setUserAgent(userAgent);
				if (client.getFile(tmp_file))
					tmp_file.renameTo(tile_file);
				else {
					// A failure counts toward http_errors and the thread sleeps 5 s before
					// releasing its active slot, so a failing server keeps slots taken and slows
					// new attempts.
					http_errors += 1;
					tmp_file.delete();
					writeLog(url +"\n"+ client.getError());
					sleep(5000);
				}
				thread_active_count.decrementAndGet();
				if (developerMode) update_status_line();
			}
		} .start();
		return null;
	}
	
	/**
	 * Loads a tile of the current source from tilePath through the map cache.
	 */
	Bitmap loadMapTile(int zoom, long x, long y) {
		return loadTile(tileURL, tilePath, zoom, x, y, mapTileStack, false);
	}
	
	/**
	 * Radar frames are addressed by radar_sec: the URL puts it and radarTileSize before zoom/x/y
	 * and the color and smoothing/snow options after, and tiles are stored under
	 * Radar/<radar_sec>. The memory cache is used only for the current frame (radar_step 0), so
	 * animation frames are not cached.
	 */
	Bitmap loadRadarTile(int zoom, long x, long y) {
		String tile_url = radarBaseURL + radar_sec +"/"+ radarTileSize
				+"/%d/%d/%d/"+ radarColor +"/"+ radarSmooth +"_"+ radarSnow +".png";
		String path = maps_folder.getPath() +"/Radar/"+ radar_sec;
		TileStack stack = radar_step == 0 ? radarTileStack : null;
		return loadTile(tile_url, path, zoom, x, y, stack, true);
	}

	/**
	 * Draws grid cell (x, y), counted from the grid's top-left tile (tile_x, tile_y), into the
	 * buffer at x * bufferTileSize, y * bufferTileSize. Cells outside the grid are skipped because
	 * the square rings of drawTiles overshoot the shorter side, e.g. a 5 x 7 grid reaches columns
	 * -1 and 5.
	 */
	void draw_buffer_tile(Canvas canvas, long tile_x, long tile_y, int x, int y) {
		if (x < 0 || x >= tile_cols) return;
		if (y < 0 || y >= tile_rows) return;
		long tx = tile_x + x;
		long ty = tile_y + y;
		if (tx < 0 || tx >= projection.tileSize()) return;
		if (ty < 0 || ty >= projection.tileSize()) return;
		int px = x * bufferTileSize;
		int py = y * bufferTileSize;
		Bitmap bitmap = loadMapTile(zoomLevel, tx, ty);
		// With a mapTileStack the bitmap stays owned by the cache, which recycles it on eviction;
		// without one it is recycled right after drawing.
		if (bitmap != null) {
			Rect dest = new Rect(px, py, px + bufferTileSize, py + bufferTileSize);
			canvas.drawBitmap(bitmap, null, dest, null);
			if (mapTileStack == null) bitmap.recycle();
		}
		else {
			++missing_tiles;
			paint.setColor(0xffdddddd);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(px, py, px + tileSize +1, py + tileSize +1, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xffdddddd);
			double lon = projection.tileXToLongitude(tx);
			double lat = projection.tileYToLatitude(ty);
			String txt = format("%d/%d/%d", zoomLevel, tx, ty);
			int lh = tileSize / 10;
			int tx2 = px + tileSize / 2;
			int ty2 = py + tileSize / 2 - lh / 2;
			canvas.drawText(tileSource, tx2, ty2 - lh, paint);
			canvas.drawText(txt, tx2, ty2, paint);
			txt = format("%.6f", lat);
			canvas.drawText(txt, tx2, ty2 + lh, paint);
			txt = format("%.6f", lon);
			canvas.drawText(txt, tx2, ty2 + 2 * lh, paint);
			if (developerMode && http_errors > 0) {
				txt = format("[ %d ]", http_errors);
				canvas.drawText(txt, tx2, ty2 + 3 * lh, paint);
			}
		}
		// The radar tile is drawn over the map tile in the same rectangle; during playback
		// (radar_step negative) it is recycled after drawing because it was not cached. A missing
		// radar tile also counts in missing_tiles and shows its x/y in red.
		if (showRadar) {
			bitmap = loadRadarTile(zoomLevel, tx, ty);
			if (bitmap != null) {
				Rect dest = new Rect(px, py, px + bufferTileSize, py + bufferTileSize);
				canvas.drawBitmap(bitmap, null, dest, null);
				if (radarTileStack == null || radar_step < 0)
					bitmap.recycle();
			}
			else {
				++missing_tiles;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.RED);
				String txt = format("%d/%d", tx, ty);
				canvas.drawText(txt, px + tileSize / 2, py + tileSize / 2, paint);
			}
		}
	}
	
	/**
	 * Refills the offscreen buffer around the center when needed, and on every call sets
	 * buffer_dx/buffer_dy, which drawBuffer uses each frame. tile_x/tile_y is the grid's top-left
	 * tile: the center tile minus half the grid.
	 */
	public void drawTiles() {
		double px = projection.longitudeToPixelX(centerLon);
		double py = projection.latitudeToPixelY(centerLat);
		long tile_x = projection.longitudeToTileX(centerLon) - tile_cols / 2;
		long tile_y = projection.latitudeToTileY(centerLat) - tile_rows / 2;
		// An even column or row count has no middle cell, so the origin moves one tile on when the
		// center lies in the far half of its tile.
		if ((tile_cols % 2) == 0 && (px % tileSize) > tileSize / 2) ++tile_x;
		if ((tile_rows % 2) == 0 && (py % tileSize) > tileSize / 2) ++tile_y;
		// Offset of the buffer's first tile from where a buffer centered on the center pixel would
		// start. Example: tileSize 256, 5 columns (bufWidth 1280), center px 1000 in tile 3:
		// tile_x = 1 and ax = 256 - (1000 - 640) = -104.
		int ax = (int) (tile_x * tileSize - (px - bufWidth / 2));
		int ay = (int) (tile_y * tileSize - (py - bufHeight / 2));
		buffer_dx = ax;
		buffer_dy = ay;
		// The buffer is kept when nothing was missing, the center pixel x and grid origin are
		// unchanged and the overlay is valid. While dragging, flinging or animating it is not
		// refilled, and onDraw moves the old one.
		boolean update_buffer = true;
		if (missing_tiles == 0 && px == buffer_center_x
		 && tile_x == buffer_tile_x && tile_y == buffer_tile_y
		 && ! (mapOverlay != null && mapOverlay.isInvalid())) update_buffer = false;
		if (drag_off_x != 0 || drag_off_y != 0 || keep_moving) update_buffer = false;
		if (! update_buffer || anim_step > 0) {
			update_status_line();
			return;
		}
		// Tiles are drawn center first and then in square rings outward, so center tiles are
		// loaded or queued before the edges; ring k has side length k and each of its four sides
		// covers k - 1 cells.
		bufferCanvas.drawColor(0xffa5a5a5);
		paint.setStrokeWidth(mapWidth / 640f);
		paint.setTextAlign(Paint.Align.CENTER);
		buffer_tile_x = tile_x;
		buffer_tile_y = tile_y;
		buffer_center_x = px;
		buffer_center_y = py;
		missing_tiles = 0;
		int x = tile_cols / 2;
		int y = tile_rows / 2;
		draw_buffer_tile(bufferCanvas, tile_x, tile_y, x, y);
		for (int k=3; k <= tile_cols || k <= tile_rows; k+=2) {
			int n = k-1, j = 0;
			--x; --y;
			for (j=0; j<n; j++) {
				draw_buffer_tile(bufferCanvas, tile_x, tile_y, x +j, y);
				draw_buffer_tile(bufferCanvas, tile_x, tile_y, x +n, y +j);
				draw_buffer_tile(bufferCanvas, tile_x, tile_y, x +n -j, y +n);
				draw_buffer_tile(bufferCanvas, tile_x, tile_y, x, y +n -j);
			}
		}
		// Shifting by -buffer_dx/-buffer_dy maps coordinates from toPixels, which are relative to
		// a buffer centered on the center pixel, onto actual buffer pixels.
		if (mapOverlay != null) {
			bufferCanvas.save();
			bufferCanvas.translate(-buffer_dx, -buffer_dy);
			mapOverlay.draw(bufferCanvas);
			bufferCanvas.restore();
		}
		update_status_line();
	}

	/**
	 * Downloads every radar tile of the current grid for all animation frames, blocking the
	 * calling thread; startRadarAnimation calls it on a worker, and progress changes are posted to
	 * the UI handler. Returns false once the dialog is no longer showing, which is taken as a
	 * cancel.
	 */
	boolean downloadRadarTiles(final int zoom, final MyProgressDialog progress) {

		String path = maps_folder.getPath() +"/Radar";
		long tile_x = projection.longitudeToTileX(centerLon) - tile_cols / 2;
		long tile_y = projection.latitudeToTileY(centerLat) - tile_rows / 2;
		// Frame times are Unix seconds: now minus 60 s, rounded down to a 600 s step, with earlier
		// frames every 600 s. Example: now 1000000 gives 999940 -> 999600; with 13 frames the
		// first is 999600 - 12 * 600 = 992400.
		long time = (System.currentTimeMillis() / 1000 - 60) / 600 * 600;
		Date date1 = new Date(1000 * time);
		long time0 = time - ((long) radarAnimationFrames -1) * 600;
		Date date0 = new Date(1000 * time0);
		final String time_str0 = new SimpleDateFormat("HH:mm").format(date0);
		final String time_str1 = new SimpleDateFormat("HH:mm").format(date1);
		handler.post(new Runnable() {
			public void run() {
				progress.setMessage("Radar  "+ time_str0 +" -- "+ time_str1);
			}
		});
		progress.setMessage("Radar  "+ time_str0 +" -- "+ time_str1);
		for (int i = 0; i < radarAnimationFrames; i++) {
			long time2 = time0 + i*600;
			for (int x=0; x<tile_cols; x++) {
				for (int y=0; y<tile_rows; y++) {
					long tx = tile_x + x;
					long ty = tile_y + y;
					if (tx < 0 || tx >= projection.tileSize()) continue;
					if (ty < 0 || ty >= projection.tileSize()) continue;
					String cachedName = format("/%d/%d.%d.png", zoom, tx, ty);
					String cachedPath = path +"/"+ time2 +cachedName;
					File f = new File(cachedPath);
					boolean abort = false;
					handler.post(new Runnable() {
						public void run() {
							progress.incrementProgressBy(1);
						}
					});
					if (! progress.isShowing()) {
						showToast("Download canceled.");
						abort = true;
					}
					if (abort) return false;
					// Tiles already on disk only advance the progress count.
					if (f.exists()) continue;
					f.getParentFile().mkdirs();
					String url = format(radarBaseURL + time2 +
						 "/"+ radarTileSize +"/%d/%d/%d/"+
						 radarColor +"/"+ radarSmooth +"_"+ radarSnow +".png",
						 zoom, tx, ty);
					HttpClient client = new HttpClient(url, 1000);
					if (userAgent != null) client.setUserAgent(userAgent);
					// A failed download deletes the partial file, logs the error and moves on to
					// the next tile.
					if (! client.getFile(f)) {
						f.delete();
						writeLog("HTTP Error: "+ client.getError());
					}
				}
			}
		}
		return true;
	}

	/**
	 * Walks the same frames and grid cells as downloadRadarTiles and counts tile files absent from
	 * disk; zero lets startRadarAnimation skip the dialog.
	 */
	int missingRadarTiles(int zoom) {
		int missing = 0;
		String path = maps_folder.getPath() +"/Radar";
		long tile_x = projection.longitudeToTileX(centerLon) - tile_cols / 2;
		long tile_y = projection.latitudeToTileY(centerLat) - tile_rows / 2;
		long time = (System.currentTimeMillis() / 1000 - 60) / 600 * 600;
		long time0 = time - ((long) radarAnimationFrames -1) * 600;
		for (int i = 0; i < radarAnimationFrames; i++) {
			long time2 = time0 + i*600;
			for (int x=0; x<tile_cols; x++) {
				for (int y=0; y<tile_rows; y++) {
					long tx = tile_x + x;
					long ty = tile_y + y;
					if (tx < 0 || tx >= projection.tileSize()) continue;
					if (ty < 0 || ty >= projection.tileSize()) continue;
					String cachedName = format("/%d/%d.%d.png", zoom, tx, ty);
					String cachedPath = path +"/"+ time2 +cachedName;
					File f = new File(cachedPath);
					if (! f.exists()) ++missing;
				}
			}
		}
		return missing;
	}
	
	/**
	 * Turns radar on and sets radar_step to -radarAnimationFrames, which makes
	 * radarAnimationRunning true, then downloads missing frames on a worker behind a progress
	 * dialog. Once complete, a handler loop raises radar_step by one each second through
	 * setRadarStep; with 13 frames it plays from 12 steps of 600 s back up to the current frame
	 * and stops at 0.
	 */
	public void startRadarAnimation() {
		setShowRadar(true);
		radar_step = - radarAnimationFrames;
		update_status_line();
		final MyProgressDialog progress = newProgressDialog();
		progress.setBackgroundColor(Color.LTGRAY);
		progress.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_HORIZONTAL);
		progress.setProgressNumberFormat("%d / %d  Tiles");
		progress.setMax(radarAnimationFrames * tile_cols * tile_rows);
		progress.setProgress(0);
		// Canceling sets radar_step to 0, which ends playback, and the closed dialog stops the
		// download at its next isShowing check.
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				radar_step = 0;
				update_status_line();
				progress.dismiss();
			}
		});
		new MyThread() {
			public void run() {
			    boolean complete;
			    int missing = missingRadarTiles(zoomLevel);
			    if (missing == 0) {
			        showToast("Tiles complete");
			        complete = true;
			    }
			    else {
				    progress.show();
				    int i = 0;
				    // Polls up to 10 times at 50 ms for the dialog to report showing; if it never
				    // does, a toast reports it and the download stops at its first isShowing
				    // check.
				    while (i < 500 && ! progress.isShowing()) {
				        sleep(50);
					    i += 50;
				    }
				    if (! progress.isShowing()) showToast("ProgressBar: open failed.");
					complete = downloadRadarTiles(zoomLevel, progress);
					sleep(1500);
					progress.dismiss();
			    }
			    // An aborted download leaves radar on but showing only the current frame.
			    if (! complete) {
			        radar_step = 0;
					update_status_line();
					return;
			    }
			    handler.post(new Runnable() {
			    	public void run() {
						if (radar_step < 0) {
							setRadarStep(radar_step +1);
							refresh();
							handler.postDelayed(this, 1000);
						}
			    	}
			    });
			}
		} .start();
	}
	
	/**
	 * Step 0 ends the playback loop, which reposts itself only while radar_step is negative.
	 */
	public void stopRadarAnimation() {
		showToast("Animation stopped.");
		setRadarStep(0);
		refresh();
		update_status_line();
	}
	
	public boolean radarAnimationRunning() {
		return radar_step < 0;
	}

	public long numberOfTiles() {
		return numberOfTiles(0, maxZoomLevel);
	}

	/**
	 * Sums, for each zoom from z0 to z1, width times height of the tile range covering the current
	 * window; e.g. x 10..12 and y 5..6 give 3 x 2 = 6. The projection's zoom is changed while
	 * counting and restored at the end, and the north edge lat[1] gives the smaller y.
	 */
	public long numberOfTiles(int z0, int z1) {
		long total = 0;
		double[] lat = new double[2];
		double[] lon = new double[2];
		windowCoords(lat, lon);
		for (int j = z0; j <= z1; j++) {
			projection.setZoomLevel(j);
			long x0 = projection.longitudeToTileX(lon[0]);
			long x1 = projection.longitudeToTileX(lon[1]);
			long y0 = projection.latitudeToTileY(lat[1]);
			long y1 = projection.latitudeToTileY(lat[0]);
			total += (x1 - x0 +1) * (y1 - y0 +1);
		}
		projection.setZoomLevel(zoomLevel);
		return total;
	}

	public long numberOfExistingTiles() {
		return numberOfExistingTiles(0, maxZoomLevel);
	}
	
	/**
	 * Uses the same ranges as numberOfTiles but counts files named x.y.png in each zoom folder
	 * whose x and y fall in range; names lacking a '.' or ".png" are skipped.
	 */
	public long numberOfExistingTiles(int z0, int z1) {
		long total = 0;
		double[] lat = new double[2];
		double[] lon = new double[2];
		windowCoords(lat, lon);
		for (int j = z0; j <= z1; j++) {
			projection.setZoomLevel(j);
			long x0 = projection.longitudeToTileX(lon[0]);
			long x1 = projection.longitudeToTileX(lon[1]);
			long y0 = projection.latitudeToTileY(lat[1]);
			long y1 = projection.latitudeToTileY(lat[0]);
			File zoom_folder = new File(tilePath + format("/%d", j));
			if (zoom_folder.exists()) {
				File[] files = zoom_folder.listFiles();
				for (File f : files) {
					String name = f.getName();
					int p1 = name.indexOf(".");
					int p2 = name.indexOf(".png");
					if (p1 == -1 || p2 == -1) continue;
					long x = Integer.parseInt(name.substring(0, p1));
					long y = Integer.parseInt(name.substring(p1+1, p2));
					if (x < x0 || x > x1) continue;
					if (y < y0 || y > y1) continue;
					total += 1;
				}
			}
		}
		projection.setZoomLevel(zoomLevel);
		return total;
	}

	/**
	 * Downloads the absent tiles of the visible window at one level, blocking the calling thread.
	 * showProgress(zoom, maxTiles) runs first and showProgress(-1, count) after each tile, where
	 * false stops the loop. Ranges are clamped to valid tiles, existing files are skipped, and
	 * each file arrives through a .thr temp and a rename.
	 */
	public void downloadTiles(int zoom, int maxTiles) {
		double[] lon = new double[2];
		double[] lat = new double[2];
		windowCoords(lat, lon);
		showProgress(zoom, maxTiles);
		projection.setZoomLevel(zoom);
		long x0 = projection.longitudeToTileX(lon[0]);
		long x1 = projection.longitudeToTileX(lon[1]);
		long y0 = projection.latitudeToTileY(lat[1]);
		long y1 = projection.latitudeToTileY(lat[0]);
		if (x0 < 0) x0 = 0;
		if (x1 >= projection.tileSize()) x1 = projection.tileSize() - 1;
		if (y0 < 0) y0 = 0;
		if (y1 >= projection.tileSize()) y1 = projection.tileSize() - 1;

		int counter = 0;
		boolean stopped = false;
		long x, y;
		for (x = x0; x <= x1; x++) {
			for (y = y0; y <= y1; y++) {
				String file = format("%d/%d.%d.png", zoom, x, y);
				char subdomain = (char) ((x + y) % 3 + 'a');
				if (tileSource.startsWith("GMap"))
					subdomain = (char) ((x + y) % 4 + '0');
				if (tileSource.startsWith("HERE"))
					subdomain = (char) ((x + y) % 4 + '1');
				if (tileSource.startsWith("XYZ"))
					subdomain = (char) ((x + y) % 4 + '1');
				String url = format(tileURL, subdomain, zoom, x, y);
				File tile_file = new File(tilePath + "/" + file);
				if (tile_file.exists()) continue;
				tile_file.getParentFile().mkdirs();
				HttpClient client = new HttpClient(url, 10000);
				File tmp_file = new File(tile_file.getPath() + ".thr");
				if (client.getFile(tmp_file) && tmp_file.renameTo(tile_file)) counter++;
				else tmp_file.delete();
				if (! showProgress(-1, counter)) {
					stopped = true;
					setText1("stopped", Color.BLACK);
					break;
				}
			}
			if (stopped) break;
		}

		projection.setZoomLevel(zoomLevel);
	}

	/**
	 * Animates only the rotation, keeping center and zoom.
	 */
	public void setRotationAnim(float degrees) {
		animateTo(centerLat, centerLon, zoomLevel, degrees);
	}
	
	/**
	 * Ignored while an animation is stepping, since onDraw changes rotation then; the matrix is
	 * updated so touches keep mapping correctly.
	 */
	public void setRotation(float degrees) {
		if (anim_step > 0) return;
		rotation = degrees;
		rotationMatrix.setRotate(rotation, mapWidth / 2, mapHeight / 2);
		postInvalidate();
	}

	public float getRotation() {
		return rotation;
	}

	/**
	 * heading is only stored, and only when no animation is stepping.
	 */
	public void setHeading(float degrees) {
		if (anim_step == 0) heading = degrees;
	}

	public float getHeading() {
		return heading;
	}

	public void setMaxZoomLevel(int max) {
		this.maxZoomLevel = max;
	}

	public int getMaxZoomLevel() {
		return maxZoomLevel;
	}

	public boolean getShowRadar() {
		return showRadar;
	}

	/**
	 * Turning radar on doubles num_tiles, selects the current frame and jumps to zoom 6 (clamped
	 * by maxZoomLevel); turning it off during playback reports a cancel. refresh then forces a
	 * buffer refill.
	 */
	public void setShowRadar(boolean flag) {
		if (flag == showRadar) return;
		if (! flag && radar_step != 0) showToast("Animation canceled.");
		if (flag) {
			num_tiles = 2 * tile_cols * tile_rows;
			setRadarStep(0);
			setZoomLevel(6);
		}
		else
			num_tiles = tile_cols * tile_rows;
		showRadar = flag;
		refresh();
	}

	/**
	 * radar_sec is now minus 60 s, rounded down to 600 s, plus num * 600; radar_time is its HH:mm
	 * in the default time zone. Example: now 1000000 and num -2 give 999600 - 1200 = 998400.
	 */
	public void setRadarStep(int num) {
		long time = (System.currentTimeMillis() / 1000 - 60) / 600 * 600;
		radar_sec = time + 600*num;
		Date date = new Date(1000*radar_sec);
		radar_time = new SimpleDateFormat("HH:mm").format(date);
		radar_step = num;
	}

	public String getTileSource() {
		return tileSource;
	}
	
	public String getTileURL() {
		return tileURL;
	}
	
	public int getTileSize() {
		return tileSize;
	}
	
	public int getTileCols() {
		return tile_cols;
	}
	
	public int getTileRows() {
		return tile_rows;
	}

	/**
	 * Reports num_tiles, peak concurrent downloads and, for the map cache, entries/misses/hits.
	 */
	public String getStatistics() {
		String s = format("tiles: %d  threads: %d", num_tiles, thread_max_count);
		if (mapTileStack != null) 
			s += "  buffer: " + mapTileStack.getStatistics();
		return s;
	}

	/**
	 * Deletes depth first; listFiles returns null for a plain file, which ends the recursion
	 * there.
	 */
	void delete_folder(File folder) {
		File[] files = folder.listFiles();
		if (files != null)
			for (File f : files)
				delete_folder(f);
		folder.delete();
	}
	
	/**
	 * Deletes leftover .thr download temps and .tag files anywhere below root, counting them in
	 * cleanup_files.
	 */
	void cleanMapFolder(File root) {
		File[] files = root.listFiles();
		if (files == null) return;
		for (File file : files) {
			if (file.isDirectory())
				cleanMapFolder(file);
			else {
				String name = file.getName();
				if (name.endsWith(".thr") || name.endsWith(".tag")) {
					file.delete();
					cleanup_files++;
				}
			}
		}
	}

	/**
	 * Besides temp files, deletes radar frame folders whose name, a frame time in seconds, is
	 * older than radarAnimationFrames * 600 s, which is 7800 s with 13 frames.
	 */
	void cleanup(File folder) {
		writeLog("map cleanup: " + folder.getPath());
		cleanup_files = 0;
		cleanup_folders = 0;
		cleanMapFolder(folder);
		long now = System.currentTimeMillis() / 1000;
		File[] files = new File(folder, "Radar").listFiles();
		if (files != null)
			for (File f : files) {
				if (! f.isDirectory()) continue;
				String time = f.getName();
				long ti = Integer.parseInt(time);
				if (ti < now - radarAnimationFrames * 600) {
					writeLog("delete folder: " +time);
					delete_folder(f);
					cleanup_folders += 1;
				}
			}
		if (cleanup_files > 0) writeLog("Map Cleanup: "+ cleanup_files +" files");
		if (cleanup_folders > 0) writeLog("Radar Cleanup: "+ cleanup_folders +" folders");
	}
	
	/**
	 * Order matters: maps_folder must be set before setTileSource builds tilePath from it, and
	 * projection must exist before setTileSource's setZoom call can change its level. The
	 * projection starts with the default tileSize until onSizeChanged sets the real one, and
	 * cleanup runs on a background thread.
	 */
	void init(Context ctx, String tileProvider, File mapFolder) {
		writeLog("MyMapView: init");
		this.context = ctx;
		if (tileProvider == null) tileProvider = tileSourceNames[0];
		if (mapFolder == null) mapFolder = ctx.getFilesDir();
		userAgent = null;
		http_errors = 0;
		maps_folder = mapFolder;
		writeLog("MapView: create maps_folder");
		if (! maps_folder.exists()) maps_folder.mkdir();
		// An empty .nomedia file makes Android media scanners skip the tile images in this folder.
		File nomedia = new File(maps_folder, ".nomedia");
		if (! nomedia.exists())
			try { nomedia.createNewFile(); } catch (IOException ex) { };
		writeLog("MapView: clean up");
		new MyThread() {
			public void run() {
				cleanup(maps_folder);
			}
		}  .start();
		this.zoomLevel = 10;
		this.centerLat = 49.555;
		this.centerLon = 6.823;
		projection = new MercatorProjection(tileSize);
		projection.setZoomLevel(zoomLevel);
		useDataConnection = true;
		setBackgroundColor(Color.rgb(180, 180, 180)); 
		if (tileProvider != null) setTileSource(tileProvider);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true); 
		paint.setDither(true);
		paint.setTextSize(48);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeWidth(1);
	}

	public void setUseDataConnection(boolean bool) {
		this.useDataConnection = bool;
	}

	public void setDeveloperMode(boolean bool) {
		this.developerMode = bool;
	}

	public void setUserAgent(String ua) {
		writeLog("MapView: user_agent = "+ ua);
		userAgent = ua;
	}
	
	/**
	 * Unknown names fall back to entry 0. Switching clears the map cache, whose keys hold no
	 * source, resets the buffer origin to force a refill, and re-applies the zoom so it is clamped
	 * to the new maximum.
	 */
	public void setTileSource(String tileProvider) {
		int p = -1;
		for (int j=0; j<tileSourceNames.length; j++) {
			if (tileProvider.equals(tileSourceNames[j])) p = j;
		}
		if (p == -1) p = 0;
		tileSource = tileSourceNames[p];
		tileURL = serverUrl(tileSourceUrls[p], "/tiles/");
		maxZoomLevel = tileSourceMaxZoom[p];
		tilePath = maps_folder.getPath() + "/" + tileSource;
		if (mapTileStack != null) mapTileStack.clear();
		thread_max_count = 0;
		buffer_tile_x = 0;
		buffer_tile_y = 0;
		setZoom(zoomLevel);
	}

	/**
	 * Removes temp files in the new folder, then re-selects the current source so tilePath points
	 * inside it.
	 */
	public void setMapDirectory(File dir) {
		this.maps_folder = dir;
		showToast(maps_folder.getPath());
		cleanMapFolder(maps_folder);
		setTileSource(tileSource);
	}

	public void setOverlay(IMapOverlay mapOverlay) {
		this.mapOverlay = mapOverlay;
		this.postInvalidate();
	}

	/**
	 * Includes the drag offset, so during a drag it returns the point under the crosshair.
	 */
	public void getCenter(double[] latlon) {
		double px = projection.longitudeToPixelX(centerLon);
		double py = projection.latitudeToPixelY(centerLat);
		latlon[0] = projection.pixelYToLatitude(py -drag_off_y);
		latlon[1] = projection.pixelXToLongitude(px -drag_off_x);
	}

	/**
	 * Pinch scale applied by onDraw about the buffer origin; animateTo does nothing while it is
	 * not 1.
	 */
	public void setZoomFactor(float f) {
		zoom_f = f;
	}
	
	/**
	 * On a worker, snaps zoom_f to a grid and steps it every 10 ms, up by .025 or down by .0125,
	 * until zoomLevel + log2(zoom_f) is within .005 of the target; then resets zoom_f and sets the
	 * level. Example: level 12 at factor 1 toward 13 reaches 2.0 after 40 steps, since 1.975 gives
	 * only 12.98.
	 */
	public void animToZoomLevel(final int zoom) {
		new MyThread() {
			public void run() {
				int z = zoomLevel;
				double zf = Math.log(zoom_f) / Math.log(2);
				if (zoom > z + zf) {
					zoom_f = (int) (zoom_f / .025f + .5f) * .025f;
					while (zoom > zoomLevel + Math.log(zoom_f) / Math.log(2) + .005) {
						zoom_f += .025f;
						postInvalidate();
						sleep(10);
					}
				}
				else
				if (zoom < z + zf) {
					zoom_f = (int) (zoom_f / .0125f + .5f) * .0125f;
					while (zoom < zoomLevel + Math.log(zoom_f) / Math.log(2) - .005) {
						zoom_f -= .0125f;
						postInvalidate();
						sleep(10);
					}
				}
				sleep(200);
				zoom_f = 1;
				anim_reset();
				setZoom(zoom);
			}
		} .start();
	}
	
	/**
	 * Clamps to 0..maxZoomLevel; an unchanged level keeps the caches, any change clears both
	 * because cache keys hold no zoom.
	 */
	public void setZoomLevel(int level) {
		if (level < 0) level = 0;
		if (level > maxZoomLevel) level = maxZoomLevel;
		if (level == zoomLevel) return;
		if (mapTileStack != null) mapTileStack.clear();
		if (radarTileStack != null) radarTileStack.clear();
		zoomLevel = level;
		projection.setZoomLevel(zoomLevel);
	}
	
	public void setZoom0(int zoom) {
		setZoom(zoom);
	}
	
	public void setZoom(int zoom) {
		setZoomLevel(zoom);
		postInvalidate();
	}
	
	/**
	 * anim_reset clears offsets and step counters first so the guards in animateTo pass; the level
	 * is clamped only when the animation commits.
	 */
	public void zoomIn() {
		anim_reset();
		animateTo(centerLat, centerLon, zoomLevel +1, rotation);
	}
	
	public void zoomOut() {
		anim_reset();
		animateTo(centerLat, centerLon, zoomLevel -1, rotation);
	}
	
	public int getMapWidth() {
		return mapWidth;
	}

	public int getMapHeight() {
		return mapHeight;
	}
	
	public int getZoomLevel() {
		return zoomLevel;
	}
	
	public int getBufferWidth() {
		return bufWidth;
	}

	public int getBufferHeight() {
		return bufHeight;
	}
	
	/**
	 * Returns the highest level at which the box fits in 90 % of the view, scanning down from
	 * maxZoomLevel, or 0 if none fits; a box with all four values near 0 returns 2. Before the
	 * view is sized, 90 % of the display width and 70 % of its height are used. lat1 and lon1 must
	 * be the south and west edges.
	 */
	public int getZoomToFit(double lat1, double lon1, double lat2, double lon2) {
		if (Math.abs(lon1) < .001 && Math.abs(lon2) < .001 &&
			Math.abs(lat1) < .001 && Math.abs(lat2) < .001) return 2;
		double wwidth = .9 * mapWidth;
		double wheight = .9 * mapHeight;
		if (wwidth == 0 || wheight == 0) {
			WindowManager man = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Point p = new Point();
			Display d = man.getDefaultDisplay();
			d.getSize(p);
			wwidth = .90 * p.x;
			wheight = .70 * p.y;
		}
		// This local shadows the field; the projection is set back to the field's level before
		// returning.
		int zoomLevel = maxZoomLevel;
		while (zoomLevel > 0)
		{
			projection.setZoomLevel(zoomLevel);
			double x0, x1, y0, y1;
			x0 = projection.longitudeToPixelX(lon1);
			x1 = projection.longitudeToPixelX(lon2);
			// y grows southward, so the north edge lat2 gives y0
			y0 = projection.latitudeToPixelY(lat2);
			y1 = projection.latitudeToPixelY(lat1);
			if (x1 - x0 < wwidth && y1 - y0 < wheight) break;
			zoomLevel--;
		}
		projection.setZoomLevel(this.zoomLevel);
		return zoomLevel;
	}
	
	/**
	 * Widens the box so each edge lies at least .0005 degrees from its center, giving even a
	 * single point a finite box, then animates to the center at the fitting zoom with rotation 0.
	 */
	public void zoomToFit(double lat1, double lon1, double lat2, double lon2) {
		double lonCenter = (lon1 + lon2) / 2;
		double latCenter = (lat1 + lat2) / 2;
		double min = .0005;
		if (lat1 > latCenter - min) lat1 = latCenter - min;
		if (lat2 < latCenter + min) lat2 = latCenter + min;
		if (lon1 > lonCenter - min) lon1 = lonCenter - min;
		if (lon2 < lonCenter + min) lon2 = lonCenter + min;
		int zoomLevel = getZoomToFit(lat1, lon1, lat2, lon2);
		animateTo(latCenter, lonCenter, zoomLevel, 0);
	}
	
	/**
	 * Picks the highest level at which both spans fit in the view and sets it without animation.
	 */
	public void zoomToSpan(double spanLatDeg, double spanLonDeg) {
		int zoom = maxZoomLevel;
		int ww = mapWidth;
		int wh = mapHeight;
		while (zoom > 0 &&
				(projection.lonSpanToPixels(spanLonDeg, zoom) > ww ||
				projection.latSpanToPixels(spanLatDeg, zoom) > wh)) --zoom;
		setZoom(zoom);
	}
	
	/**
	 * Values beyond ±85 latitude or ±180 longitude are ignored silently.
	 */
	public void setCenter(double lat, double lon) {
		if (lon < -180) return;
		if (lon > 180) return;
		if (lat < -85) return;
		if (lat > 85) return;
		this.centerLat = lat;
		this.centerLon = lon;
		postInvalidate();
	}
	
	public void setCenter(Location loc) {
		if (loc == null) return;
		setCenter(loc.getLatitude(), loc.getLongitude());
	}

	/**
	 * Moves the center by a pixel offset at the current zoom, going through the projection's pixel
	 * space.
	 */
	private void shiftCenter(float dx, float dy) {
		double px = projection.longitudeToPixelX(centerLon) + dx;
		double py = projection.latitudeToPixelY(centerLat) + dy;
		centerLon = projection.pixelXToLongitude(px);
		centerLat = projection.pixelYToLatitude(py);
	}

	/**
	 * Sets up a step animation that onDraw plays one step per frame; does nothing while the view
	 * is unsized or a drag, fling, pinch or animation is active. A targetZoom of -1 keeps the
	 * level.
	 */
	public void animateTo(final double targetLat, final double targetLon, final int targetZoom, float targetRotation) {
		if (mapWidth <= 0 || mapHeight <= 0) return;
		if (drag_off_x != 0) return;
		if (drag_off_y != 0) return;
		if (zoom_f != 1 || anim_zoom_f != 1) return;
		if (keep_moving) return;
		if (anim_step > 0) return;
		int zoomDelta = 0;
		if (targetZoom != -1) zoomDelta = targetZoom - zoomLevel;
		buffer_tile_x = 0;
		buffer_tile_y = 0;
		// Only one zoom level is animated and the rest are applied at once; e.g. 10 to 14 sets
		// level 13 and animates the last step.
		if (zoomDelta > 1) {
			setZoomLevel(zoomLevel + zoomDelta -1);
			zoomDelta = 1;
		}
		if (zoomDelta < -1) {
			setZoomLevel(zoomLevel + zoomDelta +1);
			zoomDelta = -1;
		}
		double lat = centerLat;
		double lon = centerLon;
		anim_lat_delta = targetLat - lat;
		anim_lon_delta = targetLon - lon;
		double px0 = projection.longitudeToPixelX(lon);
		double py0 = projection.latitudeToPixelY(lat);
		double px1 = projection.longitudeToPixelX(targetLon);
		double py1 = projection.latitudeToPixelY(targetLat);
		double pxDiff = px1 - px0;
		double pyDiff = py1 - py0;
		double span = Math.hypot(pxDiff, pyDiff);
		anim_xpix_delta = (float) pxDiff;
		anim_ypix_delta = (float) pyDiff;
		// Only the last 1000 px are animated and the center jumps the rest. Example: span 4000
		// gives f = .75, so 75 % is jumped and the remaining deltas are scaled by .25.
		if (span > 1000) {
			double f = (span -1000) / span;
			centerLat += f * anim_lat_delta;
			centerLon += f * anim_lon_delta;
			f = 1 - f;
			anim_lat_delta *= f;
			anim_lon_delta *= f;
			anim_xpix_delta *= f;
			anim_ypix_delta *= f;
			span = 1000;
		}
		// Rotation takes the short way: a difference of 340 degrees becomes -20.
		float ddg = targetRotation - rotation;		
		if (ddg > 180) ddg -= 360;
		if (ddg < -180) ddg += 360;
		if (zoomDelta == 0 && span < 5.0 && Math.abs(ddg) < 1) return;
		// One step per 25 px, at least one per 5 degrees of rotation, clamped to 10..50; zoom
		// changes always use 20. Example: 600 px and 90 degrees give max(24, 18) = 24 steps.
		anim_step_num = (int)(span / 25);
		int n = (int)(Math.abs(ddg) / 5 + .5);
		if (n > anim_step_num) anim_step_num = n;
		if (zoomDelta != 0)
			anim_step_num = 20;
		else {
			if (anim_step_num > 50) anim_step_num = 50;
			if (anim_step_num < 10) anim_step_num = 10;
		}
		anim_step = 0;
		anim_rotate_delta = ddg / anim_step_num;
		anim_zoom_f = 1.0f;
		anim_zoom_delta = 0.0f;
		anim_zoom_target = zoomLevel;
		// The per-step factor makes anim_zoom_f reach 2 when zooming in and 0.5 when zooming out
		// after anim_step_num steps.
		if (zoomDelta > 0) {
			anim_zoom_delta = 1.0f/anim_step_num;
			anim_zoom_target += 1;
		}
		else
		if (zoomDelta < 0 ) {
			anim_zoom_delta = -0.5f/anim_step_num;
			anim_zoom_target -= 1;
		}
		// Deltas become per-step amounts; onDraw multiplies them by the step number.
		anim_lat_delta /= anim_step_num;
		anim_lon_delta /= anim_step_num;
		anim_xpix_delta /= anim_step_num;
		anim_ypix_delta /= anim_step_num;
		postInvalidate();
	}

	/**
	 * Keeps the current rotation.
	 */
	public void animateTo(final double targetLat, final double targetLon, final int targetZoom) {
		float rot = rotation;
		animateTo(targetLat, targetLon, targetZoom, rot);
	}
	
	/**
	 * -1 keeps the current zoom level.
	 */
	public void animateTo(final double targetLat, final double targetLon) {
		animateTo(targetLat, targetLon, -1);
	}

	public void animateTo() {
		animateTo(centerLat, centerLon, zoomLevel, rotation);
	}

	/**
	 * The Location overloads read loc directly, so it must not be null.
	 */
	public void animateTo(Location loc, int zoomLevel, float rotation) {
		animateTo(loc.getLatitude(), loc.getLongitude(), zoomLevel, rotation);
	}
	
	public void animateTo(Location loc, int zoomLevel) {
		animateTo(loc.getLatitude(), loc.getLongitude(), zoomLevel);
	}

	public void animateTo(Location loc) {
		animateTo(loc.getLatitude(), loc.getLongitude());
	}

	/**
	 * Only this source switches the crosshair and its label to yellow.
	 */
	public boolean isSatellite() {
		return tileSource.equals("GMap Satellite");
	}
	
	public boolean isTraffic() {
		return false;
	}
	
	public boolean isStreetView() {
		return false;
	}

	public void setStreetView(boolean flag) {
		
	}

	public void setTraffic(boolean flag) {
		
	}

	/**
	 * Fills the visible bounds around the center, ignoring drag and rotation: lat[0] south, lat[1]
	 * north, lon[0] west, lon[1] east.
	 */
	public void windowCoords(double[] lat, double[] lon) {
		double centerX = projection.longitudeToPixelX(centerLon);
		double centerY = projection.latitudeToPixelY(centerLat);
		lon[0] = projection.pixelXToLongitude(centerX -mapWidth / 2);
		lon[1] = projection.pixelXToLongitude(centerX +mapWidth / 2);
		lat[0] = projection.pixelYToLatitude(centerY +mapHeight / 2);
		lat[1] = projection.pixelYToLatitude(centerY -mapHeight / 2);
	}

	/**
	 * Gives buffer coordinates, relative to a bufWidth x bufHeight area centered on the map
	 * center, not view coordinates; the overlay drawn in drawTiles works in these. Rounded to the
	 * nearest pixel.
	 */
	public void toPixels(double lat, double lon, Point pointOut) {
		double centerX = projection.longitudeToPixelX(centerLon);
		double centerY = projection.latitudeToPixelY(centerLat);
		double x = projection.longitudeToPixelX(lon) -(centerX -bufWidth / 2);
		double y = projection.latitudeToPixelY(lat) -(centerY -bufHeight / 2);
		pointOut.x = (int) (x +.5);
		pointOut.y = (int) (y +.5);
	}

	public void toPixels(Location loc, Point pointOut) {
		if (loc != null) toPixels(loc.getLatitude(), loc.getLongitude(), pointOut);
	}

	/**
	 * Takes view coordinates (0..mapWidth) and ignores drag, zoom factor and rotation.
	 */
	public Location fromPixels(int x, int y) {
		double centerX = projection.longitudeToPixelX(centerLon);
		double centerY = projection.latitudeToPixelY(centerLat);
		double lon = projection.pixelXToLongitude(centerX -mapWidth / 2 +x);
		double lat = projection.pixelYToLatitude(centerY -mapHeight / 2 +y);
		Location loc = new Location("map");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		return loc;
	}

	public float metersToEquatorPixels(float meters) {
		return projection.meterToPixels(meters);
	}

	public View getView() {
		return this;
	}

    /**
     * Zeroing the buffer origin makes drawTiles see a changed origin and refill the buffer, unless
     * the origin really is tile 0,0.
     */
    public void refresh() {
		buffer_tile_x = 0;
		buffer_tile_y = 0;
        postInvalidate();
    }

    /**
     * Run once on the UI thread by onDraw when the current animation finishes, or at the next
     * still frame.
     */
    public void setAnimFinish(Runnable animFinish) {
		this.animFinish = animFinish;
    }

    /**
     * The hooks from here on are empty or return defaults; a subclass can override them. A null
     * label draws no text.
     */
    public String centerLabel(double lat, double lon) {
        return null;
    }
    
    public void showToast(String s) {
    }

    public void writeLog(String s) {
    }

	public void setTitle(String s) {
	}

	public void setText1(String s, int color) {
	}
	
	public void setText2(String s, int color) {
	}

	public MyProgressDialog newProgressDialog() {
		return null;
	}

    /**
     * A true return from touchEventHandler consumes the event before map handling; a false return
     * from showProgress stops downloadTiles.
     */
    public boolean touchEventHandler(MotionEvent event) { return false; }
    public void dragStartHandler() { }
    public void dragEndHandler() { }
    public boolean showProgress(int z, int tiles) { return true; }

	/**
	 * Locale.US keeps '.' as the decimal mark in labels, URLs and file names alike; any formatting
	 * exception yields an empty string.
	 */
	String format(String pattern, Object... args) {
		String s = "";
		try {
			s = String.format(Locale.US, pattern, (Object[]) args);
		}
		catch(Exception e) {}
		return s;
	}

    /* internal state */
	File maps_folder;
	/**
	 * Sent with every HTTP request when not null.
	 */
	String userAgent = null;
	MercatorProjection projection;
	Context context;
	Paint paint;
	/**
	 * True while a fling thread runs; clearing it ends that thread's loop.
	 */
	boolean keep_moving;
	/**
	 * Release velocity in px/ms, then pixels per fling step.
	 */
	float move_speed_x, move_speed_y;
	long move_t, down_t;
	float move_x, move_y, down_x, down_y;
	/**
	 * Drag or fling offset in view pixels not yet applied to the center; onDraw shifts the buffer
	 * by it.
	 */
	float drag_off_x = 0, drag_off_y = 0;
	/**
	 * Steps in the current animation, 0 when idle; anim_step is the next step onDraw draws.
	 */
	int anim_step_num = 0;
	int anim_step = 0;
	double anim_lat_delta = 0, anim_lon_delta = 0;
	float anim_xpix_delta = 0, anim_ypix_delta = 0;
	float anim_zoom_f = 1.0f;
	float anim_zoom_delta = 0.0f;
	float anim_rotate_delta = 0.0f;
	/**
	 * -1 until the first anim_reset or animateTo.
	 */
	int anim_zoom_target = -1;
	Runnable animFinish = null;
	double centerLat;
	double centerLon;
	boolean developerMode = false;
	Handler handler = new Handler();
	/**
	 * Center pixel and grid origin of the last buffer fill, which drawTiles compares to decide on
	 * a refill.
	 */
	double buffer_center_x = 0, buffer_center_y = 0;
	long buffer_tile_x = 0, buffer_tile_y = 0;
	/**
	 * Fixed-size ring of bitmaps with twice the requested capacity. The newest entry sits at
	 * first; push moves first back one slot and recycles the bitmap it overwrites, so once full
	 * the oldest is evicted. Search runs newest first, so a duplicate key returns its newest
	 * entry, and cached bitmaps belong to the ring.
	 */
	class TileStack {
		long keys[] = null;
		Bitmap bitmaps[] = null;
		int first = 0;
		int sz, count = 0;
		int total_finds = 0;
		int successful_finds = 0;
		TileStack(int capacity) {
			sz = 2 * capacity;
			keys = new long[sz];
			bitmaps = new Bitmap[sz];
			first = 0;
			count = 0;
			total_finds = 0;
			successful_finds = 0;
		}
		String getStatistics() {
			int unsuccessful_finds = total_finds - successful_finds;
			return format("%d/%d/%d", count, unsuccessful_finds, successful_finds);
		}
		void clear() {
			for (int j=0; j < bitmaps.length; j++) {
				if (bitmaps[j] != null) bitmaps[j].recycle();
				bitmaps[j] = null;
				keys[j] = 0;
			}
			first = 0;
			count = 0;
			total_finds = 0;
			successful_finds = 0;
		}
		void resize(int capacity) {
			clear();
			keys = new long[capacity];
			bitmaps = new Bitmap[capacity];
		}
		int size() {
			return count;
		}
		/**
		 * Scans from the newest entry and stops at the first empty slot or key match. Example:
		 * capacity 4 after pushes A, B: first = 2, the scan visits 2 (B), 3 (A), then stops at
		 * empty slot 0.
		 */
		Bitmap find(long key) {
			Bitmap bitmap = null;
			++total_finds;
			for (int j=0; j < bitmaps.length; j++) {
				int k = (first + j) % bitmaps.length;
				bitmap = bitmaps[k];
				if (bitmap == null) break;
				if (keys[k] == key) break;
				bitmap = null;
			}
			if (bitmap != null) ++successful_finds;
			return bitmap;
		}
		/**
		 * count stops at the slot count; after that each push evicts and recycles the oldest
		 * entry.
		 */
		void push(long key, Bitmap bitmap) {
			if (--first < 0) first = bitmaps.length -1;
			if (bitmaps[first] != null) bitmaps[first].recycle();
			keys[first] = key;
			bitmaps[first] = bitmap;
			if (count < bitmaps.length) ++count;
		}
	} 

	Bitmap bufferBitmap;
	Canvas bufferCanvas;
	/**
	 * Offset set by drawTiles and added when drawing the buffer.
	 */
	int buffer_dx = 0, buffer_dy = 0;
	TileStack mapTileStack = null;
	TileStack radarTileStack = null;
	/**
	 * Placeholders drawn in the last buffer fill; nonzero keeps onDraw polling and forces a
	 * refill.
	 */
	int missing_tiles = 0;

	int viewWidth, viewHeight;
	/**
	 * Tiles needed for one fill: the cell count, doubled with radar on.
	 */
	int num_tiles = 0;
	/**
	 * -1 until onSizeChanged; animateTo does nothing while these are not positive.
	 */
	int mapWidth = -1, mapHeight = -1;
	int bufWidth = -1, bufHeight = -1;
	/**
	 * Display rotation in degrees, drawn as -rotation about the view center.
	 */
	float rotation = 0;
	float heading = 0;
	/**
	 * Maps touch points back into unrotated map space.
	 */
	Matrix rotationMatrix = new Matrix();
	
	int cleanup_files = 0;
	int cleanup_folders = 0;
	
	String tileSource = "";
	String tileURL = "";
	String tilePath = "";
	int tile_rows, tile_cols;

	/**
	 * Radar URL prefix, routed through tileServer if it is set at construction.
	 */
	String radarBaseURL = serverUrl("https://tilecache.rainviewer.com/v2/radar/", "/radar/");
	int radarTileSize = 256;
	int radarColor = 2;
	int radarSmooth = 1;
	int radarSnow = 0;

	boolean useDataConnection = true;
	boolean showRadar = false;
	String radar_time = "";
	long radar_sec = 0;
	int radar_step = 0;
	int radarAnimationMinutes = 120;
	/**
	 * 120 minutes at 10-minute steps plus the current frame: 13 frames.
	 */
	int radarAnimationFrames = radarAnimationMinutes / 10 +1;
	Timer timer = new Timer();
	
	static final int MAX_ACTIVE_THREAD_NUM = 32;
	static final int MAX_HTTP_ERRORS = 1500;
	static final int MAX_TOTAL_THREAD_NUM = 1500;

	int corrupted_tiles = 0;	
	/**
	 * Atomic because download threads change it concurrently.
	 */
	AtomicInteger thread_active_count = new AtomicInteger(0);
	int thread_max_count = 0;
	/**
	 * Counts failed downloads and is reset only in init; above MAX_HTTP_ERRORS no download starts.
	 */
	int http_errors = 0;
	/**
	 * Pinch scale, 1 when no pinch is active.
	 */
	float zoom_f = 1.0f;
	/**
	 * Tile edge in screen pixels; the 512 default holds until onSizeChanged, and drawBuffer may
	 * lower it in 128 px steps.
	 */
	int tileSize = 512;
	int bufferTileSize = 512;
	int zoomLevel = 15;
	int minZoomLevel = 0;
	int maxZoomLevel = 18;
	IMapOverlay mapOverlay;
}
