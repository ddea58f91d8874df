package com.renvafen.nasidi2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours from the theme: a style named by a theme attribute (such as toolbar_theme), and the
 * active and inactive colours that style gives the player's controls.
 */
public final class ThemeAttrs {

	private static final int[] CONTROL_COLORS = {R.attr.colorPrimary, android.R.attr.textColorSecondary};

	private ThemeAttrs() {
	}

	/**
	 * The resource the theme attribute points at, 0 when the theme does not set it.
	 */
	public static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The control colours of a style; getPrimaryColor or getSecondaryColor reads and recycles them.
	 */
	public static TypedArray getStyledAttributes(Context context, int styleId) {
		return context.obtainStyledAttributes(styleId, CONTROL_COLORS);
	}

	public static int getPrimaryColor(TypedArray attributes) {
		int color = attributes.getColor(0, 0xdfffffff);
		attributes.recycle();
		return color;
	}

	/**
	 * The style's secondary text colour, or the active colour when it has none.
	 */
	public static int getSecondaryColor(TypedArray attributes, int activeColor) {
		int color = attributes.getColor(1, activeColor);
		attributes.recycle();
		return color;
	}

	public static int getColor(Context context, int attr) {
		TypedArray attributes = context.obtainStyledAttributes(new int[]{attr});
		int color = attributes.getColor(0, 0);
		attributes.recycle();
		return color;
	}
}
