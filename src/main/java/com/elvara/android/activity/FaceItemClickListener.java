package com.elvara.android.activity;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.elvara.android.data.ChatFace;
import com.elvara.android.helper.FaceManager;

/**
 * A small face picked: its image goes into the text at the cursor, its key is recorded at that
 * place (updatePositions), and it becomes the first of the faces used last.
 */
class FaceItemClickListener implements AdapterView.OnItemClickListener {

    private final NewPairChatActivity activity;

    private final EditText editText;

    FaceItemClickListener(NewPairChatActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        insertFace(activity, editText, (ChatFace) parent.getItemAtPosition(position));
    }

    static void insertFace(NewPairChatActivity activity, EditText editText, ChatFace face) {
        Spanned image = Html.fromHtml("<img src=\"" + face.faceId + "\"/>", FaceManager.imageGetter, null);
        int start = Math.max(editText.getSelectionStart(), 0);
        NewPairChatActivity.updatePositions(activity, true, start, image.length(), face.index);
        activity.skipRemoval = true;
        editText.getText().insert(start, image);
        activity.skipRemoval = false;
        FaceManager.use(face);
    }
}
