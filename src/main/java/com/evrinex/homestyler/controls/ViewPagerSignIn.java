package com.evrinex.homestyler.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager whose touch handling can be switched off and whose<br>
 * page change scroll duration can be scaled.<br>
 */

public class ViewPagerSignIn extends ViewPager {
    /**
     * Starts false, so the pager ignores all touches until a caller sets this.
     */
    public boolean enabled = false;
	private ScrollerCustomDuration mScroller = null;
	
	/**
	 * If reflection fails (field names differ), the exception is swallowed and mScroller stays
	 * null.
	 */
	private void postInitViewPager() {
		/* Replace the pager's scroller through reflection so the
	     * scroll duration can be changed.
	     */
		try {
		    Class<?> viewpager = ViewPager.class;
		    Field scroller = viewpager.getDeclaredField("mScroller");
		    scroller.setAccessible(true);
		    // The interpolator is static, so it is read with a null instance.
		    Field interpolator = viewpager.getDeclaredField("sInterpolator");
		    interpolator.setAccessible(true);
	
		    mScroller = new ScrollerCustomDuration(getContext(), 
		           (Interpolator)interpolator.get(null));
		    scroller.set(this, mScroller);
		} catch (Exception e) {}
	}

    public ViewPagerSignIn(Context context, AttributeSet attrs) {
        super(context, attrs);
		postInitViewPager();
    }

    public ViewPagerSignIn(Context context) {
        super(context);
		postInitViewPager();
    }

    /** Handle touch events if enabled, otherwise do nothing */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if(enabled)
        {
	    	try	{
	    		// Exceptions from the pager's touch handling are swallowed and the event is
	    		// reported unhandled instead of crashing.
	    		return super.onTouchEvent(event);
	    	}
	    	catch(Exception e) {
	    		return false;
	    	}
        }
    	else
            return false; 
    }

    /** Intercept touch events if enabled, otherwise do nothing. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	if(enabled)
    	{
			try	{
				return super.onInterceptTouchEvent(event);
			}
			catch(Exception e) {
				return false;
			}
    	}
        else  
            return false;
    }
    
    /* Scales the duration of page change scrolls by the given factor.
     */
    public void setScrollDurationFactor(double scrollFactor) {
        // Throws a NullPointerException if the reflective scroller swap failed.
        mScroller.setScrollDurationFactor(scrollFactor);
    }


    /**
     * Scroller that multiplies every requested duration by mScrollFactor, for example 250 ms with
     * factor 2 runs for 500 ms.
     */
    public class ScrollerCustomDuration extends Scroller {

            private double mScrollFactor = 1;


            public ScrollerCustomDuration(Context context, Interpolator interpolator, 
                boolean flywheel) {
                super(context, interpolator, flywheel);
            }


            public ScrollerCustomDuration(Context context, Interpolator interpolator) {
                super(context, interpolator);
            }


            public ScrollerCustomDuration(Context context) {
                super(context);
            }


            /**
             * Set the factor by which the duration will change
             */
            public void setScrollDurationFactor(double scrollFactor) {
                mScrollFactor = scrollFactor;
            }


            @Override
            public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                // The product is truncated toward zero, so a factor of 0 makes the scroll instant.
                super.startScroll(startX, startY, dx, dy, 
                    (int) (duration * mScrollFactor));
            }

    }
}
