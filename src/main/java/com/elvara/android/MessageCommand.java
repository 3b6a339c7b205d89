/*
 * Recognises command messages by their msgFinalId and acts on them. isMessageCommand is a quick
 * test of length and two-letter prefix. processCommandMessage checks the id more strictly, reads
 * its last two characters as a number and, for FR ids only, passes that code to
 * processFroyoCommand. That method may post a Handler message, start an update check, call
 * Global.setMyEmailBindStatus, or rewrite the message in place. The boolean passed back is true
 * only when the message was rewritten.
 */
package com.elvara.android;

import android.content.Context;
import android.os.Handler;

import com.elvara.android.helper.UpdateManager;
import com.elvara.android.service.TalkService;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.resp.MessageResponseCommand;

public class MessageCommand {

    private static final String TAG = "MessageCommand";

    /**
     * With TYPE_LEN and CODE_LEN of 2, the type is characters 0 to 1 and the code is characters 14
     * to 15. For instance "FR-0000000000-12" passes every check and yields type FR, code 12
     * (KK_ROBOT).
     */
    public static final int COMMAND_LEN = 16;

    public static final String INTERVAL = "-";

    public static final String OCCUPIED = "0000000000";

    public static final String TYPE_FROYO = "FR";

    public static final String TYPE_IMSERVER = "IM";

    public static final String TYPE_CLIENT = "CL";

    public static final int TYPE_LEN = 2;
    
    public static final int CODE_LEN = 2;
    
    /**
     * Null gives false. Only length and prefix are tested, and startsWith is case-sensitive. So
     * "fr..." fails, while a 16-character "FRX..." without the hyphen or the ten zeros passes here
     * yet is rejected by confirmValidCommand.
     */
    public static boolean isMessageCommand(String msgFinalId) {
        if (msgFinalId == null) {
            return false;
        }
        
        boolean start = msgFinalId.startsWith(TYPE_CLIENT)
                || msgFinalId.startsWith(TYPE_FROYO)
                || msgFinalId.startsWith(TYPE_IMSERVER);
        if (msgFinalId.length() == COMMAND_LEN && start) {
            return true;
        } else {
           return false;
        }
    }
    
    /**
     * Expects a non-null id, since contains throws NullPointerException on null. The zeros may sit
     * anywhere, but the prefix must include the hyphen; only the first failing test is logged.
     */
    private static boolean confirmValidCommand(String msgFinalId) {
        boolean valid = false;
        if (!msgFinalId.contains(OCCUPIED)) {
            Log.w(TAG, "Invalid command message: do not include " + OCCUPIED);
        } else if (!msgFinalId.startsWith(TYPE_FROYO + INTERVAL) && !msgFinalId.startsWith(TYPE_IMSERVER + INTERVAL) && !msgFinalId.startsWith(TYPE_CLIENT + INTERVAL)) {
            Log.w(TAG, "Invalid command message: not expected type");
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Invalid ids, codes that do not parse, and IM or CL commands all return false. Only an FR
     * code handled as KK_ROBOT returns true, and then the passed message object has already been
     * modified.
     */
    public static boolean processCommandMessage(Context context,
            MessageResponseCommand message, Handler handler, TalkService talkService) {
        boolean result = false;
        String msgFinalId = message.msgFinalId;
        if (confirmValidCommand(msgFinalId)) {
            String type = msgFinalId.substring(0, TYPE_LEN);
            String msg = msgFinalId.substring(COMMAND_LEN - CODE_LEN);
            Log.v(TAG, "Command type: " + type + ", command code: " + msg);
            int msgInt;
            try {
                // Integer.valueOf accepts a sign, so an id ending "-5" gives -5, which no case
                // matches. Non-digits such as "ab" throw, are logged, and return false.
                msgInt = Integer.valueOf(msg);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid command code in command message - ");
                return result;
            }
            if (TYPE_FROYO.equalsIgnoreCase(type)) {
                result = processFroyoCommand(context, msgInt, message, handler, talkService);
            } else if (TYPE_IMSERVER.equalsIgnoreCase(type)) {
                // IM server commands are accepted but not handled
            } else if (TYPE_CLIENT.equalsIgnoreCase(type)) {
                // client commands are accepted but not handled
            } else {
                Log.w(TAG, "Unknown command type: " + type);
            }
        }
        return result;
    }

    /**
     * Returns true only when the command message is turned into a normal chat message.
     */
    private static boolean processFroyoCommand(Context context, int msgInt,
            MessageResponseCommand message, Handler handler,
			TalkService talkService) {
    	boolean result = false;
        String msgBody = message.msgContent;
        Log.w(TAG, "processFroyoCommand:"+msgInt);
        switch (msgInt) {
            case FroyoCommand.GET_USER_PHONE_INFO:
                Log.d(TAG, "command code: GET_USER_PHONE_INFO");
                break;
            
            case FroyoCommand.UPDATE_APK:
                Log.d(TAG, "command code: UPDATE_APK");
                // UPDATE_APK (8) and APK_UPDATE (4) make the same UpdateManager.check call.
                UpdateManager.check(context, 2,
                        Global.getWifiConnection(), null);
                break;
                
            case FroyoCommand.PASSIVE_MATCH_V2:
                String newUserid = msgBody;
                Log.v(TAG, "received froyo passive matched friend command - " + newUserid);
                // obtainMessage sets what to the code and obj to the body string; sendMessage only
                // queues it, so the Handler processes it later on its own looper thread.
                handler.sendMessage(handler.obtainMessage(MessageCode.PASSIVE_MATCHED_FRIENDS, newUserid));
                break;
                
            case FroyoCommand.REVERSE_MATCH:
                String reverseUserid = msgBody;
                Log.v(TAG, "received froyo reverse matched friend command - " + reverseUserid);
                handler.sendMessage(handler.obtainMessage(MessageCode.REVERSE_MATCHED_FRIEND, reverseUserid));
                break;
                
            case FroyoCommand.APK_UPDATE:
                UpdateManager.check(context, 2,
                        Global.getWifiConnection(), null);
                break;
                
            case FroyoCommand.KK_ROBOT:
            	// Overwrites the id and sender in place and returns true, the only way a command
            	// comes back to the caller to be handled as a chat message.
            	message.msgFinalId = Global.generateMessageId(0);
            	message.mFromUid = 3615;
            	result = true;
            	break;
            	
            case FroyoCommand.RECOMMENDFRIEND:
            case FroyoCommand.RECOMMEND_SCHOOL:
                Log.d(TAG, "Old friend recommand, ignore it...");
                break;
                
            case FroyoCommand.UPDATE_ONLINE_STATE:
                Log.d(TAG, "command code: useless, ignored");
                break;
                
            case FroyoCommand.BIND_EMAIL:
            	Log.v(TAG, "msgBogy: " + msgBody);
            	// Only the exact body "1" sets status 1; any other text sets 0, and a null body
            	// would throw NullPointerException.
            	if (msgBody.equals("1")) {
            		Global.setMyEmailBindStatus(1);
            	} else {
            		Global.setMyEmailBindStatus(0);
            	}
            	// falls through to the default warning
            	
            default:
            	// Also reached after BIND_EMAIL, so a handled bind still returns false.
            	result = false;
                Log.w(TAG, "Unknown command code: " + msgBody);
                break;
        }
        
        return result;
    }
    
    /**
     * Codes 2, 4 to 10, 12 and 13 have named cases; 3, 11 and any other value fall to the default
     * warning.
     */
    private static class FroyoCommand {
        public static final int PASSIVE_MATCH_V2 = 2;

        public static final int REVERSE_MATCH = 6;

        public static final int APK_UPDATE = 4;

        public static final int UPDATE_APK = 8;
        
        public static final int GET_USER_PHONE_INFO = 9;
        
        public static final int KK_ROBOT = 12;
        
        public static final int BIND_EMAIL = 13;
        
        public static final int UPDATE_ONLINE_STATE = 10;
        
        public static final int RECOMMENDFRIEND = 5;
        
        public static final int RECOMMEND_SCHOOL = 7;
    }
}
