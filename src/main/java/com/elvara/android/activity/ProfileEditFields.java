package com.elvara.android.activity;

import android.widget.TextView;

import com.elvara.android.R;

/**
 * The profile rows that are edited as text, with the title and kind of their edit dialog (the
 * kinds showEditDialog knows: 0 name, 1 age, 2 job, 3 Weibo).
 */
class ProfileEditFields {

    static void edit(MyProfileSettingActivity activity, TextView view, int kind) {
        int title;
        switch (kind) {
        case 0:
            title = R.string.edit_my_name;
            break;
        case 1:
            title = R.string.please_set_your_age;
            break;
        case 2:
            title = R.string.edit_my_job;
            break;
        default:
            title = R.string.edit_my_weibo;
            break;
        }
        activity.showEditDialog(view, title, kind);
    }
}
