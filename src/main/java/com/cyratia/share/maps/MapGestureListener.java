package com.cyratia.share.maps;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handling that MyMapView delegates to: confirmed single taps, double taps and long
 * presses, and a two-finger gesture reported as finger angle (radians) and distance (px).
 * onTouch returns true for the events it consumes (from the second finger's ACTION_POINTER_DOWN
 * up to the last finger's ACTION_UP, or any event while the view pager is mid-swipe); the other
 * events return false, so the view pans and flings itself. The hooks do nothing by default.
 */
@SuppressWarnings("deprecation")
public class MapGestureListener implements View.OnTouchListener {

	boolean multi_touch = false;

	GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		public boolean onSingleTapConfirmed(MotionEvent e) {
			onSingleClick((int) e.getX(), (int) e.getY());
			return true;
		}
		public boolean onDoubleTap(MotionEvent e) {
			onDoubleClick((int) e.getX(), (int) e.getY());
			return true;
		}
		public void onLongPress(MotionEvent e) {
			onLongClick((int) e.getX(), (int) e.getY());
		}
	});

	static double phi(MotionEvent ev) {
		return Math.atan2(ev.getY(1) - ev.getY(0), ev.getX(1) - ev.getX(0));
	}

	static double dist(MotionEvent ev) {
		return Math.hypot(ev.getX(1) - ev.getX(0), ev.getY(1) - ev.getY(0));
	}

	public boolean onTouch(View v, MotionEvent ev) {
		detector.onTouchEvent(ev);
		if (getViewPagerEnabled() && getViewPagerScrollOffset() != 0) return true;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (! multi_touch && ev.getPointerCount() == 2) {
				multi_touch = true;
				disallowViewPagerInterceptTouchEvent(true);
				onRotateStart(phi(ev), dist(ev));
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (multi_touch && ev.getPointerCount() >= 2) onRotateStep(phi(ev), dist(ev));
			return multi_touch;
		case MotionEvent.ACTION_POINTER_UP:
			if (multi_touch && ev.getPointerCount() == 2) {
				disallowViewPagerInterceptTouchEvent(false);
				onRotateFinish(ev.getPointerCount());
			}
			return multi_touch;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The view sees the last finger's ACTION_UP, so it ends its own drag state.
			multi_touch = false;
			return false;
		}
		return multi_touch;
	}

	public int getViewPagerScrollOffset() { return 0; }
	public boolean getViewPagerEnabled() { return false; }
	public void disallowViewPagerInterceptTouchEvent(boolean disallow) { }

	public void onSingleClick(int x, int y) { }
	public void onDoubleClick(int x, int y) { }
	public void onLongClick(int x, int y) { }

	public void onRotateStart(double phi, double dist) { }
	public void onRotateStep(double phi, double dist) { }
	public boolean onRotateFinish(int mode) { return true; }
}
