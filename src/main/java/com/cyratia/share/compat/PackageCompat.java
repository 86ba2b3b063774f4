package com.cyratia.share.compat;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

/**
 * The app's version code on every API level (0 if it can't be read).
 */
public class PackageCompat {

	public static int getVersionCode(Context context) {
		try {
			return (int) PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
