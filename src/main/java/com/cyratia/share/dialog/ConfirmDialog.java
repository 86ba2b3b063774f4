/*
 * Builds a MyDialog that asks for confirmation, showing a message converted from HTML to plain
 * text with optional OK and Cancel buttons. The buttons call positiveHandler and negativeHandler,
 * which do nothing here, so subclasses override them to act. Nothing appears until show is called.
 */
package com.cyratia.share.dialog;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.compat.HtmlCompat;

public class ConfirmDialog {
	
	MyDialog diag;

	public ConfirmDialog(FragmentActivity context,String title,String msg,String ok_text,final String cancel_text) {
		init(context,title,msg,ok_text,cancel_text);
		}

	/**
	 * This constructor passes a null cancel label, so the dialog has no negative button.
	 */
	public ConfirmDialog(FragmentActivity context,String title,String msg,String ok_text) {
		init(context,title,msg,ok_text,null);
		}

	public ConfirmDialog(FragmentActivity context,String title,String msg) {
		init(context,title,msg,"OK","Cancel");
		}
	
	void init(FragmentActivity context,String title,String msg,String ok_text,final String cancel_text) {
		diag=new MyDialog(context,title);
    // toString keeps only the text of the parsed HTML and drops its formatting spans.
    diag.setMessage(HtmlCompat.fromHtml(msg).toString());
  	// A null label leaves that button out entirely.
  	if(ok_text != null) {
        diag.setPositiveButton(ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	positiveHandler();
              	}
        	});
  		}
  	if(cancel_text != null) {
  			diag.setNegativeButton(cancel_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	negativeHandler();
            	}
				});
			}
		}

	public void show() {
    diag.show();
		}
	
	/**
	 * Hook for subclasses; it does nothing by default.
	 */
	public void negativeHandler() {
		}

	public void positiveHandler() {
		}
	
	}
