/*
 * Static helpers that read attributes from a theme. They return resource ids unresolved, and
 * return colours given either inline or through a colour state list. A per-call fallback covers
 * attributes the theme lacks.
 */
package com.zalvania.lgukorterbru;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

final class ThemeUtils {
	private ThemeUtils() {}

	/** The resource an attribute of the context's theme points at, or 0. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing false leaves a reference unresolved, so data holds the referenced resource id
		// rather than the final value.
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	/** A theme built from the style resource, on top of nothing. */
	static Resources.Theme resolveTheme(Context context, int styleResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(styleResId, true);
		return theme;
	}

	/** The theme's primary text colour (black when it has none). */
	static int getPrimaryColor(Resources.Theme theme) {
		return resolveColor(theme, android.R.attr.textColorPrimary, 0xff000000);
	}

	/** The theme's secondary text colour, or the fallback. */
	static int getSecondaryColor(Resources.Theme theme, int fallback) {
		return resolveColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	static int resolveColor(Context context, int attr) {
		// With fallback 0, a missing attribute yields fully transparent black.
		return resolveColor(context.getTheme(), attr, 0);
	}

	private static int resolveColor(Resources.Theme theme, int attr, int fallback) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so a theme attribute pointing at another attribute ends
		// at the final value.
		if (!theme.resolveAttribute(attr, value, true)) {
			return fallback;
		}
		// A colour given inline, such as #ff000000, is returned straight from data.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		// Otherwise the value names a resource, typically a colour state list, and its default
		// colour is used. A value with no resource id falls back.
		return value.resourceId != 0 ? theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor() : fallback;
	}
}
