// Stand-in for the android-wheel widget (kankan.wheel.widget, not served): called members only.
package kankan.wheel.widget;

/** Told when an item is tapped; itemIndex is the tapped item's index. */
public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
