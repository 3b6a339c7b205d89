package com.elvara.android.activity;

import android.content.DialogInterface;

/**
 * The Weibo account stays unbound.
 */
class BindWeiboCancelListener implements DialogInterface.OnClickListener {

	BindWeiboCancelListener(MyFriendListActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
