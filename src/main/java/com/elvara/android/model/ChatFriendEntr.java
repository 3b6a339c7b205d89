package com.elvara.android.model;

import android.content.ContentResolver;
import android.database.Cursor;

import com.elvara.android.data.ChatFriend;

import java.util.ArrayList;
import java.util.List;

/**
 * A person the user can chat with, as the other version's registration screen lists them; read
 * from the main version's chat_friend rows (data.ChatFriend).
 */
public class ChatFriendEntr {

    /** How many people the registration screen shows. */
    private static final int REGISTER_FRIEND_COUNT = 8;

    public int uid;

    public int gender;

    /** How the person is known: 0 a friend, 1 someone nearby, 3 a friend of friends
     * (ChatFriend.friendType). */
    public int chatType;

    /** Metres away. */
    public int distance;

    public int commonFriendCount;

    public ProfileEntity profile;

    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The people with a known distance, at most eight: friends first, then recommended people,
     * then people nearby, each group nearest first (the order of ChatFriend.get12MainFriend).
     */
    public static List<ChatFriendEntr> queryList(ContentResolver resolver) {
        List<ChatFriendEntr> list = new ArrayList<ChatFriendEntr>();
        int[] types = { ChatFriend.TYPE_FRIEND, ChatFriend.TYPE_RECOMMEND, ChatFriend.TYPE_LOCATION_FRIEND };
        for (int type : types) {
            if (list.size() >= REGISTER_FRIEND_COUNT) {
                break;
            }
            Cursor cursor = resolver.query(ChatFriend.URI_CHATFRIEND, null, ChatFriend.FRIEND_TYPE + "=? AND "
                    + ChatFriend.LOCATION_FRIEND_DISTANCE + ">0", new String[] { String.valueOf(type) },
                    ChatFriend.LOCATION_FRIEND_DISTANCE + " ASC LIMIT " + (REGISTER_FRIEND_COUNT - list.size()));
            if (cursor == null) {
                continue;
            }
            while (cursor.moveToNext()) {
                ChatFriend friend = ChatFriend.parseChatFriend(cursor);
                ChatFriendEntr entry = new ChatFriendEntr();
                entry.uid = friend.uid;
                entry.profile = ProfileEntity.from(friend.profile);
                entry.gender = entry.profile.sex;
                entry.chatType = friend.friendType;
                entry.distance = friend.location_friend_distance;
                entry.commonFriendCount = friend.common_friend_num;
                entry.displayName = friend.getPossibleName();
                list.add(entry);
            }
            cursor.close();
        }
        return list;
    }
}
