package com.elvara.android.activity;

import android.content.DialogInterface;

import com.elvara.android.data.ChatFriend;
import com.elvara.android.model.ContactEntry;

/** Yes: the person is ignored (ChatFriend.ignoreFriendAsk) and leaves the list. */
class ConfirmOkListener implements DialogInterface.OnClickListener {

    private final MaybeFriendActivity activity;

    private final int friendId;

    ConfirmOkListener(MaybeFriendActivity activity, int friendId) {
        this.activity = activity;
        this.friendId = friendId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ContactEntry entry = ContactEntry.load(activity.resolver, friendId);
        if (entry != null) {
            ChatFriend.ignoreFriendAsk(activity.resolver, activity, entry.uid);
        }
        dialog.dismiss();
    }
}
