// Stand-in for the android-wheel widget (kankan.wheel.widget, not served): called members only.
package kankan.wheel.widget;

/** Told when a scroll of the wheel starts and when it ends. */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
