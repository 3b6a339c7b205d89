package com.elvara.android.activity;

import android.view.View;
import android.widget.EditText;

import com.elvara.android.R;

/**
 * The face panel's tab buttons: each shows its tab.
 */
class FaceTabClickListener implements View.OnClickListener {

    private final NewPairChatActivity activity;

    FaceTabClickListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        NewPairChatActivity.switchFaceTab(activity, v.getId(), (EditText) activity.findViewById(R.id.input));
    }
}
