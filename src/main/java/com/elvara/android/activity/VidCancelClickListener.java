package com.elvara.android.activity;

import android.view.View;

/** Cancel closes the screen without a VID. */
class VidCancelClickListener implements View.OnClickListener {

    private final CreateVidActivity activity;

    VidCancelClickListener(CreateVidActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
