package com.elvara.android.activity;

import android.content.ContentValues;
import android.view.View;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.Profile;
import com.elvara.android.utils.DataUtils;

/**
 * Next: an empty name is refused with a hint; a name that DataUtils.matchesProfile accepts is
 * stored as the user's nickname, sent to the server (REQ_UPDATE_PROFILE), and the avatar step
 * follows.
 */
class UserNameNextClickListener implements View.OnClickListener {

    private final CreateUserNameActivity activity;

    UserNameNextClickListener(CreateUserNameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.userName.length() == 0) {
            activity.toast.setText(R.string.please_input_your_name);
            activity.toast.show();
            return;
        }
        if (DataUtils.matchesProfile(activity, activity.userName) != DataUtils.MATCH_RESULT_OK) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Profile.NICK_NAME, activity.userName);
        Profile.updateProfile(activity.getContentResolver(), values, Global.getCommonUid());
        activity.sendMessage2Service(1101, 0, null);
        CreateUserNameActivity.openAvatarSetting(activity);
        activity.finish();
    }
}
