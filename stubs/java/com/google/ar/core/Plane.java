// Stand-in for ARCore (com.google.ar.core; a device service, not served): a detected horizontal
// plane, a rectangle of extentX by extentZ metres around its centre pose.
package com.google.ar.core;

public class Plane implements Trackable {

    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;

    Plane(Pose centerPose, float extentX, float extentZ) {
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public boolean isPoseInPolygon(Pose pose) {
        // Axis-aligned test that ignores the centre pose's rotation, unlike ARCore's plane
        // polygon.
        return Math.abs(pose.tx() - centerPose.tx()) <= extentX / 2
                && Math.abs(pose.tz() - centerPose.tz()) <= extentZ / 2;
    }

    float getHeight() {
        return centerPose.ty();
    }
}
