/*
 * Callback that receives a loaded Bitmap along with an int index.
 */
package com.evrinex.homestyler.callbacks;

import android.graphics.Bitmap;

public interface BitmapListener {
    public void onBitmapLoaded(Bitmap bitmap, final int index);
}
