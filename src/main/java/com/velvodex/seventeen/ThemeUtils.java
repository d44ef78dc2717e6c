/*
 * Resolves theme attributes either to the resource they reference or to a colour. The colour
 * helpers share one TypedArray lookup that falls back to a given value when the theme leaves the
 * attribute unset.
 */
package com.velvodex.seventeen;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the colours and styles the screens tint their controls with from the theme. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource a theme attribute points at; 0 when the theme does not set it. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, chains of attribute references are followed, so resourceId is the
		// final resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context themed with a style, such as the toolbar's theme overlay. */
	public static Context resolveStyle(Context context, int styleResId) {
		return new ContextThemeWrapper(context, styleResId);
	}

	public static int getTextColor(Context context) {
		// Falls back to opaque black when the theme gives no primary text colour.
		return attrColor(context, android.R.attr.textColorPrimary, 0xFF000000);
	}

	public static int getSecondaryTextColor(Context context, int fallback) {
		return attrColor(context, android.R.attr.textColorSecondary, fallback);
	}

	public static int resolveColor(Context context, int attr) {
		// Falls back to 0, which is a fully transparent colour.
		return attrColor(context, attr, 0);
	}

	private static int attrColor(Context context, int attr, int fallback) {
		// A one-element attribute array means the colour is read at index 0. When the attribute
		// holds a colour state list, getColor returns that list's default colour.
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, fallback);
		} finally {
			// Recycling in finally returns the TypedArray even if getColor throws, and the array
			// must not be read afterwards.
			values.recycle();
		}
	}
}
