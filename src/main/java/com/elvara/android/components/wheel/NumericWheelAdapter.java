package com.elvara.android.components.wheel;

import android.content.Context;

/**
 * Wheel adapter over the whole numbers from minValue to maxValue, both included.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private final int minValue;
	private final int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		super(context, 0, 0);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		return Math.max(0, maxValue - minValue + 1);
	}

	/**
	 * The number at index as a String (callers parse or cast it).
	 */
	@Override
	public CharSequence getItemText(int index) {
		return Integer.toString(minValue + index);
	}
}
