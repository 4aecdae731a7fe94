package com.evrinex.homestyler.controls.colorPicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * The image strip of the tool's product tag bar: one row of product pictures, scrolling sideways.
 */
public class HorizontalGridViewProductTag extends TwoWayAdapterView<ListAdapter> {

	public HorizontalGridViewProductTag(Context context, AttributeSet attrs) {
		// One row: every item is its own column.
		super(context, attrs, 1);
	}
}
