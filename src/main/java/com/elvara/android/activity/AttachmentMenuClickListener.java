package com.elvara.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;

/**
 * The attachment menu, by place: 0 take a photo, 1 pick a picture, 2 send where the user is, 3
 * the chat's background, 4 save the friend's number in the phone's contacts.
 */
class AttachmentMenuClickListener implements AdapterView.OnItemClickListener {

    private final NewPairChatActivity activity;

    private final Dialog dialog;

    AttachmentMenuClickListener(NewPairChatActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialog.dismiss();
        switch (position) {
        case 0:
            NewPairChatActivity.takePhoto(activity);
            break;
        case 1: {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            activity.startActivityForResult(intent, 203);
            break;
        }
        case 2:
            NewPairChatActivity.requestLocationRetry(activity, true);
            NewPairChatActivity.sendLocationPrepare(activity);
            break;
        case 3:
            activity.showBackgroundDialog();
            break;
        case 4: {
            Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, activity.friend.mobile);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, activity.friend.getDisplayName());
            activity.startActivityForResult(intent, 200);
            break;
        }
        default:
            break;
        }
    }
}
