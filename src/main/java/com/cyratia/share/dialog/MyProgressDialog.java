/*
 * A progress dialog built on MyDialog. Setters store the message, maximum, value, format and
 * drawable in fields. show builds the views from those fields: the message, a horizontal bar with
 * a number line beneath it, or a large spinner. Setters called after show also update the views
 * that exist. The no-argument constructor leaves context null, and show and DipToPixels need it,
 * so only the activity constructor supports showing.
 */
package com.cyratia.share.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class MyProgressDialog extends MyDialog {
	public static int PROGRESS_STYLE_SPINNER = 0;
  public static int PROGRESS_STYLE_HORIZONTAL = 1;
  int progressStyle = PROGRESS_STYLE_HORIZONTAL;
  int progressMax = 100;
  int progressVal = 0;
  TextView messageTextView,progressTextView;
  ProgressBar progressBar;
  Drawable progressDrawable = null;
  String progressNumberFormat = "";
  String message = "";
  Context context;

  public MyProgressDialog() {
		}

  public MyProgressDialog(FragmentActivity activity) {
  	super(activity);
  	context = activity;
	  }

  private int DipToPixels(float Value) {
		float density = context.getResources().getDisplayMetrics().densityDpi;
		// Converts dp to pixels with rounding; 1 dp at 480 dpi gives 3.
		return (int)(Value * (density / 160f) + 0.5);
  	}
	
	public void setProgressStyle(int style) { progressStyle = style;	}
	/**
	 * progressBar exists only after show, as incrementProgressBy also requires.
	 */
	public int getProgress() { return progressBar.getProgress(); }
	public void setProgressDrawable(Drawable d) { progressDrawable = d;	}

	public void setProgressNumberFormat(String format) {
		progressNumberFormat = format;
		if(progressTextView != null && format.equals("")) progressTextView.setText("");
		}

	public void setMax(int max) {
		progressMax = max;
		if(progressBar != null) {
			progressBar.setMax(progressMax);;
			// Changing the maximum on a shown dialog also resets progress to 0.
			setProgress(0);
			}
		}
	
	public void setProgress(int i) {
		progressVal=i;
		if(progressBar != null) progressBar.setProgress(i);
		if(progressTextView != null && ! progressNumberFormat.equals("")) {
			// The format gets the value and then the maximum; for example, "%d/%d" with 30 and 100
			// gives "30/100". An empty format leaves the text untouched.
			String s = String.format(progressNumberFormat,progressVal,progressMax);
			progressTextView.setText(s);
			}
		}

	public void incrementProgressBy(int i) {
		setProgress(progressBar.getProgress()+i);
		}
	
	@Override
	public void setMessage(String msg) {
		message = msg;
		if(messageTextView != null) messageTextView.setText(msg);
		}
	
	public void setMessage(Spanned msg) { setMessage(msg.toString()); }
	
	/**
	 * The button argument is ignored; the text always goes on the positive button.
	 */
	public void setButton(int button,String txt,DialogInterface.OnClickListener listener) {
		setPositiveButton(txt,listener);
	 	}
	
	 @Override
	 public Dialog show() {
     int s_mul = DipToPixels(1);
    	LinearLayout layout = new LinearLayout(context);
    	layout.setOrientation(LinearLayout.VERTICAL);
    	layout.setPadding(10*s_mul,5*s_mul,10*s_mul,10*s_mul);

    	//----message---
    	messageTextView = newTextView();
      messageTextView.setTextSize(20);
      messageTextView.setText(message);
    	layout.addView(messageTextView);
    	LinearLayout.LayoutParams layout_params=(LinearLayout.LayoutParams)messageTextView.getLayoutParams();
    	layout_params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
    	layout_params.width=ViewGroup.LayoutParams.MATCH_PARENT;
    	
    	// ----progress bar----
    	if(progressStyle == PROGRESS_STYLE_HORIZONTAL) {
    		progressBar = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
      	if(progressDrawable != null) progressBar.setProgressDrawable(progressDrawable);
      	progressBar.setMax(progressMax);
    		progressBar.setProgress(progressVal);
    		}
    	else {
    		progressBar = new ProgressBar(context,null,android.R.attr.progressBarStyleLarge);
      	if(progressDrawable != null) progressBar.setIndeterminateDrawable(progressDrawable);
    		}
    	layout.addView(progressBar);
    	layout_params=(LinearLayout.LayoutParams)progressBar.getLayoutParams();
    	layout_params.width=ViewGroup.LayoutParams.MATCH_PARENT;
    	// The spinner gets no number line, so progressTextView is created only in horizontal
    	// style.
    	if(progressStyle == PROGRESS_STYLE_SPINNER) layout_params.height=100*s_mul;
    	else {
      	layout_params.height=10*s_mul;
      	layout_params.topMargin=5*s_mul;
      	
      	// ---progress text view---
      	progressTextView = newTextView();
        progressTextView.setTextSize(17);
      	layout.addView(progressTextView);
      	layout_params=(LinearLayout.LayoutParams)progressTextView.getLayoutParams();
      	layout_params.height=30*s_mul;
      	layout_params.width=ViewGroup.LayoutParams.MATCH_PARENT;
      	layout_params.topMargin=0;
    		}
    		
    	addView(layout);
    	
    	// Resets the value to 0 on every show, replacing any progress set beforehand, and fills in
    	// the number line.
    	setProgress(0);
    	setBackgroundColor(0xffeeeeee);
    	return super.show();
	 	}
	}
