/*
 * Builds an alert dialog whose content is a padded single-line text field; callers read what was
 * typed through the public editText field.
 */
package com.elvara.android.components;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.elvara.android.R;
import com.elvara.android.utils.Common;

public class EditTextDialogBuilder extends AlertDialog.Builder
{
	public EditText	editText;

	public EditTextDialogBuilder(Context context)
	{
		super(context);
		editText = new EditText(context);
		editText.setBackgroundResource(R.drawable.input_edit_bk);
		editText.setSingleLine(true);
		// Converts ten dp to pixels for this screen's density.
		int padding = Common.dip2px(context, 10f);
		editText.setPadding(padding, padding, padding, padding);
		setView(editText);
	}
}
