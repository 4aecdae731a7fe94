/*
 * An ImageView whose requestLayout does nothing, so changing its content never triggers a new
 * measure and layout pass; its size stays whatever the last layout gave it.
 */
package com.evrinex.homestyler.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NoLayoutRequestImageView extends ImageView {
	public NoLayoutRequestImageView(Context context) {
		super(context);
	}

	public NoLayoutRequestImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NoLayoutRequestImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void requestLayout() {
		/**
		 * ignore this request, to avoid invoking onMeasure() etc.
		 */
	}
}
