/*
 * Thin wrappers over the Android theme APIs. The colour getters read through the given context's
 * theme, so pass a context from getThemedContext to read another theme's colours.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: a theme's resource id, a context themed with it, and its colours.
 */
final class ThemeAttrs {

	/** 0 when the theme does not set the attribute. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows attribute references to the final resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	static int getPrimaryTextColor(Context themedContext) {
		// 0 when the theme sets no primary text colour.
		return readColor(themedContext, android.R.attr.textColorPrimary, 0);
	}

	static int getSecondaryTextColor(Context themedContext, int fallbackColor) {
		return readColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
	}

	static int resolveColor(Context context, int attr) {
		return readColor(context, attr, 0);
	}

	private static int readColor(Context context, int attr, int fallbackColor) {
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		int color = array.getColor(0, fallbackColor);
		// The TypedArray is recycled right after its one read and must not be touched again.
		array.recycle();
		return color;
	}
}
