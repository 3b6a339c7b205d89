package com.elvara.android.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.elvara.android.model.ContactEntry;

/**
 * The Weibo friend needs a bound Sina Weibo account: the Weibo login opens.
 */
class BindWeiboConfirmListener implements DialogInterface.OnClickListener {

	private final MyFriendListActivity activity;

	BindWeiboConfirmListener(MyFriendListActivity activity, ContactEntry contact) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.startActivity(new Intent(activity, LoginWeiboActivity.class));
	}
}
