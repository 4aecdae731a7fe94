// Stand-in for ARCore (com.google.ar.core; a device service, not served): a rigid transform, a
// translation and a unit rotation quaternion (x, y, z, w), with real quaternion maths.
package com.google.ar.core;

public class Pose {

    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        this.rotation = rotation.clone();
    }

    public static Pose makeTranslation(float tx, float ty, float tz) {
        return new Pose(new float[]{tx, ty, tz}, new float[]{0, 0, 0, 1});
    }

    public static Pose makeRotation(float qx, float qy, float qz, float qw) {
        return new Pose(new float[]{0, 0, 0}, new float[]{qx, qy, qz, qw});
    }

    public Pose extractTranslation() {
        return new Pose(translation, new float[]{0, 0, 0, 1});
    }

    public Pose extractRotation() {
        return new Pose(new float[]{0, 0, 0}, rotation);
    }

    public float tx() {
        return translation[0];
    }

    public float ty() {
        return translation[1];
    }

    public float tz() {
        return translation[2];
    }

    /**
     * This pose applied after rhs: rhs is given in this pose's local frame.
     */
    public Pose compose(Pose rhs) {
        float[] t = rotateVector(rhs.translation);
        for (int i = 0; i < 3; i++) {
            t[i] += translation[i];
        }
        float ax = rotation[0], ay = rotation[1], az = rotation[2], aw = rotation[3];
        float bx = rhs.rotation[0], by = rhs.rotation[1], bz = rhs.rotation[2], bw = rhs.rotation[3];
        float[] q = new float[]{
                aw * bx + ax * bw + ay * bz - az * by,
                aw * by - ax * bz + ay * bw + az * bx,
                aw * bz + ax * by - ay * bx + az * bw,
                aw * bw - ax * bx - ay * by - az * bz};
        return new Pose(t, q);
    }

    public Pose inverse() {
        Pose conjugate = makeRotation(-rotation[0], -rotation[1], -rotation[2], rotation[3]);
        float[] t = conjugate.rotateVector(translation);
        return new Pose(new float[]{-t[0], -t[1], -t[2]}, conjugate.rotation);
    }

    /**
     * v' = v + 2w (q x v) + 2 q x (q x v), with q the vector part of the quaternion.
     */
    public float[] rotateVector(float[] v) {
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        float cx = y * v[2] - z * v[1];
        float cy = z * v[0] - x * v[2];
        float cz = x * v[1] - y * v[0];
        return new float[]{
                v[0] + 2 * w * cx + 2 * (y * cz - z * cy),
                v[1] + 2 * w * cy + 2 * (z * cx - x * cz),
                v[2] + 2 * w * cz + 2 * (x * cy - y * cx)};
    }

    /**
     * Column-major 4x4 matrix, as OpenGL reads it.
     */
    public void toMatrix(float[] dest, int offset) {
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        dest[offset] = 1 - 2 * (y * y + z * z);
        dest[offset + 1] = 2 * (x * y + z * w);
        dest[offset + 2] = 2 * (x * z - y * w);
        dest[offset + 3] = 0;
        dest[offset + 4] = 2 * (x * y - z * w);
        dest[offset + 5] = 1 - 2 * (x * x + z * z);
        dest[offset + 6] = 2 * (y * z + x * w);
        dest[offset + 7] = 0;
        dest[offset + 8] = 2 * (x * z + y * w);
        dest[offset + 9] = 2 * (y * z - x * w);
        dest[offset + 10] = 1 - 2 * (x * x + y * y);
        dest[offset + 11] = 0;
        dest[offset + 12] = translation[0];
        dest[offset + 13] = translation[1];
        dest[offset + 14] = translation[2];
        dest[offset + 15] = 1;
    }
}
