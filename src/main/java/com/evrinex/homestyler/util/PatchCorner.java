package com.evrinex.homestyler.util;

import android.graphics.Paint;

/**
 * Data type for storing patch area corner point attribute
 */
public class PatchCorner {

    /**
     * Corner positions: top-left, top-right, bottom-right, bottom-left.
     */
    public static enum CornerType {
        tl, tr, br, bl
    }

    final Paint paint = new Paint();
    public float posX;
    public float posY;
    public CornerType cornerType;

    /**
     * Constructor for PatchCorner
     * 
     * @param x The x-screen position of corner
     * @param y The y-screen position of corner
     * @param type CornerType of corner
     */
    public PatchCorner(float x, float y, CornerType type) {
        this.cornerType = type;
        this.posX = x;
        this.posY = y;
    }
}
