package com.evrinex.homestyler.controls;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Extended Drawer layout which enables pass motion event to other listeners and pane 
 * 
 */
public class TouchEventPasserDrawerLayout extends DrawerLayout{

	public TouchEventPasserDrawerLayout(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public TouchEventPasserDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchEventPasserDrawerLayout(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//handle the event, but let a press away from the left edge pass on
		super.onTouchEvent(event);
		// Only a press that begins more than 30 pixels from the left edge is declined, so other
		// views can receive the gesture; a press nearer the edge, and every later move or release,
		// is still claimed here.
		if (event.getX() > 30){
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				return false;
		}
		return true;
	}
}
