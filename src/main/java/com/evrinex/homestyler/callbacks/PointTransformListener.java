package com.evrinex.homestyler.callbacks;

import com.evrinex.homestyler.util.Vector2D;

/**
 * Receives gesture geometry: translation, scale with a pivot, size, corners and quad.
 */
public interface PointTransformListener {

	public abstract void setTranslation(float dx, float dy);

	/**
	 * Pivot points p1 and p2 are given as Vector2D.
	 */
	public abstract void setScaleAndPivot(float scaleFactor, float scaleFinger,
										  Vector2D p1, Vector2D p2);

	public abstract void setSize(int width, int height);

	public abstract void setCorners(Vector2D corner1, Vector2D corner2);

	public abstract void setQuad(Vector2D corner1, Vector2D corner2, Vector2D corner3,
								 Vector2D corner4);

}
