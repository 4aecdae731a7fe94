/*
 * Callback for an integer progress value and for bounds changes that carry a type, difference,
 * thumb offset and item index.
 */
package com.evrinex.homestyler.callbacks;

public interface BoundsListener {
    public void onProgress(int progress);

    public void onBoundsChanged(int boundsType, int difference, int thumbOffset, int itemIndex);
}
