package com.elvara.android.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.elvara.android.R;
import com.elvara.android.data.Profile;
import com.elvara.android.model.ChatMessage2;

/**
 * The friend asked to swap phone numbers: agree sends the user's number (kind 6), reject says no
 * (kind 7); either way the two buttons go.
 */
class ExchangeMobileClickListener implements View.OnClickListener {

    private final NewPairChatActivity activity;

    private final Button agreeButton;

    private final Button rejectButton;

    ExchangeMobileClickListener(NewPairChatActivity activity, Button agreeButton, ChatMessage2 message,
            Button rejectButton) {
        this.activity = activity;
        this.agreeButton = agreeButton;
        this.rejectButton = rejectButton;
    }

    @Override
    public void onClick(View v) {
        Profile me = Profile.getMyProfile(activity.contentResolver);
        String myNumber = me != null && !TextUtils.isEmpty(me.phone) ? me.phone : String.valueOf(me != null ? me.uid : 0);
        if (v.getId() == R.id.button_agree) {
            NewPairChatActivity.sendPacket(activity,
                    ChatMessage2.create(6, myNumber, activity.friend.uid, activity.contentResolver, 0));
        } else {
            NewPairChatActivity.sendPacket(activity,
                    ChatMessage2.create(7, myNumber, activity.friend.uid, activity.contentResolver, 0));
        }
        agreeButton.setVisibility(View.GONE);
        rejectButton.setVisibility(View.GONE);
    }
}
