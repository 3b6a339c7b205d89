package com.elvara.android.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.image.AvatarLoader;
import com.elvara.android.model.AvatarKey;

/**
 * The people the user may know (ChatFriend.getMaybeFriend rows): avatar, name and how many
 * friends they share. A tap opens the person's card (MaybeFriendActivity.showFriendPopup), a long
 * tap offers to remove the person for good.
 */
class MaybeFriendAdapter extends ResourceCursorAdapter {

    private final MaybeFriendActivity activity;

    MaybeFriendAdapter(MaybeFriendActivity activity, Context context, int layout, Cursor cursor,
            boolean autoRequery) {
        super(context, layout, cursor, autoRequery);
        this.activity = activity;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final int friendId = cursor.getInt(cursor.getColumnIndex(ChatFriend.FRIEND_ID));
        final int uid = cursor.getInt(cursor.getColumnIndex(ChatFriend.UID));
        String name = cursor.getString(cursor.getColumnIndex(ChatFriend.DISPLAY_NAME));
        if (TextUtils.isEmpty(name)) {
            name = cursor.getString(cursor.getColumnIndex(ChatFriend.VID));
        }
        final String countMsg = cursor.getInt(cursor.getColumnIndex(ChatFriend.COMMON_FRIEND_NUM))
                + context.getString(R.string.x_common_friend);
        AvatarKey key = new AvatarKey(uid, cursor.getInt(cursor.getColumnIndex(ChatFriend.CONTACT_ID)),
                cursor.getString(cursor.getColumnIndex("photoids")), cursor.getInt(cursor.getColumnIndex("sex")));

        ((ImageView) view.findViewById(R.id.iv_avatar)).setImageBitmap(AvatarLoader.load(context, key));
        ((TextView) view.findViewById(R.id.tv_userName)).setText(name);
        ((TextView) view.findViewById(R.id.friend_list_signature)).setText(countMsg);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, UserProfileActivity.class);
                intent.putExtra("uid", uid);
                MaybeFriendActivity.showFriendPopup(activity, friendId, countMsg, intent);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MaybeFriendActivity.showConfirmDialog(activity, friendId, 3);
                return true;
            }
        });
    }
}
