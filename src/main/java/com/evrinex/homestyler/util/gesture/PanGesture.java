package com.evrinex.homestyler.util.gesture;

/**
 * A move of one pointer, or of the centroid of several, since the previous update.
 */
public class PanGesture extends GestureEvent {
    /** Screen position of the gesture */
    float          x, y;
    /** Movement since the previous update, in pixels */
    float          deltaX, deltaY;
    /**
     * How many pointers the move stands for; x and y are their centroid when there are several. No
     * getter exposes it.
     */
    int            pointerCount;


    PanGesture(float x, float y, float dx, float dy, int count) {
	this.x = x;
	this.y = y;
	this.deltaX = dx;
	this.deltaY = dy;
	this.pointerCount = count;
    }


    public float getX() {
	return x;
    }


    public float getY() {
	return y;
    }


    public float getDeltaX() {
	return deltaX;
    }


    public float getDeltaY() {
	return deltaY;
    }
}
