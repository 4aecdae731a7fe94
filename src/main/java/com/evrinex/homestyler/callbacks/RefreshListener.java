/*
 * Single-method callback that asks the implementer to refresh, with no arguments.
 */
package com.evrinex.homestyler.callbacks;

public interface RefreshListener {

    public void onRefresh();
}
