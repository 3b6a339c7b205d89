package com.elvara.android.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.FaceManager;
import com.elvara.android.image.AvatarLoader;
import com.elvara.android.model.AvatarKey;
import com.elvara.android.model.ChatMessage2;
import com.elvara.android.utils.SU;

import java.text.ParseException;

/**
 * The chat's messages, oldest first: the friend's on the left under their avatar, the user's on
 * the right with how far they got (sending, at the server, at the friend; a message whose media
 * did not go out can be sent again). The time shows over the first message and over one that
 * follows ten minutes or more after the one before. The parts of each message are drawn by
 * NewPairChatActivity.bindMessageRow.
 */
class ChatAdapter extends ResourceCursorAdapter {

    private final NewPairChatActivity activity;

    ChatAdapter(NewPairChatActivity activity, Context context, int layout, Cursor cursor, boolean autoRequery) {
        super(context, layout, cursor, autoRequery);
        this.activity = activity;
        FaceManager.init(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ChatMessage2 message = ChatMessage2.fromCursor(cursor);
        ChatRowHolder row = new ChatRowHolder();
        row.code = message.code;
        row.textView = (TextView) view.findViewById(R.id.msg_content);
        row.bubbleView = view.findViewById(R.id.msg_direction);
        row.contentLayout = (LinearLayout) view.findViewById(R.id.msg_addition_view);
        view.setTag(row);
        row.contentLayout.removeAllViews();
        row.textView.setMaxWidth(activity.mScreenWidth * 4 / 7);
        row.bubbleView.setOnCreateContextMenuListener(activity.contextMenuListener);

        TextView state = (TextView) view.findViewById(R.id.chat_send_tag_tx);
        LinearLayout container = (LinearLayout) view.findViewById(R.id.msg_container);
        View sendFrame = view.findViewById(R.id.friend_frame_chat);
        View receiveFrame = view.findViewById(R.id.friend_frame_chat2);

        boolean show = NewPairChatActivity.bindMessageRow(activity, message, row, LayoutInflater.from(context));
        if (!show) {
            row.bubbleView.setVisibility(View.GONE);
            view.findViewById(R.id.time_container).setVisibility(View.GONE);
            state.setVisibility(View.GONE);
            sendFrame.setVisibility(View.GONE);
            receiveFrame.setVisibility(View.GONE);
            return;
        }
        row.bubbleView.setVisibility(View.VISIBLE);
        ImageView avatar;
        if (message.direction == 1) {
            container.setGravity(Gravity.LEFT);
            row.bubbleView.setBackgroundResource(R.drawable.receive_msg_bk_selector);
            state.setVisibility(View.GONE);
            sendFrame.setVisibility(View.GONE);
            receiveFrame.setVisibility(View.VISIBLE);
            avatar = (ImageView) view.findViewById(R.id.person_icon2);
            showFriendAvatar(avatar);
        } else {
            container.setGravity(Gravity.RIGHT);
            row.bubbleView.setBackgroundResource(R.drawable.send_msg_bk_selector);
            state.setVisibility(View.VISIBLE);
            sendFrame.setVisibility(View.VISIBLE);
            receiveFrame.setVisibility(View.GONE);
            avatar = (ImageView) view.findViewById(R.id.person_icon);
            avatar.setImageBitmap(AvatarCache.getMyAvatar());
            showSendState(state, message);
        }
        if (NewPairChatActivity.isPlayingVoice(activity, message.code)) {
            avatar.setImageResource(R.drawable.voice_stop);
        }

        View timeContainer = view.findViewById(R.id.time_container);
        long previous = 0;
        if (cursor.moveToPrevious()) {
            previous = cursor.getLong(cursor.getColumnIndex(ChatMessage2.COLUMN_TIME));
            cursor.moveToNext();
        }
        boolean showTime;
        try {
            showTime = previous == 0 || SU.hasTenMinuteElapsed(previous, message.time);
        } catch (ParseException e) {
            showTime = true;
        }
        if (showTime) {
            timeContainer.setVisibility(View.VISIBLE);
            timeContainer.setBackgroundDrawable(activity.timeDivisionDrawable);
            ((TextView) view.findViewById(R.id.time_stamp)).setText(SU.calcMsgTime(activity, message.time));
        } else {
            timeContainer.setVisibility(View.GONE);
        }
    }

    private void showSendState(TextView state, final ChatMessage2 message) {
        state.setOnClickListener(null);
        switch (message.sendState) {
        case 0:
            state.setBackgroundDrawable(NewPairChatActivity.unsendTagDrawable);
            state.setText(R.string.chat_content_sending_tag);
            if (message.status == 1) {
                state.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NewPairChatActivity.resendMessage(activity, message);
                    }
                });
            }
            break;
        case 1:
        case 2:
            state.setBackgroundDrawable(NewPairChatActivity.serverTagDrawable);
            state.setText(R.string.chat_content_sended_tag);
            break;
        case 3:
            state.setBackgroundResource(R.drawable.tag_send_friend);
            state.setText(R.string.chat_content_recieved_tag);
            break;
        default:
            state.setBackgroundDrawable(NewPairChatActivity.unsendTagDrawable);
            state.setText(R.string.chat_content_sending_tag);
            break;
        }
    }

    /** The friend's avatar, from the friend's photo ids and sex. */
    private void showFriendAvatar(ImageView avatar) {
        AvatarKey key = new AvatarKey(activity.friend.uid, activity.friend.contactId,
                activity.friend.profile != null ? activity.friend.profile.avatarId : null,
                activity.friend.profile != null ? activity.friend.profile.sex : 0);
        avatar.setImageBitmap(AvatarLoader.load(activity, key));
    }
}
