package com.elvara.android.activity;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;

/**
 * After the friend gave their number: opens the phone's new-contact screen with it; the contact
 * saved comes back as request 200.
 */
class EditContactClickListener implements View.OnClickListener {

    private final NewPairChatActivity activity;

    EditContactClickListener(NewPairChatActivity activity, Button button) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, activity.friend.mobile);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, activity.friend.getDisplayName());
        activity.startActivityForResult(intent, 200);
    }
}
