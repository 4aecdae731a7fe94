/*
 * Feeds pointer events straight into GestureDetector2 and checks the gestures it reports. The
 * listener appends every event to one list in order. step runs update and then
 * dispatchPendingEvents, so events reach the list only after a step.
 */
package com.evrinex.homestyler.util.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The room-box screen's gestures: one finger pans, two fingers turning rotate. */
public class GestureDetector2Test {

    private final List<GestureEvent> events = new ArrayList<GestureEvent>();
    private final GestureDetector2 detector = new GestureDetector2(new GestureListener() {
        public void onPan(PanGesture event) { events.add(event); }
        public void onScale(ScaleGesture event) { events.add(event); }
        public void onRotate(RotateGesture event) { events.add(event); }
        public void onTap(TapEvent event) { events.add(event); }
    });

    private void step() {
        detector.update();
        detector.dispatchPendingEvents();
    }

    @Test
    public void oneFingerMovePans() {
        detector.onPointerDown(100, 100, 0);
        step();
        detector.onPointerMove(130, 140, 0);
        step();
        // Pan reports the finger's new x and its move since the last step: 130-100=30 and
        // 140-100=40.
        PanGesture pan = (PanGesture) events.get(events.size() - 1);
        assertEquals(130f, pan.getX(), 0f);
        assertEquals(30f, pan.getDeltaX(), 0f);
        assertEquals(40f, pan.getDeltaY(), 0f);
    }

    @Test
    public void twoFingersTurningRotateByTheMeanAngle() {
        detector.onPointerDown(0, 0, 0);
        detector.onPointerDown(100, 0, 1);
        // The first step settles the two-finger start, and clear drops what it reported so that
        // only the turn is checked.
        step();
        events.clear();
        // both fingers turn a quarter circle about the centroid (50, 0), in opposite directions
        detector.onPointerMove(50, -50, 0);
        detector.onPointerMove(50, 50, 1);
        step();
        assertTrue(events.get(0) instanceof RotateGesture);
        assertEquals(Math.PI / 2, ((RotateGesture) events.get(0)).getAngle(), 1e-4);
    }
}
