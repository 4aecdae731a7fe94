/*
 * Callback pair that signals an open event and a close event, with no arguments.
 */
package com.evrinex.homestyler.callbacks;

public interface OpenCloseListener {
    public void onOpen();

    public void onClose();
}
