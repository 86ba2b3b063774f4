package com.cyratia.share.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Reads the files under the app's assets folder. A missing asset gives "", the default, false or the
 * default typeface.
 */
public class Assets {

	Context context;

	public Assets(Context context) {
		this.context = context;
	}

	public boolean copyFile(String name, File dst) {
		try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public String getString(String name) {
		try (InputStream in = context.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			return out.toString("UTF-8").trim();
		} catch (IOException e) {
			return "";
		}
	}

	public long getLong(String name, long def) {
		try {
			return Long.parseLong(getString(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public Typeface getTypeface(String name) {
		try {
			return Typeface.createFromAsset(context.getAssets(), name);
		} catch (RuntimeException e) {
			return Typeface.DEFAULT;
		}
	}
}
