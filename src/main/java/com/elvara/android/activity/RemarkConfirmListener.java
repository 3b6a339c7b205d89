package com.elvara.android.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import com.elvara.android.model.ContactEntry;

/**
 * Saves the remark typed for the friend; an empty one leaves the remark as it is.
 */
class RemarkConfirmListener implements DialogInterface.OnClickListener {

	private final MyFriendListActivity activity;

	private final EditText remarkEdit;

	private final ContactEntry contact;

	RemarkConfirmListener(MyFriendListActivity activity, EditText remarkEdit, ContactEntry contact) {
		this.activity = activity;
		this.remarkEdit = remarkEdit;
		this.contact = contact;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String remark = remarkEdit.getText().toString().trim();
		if (remark.length() > 0) {
			activity.saveRemark(contact, remark);
		}
		dialog.dismiss();
	}
}
