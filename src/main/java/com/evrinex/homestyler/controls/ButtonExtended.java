package com.evrinex.homestyler.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that applies the TextViewExtended attributes (font and touch effects) from its layout.
 */
public class ButtonExtended extends Button {

    public ButtonExtended(Context context) {
        super(context);
    }

    public ButtonExtended(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The font setup is skipped in the layout editor's preview, so it runs only on a device.
        // The one-argument constructor gets no attributes and applies nothing.
        if (!isInEditMode()) {
            TextViewExtended.setCustomFont(this, context, attrs);
        }
    }
}
