package com.evrinex.homestyler.callbacks;

import com.evrinex.homestyler.util.Vector2D;

/**
 * Receives the gestures of MultiTouchGestureDetector: pinch, two-finger rotate, single tap,
 * single-finger drag and two-finger lift.
 */
public interface PointTransformListener {

	public abstract void onPinch(float dx, float dy);

	/**
	 * Pivot points p1 and p2 are given as Vector2D.
	 */
	public abstract void onTwoFingerRotate(float scaleFactor, float scaleFinger,
										  Vector2D p1, Vector2D p2);

	public abstract void onSingleTap(int width, int height);

	public abstract void onSingleFingerDrag(Vector2D corner1, Vector2D corner2);

	public abstract void onTwoFingerLift(Vector2D corner1, Vector2D corner2, Vector2D corner3,
								 Vector2D corner4);

}
