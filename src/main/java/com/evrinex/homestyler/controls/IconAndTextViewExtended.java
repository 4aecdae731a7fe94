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
     * Filled only by init(), so it stays null when the one-argument constructor is used or in edit
     * mode.
     */
    public TextViewExtended text1;
    public TextViewExtended text2;
    
    public IconAndTextViewExtended(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        
        // Layout inflation and custom fonts are skipped in the layout editor, so preview shows an
        // empty LinearLayout.
        if (!isInEditMode())
            init(context, attrs);
    }
    
    public IconAndTextViewExtended(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        
        if (!isInEditMode())
            init(context, attrs);
    }
    
    /**
     * Never calls init(): no child layout is inflated and text1/text2 stay null, so callers must
     * not touch them.
     */
    public IconAndTextViewExtended(final Context context) {
        super(context);
    }
    
    
    @SuppressLint("NewApi")
    private void init(final Context ctx, final AttributeSet attrs) {
        final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Attaching to this makes the returned root this view itself, so the orientation casts
        // below change this LinearLayout.
        final View root = inflater.inflate(R.layout.icon_and_text_layout, this, true);
        
        // Attributes are read by raw styleable index; the numbers below must match the declaration
        // order of the IconAndTextViewExtended styleable.
        final TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.IconAndTextViewExtended, 0, 0);
        
        text1 = (TextViewExtended) root.findViewById(R.id.text_1);
        text2 = (TextViewExtended) root.findViewById(R.id.text_2);
        
        //set background to null for all
        text1.setBackgroundDrawable(null);
        text2.setBackgroundDrawable(null);
        
        // ORIENTATION
        if (a.hasValue(13)) {
            // Any value other than 0 falls through to horizontal; without the attribute the
            // layout's own orientation is kept.
            final int type = a.getInteger(13, 1);
            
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
        if (a.hasValue(16)) {
            text1.setText(a.getString(16));
        }
        
        // TEXT 2
        if (a.hasValue(17)) {
            text2.setText(a.getString(17));
        }
        
        //fonts 1
        if (a.hasValue(20)) {
            FontHelper.Font font = FontHelper.Font.fromIndex(a.getInteger(20, 0));
            text1.setTypeface(FontHelper.getInstance(ctx).getTypeface(font));
        }
        
        //fonts 2
        if (a.hasValue(21)) {
            FontHelper.Font font = FontHelper.Font.fromIndex(a.getInteger(21, 0));
            text2.setTypeface(FontHelper.getInstance(ctx).getTypeface(font));
        }
        
        // text 1 color if no text color list provided
        if (a.hasValue(2)) {
            // A plain color is applied first so that a color selector given for the same text,
            // applied later, takes precedence.
            text1.setTextColor(a.getInteger(2, android.R.color.white));
        }
        
        // text 2 color if no text color list provided
        if (a.hasValue(3)) {
            text2.setTextColor(a.getInteger(3, android.R.color.white));
        }
        
        // text 1 color selector
        if (a.hasValue(4)) {
            try {
                // A failure to read the selector is logged and the plain color, if any, is kept.
                text1.setTextColor(a.getColorStateList(4));
            } catch (Exception e) {
                AppUtils.printError(ctx, e);
            }
        }
        
        // text 2 color selector
        if (a.hasValue(5)) {
            try {
                text2.setTextColor(a.getColorStateList(5));
            } catch (Exception e) {
                AppUtils.printError(ctx, e);
            }
        }
        
        // padding right
        int paddingRight = 0;
        if (a.hasValue(8)) {
            paddingRight = a.getDimensionPixelSize(8, 0);
            if (paddingRight > 0) {
                // Setting padding replaces all four sides, so text1 ends with zero left and top
                // padding.
                text1.setPadding(0, 0, paddingRight, 0);
            }
        }
        
        // padding bottom
        if (a.hasValue(22)) {
            int paddingBottom = a.getDimensionPixelSize(22, 0);
            if (paddingBottom > 0) {
                // Reuses paddingRight so a bottom padding does not wipe the right padding set
                // above.
                text1.setPadding(0, 0, paddingRight, paddingBottom);
            }
        }
        
        // text1 size
        if (a.hasValue(14)) {
            float textSize = a.getDimension(14, 0);
            text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        
        // text2 size
        if (a.hasValue(15)) {
            float textSize = a.getDimension(15, 0);
            text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        
        // text 1 background
        if (a.hasValue(0)) {
            // Applied after the null backgrounds above, so an attribute background replaces the
            // cleared one.
            text1.setBackground(a.getDrawable(0));
        }
        
        // text 2 background
        if (a.hasValue(1)) {
            text2.setBackground(a.getDrawable(1));
        }

        // max lines 1
        if (a.hasValue(9)) {
            text1.setMaxLines(a.getInteger(9, 1));
        }
        
        // max lines 2
        if (a.hasValue(10)) {
            text2.setMaxLines(a.getInteger(10, 1));
        }
        
        // max width 1
        if (a.hasValue(11)) {
            text1.setMaxWidth(a.getDimensionPixelSize(11, 0));
        }
        
        // max width 2
        if (a.hasValue(12)) {
            text2.setMaxWidth(a.getDimensionPixelSize(12, 0));
        }
        
        // setAllCaps is only called from Android 4.0 on; on older releases the all-caps attributes
        // are ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // text1 all caps
            if (a.hasValue(18)) {
                text1.setAllCaps(a.getBoolean(18, false));
            }
            
            // text2 all caps
            if (a.hasValue(19)) {
                text2.setAllCaps(a.getBoolean(19, false));
            }
        }
        
        //touch handler
        if (a.getBoolean(7, false)) {
            // Unlike the other attributes, these flags are read without hasValue and default to
            // false.
            AppUtils.addAlphaTouchEffect(this);
        }
        
        //compound touch handler
        if (a.getBoolean(6, false)) {
            AppUtils.addBackgroundTouchEffect(root);
        }
        
        // The TypedArray must be recycled once all attributes are read; reading from it afterwards
        // is not allowed.
        a.recycle();
    }
    
   
}
