/*
 * Provides the abstract base of an Android view that holds several data series, scales them into a
 * plot area and draws a border, optional fill, grid and axis labels before handing each visible
 * series to the subclass's drawChart. Callers add series with addChart and feed points with
 * addChartPoint, which scales them by the unit factors and widens the data bounds while dynamic
 * bounds are on; setXBounds and setYBounds fix them instead. Each onDraw copies the data bounds
 * into xMin..xMax and yMin..yMax and derives margins from the view height, and drawGrid may
 * rebuild the labels and round the y range to a tidy interval, which subclasses then read. Series
 * are drawn from last to first, so the first added ends on top.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// ***************************************************************************************************
public abstract class ChartView extends View
{
	/**
	 * It is cleared, refilled with label positions and invalidated on each grid pass.
	 */
	protected ChartViewVerticalLabels vLabelsView = null; // if present, use it to paint the vertical labels
	// ---------------------------------------------------------------------------------------------------
	protected float hlabel_font_f = 1, vlabel_font_f = 1;
	/**
	 * ARGB colors with full alpha, e.g. 0xFFCCCCCC is an opaque light grey.
	 */
	protected int labelColor = 0xFFCCCCCC, gridColor = 0xFFB0B0B0;
	/**
	 * The _f values are fractions of the view height turned into pixels in onDraw; a nonzero
	 * marginBot_px replaces marginBot_f, and marginTop is always 0.3 of the bottom margin.
	 */
	protected float marginTop, marginBot, marginBot_f = 0.1f, marginBot_px = 0, marginLeft, marginLeft_f=0, marginRight=0, marginRight_f=0;
	/**
	 * Plot area size in pixels, recomputed on every onDraw from the view size minus the margins.
	 */
	protected float chartHeight,chartWidth;
	/**
	 * Only the bar subclass sets this; drawGrid then draws one more vertical line than there are
	 * horizontal labels.
	 */
	protected boolean isBarView = false;
	// ---------------------------------------------------------------------------------------------------	
	protected Paint paint = new Paint();
	// ---------------------------------------------------------------------------------------------------
	protected List<ChartViewSeries> chartList = new ArrayList <ChartViewSeries> ();
	/**
	 * One horizontal label per vertical grid line, left to right.
	 */
	private List<String> hLabels = new ArrayList <String> ();
	/**
	 * One vertical label per horizontal grid line, listed from top to bottom.
	 */
	private List<String> vLabels = new ArrayList <String> ();
	// ---------------------------------------------------------------------------------------------------	
	private boolean dynamic_labels = false;
	/**
	 * Grid line counts used when labels are generated; the steps only scale the placeholder
	 * numbers shown before any data exists.
	 */
	private int dynamic_vlines = 10, dynamic_hlines = 8, dynamic_hlines_step = 1, dynamic_vlines_step = 1;
	/**
	 * The display size is read once at construction and sets the label text size; height and width
	 * come from onSizeChanged.
	 */
	private int display_width, display_height, height, width;
	private Display display;
	private String title = "";
	// ---------------------------------------------------------------------------------------------------
	private boolean xDynamicBounds = true, yDynamicBounds = true;
	/**
	 * Bounds start inverted, max below min, so the first point sets both; drawGrid reads max < min
	 * as no data yet. -(1<<31) evaluates to Integer.MIN_VALUE.
	 */
	private float yMaxData=-(1<<31), yMinData= Integer.MAX_VALUE, xMaxData=-(1<<31), xMinData= Integer.MAX_VALUE;
	/**
	 * Bounds actually used for scaling; onDraw overwrites them from the data bounds each pass, and
	 * drawGrid may widen the y pair.
	 */
	protected float yMax=0, yMin=0, xMax=0, xMin=0;
	// --------------------------------------------------------------------------------------------------------------
	// fixed viewport
	private double viewportStart, viewportSize;
	// --------------------------------------------------------------------------------------------------------------
	protected double unit_factor_x = 1, unit_factor_y = 1;
	// ---------------------------------------------------------------------------------------------------
	private int fillColor=0;
	
	/**
	 * Supplies a series' points on demand; once set, getNumValues, getValueX and getValueY read
	 * from it instead of the stored list.
	 */
	public abstract static class ChartViewFunction
	{
		public abstract double getY(int nVal);
		public abstract double getX(int nVal);
		public abstract int numValues ();
	}
	
	protected class ChartViewData
	{
		/**
		 * Values are stored after multiplying by the unit factors.
		 */
		double valueX, valueY;
		/**
		 * Zero means use the series line color.
		 */
		int color;
		//
		ChartViewData(double x, double y)
		{ this.valueX=x; this.valueY=y; this.color=0; }
		ChartViewData(double x, double y, int color)
		{ this.valueX=x; this.valueY=y; this.color=color; }
	}
	
	protected class ChartViewSeries
	{
		/**
		 * Points in insertion order; addChartPoint keeps no two consecutive entries with the same
		 * x.
		 */
		ArrayList <ChartViewData> values = new ArrayList <ChartViewData> ();
		String description;
		// line color 
		int line_color=0xFF0077CC, fill_color=0; // don't draw area if fill color is zero
		float line_width=3;
		int pathLength = 0;
		// visibility
		boolean visible = true;
		//
		ChartViewData current_point;
		//
		ChartViewFunction function;
		//
		ChartViewSeries(String desc, int line_color, int fill_color, float line_width)
		{ 
			this.description=desc; this.line_color=line_color; 
			this.fill_color = fill_color; this.line_width = line_width; current_point = null; function = null; 
		}
		//
		void clear () { values.clear(); }
		/**
		 * Counts stored points only, not those of an attached function.
		 */
		int size () { return values.size(); }
	}
	
	// *****************************************************************************
	public ChartView(Context context) 
	{ super(context); constructor (context); }

	// *****************************************************************************
	public ChartView(Context context, AttributeSet attrs)
	{ super(context, attrs); constructor(context); }

	// *****************************************************************************
	public ChartView(Context context, AttributeSet attrs, int defStyle)
	{ super(context, attrs, defStyle); constructor(context); }
	
	// *****************************************************************************
	public void setUnitFactorX (double value) { unit_factor_x =value; }
	public void setUnitFactorY (double value) { unit_factor_y =value; }
	
	// *****************************************************************************
	public void setVerticalLabelsView(ChartViewVerticalLabels vvl)
	{ vLabelsView = vvl; }
	
	// *****************************************************************************
	public void setFunction(int nSeries, ChartViewFunction func)
	{
		// Like the other per-series setters, an index outside chartList throws from List.get.
		chartList.get(nSeries).function = func;
	}
	
	// *****************************************************************************
	public int getNumValues (int nSeries)
	{
		ChartViewSeries series = chartList.get(nSeries);
		// Each of these three getters prefers the function when one is attached, so a series can
		// be fed either way.
		return series.function!=null?series.function.numValues():series.values.size();  
	}
	
	// *****************************************************************************
	protected double getValueX(int nSeries, int nValue)
	{
		ChartViewSeries series = chartList.get(nSeries);
		return series.function!=null?series.function.getX(nValue):series.values.get(nValue).valueX;  
	}
	
	// *****************************************************************************
	protected double getValueY(int nSeries, int nValue)
	{
		ChartViewSeries series = chartList.get(nSeries);
		return series.function!=null?series.function.getY(nValue):series.values.get(nValue).valueY;
	}
	
	// *****************************************************************************
    private void constructor(Context context)
    {
        // Captures the screen size once; the text size in drawGrid is 4% of this width, not of the
        // view width.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        //
        Point size = new Point();
        display.getSize(size); display_width = size.x; display_height = size.y;
   }
    
    // *****************************************************************************
    protected String format (String text, Object... param)
    { return String.format(Locale.US, text, param); }

    // *****************************************************************************
	public void clear () 
	{ 
		// Removes every series and label, re-enables dynamic bounds, undoing setXBounds and
		// setYBounds, and restores the inverted empty bounds.
		chartList.clear(); 
		hLabels.clear(); 
		vLabels.clear();
		// 
		xDynamicBounds = true; yDynamicBounds = true;
		yMaxData=-(1<<31); yMinData= Integer.MAX_VALUE; xMaxData=-(1<<31); xMinData= Integer.MAX_VALUE;
		xMax=0; xMin=0; yMax=0; yMin=0;
	}

	// *****************************************************************************	
	public int addChart (String description, int line_color, int fill_color, float line_width)
	{ 	
		chartList.add(new ChartViewSeries(description, line_color, fill_color, line_width));
		// The returned index is the nSeries argument for the other methods; removeChart shifts the
		// indices of later series down by one.
		return chartList.size()-1;
	}

	// *****************************************************************************	
	public void removeChart (int nSeries)
	{ 	
		// Data bounds are left as they were, so points of the removed series still count toward
		// them.
		chartList.remove(nSeries);
		return;
	}
	
	// *****************************************************************************	
	public void clearAllCharts ()
	{ for (int count = 0 ; count<chartList.size(); count++) clearChart (count); }
	
	// *****************************************************************************	
	public void clearChart (int nSeries)
	{ 	
		// The bounds are shared, so while dynamic they are reset for all series, not only this
		// one, and grow again only as new points arrive.
		ChartViewSeries series = chartList.get(nSeries);
		series.clear();
		// reset dynamic bounds
		if  (xDynamicBounds == true) { xMinData= Integer.MAX_VALUE; xMaxData=-(1<<31); xMin=0; xMax=0; }
		if  (yDynamicBounds == true) { yMaxData=-(1<<31); yMinData= Integer.MAX_VALUE; yMax=0; yMin=0; }
		
		return;
	}
	
	// *****************************************************************************	
	public void setVisible(int nSeries, boolean visible)
	{  chartList.get(nSeries).visible = visible; }
	
	// *****************************************************************************	
	public void setFillColor (int nSeries, int fill_color)
	{ chartList.get(nSeries).fill_color = fill_color; }

	// *****************************************************************************	
	public void addChartPoint (int nSeries, double valX, double valY)
	{ addChartPoint (nSeries, valX, valY, 0); }
	
	// *****************************************************************************
	public void setCurrentPoint(int nSeries, double valX, double valY)
	{
		// Scaled and counted in the bounds like addChartPoint, but kept as a separate marker
		// rather than added to values.
		valX *= unit_factor_x; valY *= unit_factor_y;
		if (xDynamicBounds == true) { if (valX>xMaxData) xMaxData = (float) valX; if (valX < xMinData) xMinData = (float) valX; }
		if (yDynamicBounds == true) { if (valY>yMaxData) yMaxData = (float) valY; if (valY < yMinData) yMinData = (float) valY; }
		ChartViewSeries series =  chartList.get(nSeries);
		series.current_point = new ChartViewData(valX, valY);
	}

	// *****************************************************************************	
	public void addChartPoint (int nSeries, double valX, double valY, int valColor)
	{
		// Scaling comes first, so the bounds and stored points are in scaled units, e.g. valX 2
		// with unit_factor_x 1000 stores 2000.
		valX *= unit_factor_x; valY *= unit_factor_y;
		if (xDynamicBounds == true) { if (valX>xMaxData) xMaxData = (float) valX; if (valX < xMinData) xMinData = (float) valX; }
		if (yDynamicBounds == true) { if (valY>yMaxData) yMaxData = (float) valY; if (valY < yMinData) yMinData = (float) valY; }
		ChartViewSeries series =  chartList.get(nSeries);
		ArrayList <ChartViewData> v = series.values;
		// if last point had same value, overwrite
		int pSize = v.size();
		// A point with the same x as the last one only replaces its y: adding (5,1) then (5,3)
		// leaves one point (5,3), and the new color and current point are not touched.
		if (pSize>0 && v.get(pSize-1).valueX == valX) { v.get(pSize-1).valueY = (float) valY; }
		else
		{
			v.add(new ChartViewData(valX, valY, valColor));
			// The current point follows the latest appended point when one was set.
			if (series.current_point!=null) { series.current_point.valueX = valX; series.current_point.valueY = valY; }
		}
		return;
	}
	
	// *****************************************************************************
	public abstract void drawChart (Canvas canvas, int nSeries);
	
	// *****************************************************************************
	public void addHorizontalLabel (String val)
	{ hLabels.add(val); }

	// *****************************************************************************
	public void addVerticalLabel (String val)
	{ vLabels.add(val); }

	// *****************************************************************************
	public void delHorizontalLabel (int nLabel)
	{ hLabels.remove(nLabel); }

	// *****************************************************************************
	public void delVerticalLabel (int nLabel)
	{ vLabels.remove(nLabel); }

	// *****************************************************************************
	public void clearHorizontalLabels ()
	{ hLabels.clear(); }
	
	// *****************************************************************************
	public void clearVerticalLabels ()
	{ vLabels.clear(); }

	// *****************************************************************************
	public void setHorizontalLabel (int nLabel, String text)
	{ if (nLabel>=0 && nLabel<hLabels.size()) hLabels.set(nLabel, text); }

	// *****************************************************************************
	public void setVerticallLabel (int nLabel, String text)
	{ if (nLabel>=0 && nLabel<vLabels.size()) vLabels.set(nLabel, text); }

	// *****************************************************************************
	public void setDynamicXBounds (boolean value)
	{ xDynamicBounds = value; }
	
	// *****************************************************************************
	public void setDynamicYBounds (boolean value)
	{ yDynamicBounds = value; }
	
	// *****************************************************************************
	public void setXBounds (double xMin, double xMax)
	{ xMinData = (float) xMin; xMaxData = (float) xMax; xDynamicBounds = false; }
	
	// *****************************************************************************
	public void setYBounds (double yMin, double yMax)
	{ yMinData = (float) yMin; yMaxData = (float) yMax; yDynamicBounds = false; }
	
	// *****************************************************************************
	public void setTitle (String text) 
	{ title = text; }
	
	// *****************************************************************************
	public void setMarginLeft(float f) { marginLeft_f = f; }
	// *****************************************************************************
	public void setMarginRight(float f) { marginRight_f = f; }
	// *****************************************************************************
	public void setMarginBot(float f) { marginBot_f = f; }
	// *****************************************************************************
	public void setMarginBotPix(int pix) { marginBot_px = pix; }
	
	// *****************************************************************************
	public void setFillColor(int color) { fillColor = color; }
	// *****************************************************************************
	public void setGridColor(int color) { gridColor = color; }
	// *****************************************************************************
	public void setLabelColor(int color) { labelColor = color; }
	
	// *****************************************************************************
	public void setLabelFontFactors (float faktor_horizontal, float faktor_vertical)
	{ hlabel_font_f = faktor_horizontal; vlabel_font_f = faktor_vertical; }
	
	// *****************************************************************************
	public void setDynamicLabels (boolean enable) { dynamic_labels = enable; }

	// *****************************************************************************
	public void setDynamicHLines (int num) { dynamic_hlines = num; }
	// *****************************************************************************
	public void setDynamicHLines (int num, int step) { dynamic_hlines = num; dynamic_hlines_step = step; }

	// *****************************************************************************
	public void setDynamicVLines (int num) { dynamic_vlines = num; }
	// *****************************************************************************
	public void setDynamicVLines (int num, int step) { dynamic_vlines = num; dynamic_vlines_step = step; }
	
	// *****************************************************************************	
	public void setViewPort (double start, double size) 
	{ viewportStart = start; viewportSize = size; }
	
	// *****************************************************************************
	// draw grid  
	private void drawGrid (Canvas canvas)
	{
		int count;

		// The paint is shared with onDraw and drawChart, so each section sets the style, width and
		// color it needs.
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL);
		
		// Still 0 when the vertical labels use it; the bar offset is assigned only later for the
		// horizontal labels.
		float x_off = 0;
		
		// create labels at runtime
		if (dynamic_labels==true)
		{
			// With dynamic labels the lists are rebuilt on every draw, discarding labels added by
			// callers.
			hLabels.clear(); vLabels.clear();
			
			if (xMaxData < xMinData) // Nothing present yet :-) 
			{
				// Placeholder labels before any x data: dynamic_vlines 10 and step 1 give a blank
				// followed by 1 to 9.
				hLabels.add(" ");
				for (count = 1; count < dynamic_vlines; count++)
				{ 
					int nval = count*dynamic_vlines_step; 					
					hLabels.add(format("%d", nval));
				}
			}
			else
			{
				// The interval is derived from xMaxData*100 reduced to one leading digit. E.g.
				// xMaxData 3.7 gives 370, then 37 with multi 10, then 3.7 with multi 100.
				double interval = 1, faktor = (int) (xMaxData*100);
				int multi = 1;
				 
				while(faktor > 10) { faktor /= 10.0; multi *= 10; }
				// The leading value snaps down to 1, 2.5 or 5; in the example 3.7 becomes 2.5, so
				// the interval is 250 in thousandths of an x unit.
				if (faktor < 2.5) faktor = 1; else if (faktor < 5.0) faktor = 2.5; else if (faktor < 10.0) faktor = 5;
				interval = faktor * multi;
				
				// Example: 3700 / 250 gives 14 slices, under 15 so not doubled, then 15 lines
				// after the increment.
				int nSlices = (int) ((xMaxData*1000)/interval);
				if (nSlices>15) { interval *= 2; nSlices /= 2; }
				nSlices++;
				xMin = xMinData; xMax = xMaxData;
				
				// The first line and every odd one get blank labels, so text appears on every
				// second line.
				hLabels.add("");
				for (count=1; count<nSlices; count++) 
				{
					if (count%2==1) { hLabels.add(""); continue; }
					
					double val = count*interval;
					// The label shows val/1000 with just enough decimals: 50 gives 0.050, 500
					// gives 0.5, 1000 gives 1, 1250 gives 1.25.
					if (val<100)
						hLabels.add (format("%.3f", val/1000));
					else
					{	
						if ( ((int) val) % 1000 == 0)
							hLabels.add (format("%.0f", val/1000));
						else if ( ((int) val) % 100 == 0)
							hLabels.add (format("%.1f", val/1000));
						else hLabels.add (format("%.2f", val/1000));
					}
				}
			}
			
			// Placeholder y labels before any data run from (dynamic_hlines-1)*step down to 0, top
			// to bottom.
			if (yMaxData < yMinData) // Nothing present yet :-)
			{ for (count = dynamic_hlines-1; count >=0; count--) vLabels.add(format("%d", dynamic_hlines_step*count)); }		
			else
			{				
				double interval;
				// The raw step snaps up to the next of 1, 2, 5, 10, 20, 25, 50, 100, 200, 250,
				// 500; anything over 250 becomes 500. E.g. data 0..130 with 8 lines gives 16.25,
				// snapped to 20.
				interval = (yMaxData-yMinData)/dynamic_hlines;
				if (interval > 250) interval = 500;
				else
				if (interval > 200) interval = 250;
				else
				if (interval > 100) interval = 200; 
				else
				if (interval > 50) interval = 100;
				else
				if (interval > 25) interval = 50;
				else
				if (interval > 20) interval = 25;
				else
				if (interval > 10) interval = 20;
				else
				if (interval > 5) 	interval = 10;
				else
				if (interval > 2) 	interval = 5;
				else
				if (interval > 1) 	interval = 2;
				else interval = 1;
				
				// Rounded down to a multiple of interval. For example, 12 / 25 -> 0.
				yMin = (float) (interval * Math.floor(yMinData/interval));
				if (yDynamicBounds == true) 
				{
					// If the data minimum sits within a quarter interval above yMin, one more step
					// is added below; yMin > 0 keeps the result at or above zero. E.g. yMinData
					// 41, interval 20: yMin 40, then 20.
					if (yMin > 0 && yMinData - yMin < 0.25f * interval) yMin -= interval;
				}
				// yMax climbs from yMin until strictly above the data maximum, then gains a step
				// if the margin is under a quarter interval; 130 with interval 20 gives 140, and
				// 10 clears the 5 threshold.
				yMax = yMin;
				
				while (yMax <= yMaxData) yMax += interval;
				if (yDynamicBounds == true) 
				{
					if (yMax - yMaxData  < 0.25f * interval) yMax += interval;
				}
				

				// The padding below runs only with dynamic bounds: it adds a step below while yMin
				// stays at or above zero, otherwise above, until dynamic_hlines is reached. In the
				// example yMin is 0, so yMax grows to 160 and nSlices goes from 7 to 8.
				int nSlices = (int) ((yMax-yMin)/interval);
				// just pad to dynamic_hlines
				while (true)
				{
					if ( yDynamicBounds == true && nSlices<dynamic_hlines)
					{ 
						if (yMin>= interval) { yMin -= interval; nSlices = nSlices + 1; }
						if (nSlices == dynamic_hlines) break;
						yMax += interval;
						nSlices = nSlices + 1;
					}
					else break;
				}
				
				// Labels are added from the top value down, nSlices + 1 in all, matching the
				// top-to-bottom drawing order.
				for (count = nSlices; count >=0; count--)
				{
					double value = yMin+count*interval;

					// Negative values get a blank label.
					if (value>=0)vLabels.add(format("%.0f", value));
						else	 vLabels.add(" ");
				}
			}
		}
		
		// grid text size
		float text_size = 0.04f*display_width;
							
		// vLabels.size() = count of horizontal lines
		if (vLabels.size()>0)
		{
			Rect bounds = new Rect ();
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setTextSize(vlabel_font_f*text_size);
			// Only the first label is measured; bounds.top is negative, so subtracting half of it
			// moves each baseline down by half the text height.
			paint.getTextBounds(vLabels.get(0), 0, vLabels.get(0).length(), bounds);
			int font_height = bounds.top;
			int font_width = bounds.right;
			
			if (vLabelsView!=null) 
			{
				vLabelsView.clear();
				vLabelsView.setTextSize(vlabel_font_f*text_size);
			}
						
			// Horizontal lines are spread evenly, e.g. 9 labels over a 400 px plot gives 50 px
			// spacing.
			float originY = chartHeight/(vLabels.size()-1);
			
			for (count=0; count<vLabels.size(); count++)
			{
				String text;
				text = vLabels.get(count);
				// calculate text field 
				float posY = marginTop + count*originY;	
				float posY1 = posY - font_height/2;
				// Vertical labels are right-aligned at 80% of the left margin, just left of the
				// plot area.
				float posX = marginLeft*0.8f - x_off;

				// draw labels into views?
				if (vLabelsView == null)
				{					
					paint.setColor(labelColor);
					paint.setAntiAlias(true);
					canvas.drawText(text, posX, posY1, paint);
				}
				else vLabelsView.addLabel(text, posY1 + 2);
				
				// draw lines in canvas
				float scaleX = marginLeft+chartWidth;
				// Grid lines are drawn without anti-aliasing, so the 1 px lines stay sharp.
				paint.setColor(gridColor);
				paint.setAntiAlias(false);
				canvas.drawLine(marginLeft, posY, scaleX, posY, paint);
			}
			
			// Invalidated once after all labels are added, so the label view redraws with the full
			// set.
			if (vLabelsView != null) vLabelsView.invalidate();
		}
		
		if (hLabels.size()>0)
		{
			int nlv = hLabels.size();
			// A bar view gets one extra line so each label has its own slot, e.g. 5 labels give 6
			// lines and 5 slots.
			int numLines = isBarView?nlv+1:nlv;
			// chart width / (num lines-1)
			float scaleY = chartWidth/(numLines-1);
			x_off = 0;
			// Bar labels shift by half a slot plus 0.5% of the plot width so they sit under the
			// bar centres.
			if (isBarView) x_off = (int) (scaleY/2+chartWidth/200);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(hlabel_font_f*text_size);
			for (count=0; count<numLines; count++) // vertical grid lines
			{
				float scaleX = marginLeft+count*scaleY;

				paint.setColor(gridColor);
				paint.setAntiAlias(false);
				// height - marginBot equals marginTop + chartHeight, so vertical lines span
				// exactly the plot area.
				canvas.drawLine(scaleX,marginTop,scaleX,height-marginBot, paint);

				if (count<nlv)
				{
					paint.setColor(labelColor);
					paint.setAntiAlias(true);
					// Label baselines sit at 30% of the bottom margin above the view's bottom
					// edge.
					canvas.drawText(hLabels.get(count), scaleX+x_off, height-marginBot*0.3f, paint);
				}
			}
		}
		
		return;
	}
	
	
	// *****************************************************************************
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int s_width = MeasureSpec.getSize(widthMeasureSpec);
		int s_height = MeasureSpec.getSize(heightMeasureSpec);
		
		// A positive layout width or height wins over the measure spec; MATCH_PARENT and
		// WRAP_CONTENT are negative, so those fall back to the spec size. getLayoutParams must be
		// set by then.
		int set_width = getLayoutParams().width, set_height = getLayoutParams().height;
		if (set_width<=0) set_width = s_width;
		if (set_height<=0) set_height = s_height;
		setMeasuredDimension(set_width,  set_height);
	}
	
	// *****************************************************************************
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		// Saved for onDraw, which derives the margins and plot size from them.
		height = h; width = w;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	// *****************************************************************************
	@Override
	protected void onDraw(Canvas canvas)
	{
		// copy over bounds
		
		xMax = xMaxData; xMin = xMinData; yMax = yMaxData; yMin = yMinData;

		// current margins
		marginLeft = marginLeft_f*height;
		// Both side margins scale with the view height, not its width, e.g. height 300 and
		// marginLeft_f 0.1 give 30 px.
		marginRight = marginRight_f*height;
		// either relative or absolute margin
		if (marginBot_px != 0) marginBot = marginBot_px;
						  else marginBot = marginBot_f*height;
		// E.g. height 300 with marginBot_f 0.1 gives a bottom margin of 30, a top margin of 9 and
		// a plot height of 261.
		marginTop = 0.3f*marginBot;

		chartHeight = height - marginBot - marginTop;
		chartWidth = width - marginLeft - marginRight;
						
		// fill?
		if (fillColor!=0)
		{
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(fillColor);
			// The fill covers only the plot area, behind the grid and series drawn afterwards.
			canvas.drawRect(marginLeft, marginTop, marginLeft+chartWidth, marginTop+chartHeight, paint);
		}
		
		paint.setStrokeWidth(1);
		// Outline style for the border; drawGrid switches to FILL, and subclasses inherit
		// whichever style was set last.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);

		// border rectangle 
		paint.setColor(gridColor);
		paint.setAntiAlias(true);
		canvas.drawRect(marginLeft, marginTop, marginLeft+chartWidth, marginTop+chartHeight, paint);
		
		// draw grid
		if ((hLabels.size()>0 && vLabels.size()>0)==true || dynamic_labels==true) { drawGrid (canvas); }
		
		// drawGrid leaves anti-aliasing off after its grid lines, so it is turned back on for the
		// series.
		paint.setAntiAlias(true);
		// draw chart
		for (int count = chartList.size()-1; count>=0; count--)
		{
			// Hidden series keep their points and still count toward the shared bounds.
			if (chartList.get(count).visible==true) drawChart (canvas, count);
		}

						
	}
}
