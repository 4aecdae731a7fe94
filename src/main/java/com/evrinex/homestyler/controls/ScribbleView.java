/*
 * Captures finger strokes over a background image in one of two modes, chosen by the owning
 * ScribbleActivity's scribbleMode. In mode 0 it tracks a single straight line between a start and
 * an end point, one per finger when two are down. In any other mode it builds up to two smoothed
 * freehand paths, one per finger, and commits each into an offscreen bitmap when its finger lifts.
 * Touched points are collected in currScribble. Each lift shows a loading dialog, calls the
 * DoneListener and schedules a clear, so setBackgound and setOnScribbleChangedListener must be
 * called before the user draws.
 */
package com.evrinex.homestyler.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.ScribbleActivity;
import com.evrinex.homestyler.callbacks.DoneListener;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.ServerApiManager;

import java.util.Vector;

/**
 * View that records the user's touch scribbles as paths or as a single line
 */

public class ScribbleView extends View {
    
    /**
     * Minimum movement in pixels on either axis before a move adds a path segment and a point;
     * smaller jitter is dropped.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private Paint m_paint = null;
    private Path m_path1 = null, m_path2 = null;
    private Paint m_bitmapPaint = null;
    private Bitmap m_bitmap = null;
    /**
     * Static, so one canvas is shared by every ScribbleView; each setBackgound call points it at
     * that view's new bitmap.
     */
    private static Canvas m_canvas;
    private boolean m_erase = false;
    /**
     * Id of the pointer that drives path 1; it is MotionEvent.INVALID_POINTER_ID while no finger
     * is tracked.
     */
    private int m_activePointerId = MotionEvent.INVALID_POINTER_ID;
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Last accepted point of path 1; the next curve segment of that path starts here.
     */
    private float m_x1, m_y1;
    /**
     * Last accepted point of path 2, used the same way for the second finger.
     */
    private float m_x2, m_y2;
    
    // Scribble
    private Bitmap m_backgound = null;
    
    public int POSITIVE_COLOR = Color.GREEN;
    public int NEGATIVE_COLOR = Color.GRAY;
    
    /**
     * Points of the current gesture. In path mode it holds every start and accepted move; in line
     * mode it is rebuilt on lift to hold just the two ends.
     */
    public Vector<PointF> currScribble = new Vector<PointF>();
    private boolean m_isPositive = true;
    
    /**
     * Set on the first finger lift in line mode. While it is true, later line-mode lifts return
     * before the dialog and listener; nothing in this class clears it.
     */
    public boolean lock = false;
    
    private ScribbleActivity m_ScribbleActivity;
    private int m_currentColor;
    
    /**
     * Needs a ScribbleActivity as context because touch handling reads its scribbleMode and panel
     * state. Outside the layout editor it sets up the stroke paint in the positive color, with
     * round joins and caps and a width from R.dimen.scribble_thickness truncated to whole pixels.
     */
    public ScribbleView(ScribbleActivity context, final AttributeSet atts) {
        super(context, atts);
        if (!isInEditMode()) {
            m_currentColor = POSITIVE_COLOR;
            
            m_bitmapPaint = new Paint(Paint.DITHER_FLAG);
            
            m_path1 = new Path();
            m_path2 = new Path();
            m_paint = new Paint();
            m_paint.setAntiAlias(true);
            m_paint.setDither(true);
            m_paint.setColor(m_currentColor);
            m_paint.setStyle(Paint.Style.STROKE);
            
            m_paint.setStrokeJoin(Paint.Join.ROUND);
            m_paint.setStrokeCap(Paint.Cap.ROUND);
            m_paint.setStrokeWidth((int) getResources().getDimension(R.dimen.scribble_thickness));
            
            this.m_ScribbleActivity = context;
            
        }
    }
    
    public void setThickness(int thickness) {
        m_paint.setStrokeWidth(thickness);
    }
    
    /**
     * Applies the new color to the paint at once, regardless of m_isPositive.
     */
    public void setPositiveColor(int color) {
        POSITIVE_COLOR = color;
        m_currentColor = POSITIVE_COLOR;
        m_paint.setColor(m_currentColor);
    }
    
    private DoneListener m_listener;
    
    public void setOnScribbleChangedListener(final DoneListener listener) {
        m_listener = listener;
    }
    
    public void setBackgound(final Bitmap value) {
        // Creates an empty offscreen bitmap the size of the background, in RGB_565 with no alpha
        // channel, and points the shared canvas at it; committed paths are drawn into it.
        m_bitmap = Bitmap.createBitmap(value.getWidth(), value.getHeight(), Bitmap.Config.RGB_565);
        m_canvas = new Canvas(m_bitmap);
        m_backgound = value;
    }
    
    public Bitmap getBackgound() {
        return m_backgound;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    public Bitmap getCurrentScribble() {
        return m_bitmap;
    }
    
    public boolean isPositive() {
        return m_isPositive;
    }
    
    public void setIsPositive(final boolean value) {
        m_isPositive = value;
        // Only strokes drawn from now on take the new color; paths already committed to the bitmap
        // keep theirs.
        m_currentColor = m_isPositive ? POSITIVE_COLOR : NEGATIVE_COLOR;
        m_paint.setColor(m_currentColor);
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {
        if (!isInEditMode()) {
            
            // An erase frame only clears the offscreen bitmap with the CLEAR mode and draws
            // nothing else. The flag is reset so the next frame draws normally.
            if (m_erase) {
                Paint p = new Paint();
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                
                m_canvas.drawRect(0, 0, getWidth(), getHeight(), p);
                m_erase = false;
            } else if (m_ScribbleActivity.scribbleMode == 0) {
                // Line mode draws only the segment between startX/startY and endX/endY.
                canvas.drawLine(startX, startY, endX, endY, m_paint);
            } else {
                // The offscreen bitmap is drawn with alpha 0, so it adds nothing visible; what
                // shows are the paths still in progress.
                m_bitmapPaint.setAlpha(0);
                canvas.drawBitmap(m_bitmap, 0, 0, m_bitmapPaint);
                m_bitmapPaint.setAlpha(255);
                if (m_path1 != null)
                    canvas.drawPath(m_path1, m_paint);
                if (m_path2 != null)
                    canvas.drawPath(m_path2, m_paint);
                m_bitmapPaint.setAlpha(0);
                
                m_bitmapPaint.setAlpha(255);
                if (m_path1 != null)
                    canvas.drawPath(m_path1, m_paint);
                if (m_path2 != null)
                    canvas.drawPath(m_path2, m_paint);
            }
            
        }
        
    }
    
    /**
     * Clearing is deferred to the next onDraw, which draws through the shared canvas set by
     * setBackgound.
     */
    public void eraseAll() {
        m_erase = true;
        invalidate();
    }
    
    /**
     * index 0 is the first finger and 1 the second; any higher index is ignored in both modes.
     */
    private void touch_start(final float x, final float y, final int index) {
        if (m_ScribbleActivity.scribbleMode != 0) {
            switch (index) {
                case 0:
                    m_path1.reset();
                    m_path1.moveTo(x, y);
                    m_x1 = x;
                    m_y1 = y;
                    currScribble.add(new PointF(m_x1, m_y1));
                    break;
                case 1:
                    m_path2.reset();
                    m_path2.moveTo(x, y);
                    m_x2 = x;
                    m_y2 = y;
                    currScribble.add(new PointF(m_x2, m_y2));
                    break;
                default:
                    
                    break;
            }
            
        } else {
            switch (index) {
                case 0:
                    // The first finger sets both ends to the touch point, so the line starts with
                    // zero length; a second finger moves only the end.
                    startX = x;
                    startY = y;
                    endX = x;
                    endY = y;
                    break;
                
                case 1:
                    
                    endX = x;
                    endY = y;
                default:
                    
                    break;
            }
        }
    }
    
    private void touch_move(final float x, final float y, final int index, int pointerCount) {
        // The end is updated first on every call in either mode. So in line mode a single finger
        // drags the end while the start stays at the down point.
        endX = x;
        endY = y;
        
        if (m_ScribbleActivity.scribbleMode != 0) {
            switch (index) {
                case 0:
                    final float dx1 = Math.abs(x - m_x1);
                    final float dy1 = Math.abs(y - m_y1);
                    // Example: with last point (10, 10), a move to (12, 13) is dropped because dx
                    // 2 and dy 3 are both under 4. A move to (15, 11) adds a quad curve with
                    // control point (10, 10), ending at the midpoint (12.5, 10.5).
                    if (dx1 >= TOUCH_TOLERANCE || dy1 >= TOUCH_TOLERANCE) {
                        m_path1.quadTo(m_x1, m_y1, (m_x1 + x) / 2, (m_y1 + y) / 2);
                        m_x1 = x;
                        m_y1 = y;
                        
                        currScribble.add(new PointF(m_x1, m_y1));
                    }
                    break;
                case 1:
                    final float dx2 = Math.abs(x - m_x2);
                    final float dy2 = Math.abs(y - m_y2);
                    if (dx2 >= TOUCH_TOLERANCE || dy2 >= TOUCH_TOLERANCE) {
                        m_path2.quadTo(m_x2, m_y2, (m_x2 + x) / 2, (m_y2 + y) / 2);
                        m_x2 = x;
                        m_y2 = y;
                        currScribble.add(new PointF(m_x2, m_y2));
                    }
                default:
                    
                    break;
            }
        } else {
            // With two fingers, the call for index 0 sets both start and end to the first finger.
            // The call for index 1 then moves the end, so the line runs between the two fingers.
            if (pointerCount != 1) {
                
                switch (index) {
                    case 0:
                        startX = x;
                        startY = y;
                        break;
                    case 1:
                        endX = x;
                        endY = y;
                        break;
                    default:
                        break;
                }
                
            }
        }
    }
    
    private void touch_up(final int index) {
        
        if (m_ScribbleActivity.scribbleMode != 0) {
            switch (index) {
                case 0:
                    // Extends the path to the last accepted point, because quadTo stops at
                    // midpoints and would otherwise leave off the final half-segment.
                    m_path1.lineTo(m_x1, m_y1);
                    // commit the path to our offscreen
                    m_canvas.drawPath(m_path1, m_paint);
                    // kill this so we don't double draw
                    
                    m_path1.reset();
                    break;
                case 1:
                    m_path2.lineTo(m_x2, m_y2);
                    // commit the path to our offscreen
                    m_canvas.drawPath(m_path2, m_paint);
                    // kill this so we don't double draw
                    
                    m_path2.reset();
                    break;
                default:
                    
                    break;
            }
            // In path mode the line ends are reset to -1 after every lift.
            startX = -1;
            startY = -1;
            endX = -1;
            endY = -1;
            
        } else {
            // Once lock is set, later line-mode lifts return here, before the dialog, listener and
            // clear.
            if (lock) {
                return;
            }
            lock = true;
            // In line mode the recorded points are replaced by exactly two: the start and the end
            // of the line.
            currScribble.clear();
            currScribble.add(new PointF(startX, startY));
            currScribble.add(new PointF(endX, endY));
            
        }
        // Both modes reach this point: a dialog is shown, the listener is told a stroke is done,
        // and the offscreen bitmap is scheduled for clearing. Any exception here, such as one from
        // a listener that was never set, propagates to onTouchEvent, which reports it.
        ServerApiManager.getInstance().showCancelableLoadingDialog(m_ScribbleActivity,
                getResources().getString(R.string.applying), true, true);
        m_listener.onDone();
        
        eraseAll();
    }
    
    private float startX, startY, endX, endY;
    private boolean ignoreTouch;
    
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        
        final int action = ev.getAction();
        
        // Touching while a panel is open only closes the panels; the rest of that gesture is
        // ignored until a finger lifts or the gesture is cancelled.
        if (m_ScribbleActivity.isAnyPanelShowing()) {
            m_ScribbleActivity.hideAllPanels();
            ignoreTouch = true;
        }
        
        if (ignoreTouch) {
            
            // Any up, pointer-up or cancel ends the ignored span, so the next down starts a normal
            // stroke.
            if (((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
                    || ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL)
                    || ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)) {
                ignoreTouch = false;
            }
            
        } else {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    try {
                        final float x = ev.getX();
                        final float y = ev.getY();
                        // The first finger becomes the active pointer that drives path 1.
                        m_activePointerId = ev.getPointerId(0);
                        touch_start(x, y, 0);
                        invalidate();
                    } catch (final Exception e) {
                        AppUtils.printError(m_ScribbleActivity, e);
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    try {
                        
                        // The newest pointer is taken to be the last index, count - 1; it starts
                        // path 2 or moves the line end.
                        int pointerIndex = ev.getPointerCount() - 1;
                        int pointerId = ev.findPointerIndex(pointerIndex);
                        final float x = ev.getX(pointerId);
                        final float y = ev.getY(pointerId);
                        touch_start(x, y, 1);
                        invalidate();
                    } catch (final Exception e) {
                        AppUtils.printError(m_ScribbleActivity, e);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    try {
                        
                        // find the index of the active pointer and fetch its position
                        
                        int count = ev.getPointerCount();
                        
                        // pointerIndex is where the active pointer sits in this event, and it also
                        // selects which path, 0 or 1, that pointer extends. pointerId holds the
                        // index findPointerIndex returns for the value count - 1 and is used for
                        // the second finger.
                        int pointerIndex = ev.findPointerIndex(m_activePointerId);
                        int pointerId = ev.findPointerIndex(count - 1);
                        
                        final float x = ev.getX(pointerIndex);
                        final float y = ev.getY(pointerIndex);
                        touch_move(x, y, pointerIndex, ev.getPointerCount());
                        
                        if (count > 1) {
                            // The second finger is moved only when it resolves to a different
                            // index than the active pointer, so the same finger is never applied
                            // twice in one event.
                            if (pointerId != pointerIndex) {
                                float x2 = ev.getX(pointerId);
                                float y2 = ev.getY(pointerId);
                                touch_move(x2, y2, pointerId, ev.getPointerCount());
                            }
                        }
                        invalidate();
                        
                    } catch (final Exception e) {
                        AppUtils.printError(m_ScribbleActivity, e);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    try {
                        
                        m_activePointerId = MotionEvent.INVALID_POINTER_ID;
                        // A final lift with fewer than two pointers commits path 1 or, in line
                        // mode, submits the line.
                        if (ev.getPointerCount() < 2) {
                            touch_up(0);
                        }
                    } catch (final Exception e) {
                        AppUtils.printError(m_ScribbleActivity, e);
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    try {
                        // The index of the lifted pointer sits in the action's high byte. For
                        // example, action 0x0106 masks to ACTION_POINTER_UP (6) and shifts to
                        // index 1.
                        final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        final int pointerId = ev.getPointerId(pointerIndex);
                        
                        if (pointerId == m_activePointerId) {
                            // This was our active pointer going up. Choose a new
                            // active pointer and adjust accordingly.
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            m_activePointerId = ev.getPointerId(newPointerIndex);
                            // Path 1 is committed, which fires the listener. The remaining
                            // finger's last point then becomes path 1's new start, so that finger
                            // carries on as path 1 and path 2 is dropped.
                            touch_up(0);
                            m_path1.moveTo(m_x2, m_y2);
                            m_x1 = m_x2;
                            m_y1 = m_y2;
                            m_path2.reset();
                        } else {
                            // Any other pointer lift commits the second path and fires the
                            // listener.
                            touch_up(1);
                        }
                    } catch (final Exception e) {
                        AppUtils.printError(m_ScribbleActivity, e);
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    try {
                        // A cancelled gesture only forgets the active pointer; paths in progress
                        // are neither committed nor cleared.
                        m_activePointerId = MotionEvent.INVALID_POINTER_ID;
                    } catch (final Exception e) {
                        AppUtils.printError(m_ScribbleActivity, e);
                    }
                    break;
                }
            }
        }
        // Returning true for every event keeps this view receiving the rest of each gesture.
        return true;
    }
    
    /**
     * Undo and redo keep no history here; both only call the listener, as a finished stroke does.
     */
    public void undo() {
        m_listener.onDone();
    }
    
    public void redo() {
        m_listener.onDone();
    }
    
}
