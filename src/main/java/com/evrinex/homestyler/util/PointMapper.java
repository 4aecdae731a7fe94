/*
 * Converts points between image coordinates and view coordinates for an image fitted whole and
 * centred in a view, which leaves equal bars on the two spare sides.
 */
package com.evrinex.homestyler.util;

import android.graphics.PointF;

import java.util.ArrayList;

public class PointMapper {
  
  public static PointF toViewPoint(PointF pointInImage, float viewWidth, float viewHeight, float imageWidthT, float imageHeightT) {
    final float imageWidth = imageWidthT;
    final float imageHeight = imageHeightT;
    final PointF pointInView = new PointF();
    float scale = 1.0f;
    float shiftX = 0.0f;
    float shiftY = 0.0f;
    
    // If the view is wider in ratio than the image, height limits the scale and the bars fall left
    // and right. Otherwise width limits it and the bars fall top and bottom. Example: a 1000 by
    // 500 view and a 400 by 400 image give a scale of 1.25 and a shiftX of 250, so image point
    // (100,200) maps to (375,250).
    boolean isXBound= (viewWidth/viewHeight)>(imageWidth/imageHeight);
    if(isXBound) {
      scale = viewHeight/imageHeight;
      shiftX = (viewWidth-imageWidth*scale)/2.0f;
    }
    else {
      scale = viewWidth/imageWidth;
      shiftY = (viewHeight-imageHeight*scale)/2.0f;
    }
    // The results are cut to whole numbers but stored as floats.
    pointInView.x = (int)(shiftX + pointInImage.x*scale);
    pointInView.y = (int)(shiftY + pointInImage.y*scale);
    return pointInView;
  }

  public static PointF toImagePoint(PointF pointInView, float viewWidth, float viewHeight, float imageWidthT, float imageHeightT) {
    final float imageWidth = imageWidthT;
    final float imageHeight = imageHeightT;
    final PointF pointInImage = new PointF();
    float scale =1.0f;
    float shiftX = 0.0f;
    float shiftY =0.0f;
    
    boolean isXBound= (viewWidth/viewHeight)>(imageWidth/imageHeight);
    if(isXBound) {
      scale = viewHeight/imageHeight;
      shiftX = (viewWidth-imageWidth*scale)/2.0f;
    }
    else {
      scale = viewWidth/imageWidth;
      shiftY = (viewHeight-imageHeight*scale)/2.0f;
    }
    // This reverses toViewPoint. With the numbers above, (375,250) maps back to (100,200), apart
    // from the whole-number truncation.
    pointInImage.x = (int)((pointInView.x-shiftX)/scale);
    pointInImage.y = (int)((pointInView.y-shiftY)/scale);
    return pointInImage;
  }

  /**
   * Each point is converted with toImagePoint into a new list. The input list is left unchanged.
   */
  public static ArrayList<PointF> toImagePoints(ArrayList<PointF> pointesInView, float viewWidthT, float viewHeightT, float imageWidth, float imageHeightT) {
    final float viewWidth = viewWidthT;
    final float viewHeight = viewHeightT;
    final ArrayList<PointF> pointsInImage = new ArrayList<PointF>();
    
    for(final PointF pointInView : pointesInView){
      pointsInImage.add(toImagePoint(pointInView,viewWidth,viewHeight,imageWidth,imageHeightT));
    }
    
    return pointsInImage;
  }

  /**
   * Reads exactly the first four points, so a list with fewer throws IndexOutOfBoundsException and
   * any extra points are left out.
   */
  public static String pointsToString(ArrayList<PointF> points) {
    String string = "[(";
    string = string + points.get(0).x + "," + points.get(0).y + "), (";
    string = string + points.get(1).x + "," + points.get(1).y + "), (";
    string = string + points.get(2).x + "," + points.get(2).y + "), (";
    string = string + points.get(3).x + "," + points.get(3).y + ")]";
    return string;
  }

}
