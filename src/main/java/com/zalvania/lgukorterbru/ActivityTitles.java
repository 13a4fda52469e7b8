/*
 * Finds a screen's display title: the index picks a relative class name from
 * R.array.activity_000_classes, which is resolved in the app's package to read that activity's
 * manifest label, with the app's own label as the fallback.
 */
package com.zalvania.lgukorterbru;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
	private ActivityTitles() {}

	/**
	 * The manifest label of the activity at index in R.array.activity_000_classes, or the app's
	 * label when the index or the class is not found.
	 */
	static String getTitle(Context context, int index) {
		PackageManager pm = context.getPackageManager();
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			try {
				// Array entries are relative, so the package name and a dot go in front; an entry
				// "Main" resolves to the package name plus ".Main".
				ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
				return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// falls back to the app's label
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
