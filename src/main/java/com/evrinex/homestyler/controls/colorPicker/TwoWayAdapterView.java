/*
 * Builds one child view per adapter item and lays them out in columns of rows items, top to bottom
 * within a column and columns left to right, scrolling sideways by moving those children. A new
 * adapter or a data change sets dataChanged; the next measure or layout pass then rebuilds every
 * child, and layoutChildren places them at scrollOffset and records contentWidth, which scrollTo
 * uses to clamp. A horizontal move beyond the touch slop becomes a drag that scrolls, and an up
 * without a drag clicks the item under the finger. A selection asked for before layout waits in
 * selectionPending until onLayout.
 */
package com.evrinex.homestyler.controls.colorPicker;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * An adapter view that lays its items out in columns of {@code rows} items, left to right, and
 * scrolls sideways by dragging. A tap on an item goes to the TwoWayAdapterView listener when one is
 * set, otherwise to the AdapterView one. Every item view is made once per adapter (or data change)
 * and kept; scrolling only moves them.
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends AdapterView<T> {

	public interface OnItemClickListener {
		void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
	}

	/**
	 * Items per column, fixed at construction.
	 */
	private final int rows;
	private final int touchSlop;
	private T adapter;
	private OnItemClickListener twoWayListener;
	/**
	 * True while the children no longer match the adapter; measure or layout rebuilds them.
	 */
	private boolean dataChanged;
	/**
	 * How far the content is scrolled left, in pixels, kept between 0 and the scroll limit by
	 * scrollTo.
	 */
	private int scrollOffset;
	private int contentWidth;
	private int horizontalSpacing;
	private int selection = INVALID_POSITION;
	private boolean selectionPending;
	/**
	 * downX is compared with the touch slop; lastX gives the distance of each move.
	 */
	private float downX, lastX;
	private boolean dragging;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// An invalidated data set is handled like a change: every child is rebuilt.
			onChanged();
		}
	};

	protected TwoWayAdapterView(Context context, AttributeSet attrs, int rows) {
		super(context, attrs);
		this.rows = rows;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public T getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(T adapter) {
		// The old adapter is unregistered so that its changes no longer relayout this view.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		scrollOffset = 0;
		selection = INVALID_POSITION;
		dataChanged = true;
		requestLayout();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		twoWayListener = listener;
	}

	/** The space between two columns, in pixels. */
	public void setHorizontalSpacing(int spacing) {
		horizontalSpacing = spacing;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// A child index equals the adapter position, because populate adds exactly one child per
		// item, in order.
		return selection >= 0 && selection < getChildCount() ? getChildAt(selection) : null;
	}

	/** Selects the item and scrolls its column to the left edge, as far as the content allows. */
	@Override
	public void setSelection(int position) {
		selection = position;
		if (!dataChanged && position >= 0 && position < getChildCount()) {
			// Converts the child's left to content coordinates: left 150, scrollOffset 40 and
			// padding 10 give scrollTo(180).
			scrollTo(getChildAt(position).getLeft() + scrollOffset - getPaddingLeft());
		} else {
			// Children are missing or stale, so the selection is applied after the next layout.
			selectionPending = true;
			requestLayout();
		}
	}

	private void populate() {
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = adapter.getView(i, null, this);
			// A null view is replaced by an empty one so that child indexes stay equal to adapter
			// positions.
			if (child == null) {
				child = new View(getContext());
			}
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			// Adding without requesting a layout avoids starting another pass while one is
			// running.
			addViewInLayout(child, -1, lp, true);
		}
		dataChanged = false;
	}

	private int rowHeight(int height) {
		// Example: height 200, padding 10 and 10, rows 2 gives 90 per row.
		return Math.max(0, (height - getPaddingTop() - getPaddingBottom()) / rows);
	}

	private void measureChildren(int rowHeight, boolean exactHeight) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// A fixed size in the layout params is exact. Otherwise the width is unbounded; the
			// height is the row height (exact for MATCH_PARENT, an upper bound otherwise) when the
			// view's height is known, else unbounded.
			int w = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int h = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: exactHeight ? MeasureSpec.makeMeasureSpec(rowHeight, lp.height == ViewGroup.LayoutParams.MATCH_PARENT
							? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(w, h);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children must exist before they can be measured.
		if (dataChanged) {
			populate();
		}
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
			measureChildren(rowHeight(height), true);
		} else {
			measureChildren(0, false);
			int tallest = 0;
			for (int i = 0; i < getChildCount(); i++) {
				tallest = Math.max(tallest, getChildAt(i).getMeasuredHeight());
			}
			// Example: tallest child 80, rows 2, padding 5 and 5 gives 170, then capped under
			// AT_MOST.
			height = tallest * rows + getPaddingTop() + getPaddingBottom();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Covers a data change that arrives after measuring, and measures against the height
		// actually given.
		if (dataChanged) {
			populate();
			measureChildren(rowHeight(getHeight()), true);
		}
		layoutChildren();
		if (selectionPending) {
			selectionPending = false;
			if (selection >= 0 && selection < getChildCount()) {
				setSelection(selection);
			}
		}
	}

	// Item i sits in column i / rows, row i % rows; a column is as wide as its widest item, and the
	// columns stand horizontalSpacing apart.
	private void layoutChildren() {
		int rowHeight = rowHeight(getHeight());
		int x = getPaddingLeft() - scrollOffset;
		int start = x;
		for (int first = 0; first < getChildCount(); first += rows) {
			int columnWidth = 0;
			for (int i = first; i < Math.min(first + rows, getChildCount()); i++) {
				View child = getChildAt(i);
				int y = getPaddingTop() + (i - first) * rowHeight;
				child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
				columnWidth = Math.max(columnWidth, child.getMeasuredWidth());
			}
			x += columnWidth + horizontalSpacing;
		}
		// Example: two columns 100 wide, spacing 8, no padding or scroll: x ends at 216, minus the
		// trailing spacing gives 208.
		contentWidth = Math.max(0, x - start - horizontalSpacing);
	}

	private void scrollTo(int offset) {
		// Example: content 500 wide in a 300 px inner width allows 200 px of scroll; narrower
		// content allows none.
		int max = Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
		scrollOffset = Math.max(0, Math.min(max, offset));
		layoutChildren();
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = lastX = ev.getX();
			dragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
			dragging = true;
			// Starts the delta from this point, so the first scroll does not jump by the slop
			// distance.
			lastX = ev.getX();
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging || Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
				// The finger moving 30 px left gives lastX - x = 30, so the offset grows by 30 and
				// the content moves left.
				scrollTo(scrollOffset + (int) (lastX - ev.getX()));
				lastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				clickAt((int) ev.getX(), (int) ev.getY());
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void clickAt(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child bounds already include the scroll, because layoutChildren places children at
			// their scrolled positions.
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				long id = adapter.getItemId(i);
				if (twoWayListener != null) {
					playSoundEffect(android.view.SoundEffectConstants.CLICK);
					twoWayListener.onItemClick(this, child, i, id);
				} else {
					performItemClick(child, i, id);
				}
				// The first child hit takes the click; a tap in the spacing or past the last item
				// does nothing.
				return;
			}
		}
	}
}
