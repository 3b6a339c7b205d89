/*
 * Decodes a chat message or its receipt, and it can also be built empty as command 7. parseData
 * runs the inherited parse and, for an error reply, copies the request id into msgId. parseBody
 * reads the sender uid and resource, the chat type, and a type byte whose high ranges carry two
 * flags. It then reads the message id, the delay, the content and an optional temporary id that
 * can replace the derived msgFinalId.
 */
package com.elvara.im.protocol.resp;

import com.elvara.common.log.Log;
import com.elvara.im.protocol.Command;
import com.elvara.im.protocol.KKException;

public class MessageResponseCommand extends ResponseCommand {

	public int chatType;
	public int msgType;
	public int msgId;
	public String msgFinalId;
	public long delayTime;
	public String msgContent;
	public String tmpId;
	
	public boolean isResponseReceived;
	public boolean needResponseReceived;

	public boolean isServerReceived;
	
	
	
	public MessageResponseCommand(byte[] data) throws KKException {
		super(data);
	}

	/**
	 * Builds an empty instance without parsing any bytes, with the command code set to 7.
	 */
	public MessageResponseCommand() {
		mCommand = 7;
	}

	@Override
	public String toString() {
		return super.toString() + " -- msgId:" + msgId + ", msgType:" + msgType
		        + ", msgFinalId:" + msgFinalId + ", delayTime:" + delayTime
				+ ", msgContent:" + msgContent;
	}

	@Override
	protected void parseData(byte[] data) throws KKException {
		super.parseData(data);
		
		// For an error reply msgId holds the request id, since the body fields may not describe a
		// message.
		if (isErrorResult()) {
			msgId = mIqId;
		}
        if (mVersion < 2) {
            Log.w("MessageResponse", "Unexpected: message request version is 2, returned should be 2. Now it is - " + mVersion);
        }
		
	}

	@Override
	protected void parseBody() {
        int index = 0;
        byte[] src = mBody;
        mFromUid = getIntData(src, index, 4);
        index += 4;
        mFromResource = getResource(src, index, 4);
        index += 4;

        chatType = getIntData(src, index, 1);
        index += 1;

        msgType = getIntData(src, index, 1);

        // The 200 offset is removed first and the 128 flag is checked next. For example, 330
        // becomes 130, which then also sets needResponseReceived and leaves type 2.
        if (msgType >= 200) { // 接收到报文--区分是已经接收报文和还没收到报文
            isResponseReceived = true;
            msgType = msgType - 200;
        } else {
            isResponseReceived = false;
        }
        
        // Masking with 127 keeps the low seven bits, so 129 gives type 1.
        if (msgType >= 128) {//发送告诉服务器期望收到回执
            msgType = msgType & 127;
            needResponseReceived = true;
        } else {
            needResponseReceived = false;
        }
        
        index += 1;

        msgId = getIntData(src, index, 4);
        
        // A receipt is keyed by type and id only, while other messages also append the sender uid.
        // Type 1 and id 55 from uid 9 give 1_55-9.
        if(isResponseReceived){
	        msgFinalId = msgType + "_" + msgId;
        }else{
            msgFinalId = msgType + "_" + msgId + "-" + mFromUid;
        }

        index += 4;

        delayTime = getIntData(src, index, 4);

        // The wire value is in seconds, so 3 becomes 3000. Zero and negative values stay as read.
        if (delayTime > 0) {
            delayTime = delayTime * 1000; // 转化为ms
        }
		index += 4;

        int len = getIntData(src, index, 2);
        index += 2;

        if (len > 0) {
            msgContent = getStringData(src, index, len);
            index += len;
        }
		
        len = getIntData(src, index, 2);
        index += 2;

        // A temporary id longer than 12 characters replaces msgFinalId outright. One of 8 or 10
        // characters yields type_tmpId#, for example 1_ABCDEFGH#. Any other length keeps the id
        // built above and is only logged.
        if (len > 0) {
			tmpId = getStringData(src, index, len);
			if (tmpId.length() > 12) {
				msgFinalId = tmpId;
			} else if (tmpId.length() == 10 || tmpId.length() == 8) {
				msgFinalId = msgType + "_" + tmpId + "#";
			} else {
				Log.v("MessageResponse", "Unpexpected message tmpId - [" + tmpId + "], len:" + len);
			}
		}
	}

    /**
     * Maps a chat-status code to its name by comparing it against the Command.ChatStatus constants
     * in turn. Codes matching none of them fall back to "active".
     */
    public static String getChatStatus(Integer chatStatus) {
        return (Command.ChatStatus.CHAT_STATUS_ACTIVE == chatStatus) ? "active"
                : (Command.ChatStatus.CHAT_STATUS_INACTIVE == chatStatus) ? "inactive"
                        : (Command.ChatStatus.CHAT_STATUS_GONE == chatStatus) ? "gone"
                                : (Command.ChatStatus.CHAT_STATUS_COMPOSING == chatStatus) ? "composing"
                                        : (Command.ChatStatus.CHAT_STATUS_PAUSED == chatStatus) ? "paused"
                                                : "active";
    }
}
