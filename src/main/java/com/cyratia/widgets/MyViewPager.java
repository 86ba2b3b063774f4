/*
 * Extends the support ViewPager to keep the pixel offset of the latest page scroll in a public
 * field, pass size changes on to one optional listener, and ignore all touches while the view is
 * disabled, so no swipe reaches the paging logic.
 */
package com.cyratia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import androidx.viewpager.widget.ViewPager;

/**
 * The main screen's pager: holds its scroll offset in pixels, tells a listener of size changes and
 * takes no swipes while disabled (lock_view_pager).
 */
public class MyViewPager extends ViewPager {

	public interface OnSizeChangeListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	public int scroll_offset = 0;
	OnSizeChangeListener size_listener;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangeListener(OnSizeChangeListener listener) {
		size_listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Runs after the superclass has handled the change; with no listener set nothing more
		// happens.
		if (size_listener != null) size_listener.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		// Stored before the superclass call, so scroll_offset is already current when page-change
		// listeners notified from within that call read it.
		scroll_offset = offsetPixels;
		super.onPageScrolled(position, offset, offsetPixels);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false here and in onTouchEvent while disabled leaves touches to the children
		// and stops any swipe between pages.
		if (!isEnabled()) return false;
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		return super.onTouchEvent(event);
	}
}
