package com.evrinex.homestyler.controls.colorPicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * A list that scrolls sideways: its items in one row (the flooring tiles of the colour picker, the
 * galleries of a professional's page).
 */
public class HorizontalListView extends TwoWayAdapterView<ListAdapter> {

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		// One row, so the items run left to right in a single line.
		super(context, attrs, 1);
	}
}
