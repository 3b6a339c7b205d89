package com.elvara.android.activity;

import android.view.View;

import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Relation;
import com.elvara.android.utils.SU;

/**
 * Search starts a lookup of the typed VID or phone number, one at a time; add asks the person
 * found to become a friend.
 */
class FindClickListener implements View.OnClickListener {

    private final FindFriendActivity activity;

    FindClickListener(FindFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_findFriend:
            String input = FindFriendActivity.findInput.getText().toString().trim();
            if (input.length() == 0) {
                return;
            }
            if (activity.searching) {
                SU.showOwnToast(activity, R.string.findingFriend);
                return;
            }
            activity.searching = true;
            activity.searchVid = input;
            activity.adapter = null;
            activity.displayLayout.setVisibility(View.GONE);
            activity.progressBar.setVisibility(View.VISIBLE);
            FindFriendActivity.findFriend(activity, input);
            break;
        case R.id.btn_sendAskFriend:
            FindFriendHandler handler = (FindFriendHandler) activity.handler;
            if (handler.found == null) {
                SU.showOwnToast(activity, R.string.unavailable_profile);
            } else {
                ChatFriend.inviteAndAddFriend(activity, handler.found, Relation.FriendShipType.FindFriend, null);
                FindFriendActivity.sendAskButton.setVisibility(View.GONE);
            }
            break;
        default:
            break;
        }
    }
}
