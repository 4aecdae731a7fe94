/*
 * Computes an axis-aligned box for a product as six floats, in min/max pairs per axis. A plain
 * product merges the boxes of its own geometry. An assembly merges the boxes of every child's
 * geometry. When no geometry is found, an all-zero box is returned.
 */
package com.evrinex.homestyler.helpers.graphics3d;

import com.evrinex.homestyler.database.obj.Product;
import com.evrinex.homestyler.database.obj.ProductAssembly;
import com.threed.jpct.Object3D;

public class BoundingBoxHelper {

    public static float[] getBounds(Product p) {
        float[] bounds;
        if (!(p instanceof ProductAssembly)) {
            Object3D[] geom = p.getGeometry();
            if (geom == null) {
                bounds = new float[]{ 0, 0, 0, 0, 0, 0 };
            } else {
                bounds = mergeBounds(p.getGeometry(), null);
            }
        } else {
            // Starting from null lets the first child with geometry seed the box.
            bounds = null;
            for (Product child : ((ProductAssembly)p).getChildren()) {
                Object3D[] geom = child.getGeometry();
                if (geom != null) {
                    bounds = mergeBounds(child.getGeometry(), bounds);
                }
            }
            // No child had geometry, so the result falls back to the zero box.
            if (bounds == null) {
                bounds = new float[]{ 0, 0, 0, 0, 0, 0 };
            }
        }
        return bounds;
    }

    /**
     * Even indices keep the smallest value and odd indices keep the largest. For example, boxes
     * starting {0, 2} and {-1, 1} merge to {-1, 2}. An empty array returns ret unchanged, so a
     * null input stays null.
     */
    private static float[] mergeBounds(Object3D[] obj, float[] ret) {
        int max, x;
        max = obj.length;
        for (x = 0; x < max; x++) {
            float[] f = obj[x].getMesh().getBoundingBox();
            if (ret != null) {
                ret[0] = Math.min(ret[0], f[0]);
                ret[1] = Math.max(ret[1], f[1]);
                ret[2] = Math.min(ret[2], f[2]);
                ret[3] = Math.max(ret[3], f[3]);
                ret[4] = Math.min(ret[4], f[4]);
                ret[5] = Math.max(ret[5], f[5]);
            } else {
                // The first box is used as it is, and the min/max updates that follow write into
                // the array getBoundingBox() returned for that first object.
                ret = f;
            }
        }
        return ret;
    }
}
