package com.elvara.android.activity;

import android.view.View;
import android.widget.AdapterView;

import com.elvara.android.data.ChatFace;

/**
 * A big face picked from the ones sent last: sent as a face picked from the whole tab.
 */
class Tab2HistoryFaceClickListener implements AdapterView.OnItemClickListener {

    private final NewPairChatActivity activity;

    Tab2HistoryFaceClickListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Tab2FaceClickListener.sendFace(activity, (ChatFace) parent.getItemAtPosition(position));
    }
}
