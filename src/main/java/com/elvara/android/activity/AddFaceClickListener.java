package com.elvara.android.activity;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elvara.android.R;
import com.elvara.android.helper.FaceManager;

/**
 * The face button: opens the face panel in place of the keyboard, on its first tab, or closes it.
 */
class AddFaceClickListener implements View.OnClickListener {

    private final NewPairChatActivity activity;

    AddFaceClickListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        EditText input = (EditText) activity.findViewById(R.id.input);
        if (NewPairChatActivity.faceMode == 1) {
            activity.faceHost.setVisibility(View.GONE);
            activity.twoSquareView.setVisibility(View.VISIBLE);
            activity.flingGallery.setIsAllowScoll(true);
            NewPairChatActivity.faceMode = 0;
            return;
        }
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                v.getWindowToken(), 0);
        FaceManager.init(activity);
        activity.faceHost.setVisibility(View.VISIBLE);
        activity.twoSquareView.setVisibility(View.GONE);
        activity.flingGallery.setIsAllowScoll(false);
        NewPairChatActivity.faceMode = 1;
        NewPairChatActivity.switchFaceTab(activity, R.id.face_tab1, input);
    }
}
