package com.evrinex.homestyler.room3d;

import android.graphics.Bitmap;

import com.threed.jpct.SimpleVector;

/**
 * Colour measures of the room photo, used to light the models like the photo.
 */
public class ColorAnalyzer {

	public static class Sampler {

		/** Samples per side at most; larger photos are read on a grid of this many rows and columns. */
		private static final int GRID = 64;

		/**
		 * The mean colour of the bitmap as (red, green, blue), each 0..1, read on a grid of at most
		 * GRID x GRID pixels spread over the whole picture.
		 */
		public static SimpleVector averageColor(Bitmap bitmap) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// Integer division: a width of 200 gives a step of 3, so columns 1, 4, ... 199 are
			// read; below 64 pixels every column is read.
			int stepX = Math.max(1, width / GRID);
			int stepY = Math.max(1, height / GRID);
			double r = 0, g = 0, b = 0;
			int count = 0;
			int[] row = new int[width];
			for (int y = stepY / 2; y < height; y += stepY) {
				bitmap.getPixels(row, 0, width, 0, y, width, 1);
				for (int x = stepX / 2; x < width; x += stepX) {
					int pixel = row[x];
					// Pixels are ARGB ints; alpha is ignored.
					r += (pixel >> 16) & 0xff;
					g += (pixel >> 8) & 0xff;
					b += pixel & 0xff;
					count++;
				}
			}
			// An empty bitmap gives no samples; black avoids dividing by zero.
			if (count == 0) {
				return new SimpleVector(0f, 0f, 0f);
			}
			return new SimpleVector(r / count / 255.0, g / count / 255.0, b / count / 255.0);
		}
	}
}
