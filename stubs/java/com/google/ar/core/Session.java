// Stand-in for ARCore (com.google.ar.core; a device service, not served): a plain device that
// holds still 1.4 m above a detected 4 x 4 m floor plane, looking 30 degrees down at it. Each
// update yields a frame with the camera pose, tracking while the session is resumed.
package com.google.ar.core;

import android.content.Context;

public class Session {

    private static final float CAMERA_HEIGHT = 1.4f;
    private static final float CAMERA_PITCH = -30.0f;

    private final Pose cameraPose;
    private final Plane floor;
    private boolean resumed;
    private int width;
    private int height;

    public Session(Context context) {
        double half = Math.toRadians(CAMERA_PITCH) / 2;
        cameraPose = new Pose(new float[]{0, CAMERA_HEIGHT, 0},
                new float[]{(float) Math.sin(half), 0, 0, (float) Math.cos(half)});
        floor = new Plane(Pose.makeTranslation(0, 0, -2.0f), 4.0f, 4.0f);
    }

    public void resume() {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void setDisplayGeometry(int rotation, int width, int height) {
        // The rotation argument is ignored here.
        this.width = width;
        this.height = height;
    }

    public Frame update() {
        Camera camera = new Camera(cameraPose, resumed ? TrackingState.TRACKING : TrackingState.PAUSED, width, height);
        return new Frame(this, camera, floor);
    }

    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose);
    }
}
