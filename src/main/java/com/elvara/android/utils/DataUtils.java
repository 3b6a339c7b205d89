/*
 * Backs up and restores chat messages and the friend list as AES-encrypted JSON arrays in fixed
 * backup files. It also holds small helpers for reading cursor columns, checking profile and
 * search input, and estimating a session timeout. Backup reads rows through the ContentResolver
 * and wraps each record in a JSONObject under a fixed key. The array is then encrypted with a key
 * made from a fixed prefix plus the caller's string and written through MediaFileManager. Restore
 * reverses these steps, inserts only records not already stored, and reports int codes from the
 * constants below.
 */
package com.elvara.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvara.android.Config;
import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.activity.BaseActivity;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.Profile;
import com.elvara.android.data.Relation;
import com.elvara.android.helper.MediaFileManager;
import com.elvara.android.storage.DBHelper;
import com.elvara.common.log.Log;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {

    /**
     * Results of matchesProfile; only MATCH_RESULT_OK accepts the input.
     */
    public static final int MATCH_RESULT_ALLNUMBER_FAIL = 4;
    public static final int MATCH_RESULT_ALLBLANKSPACE = 5;
    public static final int MATCH_RESULT_FAIL = 2;
    public static final int MATCH_RESULT_OK = 1;
    public static final int MATCH_RESULT_LASTLETTER_FAIL = 3;

    /**
     * The return codes of reStoreDB and importFriendList share values across groups: RESTORE_DB_OK
     * and FILE_NOT_EXIST are both 0, NO_BACKUP_FILE and FILE_IO_ERROR are both 1, and
     * UNAVAILABLE_BACKUP_FILE and OK are both 3. A caller cannot tell these apart by number.
     */
    public static final int RESTORE_DB_OK = 0;
    public static final int NO_BACKUP_FILE = 1;
    public static final int UNAVAILABLE_BACKUP_FILE = 3;

    public static final int FILE_NOT_EXIST = 0;
    public static final int FILE_IO_ERROR = 1;
    public static final int FILE_UNAVAILABLE = 2;

    public static final int OK = 3;
    public static final int IO_ERROR = 2;

    /**
     * Set by reStoreDB to the backup file it deletes after a failed decrypt, and null until then.
     */
    public static File invalidFile = null;

    private static String TAG = "DataUtils";

    private static final String JSON_KEY_CHATFRIEND = "ChatFriend";
    private static final String JSON_KEY_PROFILE = "Profile";
    private static final String JSON_KEY_CHATMESSAGE = "ChatMessage";

    /**
     * The backupFile argument only completes the encryption key, and the output always goes to
     * Constants.DIR_CHAT_MESSAGE_BACkUP. Returns the save result, or true when backup is turned
     * off and nothing is written.
     */
    public static boolean backupDB(String backupFile, Context context) {
        if(Config.isBackupData) {
            ContentResolver cResolver = context.getContentResolver();
            Cursor cursor = cResolver.query(ChatMsg.URI_CHAT_MSG, null, null, null, null);
            JSONArray jsonArray = new JSONArray();
            while(cursor.moveToNext()) {
    			ChatMsg chatMsg = ChatMsg.parserCursor(cursor);
    			JSONObject jsonObject = new JSONObject();
    			// A message that fails to serialise is logged and left out, and the rest are still
    			// saved.
    			try {
    				jsonObject.put(JSON_KEY_CHATMESSAGE, chatMsg.toJsonObject());
    				jsonArray.put(jsonObject);
    			} catch (Exception e) {
    				Log.e(TAG, "backupchatmessage error", e);
    			}
            }
            cursor.close();
            byte[] data = jsonArray.toString().getBytes();
            // reStoreDB must be given the same string, because it decrypts with the same prefix
            // plus its argument.
            data = AESUtil.encrypt(data, "<backup-key-prefix>" + backupFile);
            return MediaFileManager.saveBytes2File(Constants.DIR_CHAT_MESSAGE_BACkUP, data);
        }else {
            return !Config.isBackupData;
        }
    }

    public static int reStoreDB(String backupFile, Context context) {
    	// With backup turned off, nothing is read and RESTORE_DB_OK (0) is returned.
    	if(!Config.isBackupData) {
    		return RESTORE_DB_OK;
    	}
        // A one-element array used as an out parameter: getBytesFromFile writes the reason into
        // status[0] when it returns null.
        String[] status = new String[]{""};
        byte[] jsonBytes = MediaFileManager.getBytesFromFile(Constants.DIR_CHAT_MESSAGE_BACkUP, status);
        if(jsonBytes != null) {
            try {
                jsonBytes = AESUtil.decrypt(jsonBytes, "<backup-key-prefix>" + backupFile);
                // Whether decrypt returns null or throws, the backup file is deleted and
                // FILE_UNAVAILABLE is returned.
                if(jsonBytes == null) {
                    Log.e(TAG, "restore chatmessage decrypt dataBytes null");
                    invalidFile = new File(Constants.DIR_CHAT_MESSAGE_BACkUP);
                    if(invalidFile.exists()) {
                    	invalidFile.delete();
                    }
                    return FILE_UNAVAILABLE;
                }
            } catch (Exception e) {
            	Log.e(TAG, "restore chatmessage error", e);
            	invalidFile = new File(Constants.DIR_CHAT_MESSAGE_BACkUP);
            	if(invalidFile.exists()) {
            		invalidFile.delete();
            	}
            	return FILE_UNAVAILABLE;
            }
            String jsonString = new String(jsonBytes);
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(jsonString);
            }catch(JSONException jsonE) {
                Log.e(TAG, "restore chatmessage error", jsonE);
                return FILE_UNAVAILABLE;
            }
            int len = jsonArray.length();
            ChatMsg chatMsg;
            ChatMsg tempChatMsg;
            ContentResolver cResolver = context.getContentResolver();
            for(int i=0;i<len;i++) {
                try {
                    // Each entry is handled on its own: a JSONException on one entry is logged and
                    // the loop goes on.
                    JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                    JSONObject subJsonObject = jsonObject.optJSONObject(JSON_KEY_CHATMESSAGE);
                    if(subJsonObject!=null) {
                        chatMsg = ChatMsg.parserJsonObject(subJsonObject);
                        // Messages are matched by code, so one whose code is already stored is
                        // skipped.
                        tempChatMsg = DBHelper.getChatMsg(cResolver, chatMsg.code);
                        if(tempChatMsg==null) {
                            DBHelper.insertChatMsg(cResolver, chatMsg);
                            Log.w(TAG, "restore chatmessage add friend to db");
                        }else {
                            Log.d(TAG,"restore chatmessage, friend already exist:"+subJsonObject.toString());
                        }
                    }else {
                        Log.d(TAG,"restore chatmessage, null json, chatMsg:"+subJsonObject);
                    }
                }catch(JSONException je) {
                    Log.e(TAG, "restore chatmessage error", je);
                }
            }
            return OK;
        }else {
            if(status[0].equals(MediaFileManager.FILE_NO_EXIST)) {
                Log.d(TAG, "restore chatmessage file no exist");
                return FILE_NOT_EXIST;
            }else if(status[0].equals(MediaFileManager.FILE_IO_ERROR)) {
                Log.d(TAG, "restore chatmessage file io error");
                return FILE_IO_ERROR;
            }
            
            // Reached when no bytes came back and status[0] names neither known reason; this is
            // reported as OK.
            return OK;
        }
    }

    /**
     * 导出好友列表，加密后保存到备份文件
     * 
     * @param context
     * @param friendListFile 加密密钥的后半部分
     * @return 是否保存成功
     */
    public static boolean exportFriendList(Context context, String friendListFile) {
        ContentResolver cResolver = context.getContentResolver();
        // Only rows with friendType 0 are read, and rows with no uid or no profile are skipped
        // below, because import needs both keys in each entry.
        Cursor cursor = cResolver.query(ChatFriend.URI_CHATFRIEND, null, "friendType=0", null, null);
        ChatFriend chatFriend;
        JSONArray jsonArray = new JSONArray();
        while (cursor.moveToNext()) {
            chatFriend = ChatFriend.parseChatFriend(cursor);
            if (chatFriend.uid > 0 && chatFriend.profile != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(JSON_KEY_CHATFRIEND, chatFriend.toJsonObject());
                    jsonObject.put(JSON_KEY_PROFILE, chatFriend.profile.toJSONObject());
                    jsonArray.put(jsonObject);
                } catch (Exception e) {
                    Log.e(TAG, "exportFriendList error, chatFriend:" + chatFriend.toString());
                }
            }
        }
        cursor.close();

        byte[] data = jsonArray.toString().getBytes();
        // The output path is fixed, and importFriendList must be given the same string to decrypt
        // the file.
        data = AESUtil.encrypt(data, "<backup-key-prefix>"+friendListFile);
        return MediaFileManager.saveBytes2File(Constants.DIR_FRIEND_LIST_BACKUP, data);
    }

    /**
     * 从备份文件恢复好友列表
     * 
     * @param context
     * @param friendListFile 加密密钥的后半部分
     * @return 导入结果
     */
    public static int importFriendList(Context context, String friendListFile) {
        ChatFriend chatFriend;
        Profile profile;
        ChatFriend tempChatFriend;
        int inputResult = OK;
        String[] status = new String[]{""};
        // One toast is made up front, and whichever outcome is reached sets its text. Each return
        // path shows one message, except the fall-through for an unknown status at the end.
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
        byte[] jsonBytes = MediaFileManager.getBytesFromFile(Constants.DIR_FRIEND_LIST_BACKUP, status);
        if(jsonBytes != null) {
            try {
                jsonBytes = AESUtil.decrypt(jsonBytes, "<backup-key-prefix>"+friendListFile);
                if(jsonBytes == null) {
                    Log.e(TAG, "importFriendList decrypt dataBytes null");
                    toast.setText(R.string.settint_import_friendList_fail);
                    toast.show();
                    inputResult = IO_ERROR;
                    return inputResult;
                }
            } catch (Exception e) {
                Log.e(TAG, "importFriendList error", e);
                toast.setText(R.string.settint_import_friendList_fail);
                toast.show();
                inputResult = IO_ERROR;
                return inputResult;
            }
            String jsonString = new String(jsonBytes);
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(jsonString);
            } catch (JSONException jsonE) {
                Log.e(TAG, "importFriendList error", jsonE);
                toast.setText(R.string.settint_import_friendList_fail);
                toast.show();
                inputResult = IO_ERROR;
                return inputResult;
            }
            int length = jsonArray.length();
            ContentResolver cResolver = context.getContentResolver();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    JSONObject csonObjectChatFriend = jsonObject.optJSONObject(JSON_KEY_CHATFRIEND);
                    JSONObject csonObjectProfile = jsonObject.optJSONObject(JSON_KEY_PROFILE);
                    if (csonObjectChatFriend != null && csonObjectProfile != null) {
                        chatFriend = ChatFriend.parserJsonObject(csonObjectChatFriend);
                        // Entries without a positive uid, or for the signed-in user's own uid, are
                        // never imported.
                        if(chatFriend.uid<=0 || chatFriend.uid==Global.getCommonUid()) {
                            Log.d(TAG,"importFriendList, uid<0, chatFriend:"+csonObjectChatFriend.toString()+", profile:"+csonObjectProfile.toString());
                            continue;
                        }
                        profile = Profile.fromServerJson(csonObjectProfile);
                        tempChatFriend = ChatFriend.getChatFriendByUid(cResolver, chatFriend.uid);
                        // A stored row that is already a type-0 friend or is blacklisted is left
                        // unchanged. Any other stored row is overwritten with the imported data.
                        if (tempChatFriend != null
                                && (tempChatFriend.friendType == 0 || tempChatFriend.isBlack == 1)) {
                            Log.d(TAG, "importFriendList, friend already exist:" + csonObjectChatFriend.toString());
                        } else {

                            // The stored row id, or 0 when no row exists, goes to
                            // updateOrAddChatFriend with the entry.
                            chatFriend.id = tempChatFriend == null ? 0 : tempChatFriend.id;
                            chatFriend.contactId = -1;
                            chatFriend.lastMsg = null;
                            // Example: an empty displayName with profile nickName "Kite" becomes
                            // "Kite", and firstLetter is then derived from it.
                            if (TextUtils.isEmpty(chatFriend.displayName) && !TextUtils.isEmpty(profile.nickName)) {
                                chatFriend.displayName = profile.nickName;
                            }
                            if (!TextUtils.isEmpty(chatFriend.displayName)) {
                                chatFriend.firstLetter = SU.getDisplayNameFirstLetter(chatFriend.displayName);
                            }
                            chatFriend.profile = profile;

                            chatFriend.updateOrAddChatFriend(cResolver);
                            Log.d(TAG, "importFriendList add friend to db");
                            // Each friend written is queued as an AutoAdd relation for later
                            // upload.
                            Global.putTodoUploadFriendship(new Relation(chatFriend.uid, null, Relation.FriendShipType.AutoAdd.ordinal()).toJSONString());
                        }
                    } else {
                        Log.d(TAG,
                                "importFriendList, null json, chatFriend:" + csonObjectChatFriend + ", profile:" + csonObjectProfile);
                    }

                } catch (JSONException je) {
                    Log.e(TAG, "importFriendList error", je);
                }
            }
            // The context must be a BaseActivity here. Any other Context makes the cast throw
            // after the friends have already been written.
            BaseActivity baseActivity = (BaseActivity) context;
            baseActivity.sendMessage2Service(516, 0, null);
            toast.setText(R.string.settint_import_friendList_OK);
            toast.show();
            inputResult = OK;
            return inputResult;
        }else {
            if(status[0].equals(MediaFileManager.FILE_NO_EXIST)) {
                Log.d(TAG, "importFriendList file no exist");
                toast.setText(context.getString(R.string.settint_no_friendList_file, Constants.DIR_FRIEND_LIST_BACKUP));
                toast.show();
                return FILE_NOT_EXIST;
            }else if(status[0].equals(MediaFileManager.FILE_IO_ERROR)) {
                Log.d(TAG, "importFriendList file io error");
                toast.setText(R.string.file_io_error);
                toast.show();
                return FILE_IO_ERROR;
            }
            return inputResult;
        }
    }

    /**
     * The column must be in the cursor's projection; the value is read from the cursor's current
     * row.
     */
    public static String getCursorString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    public static long getCursorLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    public static int getCursorInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    public static int matchesProfile(Context context, String sourcestr) {
        int matchResult;
        int toastRes = -1;
        // The checks run in order and the first match decides. For example, "_abc" fails on its
        // first character and "ab..c" fails on a run of separators. "abc_" gives LASTLETTER_FAIL,
        // " 42 " gives ALLNUMBER_FAIL and "   " gives ALLBLANKSPACE. "a-b" fails on its
        // characters, and "Blue sky" is OK.
        if (sourcestr.matches("[._].*")) {
            matchResult = MATCH_RESULT_FAIL;
            toastRes = R.string.vid_matches_startLetter_error;

        } else if (sourcestr.matches("(\\w|\\.|'| )+")) {
            if (sourcestr.matches(".*?[._]{2,100}.*")) {
                matchResult = MATCH_RESULT_FAIL;
                toastRes = R.string.vid_matches_continue_error;
            } else if (sourcestr.matches(".*[._]")) {
                matchResult = MATCH_RESULT_LASTLETTER_FAIL;
            } else if (sourcestr.trim().matches("\\d+")) {
                matchResult = MATCH_RESULT_ALLNUMBER_FAIL;
            } else if (TextUtils.isEmpty(sourcestr.trim())) {
                matchResult = MATCH_RESULT_ALLBLANKSPACE;
            } else {
                matchResult = MATCH_RESULT_OK;
            }
        } else {
            // An empty string also lands here, because the pattern above needs at least one
            // character.
            matchResult = MATCH_RESULT_FAIL;
            toastRes = R.string.vid_matches_char_error;
        }

        // Only the MATCH_RESULT_FAIL branches set toastRes, so the other results return without a
        // toast and leave feedback to the caller.
        if (toastRes > 0) {
            SU.showOwnToast(context, toastRes);
        }

        return matchResult;
    }

    public static boolean matchesFindFriendInput(String sourcestr) {
        // Accepts 5 to 20 characters from letters, digits, '.', '_', '+' and '-', with no run of
        // two hyphens and no '+' after the first character. For example, "+abcd" passes, "ab+cd"
        // and "a--bc" fail, and "abcd" is too short.
        if(sourcestr.matches("[a-zA-Z0-9._+\\-]{5,20}") && !sourcestr.matches(".*?-{2,20}.*") && !sourcestr.matches(".+?\\+.*")){
            return true;
        }else {
            return false;
        }
    }

    /**
     * 当本地时钟有调整的时候，结果会受影响，因此这个功能只能作为辅助参考。
     * 
     * @param loginServerTime
     * @param serverTimeout
     * @param loginLocalTime
     * @return 按本地经过的时间推算，服务器时间是否已超过超时时刻
     */
    public static boolean isTimeout(long loginServerTime, long serverTimeout, long loginLocalTime) {
        // Local elapsed time stands in for server elapsed time, so all three arguments must be
        // milliseconds on the same scale as Date.getTime.
        long currentLocalTime = new Date().getTime();
        // Example: a login at server time 1000 with timeout 5000. After 4500 ms of local time,
        // 1000 + 4500 = 5500 > 5000, so the result is true; after 3000 ms the sum is 4000 and the
        // result is false.
        long elapsedTime = currentLocalTime - loginLocalTime;
        // exclude the case that system time changed
        if (elapsedTime > 0 && (loginServerTime + elapsedTime) > serverTimeout) {
            return true;
        }
        return false;
    }

}
