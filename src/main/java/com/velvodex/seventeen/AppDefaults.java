/*
 * Falls back to the application's manifest label when a screen has no string resource of its own.
 */
package com.velvodex.seventeen;

import android.content.Context;

/** The app's own label, which the screens share when they have nothing better. */
public final class AppDefaults {

	private AppDefaults() {
	}

	public static int getDefaultResId(Context context) {
		// labelRes is 0 when the manifest label is a literal string, and getText treats 0 as none.
		return context.getApplicationInfo().labelRes;
	}

	/** The text of a string resource; the app's label for none (0 or -1). */
	public static String getText(Context context, int resId) {
		if (resId == 0 || resId == -1) {
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		return context.getString(resId);
	}
}
