/*
 * Single-method callback that delivers the text a user submitted.
 */
package com.evrinex.homestyler.callbacks;

public interface TextListener {

    public void onTextSubmitted(String text);
}
