/*
 * Exposes MyDialogFragment under a shorter name, passing each argument list straight to the
 * matching super constructor and adding no behaviour.
 */
package com.cyratia.share.dialog;

import androidx.fragment.app.FragmentActivity;

public class MyDialog extends MyDialogFragment {

	public MyDialog() { super(); }
	public MyDialog(FragmentActivity activity) { super(activity); }
	public MyDialog(FragmentActivity activity,String title) { super(activity,title); }
	public MyDialog(FragmentActivity activity,int icon) { super(activity,icon); }
	public MyDialog(FragmentActivity activity,String title,int icon) { super(activity,title,icon); }
	
	}
