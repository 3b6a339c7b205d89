/*
 * Callback for a grid button click with an id, object and int.
 */
package com.elvara.android.components;

public interface OnGridViewButtonClickListener {
	public void click(int id, Object data, int intData);
}
