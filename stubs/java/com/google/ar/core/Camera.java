// Stand-in for ARCore (com.google.ar.core; a device service, not served): the device camera of one
// frame, its pose in the world and a pinhole projection over the display geometry.
package com.google.ar.core;

import android.opengl.Matrix;

public class Camera {

    /**
     * Vertical field of view, in degrees.
     */
    static final float FOV_Y = 60.0f;

    private final Pose pose;
    private final TrackingState trackingState;
    private final int width;
    private final int height;

    Camera(Pose pose, TrackingState trackingState, int width, int height) {
        this.pose = pose;
        this.trackingState = trackingState;
        this.width = width;
        this.height = height;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public void getViewMatrix(float[] viewMatrix, int offset) {
        pose.inverse().toMatrix(viewMatrix, offset);
    }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        // Always a 60 degree vertical field of view; ARCore derives it from the camera intrinsics.
        Matrix.perspectiveM(dest, offset, FOV_Y, (float) width / height, near, far);
    }

    /**
     * World direction of the ray from the camera through the view pixel (x, y).
     */
    float[] rayDirection(float x, float y) {
        float tanHalf = (float) Math.tan(Math.toRadians(FOV_Y / 2));
        float[] dir = new float[]{
                (2 * x / width - 1) * tanHalf * width / height,
                (1 - 2 * y / height) * tanHalf,
                -1};
        return pose.rotateVector(dir);
    }
}
