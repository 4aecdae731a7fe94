// Stand-in for the android-wheel widget (kankan.wheel.widget, not served): called members only.
package kankan.wheel.widget.adapters;

import android.content.Context;

/** The numbers from min to max, one item each. */
public class NumericWheelAdapter {
	private final int minValue;
	private final int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public String getItemText(int index) {
		return index >= 0 && index < getItemsCount() ? Integer.toString(minValue + index) : null;
	}
}
