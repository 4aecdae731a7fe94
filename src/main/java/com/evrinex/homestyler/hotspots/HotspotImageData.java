package com.evrinex.homestyler.hotspots;

import java.io.Serializable;

/**
 * Holds size and offset data about a hotspot image
 */
public class HotspotImageData implements Serializable {
	
	/** File comment keys */
	public static final String ORIGINAL_IMAGE_HEIGHT_COMMENT_KEY = "OriginalImageHeight";
	/**
	 * These key names are written into and read back from the image file's comment data, so
	 * changing them breaks files already saved.
	 */
	public static final String ORIGINAL_IMAGE_WIDTH_COMMENT_KEY = "OriginalImageWidth";
	public static final String RESIZED_IMAGE_HEIGHT_COMMENT_KEY = "ResizedImageHeight";
	public static final String RESIZED_IMAGE_WIDTH_COMMENT_KEY = "ResizedImageWidth";
	/**
	 * The smart-fit offsets are the position of the resized image inside its container, in pixels
	 * of the resized image.
	 */
	public static final String SMART_FIT_OFFSET_X_COMMENT_KEY = "SmartFitOffsetX";
	public static final String SMART_FIT_OFFSET_Y_COMMENT_KEY = "SmartFitOffsetY";
	
	/**
	 * Builds a new hotspot image data object
	 * @param originalImageHeight
	 * @param originalImageWidth
	 * @param resizedImageHeight
	 * @param resizedImageWidth
	 * @param smartFitOffsetX
	 * @param smartFitOffsetY
	 */
	public HotspotImageData(int originalImageHeight, int originalImageWidth, int resizedImageHeight, int resizedImageWidth,
			int smartFitOffsetX, int smartFitOffsetY) {
		this.originalImageHeight = originalImageHeight;
		this.originalImageWidth = originalImageWidth;
		this.resizedImageHeight = resizedImageHeight;
		this.resizedImageWidth = resizedImageWidth;
		this.smartFitOffsetX = smartFitOffsetX;
		this.smartFitOffsetY = smartFitOffsetY;
	}
	
	public int originalImageHeight;
	
	public int originalImageWidth;
	
	public int resizedImageHeight;
	
	public int resizedImageWidth;
	
	public int smartFitOffsetX;
	
	public int smartFitOffsetY;
}
