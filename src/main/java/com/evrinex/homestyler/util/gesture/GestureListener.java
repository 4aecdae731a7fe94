/*
 * Callback contract with one method per gesture kind, each receiving its matching event object.
 */
package com.evrinex.homestyler.util.gesture;

public interface GestureListener {
    public void onPan(PanGesture event);


    public void onScale(ScaleGesture event);


    public void onRotate(RotateGesture event);


    public void onTap(TapEvent event);
}
