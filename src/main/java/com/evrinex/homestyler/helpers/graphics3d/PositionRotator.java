/*
 * Converts a position from Z-up to Y-up coordinates by rotating it a quarter turn about the X
 * axis.
 */
package com.evrinex.homestyler.helpers.graphics3d;

import com.evrinex.homestyler.database.obj.ProductModelDetail;
import com.threed.jpct.SimpleVector;

public class PositionRotator {

    public static ProductModelDetail.Position toYUpPosition(ProductModelDetail.Position positionInZUpCoords) {
        // rotates the position by -90 degrees to get from Z-Up to Y-Up coordinates
        SimpleVector v = new SimpleVector(positionInZUpCoords.x,positionInZUpCoords.y,positionInZUpCoords.z);
        v.rotateX(-(float) Math.PI / 2f);
        // The result is written back into the argument, so the returned object is the caller's own
        // instance.
        positionInZUpCoords.x=v.x;
        positionInZUpCoords.y=v.y;
        positionInZUpCoords.z=v.z;

        return positionInZUpCoords;
    }
}
