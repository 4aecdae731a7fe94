package com.evrinex.homestyler.util;

import android.app.Activity;
import android.view.MotionEvent;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.callbacks.PointTransformListener;

import java.util.Date;

/**
 * Tracks up to maxPointers touch points indexed by pointer id and classifies a two-finger gesture
 * once into zoom, rotate or lift, which then stays fixed until the last finger goes up.
 */
public class MultiTouchGestureDetector {
    private Activity                activity      = null;
    private final int               maxPointers;
    private final Vector2D[]        touchPoints;
    private final Vector2D[]        prevTouchPoints;
    private PointTransformListener  listener;
    long                            downTime;
    long                            tapTimeout    = 200L;
    private boolean                 isRotating    = false;
    private boolean                 isZooming     = false;
    private boolean                 isPanning     = false;
    float                           startDistance = 0;
    float                           startAngle    = 0;
    private Vector2D                startPoint1   = null;
    private Vector2D                startPoint2   = null;

    private float                   rotationAngle = 0;

    boolean                         needsInit     = true;

    public MultiTouchGestureDetector(int maxPointers, PointTransformListener l, Activity activity) {
	this.maxPointers = maxPointers;
	this.listener = l;
	this.activity = activity;
	// Both arrays are indexed by pointer id, so an id of maxPointers or more throws
	// ArrayIndexOutOfBoundsException.
	touchPoints = new Vector2D[maxPointers];
	prevTouchPoints = new Vector2D[maxPointers];
    }

    /**
     * Gets the number of fingers that are currently touching the screen.
     * 
     * @return The number of active pointers / touch points
     */
    public int countActivePointers() {
	int count = 0;
	for (Vector2D p : touchPoints) {
	    if (p != null) {
		count++;
	    }
	}
	return count;
    }

    private static Vector2D difference(Vector2D p1, Vector2D p2) {
	if (p1 == null || p2 == null)
	    return null;

	return Vector2D.subtract(p2, p1);
    }

    /**
     * Gets the current position of the pointer at the given index. This method
     * will always return an object, even if there is no pointer at the given
     * index. Hence it should be used with care!
     * 
     * @param index
     *            The index of the pointer to return the position of.
     * @return Never returns null!
     */
    public Vector2D getCurrentPoint(int index) {
	return touchPoints[index] != null ? touchPoints[index] : new Vector2D();
    }

    /**
     * Gets the previous position of the pointer at the given index.
     * 
     * @param index
     *            The index of the pointer to return the position of.
     * @return Never returns null!
     */
    public Vector2D getPreviousPoint(int index) {
	return prevTouchPoints[index] != null ? prevTouchPoints[index] : new Vector2D();
    }

    public Vector2D getCurrentVector(int index1, int index2) {
	return difference(touchPoints[index1], touchPoints[index2]);
    }

    public Vector2D getPreviousVector(int index1, int index2) {
	if (prevTouchPoints[index1] == null || prevTouchPoints[index2] == null) {
	    return difference(touchPoints[index1], touchPoints[index2]);
	}
	else {
	    return difference(prevTouchPoints[index1], prevTouchPoints[index2]);
	}
    }

    public void onTouchEvent(MotionEvent event) {
	switch (event.getAction() & MotionEvent.ACTION_MASK) {
	case MotionEvent.ACTION_POINTER_UP:
	case MotionEvent.ACTION_UP: {
	    // Only ACTION_POINTER_UP carries an index in the high bits; for ACTION_UP the shift yields
	    // 0, clearing slot 0.
	    int index = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
	    touchPoints[index] = prevTouchPoints[index] = null;
	    break;
	}
	default:
	    // Arrays are written by pointer id here; the else branch clears a slot only when no
	    // pointer in the event carries that id.
	    for (int fingerIndex = 0; fingerIndex < maxPointers; fingerIndex++) {
		if (fingerIndex < event.getPointerCount()) {
		    int pointerId = event.getPointerId(fingerIndex);
		    Vector2D touchPoint = new Vector2D(event.getX(fingerIndex), event.getY(fingerIndex));

		    if (touchPoints[pointerId] == null) {
			// We have a pointer that wasn't active before (count has
			// increased)
			touchPoints[pointerId] = touchPoint;
		    }
		    else {
			if (prevTouchPoints[pointerId] != null) {
			    prevTouchPoints[pointerId].set(touchPoints[pointerId]);
			}
			else {
			    // On the second sample of a pointer the previous point starts equal to the new
			    // one, so the first delta is zero.
			    prevTouchPoints[pointerId] = new Vector2D(touchPoint);
			}
			touchPoints[pointerId].set(touchPoint);
		    }
		}
		else if (event.findPointerIndex(fingerIndex) == -1) {
		    // Active pointer count has dropped below the active count
		    touchPoints[fingerIndex] = prevTouchPoints[fingerIndex] = null;
		}
	    }
	}
	processGesture(event);
    }

    long now() {
	return new Date().getTime();
    }

    private void processGesture(MotionEvent event) {
	int action = (event.getAction() & MotionEvent.ACTION_MASK);
	if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_DOWN) {
	    downTime = now();
	}
	else if (action == MotionEvent.ACTION_UP) {
	    // A tap is an up within tapTimeout (200 ms) of the latest down of any finger, not only the
	    // first.
	    long interval = now() - downTime;
	    Logger.debug("_TESTING_", "interval: " + interval);
	    if (interval < tapTimeout) {
		listener.onSingleTap((int) event.getX(), (int) event.getY());
	    }
	    // Resetting here makes the next two-finger contact capture new start distance, angle and
	    // points.
	    needsInit = true;
	    isRotating = false;
	    isZooming = false;
	    isPanning = false;
	    return;
	}

	// Single-finger moves are reported only before any two-finger gesture has been classified in
	// this touch.
	if (countActivePointers() == 1 && !isRotating && !isZooming && !isPanning) {
	    // The finger left down need not hold slot 0, e.g. after the first finger lifted.
	    int slot = 0;
	    while (touchPoints[slot] == null) {
		slot++;
	    }
	    listener.onSingleFingerDrag(getCurrentPoint(slot), getPreviousPoint(slot));
	}
	else if (countActivePointers() == 2) {
	    Vector2D p1 = getCurrentPoint(0), p2 = getCurrentPoint(1), prevP1 = getPreviousPoint(0), prevP2 = getPreviousPoint(1);
	    Vector2D delta = getCurrentVector(0, 1);
	    Vector2D prevDelta = getPreviousVector(0, 1);

	    float distance = 0, lastDistance = 0;
	    float lastRotationAngle;
	    lastRotationAngle = rotationAngle;
	    if (delta != null && prevDelta != null) {
		// rotationAngle accumulates across events; it is never reset, so only differences from
		// startAngle or lastRotationAngle are meaningful.
		rotationAngle -= Vector2D.angleBetween(delta, prevDelta);
		distance = delta.length();
		lastDistance = prevDelta.length();
		if (needsInit) {
		    startDistance = distance;
		    startAngle = rotationAngle;
		    startPoint1 = new Vector2D(p1);
		    startPoint2 = new Vector2D(p2);
		    needsInit = false;
		}
	    }
	    float deltaD = Math.abs(distance - startDistance);
	    float deltaR = Math.abs(rotationAngle - startAngle);

	    // Classification happens once per touch sequence; a result of 0 leaves all flags false and
	    // retries on the next event.
	    if (!isZooming && !isRotating && !isPanning){
		int whichGesture = classifyGesture(deltaD, deltaR, p1, p2);
		Logger.debug("_TESTING_", "whichGesture: " + whichGesture);
		if (whichGesture == 0){
		    isZooming = false;
		    isRotating = false;
		    isPanning = false;
		}else if (whichGesture == 1){
		    isZooming = true;
		}else if (whichGesture == 2){
		    isRotating = true;
		}else if (whichGesture == 3){
		    isPanning = true;
		}
	    }
	    
	    // While zooming, report the current and previous finger distance
	    if ((delta != null && prevDelta != null) && (lastDistance != 0) && !isRotating && !isPanning) {
		if (isZooming){
		    listener.onPinch(distance, lastDistance);
		}
	    }
	    // Rotation is reported only for a per-event turn above 0.003 rad and below 1 rad total
	    // change, dropping jitter and atan2 wrap jumps near 2*pi.
	    if ((delta != null && prevDelta != null) && (lastDistance != 0) && Math.abs(Vector2D.angleBetween(delta, prevDelta)) > 0.003
		    && Math.abs(rotationAngle - lastRotationAngle) < 1 && !isZooming && !isPanning) {
		if (isRotating){
		    listener.onTwoFingerRotate(rotationAngle, lastRotationAngle, delta, prevDelta);
		}
	    }
	    if ((delta != null && prevDelta != null) && (lastDistance != 0)
		    && Math.abs(rotationAngle - lastRotationAngle) < 1 && !isZooming && !isRotating) {
		if(isPanning){
		    listener.onTwoFingerLift(delta, prevDelta, p1, prevP1);
		}
	    }

	}
    }
    
    /**
     * Returns 0 none, 1 zoom, 2 rotate, 3 lift. Thresholds come from dimension resources; any
     * exception, such as null start points before init, yields 0.
     */
    private int classifyGesture(float deltaD, float deltaR, Vector2D p1, Vector2D p2){
	int whichGesture = 0;
	try{
	    if (deltaD > activity.getResources().getDimension(R.dimen.gesture_pinch_min)){
		whichGesture = 1; // zoom
	    }else if (deltaR > 0.1){
		whichGesture = 2; // rotating
	    }else if (deltaR < 0.1 && 
		    (Math.abs(startPoint1.getX() - p1.getX()) < activity.getResources().getDimension(R.dimen.gesture_lift_x) && 
		     Math.abs(startPoint2.getX() - p2.getX()) < activity.getResources().getDimension(R.dimen.gesture_lift_x)) && 
		     Math.abs(startPoint1.getY() - p1.getY()) > activity.getResources().getDimension(R.dimen.gesture_lift_y)) {
		whichGesture = 3; // Lifting
	    }
	}catch (Exception e){
	    e.printStackTrace();
	}
	return whichGesture;
    }
}
