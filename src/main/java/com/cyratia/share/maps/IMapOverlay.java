package com.cyratia.share.maps;

import android.graphics.Canvas;

/**
 * What MyMapView asks of an overlay: draw into the tile buffer (in toPixels coordinates), and
 * the invalid flag that makes the view repaint its buffer.
 */
public interface IMapOverlay {
	void draw(Canvas canvas);
	void invalidate();
	boolean isInvalid();
}
