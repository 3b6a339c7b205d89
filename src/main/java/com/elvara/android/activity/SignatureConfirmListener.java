package com.elvara.android.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.elvara.android.data.Profile;
import com.elvara.android.model.ProfileEntity;

/**
 * OK on the signature dialog: the signature is stored in the user's profile (Profile.desc), shown
 * on the settings screen and sent to the server with the profile (REQ_UPDATE_PROFILE).
 */
class SignatureConfirmListener implements DialogInterface.OnClickListener {

    private final NewSettingsActivity activity;

    private final EditText text;

    SignatureConfirmListener(NewSettingsActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String signature = text.getText().toString();
        ContentValues values = new ContentValues();
        values.put(Profile.DESC, signature);
        ProfileEntity.load(activity.getContentResolver()).update(activity.getContentResolver(), values);
        activity.signatureTextView.setText(signature);
        activity.signatureTextView.setVisibility(View.VISIBLE);
        activity.sendMessage2Service(1101, 0, null);
    }
}
