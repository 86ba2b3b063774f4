package com.cyratia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * One data field of a data page: a small label top-left, a large value filling the box (centred
 * when setCenter) and a small unit after the value. The sizes follow the height of the view times
 * the factors. setMarker draws the centre mark of the compass tape, setOffset shifts the value by
 * a fraction of one character.
 */
public class DataView extends View {

	String label = "", value = "", unit = null;
	boolean center = false, marker = false;
	float text_size_factor = 1.0f, value_size_factor = 1.0f;
	double offset = 0;
	int label_color = 0xFF808080, value_color = 0xFF000000, unit_color = 0xFF808080;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DataView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFont(Typeface tf) { paint.setTypeface(tf); }
	public void setLabel(String text) { label = text; }
	public void setUnit(String text) { unit = text; }
	public void setValue(String text) { value = text; }
	public void setCenter(boolean b) { center = b; }
	public void setMarker(boolean b) { marker = b; }
	public void setTextSizeFactor(float f) { text_size_factor = f; }
	public void setValueSizeFactor(float f) { value_size_factor = f; }
	public void setOffset(double off) { offset = off; }
	public void setLabelColor(int clr) { label_color = clr; }
	public void setValueColor(int clr) { value_color = clr; }
	public void setUnitColor(int clr) { unit_color = clr; }

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		float small = h * 0.18f * text_size_factor;
		float big = h * 0.55f * text_size_factor * value_size_factor;

		paint.setTextSize(small);
		paint.setColor(label_color);
		if (label != null) canvas.drawText(label, small * 0.3f, small, paint);

		boolean has_unit = unit != null && !unit.equals("");
		float unit_w = 0;
		if (has_unit) unit_w = paint.measureText(" " + unit);

		paint.setTextSize(big);
		float value_w = paint.measureText(value);
		while (big > 1 && value_w + unit_w > w * 0.95f) {
			big *= 0.9f;
			paint.setTextSize(big);
			value_w = paint.measureText(value);
		}
		float char_w = value.length() > 0 ? value_w / value.length() : 0;
		float x = center ? (w - value_w - unit_w) / 2 : w - value_w - unit_w - small * 0.3f;
		x -= (float)(offset * char_w);
		float y = small + (h - small + big * 0.7f) / 2;
		paint.setColor(value_color);
		canvas.drawText(value, x, y, paint);

		if (has_unit) {
			paint.setTextSize(small);
			paint.setColor(unit_color);
			canvas.drawText(" " + unit, x + value_w, y, paint);
		}
		if (marker) {
			paint.setColor(value_color);
			canvas.drawLine(w / 2f, y + big * 0.1f, w / 2f, h, paint);
		}
	}
}
