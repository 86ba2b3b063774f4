/*
 * Draws each data series as a row of filled vertical bars, one per stored point, inside the plot
 * area that the base view's onDraw computes just before it calls drawChart for every visible
 * series. The constructors set isBarView, so the shared grid code adds one extra vertical line and
 * shifts the horizontal labels half a slot to sit under the bar centres.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class BarChartView extends ChartView 
{	
	// *****************************************************************************
	public BarChartView(Context context) 
	{ super(context); isBarView = true; }

	// *****************************************************************************
	public BarChartView(Context context, AttributeSet attrs)
	{ super(context, attrs); isBarView = true;  }

	// *****************************************************************************
	public BarChartView(Context context, AttributeSet attrs, int defStyle)
	{ super(context, attrs, defStyle); isBarView = true; }

	// *****************************************************************************	
	@Override
	public void drawChart (Canvas canvas, int nSeries)
	{	
		ChartViewSeries series = chartList.get(nSeries);
		// setup paint style
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(series.line_width);
        paint.setColor(series.line_color);
        //
        int numValues = series.values.size();
        // Each point gets an equal slot across the plot width; with no points the loop below does
        // not run.
        float barWidth = chartWidth/numValues; 
        //
        for (int count=0 ; count<numValues; count++)
        {
        	ChartViewData oo = series.values.get(count);
        	// Bar height is the value's share of the yMin..yMax range, e.g. chartHeight 200, yMin
        	// 0, yMax 100, value 25 gives 50 px; only the stored points are read here.
        	float valueY = (float) (chartHeight * (oo.valueY-yMin)/(yMax-yMin));
        	float valueX1 = marginLeft + count*barWidth;
        	float valueX2 = valueX1 + barWidth;
        	float valueY2 = marginTop + chartHeight;
        	// A 1 px inset on each side leaves a gap between neighbouring bars and keeps the bar
        	// bottom off the border line.
        	valueX1 += 1;
        	valueX2 -= 1;
        	valueY2 -= 1;
        	float valueY1 = marginTop + chartHeight - valueY;
        	// A nonzero per-point color overrides the series color for that bar only.
        	if (oo.color !=0) paint.setColor(oo.color);
        			else 
        				paint.setColor(series.line_color);
        	//
        	canvas.drawRect(valueX1, valueY1, valueX2, valueY2, paint);
        }
	}		
	
}
