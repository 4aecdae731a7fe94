package com.evrinex.homestyler.controls;

import android.app.Activity;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.evrinex.homestyler.callbacks.BoundsListener;

/**
 * Web view of an article page that reports its scrolling: onProgress with the vertical scroll
 * position when a touch starts, onBoundsChanged with the new and old scroll offsets on every
 * scroll.
 */
public class FullscreenWebView extends WebView {

	private final BoundsListener scrollListener;

	public FullscreenWebView(Activity activity, BoundsListener listener) {
		super(activity);
		scrollListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The position is sent when a touch starts, before the web view handles it. The listener
		// may be null.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && scrollListener != null) {
			scrollListener.onProgress(getScrollY());
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
		// super runs first, so the view's own scroll state is updated before the listener hears of
		// it.
		super.onScrollChanged(left, top, oldLeft, oldTop);
		if (scrollListener != null) {
			scrollListener.onBoundsChanged(left, top, oldLeft, oldTop);
		}
	}
}
