// Stand-in for the android-wheel widget (kankan.wheel.widget, not served): a small vertical number
// wheel with the members RealScaleActivity calls. It draws the current item between its
// neighbours, scrolls item by item with a vertical drag and reports changes, scrolls and taps.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5;

	private NumericWheelAdapter adapter;
	private int currentItem;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float downY, lastY, scrolled;
	private boolean scrolling;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(24 * context.getResources().getDisplayMetrics().density);
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** An animated change is reported as a scroll that starts and finishes at once. */
	public void setCurrentItem(int index, boolean animated) {
		if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem) {
			return;
		}
		if (animated) {
			for (OnWheelScrollListener l : scrollingListeners) l.onScrollingStarted(this);
		}
		changeItem(index);
		if (animated) {
			for (OnWheelScrollListener l : scrollingListeners) l.onScrollingFinished(this);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private void changeItem(int index) {
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener l : changingListeners) l.onChanged(this, old, index);
		invalidate();
	}

	private float itemHeight() {
		return paint.getTextSize() * 1.6f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) (paint.getTextSize() * 3), widthMeasureSpec),
				resolveSize((int) (itemHeight() * VISIBLE_ITEMS), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null) return;
		float centerY = getHeight() / 2f + scrolled;
		for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
			String text = adapter.getItemText(currentItem + i);
			if (text == null) continue;
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			float y = centerY + i * itemHeight() - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(text, getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || !isEnabled()) return false;
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = lastY = y;
				scrolled = 0;
				if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scrolling && Math.abs(y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					scrolling = true;
					for (OnWheelScrollListener l : scrollingListeners) l.onScrollingStarted(this);
				}
				if (scrolling) {
					scrolled += y - lastY;
					// dragging down brings the previous numbers to the middle
					while (scrolled >= itemHeight() && currentItem > 0) {
						scrolled -= itemHeight();
						changeItem(currentItem - 1);
					}
					while (scrolled <= -itemHeight() && currentItem < adapter.getItemsCount() - 1) {
						scrolled += itemHeight();
						changeItem(currentItem + 1);
					}
					invalidate();
				}
				lastY = y;
				break;
			// Lifting the finger ends the drag at once and drops the leftover offset; the
			// library's wheel instead flings on and then settles onto an item with an animation.
			case MotionEvent.ACTION_UP:
				if (scrolling) {
					scrolling = false;
					scrolled = 0;
					invalidate();
					for (OnWheelScrollListener l : scrollingListeners) l.onScrollingFinished(this);
				} else {
					// A tap on the middle item is reported too, as item currentItem; the library's
					// wheel reports only taps on items above or below the current one.
					int item = currentItem + Math.round((y - getHeight() / 2f) / itemHeight());
					if (item >= 0 && item < adapter.getItemsCount()) {
						for (OnWheelClickedListener l : clickingListeners) l.onItemClicked(this, item);
					}
				}
				break;
			default:
				break;
		}
		return true;
	}
}
