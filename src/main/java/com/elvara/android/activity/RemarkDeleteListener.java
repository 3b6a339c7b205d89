package com.elvara.android.activity;

import android.content.DialogInterface;

import com.elvara.android.model.ContactEntry;

/**
 * Takes the friend's remark away.
 */
class RemarkDeleteListener implements DialogInterface.OnClickListener {

	private final MyFriendListActivity activity;

	private final ContactEntry contact;

	RemarkDeleteListener(MyFriendListActivity activity, ContactEntry contact) {
		this.activity = activity;
		this.contact = contact;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.saveRemark(contact, "");
		dialog.dismiss();
	}
}
