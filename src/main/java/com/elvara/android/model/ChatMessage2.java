package com.elvara.android.model;

import android.content.ContentResolver;
import android.database.Cursor;

import com.elvara.android.data.ChatMsg;
import com.elvara.im.protocol.req.MessageRequestCommand;

/**
 * A chat message as the other version's chat screen sees it; read from the main version's
 * chat_msg rows (data.ChatMsg), which storage.ChatStorage writes back.
 */
public class ChatMessage2 {

    /** Rows that are not plain chat messages (ChatMsg.chatMsgType other than 0) are not shown. */
    public static final String COLUMN_DELETED = ChatMsg.CHAT_MSG_TYPE;

    public static final String COLUMN_TIME = ChatMsg.TIME;

    /** The chat_msg row this message was read from. */
    public final ChatMsg row;

    public String code;

    public String content;

    public long time;

    /** The media state (ChatMsg.mediaStatus): 1 not loaded, 2 loaded, 3 played or read. */
    public int status;

    /** 0 sent by the user, 1 received (ChatMsg.type). */
    public int direction;

    /** How far finding the place of a location message got (ChatMsg.getMapState). */
    public int locationState;

    /** The send state (ChatMsg.sendStatus). */
    public int sendState;

    private ChatMessage2(ChatMsg row) {
        this.row = row;
        code = row.code;
        content = row.content;
        time = row.time;
        status = row.mediaStatus;
        direction = row.type;
        locationState = row.getMapState;
        sendState = row.sendStatus;
    }

    public static ChatMessage2 of(ChatMsg row) {
        return row == null ? null : new ChatMessage2(row);
    }

    public static ChatMessage2 fromCursor(Cursor cursor) {
        return new ChatMessage2(ChatMsg.parserCursor(cursor));
    }

    /**
     * Stores a new outgoing message of the kind type for the friend and returns the packet that
     * sends it, under the same code (ChatMsg.prepareSendMessage).
     */
    public static MessageRequestCommand create(int type, String content, int friendUid,
            ContentResolver resolver, int sendType) {
        return ChatMsg.prepareSendMessage(type, content, friendUid, resolver, sendType);
    }

    /** Copies the fields back into the row. */
    public ChatMsg toRow() {
        row.code = code;
        row.content = content;
        row.time = time;
        row.mediaStatus = status;
        row.type = direction;
        row.getMapState = locationState;
        row.sendStatus = sendState;
        return row;
    }

    /** The packet that sends this message again, under its own code. */
    public MessageRequestCommand toPacket() {
        return toRow().toMessageRequest();
    }
}
