package com.evrinex.homestyler.util.gesture;

/**
 * Arrays hold at most the first two pointers.
 */
public class GestureEvent {
    /** x,y coordinates of pointers responsible for the gesture */
    public float[] pointerXs, pointerYs;
}
