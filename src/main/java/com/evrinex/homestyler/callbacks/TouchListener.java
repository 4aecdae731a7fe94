package com.evrinex.homestyler.callbacks;

import android.view.MotionEvent;

/**
 * Adds touch down and touch up events to the point transform callbacks.
 */
public interface TouchListener extends PointTransformListener {
	void onTouchDown(MotionEvent event);
	void onTouchUp(MotionEvent event);
}
