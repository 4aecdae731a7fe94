/*
 * Text view that, when inflated from XML, reads its customFont, alphaTouchEffect and
 * backgroundTouchEffect attributes and applies a FontHelper typeface and AppUtils touch effects;
 * the code-only constructor applies none of them.
 */
package com.evrinex.homestyler.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.FontHelper;

public class TextViewExtended extends TextView {

    public TextViewExtended(Context context) {
        super(context);
    }

    public TextViewExtended(Context context, AttributeSet attrs) {
        super(context, attrs);

		// Skipped in the layout editor preview, so the styling is applied only when the view is
		// created on a device.
		if (!isInEditMode()) {
			setCustomFont(this, context, attrs);
		}
    }

    public TextViewExtended(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

		if (!isInEditMode()) {
			setCustomFont(this, context, attrs);
		}
    }

    /**
     * Static and accepts any TextView; with no customFont attribute the default typeface is kept,
     * and both touch effects default to off.
     */
    static void setCustomFont(TextView view, Context ctx, AttributeSet attrs) {
        TypedArray array = ctx
                .obtainStyledAttributes(attrs, R.styleable.TextViewExtended, 0, 0);
		if (array.hasValue(R.styleable.TextViewExtended_customFont)) {
			FontHelper.Font font = FontHelper.Font.fromIndex(array.getInteger(R.styleable.TextViewExtended_customFont, 0));
			Typeface typeface = FontHelper.getInstance(ctx).getTypeface(font);
			view.setTypeface(typeface);
		}
        
        if (array.getBoolean(R.styleable.TextViewExtended_alphaTouchEffect, false)){
        	AppUtils.addAlphaTouchEffect(view,view.getAlpha());    	
        }
        
        if (array.getBoolean(R.styleable.TextViewExtended_backgroundTouchEffect, false)){
        	AppUtils.addBackgroundTouchEffect(view);
        }

        // The TypedArray must be recycled after the last read, so no attribute may be read after
        // this line.
        array.recycle();
    }
}
