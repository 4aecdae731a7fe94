/*
 * Text span that draws with a font loaded from the app's fonts asset folder, applied both when
 * text is measured and when drawn so widths match what appears.
 */
package com.evrinex.homestyler.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomTypefaceSpan extends MetricAffectingSpan 
{
	public Typeface typeface;
	
	public CustomTypefaceSpan(Context context, String typeface) 
	{
		// The name is a file inside fonts/, so "x.ttf" loads fonts/x.ttf.
		this.typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), String.format("fonts/%s", typeface));
	}

	@Override
	public void updateMeasureState(TextPaint p) 
	{
		p.setTypeface(typeface);
		// OR keeps the paint's existing flags and adds subpixel positioning.
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint tp) 
	{
		tp.setTypeface(typeface);
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

}
