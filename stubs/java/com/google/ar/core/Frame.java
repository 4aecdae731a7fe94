// Stand-in for ARCore (com.google.ar.core; a device service, not served): one camera frame of the
// session; hit tests cast the ray through a screen point onto the detected floor plane.
package com.google.ar.core;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class Frame {

    private final Session session;
    private final Camera camera;
    private final Plane floor;

    Frame(Session session, Camera camera, Plane floor) {
        this.session = session;
        this.camera = camera;
        this.floor = floor;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * The hit on the floor's plane in front of the camera, if any; as on a device it may lie
     * outside the plane's polygon.
     */
    public List<HitResult> hitTest(MotionEvent event) {
        List<HitResult> hits = new ArrayList<HitResult>();
        if (camera.getTrackingState() != TrackingState.TRACKING) {
            return hits;
        }
        Pose cameraPose = camera.getPose();
        // Only the floor is tested; ARCore also returns hits on other planes and points.
        float[] dir = camera.rayDirection(event.getX(), event.getY());
        float t = (floor.getHeight() - cameraPose.ty()) / dir[1];
        if (t > 0) {
            Pose hitPose = Pose.makeTranslation(cameraPose.tx() + t * dir[0], floor.getHeight(),
                    cameraPose.tz() + t * dir[2]);
            hits.add(new HitResult(session, hitPose, floor));
        }
        return hits;
    }
}
