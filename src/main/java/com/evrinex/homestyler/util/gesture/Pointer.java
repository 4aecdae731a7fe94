/*
 * Tracks one touch pointer's current and previous position, plus its distance and angle from a
 * reference point, so each move can report a per-step change.
 */
package com.evrinex.homestyler.util.gesture;

public class Pointer {
    int   id;
    float x, y, angle, distance;
    float prevX, prevY, prevAngle, prevDistance;


    Pointer(float x, float y, int id) {
	this.x = x;
	this.y = y;
	this.prevX = x;
	this.prevY = y;
	this.id = id;
    }


    // Move pointer to new location
    void moveTo(float newx, float newy) {
	// Save previous position
	this.prevX = x;
	this.prevY = y;

	this.x = newx;
	this.y = newy;
    }


    // Reset reference coordinates
    void updateRelativeTo(float x0, float y0) {
	// Previous and current values are set equal, so the change measured right after a reset is
	// zero.
	distance = prevDistance = MoveThresholdChecker.distance(x, y, x0, y0);
	// atan2 returns radians in the range -π to π, measured from the reference point.
	angle = prevAngle = (float) Math.atan2(y - y0, x - x0);
    }


    int getDeltaX() {
	// The cast truncates toward zero, so a move from 10.0 to 10.7 reports 0.
	return (int) (x - prevX);
    }


    int getDeltaY() {
	return (int) (y - prevY);
    }


    void setAngle(float value) {
	prevAngle = angle;
	angle = value;
    }


    void setDistance(float value) {
	prevDistance = distance;
	distance = value;
    }
}
