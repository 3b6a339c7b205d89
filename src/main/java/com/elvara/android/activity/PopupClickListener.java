package com.elvara.android.activity;

import android.content.Intent;
import android.view.View;

import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.android.data.Relation;
import com.elvara.android.model.ContactEntry;
import com.elvara.android.utils.SU;

/**
 * The card of a person the user may know: add sends them a friend request, ignore asks first,
 * and the avatar, name, signature or profile arrow open their profile.
 */
class PopupClickListener implements View.OnClickListener {

    private final MaybeFriendActivity activity;

    private final int friendId;

    private final Intent intent;

    PopupClickListener(MaybeFriendActivity activity, int friendId, Intent intent) {
        this.activity = activity;
        this.friendId = friendId;
        this.intent = intent;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_maybe_add:
            activity.popup.dismiss();
            ContactEntry entry = ContactEntry.load(activity.resolver, friendId);
            Profile profile = entry == null ? null : Profile.getProfileByUid(activity.resolver, entry.uid);
            if (profile == null) {
                SU.showOwnToast(activity, R.string.unavailable_profile);
            } else if (ChatFriend.sendAskMsgToFriend(activity, profile, Relation.FriendShipType.CommonFriend,
                    null)) {
                SU.showOwnToast(activity, R.string.have_send_Ask);
            }
            break;
        case R.id.btn_maybe_ignore:
            activity.popup.dismiss();
            MaybeFriendActivity.showConfirmDialog(activity, friendId, 2);
            break;
        default:
            activity.popup.dismiss();
            activity.startActivity(intent);
            break;
        }
    }
}
