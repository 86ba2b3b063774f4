/*
 * Builds a modal ListPopupWindow menu. Items go into four parallel lists through add. finish then
 * builds the adapter and popup once, using the settings held at that moment. show calls finish
 * before opening. A row click reports the item's id to callMenuAction, and dismissal calls
 * dismissHandler; both are empty hooks for subclasses. Settings such as width, anchor and offsets
 * must be set before the first show or finish, because later calls reuse the popup already built.
 */
package com.cyratia.share.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyPopupMenu {
	
  public static int STYLE_TRADITIONAL = 0;
  public static int STYLE_HOLO_DARK = 1;
  public static int STYLE_HOLO_LIGHT = 2;
  public static int STYLE_MATERIAL_DARK = 3;
  public static int STYLE_MATERIAL_LIGHT = 4;
  
  /**
   * Indexed by the STYLE_ constants; entry 0, the traditional style, wraps the context with theme
   * 0.
   */
  public static int menu_styles[] = {
  		0,
  		android.R.style.Theme_Holo,
  		android.R.style.Theme_Holo_Light,
  		android.R.style.Theme_Material,
  		android.R.style.Theme_Material_Light
  		};

  public static int def_style = STYLE_HOLO_LIGHT;
  /**
   * Each menu copies def_style when created, so setStyle only affects menus made afterwards.
   */
  int style = def_style;
  public static void setStyle(int s) { def_style = s; }
  public static int getStyle() { return def_style; }
  Context context;
  Handler handler;
  int width,height;
  int h_offset,v_offset;
  int anim_style = 0;
  boolean auto_dismiss = true;
  int textSize = 17;
  View anchor;
  View selected_view;
  long selected_id;
  ListPopupWindow popup;

  ArrayAdapter<CharSequence> adapter = null;
  
  CharSequence[] items = null;
  List<CharSequence> name_list;
  List<Integer> icon_list,id_list,clr_list;

  public MyPopupMenu(Context _context) {
  	context = new ContextThemeWrapper(_context,menu_styles[style]);
  	handler = new Handler();
  	name_list = new ArrayList<CharSequence>();
  	icon_list = new ArrayList<>();
  	id_list = new ArrayList<>();
  	clr_list = new ArrayList<>();
  
		height = ViewGroup.LayoutParams.WRAP_CONTENT;
		width = pix(230);
  	}
  
	/**
	 * Converts dp to pixels with rounding; for example, 230 dp at 320 dpi gives 230*2+0.5, which
	 * is 460.
	 */
	int pix(float dp) { return (int)( dp * (context.getResources().getDisplayMetrics().densityDpi / 160f) + 0.5); }
 
	public void setTextSize(int t) { textSize = t; }
	public void setAutoDismiss(boolean t) { auto_dismiss = t; }
	public View getSelectedView() { return selected_view; }
	public long getSelectedItemId() { return selected_id; }
	public void setAnchorView(View v) { anchor=v; }
	public void setAnimationStyle(int s) { anim_style=s; }
	
	public void setHorizontalOffset(int h) { h_offset=h; }
	public void setVerticalOffset(int v) { v_offset=v; }
	public void setWidth(int w) { width=w; }
	public void setHeight(int h) {
		if(h==0) h=ViewGroup.LayoutParams.WRAP_CONTENT;
		height=h;
		}
	
	/**
	 * Text color defaults to opaque black, or opaque white for a dark style.
	 */
	public void add(CharSequence name,int icon,int id) {
		name_list.add(name);
		icon_list.add(icon);
		id_list.add(id);
		clr_list.add((style == STYLE_HOLO_DARK || style == STYLE_MATERIAL_DARK) ? 0xFFFFFFFF : 0xFF000000);
		}

	/**
	 * Adds in a different order from the other add, but every list still grows by one, so the
	 * lists stay aligned by index.
	 */
	public void add(CharSequence name,int icon,int color,int id) {
		name_list.add(name);
		icon_list.add(icon);
		clr_list.add(color);
		id_list.add(id);
		}
	
	public int getSize() { return name_list.size(); }
	public String getName(int idx) { return name_list.get(idx).toString(); }
	public int getIcon(int idx) { return icon_list.get(idx); }
	public int getId(int idx) { return id_list.get(idx); }
	
	public void finish() {
		// One-shot: once the adapter exists, later add calls no longer change the displayed rows.
		if(adapter != null) return;
		items = name_list.toArray(new CharSequence[0]);
  	// Resource 0 is enough because getView builds each row itself.
  	adapter = new ArrayAdapter<CharSequence>(context,0,items) {
			@Override
			public View getView(final int pos,View v,ViewGroup p) {
				LinearLayout row_layout=new LinearLayout(context);
				
				int bg_clr = 0xFFFFFFFF;
				if(style == STYLE_HOLO_DARK || style == STYLE_MATERIAL_DARK) bg_clr = 0xFF000000;
				row_layout.setBackgroundColor(bg_clr);
				final int bg_clr1=bg_clr;
				
				int icon_id=icon_list.get(pos);
				int txt_clr=clr_list.get(pos);

				// An icon id of 0 means the row shows only text.
				if(icon_id != 0) {
					ImageView img=new ImageView(context);
					img.setImageResource(icon_id);
					img.setPadding(pix(8),pix(6),pix(6),pix(6));
					row_layout.addView(img);
				 	}
				
				TextView txt=new TextView(context);
				txt.setPadding(pix(7),pix(7),pix(7),pix(8));
				txt.setTextSize(textSize);
				txt.setSingleLine(true);
				txt.setTextColor(txt_clr);
				txt.setText(items[pos]);
				row_layout.addView(txt);
				
				txt.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				
				// highlight touched row for one second
				row_layout.setOnTouchListener(new View.OnTouchListener() {
					@Override
			    public boolean onTouch(View v,MotionEvent event) {
			    	// The grey highlight is reset after 1000 ms through handler, which runs the
			    	// reset on the thread that built the menu. Returning false lets the popup
			    	// still receive the click.
			    	if(event.getAction()==MotionEvent.ACTION_DOWN) {
			    		  v.setBackgroundColor(0xFFDDDDDD);
				    		final Timer timer=new Timer();
				    		TimerTask task=new TimerTask() {
				    			@Override
				    	    public void run() {
				    	      handler.post(new Runnable() {
			              public void run() {
			        				v.setBackgroundColor(bg_clr1);
			              	}});
				    	      timer.cancel();
				    	    	}};
				    	timer.schedule(task,1000);
			        }
			    	return false;
					  }
			    });
				return row_layout;
				}
  		};

  	popup=new ListPopupWindow(context) {};
		popup.setAdapter(adapter);
  	popup.setModal(true);
  	popup.setWidth(width);
  	popup.setHeight(height);
  	popup.setAnchorView(anchor);
  	popup.setHorizontalOffset(h_offset);
  	popup.setVerticalOffset(v_offset);
  	if(anim_style != 0) popup.setAnimationStyle(anim_style);

  	popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> p,final View v,int pos,long id) {
		    // With auto_dismiss, the popup closes before callMenuAction runs; selected_id keeps
		    // the adapter's row id, while the hook gets the id given to add.
		    if(auto_dismiss) popup.dismiss();
		    selected_id=id;
		    selected_view=v;
		    callMenuAction(v,pos,id_list.get(pos));
		  	}
  		});
  	
  	popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				dismissHandler();
				}
  		});
		}
	
	public void show(int h_offset,int v_offset,int anim_style) {
		finish();
		// A value of 1 or -1 is shorthand for a large shift: 1000 or -1000 px horizontally, or
		// -100 px vertically. A value of 0 keeps the offset set before finish.
		if(h_offset==1) h_offset=1000;
		if(h_offset==-1) h_offset=-1000;
		if(v_offset==-1) v_offset=-100;
		if(h_offset != 0) popup.setHorizontalOffset(h_offset);
		if(v_offset != 0) popup.setVerticalOffset(v_offset);
		if(anim_style != 0) popup.setAnimationStyle(anim_style);
		popup.show();
		}

	public void show(int h_offset,int v_offset) {
		show(h_offset,v_offset,0);
		}

	public void show() {
		show(0,0,0);
		}

	/**
	 * Like dismiss, this needs the popup that finish or show builds.
	 */
	public void dismiss(int anim_style) {
		popup.setAnimationStyle(anim_style);
		popup.dismiss();
		}

	public void dismiss() {
		popup.dismiss();
		}

	public void callMenuAction(View v,int pos,int id) {
		}
	
	public void dismissHandler() {
		}
	}
