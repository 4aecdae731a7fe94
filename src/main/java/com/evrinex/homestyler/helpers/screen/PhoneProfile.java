/*
 * Profile chosen for phones; it reports zero rows and zero columns.
 */
package com.evrinex.homestyler.helpers.screen;

public class PhoneProfile implements ScreenProfile {

    @Override
    public int getRowCount() {
        return 0;
    }

    @Override
    public int getColumnCount() {
        return 0;
    }
}
