package com.evrinex.homestyler.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle in the middle of the view: the preview of the brush thickness and colour.
 */
public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int width = 5;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    /** The circle's radius in pixels. */
    public void setWidth(int width) {
        this.width = width;
        invalidate();
    }

    /** A colour without alpha (for example -1 for white) is drawn opaque. */
    public void setColor(int color) {
        // Forcing the top byte to 0xff makes the colour opaque, so 0x00ff0000 is drawn as
        // 0xffff0000. A colour that has its own alpha loses it.
        paint.setColor(color | 0xff000000);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is centred in the view and is not shrunk to fit; a radius over half the view
        // is clipped.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, width, paint);
    }
}
