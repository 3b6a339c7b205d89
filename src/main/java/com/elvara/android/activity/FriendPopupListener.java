package com.elvara.android.activity;

import android.view.View;

import com.elvara.android.R;
import com.elvara.android.model.ContactEntry;

/**
 * The friend's card: call, chat, the profile (avatar or profile button), or a tap on the name to
 * give the friend a remark.
 */
class FriendPopupListener implements View.OnClickListener {

	private final MyFriendListActivity activity;

	private final ContactEntry contact;

	FriendPopupListener(MyFriendListActivity activity, ContactEntry contact) {
		this.activity = activity;
		this.contact = contact;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_calling:
			activity.callFriend(contact);
			break;
		case R.id.go_chatting:
			activity.popupWindow.dismiss();
			activity.openChat(contact);
			break;
		case R.id.name_or_phoneNumber:
			activity.popupWindow.dismiss();
			activity.showRemarkDialog(contact, contact.getDisplayName());
			break;
		case R.id.dialog_person_icon:
		case R.id.go_friend_profile:
			activity.openFriendProfile(contact);
			break;
		default:
			break;
		}
	}
}
