package com.elvara.android.activity;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.elvara.android.components.FlingGallery;

/**
 * The input pages move: the keyboard closes; once a page is shown, the spin mode follows it (page
 * 1 is voice) and the tags show it.
 */
class GalleryPageListener implements FlingGallery.KKGalleryCallBack {

    private final NewPairChatActivity activity;

    GalleryPageListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimStart() {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                activity.flingGallery.getWindowToken(), 0);
    }

    @Override
    public void onAnimFinish() {
        activity.spinMode = activity.flingGallery.getCurrentPostition() == 1 ? 1 : 0;
        activity.updateSpinTags();
    }
}
