package com.evrinex.homestyler.controls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrinex.homestyler.callbacks.IndexListener;

/**
 * Full-screen page holding one image that can be pinch-zoomed (1x to 4x) and, once zoomed,
 * panned with one finger; a single tap is a click. The finger listener is told how many fingers
 * work the image: 0 while the image is not zoomed and touched with one finger (so a pager around
 * it may turn the page), else the number of fingers down.
 */
public class FullscreenZoomView extends FrameLayout {

	private static final float MAX_SCALE = 4f;

	public ImageView fullScreenImageView;
	private IndexListener fingersListener;
	private float scale = 1f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public FullscreenZoomView(Activity activity, ImageView imageView) {
		super(activity);
		fullScreenImageView = imageView;
		addView(imageView);
		scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The zoom stays within 1x to 4x: a scale of 3 pinched by 1.5 gives 4, not 4.5.
				scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				// The allowed offset shrinks when zooming out, so the current one is clamped
				// again; at 1x it becomes 0.
				applyTransform(fullScreenImageView.getTranslationX(), fullScreenImageView.getTranslationY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Without true here GestureDetector would report no scrolls or taps for this
				// gesture.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// At 1x the drag is left to the pager, so the image does not move.
				if (scale > 1f) {
					// distanceX is the last position minus the current one, so subtracting it
					// moves the image with the finger.
					applyTransform(fullScreenImageView.getTranslationX() - distanceX,
							fullScreenImageView.getTranslationY() - distanceY);
				}
				return true;
			}
		});
	}

	/** The listener is told the current count (0) at once, then every change. */
	public void setOnNumFingersChanged(IndexListener listener) {
		fingersListener = listener;
		reportFingers(0);
	}

	/** Called once the picture is in the image view: it is shown whole again. */
	public void imageDownloaded() {
		scale = 1f;
		applyTransform(0, 0);
	}

	/** The picture shown, from the image or the background of the image view; null before it loads. */
	public Bitmap getPhotoBitmap() {
		Bitmap bitmap = bitmapOf(fullScreenImageView.getDrawable());
		return bitmap != null ? bitmap : bitmapOf(fullScreenImageView.getBackground());
	}

	private static Bitmap bitmapOf(Drawable drawable) {
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, so a pinch and a pan can run in the same gesture.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// On a finger going down, the pointer count already includes it.
				reportFingers(scale > 1f || event.getPointerCount() > 1 ? event.getPointerCount() : 0);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// On a finger lifting, the pointer count still includes it, hence the minus one.
				// At 1x two fingers lifting to one report 0; when zoomed they report 1.
				reportFingers(scale > 1f || event.getPointerCount() > 2 ? event.getPointerCount() - 1 : 0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				reportFingers(0);
				break;
			default:
				break;
		}
		// Always consumed, so this view gets every event of the gesture.
		return true;
	}

	private void reportFingers(int fingers) {
		if (fingersListener != null) {
			fingersListener.onIndexSelected(fingers);
		}
	}

	/** Scales the image about its centre and keeps the zoomed picture over the whole view. */
	private void applyTransform(float dx, float dy) {
		// A picture scaled about its centre overhangs the view by this much on each side; width
		// 1000 at 2x may move 500 either way.
		float maxX = fullScreenImageView.getWidth() * (scale - 1f) / 2f;
		float maxY = fullScreenImageView.getHeight() * (scale - 1f) / 2f;
		fullScreenImageView.setScaleX(scale);
		fullScreenImageView.setScaleY(scale);
		fullScreenImageView.setTranslationX(Math.max(-maxX, Math.min(maxX, dx)));
		fullScreenImageView.setTranslationY(Math.max(-maxY, Math.min(maxY, dy)));
	}
}
