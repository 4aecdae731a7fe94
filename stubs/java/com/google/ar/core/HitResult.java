// Stand-in for ARCore (com.google.ar.core; a device service, not served): where a screen ray met
// a trackable.
package com.google.ar.core;

public class HitResult {

    private final Session session;
    private final Pose hitPose;
    private final Trackable trackable;

    HitResult(Session session, Pose hitPose, Trackable trackable) {
        this.session = session;
        this.hitPose = hitPose;
        this.trackable = trackable;
    }

    public Pose getHitPose() {
        return hitPose;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    public Anchor createAnchor() {
        return session.createAnchor(hitPose);
    }
}
