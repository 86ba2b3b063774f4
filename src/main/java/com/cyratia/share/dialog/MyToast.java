/*
 * A short toast with its own view: a TextView inside a LinearLayout, placed a fixed fraction of
 * the way down the screen. Without a shape resource the text is black on white. With one, the text
 * is white on that shape with 15 dp corners. The setters restyle the text after construction, and
 * show_long switches to the long duration before showing.
 */
package com.cyratia.share.dialog;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MyToast extends Toast {
	LinearLayout layout;
	TextView tv;
	Context context;
	
  private int DipToPixels(float Value) {
		float density = context.getResources().getDisplayMetrics().densityDpi;
		return (int)(Value * (density / 160f) + 0.5);
  	}

  public MyToast(Context ctx,String msg,int shape_id) {
  	super(ctx);
  	context=ctx;
		WindowManager wm = (WindowManager) ctx.getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		// s_mul is the number of pixels in 1 dp, used to scale the padding and corner radius.
		int s_mul = (int)(DipToPixels(1));

		// --- text view, linear layout ---
		layout = new LinearLayout(ctx);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		tv = new TextView(context);

		if(shape_id==0) {
			tv.setBackgroundColor(0xFFFFFFFF);
			tv.setTextColor(0xFF000000);
			}
		else {
			// The cast requires the resource to load as a GradientDrawable.
			GradientDrawable d=(GradientDrawable)ctx.getResources().getDrawable(shape_id);
			d.setCornerRadius(s_mul*15);
			tv.setBackground(d);
			tv.setTextColor(0xFFFFFFFF);
			}
		
		tv.setTextSize(18);
		tv.setPadding(s_mul*10,s_mul*6,s_mul*10,s_mul*6);
		tv.setText(msg);
		layout.addView(tv,params);

		// The offset is measured from the top; for example, a screen 2000 px tall puts the toast
		// 1520 px down.
		setGravity(Gravity.TOP,0,(int)(0.76f*height)); 
		setDuration(LENGTH_SHORT);
		setView(layout);
  		}

	public void setTextColor(int txt_clr) {tv.setTextColor(txt_clr);}
	public void setTextSize(int txt_size) {tv.setTextSize(txt_size);}
	public void setTextStyle(int txt_style) {tv.setTypeface(null,txt_style);}
	/**
	 * The long duration stays set for any later show.
	 */
	public void show_long() { setDuration(LENGTH_LONG); show(); }
	}
