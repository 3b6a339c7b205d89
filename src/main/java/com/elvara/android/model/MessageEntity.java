package com.elvara.android.model;

import android.net.Uri;

import com.elvara.android.data.ChatMsg;

/**
 * A chat message as the other version's screens see it; the main version's chat_msg rows
 * (data.ChatMsg).
 */
public class MessageEntity {

    public static final Uri CONTENT_URI = ChatMsg.URI_CHAT_MSG;
}
