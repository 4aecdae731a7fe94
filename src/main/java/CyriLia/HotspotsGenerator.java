/*
 * Declares native hotspot detection: init takes a bitmap and thresholds, and generateHotspots
 * returns ints.
 */
package CyriLia;

import android.graphics.Bitmap;

public class HotspotsGenerator{
	public static native boolean init(Bitmap src, int colorSpace/*1 for RGB, 2 for HSV*/,int whiteThreshold);
	public static native int[] generateHotspots(int minHotspotSidePixels);
}
