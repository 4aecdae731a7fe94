/*
 * Resizes, crops and decodes Android bitmaps, and estimates heap room for them. cropToFill cuts a
 * centred region with the target aspect ratio and passes it to fitBitmap. fitBitmap either shrinks
 * the region through scaleBitmapWithRatio or pads it onto a transparent canvas. The sampled
 * decoders make two passes: a bounds-only decode fills outWidth and outHeight,
 * calculateInSampleSize turns those into a subsampling factor, and a second decode produces the
 * pixels.
 */
package com.evrinex.homestyler.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.FileInputStream;

public class BitmapUtils {
	
    public static Bitmap scaleBitmap(Bitmap bmp, float width, float height) {
    	return scaleBitmapWithRatio(bmp, width, height, false);
    }
    
    public static Bitmap scaleBitmapWithRatio(Bitmap bmp, float scaleToWidth, float scaleToHeight, boolean scaleWithRatio) {

		// A null bitmap or a non-positive target size returns the input unchanged rather than a
		// scaled copy.
		if (bmp == null || scaleToHeight <= 0 || scaleToWidth <= 0) {
			return bmp;
		}
		
		float actualWidth = bmp.getWidth();
		float actualHeight = bmp.getHeight();
		
		if (actualWidth <= 0 || actualHeight <= 0) {
			return bmp;
		}

		float ratio = actualWidth / actualHeight;
		float targetRatio = scaleToWidth / scaleToHeight;
		
		if (scaleWithRatio) {
			
			// Keeps the source aspect by shrinking the side that would overflow, e.g. 400x200
			// (ratio 2) into 100x100 (ratio 1): ratio exceeds target, so the height becomes
			// 100/2=50 and the result is 100x50.
			if (ratio > targetRatio) {
				scaleToHeight = scaleToWidth / ratio;
			}
			else {
				scaleToWidth = scaleToHeight * ratio;
			}
		}

		float scaleWidth = scaleToWidth;
		float scaleHeight = scaleToHeight;
		
		// Turns the target sizes into per-axis scale factors; without scaleWithRatio the two axes
		// scale independently and the image can stretch.
		scaleWidth = scaleWidth / actualWidth;		
		scaleHeight = scaleHeight / actualHeight;	
		
		
		
		Matrix matrix = new Matrix();
		
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, (int)actualWidth, (int)actualHeight, matrix, true);
		
		return resizedBitmap;
	}
	
	// Crops the centre of the bitmap to the target aspect ratio, then fits it to the target size.
	public static Bitmap cropToFill(Bitmap bitmap, float cropToWidth, float cropToHeight, boolean crop) {
	   
		if (bitmap == null || (bitmap.getWidth() == cropToWidth && bitmap.getHeight() == cropToHeight)) {
			return bitmap;
		}
		
	   float width = bitmap.getWidth();
	   float height = bitmap.getHeight();
	  
	   float wr = width / cropToWidth;
	   float hr = height / cropToHeight;
	   
	   
	   // The smaller ratio makes the crop rectangle fit inside the source on both axes, e.g.
	   // 800x600 to 200x200 gives wr=4, hr=3, ratio 3, crop 600x600, startX=100, startY=0.
	   float ratio = wr < hr ? wr : hr;
	   
	   float targetHeight = cropToHeight * ratio;
	   float targetWidth = cropToWidth * ratio;
	   
	   if (targetHeight > bitmap.getHeight()) {
		   targetHeight = bitmap.getHeight();
	   }
	   
	   if (targetWidth > bitmap.getWidth()) {
		   targetWidth = bitmap.getWidth();
	   }
	   
	   int startX = (int) ((width - targetWidth) / 2);
	   int startY = (int) ((height - targetHeight) / 2);
	   
	   if (startX < 0) {
		   startX = 0;
	   }
	   
	   if (startY < 0) {
		   startY = 0;
	   }
	   
	   Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, startX, startY, (int)targetWidth, (int)targetHeight);
	   // The crop flag is passed on as the scaleWithRatio choice used when the cropped region
	   // still exceeds the target.
	   resizedBitmap = fitBitmap(resizedBitmap, cropToWidth, cropToHeight, crop);
	   
	   return resizedBitmap;
	}
	
	// Scales down a bitmap larger than the target; a smaller one is centred on a transparent bitmap of the target size.
	static Bitmap fitBitmap(Bitmap b, float width, float height, boolean crop) {
		
		Bitmap resizedBitmap;
		int w = b.getWidth();
		int h = b.getHeight();
		
		// A bitmap larger on either side is scaled; one that fits on both sides is padded instead
		// of enlarged.
		if (w > width || h > height) {
			resizedBitmap = scaleBitmapWithRatio(b, width, height, crop);
		}
		else {
			
			resizedBitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(resizedBitmap);
	        Paint paint = new Paint();
	        paint.setAntiAlias(true);
	        
	        canvas.drawARGB(0, 0, 0, 0);
	        canvas.drawColor(0);
	        
	        // Math.abs turns the negative (w - width)/2 into a centring offset, e.g. 50x50 on
	        // 100x100 is drawn at 25,25.
	        canvas.drawBitmap(b, Math.abs((w - width) / 2), Math.abs((h - height) / 2), paint);
		}

		return resizedBitmap;
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// The factor stays 1 when the image already fits; otherwise it is the rounded smaller
		// ratio, e.g. 4000x3000 with 1000x1000 requested gives heightRatio 3, widthRatio 4, so 3.
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}
	
	public static Bitmap centerCrop(Bitmap src, int dstWidth, int dstHeight) {
		if (src == null) {
			return null;
		}
		
		int width;
		int height;
		int x, y;
		
		// A source at least as wide as the target ratio keeps its full height and trims the sides,
		// e.g. 400x200 to 100x100 takes a 200x200 region at x=100 and draws it scaled into the
		// output.
		if ((float) src.getWidth() / src.getHeight() >= (float) dstWidth / dstHeight) {
			width = Math.round(dstWidth * ((float) src.getHeight() / dstHeight));
			height = src.getHeight();
			x = (src.getWidth() - width) / 2;
			y = 0;
		} else {
			width = src.getWidth();
			height = Math.round(dstHeight * ((float) src.getWidth() / dstWidth));
			x = 0;
			y = (src.getHeight() - height) / 2;
		}
		
		Bitmap dst = Bitmap.createBitmap(dstWidth, dstHeight, src.getConfig());
		Canvas canvas = new Canvas(dst);
		canvas.drawBitmap(src, new Rect(x, y, x + width, y + height), new Rect(0, 0, dstWidth, dstHeight), AppUtils.createPaint());
		
		return dst;
	}
	
	public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
		
		Bitmap bitmap = null;
		FileInputStream stream = null;
		try {
			
			// Any exception while opening or decoding returns null; the stream is closed in
			// finally and close errors are ignored.
			stream = new FileInputStream(path);
			bitmap = BitmapFactory.decodeStream(stream, null, options);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				
				try {
					stream.close();
				} catch (Exception e2) {
				}
			}
		}
		
		return bitmap;
	}
	
	public static Bitmap decodeByteArray(byte[] data, BitmapFactory.Options options) {
		Bitmap bitmap = null;
		
		try {
			// Decoding exceptions are caught and yield null.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}

	
	public static Bitmap decodeSampledByteArray(byte[] bytes, int reqWidth, int reqHeight) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only reads dimensions into options so the sample size can be chosen
		// before pixels are allocated.
		options.inJustDecodeBounds = true;
	    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

	    options.inSampleSize =calculateInSampleSize(options, reqWidth, reqHeight);
	    options.inJustDecodeBounds = false;

	    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
	public static Bitmap decodeSampledResource(Resources res, int resid, int reqWidth, int reqHeight, Bitmap.Config preferredConfig) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();	
		// The preferred config is set once and so applies to both decode passes.
		options.inPreferredConfig = preferredConfig;
		options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resid, options);

	    options.inSampleSize =calculateInSampleSize(options, reqWidth, reqHeight);
	    options.inJustDecodeBounds = false;

	    return BitmapFactory.decodeResource(res, resid, options);
	}
	
	public static boolean hasEnoughMemory(int width, int height, int colorCoding) {

        final long maxMemory = Runtime.getRuntime().maxMemory();
        final long totalMemory = Runtime.getRuntime().totalMemory();

        // colorCoding is bytes per pixel; the check compares the heap already taken by the runtime
        // plus the new image against the maximum heap.
        final boolean hasMemory =  totalMemory + (width * height * colorCoding) < maxMemory;

        return hasMemory;
    }
	
	public static int maxImagesForMemory(int width, int height, int colorCoding) {
		
		final long maxMemory = Runtime.getRuntime().maxMemory();
        final long totalMemory = Runtime.getRuntime().totalMemory();
        final long memPerImage = width * height * colorCoding;

        // A zero-sized image would divide by zero, so it reports an unlimited count.
        if (memPerImage == 0) {
            return Integer.MAX_VALUE;
        }
        
        // Counts whole images that fit in the remaining heap, e.g. 1000x1000x4 is 4,000,000 bytes,
        // so 40,000,000 spare bytes give 10.
        return (int) ((maxMemory - totalMemory) / memPerImage);
    }
}
