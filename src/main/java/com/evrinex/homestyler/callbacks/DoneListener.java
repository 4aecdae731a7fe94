/*
 * Single-method callback that signals completion with no arguments.
 */
package com.evrinex.homestyler.callbacks;

public interface DoneListener {
    public void onDone();
}
