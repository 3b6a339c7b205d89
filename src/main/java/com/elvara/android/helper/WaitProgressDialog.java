package com.elvara.android.helper;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.elvara.android.R;

/**
 * The app's "please wait" dialog: the wait_progress_dialog layout in the CustomProgressStyle
 * theme, with a message that setContent can change while it shows.
 */
public class WaitProgressDialog extends Dialog {

	private TextView mContent;

	public WaitProgressDialog(Context context) {
		super(context, R.style.CustomProgressStyle);
		setContentView(R.layout.wait_progress_dialog);
		mContent = (TextView) findViewById(R.id.progress_content);
	}

	public void setContent(int stringRes) {
		mContent.setText(stringRes);
	}
}
