/*
 * Tracks fingers by pointer id and turns their motion into listener callbacks: single-finger
 * events, taps, and a two-finger zoom, twist or pan. onTouchEvent updates the current and previous
 * positions. dispatchGesture then compares the vector between the two fingers with its previous
 * value and with a baseline taken on the first two-finger move. The first gesture classified sets
 * a flag that locks it in until ACTION_UP clears all flags and the baseline.
 */
package com.evrinex.homestyler.ar;

import android.app.Activity;
import android.view.MotionEvent;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.callbacks.TouchListener;
import com.evrinex.homestyler.util.Logger;
import com.evrinex.homestyler.util.Vector2D;

import java.util.Date;

public class TouchGestureDetector {
    long downTime;
    /**
     * If ACTION_UP comes less than this many milliseconds after the last down event, the release
     * counts as a tap.
     */
    long  tapTimeout= 200;
    private boolean twisting = false;
    private boolean zooming = false;
    private boolean panning = false;
    /**
     * initialAngle holds the baseline finger distance and initialScale the baseline accumulated
     * rotation, both captured on the first two-finger move.
     */
    float initialAngle=0;
    float initialScale=0;
    private Vector2D startPoint1 = null;
    private Vector2D startPoint2 = null;
    /**
     * Never reset, since only its change from the baseline and from the previous event is used.
     */
    private float accumulatedRotation = 0;
    private final Vector2D pointers[];
    private final Vector2D previousPointers[];
    boolean firstMove=true;
    private TouchListener listener;
    /**
     * Sizes both arrays, which are indexed by pointer id, so every id seen must be below this
     * count.
     */
    private final int pointerCount;
    private Activity activity = null;

    public TouchGestureDetector(int pointerCount, TouchListener lis,Activity activity) {
        this.pointerCount = pointerCount;
        this.listener = lis;
        this.activity = activity;
        this.pointers = new Vector2D[pointerCount];
        this.previousPointers = new Vector2D[pointerCount];
    }

    public int countActivePointers() {
        int count = 0;
        for (final Vector2D p : pointers) {
            if (p != null) {
                count++;
            }
        }

        return count;
    }

    private static Vector2D difference(final Vector2D p, final Vector2D s) {
        if (p == null || s == null) {
            return null;
        } else {
            return Vector2D.subtract(s, p);
        }
    }
    public Vector2D getPointer(final int i) {
        return this.pointers[i] != null ? this.pointers[i] : new Vector2D();
    }

    public Vector2D getPreviousPointer(final int i) {
        return this.previousPointers[i] != null ? this.previousPointers[i] : new Vector2D();
    }

    public Vector2D pointerDelta(final int i, final int j) {

        return difference(this.pointers[i], this.pointers[j]);
    }

    /**
     * Falls back to the current delta when either previous position is missing, so the first
     * two-finger frame shows no change in angle or length.
     */
    public Vector2D previousPointerDelta(final int i, final int j) {

        if (this.previousPointers[i] == null || this.previousPointers[j] == null) {
            return difference(this.pointers[i], this.pointers[j]);
        } else {
            return difference(this.previousPointers[i], this.previousPointers[j]);
        }
    }
    public void onTouchEvent(MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            // A secondary pointer went up
            case MotionEvent.ACTION_POINTER_UP: {
                // Clear the pointers on the new pointer up event
                int index = (event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT);
                // The bits above ACTION_POINTER_ID_SHIFT give the pointer's index in the event,
                // and that index is used as the slot: an action of 0x0106 clears slot 1.
                this.pointers[index] = this.previousPointers[index] = null;
                break;
            }
            case MotionEvent.ACTION_UP:  
                // For ACTION_UP those bits are 0, so this clears slot 0.
                int index = (event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT);
                this.pointers[index] = this.previousPointers[index] = null;
                break;
            // Handle multiple pointers down
            case MotionEvent.ACTION_DOWN:
                //its a touch
            default: {

                // Slots past the event's pointer count are cleared unless a pointer in the event
                // carries that id, so a lifted finger does not stay counted.
                for (int i = 0; i < this.pointerCount; ++i) {
                    if (i < event.getPointerCount()) {
                        final int pid = event.getPointerId(i);
                        final float x = event.getX(i);
                        final float y = event.getY(i);
                        final Vector2D current = new Vector2D(x, y);
                        // A new pointer has no previous position. On its next event the previous
                        // slot gets a copy of the new position, so the first measured movement is
                        // zero. After that it holds the position from the event before.
                        if (this.pointers[pid] == null) {
                            // It is a new pointer
                            this.pointers[pid] = current;
                        } else {
                            // Update the pointer positions
                            if (this.previousPointers[pid] != null) {
                                this.previousPointers[pid].set(this.pointers[pid]);
                            } else {
                                this.previousPointers[pid] = new Vector2D(current);
                            }
                            this.pointers[pid].set(current);
                        }
                    } else if (event.findPointerIndex(i) == -1) {
                        // Make sure that pointers associated with empty pointer
                        // ids are cleared
                        this.pointers[i] = this.previousPointers[i] = null;
                    }
                }

                break;
            }
        }
        dispatchGesture(event);
        
    }
    long now(){
        Date date = new Date();
        return date.getTime();     
    }
    private void dispatchGesture(MotionEvent event){
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Recorded on the first finger down and on every later one, so the tap interval
                // runs from the last finger placed. The case then falls through to the shared
                // handling.
                downTime=now();
            case MotionEvent.ACTION_MOVE:
            default:
            {
                // A single finger with no gesture locked sends every down and move event to
                // onTouchUp.
                if(this.countActivePointers() == 1 &&!twisting &&!zooming && !panning){
                    listener.onTouchUp(event);
                }
                else if(this.countActivePointers() == 2){
                    //Fingers that matter
                    final Vector2D f0=this.getPointer(0),f0Pre=this.getPreviousPointer(0);
                    final Vector2D f1=this.getPointer(1),f1Pre=this.getPreviousPointer(1);
                    //Vectors that matter
                    final Vector2D current = this.pointerDelta(0, 1);
                    final Vector2D preVector = this.previousPointerDelta(0, 1);
                    float currentDist=0,preDist=0;
                    float preGesture=accumulatedRotation;
                    if (current!=null&&preVector!=null) {
                        accumulatedRotation-=Vector2D.angleBetween(current,preVector);
                        currentDist=current.length();
                        preDist=preVector.length();
                        // The baseline is taken on the first event where both vectors exist, so
                        // distDeriv and rotDeriv start at 0 there.
                        if(firstMove){
                            initialAngle=currentDist;
                            initialScale=accumulatedRotation;
                            startPoint1 = new Vector2D(f0);
                            startPoint2 = new Vector2D(f1);
                            firstMove=false;
                        }
                    }
                    float distDeriv = Math.abs(currentDist-initialAngle);
                    // The callbacks below fire only for the locked gesture, and only when both
                    // vectors exist and the previous distance is non-zero. Twist and pan also need
                    // the accumulated rotation to move by less than 1 per event. Twist also needs
                    // an angle change above 0.003.
                    float rotDeriv = Math.abs(accumulatedRotation-initialScale);
        
                    // Classification runs on each event until a flag is set. A result of 0 leaves
                    // all three flags clear, and the next event tries again.
                    if (!zooming&&!twisting&&!panning) {
                            int whichGesture = classifyGesture(distDeriv,rotDeriv,f0,f1);
                            Logger.debug("_TESTING_", "whichGesture: "+whichGesture);
                    
                        //can be zoom, twist, pan, error
                        if(whichGesture==0){
                            zooming=false;
                            twisting=false;
                            panning=false;
                        }
                        else if (whichGesture==1){
                            zooming=true;
                        }
                        else if(whichGesture==2){
                            twisting=true;
                        }
                        else if (whichGesture==3){
                            panning=true;
                        }
                    }
                    //Dispatch
                    if(!(current==null||preVector==null)&&!(preDist==0)&&!twisting&&!panning&&zooming)
                        listener.onZoom(currentDist,preDist);
                        
                    //Twisting
                    if (!(current==null||preVector==null)&&
                            !(preDist==0)&&
                            (Math.abs(Vector2D.angleBetween(current,preVector))>0.003)&&
                            (Math.abs(accumulatedRotation - preGesture)<1)&&
                            !zooming&&!panning&&twisting)
                        listener.onTwist(accumulatedRotation, preGesture,current,preVector);
                    
                    //Panning
                    if (!(current==null||preVector==null)&&
                            !(preDist==0)&&
                            (Math.abs(accumulatedRotation - preGesture)<1)&&
                            !zooming&&!twisting&&panning)
                        listener.onPan(current,preVector,f0,f0Pre);
                }
                break;
            }
            
        case MotionEvent.ACTION_UP:
                // A down at 1000 ms and an up at 1150 ms give 150, which is under 200, so
                // onTouchDown is called. The flags and firstMove are reset either way.
                long diff = now()-downTime;
                Logger.debug("_TESTING_", "interval: "+diff);
                    if(diff<tapTimeout){
                        listener.onTouchDown(event);
                    }
                    this.firstMove=true;
                    this.twisting = false;
                    this.zooming = false;
                    this.panning = false;
                
        }
    }

    /**
     * The parameters shadow the fields: this.startPoint1 and this.startPoint2 are the baseline
     * points, and the parameters are the current fingers. Pinch is tested first, then rotation
     * above 0.1. Pan needs rotation under 0.1, both fingers moved less than gesture_lift_x
     * horizontally, and finger 0 moved more than gesture_lift_y vertically. If the baseline points
     * are still null, the exception is caught and 0 is returned.
     */
    private int classifyGesture(float distDeriv,float rotDeriv,Vector2D startPoint1,Vector2D startPoint2){

        int result = 0;
        try{

            if (distDeriv > activity.getResources().getDimension(R.dimen.gesture_pinch_min))
                result =1;
            else if(rotDeriv > 0.1)
                result = 2;
            else if(rotDeriv < 0.1 && 
                    Math.abs(this.startPoint1.getX()-startPoint1.getX()) < activity.getResources().getDimension(R.dimen.gesture_lift_x) &&
                    Math.abs(this.startPoint2.getX()-startPoint2.getX()) < activity.getResources().getDimension(R.dimen.gesture_lift_x) &&
                    Math.abs(this.startPoint1.getY()-startPoint1.getY()) > activity.getResources().getDimension(R.dimen.gesture_lift_y))
                result = 3;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        
        return result;
    }
}
