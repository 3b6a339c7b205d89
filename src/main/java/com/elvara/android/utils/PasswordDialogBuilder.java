package com.elvara.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

/**
 * A dialog that asks for a password: its view is one password field.
 */
public class PasswordDialogBuilder extends AlertDialog.Builder {

    public final EditText passwordEdit;

    public PasswordDialogBuilder(Context context) {
        super(context);
        passwordEdit = new EditText(context);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setView(passwordEdit);
    }
}
