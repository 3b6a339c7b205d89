package com.elvara.android.components.wheel;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter whose items show a text. An item is the given layout (or, for layout 0, a plain
 * centred TextView made in code); its text goes into the view with the item text id, or into the
 * item itself when that id is 0 and the item is a TextView.
 */
public abstract class AbstractWheelTextAdapter extends AbstractWheelAdapter {
	private static final int DEFAULT_TEXT_COLOR = 0xFF101010;
	private static final int DEFAULT_TEXT_SIZE = 20;

	protected Context context;
	protected LayoutInflater inflater;
	private final int itemResourceId;
	private int itemTextResourceId;
	private int textColor = DEFAULT_TEXT_COLOR;
	private int textSize = DEFAULT_TEXT_SIZE;

	/**
	 * @param itemResource layout of one item, 0 for a plain TextView
	 * @param itemTextResource id of the TextView inside the layout, 0 if the item is the TextView
	 */
	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	/** Text size in sp. */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/**
	 * Text of the item at index, null for none.
	 */
	protected abstract CharSequence getItemText(int index);

	/**
	 * Styles the TextView of each item; subclasses may add to it.
	 */
	protected void configureTextView(TextView view) {
		view.setTextColor(textColor);
		view.setTextSize(textSize);
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		View view = convertView;
		if (view == null) {
			if (itemResourceId == 0) {
				TextView text = new TextView(context);
				text.setGravity(Gravity.CENTER);
				text.setLines(1); // not setSingleLine: a scrolling line is centred only in an attached view
				int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
				text.setPadding(0, pad, 0, pad);
				view = text;
			} else {
				view = inflater.inflate(itemResourceId, parent, false);
			}
		}
		View textView = itemTextResourceId == 0 ? view : view.findViewById(itemTextResourceId);
		if (textView instanceof TextView) {
			CharSequence text = getItemText(index);
			((TextView) textView).setText(text == null ? "" : text);
			configureTextView((TextView) textView);
		}
		return view;
	}
}
