/*
 * Draws one series of a chart as a polyline, placing values inside the pixel area that ChartView
 * defines with its margins, chartWidth, chartHeight and the x and y min/max ranges. drawChart
 * takes the series by index. It thins the points with a sampling step that depends on the list
 * size and can extend the line to the series' current point. It then fills the area down to the
 * bottom edge, strokes the line and marks the last sampled point. All drawing uses the inherited
 * paint, so each stage sets its own style, width and colour before drawing.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import java.util.ArrayList;

	public class LineChartView extends ChartView {
		
	  public LineChartView(Context context) {
	    super(context);
	  	}
	  
	  public LineChartView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	  	}

	  public LineChartView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	  	}
	
	  @Override
	  public void drawChart(Canvas canvas,int chartIndex) {
			ChartViewSeries myChart=chartList.get(chartIndex);

			int line_color = myChart.line_color;
			int fill_color = myChart.fill_color;
			float line_width = myChart.line_width;

			ArrayList<ChartViewData> values = myChart.values;
			
			int values_count = getNumValues(chartIndex);
			if(values_count==0) return;

			Path line_path=new Path();
			
			double x_ratio,y_ratio,x_offset,y_offset;
			float x_pixel = 0, y_pixel = 0;
			
			// only every (speed/2)-th value is drawn
			int speed=1;
			int values_size = values.size();
			// The step is speed/2. For example, 300 values give speed 4, so indices 0, 2, 4 and so
			// on are drawn. Under 256 values every point is drawn, and at 4096 or more only every
			// 32nd point is drawn.
			if (values_size < 256) speed = 2;
			else if (values_size < 512) speed = 4;
			else if (values_size < 1024) speed = 8;
			else if (values_size < 2048) speed = 16;
			else if (values_size < 4096) speed = 32;
			else speed = 64;
			
			for (int i = 0; i < values_count; i++) {
				// Index 0 always passes this test, so the first point drawn is always the moveTo
				// below.
				if(i % (speed/2) != 0) continue;
				
	  		// x position of data point in pixel
	  		x_ratio = chartWidth * (getValueX(chartIndex,i) - xMin) / (xMax-xMin);
	  		x_offset = 0;
	  		// Maps xMin to marginLeft and xMax to marginLeft+chartWidth; for example, with range
	  		// 0..10 and width 200, the value 5 lands 100 px right of the margin.
	  		x_pixel = (float)(x_ratio+x_offset+marginLeft);
	  		
	  		// y position of data point in pixel
	  		y_ratio = chartHeight * (getValueY(chartIndex,i) - yMin) / (yMax-yMin);
	  		y_offset = 0;
	  		// Y is flipped so that yMin sits on the bottom edge (marginTop+chartHeight) and yMax
	  		// on marginTop.
	  		y_pixel = (float)(marginTop+chartHeight-y_ratio-y_offset);
	  		
	  		if(i==0) {
	  			line_path.moveTo(x_pixel,y_pixel);
	  		}
	  		else {
	  			line_path.lineTo(x_pixel,y_pixel);
	  		}
	  	}

			int path_length = 1;
		  // Sampling may skip the final index, so x_pixel/y_pixel hold the last point drawn, not
		  // necessarily the last value; end_x starts there for the fill's right edge.
		  line_path.lineTo(x_pixel,y_pixel);
		  float end_x = x_pixel;
		  
		  // draw line to current point
		  if(values != null && myChart.current_point != null) {
		  	
		  	// x position of current point in pixel
		  	x_ratio = chartWidth * (myChart.current_point.valueX - xMin) / (xMax-xMin);
		  	x_offset = 0;
		  	float cur_x = (float)(x_ratio+x_offset+marginLeft);
		  	
		  	// y position of current point in pixel
		  	y_ratio = chartHeight * (myChart.current_point.valueY - yMin) / (yMax-yMin);
		  	y_offset = 0;
		  	float cur_y = (float)(marginTop+chartHeight-y_ratio-y_offset);

	  		// draw line
	  		paint.setStyle(Paint.Style.STROKE);
	  		paint.setStrokeCap(Paint.Cap.ROUND);
	  		paint.setStrokeWidth(line_width);
	  		paint.setColor(line_color);
	  		// This segment is stroked at once and also appended to the path, so the fill below
	  		// includes it.
	  		canvas.drawLine(x_pixel,y_pixel,cur_x,cur_y,paint);
	  		line_path.lineTo(cur_x,cur_y);
	  		end_x = cur_x;
	  		path_length = 2;
		  	}
		  
		  // save path length
		  myChart.pathLength = path_length;

		  // fill area under chart
		  if(fill_color != 0) {
		  	// The copy drops from the line's end straight down to the baseline, runs left to
		  	// marginLeft and closes back to the first point. Filling before stroking keeps the
		  	// line on top.
		  	Path fill_path=new Path(line_path);
		  	fill_path.lineTo(end_x,marginTop+chartHeight);
		  	fill_path.lineTo(marginLeft,marginTop+chartHeight);
		  	fill_path.close();
		  	paint.setStyle(Paint.Style.FILL);
		  	paint.setColor(fill_color);
	  		canvas.drawPath(fill_path,paint);
			  }
		  
		  // draw line chart
		  paint.setStyle(Paint.Style.STROKE);
		  paint.setStrokeCap(Paint.Cap.ROUND);
		  paint.setStrokeWidth(line_width);
		  paint.setColor(line_color);
		  canvas.drawPath(line_path,paint);

		  // mark last data point
		  if(values != null && myChart.current_point != null) {
		  	// The marker sits on the last sampled data point, not the current point: a filled disc
		  	// of radius twice the line width, then a 2 px light grey ring.
		  	paint.setStyle(Paint.Style.FILL);
		  	paint.setColor(line_color);
		  	canvas.drawCircle(x_pixel,y_pixel,line_width*2,paint);
		  	paint.setStyle(Paint.Style.STROKE);
		  	paint.setStrokeWidth(2);
		  	paint.setColor(line_color);
		  	paint.setARGB(255,230,230,230);
		  	canvas.drawCircle(x_pixel,y_pixel,line_width*2,paint);
			  }
	  	}
	}
