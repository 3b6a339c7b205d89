package com.elvara.android.activity;

import android.content.DialogInterface;
import android.view.View;

import com.elvara.android.R;

/**
 * The attachment menu closed: the text input takes the focus again.
 */
class AttachmentDialogDismissListener implements DialogInterface.OnDismissListener {

    private final NewPairChatActivity activity;

    AttachmentDialogDismissListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        View input = activity.findViewById(R.id.input);
        if (input != null) {
            input.requestFocus();
        }
    }
}
