/*
 * Help settings screen that connects the feedback, about, check-update and FAQ rows to their click
 * listeners.
 */
package com.elvara.android.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.elvara.android.R;

public class HelpInfoActivity extends BaseActivity {

	@Override
	protected final void showAndManageDialog(Dialog dialog) {
		// The dialog is added to mManagedDialogs while holding that list's lock, and it is shown
		// only after the lock is released.
		synchronized (mManagedDialogs) {
			mManagedDialogs.add(dialog);
		}
		dialog.show();
	}

	final Handler handler = new HelpHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_help_info_layout);
		TextView title = (TextView) findViewById(R.id.view_title);
		title.setText(R.string.setting_help);

		findViewById(R.id.setting_help_feedback).setOnClickListener(new FeedbackClickListener(this));
		findViewById(R.id.setting_about).setOnClickListener(new AboutClickListener(this));
		findViewById(R.id.layout_setting_check_update).setOnClickListener(new CheckUpdateClickListener(this));
		findViewById(R.id.setting_FAQ).setOnClickListener(new FaqClickListener(this));
	}
}
