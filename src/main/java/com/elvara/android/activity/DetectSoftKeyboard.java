/*
 * Layout that guesses on-screen keyboard visibility while measuring. It subtracts the visible
 * frame's top and its own given height from the display height. It tells the listener whether more
 * than 128 px remain, and when so it stores that height plus 2 in AppConfig2.
 */
package com.elvara.android.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.elvara.android.AppConfig2;

public class DetectSoftKeyboard extends LinearLayout {
    private KeyboardListener listener;

    public DetectSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int activityHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Requires an Activity context; any other context makes this cast throw.
        Activity activity = (Activity) getContext();

        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // screen height not covered by the status bar and this layout
        int softKeyHeight = activity.getWindowManager().getDefaultDisplay().getHeight()
                - rect.top - activityHeight;
        // Example: display 1920, frame top 75 and layout 1000 give 845, so the keyboard counts as
        // visible and 847 is stored; with no listener nothing is reported or stored.
        if (null != listener) {
            listener.onKeyboardVisibilityChanged(softKeyHeight > 128);
            if (softKeyHeight > 128) {
                AppConfig2.setKeyboardHeight(softKeyHeight + 2);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
