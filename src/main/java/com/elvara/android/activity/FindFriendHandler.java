package com.elvara.android.activity;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.model.ProfileEntity;
import com.elvara.android.utils.SU;

/**
 * The lookup's outcome: 1 nobody was found; 3 the profile in the message was found and is shown,
 * with the add button unless the person is already a friend or the user; 5 the friend list
 * changed, so the add button is shown again as fits.
 */
class FindFriendHandler extends Handler {

    private final FindFriendActivity activity;

    /** The person found last. */
    Profile found;

    FindFriendHandler(FindFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // A lookup that ends after the screen was closed finds the add button released.
        if (activity.isFinishing()) {
            return;
        }
        switch (msg.what) {
        case 1:
            activity.progressBar.setVisibility(View.GONE);
            activity.displayLayout.setVisibility(View.VISIBLE);
            activity.resultLayout.setVisibility(View.GONE);
            activity.resultMsg.setText(R.string.not_find_friend);
            break;
        case 3:
            found = (Profile) msg.obj;
            activity.adapter = ProfileEntity.from(found);
            activity.progressBar.setVisibility(View.GONE);
            activity.displayLayout.setVisibility(View.VISIBLE);
            activity.resultLayout.setVisibility(View.VISIBLE);
            activity.resultMsg.setText(R.string.find_OK);
            activity.resultName.setText(TextUtils.isEmpty(found.nickName) ? activity.searchVid : found.nickName);
            activity.resultVid.setText(found.vid);
            activity.resultAvatar.setImageBitmap(AvatarCache.getMayDownload(found.uid,
                    SU.getFirstAvatarFileId(found.avatarFileId), found.sex, null));
            showAddButton();
            break;
        case 5:
            if (found != null) {
                showAddButton();
            }
            break;
        default:
            break;
        }
    }

    private void showAddButton() {
        ChatFriend friend = ChatFriend.getChatFriendByUid(activity.resolver, found.uid);
        boolean canAsk = found.uid != Global.getCommonUid()
                && (friend == null || friend.friendType != ChatFriend.TYPE_FRIEND);
        FindFriendActivity.sendAskButton.setVisibility(canAsk ? View.VISIBLE : View.GONE);
    }
}
