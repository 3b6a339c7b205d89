package com.elvara.android.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

/**
 * A character face picked: its characters go into the text at the cursor.
 */
class PresetFaceClickListener implements AdapterView.OnItemClickListener {

    private final EditText editText;

    PresetFaceClickListener(NewPairChatActivity activity, EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String face = (String) parent.getItemAtPosition(position);
        editText.getText().insert(Math.max(editText.getSelectionStart(), 0), face);
    }
}
