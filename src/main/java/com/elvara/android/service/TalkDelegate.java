package com.elvara.android.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.Profile;
import com.elvara.android.data.SimpleChatMsg;
import com.elvara.android.data.SimpleChatting;
import com.elvara.android.helper.MediaFileManager;
import com.elvara.android.helper.NotificationHelper;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.conn.BaseConnection;
import com.elvara.im.protocol.req.MessageRequestCommand;
import com.elvara.im.protocol.resp.ChatStateResponseCommand;
import com.elvara.im.protocol.resp.MessageResponseCommand;
import com.elvara.im.protocol.resp.MessageServerReceivedCommand;
import com.elvara.im.protocol.resp.ResponseCommand;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles chat traffic for TalkService: confirms delivery of sent messages, stores incoming ones,
 * resends unsent ones and tracks which friend's chat is open.
 */
public class TalkDelegate {

    private static final String TAG = "TalkDelegate";

    private final ContentResolver mResolver;

    private final TalkService mTalkService;

    private final BaseConnection mConnection;

    private final Context mContext;

    private final Handler mHandler;

    /**
     * Uid of the friend whose chat is open, or 0 when none is open. Both startChat and closeChat
     * write it.
     */
    public int mCurrentChattingFriendUid = 0;

    TalkDelegate(TalkService talkService, Handler handler, BaseConnection connection) {
        mTalkService = talkService;
        mContext = talkService.getApplicationContext();
        mHandler = handler;
        mConnection = connection;
        mResolver = talkService.getContentResolver();
    }

    /**
     * Only error results with code 404 are acted on. The original message is looked up under the
     * "0_" code prefix and then the "1_" prefix. Once found, the friend's recent messages up to
     * now are sent again.
     */
    public void processErrorMessage(MessageResponseCommand message) {
        if (!message.isErrorResult()) {
            return;
        }
        if (404 == message.mErrorCode) {
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "=============================");
                Log.v(TAG, "=============================");
                Log.v(TAG, "404 friend offline happened");
                Log.v(TAG, "=============================");
                Log.v(TAG, "=============================");
            }
            // Example: msgId 57 is tried as "0_57" and then as "1_57".
            String countCode = "0_" + message.msgId;
            ChatMsg originChatMsg = DBHelper.getChatMsg(mResolver, countCode);
            if (null == originChatMsg) {
                countCode = "1_" + message.msgId;
                originChatMsg = DBHelper.getChatMsg(mResolver, countCode);
            }
            if (null == originChatMsg) {
                if (Log.isVerboseEnabled()) {
                    Log.v(TAG, "Not found the friend for sending the error response message - "
                            + countCode);
                }
            } else {
                if (Log.isVerboseEnabled()) {
                    Log.v(TAG, "Found the friend - " + originChatMsg.friendUid);
                }
                ArrayList<ChatMsg> chatList = ChatMsg.getRecentChatMsgList(mResolver,
                        originChatMsg.friendUid, System.currentTimeMillis());
                for (ChatMsg chatMsg : chatList) {
                    mConnection.sendCommand(chatMsg.toMessageRequest());
                }
            }
        }
    }

    /**
     * Command 5 is a plain server acknowledgement with a numeric id. Command 7 carries a full
     * message or a status update. Anything else is only logged.
     */
    public void processMessage(ResponseCommand message) {
        if (message.mCommand == 5) {
            int msgId = ((MessageServerReceivedCommand) message).msgId;
            serverReceivedMessage(msgId);
            int errorCode = message.mErrorCode;
            // Friend-limit error codes are only read from protocol version 3 and up.
            if (message.mVersion >= 3 && errorCode > 0) {
                switch (errorCode) {
                    case 132:
                        SU.showOwnToast(mContext, R.string.friend_add_num_limited);
                        break;
                    case 133:
                        SU.showOwnToast(mContext, R.string.friend_add_num_limited_versa);
                        break;
                    default:
                        Log.w(TAG, "Uncaught error: message server received - " + errorCode);
                        break;
                }
            }
        } else if (message.mCommand != 7) {
            Log.w(TAG, "Unknown message command - " + message);
        } else {
            MessageResponseCommand messageMessage = (MessageResponseCommand) message;

            // --------------------------------------------------------------------
            // Doing here:
            // 1. confirm receiving the sent message
            // 2. save the received message
            // --------------------------------------------------------------------

            int friendUid = messageMessage.mFromUid;

            // A message with no sender uid is dropped without any reply.
            if (friendUid == 0) {
                Log.d(TAG, "Received a no from message. Ignore it - ");
                // End of no mFromUid handling
            } else {
                String msgId = messageMessage.msgFinalId;
                String countCode = messageMessage.msgFinalId;
                friendUid = messageMessage.mFromUid;
                // Uid 2 is checked before the id check, so its messages are never stored or
                // confirmed.
                if (2 == friendUid) {
                    Log.v(TAG, "It is a message from admin, do not show to user - "
                            + messageMessage.msgContent);
                    // --------------------------------------------------------------------
                    // It is admin message, we do not show to user
                    // --------------------------------------------------------------------
                } else if (TextUtils.isEmpty(countCode)) {
                    // --------------------------------------------------------------------
                    // Without a message id no confirm message is sent back to server.
                    // --------------------------------------------------------------------
                    Log.d(TAG, "Unexpected: there is no message id, ignore it");
                } else if (messageMessage.isServerReceived) {
                    // --------------------------------------------------------------------
                    // Note: the server received the message sent by me
                    // --------------------------------------------------------------------
                    serverReceivedMessage(countCode);
                } else if (messageMessage.isResponseReceived) {
                    // --------------------------------------------------------------------
                    // Note: the friend received the message sent by me
                    // --------------------------------------------------------------------
                    friendReceivedMyMessage(countCode, friendUid, messageMessage);
                } else {
                    // Regard as a new message from friend
                    if (SU.isEmpty(messageMessage.msgContent)) {
                        // Negative warning: receive a content empty message.
                        Log.v(TAG, "Careful: received empty content msg.");
                    }
                    // A duplicate is still acknowledged, so the server stops redelivering it, but
                    // it is not stored a second time.
                    if (DBHelper.isMessageReceived(mResolver, msgId)) {
                        Log.v(TAG, "Received a duplicated msg");
                        sendBackReceivedIfNeeded(messageMessage, false);
                    } else {
                        boolean needNotifyListener = receivedMessage(messageMessage);
                        if (needNotifyListener) {
                            mTalkService.sendMessage2Client(124, 0, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Both "gone" and "active" refresh the last-online time. The state is forwarded to the client
     * only when that friend's chat is open.
     */
    public void processChatState(ChatStateResponseCommand chatStatus) {
        int friendUid = chatStatus.mFromUid;
        String state = chatStatus.state;
        if ("gone".equals(state) || "active".equals(state)) {
            updateLastOnline(friendUid);
        }
        if (isChatingWithTheFriend(friendUid)) {
            SimpleChatting simpleChatting = new SimpleChatting(friendUid, chatStatus.mFromResource,
                    state, null);
            mTalkService.sendMessage2Client(141, 3, simpleChatting);
        }
    }

    private void updateLastOnline(int friendUid) {
        ChatFriend cf = ChatFriend.getChatFriendByUid(mResolver, friendUid);
        if (cf != null) {
            cf.lastOnlineTime = SU.getLocalTimeLong();
            DBHelper.updateChatFriendWithLastOnline(mResolver, cf);
        }
    }

    /**
     * The numeric id becomes a suffix pattern. Example: 42 becomes "_42", which matches both
     * "0_42" and "1_42" through the LIKE lookup.
     */
    private void serverReceivedMessage(int msgId) {
        serverReceivedMessage("_" + msgId);
    }

    /**
     * 
     * @param msgId
     *            message final id
     */
    private void serverReceivedMessage(String msgId) {
        // Received messages (type 1) and messages already marked friend-received (sendStatus 3)
        // are left alone. This keeps a late server acknowledgement from lowering status 3 back to
        // 1.
        final ChatMsg theMsg = DBHelper.getChatMsgLike(mResolver, msgId);
        if (null == theMsg || theMsg.type == 1) {
            Log.d(TAG, "Unexpected: the msg for server received does not exist or msg type is receive- "
                    + msgId);
        } else if (3 == theMsg.sendStatus) {
            Log.v(TAG, "The msg is already friend received.");
        } else {
            final String countCode = theMsg.code;
            // The client is told first. The stored status moves to 1 only after 800 ms, on a Timer
            // thread, so the DB writes and client messages run off the caller's thread.
            mTalkService.sendMessage2Client(168, 2, countCode);
            // Note: Add artificial delay
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    DBHelper.updateSendState(mResolver, countCode,
                            String.valueOf(1));
                    DBHelper.updateLastMsgSendState(mResolver, countCode,
                            String.valueOf(1));
                    mTalkService.sendMessage2Client(162, 3,
                            new SimpleChatMsg(countCode, theMsg.msgType));
                    mTalkService.sendMessage2Client(124, 0,
                            null);
                }
            }, 800L);
        }
    }

    /**
     * Friend received the message by me.
     * 
     * @param countCode
     *            count code
     * @param fromUid
     *            from uid
     * @param message
     *            the message from server
     */
    private void friendReceivedMyMessage(String countCode, int fromUid,
            final MessageResponseCommand message) {
        // ------------------------------------------------------
        // It is a status update message from server for message I sent
        // ------------------------------------------------------
        final String msgId = countCode;
        // Same delayed pattern as the server acknowledgement, but the status becomes 3. The final
        // "F" receipt is sent back from inside the timer task.
        mTalkService.sendMessage2Client(168, 2, msgId);
        // Note: Add artificial delay
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                DBHelper.updateSendState(mResolver, msgId,
                        String.valueOf(3));
                DBHelper.updateLastMsgSendState(mResolver, msgId,
                        String.valueOf(3));
                sendBackReceivedIfNeeded(message, true);
                mTalkService.sendMessage2Client(164, 2,
                        msgId);
                mTalkService.sendMessage2Client(124, 0,
                        null);
            }
        }, 800L);
    }

    /**
     * A receipt is sent only when the sender asked for one or the message is itself a receipt. "F"
     * marks a final receipt and "R" a server-level one. The original final id is echoed back.
     */
    private void sendBackReceivedIfNeeded(MessageResponseCommand message, boolean isFinal) {
        if (message.needResponseReceived || message.isResponseReceived) {
            MessageRequestCommand messageRequestCommand = new MessageRequestCommand(message.mFromUid,
                    true, isFinal);
            messageRequestCommand.mToResource = message.mFromResource;
            messageRequestCommand.id = message.msgFinalId;
            String backContent;
            if (isFinal) {
                backContent = "F";
            } else {
                backContent = "R";
            }
            messageRequestCommand.msgContent = backContent;
            Log.v(TAG, "Send back " + (isFinal ? "final received" : "server received") + " - "
                    + messageRequestCommand.toString());
            mConnection.sendCommand(messageRequestCommand);
        }
    }

    /**
     * Resends all unsent messages for one friend, with no pacing. An empty list returns early.
     */
    void sendOutUnsentFriendMessages(Integer friendUid) {
        ArrayList<ChatMsg> chatList = DBHelper.getUnSentMessageList(mResolver, friendUid);
        int size = chatList.size();
        if (size == 0) {
            return;
        }
        Log.v(TAG, "action:sendOutUnsentFriendMessages, friendUid:" + friendUid + ", size:" + size);
        for (ChatMsg chatMsg : chatList) {
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, chatMsg.toString());
            }
            mConnection.sendCommand(chatMsg.toMessageRequest());
        }
    }

    void sendOutUnsentAllMessages() {
        // Passing friendUid 0 asks for unsent messages across all friends.
        ArrayList<ChatMsg> chatList = DBHelper.getUnSentMessageList(mResolver, 0);
        final int count = 5;
        int size = chatList.size();
        Log.v(TAG, "action:sendOutUnsentAllMessages, size:" + size);
        if (size == 0) {
            return;
        }
        int c = 0;
        for (ChatMsg chatMsg : chatList) {
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "To send unsent chatMag - " + chatMsg);
            }
            MessageRequestCommand message = chatMsg.toMessageRequest();
            // Messages with no valid recipient are skipped and left unsent.
            if (message.mToUid <= 0) {
                Log.w(TAG, "message mToUid should not be 0");
                continue;
            }

            int msgKind = Global.getMessageKindFromId(chatMsg.code);
            if (ChatMsg.isMediaKind(msgKind)) {
                // Media is sent only once its status is 2 or higher. Status 0 is moved to 1, which
                // queues it for fetchUnDownloadedMedia.
                if (chatMsg.mediaStatus >= 2) {

                    // For this uid with kinds 21 or 31, the thumbnail is removed before sending.
                    // The request is rebuilt from the new content.
                    if (1000000002 == chatMsg.friendUid
                            && (msgKind == 21 || msgKind == 31)) {
                        // Do not send thumb
                        MediaMessage mediaMsg = new MediaMessage(chatMsg.content);
                        MediaMessage.MediaObject fileObject = mediaMsg.getFileMediaObject();
                        if (fileObject != null) {
                            fileObject.thumb = null;
                            chatMsg.content = mediaMsg.toJSON().toString();
                            message = chatMsg.toMessageRequest();
                        }
                    }

                    mConnection.sendCommand(message);
                } else if (chatMsg.mediaStatus == 0) {
                    // Use this code as a flag
                    DBHelper.updateMediaStatus(mResolver, chatMsg.code, 1);
                }
            } else {
                mConnection.sendCommand(message);
            }
            // Pause after every few messages
            c++;
            // After every 5 processed messages the loop sleeps 5 s. Example: 12 messages cause two
            // pauses. An interrupt only cuts a pause short.
            if (c % count == 0) {
                try {
                    Thread.sleep(count * 1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    void fetchUnDownloadedMedia() {

        // A download is tried at most 4 times: retries 0 to 3. Once the retry count is above 3,
        // the status becomes -1 and the message is never tried again.
        final int FETCH_UNREADY_LIMMIT_TIMES = 3;

        ArrayList<ChatMsg> chatList = DBHelper.getMediaStatusList(mResolver, null,
                1);

        int size = chatList.size();
        Log.v(TAG, "action:fetchUnDownloadedMedia, size:" + size);
        if (size == 0) {
            return;
        }
        for (ChatMsg chatMsg : chatList) {

            MediaMessage mediaMsg = new MediaMessage(chatMsg.content);
            MediaMessage.MediaObject fileObject = mediaMsg.getFileMediaObject();

            if (fileObject != null) {
                if (fileObject.downloadRetryTimes > FETCH_UNREADY_LIMMIT_TIMES) {
                    Log.d(TAG, "The media file may be not exsit on server, we have done many retries - "
                            + FETCH_UNREADY_LIMMIT_TIMES);
                    Log.d(TAG, "The media fileId - " + fileObject.fileId);
                    DBHelper.updateMediaStatus(mResolver, chatMsg.code,
                            -1);
                    continue;
                }

                if (MediaFileManager.downloadMedia(fileObject)) {
                    DBHelper.updateMediaStatus(mResolver, chatMsg.code,
                            2);
                } else {
                    // The retry count lives inside the message's JSON content, so the content is
                    // written back to keep it across runs.
                    fileObject.downloadRetryTimes++;
                    chatMsg.content = mediaMsg.toJSON().toString();
                    DBHelper.updateChatMsg(mResolver, chatMsg);
                }

            }

        }

    }

    /**
     * Save the received message to DB.
     * 
     * @param message
     *            message
     * @return true if the listeners should be notified
     */
    private boolean receivedMessage(MessageResponseCommand message) {
		
		// Returns true only when preProcessChatContent marks the content as a real message
		// (result[1]).
		boolean needNotifyListener = false;
		
		int friendUid = message.mFromUid;
		
        ChatFriend cf = ChatFriend.getChatFriendByUid(mResolver, friendUid);

		if (cf != null) {
			// Blacklisted friends can still send type 3 messages. Every other type is acknowledged
			// and then dropped without being stored.
			if (cf.isBlack == 1) {
				// 黑名单
				if (message.msgType != 3) {
					if (Log.isDebugEnabled()) {
						Log.d(TAG, "receivedXmppMessage, block black friend message!");
					}
					sendBackReceivedIfNeeded(message, false);
					return needNotifyListener;
				}
			}
			if (cf.friendType != 0) {
				// 其他人(stranger)
				Profile myProfile = Profile.getMyProfile(mResolver);
				// Bit 0x4 of byte 3 in showflag turns on stranger blocking. Only type 2 messages
				// from non-zero friendType get through.
				if ((Common.intToByteArray(myProfile.showflag)[3] & 0x4) == 0x4) {
					if (message.msgType != 2) {
						// 阻止陌生人消息
						if (Log.isDebugEnabled()) {
							Log.d(TAG,
									"receivedXmppMessage, block  prevent stranger bother message!");
						}
						sendBackReceivedIfNeeded(message, false);
						return needNotifyListener;
					}
				}
			}
		}

        ChatMsg chatMsg = new ChatMsg();

        chatMsg.time = SU.getLocalTimeLong();
        // A delayed (offline) message keeps its delay time. Only a live message updates the
        // friend's last-online time.
        if (message.delayTime > 0) {
            chatMsg.delayTime = message.delayTime;
        } else {
            // Process the availability operation -- Update the last online time
            // of the friend
            updateLastOnline(friendUid);
        }

        chatMsg.code = message.msgFinalId;
        chatMsg.type = 1;
        chatMsg.content = message.msgContent;

        // An unknown sender is created as friendType 1 (stranger). Except for uid 2 and special
        // friends, a profile fetch is queued through handler message 3003. Uid 3615 and special
        // friends are then reset to type 0.
        if (cf == null) {
            Log.v(TAG, "The friend is not here locally, add it DB");
            cf = new ChatFriend();
            cf.uid = friendUid;
            cf.friendType = 1;
            
            initSpecialFriendDisplayIfNeeded(mContext, cf);
            
            if (2 == friendUid
                    || Global.isSpecialFriend(friendUid)) {
                Log.d(TAG, "Received stranger message - uid:" + friendUid);
            } else {
                //Fetch user profile
                Log.d(TAG, "NOTE: no chatFriend for the uid - " + friendUid + ", to get profile now.");
                mHandler.sendMessage(mHandler.obtainMessage(3003,
                        friendUid));
            }
            
            if (3615 == friendUid) {
            	cf.friendType = 0;
            } else if (Global.isSpecialFriend(friendUid)) {
            	cf.friendType = 0;
            }
        }

        chatMsg.friendUid = cf.uid;
        cf.lastTime = chatMsg.time;
        cf.lastMsgCode = chatMsg.code;
        // -1 marks the friend's last message as incoming, not one of ours with a send status.
        cf.lastSendStatus = -1;

        boolean[] result = MediaMessage.preProcessChatContent(mContext, mHandler, chatMsg, cf,
                mTalkService);

        // The receipt goes out before the validity check, so invalid messages are acknowledged
        // too.
        sendBackReceivedIfNeeded(message, false);

        if (!result[2]) {
            Log.w(TAG, "Received a invalid msg. Give it up. Don't response.");
        } else {
        	int msgKind = Global.getMessageKindFromId(chatMsg.code);
                       
            // Kinds 2 and 11 are moved to a fixed system friend (1000000001 or 3615). That friend
            // must already exist locally, or changeFromMessageUID fails.
            if (msgKind == 2) {
            	changeFromMessageUID(message, cf, chatMsg, 1000000001);
            } else if (msgKind == 11) {
				changeFromMessageUID(message, cf, chatMsg, 3615);
            } else if (msgKind == 12) {
            	//在这里处理你已经和XXX成为好友的消息，
            	insertMsgToDB(cf, chatMsg, msgKind);
            }

            if (result[1]) {//具体的有效消息
                insertMsgToDB(cf, chatMsg, msgKind);
                Intent i = new Intent("com.elvara.action.unreadbleMsg");
                mTalkService.sendBroadcast(i);
            }
            
            // A notification is shown only when the sender's chat is not open. Both branches
            // forward the message to the client.
            if (!isCurrentChatingFriend(friendUid) && result[0]) {
            	//提示新消息
                NotificationHelper.showMessageNotification(mContext,
                        mTalkService.mNotificationManager, cf.uid, cf.lastMsg, true, msgKind == 11);
                SimpleChatting simpleChatting = new SimpleChatting(cf.uid, message.mFromResource,
                        null, cf.lastMsg);
                mTalkService.sendMessage2Client(161, 3,
                        simpleChatting);
            } else if(result[0]) {
                SimpleChatting simpleChatting = new SimpleChatting(friendUid, message.mFromResource,
                        null, cf.lastMsg);
                mTalkService.sendMessage2Client(161, 3,
                        simpleChatting);
            }
            needNotifyListener = result[1];
        }
        
        return needNotifyListener;
    }
    
    private void insertMsgToDB(ChatFriend cf, ChatMsg chatMsg, int msgKind) {
    	// A friend not yet in the DB (id below 1) is inserted first, so the message can reference
    	// it.
    	if (cf.id < 1) {
    		String id = DBHelper.insertChatFriend(mResolver, cf);
    		if (!TextUtils.isEmpty(id)) {
    			cf.id = Integer.parseInt(id);
    		}
    	}
    	// Only one kind-12 message is kept per friend, and it does not add to the unread counter.
    	if (msgKind == 12) {
    		chatMsg.msgType = 12;
    		ContentResolver cr = mResolver;
    		cr.delete(ChatMsg.URI_CHAT_MSG, ChatMsg.FRIEND_UID + " = " + chatMsg.friendUid + " and " + ChatMsg.MSG_TYPE + " = " + 12, null);
    	} else {
    		cf.counter++;
    	}
        DBHelper.insertChatMsg(mResolver, chatMsg);
        DBHelper.updateChatFriendWithLastMsg(mResolver, cf);
    }
    
    /**
     * Points the message and cf at an existing special friend's row and counter. specialFriend
     * must not be null.
     */
    private void changeFromMessageUID(MessageResponseCommand message, 
    	ChatFriend cf, ChatMsg chatMsg, int friendRequestUid) {
    	
    	ChatFriend specialFriend = ChatFriend.getChatFriendByUid(
    		mContext.getContentResolver(), friendRequestUid);
    	    	
        message.mFromUid = friendRequestUid;
        chatMsg.friendUid = friendRequestUid;
        cf.id = specialFriend.id;
        cf.uid = specialFriend.uid;
        cf.counter = specialFriend.counter;
    }

    /**
     * Special friends and uid 3615 get a fixed contact id and the sort key "ZZZZA", which sorts
     * them after normal names.
     */
    public static void initSpecialFriendDisplayIfNeeded(Context context, ChatFriend chatFriend) {
        Global.SpecialFriend friend = Global.getSpecialFriend(chatFriend.uid);
        if (friend != null) {
            chatFriend.displayName = friend.displayName;
            chatFriend.contactId = 999999;
            chatFriend.firstLetter = "ZZZZA";
            chatFriend.mobile = "";
        } else if (3615 == chatFriend.uid) {
            chatFriend.displayName = context.getString(R.string.friend_kk_robot);
            chatFriend.contactId = 999999;
            chatFriend.firstLetter = "ZZZZA";
            chatFriend.mobile = "";
        }
    }

    /**
     * Check whether chating with the friend.
     * 
     * @param friendUid
     *            the friend userId
     * @return true or false
     */
    private boolean isChatingWithTheFriend(int friendUid) {
        return mCurrentChattingFriendUid == friendUid;
    }

    void closeChat(int uid) {
        mCurrentChattingFriendUid = 0;
    }

    void startChat(int uid) {
        mCurrentChattingFriendUid = uid;
    }

    /**
     * Unlike isChatingWithTheFriend, this returns false when no chat is open, even for uid 0.
     */
    boolean isCurrentChatingFriend(int uid) {
        return mCurrentChattingFriendUid > 0 && mCurrentChattingFriendUid == uid;
    }

}
