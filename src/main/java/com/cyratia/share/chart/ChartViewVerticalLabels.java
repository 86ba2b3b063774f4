package com.cyratia.share.chart;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Paints a chart's vertical labels beside it, so that they stay in place while the chart scrolls.
 * ChartView hands over each label with the baseline it would have drawn it at.
 */
public class ChartViewVerticalLabels extends View {

	ArrayList<String> labels = new ArrayList<String>();
	ArrayList<Float> positions = new ArrayList<Float>();
	Paint paint = new Paint();
	int labelColor = 0xFFCCCCCC;

	public ChartViewVerticalLabels(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.RIGHT);
	}

	public void clear() {
		labels.clear();
		positions.clear();
	}

	public void setTextSize(float size) {
		paint.setTextSize(size);
	}

	public void addLabel(String text, float y) {
		labels.add(text);
		positions.add(y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(labelColor);
		float x = getWidth() * 0.9f;
		for (int i = 0; i < labels.size(); i++) canvas.drawText(labels.get(i), x, positions.get(i), paint);
	}
}
