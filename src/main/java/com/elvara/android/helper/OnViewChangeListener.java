/*
 * Declares a single callback, OnViewChange, that receives one int named view.
 */
package com.elvara.android.helper;

public interface OnViewChangeListener {
	public void OnViewChange(int view);
}
