/*
 * Callback for an int-coded action on a view, with a source string, row index and position.
 */
package com.evrinex.homestyler.callbacks;

import android.view.View;

public interface ItemActionListener {
    void onItemAction(View v, int action, String source, int rowIndex, int position);
}
