package CyriLia;

/**
 * Native entry points; init is declared before the conversion, which takes the result filled from
 * HotspotsGenerator.
 */
public class HotspotsDeconverter {
	public static native boolean init(int widthInUnits, int heightInUnits);
	/**
	 * 
	 * @param result: the result of the hot spot converting from the HotspotsGenerator 
	 */
	public static native boolean convertHotspotResultUsingImageInfo(JNIHotspotResult result, int imageWidthInPixels, int imageHeightInPixels, int pixelWidth, int pixelHeight, int pixelXOffset, int pixelYOffset, int pixelPadding);
}
