// Stand-in for Texample2's GLText (the OpenGL ES 2 text renderer, not served): a plain text
// renderer that draws nothing. It loads the font and measures it with a Paint, so the character
// sizes that callers place their labels by are real; begin, draw and end draw no glyphs.
package com.android.texample2;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;

public class GLText {

    private final AssetManager assets;
    private final Paint paint = new Paint();
    private float charWidthMax;
    private float charHeight;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;

    public GLText(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * Loads the font file at the given pixel size; the padding is added around each character.
     */
    public boolean load(String file, int size, int padX, int padY) {
        paint.setTypeface(Typeface.createFromAsset(assets, file));
        paint.setTextSize(size);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        charHeight = (float) Math.ceil(Math.abs(metrics.bottom) + Math.abs(metrics.top)) + padY * 2;
        charWidthMax = 0;
        for (char c = ' '; c <= '~'; c++) {
            charWidthMax = Math.max(charWidthMax, paint.measureText(String.valueOf(c)));
        }
        charWidthMax += padX * 2;
        return true;
    }

    public void setScale(float scale) {
        scaleX = scale;
        scaleY = scale;
    }

    public void begin(float red, float green, float blue, float alpha, float[] vpMatrix) {
    }

    public void draw(String text, float x, float y, float z, float angleDegX, float angleDegY, float angleDegZ) {
    }

    public void draw(String text, float x, float y, float z, float angleDegZ) {
    }

    /**
     * Draws the text centred on (x, y, z) and returns its length.
     */
    public float drawC(String text, float x, float y, float z, float angleDegX, float angleDegY, float angleDegZ) {
        return paint.measureText(text) * scaleX;
    }

    public void end() {
    }

    public float getCharWidthMax() {
        return charWidthMax * scaleX;
    }

    public float getCharHeight() {
        return charHeight * scaleY;
    }
}
