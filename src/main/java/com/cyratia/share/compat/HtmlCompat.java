package com.cyratia.share.compat;

import android.text.Spanned;

/**
 * Html.fromHtml in the form that every API level understands.
 */
public class HtmlCompat {

	public static Spanned fromHtml(String html) {
		return androidx.core.text.HtmlCompat.fromHtml(html, androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY);
	}
}
