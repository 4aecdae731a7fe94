/*
 * Single-method callback that delivers one string result.
 */
package com.evrinex.homestyler.callbacks;

public interface StringResultListener {
    public void onStringResult(String result);
}
