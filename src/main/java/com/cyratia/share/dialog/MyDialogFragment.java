/*
 * Builds a dialog entirely in code: an optional title row with image buttons, a message, one
 * custom view or list, and up to three equal-width buttons. A caller constructs it with an
 * activity, stores settings through setters, then calls show. show adds the fragment under its
 * tag, and the framework's onCreate, onCreateDialog and onCreateView calls reach createView, which
 * assembles the layout from whatever was stored. Static defaults (theme index, animation, title
 * colour, text sizes, global left image) are shared by every instance and read at construction or
 * layout time. Setters only record values, so they must run before show; the three buttons exist
 * only after createView.
 */
package com.cyratia.share.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class MyDialogFragment extends DialogFragment
{
	/**
	 * Index into dialog_styles; the default 3 selects Theme_Material. Each instance copies it when
	 * constructed, so later changes affect only dialogs created afterwards.
	 */
	public static int def_style = 3;
	public static int def_anim_style = 0;
	static int BACKGROUND_COLOR_DARK = Color.BLACK;
	static int BACKGROUND_COLOR_LIGHT = Color.WHITE;
	public static int TITLE_TEXT_COLOR = 0xFF0077CC;
	public static int TITLE_TEXT_SIZE = 25;
	public static int MESSAGE_TEXT_SIZE = 18;
	/**
	 * Indexed by the STYLE_ constants below, so every style value must lie in 0..4 or the array
	 * lookup throws ArrayIndexOutOfBoundsException.
	 */
	public static int dialog_styles[] = {
		0, android.R.style.Theme_Holo, android.R.style.Theme_Holo_Light, android.R.style.Theme_Material, android.R.style.Theme_Material_Light,
	};
	
	public static int STYLE_TRADITIONAL = 0;
	public static int STYLE_HOLO_DARK = 1;
	public static int STYLE_HOLO_LIGHT = 2;
	public static int STYLE_MATERIAL_DARK = 3;
	public static int STYLE_MATERIAL_LIGHT = 4;
	
	public static void setStyle (int style) {
		def_style = style;
	}
	public static int getStyle() {
		return def_style;
	}
	
	public static void setDefAnimationStyle (int style) {
		def_anim_style = style;
	}
	
	/**
	 * Uses the current static def_style, not any instance's style, to pick the theme.
	 */
	public static Context wrapContext (Context cnt) {
		return new ContextThemeWrapper (cnt, dialog_styles[def_style]);
	}
	
	/**
	 * createView uses this image when an instance's own left image is still 0.
	 */
	public static void setGlobalTitleButtonLeft (int imgId) {
		global_title_button_left_img = imgId;
	}
	
	/**
	 * Field initialisers run before constructor bodies, so constructors without a style argument
	 * pass this value, which already equals def_style, into init.
	 */
	int style = def_style;
	int anim_style = 0;
	boolean fullscreen = false, no_scroll = false;
	String tag = "MyDialogFragment";
	String title, message;
	int backgroundColor = 0;
	int dividerColor = 0xFFAAAAFF;
	int dividerHeight = 1;
	View view;
	int viewLeftMargin = 0;
	int titleTextSize = TITLE_TEXT_SIZE;
	int messageTextSize = MESSAGE_TEXT_SIZE;
	int buttonTextSize = 17;
	int checkBoxTextSize = 18;
	int radioButtonTextSize = 18;
	String button0_text = null;
	String button1_text = null;
	String button2_text = null;
	Button button0 = null, button1 = null, button2 = null;
	int button_count = 0;
	TextView title_tv;
	private int title_button_left_img = 0;
	private int title_button_right_img = 0;
	private int title_button_padding = 0;
	private View title_view_right = null;
	private ImageButton title_button_left = null;
	
	Context context;
	
	ListView listView;
	boolean auto_dismiss = true;
	DialogInterface.OnClickListener onClickListener0, onClickListener1, onClickListener2;
	private DialogInterface.OnClickListener onClickListenerRight, onClickListenerLeft;
	DialogInterface.OnShowListener onShowListener;
	DialogInterface.OnCancelListener onCancelListener;
	DialogInterface.OnDismissListener onDismissListener;
	
	FragmentActivity activity;
	
	Display display;
	ShapeDrawable button_up, button_down;
	View.OnClickListener onTitleClickListener;
	
	private static int global_title_button_left_img = 0;
	
	
	/**
	 * Leaves activity and context null; onCreateView and onCreateDialog then fall back to
	 * getActivity().
	 */
	public MyDialogFragment () {
	}
	public MyDialogFragment  (FragmentActivity activity) {
		init (activity, null, style);
	}
	public MyDialogFragment  (FragmentActivity activity, int style) {
		init (activity, null, style);
	}
	public MyDialogFragment  (FragmentActivity activity, String title) {
		init (activity, title, style);
	}
	public MyDialogFragment  (FragmentActivity activity, String title, int style) {
		init (activity, title, style);
	}
	
	/**
	 * Converts dp to pixels with the scale densityDpi/160, rounding by adding 0.5 before
	 * truncation; at 480 dpi, pix(8) = 0.5 + 8 * 3 = 24.5, giving 24. Needs context to be set.
	 */
	int pix (float x) {
		return (int) (0.5 + x * (context.getResources().getDisplayMetrics().densityDpi / 160.0f));
	}
	
	void init (FragmentActivity activity, String title, int style) {
		this.activity = activity;
		this.title = title;
		this.style = style;
		
		// Every view the dialog creates uses this themed wrapper, so the chosen theme applies to
		// them.
		context = new ContextThemeWrapper (activity, dialog_styles [style]);
		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// button_up is the outlined rectangle used as the idle background of Holo buttons;
		// button_down is the filled title-coloured rectangle shown while a button is pressed.
		button_up = new ShapeDrawable (new RectShape());
		if (this.style == STYLE_HOLO_LIGHT)
			button_up.getPaint().setColor (0xFF707070);
		else
			button_up.getPaint().setColor (0xFF555555);
		
		button_up.getPaint().setStyle (Paint.Style.STROKE);
		button_up.getPaint().setStrokeWidth (2);
		
		button_down = new ShapeDrawable (new RectShape());
		button_down.getPaint().setColor (TITLE_TEXT_COLOR);
		button_down.getPaint().setStyle (Paint.Style.FILL);
		
		// The tag comes from the clock in milliseconds, so two dialogs built in the same
		// millisecond share a tag, and showing the second removes the first.
		tag = String.format ("Diag-%d", System.currentTimeMillis());
	}
	
	@Override
	public Context getContext() {
		return context;
	}
	public Dialog show() {
		return show (false);
	}
	public Dialog show_fullscreen() {
		return show (true);
	}
	/**
	 * Returns null without adding anything when the activity is finishing. The fullscreen flag
	 * must be stored before the commit because onCreateDialog and onCreateView read it.
	 */
	public Dialog show (boolean fullscreen) {
		if (activity.isFinishing()) {
			return null;
		}
		
		this.fullscreen = fullscreen;
		// Setting -1 makes createView skip both this instance's and the global left image, since
		// -1 is neither 0 nor positive.
		if (!fullscreen && title_button_left_img == 0)
			title_button_left_img = -1;
		
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag (tag);
		if (prev != null) {
			ft.remove (prev);
		}
		ft.add (this, tag);
		// The commit only schedules the transaction, so the dialog is normally not created yet and
		// the returned value may be null.
		ft.commitAllowingStateLoss();
		return getDialog();
	}
	
	/**
	 * The state-loss variant avoids the exception dismiss would throw after the activity has saved
	 * its state.
	 */
	@Override
	public void dismiss() {
		super.dismissAllowingStateLoss();
	}
	
	public boolean isShowing () {
		return getDialog() != null  &&  getDialog().isShowing();
	}
	
	/**
	 * Divider colour and height are read from the fields at call time, so later field changes do
	 * not alter this list.
	 */
	public ListView newListView() {
		ListView lv = new ListView (context);
    	lv.setDivider (new ColorDrawable (dividerColor));
    	lv.setDividerHeight (dividerHeight);
    	lv.addFooterView (new View (context));
    	return lv;
	}
	public TextView newTextView() {
		return new TextView (context);
	}
	public EditText newEditText () {
		return new EditText (context);
	}
		
	public TextView newBoxTextView (int color) {
		TextView tv = new TextView (context);
		GradientDrawable bg = new GradientDrawable();
		bg.setCornerRadius (0);
		bg.setColor (color);
		bg.setStroke (pix(1), 0xFF333333);
		tv.setBackground (bg);
		tv.setTextSize (16);
		return tv;
	}
	/**
	 * The ClipDrawable shows a left-aligned share of the rounded red fill in proportion to
	 * progress; the background is transparent with a one-pixel black outline.
	 */
	public ProgressBar newProgressBar () {
		ProgressBar pb = new ProgressBar (context, null, android.R.attr.progressBarStyleHorizontal);
		GradientDrawable gd = new GradientDrawable();
    	gd.setColor  (0xFFAA0000);
		gd.setCornerRadius (pix (8));
    	Drawable d = new ClipDrawable (gd, Gravity.LEFT, ClipDrawable.HORIZONTAL);
    	pb.setProgressDrawable (d);
		
		gd = new GradientDrawable();
		gd.setColor (0x00000000);
		gd.setCornerRadius (pix (8));
		gd.setStroke (1, 0xFF000000);
		pb.setBackground (gd);
		return pb;
	}
	
	public CheckBox newCheckBox () {
		CheckBox cb = new CheckBox (context);
		setButtonDrawable (cb);
		cb.setTextSize (checkBoxTextSize);
		return cb;
	}
	public SeekBar newSeekBar ()
	{
        return new SeekBar (context);
	}
	/**
	 * Searches the view stored by addView; returns null before addView or when the id is absent,
	 * and applies the Holo check drawable to a found box.
	 */
	public CheckBox findCheckBox (int id) {
		if (view == null)
			return null;
		CheckBox cb = (CheckBox) view.findViewById (id);
		if (cb != null)
			setButtonDrawable (cb);
		return cb;
	}
	
	public RadioButton newRadioButton () {
		RadioButton rb = new RadioButton (context);
		rb.setTextSize (radioButtonTextSize);
		rb.setPadding (pix(0), pix(2), pix(0), pix(7));
		setButtonDrawable (rb);
		return rb;
	}
	public RadioButton findRadioButton (int id) {
		if (view == null)
			return null;
		RadioButton rb = (RadioButton) view.findViewById (id);
		if (rb != null)
			setButtonDrawable (rb);
		return rb;
	}
	public Button newButton (String title) {
		return newButton (title, false);
	}
	/**
	 * A title button is flat with grey text 1.4 times buttonTextSize (17 gives 23.8). A normal
	 * button uses buttonTextSize and gets the outlined background only in the Holo styles.
	 */
	public Button newButton (final String title, final boolean title_but) {
		Button button = new Button (context);
		button.setSingleLine (true);
		button.setText (title);
		if (title_but) {
			button.setPadding (0, 0, 0, 0);
			button.setBackground (null);
			button.setTextSize (buttonTextSize * 1.4f);
			button.setTextColor (0xFFA0A0A0);
		} else {
			button.setTextSize (buttonTextSize);
			if (style == STYLE_HOLO_LIGHT  ||  style == STYLE_HOLO_DARK)
				button.setBackground (button_up);
		}
		// The touch listener only recolours the button and returns false, so the click listener
		// still fires. On release or cancel, normal buttons get back their original text colours
		// and background.
		final ColorStateList up_colors = button.getTextColors();
		final Drawable up_background = button.getBackground();
		button.setOnTouchListener (new View.OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent ev) {
				// Forwards each touch so the activity registers user interaction while the dialog
				// has focus.
				activity.onUserInteraction();
				Button button = (Button) v;
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					button.setBackground (button_down);
					button.setTextColor (Color.WHITE);
				}
				if (ev.getAction() == MotionEvent.ACTION_UP  ||  ev.getAction() == MotionEvent.ACTION_CANCEL) {
					if (title_but) {
						button.setTextColor (0xFF606060);
						button.setBackground (null);
					}
					else
					{
						button.setTextColor (up_colors);
						button.setBackground (up_background);
					}
				}
				return false;
			}
		});
		return button;
	}

	public void setAnimationStyle (int style) {
		anim_style = style;
	}
	public void setOnShowListener (DialogInterface.OnShowListener listener) {
		onShowListener = listener;
	}
	/**
	 * Each set call increments button_count, even when it replaces the same slot; only whether the
	 * count is zero matters in createView and add_buttons.
	 */
	public void setNegativeButton (String title, DialogInterface.OnClickListener listener) {
		button1_text = title;
		onClickListener1 = listener;
		button_count ++;
	}
	public void setPositiveButton (String title, final DialogInterface.OnClickListener listener) {
		button2_text = title;
		onClickListener2 = listener;
		button_count ++;
	}
	
	public void setNeutralButton (String title, DialogInterface.OnClickListener listener) {
		button0_text = title;
		onClickListener0 = listener;
		button_count ++;
	}
	
	public void setOnTitleClickListener (View.OnClickListener listener) {
		onTitleClickListener = listener;
	}

	public Button getNegativeButton () {
		return button1;
	}
	public Button getPositiveButton () {
		return button2;
	}
	public Button getNeutralButton () {
		return button0;
	}

	/**
	 * The right title button's listener receives a null dialog and the value 1.
	 */
	public void setTitleButton (int imgId, DialogInterface.OnClickListener listener) {
		title_button_right_img = imgId;
		onClickListenerRight = listener;
	}
	public void setTitleViewRight (View view) {
		title_view_right = view;
	}
	public View getTitleViewRight () {
		return title_view_right;
	}
	/**
	 * An id of 0 means createView may fall back to the global image, but only for fullscreen
	 * dialogs, because show turns 0 into -1 otherwise.
	 */
	public void setTitleButtonLeft (int imgId, DialogInterface.OnClickListener listener) {
		title_button_left_img = imgId;
		onClickListenerLeft = listener;
	}
	public void setTitleButtonPadding (int pad) {
		title_button_padding = pad;
	}
	
	public void setOnCancelListener (DialogInterface.OnCancelListener listener) {
		onCancelListener = listener;
	}
	
	public void setOnDismissListener (DialogInterface.OnDismissListener listener) {
		onDismissListener = listener;
	}
	
	/**
	 * Adds the buttons left to right as negative, neutral, positive, each with weight 1 so they
	 * share the width equally. Listeners receive 1, 0 and 2, the same slot numbers setButtonText
	 * uses, and the dialog then closes unless auto_dismiss was cleared.
	 */
	private void add_buttons (LinearLayout layout)
	{
		if (button_count == 0) {
			return;
		}
		
		LinearLayout lin = new LinearLayout (context);
		lin.setOrientation (LinearLayout.HORIZONTAL);
		if (button1_text != null) {
			button1 = newButton (button1_text);
			button1.setOnClickListener (new View.OnClickListener() {
				@Override public void onClick (View v) {
					if (onClickListener1 != null) {
						onClickListener1.onClick (getDialog(), 1);
					}
					if (auto_dismiss) {
						dismiss();
					}
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			// Each button is pulled one pixel to the left of its slot.
			lp.leftMargin = -1;
			lin.addView (button1, lp);
		}
		if (button0_text != null) {
			button0 = newButton (button0_text);
			button0.setOnClickListener (new View.OnClickListener() {
				@Override public void onClick (View v) {
					if (onClickListener0 != null) {
						onClickListener0.onClick (getDialog(), 0);
					}
					if (auto_dismiss) {
						dismiss();
					}
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			lp.leftMargin = -1;
			lin.addView (button0, lp);
		}
		if (button2_text != null) {
			button2 = newButton (button2_text);
			button2.setOnClickListener (new View.OnClickListener() {
				@Override public void onClick (View v) {
					if (onClickListener2 != null) {
						onClickListener2.onClick (getDialog(), 2);
					}
					if (auto_dismiss) {
						dismiss();
					}
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			lp.leftMargin = -1;
			lin.addView (button2, lp);
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = 10;
		lp.bottomMargin = 0;
		layout.addView (lin, lp);
	}
	
	/**
	 * pos 0 is neutral, 1 negative and 2 positive; other values, or a button not yet created by
	 * createView, are ignored.
	 */
	public void setButtonText(int pos, String text) {
		Button button = null;
		switch (pos) {
			case 0:
				button = button0;
				break;
			case 1:
				button = button1;
				break;
			case 2:
				button = button2;
				break;
		}
		if (button != null)
			button.setText (text);
	}
	
	/**
	 * Looks up the framework check drawable by name at runtime, only for the Holo styles; other
	 * styles keep the theme's default.
	 */
	public void setButtonDrawable (CheckBox cb) {
		if (style == STYLE_HOLO_LIGHT  ||  style == STYLE_HOLO_DARK) {
			int id = context.getResources().getIdentifier ("btn_check", "drawable", "android");
			cb.setButtonDrawable (id);
		}
	}
	public void setButtonDrawable (RadioButton rb) {
		if (style == STYLE_HOLO_LIGHT  ||  style == STYLE_HOLO_DARK) {
			int id = context.getResources().getIdentifier ("btn_radio", "drawable", "android");
			rb.setButtonDrawable (id);
		}
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	public void setAutoDismiss (boolean auto) {
		auto_dismiss = auto;
	}
	public void setBackgroundColor (int color) {
		backgroundColor = color;
	}
	public void setTitle (String title) {
		this.title = title;
	}
	
	public void setLeftMargin (int left_margin) {
		viewLeftMargin = left_margin;
	}
	public void setTitleTextSize (int size) {
		titleTextSize = size;
	}
	public void setMessageTextSize (int size) {
		messageTextSize = size;
	}
	public void setButtonTextSize (int size) {
		buttonTextSize = size;
	}
	
	/**
	 * Wraps the view in a vertical LinearLayout and stores the wrapper, but returns the caller's
	 * view. A later addView or setAdapter replaces the content, so there is only ever one.
	 */
	public View addView (View view) {
		LinearLayout saved = new LinearLayout (context);
		saved.setOrientation (LinearLayout.VERTICAL);
		saved.addView (view);
		this.view = saved;
		return view;
	}
	/**
	 * no_scroll is never reset, so a later plain addView still skips the ScrollView.
	 */
	public View addViewNoScroll (View view) {
		addView (view);
		no_scroll = true;
		return view;
	}
	// addView (R.layout.layout_...)
	public View addView (int ResId) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate (ResId, null);
		return addView (view);
	}
	
	@Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // Calls DialogFragment's two-argument instance setStyle, not this class's static one;
        // STYLE_NO_TITLE removes the framework title because createView draws its own.
        setStyle (DialogFragment.STYLE_NO_TITLE, dialog_styles [style]);
    } 
    
	
	@Override
    public void onStop() {
		super.onStop();
	}
	
	@Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow();
	}
	
	public void closeKeyboard (View currentView) {
		((InputMethodManager) context.getSystemService (Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow (currentView.getWindowToken(), 0); 
	}
	/**
	 * Needs the dialog to exist; does nothing when no view has focus.
	 */
	public void closeKeyboard () {
		View currentView = getDialog().getCurrentFocus();
		if (currentView != null) {
			closeKeyboard (currentView);
		}
	}
    
	/**
	 * Hides the keyboard before the caller's listener runs, and both happen before the framework's
	 * own dismiss handling.
	 */
	@Override
	public void onDismiss (DialogInterface dialogInterface) {
		View currentView = getDialog().getCurrentFocus();
		if (currentView != null) {
			closeKeyboard (currentView);
		}
		if (onDismissListener != null) {
			onDismissListener.onDismiss (dialogInterface);
		}
		super.onDismiss (dialogInterface);
	}
	
	@Override
	public void onCancel (DialogInterface dialog) {
		super.onCancel (dialog);
		if (onCancelListener != null) {
			onCancelListener.onCancel (dialog);
		}
	}
	
	public void setMessage (String message) {
		this.message = message;
	}
	/**
	 * An item click passes its position as the which value and does not close the dialog. The list
	 * becomes the single content view and turns off the ScrollView wrapper in createView.
	 */
	public void setAdapter (ListAdapter adapter, final DialogInterface.OnClickListener click_listener) {
    	listView = newListView();
        listView.setAdapter (adapter);
        listView.setOnItemClickListener (new ListView.OnItemClickListener() {
        	@Override public void onItemClick (AdapterView<?> adapter, View view, int pos, long id) {
        		click_listener.onClick (getDialog(), pos);
        	}
        });
        view = listView;
	}
	public TextView getTitleView() {
		return title_tv;
	}
	public ListView getListView() {
		return listView;
	}
	/**
	 * Item text is 20sp with left padding twice the other sides. Colours follow style: light grey
	 * on black for traditional, dark grey for Holo light, mid grey for Material light, light grey
	 * otherwise.
	 */
	public void setItems (CharSequence[] items, final DialogInterface.OnClickListener listener) {
		setAdapter (new ArrayAdapter <CharSequence> (context, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView (int position, View reuse, ViewGroup group) {
				TextView tv = (TextView) super.getView (position, reuse, group);
				tv.setTextSize (20);
				int pad = pix (6);
				tv.setPadding (2 * pad, pad, pad, pad);
				if (style == STYLE_TRADITIONAL) {
					tv.setBackgroundColor (0xFF000000);
					tv.setTextColor (0xFFdddddd);
				} else
				if (style == STYLE_HOLO_LIGHT) {
					tv.setTextColor (0xFF333333);					
				} else
				if (style == STYLE_MATERIAL_LIGHT) {
					tv.setTextColor (0xFF555555);					
				} else
					tv.setTextColor (0xFFcccccc);
				return tv;
			}
		},
		listener);
	}
	
	/**
	 * Builds the title row, coloured bar, message, content and buttons into one vertical layout.
	 * It reads every stored setting, so values set after this runs do not show.
	 */
	private View createView () {
		LinearLayout title_frame = new LinearLayout (context);
		int p = pix(1);
		
		// Because show turns 0 into -1 for non-fullscreen dialogs, the global image only reaches
		// fullscreen dialogs that have no image of their own.
		if (title_button_left_img == 0)
			title_button_left_img = global_title_button_left_img;
		if (title_button_left_img > 0) {
			ImageButton iv = new ImageButton (context);
			iv.setContentDescription ("sTracks Logo");
			iv.setImageResource (title_button_left_img);
			iv.setScaleType (ImageView.ScaleType.FIT_CENTER);
			iv.setBackgroundColor (0x00000000);
			int pad = title_button_padding;
			iv.setPadding (pad, pad, pad, pad);
			iv.setOnClickListener (new View.OnClickListener() {
				public void onClick (View av) {
					if (onClickListenerLeft != null) {
						// The left button's listener receives a null dialog and the value 1.
						onClickListenerLeft.onClick (null, 1);
					}
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			// A 48dp square with a 2dp top and left margin; at p = 2 that is 96 by 96 pixels.
			lp.topMargin = lp.leftMargin = 2 * p;
			lp.height = lp.width = 48 * p;
			title_frame.addView (iv, lp);
			title_button_left = iv;
		}
		if (title != null) {
			title_tv = new TextView (context);
			title_tv.setTextColor (TITLE_TEXT_COLOR);
			title_tv.setTextSize (titleTextSize);
			// With a left image the title gets less left padding and a little bottom padding.
			if (title_button_left == null)
				title_tv.setPadding (8 * p, 0, 4 * p, 0);
			else
				title_tv.setPadding (6 * p, 0, 4 * p, 3 * p);
			title_tv.setGravity (Gravity.CENTER_VERTICAL);
			title_tv.setText (title);
			// Title touches go to the overridable onTitleTouch, whose default false lets the click
			// listener still run.
			title_tv.setOnTouchListener (new View.OnTouchListener() {
				@Override public boolean onTouch (View v, MotionEvent event)
				{
					activity.onUserInteraction();
					return onTitleTouch (v, event);
				}
			});
			if (onTitleClickListener != null) {
				title_tv.setOnClickListener (onTitleClickListener);
			}
			
			// Weight 1 lets the title take the remaining width, pushing the right button and view
			// to the end.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
			title_frame.addView (title_tv, params);
		}
		
		if (title_button_right_img != 0) {
			ImageButton iv = new ImageButton (context);
			iv.setContentDescription ("Title Button Image");
			iv.setImageResource (title_button_right_img);
			iv.setScaleType (ImageView.ScaleType.FIT_CENTER);
			iv.setBackgroundColor (0x00000000);
			iv.setOnClickListener (new View.OnClickListener() {
				public void onClick (View av) {
					if (onClickListenerRight != null) {
						onClickListenerRight.onClick (null, 1);
					}
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			lp.topMargin = 2 * p;
			title_frame.addView (iv, lp);
		}
		if (title_view_right != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.topMargin = 2 * p;
			title_frame.addView (title_view_right, lp);
		}
		
    	LinearLayout layout = new LinearLayout (context);
    	layout.setOrientation (LinearLayout.VERTICAL);
    	// A non-zero explicit colour wins, so 0 cannot be chosen and falls through to the style's
    	// light or dark default.
    	if (backgroundColor != 0) {
    		layout.setBackgroundColor (backgroundColor);
    	}
    	else 
    		if (style == STYLE_HOLO_LIGHT  ||  style == STYLE_MATERIAL_LIGHT)
    			layout.setBackgroundColor (BACKGROUND_COLOR_LIGHT);
    		else
    			layout.setBackgroundColor (BACKGROUND_COLOR_DARK);
    	// The title row is attached only when a title was set; its image buttons and right view do
    	// not appear without one.
    	if (title_tv != null) {
    		layout.addView (title_frame);
    		title_frame.setMinimumHeight (52 * p);
    	}
    	// colored separator line below the title
    	View bar = new View (context);
    	bar.setBackgroundColor (TITLE_TEXT_COLOR);
    	layout.addView (bar);
    	// Adding to a LinearLayout gives the bar default params, so they are non-null here; at p =
    	// 2 the height is (int) 3.0 = 3 pixels.
    	LayoutParams bar_lp = bar.getLayoutParams();
    	bar_lp.height = (int) (1.5 * p);
    	
    	if (message != null) {
    		TextView tv = new TextView (context);
    		if (style == STYLE_HOLO_LIGHT  ||  style == STYLE_MATERIAL_LIGHT)
    			tv.setTextColor (0xFF000000);
    		else
    			tv.setTextColor (0xFFffffff);
    		tv.setTextSize (messageTextSize);
    		// The message gets extra bottom padding when nothing follows it.
    		if (view == null  &&  button_count == 0)
    			tv.setPadding (8 * p, 5 * p, 8 * p, 10 * p);
    		else
    			tv.setPadding (8 * p, 5 * p, 8 * p, 4 * p);
    		tv.setText (message);
    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    		lp.bottomMargin = 0;
			layout.addView (tv, lp);
    	}
    	if (view != null) {
    		// The content scrolls only when there are buttons, addViewNoScroll was not used, and
    		// it is not a ListView. Weight 1 gives it the leftover height, so the buttons stay at
    		// the bottom.
    		boolean scroll = ! no_scroll  &&  button_count > 0;
    		scroll &= listView == null;
    		if (scroll) {
    			ScrollView sv = new ScrollView (context);
    			sv.addView (view);
	    		layout.addView (sv);
	            LayoutParams lp = sv.getLayoutParams();
	            ((LinearLayout.LayoutParams) lp).weight = 1f;
	            if (viewLeftMargin != 0) {
	            	((LinearLayout.LayoutParams) lp).leftMargin = viewLeftMargin;
	            }
    		} else {
    			layout.addView (view);
	            LayoutParams lp = view.getLayoutParams();
	            ((LinearLayout.LayoutParams) lp).weight = 1f;
	            if (viewLeftMargin != 0) {
	            	((LinearLayout.LayoutParams) lp).leftMargin = viewLeftMargin;
	            }
    		}
    	}
    	
    	add_buttons (layout);
    	
    	return layout;
	}
	
	/**
	 * Hook for subclasses; returning true would stop the title's click listener from firing.
	 */
	public boolean onTitleTouch (View v, MotionEvent event) {
		return false;
	}
	
	public void onTitleClick (View v) {
	}
	
	/**
	 * Always keeps the soft keyboard hidden for the activity. Fullscreen dialogs use the built
	 * layout as the fragment view; otherwise the content comes from the AlertDialog in
	 * onCreateDialog.
	 */
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (activity == null) {
			activity = getActivity();
		}
		activity.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if (fullscreen) {
			return createView ();
		}
		return super.onCreateView (inflater, container, savedInstanceState);
	}
	
	/**
	 * Falls back to the activity for the no-argument constructor and returns null when there is
	 * none. Fullscreen gets the plain dialog and its content from onCreateView; otherwise an
	 * AlertDialog holds the built layout.
	 */
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState)
	{
		if (context == null) {
			context = getActivity();
			if (context == null) {
				return null;
			}
		}
		if (fullscreen) {
			Dialog dialog = super.onCreateDialog (savedInstanceState);
			dialog.setOnShowListener (onShowListener);
			return dialog;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder (context);
		builder.setView (createView());
		
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener (onShowListener);
		// No dimming, and the window fills the screen with a transparent background, so only the
		// layout's own background colour shows.
		dialog.getWindow().clearFlags (WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams layout_params = window.getAttributes();
		layout_params.width = WindowManager.LayoutParams.MATCH_PARENT;
		layout_params.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setBackgroundDrawable (new ColorDrawable (0));
		
		return dialog;
    }
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated (view, savedInstanceState);
		
	}
	
	/**
	 * A per-instance animation wins; the global default applies only to fullscreen dialogs.
	 */
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);
		
		Window w = getDialog().getWindow();
		w.setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (anim_style != 0) {
			w.getAttributes().windowAnimations = anim_style;
		} else {
			if (fullscreen  &&  def_anim_style != 0) {
				w.getAttributes().windowAnimations = def_anim_style;
			}
		}
	}
	
	/**
	 * Needs the dialog to exist; before onCreateDialog has run, getDialog() is null.
	 */
	public Window getWindow () {
		return getDialog().getWindow();
	}
	
}
