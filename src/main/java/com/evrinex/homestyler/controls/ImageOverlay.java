/*
 * Shows one bitmap on a SurfaceView, scaled and center-cropped so it fills the surface without
 * distortion. Both constructors register the view as its own holder callback, so surfaceChanged
 * redraws at the new size. setImageBitmap redraws at once with the view's current size. Every draw
 * goes through drawBackground, which locks the surface canvas, picks the source rectangle and
 * posts the frame.
 */
package com.evrinex.homestyler.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppUtils;

/**
 * Overlay to represent view that draws an image on it
 */

public class ImageOverlay extends SurfaceView implements SurfaceHolder.Callback {
    volatile boolean running = false;
    protected Bitmap m_background;
    protected boolean m_dirty = true;
    protected SurfaceHolder m_content;
    
    /**
     * default constructor for Surface View overlay for rendered components
     * @param context {@link Context}
     */
    public ImageOverlay(Context context) {
        super(context);
        m_content = getHolder();
        // Without this registration surfaceChanged is never called, and the image is drawn only by
        // setImageBitmap.
        m_content.addCallback(this);
        setFocusable(true);
    }
    
    public ImageOverlay(final Context context, final AttributeSet atts) {
        super(context, atts);
        m_content = getHolder();
        m_content.addCallback(this);
        setFocusable(true);
    }
    
    /**
     * Marks the overlay as running
     */
    public void onResumeOverlay() {
        running = true;
    }
    
    public void setImageBitmap(Bitmap bmp) {
        m_background = bmp;
        // If the surface is not ready yet, lockCanvas yields null and nothing is drawn. The bitmap
        // is still kept, so the next surfaceChanged draws it.
        drawBackground(getHolder(), getWidth(), getHeight());
    }
    
    /*
     * (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        drawBackground(holder, width, height);
    }
    
    /*
     * (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }
    
    /*
     * (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
    
    private void drawBackground(SurfaceHolder holder, int width, int height) {
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            if (canvas != null) {
                if (m_background != null) {
                    
                    // A recycled bitmap cannot be drawn, so it is swapped for the cached snapshot
                    // from AppCache before any of its sizes are read.
                    if (m_background.isRecycled()) {
                        m_background = AppCache.getSnapshotBitmap();
                    }
                    
                    int w = 0, h = 0;
                    int x = 0, y = 0;
                    // Compares the width-to-height ratios of the bitmap and the surface to decide
                    // which bitmap dimension gets cropped.
                    float ratiobg = (float) m_background.getWidth() / m_background.getHeight();
                    float ratiotv = (float) width / height;
                    if (ratiobg >= ratiotv) {
                        // Bitmap relatively wider than the surface: full height is kept and a
                        // centered strip of matching width is cut. A 1000x500 bitmap on a 400x400
                        // surface gives w = round(400 * 500/400) = 500, h = 500 and x = 250, so
                        // source (250, 0, 750, 500) fills the view.
                        w = Math.round(width * ((float) m_background.getHeight() / height));
                        h = m_background.getHeight();
                        x = (m_background.getWidth() - w) / 2;
                    } else {
                        w = m_background.getWidth();
                        // Bitmap relatively taller than the surface: full width is kept and a
                        // centered band is cut. A 500x1000 bitmap on a 400x400 surface gives h =
                        // 500 and y = 250.
                        h = Math.round(height * ((float) m_background.getWidth() / width));
                        y = (m_background.getHeight() - h) / 2;
                    }
                    // The source rectangle is stretched over the whole surface; its ratio matches
                    // the surface's, so the image scales evenly on both axes.
                    canvas.drawBitmap(m_background, new Rect(x, y, x + w, y + h), new Rect(0, 0, width, height),
                            AppUtils.createPaint());
                }
            }
        } catch (Exception e) {
            // Any drawing error is printed and ignored.
            e.printStackTrace();
        } finally {
            // Only done when a canvas was locked, keeping lock and post paired.
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
