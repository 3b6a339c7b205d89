package com.elvara.android.activity;

import android.content.DialogInterface;

/**
 * Leaves the remark as it is.
 */
class RemarkCancelListener implements DialogInterface.OnClickListener {

	private final MyFriendListActivity activity;

	RemarkCancelListener(MyFriendListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
