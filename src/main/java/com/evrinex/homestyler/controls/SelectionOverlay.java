/*
 * Draws two four-cornered outlines on top of a BaseOverlay: a source patch and a destination
 * patch. init fills each corner list in top-left, top-right, bottom-right, bottom-left order,
 * starting as 200x200 squares at (0, 0) and (50, 50), and sets up one stroke paint per outline.
 * updateOverlay joins the corners of each list in that order and closes the loop.
 * changeSrcPatchCorners and changeDestPatchCorners overwrite corner positions in place, so the
 * next updateOverlay draws the new shapes.
 */
package com.evrinex.homestyler.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.PatchCorner;

import java.util.ArrayList;
import java.util.List;

public class SelectionOverlay extends BaseOverlay {
    private static final int DEFAULT_PATCH_THICKNESS = 5;
    /**
     * Holds the four corners added by init in tl, tr, br, bl order; updateOverlay relies on that
     * order to draw edges rather than diagonals.
     */
    private final List<PatchCorner> mSrcPatchPoints = new ArrayList<PatchCorner>();
    private final List<PatchCorner> mDestPatchPoints = new ArrayList<PatchCorner>();
    
    /**
     * Side lengths of both starting squares, in canvas units.
     */
    private final PointF size = new PointF(200, 200);
    
    final Paint srcLinesPaint = new Paint();
    final Paint destLinesPaint = new Paint();
    
    /**
     * Color 0 has zero alpha. init sets alpha to 255 after the color, which turns the source
     * outline opaque black.
     */
    final int srcColor = 0;
    /**
     * Replaced in init by the R.color.C2597e7 resource value before any paint uses it.
     */
    int destColor = 0x2597e7;
    
    public SelectionOverlay(Context context) {
        super(context);
        init();
    }
    
    public SelectionOverlay(final Context context, final AttributeSet atts) {
        super(context, atts);
        init();
    }
    
    @Override
    void init() {
        
        PointF srcStartLocation = new PointF(0, 0);
        
        int cornerPatchThickness = DEFAULT_PATCH_THICKNESS;
        
        // With size 200, the source square spans (0, 0) to (200, 200).
        PatchCorner tl = new PatchCorner(srcStartLocation.x, srcStartLocation.y, PatchCorner.CornerType.tl);
        PatchCorner tr = new PatchCorner(srcStartLocation.x + size.x, srcStartLocation.y, PatchCorner.CornerType.tr);
        PatchCorner br = new PatchCorner(srcStartLocation.x + size.x, srcStartLocation.y + size.y, PatchCorner.CornerType.br);
        PatchCorner bl = new PatchCorner(srcStartLocation.x, srcStartLocation.y + size.y, PatchCorner.CornerType.bl);
        mSrcPatchPoints.add(tl);
        mSrcPatchPoints.add(tr);
        mSrcPatchPoints.add(br);
        mSrcPatchPoints.add(bl);
        
        // The destination square is offset by 50 on each axis, spanning (50, 50) to (250, 250), so
        // the two outlines start apart.
        PointF destStartLocation = new PointF(50, 50);
        
        PatchCorner tlDest = new PatchCorner(destStartLocation.x, destStartLocation.y, PatchCorner.CornerType.tl);
        PatchCorner trDest = new PatchCorner(destStartLocation.x + size.x, destStartLocation.y, PatchCorner.CornerType.tr);
        PatchCorner brDest = new PatchCorner(destStartLocation.x + size.x, destStartLocation.y + size.y,
                PatchCorner.CornerType.br);
        PatchCorner blDest = new PatchCorner(destStartLocation.x, destStartLocation.y + size.y, PatchCorner.CornerType.bl);
        mDestPatchPoints.add(tlDest);
        mDestPatchPoints.add(trDest);
        mDestPatchPoints.add(brDest);
        mDestPatchPoints.add(blDest);
        
        srcLinesPaint.setStyle(Paint.Style.STROKE);
        destLinesPaint.setStyle(Paint.Style.STROKE);
        srcLinesPaint.setColor(srcColor);
        
        // The resource color replaces the field's initial literal before it is given to the paint.
        destColor = getResources().getColor(R.color.C2597e7);
        destLinesPaint.setColor(destColor);
        
        // setAlpha must follow setColor, because setColor takes its alpha from the color value.
        // Called here, it makes both outlines fully opaque whatever alpha the colors carry.
        srcLinesPaint.setAlpha(255);
        destLinesPaint.setAlpha(255);
        // Both outlines use a stroke of DEFAULT_PATCH_THICKNESS, 5 pixels.
        srcLinesPaint.setStrokeWidth(cornerPatchThickness);
        destLinesPaint.setStrokeWidth(cornerPatchThickness);
    }
    
    /**
     * Draws the edges 0-1, 1-2, 2-3 and 3-0 for each list, closing each outline. The source
     * outline goes first, so destination lines lie on top where the two cross. A list with fewer
     * than four corners makes get throw IndexOutOfBoundsException.
     */
    @Override
    void updateOverlay(Canvas can) {
        
        // draw the connecting lines
        float x1 = mSrcPatchPoints.get(0).posX;
        float y1 = mSrcPatchPoints.get(0).posY;
        
        float x2 = mSrcPatchPoints.get(1).posX;
        float y2 = mSrcPatchPoints.get(1).posY;
        can.drawLine(x1, y1, x2, y2, srcLinesPaint);
        
        x1 = mSrcPatchPoints.get(1).posX;
        y1 = mSrcPatchPoints.get(1).posY;
        x2 = mSrcPatchPoints.get(2).posX;
        y2 = mSrcPatchPoints.get(2).posY;
        can.drawLine(x1, y1, x2, y2, srcLinesPaint);
        
        x1 = mSrcPatchPoints.get(2).posX;
        y1 = mSrcPatchPoints.get(2).posY;
        x2 = mSrcPatchPoints.get(3).posX;
        y2 = mSrcPatchPoints.get(3).posY;
        can.drawLine(x1, y1, x2, y2, srcLinesPaint);
        
        x1 = mSrcPatchPoints.get(3).posX;
        y1 = mSrcPatchPoints.get(3).posY;
        x2 = mSrcPatchPoints.get(0).posX;
        y2 = mSrcPatchPoints.get(0).posY;
        can.drawLine(x1, y1, x2, y2, srcLinesPaint);
        
        // draw the connecting lines
        x1 = mDestPatchPoints.get(0).posX;
        y1 = mDestPatchPoints.get(0).posY;
        
        x2 = mDestPatchPoints.get(1).posX;
        y2 = mDestPatchPoints.get(1).posY;
        can.drawLine(x1, y1, x2, y2, destLinesPaint);
        
        x1 = mDestPatchPoints.get(1).posX;
        y1 = mDestPatchPoints.get(1).posY;
        x2 = mDestPatchPoints.get(2).posX;
        y2 = mDestPatchPoints.get(2).posY;
        can.drawLine(x1, y1, x2, y2, destLinesPaint);
        
        x1 = mDestPatchPoints.get(2).posX;
        y1 = mDestPatchPoints.get(2).posY;
        x2 = mDestPatchPoints.get(3).posX;
        y2 = mDestPatchPoints.get(3).posY;
        can.drawLine(x1, y1, x2, y2, destLinesPaint);
        
        x1 = mDestPatchPoints.get(3).posX;
        y1 = mDestPatchPoints.get(3).posY;
        x2 = mDestPatchPoints.get(0).posX;
        y2 = mDestPatchPoints.get(0).posY;
        can.drawLine(x1, y1, x2, y2, destLinesPaint);
        
    }
    
    /**
     * Copies positions one by one into the existing corners, in tl, tr, br, bl order. A list of
     * fewer than four points leaves the remaining corners unchanged; more than four makes get(i)
     * throw IndexOutOfBoundsException at index 4. Nothing is redrawn by this call itself.
     */
    public void changeSrcPatchCorners(final ArrayList<PointF> corners) {
        for (int i = 0; i < corners.size(); i++) {
            final PatchCorner corner = mSrcPatchPoints.get(i);
            corner.posX = corners.get(i).x;
            corner.posY = corners.get(i).y;
        }
    }
    
    /**
     * Same copy as changeSrcPatchCorners, applied to the destination corners; only the x and y of
     * each given PointF are taken, not the object.
     */
    public void changeDestPatchCorners(final ArrayList<PointF> corners) {
        for (int i = 0; i < corners.size(); i++) {
            final PatchCorner corner = mDestPatchPoints.get(i);
            corner.posX = corners.get(i).x;
            corner.posY = corners.get(i).y;
        }
    }
}
