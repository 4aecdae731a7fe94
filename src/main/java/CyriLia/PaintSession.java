package CyriLia;

import android.graphics.Bitmap;

/**
 * Static front end to one native painting session; the undo and redo calls act on that shared
 * state.
 */
public class PaintSession {
	public static native int getVersion();
	
	/**
	 * Loads predefined masks from a file path instead of from a Bitmap.
	 */
	public static native boolean loadPredefinedMasksFromFileName(String path);
	
	public static native boolean loadPredefinedMasks(Bitmap masks);
	
	public static native boolean initFromFileName(String path);
	
	
	public static native boolean init(Bitmap wallpaper);
	
	public static native boolean updateWallpaper(Bitmap wallpaper);
	
	/**
	 * Paints a manual scribble with the given color 
	 * @param xyPairs sequence of xs and ys representing the coordinates where the scribble is 
	 * @param isForeground whether the user wants to paint the foreground (or erase it if it's false)
	 * @param radius the radius of the scribble
	 * @return TRUE if all went well, FALSE otherwise
	 */
	public static native boolean addManualScribble(int[] xyPairs, boolean isForeground, int radius);
	
	/**
	 * Paints a scribble with the help of the flood fill algorithm 
	 * @param xyPairs sequence of xs and ys representing the coordinates where the scribble is 
	 * @param isForeground whether the user wants to paint the foreground (or erase it if it's false)
	 * @param threshold the threshold of the flood fill
	 * @return TRUE if all went well, FALSE otherwise
	 */
	public static native boolean addAutoFillScribble(int[] xyPairs, boolean isForeground, int threshold);
	
	/**
	 * Paints the predefined mask regions with the given IDs
	 */
	public static native boolean addPredefinedMaskScribble(int[] featherIDs, boolean isForeground);
	
	/**
	 * Each of r, g and b is passed to the native side as its own int.
	 */
	public static native boolean updatePaintColor(int r, int g, int b);
	
	/**
	 * The native side writes into the Bitmap the caller supplies.
	 */
	public static native boolean getPaintedImage(Bitmap output);
	
	public static native boolean isReady();
	
	public static native boolean undo();
	
	/**
	 * Can be checked before undo() to decide whether an undo is available; gotAnythingToRedo plays
	 * the same role for redo().
	 */
	public static native boolean gotAnythingToUndo();
	
	public static native boolean redo();
	
	public static native boolean gotAnythingToRedo();
	
	public static native boolean setImageForAutoFill(Bitmap actual);
	
	public static native void setOpacity(float opacity);
	
	public static native void setBrightness(int brightness);
	
	public static native boolean reset();
}
