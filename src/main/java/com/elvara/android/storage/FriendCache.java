package com.elvara.android.storage;

import android.content.Context;

import com.elvara.android.data.ChatFriend;
import com.elvara.android.helper.FriendDiscovery;

import java.util.ArrayList;

/**
 * The user's friends as the phone's contacts know them; hands on to FriendDiscovery.
 */
public class FriendCache {

    /** The phone's contacts are read anew on the next load. */
    public static void init() {
        FriendDiscovery.clearLoadedData();
    }

    /**
     * The friends (chat_friend rows of friend type) whose mobile is among the phone's contacts;
     * null when the contacts cannot be read.
     */
    public static ArrayList<ChatFriend> loadFriendUpdates(Context context) {
        try {
            FriendDiscovery.fetchContacts(context);
        } catch (RuntimeException e) {
            return null;
        }
        ArrayList<ChatFriend> found = new ArrayList<ChatFriend>();
        for (ChatFriend friend : DBHelper.getChatFriendList(context.getContentResolver())) {
            if (friend.friendType == ChatFriend.TYPE_FRIEND && friend.mobile != null
                    && FriendDiscovery.getContactFriend(context, friend.mobile) != null) {
                found.add(friend);
            }
        }
        return found;
    }
}
