package com.evrinex.homestyler.controls.colorPicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * The wallpaper grid of the colour picker: two rows of textures, scrolling sideways.
 */
public class HorizontalGridViewTextures extends TwoWayAdapterView<ListAdapter> {

	public HorizontalGridViewTextures(Context context, AttributeSet attrs) {
		// Two rows: items 0 and 1 share the first column, 2 and 3 the next.
		super(context, attrs, 2);
	}
}
