package com.evrinex.homestyler.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * View that shows a bitmap centre-cropped to fill it, as ImageOverlay does, and lets a subclass
 * draw on top in updateOverlay. Subclasses call init() themselves once their fields are set.
 */
public abstract class BaseOverlay extends View {
    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public BaseOverlay(Context context) {
        super(context);
    }

    public BaseOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The constructors do not call init; each subclass must call it itself.
     */
    abstract void init();

    abstract void updateOverlay(Canvas canvas);

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled() && getWidth() > 0 && getHeight() > 0) {
            // The larger of the two ratios makes the bitmap cover the view, and the source
            // rectangle is its centred part. A 1000x500 view over a 400x400 bitmap gives scale
            // 2.5, taking 400x200 from y 100.
            float scale = Math.max((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            int w = Math.round(getWidth() / scale), h = Math.round(getHeight() / scale);
            int x = (bitmap.getWidth() - w) / 2, y = (bitmap.getHeight() - h) / 2;
            canvas.drawBitmap(bitmap, new Rect(x, y, x + w, y + h), new Rect(0, 0, getWidth(), getHeight()), paint);
        }
        // The overlay is drawn even when there is no bitmap.
        updateOverlay(canvas);
    }
}
