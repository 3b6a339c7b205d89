package com.elvara.android.activity;

import android.view.View;
import android.widget.AdapterView;

import com.elvara.android.data.ChatFace;
import com.elvara.android.helper.FaceHistoryManager;
import com.elvara.android.model.ChatMessage2;

/**
 * A big face picked: it is sent at once as a message of its own ("[code]", kind 10) and becomes
 * the first of the big faces sent last.
 */
class Tab2FaceClickListener implements AdapterView.OnItemClickListener {

    private final NewPairChatActivity activity;

    Tab2FaceClickListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        sendFace(activity, (ChatFace) parent.getItemAtPosition(position));
    }

    static void sendFace(NewPairChatActivity activity, ChatFace face) {
        NewPairChatActivity.sendPacket(activity, ChatMessage2.create(10, "[" + face.faceId + "]", activity.friend.uid,
                activity.contentResolver, 0));
        FaceHistoryManager.use(face);
        activity.setupFaceHistoryTab2();
    }
}
