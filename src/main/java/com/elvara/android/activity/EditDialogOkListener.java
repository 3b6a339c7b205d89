package com.elvara.android.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.data.Profile;
import com.elvara.android.utils.DataUtils;
import com.elvara.android.utils.SU;

/**
 * Saves what was typed into the edit dialog: the name (not empty, and as DataUtils allows a
 * profile name), the age, the job or the Weibo account. The row shows it, the profile keeps it
 * and goes to the server (REQ_UPDATE_PROFILE).
 */
class EditDialogOkListener implements DialogInterface.OnClickListener {

    private final MyProfileSettingActivity activity;

    private final EditText text;

    private final TextView view;

    private final int editType;

    EditDialogOkListener(MyProfileSettingActivity activity, EditText text, TextView view, int editType) {
        this.activity = activity;
        this.text = text;
        this.view = view;
        this.editType = editType;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String value = text.getText().toString().trim();
        ContentValues values = new ContentValues();
        switch (editType) {
        case 0:
            if (TextUtils.isEmpty(value)) {
                SU.showOwnToast(activity, R.string.input_no_allow_null);
                return;
            }
            if (DataUtils.matchesProfile(activity, value) != DataUtils.MATCH_RESULT_OK) {
                SU.showOwnToast(activity, R.string.input_the_right_name);
                return;
            }
            activity.userProfile.name = value;
            values.put(Profile.NICK_NAME, value);
            break;
        case 1:
            activity.userProfile.age = TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
            values.put(Profile.AGE, activity.userProfile.age);
            break;
        case 2:
            activity.userProfile.job = value;
            values.put(Profile.JOB, value);
            break;
        default:
            activity.userProfile.weibo = value;
            values.put(Profile.WEIBO, value);
            break;
        }
        view.setText(value);
        activity.userProfile.update(activity.getContentResolver(), values);
        activity.sendMessage2Service(1101, 0, null);
    }
}
