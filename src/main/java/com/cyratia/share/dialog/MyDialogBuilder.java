/*
 * Builds an AlertDialog whose theme is taken from MyDialogFragment.dialog_styles at a shared
 * static index, which setStyle changes for all builders created afterwards.
 */
package com.cyratia.share.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ContextThemeWrapper;

/**
 * AlertDialog.Builder for activities that are no FragmentActivity, styled like MyDialogFragment.
 */
public class MyDialogBuilder extends AlertDialog.Builder {

	public static int STYLE_HOLO_LIGHT = MyDialogFragment.STYLE_HOLO_LIGHT;

	static int def_style = STYLE_HOLO_LIGHT;

	public static void setStyle(int style) {
		def_style = style;
	}

	public MyDialogBuilder(Activity activity, String title) {
		// The theme must wrap the activity before super runs, because the builder keeps the
		// context it is given.
		super(new ContextThemeWrapper(activity, MyDialogFragment.dialog_styles[def_style]));
		setTitle(title);
	}
}
