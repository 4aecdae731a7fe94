/*
 * Builds a compound control: it inflates a layout holding two TextViewExtended children into
 * itself, then styles each child from XML attributes. The two- and three-argument constructors run
 * init only outside the layout editor. The one-argument constructor never runs init, so text1 and
 * text2 stay null when the view is created from code. init reads one TypedArray, applies each
 * attribute only when it is present, and recycles the array at the end. Callers change the texts
 * afterwards through the public text1 and text2 fields.
 */
package com.evrinex.homestyler.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.FontHelper;

/**
 * ICON and TEXT control
 */
public class IconAndTextViewExtended extends LinearLayout {
    
    /**
     * First inner text, found by id text_1 in init; it is also the view that receives the icon
     * padding attributes.
     */
    public TextViewExtended text1;
    public TextViewExtended text2;
    
    public IconAndTextViewExtended(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        
        // In the layout editor init is skipped, so the preview shows only an empty LinearLayout
        // with no inflated children.
        if (!isInEditMode())
            init(context, attrs);
    }
    
    public IconAndTextViewExtended(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        
        if (!isInEditMode())
            init(context, attrs);
    }
    
    public IconAndTextViewExtended(final Context context) {
        super(context);
    }
    
    
    @SuppressLint("NewApi")
    private void init(final Context ctx, final AttributeSet attrs) {
        final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // With attachToRoot true, inflate adds the layout's views to this control and returns this
        // control. So root and this are the same LinearLayout, and the later orientation cast and
        // touch effect act on it.
        final View root = inflater.inflate(R.layout.icon_and_text_layout, this, true);
        
        // No default style attribute or style resource is given, so only attributes set on the
        // element or its style are found. The array is read throughout init and recycled once at
        // its end.
        final TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.IconAndTextViewExtended, 0, 0);
        
        text1 = (TextViewExtended) root.findViewById(R.id.text_1);
        text2 = (TextViewExtended) root.findViewById(R.id.text_2);
        
        //set background to null for all
        text1.setBackgroundDrawable(null);
        // Clearing both backgrounds first leaves the text1Background and text2Background
        // attributes below as the only source of a background for either text.
        text2.setBackgroundDrawable(null);
        
        // ORIENTATION
        if (a.hasValue(R.styleable.IconAndTextViewExtended_iconOrientation)) {
            // Value 0 gives vertical; any other value, such as 1 or 2, falls through to
            // horizontal. Without the attribute the orientation is left as it is.
            final int type = a.getInteger(R.styleable.IconAndTextViewExtended_iconOrientation, 1);
            
            switch (type) {
                // vertical
                case 0:
                    ((LinearLayout) root).setOrientation(LinearLayout.VERTICAL);
                    break;
                // default is horizontal = 1
                default:
                    ((LinearLayout) root).setOrientation(LinearLayout.HORIZONTAL);
                    break;
            }
        }
        
        // TEXT 1
        if (a.hasValue(R.styleable.IconAndTextViewExtended_text1)) {
            text1.setText(a.getString(R.styleable.IconAndTextViewExtended_text1));
        }
        
        // TEXT 2
        if (a.hasValue(R.styleable.IconAndTextViewExtended_text2)) {
            text2.setText(a.getString(R.styleable.IconAndTextViewExtended_text2));
        }
        
        //fonts 1
        if (a.hasValue(R.styleable.IconAndTextViewExtended_text1Font)) {
            // The integer is mapped to a font by FontHelper.Font.fromIndex, and the typeface comes
            // from the shared FontHelper instance for this context.
            FontHelper.Font font = FontHelper.Font.fromIndex(a.getInteger(R.styleable.IconAndTextViewExtended_text1Font, 0));
            text1.setTypeface(FontHelper.getInstance(ctx).getTypeface(font));
        }
        
        //fonts 2
        if (a.hasValue(R.styleable.IconAndTextViewExtended_text2Font)) {
            FontHelper.Font font = FontHelper.Font.fromIndex(a.getInteger(R.styleable.IconAndTextViewExtended_text2Font, 0));
            text2.setTypeface(FontHelper.getInstance(ctx).getTypeface(font));
        }
        
        // text 1 color if no text color list provided
        if (a.hasValue(R.styleable.IconAndTextViewExtended_text1Color)) {
            // A plain color set here is replaced if text1ColorStateList is also given, because the
            // state list is applied afterwards.
            text1.setTextColor(a.getInteger(R.styleable.IconAndTextViewExtended_text1Color, android.R.color.white));
        }
        
        // text 2 color if no text color list provided
        if (a.hasValue(R.styleable.IconAndTextViewExtended_text2Color)) {
            text2.setTextColor(a.getInteger(R.styleable.IconAndTextViewExtended_text2Color, android.R.color.white));
        }
        
        // text 1 color selector
        if (a.hasValue(R.styleable.IconAndTextViewExtended_text1ColorStateList)) {
            try {
                // If reading or applying the state list fails, the error goes to
                // AppUtils.printError and the color set before stays in place.
                text1.setTextColor(a.getColorStateList(R.styleable.IconAndTextViewExtended_text1ColorStateList));
            } catch (Exception e) {
                AppUtils.printError(ctx, e);
            }
        }
        
        // text 2 color selector
        if (a.hasValue(R.styleable.IconAndTextViewExtended_text2ColorStateList)) {
            try {
                text2.setTextColor(a.getColorStateList(R.styleable.IconAndTextViewExtended_text2ColorStateList));
            } catch (Exception e) {
                AppUtils.printError(ctx, e);
            }
        }
        
        // padding right
        int paddingRight = 0;
        if (a.hasValue(R.styleable.IconAndTextViewExtended_iconPaddingRight)) {
            // Kept in a variable outside the block because the bottom-padding step below reuses
            // it.
            paddingRight = a.getDimensionPixelSize(R.styleable.IconAndTextViewExtended_iconPaddingRight, 0);
            if (paddingRight > 0) {
                // setPadding sets all four sides, so this also zeroes any left and top padding
                // text1 had from its layout.
                text1.setPadding(0, 0, paddingRight, 0);
            }
        }
        
        // padding bottom
        if (a.hasValue(R.styleable.IconAndTextViewExtended_iconPaddingBottom)) {
            int paddingBottom = a.getDimensionPixelSize(R.styleable.IconAndTextViewExtended_iconPaddingBottom, 0);
            if (paddingBottom > 0) {
                // Right and bottom are applied together so this step does not wipe the right
                // padding. Right 8 px with bottom 4 px gives (0, 0, 8, 4); bottom 4 px alone gives
                // (0, 0, 0, 4).
                text1.setPadding(0, 0, paddingRight, paddingBottom);
            }
        }
        
        // text1 size
        if (a.hasValue(R.styleable.IconAndTextViewExtended_text1Size)) {
            float textSize = a.getDimension(R.styleable.IconAndTextViewExtended_text1Size, 0);
            // getDimension already converts the XML unit to pixels, so the size is set in raw
            // pixels to avoid scaling it a second time.
            text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        
        // text2 size
        if (a.hasValue(R.styleable.IconAndTextViewExtended_text2Size)) {
            float textSize = a.getDimension(R.styleable.IconAndTextViewExtended_text2Size, 0);
            text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        
        // text 1 background
        if (a.hasValue(R.styleable.IconAndTextViewExtended_text1Background)) {
            text1.setBackground(a.getDrawable(R.styleable.IconAndTextViewExtended_text1Background));
        }
        
        // text 2 background
        if (a.hasValue(R.styleable.IconAndTextViewExtended_text2Background)) {
            text2.setBackground(a.getDrawable(R.styleable.IconAndTextViewExtended_text2Background));
        }

        // max lines 1
        if (a.hasValue(R.styleable.IconAndTextViewExtended_text1MaxLines)) {
            text1.setMaxLines(a.getInteger(R.styleable.IconAndTextViewExtended_text1MaxLines, 1));
        }
        
        // max lines 2
        if (a.hasValue(R.styleable.IconAndTextViewExtended_text2MaxLines)) {
            text2.setMaxLines(a.getInteger(R.styleable.IconAndTextViewExtended_text2MaxLines, 1));
        }
        
        // max width 1
        if (a.hasValue(R.styleable.IconAndTextViewExtended_text1MaxWidth)) {
            // getDimensionPixelSize turns the XML dimension into whole pixels, the unit
            // setMaxWidth takes.
            text1.setMaxWidth(a.getDimensionPixelSize(R.styleable.IconAndTextViewExtended_text1MaxWidth, 0));
        }
        
        // max width 2
        if (a.hasValue(R.styleable.IconAndTextViewExtended_text2MaxWidth)) {
            text2.setMaxWidth(a.getDimensionPixelSize(R.styleable.IconAndTextViewExtended_text2MaxWidth, 0));
        }
        
        // setAllCaps exists only from API level 14, so both all-caps attributes are ignored on
        // older devices.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // text1 all caps
            if (a.hasValue(R.styleable.IconAndTextViewExtended_text1AllCaps)) {
                text1.setAllCaps(a.getBoolean(R.styleable.IconAndTextViewExtended_text1AllCaps, false));
            }
            
            // text2 all caps
            if (a.hasValue(R.styleable.IconAndTextViewExtended_text2AllCaps)) {
                text2.setAllCaps(a.getBoolean(R.styleable.IconAndTextViewExtended_text2AllCaps, false));
            }
        }
        
        //touch handler
        if (a.getBoolean(R.styleable.IconAndTextViewExtended_alphaTouchEffect, false)) {
            AppUtils.addAlphaTouchEffect(this);
        }
        
        //compound touch handler
        if (a.getBoolean(R.styleable.IconAndTextViewExtended_compoundTouchEffect, false)) {
            // root is this same control, so when both flags are set, both touch effects are
            // attached to one view.
            AppUtils.addBackgroundTouchEffect(root);
        }
        
        // Recycling hands the array back to the system; no attribute may be read after this line.
        a.recycle();
    }
    
   
}
