/*
 * Callback for a string-named action on a view, with a source, row index, position and vertical
 * scroll offset.
 */
package com.evrinex.homestyler.callbacks;

import android.view.View;

public interface ViewActionListener {

    void onViewAction(View v, String action, String source, int rowIndex, int position, int scrollY);
}
