/*
 * Holds one hotspot's key, x,y position and pixel count behind getters; the fields are
 * package-visible, so JNIHotspotResult's comparator reads the pixel count directly.
 */
package CyriLia;

import java.io.Serializable;

public class Hotspot implements Serializable {
    String _key;
    int _x;
    int _y;
    int _nbOfPixels;

    public Hotspot(String key, int x, int y, int nbOfPixels) {
        _key = key;
        _x = x;
        _y = y;
        _nbOfPixels = nbOfPixels;
    }

    @Override
    public String toString() {
        // Gives the key, then x, y and pixel count, e.g. "a: 3, 4, 10".
        return (_key + ": " + _x + ", " + _y + ", " + _nbOfPixels);
    }

    public int getX() {
        return _x;
    }

    public int getY() {
        return _y;
    }

    public int getNumOfPixels() {
        return _nbOfPixels;
    }

    public String getKey() {
        return _key;
    }
}
