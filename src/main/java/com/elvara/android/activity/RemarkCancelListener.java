package com.elvara.android.activity;

import android.content.DialogInterface;

/**
 * Leaves the remark as it is.
 */
class RemarkCancelListener implements DialogInterface.OnClickListener {

	RemarkCancelListener(MyFriendListActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
