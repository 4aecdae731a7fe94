/*
 * A ViewPager whose swiping can be switched off: while paging is disabled, both touch handling and
 * interception return false. The pager then neither scrolls nor takes touches from its children.
 */
package com.evrinex.homestyler.myhome;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {
  
  private boolean pagingEnabled;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.pagingEnabled = true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(this.pagingEnabled) {
			return super.onTouchEvent(event);
		}
		
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(this.pagingEnabled) {
			return super.onInterceptTouchEvent(event);
		}

		return false;
	}
	
	/**
	 * The flag is read on each touch event; the current page is not changed.
	 */
	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}
}
