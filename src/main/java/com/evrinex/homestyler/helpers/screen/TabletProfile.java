/*
 * Profile chosen when the platform is not a phone: two rows, one column.
 */
package com.evrinex.homestyler.helpers.screen;

public class TabletProfile implements ScreenProfile {

    @Override
    public int getRowCount() {
        return 2;
    }

    @Override
    public int getColumnCount() {
        return 1;
    }
}
