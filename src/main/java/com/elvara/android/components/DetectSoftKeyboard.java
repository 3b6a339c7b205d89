package com.elvara.android.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout that tells its listener, on every measure, whether the soft keyboard is showing:
 * the keyboard takes the part of the screen that neither the status bar nor this layout covers.
 */
public class DetectSoftKeyboard extends LinearLayout {
	/** Screen height left over beyond which the soft keyboard counts as shown, in pixels. */
	private static final int KEYBOARD_MIN_HEIGHT = 128;

	public interface Listener {
		void onSoftKeyboardShown(boolean isShowing, int softKeyboardHeight);
	}

	private Listener mListener;

	public DetectSoftKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mListener != null && getContext() instanceof Activity) {
			Activity activity = (Activity) getContext();
			Rect frame = new Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			int keyboardHeight = activity.getWindowManager().getDefaultDisplay().getHeight()
					- frame.top - MeasureSpec.getSize(heightMeasureSpec);
			mListener.onSoftKeyboardShown(keyboardHeight > KEYBOARD_MIN_HEIGHT, keyboardHeight);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
