package com.evrinex.homestyler.callbacks;

import android.view.MotionEvent;

import com.evrinex.homestyler.util.Vector2D;

/**
 * Adds touch down and touch up events and the zoom, twist and pan gestures to the point transform
 * callbacks.
 */
public interface TouchListener extends PointTransformListener {
	void onTouchDown(MotionEvent event);
	void onTouchUp(MotionEvent event);
	void onZoom(float currentDist, float prevDist);
	void onTwist(float accumulatedRotation, float prevRotation, Vector2D current, Vector2D previous);
	void onPan(Vector2D current, Vector2D previous, Vector2D finger, Vector2D prevFinger);
}
