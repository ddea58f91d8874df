/*
 * Measures an image view so that one side follows the drawable's intrinsic aspect ratio, or so
 * that the drawable fits inside both sides. Flags, ratios and an ancestor id are read from styled
 * attributes once, in the constructor. onMeasure then subtracts padding, may cap the usable size
 * to a fraction of a named ancestor, and picks a branch from the flags. It hands exact specs to
 * ImageView's own measuring.
 */
package com.renvafen.nasidi2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * These are bit values inside the arFlags attribute. With both bits set, the drawable is
	 * scaled to fit inside both usable sizes.
	 */
	private static final int HEIGHT_FROM_WIDTH = 0x0001;
	private static final int WIDTH_FROM_HEIGHT = 0x0002;
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	/**
	 * The ancestor whose size, times the two ratios, caps the usable size; View.NO_ID turns the
	 * cap off.
	 */
	private final int parentViewId;
	private final double heightRatio;
	private final double widthRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// arFlags is read as one int and tested bit by bit, so a value of 3 sets both flags.
		heightFromWidth = (array.getInt(R.styleable.AspectRatioImageView_arFlags, 0) & HEIGHT_FROM_WIDTH) == HEIGHT_FROM_WIDTH;
		widthFromHeight = (array.getInt(R.styleable.AspectRatioImageView_arFlags, 0) & WIDTH_FROM_HEIGHT) == WIDTH_FROM_HEIGHT;
		parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_arParentView, View.NO_ID);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_arWidthRatio, 1.0f);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_arHeightRatio, 1.0f);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Keep track of the specified sizes so we can override them if they
		// are too large:
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Account for padding
		int totalXPadding = getPaddingLeft() + getPaddingRight();
		int totalYPadding = getPaddingTop() + getPaddingBottom();
		double usableWidth = widthSize - totalXPadding;
		double usableHeight = heightSize - totalYPadding;

		// If specified, traverse the view tree until we find the designated parent view
		// and limit the width and/or height that the view can be:
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {

			for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
				View v = (View) p;
				if (v.getId() == parentViewId) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if (params != null) {
						// A positive layout width is used as is; otherwise the ancestor's measured
						// width is used. Example: measured width 600, widthRatio 0.5 and
						// horizontal padding 20 give a cap of 280.
						double limitWidth = ((params.width > 0) ? params.width : v.getMeasuredWidth()) * widthRatio - totalXPadding;
						double limitHeight = ((params.height > 0) ? params.height * heightRatio : v.getMeasuredHeight() * heightRatio) - totalYPadding;

						// A cap of zero or less, as with an ancestor measured at 0, leaves the
						// usable size alone; the cap only ever shrinks it.
						if (limitWidth > 0 && usableWidth > limitWidth) {
							usableWidth = limitWidth;
						}
						if (limitHeight > 0 && usableHeight > limitHeight) {
							usableHeight = limitHeight;
						}
					}
					// Only the nearest ancestor with a matching id is used.
					break;
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (heightFromWidth && widthFromHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				// A drawable with no intrinsic size, such as a ColorDrawable, falls back to plain
				// ImageView measuring.
				if (drawableWidth <= 0 || drawableHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// Taking the smaller scale makes the drawable fit both ways. Example: usable 280
				// by 180 and a 200 by 100 drawable give min(1.4, 1.8) = 1.4, so 280 by 140 before
				// padding is added back.
				double scaling = Math.min(Math.abs(usableWidth / drawableWidth), Math.abs(usableHeight / drawableHeight));
				int scaledWidth = (int) (scaling * drawableWidth + 0.5) + totalXPadding;
				int scaledHeight = (int) (scaling * drawableHeight + 0.5) + totalYPadding;
				super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight,
						MeasureSpec.EXACTLY));
			}
			else if (heightFromWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// Height is derived from the usable width, and the width spec passes through
				// unchanged. Example: usable width 280 and a 200 by 100 drawable give 140 plus
				// vertical padding; adding 0.5 before the int cast rounds to nearest.
				int scaledHeight = (int) (usableWidth * drawable.getIntrinsicHeight() / drawableWidth + 0.5) + totalYPadding;
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
			}
			else if (widthFromHeight) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				int scaledWidth = (int) (usableHeight * drawable.getIntrinsicWidth() / drawableHeight + 0.5) + totalXPadding;
				super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
