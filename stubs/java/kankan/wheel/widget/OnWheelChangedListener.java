// Stand-in for the android-wheel widget (kankan.wheel.widget, not served): called members only.
package kankan.wheel.widget;

/** Told each time the wheel's current item changes. */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
