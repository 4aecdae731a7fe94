package com.evrinex.homestyler.util.gesture;

/**
 * angle is the change since the previous update, not an absolute rotation.
 */
public class RotateGesture extends GestureEvent {
    /** Screen position of the gesture */
    float          centerX, centerY;
    /** Rotation in radians */
    float          angle;


    public float getAngle() {
	return angle;
    }


    /**
     * count is accepted but not stored.
     */
    RotateGesture(float cx, float cy, float angle, int count) {
	this.centerX = cx;
	this.centerY = cy;
	this.angle = angle;
    }
}
