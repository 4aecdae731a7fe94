/*
 * Keeps an ARCore anchor that turns about its vertical axis in fixed steps, creating a new anchor
 * for each step and detaching the old one. The stored angle is only set and read, and rotate
 * leaves it unchanged.
 */
package com.evrinex.homestyler.ar;

import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;

public class RotatableAnchor {
    private Anchor previousAnchor;
    private Anchor anchor;

    public void setAngle(float angle) {
        this.angle = angle;
    }

    private float angle;
    private static float stepAngle = 0.03141593F;
    private static float sinStep = (float) Math.sin(stepAngle);
    private static float cosStep = (float) Math.cos(stepAngle);
    private float spin;

    public void rotate(Session session, float m) {
        this.spin = m;

        Pose pose = anchor.getPose();
        float dirSin = spin > 0 ? sinStep : -sinStep;
        // The quaternion (0, sin s, 0, cos s) turns by 2s about the local Y axis, so each call
        // turns about 0.063 radians. A positive m turns one way, and zero or negative the other.
        Pose poseParts = Pose.makeRotation(0, dirSin, 0, cosStep);
        Pose localPose = pose.compose(poseParts);

        previousAnchor = this.anchor;
        anchor = session.createAnchor(localPose);
        previousAnchor.detach();
    }

    public float getAngle() {
        return angle;
    }

    public Pose getPose() {
        return anchor.getPose();
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.previousAnchor = this.anchor;
        this.anchor = anchor;
        this.previousAnchor.detach();
    }

    public RotatableAnchor(float angle, Anchor anchor) {
        this.anchor = anchor;
        this.angle = angle;
    }

}
