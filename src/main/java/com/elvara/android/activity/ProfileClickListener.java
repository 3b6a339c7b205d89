package com.elvara.android.activity;

import android.view.View;

import com.elvara.android.model.ContactEntry;

/**
 * The title bar's profile button: opens the friend's profile.
 */
class ProfileClickListener implements View.OnClickListener {

    private final NewPairChatActivity activity;

    private final ContactEntry contact;

    ProfileClickListener(NewPairChatActivity activity, ContactEntry contact) {
        this.activity = activity;
        this.contact = contact;
    }

    @Override
    public void onClick(View v) {
        NewPairChatActivity.openProfile(activity, contact);
    }
}
