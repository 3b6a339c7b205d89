package com.elvara.android.activity;

import android.view.View;

/**
 * The text and voice tags above the input: a tap shows the other input page and marks it.
 */
class SpinClickListener implements View.OnClickListener {

    private final NewPairChatActivity activity;

    SpinClickListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.spinMode = activity.spinMode == 1 ? 0 : 1;
        activity.flingGallery.snapToPage(activity.spinMode);
        activity.updateSpinTags();
    }
}
