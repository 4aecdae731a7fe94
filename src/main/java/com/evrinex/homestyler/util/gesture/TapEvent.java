package com.evrinex.homestyler.util.gesture;

/**
 * count 0 is a single tap, 1 a double tap.
 */
public class TapEvent extends GestureEvent {
    /** Screen position of the tap */
    float          x, y;
    /**
     * Not the number of taps: a double tap is 1.
     */
    int            count;


    TapEvent(float x, float y, int count) {
	this.x = x;
	this.y = y;
	this.count = count;
    }
}
