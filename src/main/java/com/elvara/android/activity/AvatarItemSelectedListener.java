package com.elvara.android.activity;

import android.view.View;
import android.widget.AdapterView;

/** Keeps the picture shown in the screen's position and shows "n/count". */
class AvatarItemSelectedListener implements AdapterView.OnItemSelectedListener {

    private final AvatarBrowseActivity activity;

    AvatarItemSelectedListener(AvatarBrowseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.position = position;
        activity.photoIndex.setText((position + 1) + "/" + parent.getCount());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
