/*
 * Holds a scale gesture's screen center, scale value and pointer count, all filled in by the
 * package-private constructor.
 */
package com.evrinex.homestyler.util.gesture;

public class ScaleGesture extends GestureEvent {
    /** Screen position of the gesture */
    float          centerX, centerY;
    float          scale;
    int            pointerCount;


    ScaleGesture(float cx, float cy, float scale, int count) {
	this.centerX = cx;
	this.centerY = cy;
	this.scale = scale;
	this.pointerCount = count;
    }
}
