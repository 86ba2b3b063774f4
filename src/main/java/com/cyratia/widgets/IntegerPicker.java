/*
 * Lays out a label, a NumberPicker and a unit text side by side, vertically centred, and passes
 * texts, range and value straight through to those child views.
 */
package com.cyratia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * A number chooser in one row: label, number wheel, unit.
 */
public class IntegerPicker extends LinearLayout {

	TextView label, unit;
	NumberPicker picker;

	public IntegerPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		label = new TextView(context);
		picker = new NumberPicker(context);
		unit = new TextView(context);
		// Both texts get width 0 with weight 1, so they share equally whatever width the picker
		// leaves, which keeps the wheel in the middle of the row.
		addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(unit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public void setLabel(String text) { label.setText(text); }
	/**
	 * The leading space keeps the unit apart from the wheel.
	 */
	public void setUnit(String text) { unit.setText(" " + text); }
	public void setMinValue(int v) { picker.setMinValue(v); }
	public void setMaxValue(int v) { picker.setMaxValue(v); }
	public void setValue(int v) { picker.setValue(v); }
	public int getValue() { return picker.getValue(); }
}
