/*
 * Row and column counts that each screen profile implementation reports.
 */
package com.evrinex.homestyler.helpers.screen;

public interface ScreenProfile {
    public int getRowCount();

    public int getColumnCount();
}
