package CyriLia;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.ArrayList;

/**
 * Static front end to native session state; each wrapper turns enum ordinals into ints for the
 * native side and back, so enum constant order must match the native numbering.
 */
public class ConcealSession {
	
	/*
	 * These are definitions of static functions and definitions local to the Java project
	 * These will never change through live app run time.
	 */
	
	public static enum PatchMode{
		PATCH_2D,
		PATCH_3D,
		INVALID_ENUM_VALUE//nothing outside should ever use this, it's just to be able to indicate an error happened. 
		;
		/**
		 * values() clones the array on every call, so it is cached here.
		 */
		private static PatchMode[] values = null;
		public static PatchMode fromInt(int id) {
			// The cache is filled lazily without locking; a race only builds the same array twice.
			if(values == null) values = PatchMode.values();
			// Only ids at or past the end map to INVALID_ENUM_VALUE; a negative id reaches
			// values[id] and throws ArrayIndexOutOfBoundsException.
			return id >= values.length?INVALID_ENUM_VALUE:values[id];
		}
	};
	public static enum PatchTransferMode{
		PATCH_COPY,
		SEAMLESS_CLONE,
		MIXTURE_MODE,
		INVALID_ENUM_VALUE//nothing outside should ever use this, it's just to be able to indicate an error happened. 
		;
		private static PatchTransferMode[] values = null;
		public static PatchTransferMode fromInt(int id) {
			if(values == null) values = PatchTransferMode.values();
			return id >= values.length?INVALID_ENUM_VALUE:values[id];
		}
	}
	public static enum PatchShape{
		SQUARE_PATCH,
		CIRCULAR_PATCH,
		INVALID_ENUM_VALUE//nothing outside should ever use this, it's just to be able to indicate an error happened. 
		;
		private static PatchShape[] values = null;
		public static PatchShape fromInt(int id) {
			if(values == null) values = PatchShape.values();
			return id >= values.length?INVALID_ENUM_VALUE:values[id];
		}
	}
	public static enum WhichPatch{
		SOURCE_PATCH,
		TARGET_PATCH,
		NO_PATCH,
		INVALID_ENUM_VALUE//nothing outside should ever use this, it's just to be able to indicate an error happened. 
		;
		private static WhichPatch[] values = null;
		public static WhichPatch fromInt(int id) {
			if(values == null) values = WhichPatch.values();
			return id >= values.length?INVALID_ENUM_VALUE:values[id];
		}
	}
	
	/**
	 * Converts between PatchMode and an int when sending this value to the NDK
	 */
	private static native int getPatchMode();
	
	/**
	 * 
	 * @return a PatchMode constant that currently dictates how patches behave memory-wise
	 */
	public static PatchMode GetPatchMode(){
		return PatchMode.fromInt(getPatchMode());
	}
	private static native boolean setPatchMode(int pm);
	/**
	 * Call this function to set the patch mode
	 * @param pm a PatchMode constant that sets the patch's mode
	 * @return FALSE if any error occurs, ie the patch mode is not supported.
	 */
	public static boolean SetPatchMode(PatchMode pm){
		// Sends the ordinal, so reordering PatchMode constants changes what the native side
		// receives; INVALID_ENUM_VALUE is sent as its ordinal too.
		return setPatchMode(pm.ordinal());
	}
	
	/**
	 * Converts between PatchTransferMode and an int when sending this value to the NDK
	 */
	private static native int getPatchTransferMode();
	public static PatchTransferMode GetPatchTransferMode(){
		return PatchTransferMode.fromInt(getPatchTransferMode());
	}
	private static native boolean setPatchTransferMode(int ptm);
	public static boolean SetPatchTransferMode(PatchTransferMode ptm){
		return setPatchTransferMode(ptm.ordinal());
	}
	private static native int getPatchShape();
	public static PatchShape GetPatchShape(){
		return PatchShape.fromInt(getPatchShape());
	}
	private static native boolean setPatchShape(int ps);
	public static boolean SetPatchShape(PatchShape ps){
		return setPatchShape(ps.ordinal());
	}
	private static native int selectPatchWithPoint(float x, float y);
	public static WhichPatch SelectPatchWithPoint(PointF point){
		// The native result is read as a WhichPatch ordinal, so NO_PATCH comes back when the point
		// hits neither patch only if the native side returns that index.
		return WhichPatch.fromInt(selectPatchWithPoint(point.x, point.y));
	}
	private static native boolean selectPatch(int whichPatch);
	public static boolean SelectPatch(WhichPatch whichPatch){
		return selectPatch(whichPatch.ordinal());
	}
	private static native int getSelectedPatch();
	public static WhichPatch GetSelectedPatch(){
		return WhichPatch.fromInt(getSelectedPatch());
	}
	private static native boolean moveSelectedPatchTo(float x, float y);
	/**
	 * Same name as the native method but a different parameter list, so this overload wraps it
	 * rather than recursing.
	 */
	public static boolean moveSelectedPatchTo(PointF loc){
		return moveSelectedPatchTo(loc.x, loc.y);
	}
	private static native float[] getPatchCorners(int whichPatch);
	public static ArrayList<PointF> GetPatchCorners(WhichPatch whichPatch){
		ArrayList<PointF> ret = new ArrayList<PointF>();
		float[] natives = getPatchCorners(whichPatch.ordinal());
		// The native array is read as x,y pairs; with an odd length the last read of natives[i+1]
		// throws. For example, {0,0,30,0,30,30,0,30} gives four corners.
		for(int i = 0; i < natives.length; i += 2){
			ret.add(new PointF(natives[i], natives[i+1]));
		}
		return ret;
	}
	private static native float[] getShrunkenPatchCorners(int whichPatch, int pixelsToShrink);
	public static float[] GetShrunkenPatchCorners(WhichPatch whichPatch, int pixelsToShrink){
		// Returns the raw x,y pairs, unlike GetPatchCorners, which wraps them in PointF.
		return getShrunkenPatchCorners(whichPatch.ordinal(), pixelsToShrink);
	}
	
	/**
	 * Call this function to get the center point of the given patch
	 * @param whichPatch a particular WhichPatch value, either SOURCE_PATCH or TARGET_PATCH
	 * @return point with coordinates for the center of the given patch
	 */
	private static native float[] getPatchCenterPoint(int whichPatch);
	public static PointF GetPatchCenterPoint(WhichPatch whichPatch){
		float[] coords = getPatchCenterPoint(whichPatch.ordinal());
		// Assumes the native array holds at least two values, x then y.
		return new PointF(coords[0], coords[1]);
	}
	public static native boolean nudgeSelectedPatch(int dx, int dy);
	public static native int getVersion();
	public static native boolean didSnap();
	
	/**
	 * Sets the size of the currently selected patch to a particular integer value.
	 * If the size was updated, the image of the underlying patch is re-generated immediatelly.
	 * @param size the size of the patch; a value of 30 means creating a patch that is 30 pixels on the side.
	 * @returns true if the patch size was indeed updated and false if the patch size remained the same.
	 * Possible reasons for failure:
	 * - No image was loaded. Call conceal.init first.
	 */
	public static native boolean setPatchSideSize(int size);
	
	/**
	 * Gets the size of the currently selected patch.
	 * @returns the side size of the currently selected patch.
	 */
	public static native int getPatchSideSize();
	
	/**
	 * Check if we're ready to do anything
	 * @return TRUE if init had already been called, FALSE if not
	 */
	public static native boolean isReady();
	
	/**
	 * Initializes the NDK data necessary for a patch cloning session.
	 * WARNING: After calling this, it's a good idea to set the patch size immediately.
	 * @param inputImg an ARGB_8888 format Bitmap
	 * @param patchSideSize size of the patch, must be from 1 to min(width,height)
	 * @return TRUE if all is good, FALSE otherwise
	 */
	public static native boolean init(Bitmap inputImg, int patchSideSize);
	
	/**
	 * 
	 * @param perspectiveMat the transformation matrix that defines the perspective.
	 * @return TRUE if all went well
	 */
	public static native boolean init3D(float[] perspectiveMat, float physicalWidthInMeters, float[] euler);
	
	/**
	 * Make the snapping lines appear at the given distance from the image border.
	 * @param distanceFromImageBorderInPixels the distance from the image border on which snapping will occur in pixels
	 * @return TRUE if the value was successfully set, FALSE otherwise
	 */
	public static native boolean setSnapLineDistance(int distanceFromImageBorderInPixels);
	
	/**
	 * Takes the same arguments as init3D plus a scale factor passed on to the native side.
	 */
	public static native boolean init3DWithScale(float[] perspectiveMat, float physicalWidthInMeters, float[] euler, float scale);
	
	/**
	 * Function for copying the result back to the user's Bitmap
	 * @param outputImg an output img in ARGB_8888 format
	 * @return TRUE if all is OK, FALSE if error occurs
	 */
	public static native boolean conceal(Bitmap sourceInput, Bitmap outputImg);
	
	/**
	 * Updates the session with a new source image, presumably taken from a "live" camera picture. 
	 * Call this before any conceal() call, and ideally you should call this at the same rate as the camera's update rate.
	 * @param liveImg the image straight out of the camera live frame
	 * @return TRUE for success, FALSE otherwise
	 */
	public static native boolean updateSrcImg(Bitmap liveImg);
	
	/**
	 * Resets all conceal-related data
	 * @return TRUE if all went well, FALSE otherwise
	 */
	public static native boolean reset();
}
