package com.evrinex.homestyler.util.gesture;

class MoveThresholdChecker {
    /** Distance in pixels between two screen points */
    static float distance(float x1, float y1, float x2, float y2) {
	// Math.hypot avoids overflow in the squares; the result is never negative.
	return (float) Math.hypot(x2 - x1, y2 - y1);
    }
}
