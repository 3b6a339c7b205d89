/*
 * Builds and posts status-bar notifications with the legacy Notification constructor and
 * setLatestEventInfo: one for a finished package download, one per push message type, and two
 * kinds for chat messages. Each public method fills a notification and an Intent aimed at an
 * activity, then wraps the Intent in a PendingIntent. It hands the notification to
 * showMessageNotificationLocal, which adds a green LED blink, applies sound and vibration defaults
 * and posts it under a notification id. While building, the push path also writes static fields of
 * other activities, such as MainTabActivity._mCurrentTab. It may also store a new chat friend
 * through the content resolver.
 */
package com.elvara.android.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.activity.AroundFriendActivity;
import com.elvara.android.activity.BaseActivity;
import com.elvara.android.activity.BindMailBoxActivity;
import com.elvara.android.activity.MainTabActivity;
import com.elvara.android.activity.PairChatActivity;
import com.elvara.android.activity.UpdatesDetailActivity;
import com.elvara.android.activity.UserProfileActivity;
import com.elvara.android.activity.WebPageActivity;
import com.elvara.android.data.AdMessage;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.NotificationMsg;
import com.elvara.android.data.PassThroughInfo;
import com.elvara.android.data.Profile;
import com.elvara.android.data.RobotActionMessage;
import com.elvara.android.data.UpdatesDetailInfo;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    /**
     * Extra key under which each launching Intent carries the id the notification was posted with.
     */
    public static final String NOTIFICATION_ID = "notification_id";

    // 显示下载安装包结束的通知
    public static void showApkDownloadEndNotification(Context context , NotificationManager nm){
        
        String title = context.getText(R.string.apk_download_end_title).toString();

        // 创建新的Notification，并设置图标、标题
        Notification notification = new Notification(R.drawable.noti_logo, title,
                System.currentTimeMillis());
        
        String content =  context.getText(R.string.apk_download_end_content).toString();
        Intent intent = new Intent();
        intent.setClass(context, MainTabActivity.class);
        intent.putExtra("load_pair_chat_category", "category_from_notification");
        // The string resource id also serves as the notify id passed below, so posting this notice
        // again replaces the earlier one.
        intent.putExtra(NOTIFICATION_ID, R.string.apk_download_end_content);

        // Request code 0 with FLAG_UPDATE_CURRENT means PendingIntents built with code 0 share one
        // slot and the latest extras replace earlier ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        notification.setLatestEventInfo(context, title, content, contentIntent);
        
        // This notice always allows sound and vibration, subject to the user's status ringtone and
        // vibration settings.
        boolean isNeedShowNotice =true;
        boolean needSound = Global.isStatusRingtoneEnabled();
        boolean needVibrate = Global.isStatusVibraEnabled();//震动使用 用户自己设置
        
        showMessageNotificationLocal(context, nm, notification, needSound, needVibrate, isNeedShowNotice,
        		R.string.apk_download_end_content);
    }
    
    /**
     * Shows nothing when sound is off in preferences or Global.isMainFristTime is true. admsg.data
     * must parse as a JSON object whose DATA_PARAM holds the type-specific payload and DATA_TXT
     * the text; any parse failure drops the message. Each branch below sets the target screen and
     * a notify id from resources.
     */
    public static void showAdMessageNotification(Context context,
            AdMessage admsg) {
    	if (KKPreferenceManager.isSoundOff() || Global.isMainFristTime()) {
    		return;
    	}
    	
		String title = context.getText(R.string.sys_notify).toString();
		NotificationManager nm;
		nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.noti_logo,
				context.getText(R.string.notification_msg_label),
				System.currentTimeMillis());

		String content = null;
		String dataParam = null;
		try {
			JSONObject jobj = new JSONObject(admsg.data);
			dataParam = jobj.optString(AdMessage.DATA_PARAM);
			content = jobj.optString(AdMessage.DATA_TXT);
		} catch (JSONException e) {
			Log.d(TAG, "parse admsg data is error");
			return;
		} catch (Exception e) {
			Log.d(TAG, "parse admsg data is exception");
			return;
		}
		
		// A message without text is not shown, except a bind message, whose branch supplies
		// fallback text.
		if (SU.isEmpty(content) && !AdMessage.BTYPE_BIND_WEIBO_EMAIL.equals(admsg.btype)) {
		    return;
		}

		Intent intent = new Intent();
		// Set by the branch that handles the message type.
		int notifyId = 0;

		// Opens the main tabs at index 4; the static tab index is written now, while the
		// notification is built.
		if (AdMessage.BTYPE_GIFT.equals(admsg.btype)) {
			// 主页
			intent.setClass(context, MainTabActivity.class);
			MainTabActivity._mCurrentTab = 4;
			notifyId = context.getResources().getInteger(R.integer.notification_gift);
		} else if (AdMessage.BTYPE_COMMENT.equals(admsg.btype)) {
			// The payload is a JSON object whose txt field holds a MediaMessage. The detail screen
			// gets a one-item list describing the original post, opened at position 0. Any failure
			// here drops the notification.
			try {
				JSONObject jsonObject = new JSONObject(dataParam);
				intent.setClass(context, UpdatesDetailActivity.class);

				intent.putExtra("position", 0);
				intent.putExtra("fromDynamic", true);

				ArrayList<UpdatesDetailInfo> infos = new ArrayList<UpdatesDetailInfo>();
				UpdatesDetailInfo info = new UpdatesDetailInfo();
				MediaMessage meidaMsg = new MediaMessage(jsonObject.optString("txt"));
				MediaMessage.MediaObject mediaObj = meidaMsg.getCommentMediaObj();
				info.msgId = mediaObj.originMsgId;
				info.uid = mediaObj.originUid;
				info.txt = meidaMsg.getFullText();
				info.fileId = meidaMsg.getImgFileId();
				infos.add(info);
				intent.putExtra("imgInfo", infos);

				notifyId = context.getResources().getInteger(R.integer.notification_comment);
			} catch (JSONException e) {
				Log.d(TAG, "parse comment json error", e);
				return;
			} catch (Exception eE) {
				Log.d(TAG, "comment exception", eE);
				return;
			}
		} else if (AdMessage.BTYPE_FOCUS.equals(admsg.btype)) {
			// 他人關注我．彈出他人Profile Activity

			Profile profile = Profile.fromPushJson(dataParam);

			intent.setClass(context, UserProfileActivity.class);
			// SINGLE_TOP reuses the profile activity if it is already on top instead of stacking
			// another one.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			intent.putExtra("uid", profile.uid);

			// 联系人不在本地时，获取其资料
			int uid = ChatFriend.containsUid(context.getContentResolver(),
					profile.uid);
			if (uid < 0) {
				intent.setAction("android.elvara.action.fetchprofile");
				intent.putExtra("profile", profile);
			}

			notifyId = context.getResources().getInteger(R.integer.notification_focus);
		} else if (AdMessage.BTYPE_CHECKOUT.equals(admsg.btype)) {
			// 他人查看我。彈出他人Profile Activity

			Profile profile = Profile.fromPushJson(dataParam);

			// Same steps as the focus branch, posted under the checkout notification id.
			intent.setClass(context, UserProfileActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			intent.putExtra("uid", profile.uid);

			// 联系人不在本地时，获取其资料
			int uid = ChatFriend.containsUid(context.getContentResolver(),
					profile.uid);
			if (uid < 0) {
				intent.setAction("android.elvara.action.fetchprofile");
				intent.putExtra("profile", profile);
			}

			notifyId = context.getResources().getInteger(R.integer.notification_checkout);
		} else if (AdMessage.BTYPE_CROSS.equals(admsg.btype)) {
			// 十字路口。进入首页十字路口，刷新数据
			JSONArray jsonArray = null;
			try {
				// Only the first element of the array becomes the current pass-through info, and
				// the around-friend screen is flagged to refresh. An empty array drops the
				// notification.
				jsonArray = new JSONArray(dataParam);
				if (jsonArray != null && jsonArray.length() > 0) {
					PassThroughInfo.setPassThroughing(true);
					PassThroughInfo.setmCurrentPassInfo(PassThroughInfo
							.parserJsonObject(jsonArray.optJSONObject(0)));
					intent.setClass(context, MainTabActivity.class);
                    AroundFriendActivity.isNeedRefresh = true;
                    MainTabActivity._mCurrentTab = 0;
                    notifyId = context.getResources().getInteger(R.integer.notification_cross);
				} else {
					return;
				}
			} catch (JSONException e) {
				Log.d(TAG, "parse cross json error", e);
				return;
			} catch (Exception eE) {
				Log.d(TAG, "cross exception", eE);
				return;
			}
		} else if (AdMessage.BTYPE_NEWUSER_HAIL.equals(admsg.btype)) {
			// 新来的用户。彈出私聊頁面

			Profile profile = Profile.fromPushJson(dataParam);
			// A user not yet stored locally is added as a chat friend with friendType 1 before the
			// chat screen is opened for that uid.
			int hasSimpleContact = ChatFriend.containsUid(context
					.getContentResolver(), profile.uid);
			if (hasSimpleContact < 0) {
					ChatFriend chatFriend = new ChatFriend();
					chatFriend.profile = profile;
					chatFriend.friendType = 1;
					chatFriend.initByProfile();
					chatFriend.updateOrAddChatFriend(context
							.getContentResolver());
			}

			intent.setClass(context, PairChatActivity.class);
			intent.putExtra("load_pair_chat_category", "category_from_activity");
			intent.putExtra("uid", profile.uid);
			notifyId = context.getResources().getInteger(R.integer.notification_newuser_hail);
		} else if (AdMessage.BTYPE_BIND_WEIBO_EMAIL.equals(admsg.btype)) {	
			// 绑定微博/邮箱
			int bindType = NotificationMsg.getBindType(dataParam);
			// Any bindType other than 1 or 2 is not shown.
			if (bindType == 1) {
				// Type 1 opens the web page activity with extra type 1 and falls back to the
				// bind-weibo text.
				intent.setClass(context, WebPageActivity.class).putExtra("type", 1);
				
				if (SU.isEmpty(content)) {
					content = context.getText(R.string.notification_bind_weibo).toString();
				}
				
			} else if (bindType == 2) { //绑定邮箱
				// Type 2 opens the mailbox binding screen and falls back to the bind-email text.
				intent.setClass(context, BindMailBoxActivity.class);
				
				if (SU.isEmpty(content)) {
					content = context.getText(R.string.notification_bind_email).toString();
				}
			} else {
				return;
			}
			
			notifyId = context.getResources().getInteger(R.integer.notification_bind_weibo_email);
			
		} else if (AdMessage.BTYPE_APK_UPGRADE.equals(admsg.btype)) {
		    intent.setClass(context, MainTabActivity.class);
            MainTabActivity._mCurrentTab = 0;
            notifyId = context.getResources().getInteger(R.integer.notification_apk_upgrade);
		} else {
			// 对默认为空的检测
			if (!SU.isEmpty(admsg.enterAction)) {
				// Other types route by admsg.enterAction. If BaseActivity.actionMap has a class
				// for it, five names map to main tabs (lbs 0, recentchat 1, friends 2, apps 3,
				// profile 4), and any other action opens that class by name. A missing or unmapped
				// action falls back to tab 0.
				String cls = BaseActivity.actionMap.get(admsg.enterAction);
				if (!SU.isEmpty(cls)) {
				    // 如果enterAction为lbs就进入首页
				    if ("lbs".equals(admsg.enterAction)) {
				        intent.setClass(context, MainTabActivity.class);
				        MainTabActivity._mCurrentTab = 0;
				    } else if ("friends".equals(admsg.enterAction)) {
				    	intent.setClass(context, MainTabActivity.class);
				        MainTabActivity._mCurrentTab = 2;
				    } else if ("apps".equals(admsg.enterAction)) {
				    	intent.setClass(context, MainTabActivity.class);
				        MainTabActivity._mCurrentTab = 3;
				    } else if ("profile".equals(admsg.enterAction)) {
				    	intent.setClass(context, MainTabActivity.class);
				        MainTabActivity._mCurrentTab = 4;
				    } else if ("recentchat".equals(admsg.enterAction)) { //主界面最近聊天tab
				    	intent.setClass(context, MainTabActivity.class);
				        MainTabActivity._mCurrentTab = 1;
				    } else {
				    	intent.setClassName(context, cls);
				    }
				} else {
				    Log.d(TAG, "enteraction is not find");
				    intent.setClass(context, MainTabActivity.class);
                    MainTabActivity._mCurrentTab = 0;
				}
			} else {
			    Log.d(TAG, "enteraction is empty");
			    intent.setClass(context, MainTabActivity.class);
                MainTabActivity._mCurrentTab = 0;
			}
            notifyId = context.getResources().getInteger(R.integer.notification_admessage);
		}
		// Each ad path uses its notification id as the request code, so its PendingIntent is kept
		// apart from the other types.
		intent.putExtra(NOTIFICATION_ID, notifyId);
		PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, content, contentIntent);

		boolean isNeedShowNotice = true;
		boolean needSound = Global.isStatusRingtoneEnabled();
		boolean needVibrate = Global.isStatusVibraEnabled();
		showMessageNotificationLocal(context, nm, notification, needSound,
				needVibrate, isNeedShowNotice, notifyId);

	}

    /**
     * Posts a chat notification for uid under the fixed notification_msg_id, so a newer message
     * replaces the shown one. With parserJsonContent, content is read as a robot action message
     * and replaced by its desc. Nothing is posted while Global.isMainFristTime is true.
     */
    public static void showMessageNotification(Context context, NotificationManager nm,
            int uid, String content, boolean isNeedShowNotice, boolean parserJsonContent) {
        
        if (parserJsonContent) {
            RobotActionMessage actionMsg = RobotActionMessage.getRobotActionMessage(content);
            content = actionMsg.desc;
        }

        // Checked after the JSON step, so the hide setting overrides parsed and plain content
        // alike with a generic string.
        if (Global.isHideNoticesContentEnabled()) {
	        content = context.getText(R.string.receive_new_chat_msg).toString();
	    }
        
    		if (!Global.isMainFristTime()) {
    			boolean needSound;
    			int notifyId = 0;
    			// 创建新的Notification，并设置图标、标题
    			Notification notification = new Notification(R.drawable.noti_logo,
    					context.getText(R.string.notification_msg_label),
    					System.currentTimeMillis());
    			CharSequence from = null;
    			ChatFriend friend = ChatFriend.getChatFriendByUid(context
    					.getContentResolver(), uid);
    			// A uid missing from the local friends table is shown as a new friend. Otherwise
    			// the friend's name follows the from-label in the title.
    			if (friend == null) {
    				from = context.getText(R.string.notification_msg_new_friend);
    			} else {
    				from = friend.getPossibleName();
    			}
    
    			String title = context.getText(R.string.notification_msg_from)
    					.toString()
    					+ from;
    
    			Intent intent = new Intent();
    			intent.setClass(context, PairChatActivity.class);
    			intent.putExtra("isFromNotification", true);
    			intent.putExtra("uid", uid);
    			intent.putExtra("load_pair_chat_category", "category_from_notification");
    			// No Intent flags here; the update flag belongs to the PendingIntent below.
    			intent.setFlags(0);
    
    			notifyId = context.getResources().getInteger(R.integer.notification_msg_id);
    			// Request code 0 and the same target activity mean each new chat message updates
    			// one existing PendingIntent. Tapping then opens the latest uid's chat.
    			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
    					intent, PendingIntent.FLAG_UPDATE_CURRENT);
    
    			notification.setLatestEventInfo(context, title, content,
    					contentIntent);
    			
    					needSound = Global.isStatusRingtoneEnabled();
    			boolean needVibrate = Global.isStatusVibraEnabled();//震动使用 用户自己设置
    			Log.d(TAG, "needSound:" + needSound + ",needVibrate:"
    					+ needVibrate);
    			showMessageNotificationLocal(context, nm, notification, needSound,
    					needVibrate, isNeedShowNotice, notifyId);
    		}
    }
    // 使用聊天铃声与震动设置发出通知
    public static void showMessageNotification(Context context,
	    NotificationManager nm, boolean isNeedShowNotice, int notifyId) {

	// The empty Notification gets only what showMessageNotificationLocal adds: the LED, sound and
	// vibration defaults, posted under the caller's notifyId.
	if (!Global.isMainFristTime()) {

	    Notification notification = new Notification();

	    boolean needSound = Global.isChatRingtoneEnabled();
	    boolean needVibrate = Global.isChatVibraEnabled();

	    showMessageNotificationLocal(context, nm, notification, needSound,
		    needVibrate, isNeedShowNotice, notifyId);
	}
    }

    /**
     * Shared last step for every path: blinks a green LED for 300 ms on and 1000 ms off, picks the
     * defaults and posts.
     */
    private static void showMessageNotificationLocal(Context context,
            NotificationManager nm, Notification notification,
            boolean needSound, boolean needVibrate, boolean isNeedShowNotice, int notifyId) {
        
        notification.ledARGB = Color.GREEN;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        // This flag is needed for the LED colour and timing set above to take effect.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    		
        if (!isNeedShowNotice) {
            needSound = false;
            needVibrate = false;
        }
        // Worked cases: sound and vibrate both true give both defaults; sound only gives
        // DEFAULT_SOUND; neither leaves defaults as they were.
        if (needSound && needVibrate) {
            notification.defaults = Notification.DEFAULT_SOUND
                    | Notification.DEFAULT_VIBRATE;
        } else if (needSound) {
            notification.defaults = Notification.DEFAULT_SOUND;
        } else if (needVibrate) {
            notification.defaults = Notification.DEFAULT_VIBRATE;
        }
        
        // Checked last, so it overrides everything above, even isNeedShowNotice false: vibration
        // still applies and sound never does.
        if (KKPreferenceManager.isSoundOff()) {
            notification.defaults = Notification.DEFAULT_VIBRATE;
        }
        // Posting with an id already shown replaces that notification.
        nm.notify(notifyId, notification);
    }
}
