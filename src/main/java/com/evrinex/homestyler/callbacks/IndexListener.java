/*
 * Single-method callback that reports a selected int index.
 */
package com.evrinex.homestyler.callbacks;

public interface IndexListener {
    public void onIndexSelected(int index);
}
