// Stand-in for the jPCT-AE 3D engine (not served): com.threed.jpct.Texture. Keeps the size of the
// image it was made from (not the pixels: callers recycle the bitmap right after); nothing is
// uploaded.
package com.threed.jpct;

import android.graphics.Bitmap;

public class Texture {

	private static boolean defaultMipmap = false;

	private final int width, height;
	private final boolean alpha;
	private boolean mipmap = defaultMipmap;

	public Texture(Bitmap image) {
		this(image, false);
	}

	public Texture(Bitmap image, boolean useAlpha) {
		width = image.getWidth();
		height = image.getHeight();
		alpha = useAlpha;
	}

	public Texture(int width, int height) {
		this.width = width;
		this.height = height;
		alpha = false;
	}

	public static void defaultToMipmapping(boolean mipmap) {
		defaultMipmap = mipmap;
	}

	public void setMipmap(boolean mipmap) {
		this.mipmap = mipmap;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
