package com.elvara.android.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.elvara.android.data.ChatFace;

/**
 * A face picked from the faces used last: as a face picked from the whole tab.
 */
class HistoryFaceClickListener implements AdapterView.OnItemClickListener {

    private final NewPairChatActivity activity;

    private final EditText editText;

    HistoryFaceClickListener(NewPairChatActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FaceItemClickListener.insertFace(activity, editText, (ChatFace) parent.getItemAtPosition(position));
        NewPairChatActivity.showHistoryFaces(activity, editText);
    }
}
