/*
 * Runs a sticky background Android service that owns the IM connection and turns server replies
 * into database writes, Global preference updates and numbered messages for bound clients via
 * sendMessage2Client. Inbound replies reach the handler registered in initCommandReceiver. It
 * switches on the command id, and for business, pre-login and system-push commands it dispatches
 * again on business type and subcommand. Outbound work comes from handleClientMessage and the
 * internal mHandler, and both end in sendCommand or sendPrelogin, which first confirm a network.
 * Alarms restart the service every STATUS_RESTART_TIMEOUT seconds and schedule heart checks, and
 * three receivers track network and screen state. onCreate must build the connection and both
 * delegates before anything else touches mConnection, mTalkDelegate or mUserDelegate.
 */
package com.elvara.android.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.KKApplication;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.data.AdMessage;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.Comment;
import com.elvara.android.data.DynamicPhiz;
import com.elvara.android.data.Gift;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.NotificationMsg;
import com.elvara.android.data.PassThroughInfo;
import com.elvara.android.data.Photo;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.FroyoHelper;
import com.elvara.android.helper.IqIdSynchronizer;
import com.elvara.android.helper.LocationHelper;
import com.elvara.android.helper.MediaFileManager;
import com.elvara.android.helper.MemoryDataSharers;
import com.elvara.android.helper.NotificationHelper;
import com.elvara.android.helper.RequestBuilder;
import com.elvara.android.helper.StatManager;
import com.elvara.android.helper.UpdateManager;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.DataUtils;
import com.elvara.android.utils.SU;
import com.elvara.common.CommonConstants;
import com.elvara.common.CommonPreferences;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.common.log.LogS;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.common.utils.TimeWatcher;
import com.elvara.im.ImConfig;
import com.elvara.im.common.EventBus;
import com.elvara.im.conn.BaseConnection;
import com.elvara.im.conn.Credentials;
import com.elvara.im.conn.KKConnection;
import com.elvara.im.conn.ServerAddress;
import com.elvara.im.events.CommandEvent;
import com.elvara.im.events.CommandHandler;
import com.elvara.im.events.ConnectionStateChangedEvent;
import com.elvara.im.events.ConnectionStateChangedHandler;
import com.elvara.im.protocol.BusinessSubRequestCommand;
import com.elvara.im.protocol.BusinessSubResponseCommand;
import com.elvara.im.protocol.IQCommandManager;
import com.elvara.im.protocol.KKCommand;
import com.elvara.im.protocol.SimpleSubResponseCommand;
import com.elvara.im.protocol.breq.DeviceInfoRequest;
import com.elvara.im.protocol.breq.KitChangeListRequest;
import com.elvara.im.protocol.breq.SendGiftRequest;
import com.elvara.im.protocol.breq.SendGroupMsgRequest;
import com.elvara.im.protocol.bresp.AddFriendAttentionResponse;
import com.elvara.im.protocol.bresp.DelCommentsMsgWeiboResponse;
import com.elvara.im.protocol.bresp.DelFriendAttentionResponse;
import com.elvara.im.protocol.bresp.FriendsMatchResponse;
import com.elvara.im.protocol.bresp.GetFriendAttentionResponse;
import com.elvara.im.protocol.bresp.GetOrderNoResponse;
import com.elvara.im.protocol.bresp.KitChangeListResponse;
import com.elvara.im.protocol.bresp.KitLastmodefytimeResponse;
import com.elvara.im.protocol.bresp.LbsSearchResponse;
import com.elvara.im.protocol.bresp.PhotoPraiseResponse;
import com.elvara.im.protocol.bresp.PostComment2Response;
import com.elvara.im.protocol.bresp.ReceiveSendGiftQueryResponse;
import com.elvara.im.protocol.bresp.SendGiftResponse;
import com.elvara.im.protocol.bresp.SendGroupMsgResponse;
import com.elvara.im.protocol.bresp.Tlv2Response;
import com.elvara.im.protocol.bresp.Tlv3Response;
import com.elvara.im.protocol.bresp.UpdatesInfoQueryResponse;
import com.elvara.im.protocol.model.ResourceKit;
import com.elvara.im.protocol.model.ServerProfile;
import com.elvara.im.protocol.model.SystemPushReturn;
import com.elvara.im.protocol.model.UserScore;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.protocol.req.ChatStateRequestCommand;
import com.elvara.im.protocol.req.FindFriendRequestCommand;
import com.elvara.im.protocol.req.FindPasswordRequestCommand;
import com.elvara.im.protocol.req.GetFacePackageRequestCommand;
import com.elvara.im.protocol.req.MessageRequestCommand;
import com.elvara.im.protocol.req.PreLoginRequestCommand;
import com.elvara.im.protocol.req.QuickRegistrationRequestCommand;
import com.elvara.im.protocol.req.ReportRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.protocol.req.SystemPushReturnRequestCommand;
import com.elvara.im.protocol.req.UserScoreRequestCommand;
import com.elvara.im.protocol.resp.BusinessResponseCommand;
import com.elvara.im.protocol.resp.ChatStateResponseCommand;
import com.elvara.im.protocol.resp.ComLogin2ResponseCommand;
import com.elvara.im.protocol.resp.ComLoginResponseCommand;
import com.elvara.im.protocol.resp.FindFriendResponseCommand;
import com.elvara.im.protocol.resp.GetBlackListResponseCommand;
import com.elvara.im.protocol.resp.GetFacePackageResponseCommand;
import com.elvara.im.protocol.resp.GetFreezeResponseCommand;
import com.elvara.im.protocol.resp.GetInfoResponseCommand;
import com.elvara.im.protocol.resp.GetProfileResponseCommand;
import com.elvara.im.protocol.resp.GetUpdatesResponseCommand;
import com.elvara.im.protocol.resp.MessageResponseCommand;
import com.elvara.im.protocol.resp.PreLoginResponseCommand;
import com.elvara.im.protocol.resp.PresenceResponseCommand;
import com.elvara.im.protocol.resp.QuickRegistrationResponseCommand;
import com.elvara.im.protocol.resp.RemoveRelationResponseCommand;
import com.elvara.im.protocol.resp.ReportResponseCommand;
import com.elvara.im.protocol.resp.ResponseCommand;
import com.elvara.im.protocol.resp.ServerClosedResponseCommand;
import com.elvara.im.protocol.resp.SetPhotoIdResponseCommand;
import com.elvara.im.protocol.resp.SetProfileResponseCommand;
import com.elvara.im.protocol.resp.SetRelationResponseCommand;
import com.elvara.im.protocol.resp.SetRemarkResponseCommand;
import com.elvara.im.protocol.resp.SystemPushResponseCommand;
import com.elvara.im.protocol.resp.UserScoreResponseCommand;
import com.elvara.im.protocol.simpreq.GetScoreRequest;
import com.elvara.im.protocol.simpresp.GetFacePackResponse;
import com.elvara.im.protocol.simpresp.GetKD2KBResponse;
import com.elvara.im.protocol.simpresp.GetScoreResponse;
import com.elvara.im.protocol.sppush.EmailBindNoticePushResponse;
import com.elvara.im.utils.PowerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkService extends BaseService {

	private static final String TAG = "TalkService";
	/**
	 * Intent extra read by onStartCommand to choose the start path. A missing extra is treated as
	 * START_TYPE_NORMAL.
	 */
	public static final String PARAM_START_TYPE = "start_type";
	public static final int START_TYPE_NORMAL = 1;
	public static final int START_TYPE_HEART_CHECK = 2;
	public static final int START_TYPE_USER_PRESENT = 3;
	public static final int START_TYPE_ACTIVITY = 4;

	/**
	 * What-codes handled by mHandler. MSG_PROMPT_NOT_AUTHORIZED falls through into
	 * MSG_CLEAR_CACHE, so an auth failure both logs out and drops cached static data. The two
	 * package-private codes are visible to other classes in this package.
	 */
	private static final int MSG_CLEAR_CACHE = 913;
	static final int MSG_PROMPT_NOT_AUTHORIZED = 911;
	static final int MSG_SEND_OUT_UNSENT_FRIEND = 910;

	/**
	 * Period of the repeating restart alarm set by scheduleRetry, in seconds. The alarm first
	 * fires 600 s after scheduling and then every 600 s (600 * 1000 = 600000 ms).
	 */
	private static int STATUS_RESTART_TIMEOUT = 600;

	/**
	 * Value held in mCurrentConnectionState until the connection reports its first state. It
	 * matches neither connected nor loggedIn, so checkConnectionStatus treats the service as
	 * offline until a real state arrives.
	 */
	private static final String NULL_CONNECTION_STATE = "NULL";

	/**
	 * Last state string delivered by the connection's state handler in initConnection.
	 * checkConnectionStatus compares it with connected and loggedIn.
	 */
	private String mCurrentConnectionState;

	/**
	 * True while a client is bound: set in onBind and onRebind, cleared in onUnbind. While false,
	 * checkConnectionStatus clears the connection's user-active flag and may cancel the restart
	 * alarm.
	 */
	public boolean _hasActivityBinded = false;
	public boolean _isStillInFatalState = false;

	/**
	 * Created through initImProtocol in onCreate and set to null in onDestroy. The command handler
	 * returns early when mConnection or mTalkDelegate is null.
	 */
	private BaseConnection mConnection;
	private TalkDelegate mTalkDelegate;
	UserDelegate mUserDelegate;

	/**
	 * Kept so the same instances registered in onCreate can be passed to unregisterReceiver in
	 * onDestroy.
	 */
	private NetworkStateReceiver mNetworkStateReceiver;
	private ScreenOnReceiver mScreenOnReceiver;
	private ScreenOffReceiver mScreenOffReceiver;

	/**
	 * Time of the last run of executeOneDayTasks. It starts at construction time, so the first
	 * location update waits a full day of connected status checks.
	 */
	private long _lastOneHourActionTime = System.currentTimeMillis();
	/**
	 * Set when the ordinary login fails with error 130. It stays set for the life of this service
	 * instance, so every later launchApp call attempts userLogin again.
	 */
	private boolean _isUserLoginFailed = false;

	/**
	 * A Handler built with the no-argument constructor runs on the looper of the thread that
	 * created the service. Both delegates receive it in initImProtocol, so their posts, the worker
	 * threads' posts and this service's posts are handled on one queue.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 124 first notifies clients and then falls through to send the same friend-ask
				// broadcast that 701 sends on its own.
				case 124:
					sendMessage2Client(124, 0, null);
					// falls through to the friend ask broadcast
				case 701: {
					Intent intent = new Intent("com.elvara.action.friendAsk");
					sendBroadcast(intent);
					break;
				}
				case 126:
					sendMessage2Client(126, 0, null);
					break;
				case 1261:
					sendMessage2Client(1261, 0, null);
					break;
				case 152:
					// Media messages that are ready are posted here as 152 by
					// chatSendOutMediaMessage, so the send itself happens on the handler thread
					// rather than on the worker.
					sendCommand((MessageRequestCommand) msg.obj);
					break;
				case 165:
					sendMessage2Client(165, 2, msg.obj);
					break;
				case 167: {
					// The payload is a two-element array of message text and a uid string. Any
					// other length is ignored, and a non-numeric uid throws NumberFormatException
					// on the handler thread.
					String[] internalMsg = (String[]) msg.obj;
					if (internalMsg.length == 2) {
						mUserDelegate.sendMessageInternally(internalMsg[0], Integer.parseInt(internalMsg[1]));
					}
					break;
				}
				case 512:
					break;
				case 514:
					// The friendship JSON is queued before the upload, so it stays pending until a
					// successful set-relation reply (command 10) removes it.
					Global.putTodoUploadFriendship((String) msg.obj);
					mUserDelegate.uploadFriendshipsToServer2();
					break;
				case 521:
					// The download-finished notification is shown only when arg1 is 1 and arg2 is
					// 2. Other combinations are ignored.
					if (msg.arg2 == 2 && msg.arg1 == 1) {
						NotificationHelper.showApkDownloadEndNotification(getApplicationContext(), mNotificationManager);
					}
					break;
				case 603:
					sendMessage2Client(603, 0, null);
					break;
				case 703:
					sendAgreeFriendAsk((Profile) msg.obj);
					break;
				case 801: {
					// The message is recycled after dispatch, so read its payload now
					final String discoveryJson = (String) msg.obj;
					// Discovery processing runs on its own thread so the handler queue is not
					// blocked. 801 passes true and 802 passes false as the second argument.
					new Thread() {
						@Override
						public void run() {
							mUserDelegate.addFriendsWithDiscoveryPush(discoveryJson, true);
						}
					}.start();
					break;
				}
				case 802: {
					final String discoveryJson = (String) msg.obj;
					new Thread() {
						@Override
						public void run() {
							mUserDelegate.addFriendsWithDiscoveryPush(discoveryJson, false);
						}
					}.start();
					break;
				}
				case MSG_SEND_OUT_UNSENT_FRIEND:
					// The payload must be a boxed Integer, which is unboxed for the talk delegate.
					mTalkDelegate.sendOutUnsentFriendMessages((Integer) msg.obj);
					break;
				case MSG_PROMPT_NOT_AUTHORIZED:
					// Logs out locally and hands the payload to clients as message 129. It then
					// falls through to clear cached static data.
					localLogout();
					sendMessage2Client(129, 0, msg.obj);
					// falls through to clearing the cache
				case MSG_CLEAR_CACHE:
					KKApplication.clearCachedStaticData();
					break;
				case 3000:
					// Codes 3000 to 3004 forward straight to UserDelegate fetch tasks. 3001
					// carries a raw ArrayList and 3003 a boxed uid.
					mUserDelegate.initProfileFetchTask();
					break;
				case 3001:
					mUserDelegate.initFetchFriendsUpdatesFromServer((ArrayList) msg.obj);
					break;
				case 3002:
					mUserDelegate.asyncFetchFriendsProfileFromServer();
					break;
				case 3003:
					mUserDelegate.fetchFriendInfoFromServer((Integer) msg.obj);
					break;
				case 3004:
					mUserDelegate.initFriendInfoFetchTask();
					break;
				default:
					Log.w(TAG, "Forgot to catch this handler msg: " + msg);
					break;
			}
		}
	};

	/**
	 * Holds a static wake lock for 2000 ms while setting up. The connection and both delegates are
	 * built before the receivers are registered, so a connectivity broadcast handled afterwards
	 * already finds mConnection. A registered user gets the repeating restart alarm. Otherwise any
	 * pending restart alarm for the same intent is cancelled, so an unregistered install is not
	 * woken repeatedly.
	 */
	@Override
	public void onCreate() {
		PowerUtil.acquireStaticLock(2000);
		mCurrentConnectionState = NULL_CONNECTION_STATE;
		super.onCreate();
		initImProtocol();
		registerNetworkStateReceiver();
		registerScreenOnReceiver();
		registerScreenOffReceiver();
		if (Global.isUserRegistered()) {
			scheduleRetry();
		} else {
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(Global.getTalkServiceStartPendingIntent(this));
		}
	}

	/**
	 * A heart-check start only asks the connection to check the long heartbeat. Activity and
	 * user-present starts do nothing beyond the base class. Any other type, including the default
	 * NORMAL, checks connection status, sends a heartbeat and schedules a heart check 10 s later.
	 * A null intent, which Android passes when it recreates a sticky service, is only logged.
	 * START_STICKY asks the system to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			int startType = intent.getIntExtra(PARAM_START_TYPE, START_TYPE_NORMAL);
			if (startType == START_TYPE_HEART_CHECK) {
				mConnection.checkLongHeartReceived();
			} else if (startType != START_TYPE_ACTIVITY && startType != START_TYPE_USER_PRESENT) {
				checkConnectionStatus();
				mConnection.heartBeat(true, Global.isUserRegistered());
				scheduleHeartCheck(10);
			}
		} else {
			Log.v(TAG, "Start service with NULL intent");
		}
		return START_STICKY;
	}

	/**
	 * Unregisters receivers, flushes the support log when enabled, shuts the connection down and
	 * drops the delegate references, then kills the whole process. The command handler's null
	 * checks cover callbacks that arrive between shutdown and the kill.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mNetworkStateReceiver != null) {
			unregisterReceiver(mNetworkStateReceiver);
		}
		if (mScreenOffReceiver != null) {
			unregisterReceiver(mScreenOnReceiver);
		}
		if (mScreenOffReceiver != null) {
			unregisterReceiver(mScreenOffReceiver);
		}
		if (!Log.isSupportLogDisabled()) {
			Log.flushSupportLog();
		}
		mConnection.shutdown();
		mConnection = null;
		mUserDelegate = null;
		mTalkDelegate = null;
		Process.killProcess(Process.myPid());
	}

	/**
	 * Marks a client as bound and the connection's user as active before returning the binder
	 * supplied by BaseService.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		_hasActivityBinded = true;
		if (mConnection != null) {
			mConnection.mIsUserActive = true;
		}
		return super.onBind(intent);
	}

	/**
	 * Repeats the marking done in onBind and also sends an immediate heartbeat. Because onUnbind
	 * returns true, Android calls onRebind rather than onBind for later clients.
	 */
	@Override
	public void onRebind(Intent intent) {
		_hasActivityBinded = true;
		if (mConnection != null) {
			mConnection.mIsUserActive = true;
		}
		mConnection.heartBeat(true, Global.isUserRegistered());
		super.onRebind(intent);
	}

	/**
	 * Clears the bound flag and the user-active state, and stamps the last active time that
	 * checkConnectionStatus compares against its five-minute limit. Returning true makes the
	 * system call onRebind on the next bind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		_hasActivityBinded = false;
		if (mConnection != null) {
			mConnection.mIsUserActive = false;
		}
		Global.setLastUserActiveTime(System.currentTimeMillis());
		super.onUnbind(intent);
		return true;
	}

	@Override
	public void onLowMemory() {

	}

	/**
	 * IM - init functions
	 */
	private void initImProtocol() {
		// Order matters here. The connection must exist before both delegates, which take it in
		// their constructors, and the command handler is attached last so no reply is processed
		// before the delegates are in place.
		initConnection();
		mTalkDelegate = new TalkDelegate(this, mHandler, mConnection);
		mUserDelegate = new UserDelegate(this, mHandler, mConnection);
		initCommandReceiver();
	}

	/**
	 * Server times arrive in seconds and are scaled to milliseconds. Server time and local time
	 * are stored as a pair taken at the same moment, so systemPushMsgIsTimeout can later relate
	 * device time to server time. If the server's kit time is newer than the stored one, the kit
	 * is marked not fetched and a change list is requested from offset 0. For example, a server
	 * value of 1700 s becomes 1700000 ms and beats a stored 1600000. A score request is sent on
	 * every login.
	 */
	private void resolveLoggedIn(long kitModefytime, long serverTimestampe, int serverId) {
		kitModefytime *= 1000;
		serverTimestampe *= 1000;
		Global.setServerTimestampe(serverTimestampe);
		Global.setLocalTimestampe(System.currentTimeMillis());
		long localKitModefytime = Global.getKitLastmodefytime();
		if (kitModefytime > localKitModefytime) {
			// Fetch kit from server
			Global.setDoneFetchKitList(false);
			sendKitChangeListRequest(localKitModefytime, 0, Gift.RESOURCE_KIT_ID);
		}

		int uid=Global.getCommonUid();
		Log.d(TAG,"uid:"+uid);
		sendUpdateScoreRequest();
		
		Log.d(TAG,"uid:"+uid);
		
	}
	
	/**
	 * Asks for the score of the current user only, as a one-element uid array. The reply (command
	 * 34, case 1 of resolveUserScoreResponse) stores money and score.
	 */
	private void sendUpdateScoreRequest(){
		int uid=Global.getCommonUid();		
		GetScoreRequest getScoreRequest = new GetScoreRequest(new int[] { uid });
		UserScoreRequestCommand userScoreRequestCommand = new UserScoreRequestCommand(getScoreRequest);
		sendCommand(userScoreRequestCommand);
	}

	/**
	 * Parses the login extinfo JSON. The opt getters return an empty string or 0 for missing keys,
	 * so a missing token or a non-positive rate leaves the stored values untouched. The face-pack
	 * sync and the plaza update run only when both a plaza URL and a positive plaza timestamp are
	 * present, so a login without plaza data also skips the face-pack sync. Malformed JSON is
	 * logged and nothing is stored.
	 */
	private void resolveLoggedInExtInfo(String extinfo) {
		try {
			JSONObject jsonObject = new JSONObject(extinfo);
			String plazaUrl = jsonObject.optString("plaza_url");
			int plazaTimestamp = jsonObject.optInt("plaza_timestamp");
			String token = jsonObject.optString("token");
			int rate = jsonObject.optInt("rate");
			int faceUpdateTime = jsonObject.optInt("face_time");

			JSONArray bought = null;
			// isNull is true both for a missing key and for a JSON null. Either way bought stays
			// null, which updateDynamicPhiz treats as no purchases.
			if (!jsonObject.isNull("bought_faces")) {
				bought = jsonObject.getJSONArray("bought_faces");
			}

			if (!SU.isEmpty(token)) {
				Global.setWebAppToken(token);
			}
			if (rate > 0) {
				Global.setKBRate(rate);
			}

			if (SU.isEmpty(plazaUrl) || plazaTimestamp <= 0) {
				Log.w(TAG, "Unexpected: invalid plaza update params");
			} else {
				updateDynamicPhiz(faceUpdateTime, bought);
				updatePalza(plazaTimestamp, plazaUrl);
			}
		} catch (JSONException e) {
			Log.e(TAG, e);
		}
	}

	/**
	 * Purchased face-pack ids from the latest login. updateDynamicPhiz fills the list and
	 * addDynamicPhiz reads it when the face-package reply arrives, then resets it to null.
	 */
	private List<Integer> boughtList = null;

	/**
	 * Syncs each stored face pack with the login data. The update time is set to the server's
	 * value, the bought flag is set for listed ids and cleared for priced packs that are no longer
	 * listed, and each changed pack is written back. needSave is reset after each pack but
	 * needUpdate is not, so once any pack changes its time or paid ownership, every later pack is
	 * rewritten too. A single face-package request then follows.
	 */
	private void updateDynamicPhiz(int time, JSONArray bought) {
		boolean needUpdate = false;
		boolean needSave = false;

		if (bought != null) {
			boughtList = new ArrayList<Integer>();
			for (int i = 0; i < bought.length(); i++) {
				try {
					boughtList.add((Integer) bought.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		List<DynamicPhiz> list = DynamicPhiz.getPhizList(getContentResolver());
		for (DynamicPhiz phiz : list) {
			if (phiz.getUpdateTime() != time) {
				phiz.setUpdateTime(time);
				needUpdate = true;
			}
			if (bought != null) {
				int pName = phiz.getPhizPName();
				// Gaining ownership sets only needSave, which needs a local write but no package
				// refetch. Losing paid ownership sets both flags.
				if (boughtList.contains(pName) && !phiz.isBuy()) {
					phiz.setBuy(true);
					needSave = true;
				} else if (phiz.isBuy() && !boughtList.contains(pName) && phiz.getPrice() > 0) {
					phiz.setBuy(false);
					needUpdate = true;
					needSave = true;
				}
			} else if (phiz.isBuy() && phiz.getPrice() > 0) {
				// With no bought list at all, every priced pack is treated as not owned. Free
				// packs (price 0) keep their flag.
				phiz.setBuy(false);
				needUpdate = true;
				needSave = true;
			}

			if (needUpdate || needSave) {
				phiz.updatePhiz(getContentResolver());
				needSave = false;
			}
		}
		if (needUpdate) {
			GetFacePackageRequestCommand command = new GetFacePackageRequestCommand(Global.getCommonUid());
			sendCommand(command);
		}

	}

	/**
	 * Inserts packages from the face-package reply that savedList does not already contain, as
	 * judged by DynamicPhiz equality. New rows get type 1 and are marked bought when their id is
	 * in boughtList. Packs that already exist are not touched here. boughtList is cleared
	 * afterwards, so a later reply without a new login inserts packs without the bought mark.
	 */
	private void addDynamicPhiz(List<GetFacePackageResponseCommand.PackageInf> list) {
		List<DynamicPhiz> savedList = DynamicPhiz.getPhizList(getContentResolver());

		for (GetFacePackageResponseCommand.PackageInf inf : list) {
			DynamicPhiz phiz = new DynamicPhiz(inf.id, inf.updateTime, inf.price, inf.fieldid, inf.url);
			if (!savedList.contains(phiz)) {
				phiz.setType(1);
				if (boughtList != null && boughtList.contains(phiz.getPhizPName())) {
					phiz.setBuy(true);
				}
				phiz.insertPhiz(getContentResolver());
			}
		}
		boughtList = null;
	}

	/**
	 * The pushed plaza timestamp is converted from seconds with a long multiply, so large values
	 * do not overflow int: 2000000000 s becomes 2000000000000 ms. Only a newer timestamp starts a
	 * download thread. The stored timestamp advances, and clients get 1267, only after the
	 * download reports success, so a failed download is attempted again the next time the same
	 * timestamp arrives.
	 */
	private void updatePalza(int plazaTimestamp, String plazaUrl) {
		long newTimestamp = plazaTimestamp * 1000L; // update to MS
		long lastPlazaTimestamp = Global.getPlazaTimestamp();
		Log.d(TAG, "lastPlazaTimestamp:" + lastPlazaTimestamp + ",newTimestamp:" + newTimestamp + ",plazaUrl:" + plazaUrl);
		if (newTimestamp > lastPlazaTimestamp) {
			Log.v(TAG, "Need to update plaza" + " - lastPlazaTimestamp:" + lastPlazaTimestamp + ", newTimestamp:" + newTimestamp);
			new Thread() {
				@Override
				public void run() {
					if (FroyoHelper.downloadPlazaData(plazaUrl)) {
						Global.setPlazaTimestamp(newTimestamp);
						sendMessage2Client(1267, 0, null);
					}
				}
			}.start();
		} else {
			if (Log.isVerboseEnabled())
				Log.v(TAG, "No need to update plaza");
		}
	}

	/**
	 * Registers the handler that receives server replies. It returns early while the connection or
	 * the talk delegate is null, ignores null commands and then switches on the command id.
	 * Relations, friend updates, most profile replies and attention lists are processed on new
	 * threads. Everything else runs on the thread that delivers the event.
	 */
	private void initCommandReceiver() {
		mConnection.addCommandReceivedHandler(new CommandHandler() {

			@Override
			public void onCommand(CommandEvent event) {
				if (mConnection == null || mTalkDelegate == null) {
					return;
				}
				ResponseCommand command = (ResponseCommand) event.getCommand();
				if (command == null) {
					Log.w(TAG, "Unexpected: received NULL command");
					return;
				}

				if (Log.isVerboseEnabled()) {
					Log.v(TAG, "Received commandId - " + command.mCommand + " (" + Thread.currentThread().getName() + ")");
				}

				switch (command.mCommand) {
					// Commands 5 and 7 both carry chat content, but only 7 has an error path,
					// which hands the failed send back to the talk delegate. A 5 with an error is
					// dropped. A successful message also needs a non-zero sender uid.
					case 5:
					case 7:
						if (command.isErrorResult()) {
							if (command.mCommand == 7) {
								// Message send back with error
								MessageResponseCommand messageResponseCommand = (MessageResponseCommand) command;
								mTalkDelegate.processErrorMessage(messageResponseCommand);
							}
						} else {
							if (command.mFromUid != 0) {
								mTalkDelegate.processMessage(command);
							} else {
								Log.w(TAG, "Unexpected: received msg from friendUid = 0");
							}
						}
						break;
					case 6: {
						PresenceResponseCommand presenceResponseCommand = (PresenceResponseCommand) command;
						// Only presence type 2 is handled, and its content must parse as a uid or
						// the whole callback returns. The handler stores a closeable internal
						// notice, notifies clients with 1294, queues a profile fetch for that uid
						// and posts 3002 so the user delegate runs the fetch.
						int presenceType = presenceResponseCommand.mType;
						switch (presenceType) {
							case 2: {
								String presenceFromUid = presenceResponseCommand.mContent;
								int pUid;
								try {
									pUid = Integer.parseInt(presenceFromUid);
								} catch (Exception e) {
									Log.d(TAG, "Unexpected: presence from uid is not int - " + presenceFromUid);
									return;
								}
								String data = "{uid:" + pUid + "}";
								AdMessage adMessage = AdMessage.getTxtCommentInternalAdmessage(getApplicationContext(), R.string.friend_profile_modify,
										AdMessage.INTERNAL_PRESENCE, data);
								adMessage.closeable = 1;
								adMessage.updateAdmessage(getContentResolver());
								sendMessage2Client(1294, 0, null);
								mUserDelegate.putProfileFetchTask(pUid);
								mHandler.sendMessage(mHandler.obtainMessage(3002));
								break;
							}

							default:
								Log.v(TAG, "Received unkown presence");
								break;
						}
						break;
					}
					case 9:
						mTalkDelegate.processChatState((ChatStateResponseCommand) command);
						break;
					case 10: {
						SetRelationResponseCommand setRelationResponseCommand = (SetRelationResponseCommand) command;
						// The arguments polled for this iq id must be exactly one friendship JSON
						// string, or the reply is ignored. On success that JSON is dropped from
						// the upload to-do list. On error it stays queued.
						String[] relationArgs = IQCommandManager.pollIqCommand(setRelationResponseCommand.mIqId);
						if (relationArgs != null && relationArgs.length == 1) {
							String relationJson = relationArgs[0];
							if (setRelationResponseCommand.isErrorResult()) {
								Log.e(TAG, "Uncaught error: set relation" + " - " + setRelationResponseCommand.mErrorCode);
							} else {
								Global.removeTodoUploadFriendship(relationJson);
							}
						}
						break;
					}
					case 11: {
						RemoveRelationResponseCommand removeRelationResponseCommand = (RemoveRelationResponseCommand) command;
						// The single polled argument is the removed friend's uid. Success drops
						// the uid from the pending-delete list and sends 1253. Failure sends 1254
						// and leaves the uid pending.
						String[] removeArgs = IQCommandManager.pollIqCommand(removeRelationResponseCommand.mIqId);
						if (removeArgs != null && removeArgs.length == 1) {
							int friendUid2 = Integer.parseInt(removeArgs[0]);
							if (removeRelationResponseCommand.isErrorResult()) {
								sendMessage2Client(1254, 0, null);
								Log.e(TAG, "remove relation error");
							} else {
								Global.removeTodoDeleteFriendId(friendUid2);
								sendMessage2Client(1253, 0, null);
							}
						}
						break;
					}
					case 13:
						if (command.isErrorResult()) {
							sendMessage2Client(1244, 0, null);
						} else {
							sendMessage2Client(1242, 0, null);
						}
						break;
					case 14: {
						GetBlackListResponseCommand getBlackListResponseCommand = (GetBlackListResponseCommand) command;
						// An error clears the done flag so the blacklist is fetched again later.
						// Success passes the uid array to the user delegate.
						if (command.isErrorResult()) {
							Global.setDoneFetchBlackList(false);
						} else {
							int[] uids = getBlackListResponseCommand.mUids;
							mUserDelegate.processGotBlackList(uids);
						}
						break;
					}
					case 19:
						// command is effectively final, so the anonymous worker threads can
						// capture it.
						new Thread() {
							@Override
							public void run() {
								mUserDelegate.processGotRelations(command);
							}
						}.start();
						break;
					case 20:
						new Thread() {
							@Override
							public void run() {
								GetUpdatesResponseCommand getUpdatesResponseCommand = (GetUpdatesResponseCommand) command;
								mUserDelegate.processFriendUpdates(getUpdatesResponseCommand);
							}
						}.start();
						break;
					case 21: {
						// A profile reply whose positive iq id matches the client's latest profile
						// request goes straight to that client as 1218, carrying the first server
						// profile, and only if at least one profile parsed. With no callback the
						// compared id stays 0. That reply, and every other reply, is stored by the
						// user delegate on a new thread.
						int fetchProfileIqId = 0;
						try {
							if (mRemoteServiceCallback != null) {
								fetchProfileIqId = mRemoteServiceCallback.getLastestFetchUserProfileIqId();
							}
						} catch (NullPointerException e) {
							Log.d(TAG, "mRemoteServiceCallback is null", e);
							break;
						} catch (RemoteException e) {
							Log.d(TAG, "RemoteServiceCallBack call getLastestFetchUserProfileIqId method exception", e);
						}
						if (command.mIqId > 0 && command.mIqId == fetchProfileIqId) {
							GetProfileResponseCommand getProfileResponseCommand = (GetProfileResponseCommand) command;
							int correctCount = getProfileResponseCommand.correctCount;
							if (correctCount > 0) {
								sendMessage2Client(1218, 3, getProfileResponseCommand.serverProfile[0]);
							}
						} else {
							new Thread() {
								@Override
								public void run() {
									mUserDelegate.processGotServerProfile(command);
								}
							}.start();
						}
						break;
					}
					case 23: {
						// Persists whether the last profile update failed, then reports 1250 on
						// success or 1251 on failure.
						SetProfileResponseCommand setProfileResponseCommand = (SetProfileResponseCommand) command;
						if (setProfileResponseCommand.isErrorResult()) {
							Log.e(TAG, "Set profile error");
							Global.setProfileUpdateFail(true);
							sendMessage2Client(1251, 0, null);
						} else {
							Log.d(TAG, "Set profile OK");
							Global.setProfileUpdateFail(false);
							sendMessage2Client(1250, 0, null);
						}
						break;
					}
					// Handles the ordinary login reply. Error 130 stores a quit notice (1295 if
					// stored), marks the login failed for launchApp and drops the connection.
					// Errors 119 and 118 carry a number of seconds in the reason: a numeric reason
					// logs out and shows the account or device freeze, anything else is only
					// logged. Other errors send 1236. On success stale quit notices are removed,
					// the clock, kit and extinfo are handled, and clients get 1235.
					case 26: {
						if (command.isErrorResult()) {
							Log.w(TAG, "Failed to login");
							if (command.mErrorCode == 130) {
								if (AdMessage.sendQuitInternalAdMessage(getApplicationContext(), Global.getCommonUid(), command.mErrorReason)) {
									sendMessage2Client(1295, 0, null);
								}
								_isUserLoginFailed = true;
								mConnection.disconnectReally();
							} else if (command.mErrorCode == 119) {
								if (!SU.isEmpty(command.mErrorReason)) {
									// matches needs the whole reason to be digits, so parseInt
									// below only sees unsigned numbers such as 86400.
									if (command.mErrorReason.matches("[0-9]+")) {
										// logout
										localLogout();
										int frozenAccountDays = Common.getDayNumBySeconds(Integer.parseInt(command.mErrorReason));
										Common.accountIsFreezing(TalkService.this, frozenAccountDays);
									} else {
										Log.w(TAG, "the account frozen time is format error !!!");
									}

								} else {
									Log.d(TAG, "command error reason is null !!!");
								}
							} else if (command.mErrorCode == 118) {
								if (!SU.isEmpty(command.mErrorReason)) {
									if (command.mErrorReason.matches("[0-9]+")) {
										// logout
										localLogout();

										int frozenDeviceDays = Common.getDayNumBySeconds(Integer.parseInt(command.mErrorReason));
										Common.devicesIsFreezing(TalkService.this, frozenDeviceDays);

									} else {
										Log.w(TAG, "the device frozen time is format error !!!");
									}
								} else {
									Log.d(TAG, "command error reason is null !!!");
								}
							} else {
								sendMessage2Client(1236, 0, null);
							}
						} else {
							AdMessage.deleteQuitAdMsg(getContentResolver());
							ComLoginResponseCommand comLoginResponseCommand = (ComLoginResponseCommand) command;
							resolveLoggedIn(comLoginResponseCommand.kitModefytime, comLoginResponseCommand.serverTimestampe, comLoginResponseCommand.serverId);
							resolveLoggedInExtInfo(comLoginResponseCommand.extinfo);
							sendMessage2Client(1235, 0, null);
						}
						break;
					}
					// Generic business replies are unwrapped into business type, iq id and
					// subcommand and routed through resolveSubCommand. Errors are only logged.
					case 27:
						if (command.isErrorResult()) {
							Log.w(TAG, "Buiness error - " + command.mErrorCode + ", " + command.mErrorReason);
						} else {
							BusinessResponseCommand businessResponseCommand = (BusinessResponseCommand) command;
							int businessType = businessResponseCommand.businessType;
							int iqId = businessResponseCommand.mIqId;
							BusinessSubResponseCommand subResponseCommand = businessResponseCommand.subcommand;
							resolveSubCommand(businessType, iqId, subResponseCommand);
						}
						break;
					case 28: {
						FindFriendResponseCommand findFriendResponseCommand = (FindFriendResponseCommand) command;
						if (command.isErrorResult()) {
							Log.w(TAG, "Find friend error - " + command.mErrorCode + ", " + command.mErrorReason);
						} else {
							Profile profile = null;
							// At most one profile is expected. A count above one is logged and
							// clients receive a null profile, as they do for zero results.
							if (findFriendResponseCommand.count > 1) {
								Log.w(TAG, "Unexpected: find friend returned more than one result.");
							} else if (findFriendResponseCommand.count == 1) {
								profile = Profile.convertFrom(findFriendResponseCommand.serverProfiles.get(0));
							}
							sendMessage2Client(1106, 3, profile);
						}
						break;
					}
					case 32:
						if (command.isErrorResult()) {
							Log.w(TAG, "Buiness error - " + command.mErrorCode + ", " + command.mErrorReason);
						} else {
							// System pushes are acknowledged in one batch. A msg id already stored
							// as an ad or a notification gets a give-up reply and is not processed
							// again. Otherwise a receive acknowledgement is added and the push is
							// either reported as timed out or handled by
							// resolveSystemPushSubCommand. Pushes that are not of the current
							// version get no acknowledgement.
							SystemPushResponseCommand systemPushResponseCommand = (SystemPushResponseCommand) command;
							if (systemPushResponseCommand.isCurrentVersion()) {
								int businessType = systemPushResponseCommand.businessType;
								int msgId = systemPushResponseCommand.msgId;
								int msgType = systemPushResponseCommand.msgType;
								int timeout = systemPushResponseCommand.timeout;
								BusinessSubResponseCommand subResponseCommand = systemPushResponseCommand.businessSubResponseCommand;
								ArrayList<SystemPushReturn> systemPushReturns = new ArrayList<SystemPushReturn>();
								if (AdMessage.haveCommonAdMsgId(getContentResolver(), msgId) || NotificationMsg.haveCommonNotiMsgId(getContentResolver(), msgId)) {
									SystemPushReturn systemPushReturn = new SystemPushReturn(businessType, msgId, msgType, SystemPushReturn.OPT_MSG_RE_RECEIVED_GIVE_UP, null);
									systemPushReturns.add(systemPushReturn);
								} else {
									SystemPushReturn systemPushReturn = new SystemPushReturn(businessType, msgId, msgType, SystemPushReturn.OPT_MSG_RECEIVE, null);
									systemPushReturns.add(systemPushReturn);
									// timeout is in seconds and is widened to long before scaling:
									// 3600 becomes 3600000 ms. Business 8 subcommand 10 skips this
									// check because its ad handling checks the timeout itself and
									// sends its own timeout reply.
									if (systemPushMsgIsTimeout(timeout * 1000L) && !(businessType == 8 && subResponseCommand.mSubcommand == 10)) {
										Log.w(TAG, "system push msg is timeout !!!");
										SystemPushReturn systemPushReturn1 = new SystemPushReturn(businessType, msgId, msgType, SystemPushReturn.OPT_MSG_TIMEOUT, null);
										systemPushReturns.add(systemPushReturn1);
									} else {
										resolveSystemPushSubCommand(businessType, msgId, msgType, timeout, subResponseCommand);
									}
								}
								SystemPushReturnRequestCommand systemPushReturnRequestCommand = new SystemPushReturnRequestCommand(systemPushReturns);
								sendCommand(systemPushReturnRequestCommand);
							}

						}
						break;
					case 33: {
						if (command.isErrorResult()) {
							Log.w(TAG, "Buiness error - " + command.mErrorCode + ", " + command.mErrorReason);
						} else {
							// Pre-login replies share resolveSubCommand with business replies and
							// are keyed the same way, by business type, iq id and subcommand.
							PreLoginResponseCommand peLoginBusinessResponseCommand = (PreLoginResponseCommand) command;
							int businessType = peLoginBusinessResponseCommand.businessType;
							int iqId = peLoginBusinessResponseCommand.mIqId;
							BusinessSubResponseCommand subResponseCommand = peLoginBusinessResponseCommand.businessSubResponseCommand;
							resolveSubCommand(businessType, iqId, subResponseCommand);
						}
						break;
					}
					case 34: {
						// On error the score is marked not fetched so it is requested again, and
						// clients get 1222.
						if (command.isErrorResult()) {
							Global.setDoneFetchScore(false);
							sendMessage2Client(1222, 0, null);
							Log.w(TAG, "Get Userscore error - " + command.mErrorCode + ", " + command.mErrorReason);
						} else {
							UserScoreResponseCommand userScoreResponseCommand = (UserScoreResponseCommand) command;
							resolveUserScoreResponse(userScoreResponseCommand.mSubCommand, userScoreResponseCommand.mSimpleSubResponseCommand, userScoreResponseCommand.mIqId);
						}
						break;
					}
					case 35:
						// The quick-registration reply is dropped when there is no client
						// callback, when the callback throws, or when the client already declared
						// the request timed out. In that last case the client's status is reset
						// first.
						try {
							if (mRemoteServiceCallback == null) {
								break;
							} else if (mRemoteServiceCallback.isQuickRegisterTimeout()) {
								mRemoteServiceCallback.resetQuickRegisterStatus();
								if (Log.isVerboseEnabled())
									Log.i(TAG, "QuickRegister is Timeout");
								break;
							}
						} catch (NullPointerException e) {
							Log.d(TAG, "mRemoteServiceCallback is null", e);
							break;
						} catch (RemoteException e) {
							Log.d(TAG, "RemoteServiceCallBack call isQuickRegisterTimeout exception", e);
							break;
						}

						// Only errors 124 and 118 have their own client messages. Other errors are
						// only logged.
						if (command.isErrorResult()) {
							if (command.mErrorCode == 124) {
								sendMessage2Client(1229, 0, null);
							} else if (command.mErrorCode == 118) {
								sendMessage2Client(1298, 2, command.mErrorReason);
							}
							Log.w(TAG, "Quick register error - " + command.mErrorCode + ", " + command.mErrorReason);
						} else {
							QuickRegistrationResponseCommand quickRegistrationResponseCommand = (QuickRegistrationResponseCommand) command;
							resolveQuickRegistrationResponse(quickRegistrationResponseCommand);
						}
						break;
					case 36:
						// Unlike 35 and 37, a missing callback or a failing callback does not drop
						// this login reply. Only an explicit timeout reported by the client does.
						try {
							if (mRemoteServiceCallback != null) {
								if (mRemoteServiceCallback.isLoginTimeout()) {
									mRemoteServiceCallback.resetLoginStatus();
									if (Log.isVerboseEnabled())
										Log.i(TAG, "ComLogin2 is Timeout");
									break;
								}
							} else {
								Log.d(TAG, "ComLogin2 mRemoteServiceCallback is null");
							}
						} catch (NullPointerException e) {
							Log.d(TAG, "mRemoteServiceCallback is null", e);
						} catch (RemoteException e) {
							Log.d(TAG, "RemoteServiceCallBack call isLoginTimeout exception", e);
						}

						if (command.isErrorResult()) {
							// Any login error wipes the stored password before reporting 1230,
							// 1243, 1297 or 1298 for the matching codes.
							Global.setUserPasswordNone();
							if (command.mErrorCode == 102) {
								sendMessage2Client(1230, 0, null);
							} else if (command.mErrorCode == 130) {
								sendMessage2Client(1243, 2, command.mErrorReason);
							} else if (command.mErrorCode == 119) {
								sendMessage2Client(1297, 2, command.mErrorReason);

							} else if (command.mErrorCode == 118) {
								sendMessage2Client(1298, 2, command.mErrorReason);
							}

							Log.w(TAG, "ComLogin2 error - " + command.mErrorCode + ", " + command.mErrorReason);
						} else {
							ComLogin2ResponseCommand comLogin2ResponseCommand = (ComLogin2ResponseCommand) command;
							// Order on success: resolveUserComLogin2Response reconciles local data
							// and stores the credentials, the connection takes the uid if it is
							// positive and is marked logged in, and only then are clock, kit and
							// extinfo handled as for an ordinary login.
							int loggedInUid = comLogin2ResponseCommand.serverProfile.uid;
							resolveUserComLogin2Response(comLogin2ResponseCommand);
							Log.v(TAG, "param" + ':' + "loggedInUid" + " - " + loggedInUid);
							if (loggedInUid > 0) {
								mConnection.getCredentials().setUid(loggedInUid);
							}
							mConnection.setLoggedIn();
							resolveLoggedIn(comLogin2ResponseCommand.kitModefytime, comLogin2ResponseCommand.serverTimestampe, comLogin2ResponseCommand.serverId);
							resolveLoggedInExtInfo(comLogin2ResponseCommand.extinfo);
						}
						break;
					case 37:
						try {
							if (mRemoteServiceCallback == null) {
								break;
							} else if (mRemoteServiceCallback.isModefyPasswordTimeout()) {
								mRemoteServiceCallback.resetModefyPasswordStatus();
								if (Log.isVerboseEnabled())
									Log.i(TAG, "ModefyPassword is Timeout");
								break;
							}
						} catch (NullPointerException e) {
							Log.d(TAG, "mRemoteServiceCallback is null", e);
							break;
						} catch (RemoteException e) {
							Log.d(TAG, "RemoteServiceCallBack call isModefyPasswordTimeout exception", e);
							break;
						}

						// Error 125 sends 1306 and keeps the pending new password. Any other error
						// drops it and sends 1224. Success copies the pending password into the
						// stored password and into the connection's credentials before clearing
						// it.
						if (command.isErrorResult()) {
							if (command.mErrorCode == 125) {
								sendMessage2Client(1306, 0, null);
							} else {
								sendMessage2Client(1224, 0, null);
								Global.setUserModefyPasswordNone();
								Log.w(TAG, "Modefy password error - " + command.mErrorCode + ", " + command.mErrorReason);
							}
						} else {
							Global.setCommonUserPassword(Global.getUserModefyPassword());
							mConnection.getCredentials().setPassword(Global.getCommonUserPassword());
							Global.setUserModefyPasswordNone();
							sendMessage2Client(1223, 0, null);
						}
						break;
					case 38:
						// Error 126 gets its own client message (1266). All other errors share
						// 1232.
						if (command.isErrorResult()) {
							if (command.mErrorCode == 126) {
								sendMessage2Client(1266, 0, null);
							} else {
								sendMessage2Client(1232, 0, null);
							}
							Log.w(TAG, "Find password error - " + command.mErrorCode + ", " + command.mErrorReason);
						} else {
							sendMessage2Client(1231, 0, null);
						}
						break;
					case 39:
						command.isErrorResult();
						break;
					case 40: {
						// For report type 1, success is recorded only when the serial number
						// matches the one stored at registration, and the stored serial is then
						// reset to -1. Report type 2 only notifies clients: 1259 on success, 1260
						// on error.
						ReportResponseCommand reportResponseCommand = (ReportResponseCommand) command;
						if (command.isErrorResult()) {
							if (reportResponseCommand.reportType == 2) {
								sendMessage2Client(1260, 0, null);
							}
						} else {
							if (reportResponseCommand.reportType == 1) {
								if (!Global.isReportRegisterSuccess()) {
									int serialNo = Global.getRegisterSuccessSerialNo();
									if (serialNo == reportResponseCommand.serialNo) {
										Global.setRegisterSuccessSerailNo(-1);
										Global.setReportRegisterSuccess(true);
									}
								}
							} else if (reportResponseCommand.reportType == 2) {
								sendMessage2Client(1259, 0, null);
							}
						}
						break;
					}
					case 41: {
						// Subcommand 2 carries one user's info. The current user's own info is
						// stored and announced with 1285. Another user's info is forwarded as 1248
						// only for the client's latest positive iq id, and iq id 0 marks a
						// background fetch stored by the user delegate. Subcommand 1 carries a
						// list whose kind is chosen by mReqTypeOrUid (6, 7, 4 or 3) and sent to
						// the matching delegate processor. On error, 1249 is sent only for the
						// client's latest iq id.
						GetInfoResponseCommand getInfoResponseCommand = (GetInfoResponseCommand) command;
						int getInfoIqId = 0;
						try {
							if (mRemoteServiceCallback != null) {
								getInfoIqId = mRemoteServiceCallback.getLastestGetInfoIqId();
							}
						} catch (NullPointerException e) {
							Log.d(TAG, "mRemoteServiceCallback is null", e);
						} catch (RemoteException e) {
							Log.d(TAG, "RemoteServiceCallBack call getLastestGetInfoIqId method exception", e);
						}
						Log.d(TAG, "GetInfo,iqid:" + getInfoResponseCommand.mIqId + ",lastIqid:" + getInfoIqId);
						if (command.isErrorResult()) {
							if (getInfoResponseCommand.mIqId == getInfoIqId) {
								sendMessage2Client(1249, 0, null);
							}
							Log.w(TAG, "GetInfo error - " + command.mErrorCode + ", " + command.mErrorReason);
						} else {
							if (getInfoResponseCommand.mSubCmd == 2) {
								if (getInfoResponseCommand.mReqTypeOrUid == Global.getCommonUid()) {
									mUserDelegate.processMyInfoRespContent(getInfoResponseCommand.mRespInfo);
									sendMessage2Client(1285, 0, null);
								} else {
									if (getInfoResponseCommand.mIqId == getInfoIqId && getInfoResponseCommand.mIqId > 0) {
										sendMessage2Client(1248, 2, getInfoResponseCommand.mRespInfo);
										Log.d(TAG, "GetInfo,mRespInfo:" + getInfoResponseCommand.mRespInfo);
									} else if (getInfoResponseCommand.mIqId == 0) {
										mUserDelegate.processFriendInfoRespContent(getInfoResponseCommand.mRespInfo);
									}
								}

							} else if (getInfoResponseCommand.mSubCmd == 1) {
								int type = getInfoResponseCommand.mReqTypeOrUid;
								if (type == 6) {
									mUserDelegate.processFriendInfos(getInfoResponseCommand.mRespInfo);
								} else if (type == 7) {
									mUserDelegate.processAttentionInfos(getInfoResponseCommand.mRespInfo);
								} else if (type == 4) {
									mUserDelegate.processConcernedInfos(getInfoResponseCommand.mRespInfo);
								} else if (type == 3) {
									mUserDelegate.processBlackFriendInfos(getInfoResponseCommand.mRespInfo);
								}
							}
						}
						break;
					}
					case 42: {
						// A positive frozen-seconds value logs out and shows the account freeze in
						// days. Zero or a negative value is only logged.
						GetFreezeResponseCommand getFreezeResponseCommand = (GetFreezeResponseCommand) command;				
						Log.d(TAG, "getFreeze ,uid: " + getFreezeResponseCommand.mUid + ",frozen second time: " + getFreezeResponseCommand.mFrozenSeconds);
						if (command.isErrorResult()) {
							Log.w(TAG, "getFreeze error - " + command.mErrorCode + ", " + command.mErrorReason);
						} else {
							if (getFreezeResponseCommand.mFrozenSeconds > 0) {
								// logout
								localLogout();
								Common.accountIsFreezing(TalkService.this, Common.getDayNumBySeconds(getFreezeResponseCommand.mFrozenSeconds));
							} else {
								Log.d(TAG, "the online get account frozen time is invalid !!!");
							}

						}
						
						break;
					}
					case 43: {
						SetPhotoIdResponseCommand setPhotoIdResponseCommand = (SetPhotoIdResponseCommand) command;
						if (setPhotoIdResponseCommand.isErrorResult()) {
							// Only error 120 is reported to clients, as 1300.
							if (command.mErrorCode == 120) {
								sendMessage2Client(1300, 0, null);
							}
							Log.w(TAG, "Set photoId error");
						} else {
							Log.d(TAG, "Set photoId OK");
							sendMessage2Client(1299, 0, null);
						}
						break;
					}
					case 44: {
						SetRemarkResponseCommand setRemarkResponseCommand = (SetRemarkResponseCommand) command;
						if (setRemarkResponseCommand.isErrorResult()) {
							Log.d(TAG, "error code is:" + command.mErrorCode);
							sendMessage2Client(1303, 0, null);
						} else {
							Log.d(TAG, "Set Remark OK");
							sendMessage2Client(1302, 0, null);
						}
						break;
					}
					case 45: {
						// New packages in the face-package reply are inserted by addDynamicPhiz,
						// which also consumes the bought list saved at login.
						GetFacePackageResponseCommand faceCommand = (GetFacePackageResponseCommand) command;
						List<GetFacePackageResponseCommand.PackageInf> list = faceCommand.getPackageInf();
						if (list != null) {
							addDynamicPhiz(list);
						}
						break;
					}
					case 255: {
						ServerClosedResponseCommand serverClosedResponseCommand = (ServerClosedResponseCommand) command;
						// A crc32 of 0 is ignored. Any other value that differs from the local
						// registration id's crc logs the user out locally and calls
						// Common.multiLogin.
						int respCrc32 = serverClosedResponseCommand.regIdCrc32;
						if (respCrc32 != 0 && respCrc32 != Global.getRegidCrc32()) {
							// Exit by server
							Log.d(TAG, "The client need to exit: Server closed regId crc32 - " + serverClosedResponseCommand.regIdCrc32);
							localLogout();
							Common.multiLogin(TalkService.this);
						}
						break;
					}
					default:
						if (Log.isVerboseEnabled()) {
							Log.v(TAG, "Got a command not catch - " + KKCommand.getCommandName(command.mCommand));
						}
						break;
				}
			}

		});
	}

	/**
	 * When a uid other than the stored one logs in, all local user data is wiped. When the same
	 * user logs in again, the fetch flags are reset so the attention, blacklist, relation and
	 * concerned lists are fetched again. With no stored uid (0 or less) neither happens. The
	 * password is read before a possible wipe and stored again by resolveCommonRegAndComLogin2.
	 */
	private void resolveUserComLogin2Response(ComLogin2ResponseCommand comLogin2ResponseCommand) {
		String password = Global.getCommonUserPassword();
		if (Global.getCommonUid() > 0 && Global.getCommonUid() != comLogin2ResponseCommand.serverProfile.uid) {
			clearLocalStorageData();
		} else if (Global.getCommonUid() > 0) {
			Global.setDoneFetchAttentionList(false);
			Global.setDoneFetchBlackList(false);
			Global.setDoneFetchRelation(false);
			Global.setDoneFetchConcernedList(false);
		}
		// Clears the flag that userLogin(int, String) sets before an account login.
		mConnection.mIsNowComLogin2 = false;
		resolveCommonRegAndComLogin2(comLogin2ResponseCommand.serverProfile, null, password, false);
		sendMessage2Client(1227, 3, comLogin2ResponseCommand.serverProfile);
	}

	/**
	 * Wipes one user's data in a single batch on the provider authority: all chat messages, chat
	 * friends other than friendType 1, flags and last message on the friends that remain, ads,
	 * notifications, photos and received gifts. Gifts of other types stay. A batch failure is only
	 * logged, and the user config is still cleared and clients still get 1292.
	 */
	private void clearLocalStorageData() {
		ContentResolver cr = getContentResolver();

		ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();

		contentProviderOperations.add(ContentProviderOperation.newDelete(ChatMsg.URI_CHAT_MSG).build());

		// should delete chat friends except internal friend
		contentProviderOperations.add(ContentProviderOperation.newDelete(ChatFriend.URI_CHATFRIEND).withSelection("friendType!=1", null).build());
		ContentValues chatFriendValues = new ContentValues();
		chatFriendValues.put(ChatFriend.ATTENTION, ChatFriend.UNATTENTION_STATUS);
		chatFriendValues.put(ChatFriend.IS_BLACK, ChatFriend.UNBLACKSTATUS);
		chatFriendValues.put(ChatFriend.LAST_MESSAGE, "");
		// Runs after the delete and has no selection, so it resets the attention, black and
		// last-message columns on every remaining friend row.
		contentProviderOperations.add(ContentProviderOperation.newUpdate(ChatFriend.URI_CHATFRIEND).withValues(chatFriendValues).build());

		contentProviderOperations.add(ContentProviderOperation.newDelete(AdMessage.URI_AD_MSG).build());

		contentProviderOperations.add(ContentProviderOperation.newDelete(NotificationMsg.URI_NOTIFICATION_MSG).build());

		contentProviderOperations.add(ContentProviderOperation.newDelete(Photo.URI_PHOTO).build());

		contentProviderOperations.add(ContentProviderOperation.newDelete(Gift.URI_GIFT).withSelection(Gift.TYPE + "=?", new String[] { String.valueOf(Gift.RECEIVE_TYPE) }).build());
		try {
			cr.applyBatch("com.elvara.android", contentProviderOperations);
		} catch (RemoteException e) {
			Log.d(TAG, "clearData,RemoteException", e);
		} catch (OperationApplicationException e) {
			Log.d(TAG, "clearData,OperationApplicationException", e);
		}
		Log.d(TAG, "clearLocalStorageData");
		Global.clearUserAllConfig();
		sendMessage2Client(1292, 0, null);
	}

	/**
	 * Shared tail of registration and account login. It builds the user's own chat-friend entry,
	 * restarts the repeating alarm and stores the account id from exinfo when present. It posts a
	 * welcome text to chat 3615 for a new user, and for a returning user only when no chat friend
	 * 3615 exists yet. The password, new-user flag and uid are stored last, and the avatar cache
	 * entry for the new uid is dropped so it is loaded fresh.
	 */
	private void resolveCommonRegAndComLogin2(ServerProfile profile, String phoneNumber, String password, boolean isNew) {
		mUserDelegate.generateMyselfChatFriend(profile.uid, phoneNumber, profile);
		scheduleRetry();
		String info;
		if (!SU.isEmpty(profile.exinfo)) {
			try {
				Global.setUserAccountID(new JSONObject(profile.exinfo).optString("account_id"));
				Global.setAppUserAccountId(Global.getUserAcountID());
			} catch (JSONException e) {
				Log.d(TAG, "Parse exinfo error, cannot set user account");
			}
		}
		if (isNew) {
			info = getString(R.string.registered_welcome);
			mUserDelegate.sendMessageInternally(info, 3615);
		} else {
			ChatFriend robot = ChatFriend.getChatFriendByUid(getContentResolver(), 3615);
			if (robot == null) {
				info = getString(R.string.registered_again);
				mUserDelegate.sendMessageInternally(info, 3615);
			}
		}
		Global.setCommonUserPassword(password);
		Global.setNewUser(isNew);
		Global.setCommonUid(profile.uid);
		ImConfig.LOGIN_UID = profile.uid;
		AvatarCache.remove(Global.getCommonUid());
	}

	/**
	 * Chooses a login path after quick registration. An exinfo with a positive account_id uses the
	 * ordinary uid and password login. A null or empty exinfo, or an account_id of 0, resets the
	 * client's login status and logs in with type 1 using the uid as the account. Malformed exinfo
	 * starts no login at all.
	 */
	private void userComLogin(ServerProfile profile, int uid, String password) {
		String extinfo = profile.exinfo;
		if (extinfo != null && !"".equals(extinfo)) {
			try {
				JSONObject jsonObject = new JSONObject(extinfo);
				int account_id = jsonObject.optInt("account_id");
				if (account_id > 0) {
					userLogin();
				} else {
					try {
						if (mRemoteServiceCallback != null) {
							mRemoteServiceCallback.resetLoginStatus();
						}
						userLogin(1, String.valueOf(uid));
					} catch (NullPointerException e) {
						Log.d(TAG, "mRemoteServiceCallback is null", e);
					} catch (RemoteException e) {
						Log.d(TAG, "userComLogin RemoteServiceCallBack call resetLoginStatus method exception", e);
					}
				}
			} catch (JSONException e) {
			}
		} else {
			try {
				if (mRemoteServiceCallback != null) {
					mRemoteServiceCallback.resetLoginStatus();
				}
				userLogin(1, String.valueOf(uid));
			} catch (NullPointerException e) {
				Log.d(TAG, "mRemoteServiceCallback is null", e);
			} catch (RemoteException e) {
				Log.d(TAG, "userComLogin RemoteServiceCallBack call resetLoginStatus method exception", e);
			}
		}
	}

	/**
	 * Treats the new uid as a fresh user. Local data is wiped, the register-success report is
	 * marked not done, the uid and the server-issued password are stored for a new user, and a
	 * login is started. Clients then get 1225 followed by 120. Only the uid is set on the profile
	 * built here.
	 */
	private void resolveQuickRegistrationResponse(QuickRegistrationResponseCommand quickRegistrationResponseCommand) {
		ServerProfile serverProfile = new ServerProfile();
		serverProfile.uid = quickRegistrationResponseCommand.myUid;
		clearLocalStorageData();
		Global.setReportRegisterSuccess(false);
		resolveCommonRegAndComLogin2(serverProfile, null, quickRegistrationResponseCommand.password, true);
		userComLogin(serverProfile, quickRegistrationResponseCommand.myUid, quickRegistrationResponseCommand.password);
		sendMessage2Client(1225, 0, null);
		// REGISTER_RETURN_OK, which the phone registration (CheckAndRegisterActivity) waits for
		sendMessage2Client(120, 0, null);
	}

	/**
	 * Case 1 stores money and score from the first entry, since the request named one uid, and
	 * marks the score fetched even for an empty list. Case 2 stores the converted values and sends
	 * 1221. Case 6 stores only money and passes the iq id back with 1310. Other subcommands are
	 * ignored.
	 */
	private void resolveUserScoreResponse(int subCommand, SimpleSubResponseCommand simpleSubResponseCommand, int iqid) {
		switch (subCommand) {
			case 1: {
				GetScoreResponse getScoreResponse = (GetScoreResponse) simpleSubResponseCommand;
				ArrayList<UserScore> userScores = getScoreResponse.userScores;

				if (userScores != null && userScores.size() > 0) {
					int kkMoney = userScores.get(0).kMoney;
					int kd = userScores.get(0).score;
					Global.setMyKKMoney(kkMoney);
					Global.setMyKKKd(kd);
				}
				Global.setDoneFetchScore(true);
				sendMessage2Client(1210, 3, userScores);
				break;
			}
			case 2:
				GetKD2KBResponse getKD2KBResponse = (GetKD2KBResponse) simpleSubResponseCommand;
				int score = getKD2KBResponse.score;
				int kMoney = getKD2KBResponse.kMoney;
				Global.setMyKKMoney(kMoney);
				Global.setMyKKKd(score);
				sendMessage2Client(1221, 0, null);
				break;

			// getfacepack
			case 6:
				GetFacePackResponse response = (GetFacePackResponse) simpleSubResponseCommand;
				Log.d(TAG, "xgwtest" + response.toString());
				Global.setMyKKMoney(response.kMoney);
				sendMessage2Client(1310, 1, iqid);
				break;
		}
	}

	/**
	 * A timeout of 0 means no limit. Otherwise the server and local times saved at login are
	 * passed with the timeout in ms to DataUtils.isTimeout, so the difference between the device
	 * clock and the server clock can be taken into account.
	 */
	private boolean systemPushMsgIsTimeout(long timeout) {
		boolean isTimeout = false;
		if (timeout == 0) {
			return isTimeout;
		}
		long loginServerTime = Global.getServerTimestampe();
		long loginLocalTime = Global.getLocalTimestampe();
		isTimeout = DataUtils.isTimeout(loginServerTime, timeout, loginLocalTime);
		return isTimeout;
	}

	/**
	 * Converts the stored millisecond time back to seconds for the protocol, truncating: 1600999
	 * ms becomes 1600. The request is sent as business type 9 with the page offset.
	 */
	private void sendKitChangeListRequest(long localModefytime, int offset, String kitId) {
		int modefyTime = (int) (localModefytime / 1000);
		KitChangeListRequest changeListRequest = new KitChangeListRequest(kitId, modefyTime, offset);
		BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(9, changeListRequest);
		sendCommand(businessRequestCommand);
	}

	/**
	 * Handles the payload of an accepted system push by business type and subcommand. Type 1
	 * covers the update check (16) and email binding (4), and type 3 has no cases. Type 8 carries
	 * JSON in tlv2String for gift, comment, checkout, attention, ad, new-user, binding,
	 * publish-status, pass-through, web-app, client-action, VIP and money pushes. Most of these
	 * are stored as notification rows, and some trigger follow-up requests. Unknown combinations
	 * are silently dropped.
	 */
	private void resolveSystemPushSubCommand(int businessType, int msgId, int msgType, int timeout, BusinessSubResponseCommand businessSubResponseCommand) {
		if (businessSubResponseCommand == null) {
			Log.e(TAG, "systempush subcomand is null");
			return;
		}
		int type = businessType;
		int subCommand = businessSubResponseCommand.mSubcommand;
		switch (type) {
		/* 系统类 */
			case 1:
				switch (subCommand) {

				/* 用户更新通知 */
					case 16: {
						// Runs the update check with mode 2 and the current Wi-Fi state.
						// dailyTasksCheck uses mode 1.
						UpdateManager.check(getApplicationContext(), 2, Global.getWifiConnection(), null);
						break;
					}
				/* 邮箱绑定通知 */
					case 4: {
						EmailBindNoticePushResponse emailBindNoticePushResponse = (EmailBindNoticePushResponse) businessSubResponseCommand;
						if (emailBindNoticePushResponse.isCurrentVersion()) {
							int emailBind = emailBindNoticePushResponse.emailBind;
							// Only the value 1 counts as bound and notifies clients with 1234. Any
							// other value stores 0 without a message.
							if (emailBind == 1) {
								Global.setMyEmailBindStatus(1);
								sendMessage2Client(1234, 0, null);
							} else {
								Global.setMyEmailBindStatus(0);
							}
						}
						break;
					}
				}
				break;
		/* 交友类 */
			case 3: {
				switch (subCommand) {

				}
				break;
			}

		/* 通用通知消息 */
			case 8: {
				switch (subCommand) {
					case 5: {
						Tlv2Response receiveGift = (Tlv2Response) businessSubResponseCommand;
						String giftJson = receiveGift.tlv2String;
						// The gift file download starts in the background before the gift row and
						// its notification are written. JSON that yields no gift is dropped.
						Gift gift = Gift.getGiftFromJsonStr(giftJson);
						if (gift != null) {
							if (!SU.isEmpty(gift.fileId)) {
								UserPhotoManager.downloadWithNewThread(gift.fileId, 0, null);
							}
							gift.updateOrAddReceiveGift(getContentResolver());

							// add notification msg
							NotificationMsg.receiveGiftPush(getContentResolver(), gift.uid, msgId, msgType, businessType, gift.pushTime, giftJson);
							// send unread notification message broadcast
							sendUreadNoticeBroadcast();
						}
						break;
					}
					case 6: {
						Tlv2Response publishCommentPush = (Tlv2Response) businessSubResponseCommand;
						String pushInfo = publishCommentPush.tlv2String;
						Profile commentProfile = Profile.fromPushJson(pushInfo);
						if (commentProfile != null) {
							// add notification msg
							NotificationMsg.publishCommentPush(getContentResolver(), commentProfile.uid, msgId, msgType, businessType, commentProfile.pushTime, pushInfo);
							// send unread notification message broadcast
							sendUreadNoticeBroadcast();

							// Also raises the comment count of the original chat message when the
							// comment content refers to one.
							Comment comment = Comment.getCommentFromJsonStr(pushInfo);
							MediaMessage.MediaObject mediaObject = new MediaMessage(comment.commentContent).getCommentMediaObj();
							if (mediaObject != null) {
								ChatMsg.addCommentCount(mediaObject.originMsgId, getContentResolver());
							}
						}
						break;
					}
					case 7: {
						Tlv2Response checkoutMePush = (Tlv2Response) businessSubResponseCommand;
						String pushInfo = checkoutMePush.tlv2String;
						Profile checkoutProfile = Profile.fromPushJson(pushInfo);
						if (checkoutProfile != null) {
							// add notification msg
							NotificationMsg.checkoutMePush(getContentResolver(), checkoutProfile.uid, msgId, msgType, businessType, checkoutProfile.pushTime, pushInfo);
							// send unread notification message broadcast
							sendUreadNoticeBroadcast();
						}
						break;
					}
					case 8: {
						Tlv2Response attentionPush = (Tlv2Response) businessSubResponseCommand;
						String pushInfo = attentionPush.tlv2String;
						Profile attentionProfile = Profile.fromPushJson(pushInfo);
						// Attention pushes are stored without the unread broadcast that gift,
						// comment and checkout pushes send.
						if (attentionProfile != null) {
							// add notification msg
							NotificationMsg.attentionPush(getContentResolver(), attentionProfile.uid, msgId, msgType, businessType, attentionProfile.pushTime, pushInfo);
						}
						break;
					}
					case 10: {
						// The ad takes the push's id, type, business and timeout in ms. An ad
						// naming a cover mid replaces an earlier ad, and a failed replacement is
						// answered with a dismission reply. Other ads get the timeout check
						// deferred by the caller and are then shown. A cross-type ad is shown only
						// when batchUpdatePassThroughInfo returns 0. Checkout, comment and gift
						// ads also notify clients with 1313.
						Tlv2Response adMessagePush = (Tlv2Response) businessSubResponseCommand;
						String adMessagJson = adMessagePush.tlv2String;
						try {
							JSONObject jsonOriginObject = new JSONObject(adMessagJson);
							AdMessage adMsg = AdMessage.parserJsonObject(jsonOriginObject);
							if (adMsg != null) {
								adMsg.msgId = msgId;
								adMsg.msgType = msgType;
								adMsg.businessType = businessType;
								adMsg.timeout = timeout * 1000L;
								if (jsonOriginObject.has(AdMessage.COVER_MID)) {
									if (AdMessage.dealCoverAdMessage(TalkService.this, getContentResolver(), adMsg)) {
										Log.d(TAG, "cover same advert msg success !!!");
									} else {
										sendSystemPushReturnAdMessageCommand(businessType, msgId, msgType, SystemPushReturn.OPT_MSG_DIMISSON);
										Log.d(TAG, "cover same advert msg fail !!!");
									}
								} else {
									if (systemPushMsgIsTimeout(timeout * 1000L)) {
										sendSystemPushReturnAdMessageCommand(businessType, msgId, msgType, SystemPushReturn.OPT_MSG_TIMEOUT);
									} else {
										try {
											JSONObject jsonObject = new JSONObject(adMsg.data);
											String fileId = jsonObject.optString(AdMessage.DATA_BACKPIC);
											String url = jsonObject.optString(AdMessage.DATA_BACKPIC_URL);
											if (AdMessage.BTYPE_CROSS.equals(adMsg.btype)) {
												JSONArray jsonArray = jsonObject.optJSONArray(AdMessage.DATA_PARAM);
												if (PassThroughInfo.batchUpdatePassThroughInfo(getContentResolver(), jsonArray, adMsg.pushTime) == 0) {
													AdMessage.dealAdMessage(TalkService.this, adMsg, fileId, url);
												}
											} else {
												AdMessage.dealAdMessage(TalkService.this, adMsg, fileId, url);
											}
											if (adMsg.btype.equals(AdMessage.BTYPE_CHECKOUT) || adMsg.btype.equals(AdMessage.BTYPE_COMMENT) || adMsg.btype.equals(AdMessage.BTYPE_GIFT)) {
												sendMessage2Client(1313, 0, null);
											}											
										} catch (JSONException e) {
											Log.e(TAG, "admsg json is error", e);
										} catch (Exception e) {
											Log.d(TAG, "exception", e);
										}
									}
								}
							}
						} catch (JSONException e) {
							Log.d(TAG, "admsg json is error", e);
						} catch (Exception e) {
							Log.d(TAG, "admsg json parse error", e);
						}
						break;
					}

					case 14: {
						Tlv2Response newUserTalkPush = (Tlv2Response) businessSubResponseCommand;
						String pushInfo = newUserTalkPush.tlv2String;
						// New-user and later pushes pass uid 0 to the notification row, while gift
						// and the other profile-based pushes pass the sender's uid.
						Profile newUserProfile = Profile.fromPushJson(pushInfo);
						if (newUserProfile != null) {
							// add notification msg
							NotificationMsg.newUserTalkPush(getContentResolver(), 0, msgId, msgType, businessType, newUserProfile.pushTime, pushInfo);
						}
						break;
					}

					case 15: {
						Tlv2Response recommandBindPush = (Tlv2Response) businessSubResponseCommand;
						// No profile is parsed here, so the push time is read from the payload by
						// NotificationMsg.getPushTime.
						String pushInfo = recommandBindPush.tlv2String;
						// add notification msg
						NotificationMsg.recommandBindWeiboPush(getContentResolver(), 0, msgId, msgType, businessType, NotificationMsg.getPushTime(pushInfo), pushInfo);
						break;
					}

					case 12: {
						Tlv2Response publishWeiboStatusNotice = (Tlv2Response) businessSubResponseCommand;
						String pushInfo = publishWeiboStatusNotice.tlv2String;
						try {
							JSONObject jsonObject = new JSONObject(pushInfo);
							int status = jsonObject.optInt("status");
							// Statuses 0, 2 and 3 map to text posted through sendMessageInternally
							// for uid 1000000002. Any other status posts nothing.
							String msg = "";
							if (status == 0) {
								msg = getString(R.string.publish_weibo_success);
							} else if (status == 2) {
								msg = getString(R.string.weibo_not_bind);
							} else if (status == 3) {
								msg = getString(R.string.weibo_content_repeat);
							} else {
								Log.d(TAG, "publish weibo status is unknown");
							}
							if (!SU.isEmpty(msg)) {
								mUserDelegate.sendMessageInternally(msg, 1000000002);
							}
						} catch (JSONException e) {
							Log.d(TAG, "parse weibo status is error", e);
						} catch (Exception e) {
							Log.d(TAG, "parse weibo status is exception", e);
						}
						break;
					}

					case 13: {
						Tlv2Response passThroughInfoPush = (Tlv2Response) businessSubResponseCommand;
						String pushInfo = passThroughInfoPush.tlv2String;
						try {
							JSONObject jsonObj = new JSONObject(pushInfo);
							JSONArray jsonArray = jsonObj.optJSONArray(PassThroughInfo.DATA);
							// The push time is read in seconds and widened to ms before
							// multiplying: 1500 becomes 1500000.
							long pushTime = jsonObj.optInt(PassThroughInfo.PUSH_TIME) * 1000L;
							if (jsonArray != null) {
								PassThroughInfo.batchUpdatePassThroughInfo(getContentResolver(), jsonArray, pushTime);
							}
						} catch (JSONException e) {
							Log.d(TAG, "json is error", e);
						} catch (Exception e) {
							Log.d(TAG, "pase pass json is exception", e);
						}
						break;
					}

					case 17: {
						Tlv2Response openWebappPush = (Tlv2Response) businessSubResponseCommand;
						String pushInfo = openWebappPush.tlv2String;
						// add notification msg
						NotificationMsg.openWebappPush(getContentResolver(), 0, msgId, msgType, businessType, NotificationMsg.getPushTime(pushInfo), pushInfo);
						break;
					}
					case 18: {
						Tlv2Response clientActionPush = (Tlv2Response) businessSubResponseCommand;
						String pushInfo = clientActionPush.tlv2String;
						try {
							JSONObject jsonObj = new JSONObject(pushInfo);
							// Refresh-profile requests info kinds 1 and 2 for the current user
							// near the stored geo point. It is sent straight on the connection,
							// without the network gate of sendCommand. Refresh-plaza reuses
							// updatePalza, so only a newer timestamp triggers a download.
							String action = jsonObj.optString(NotificationMsg.CLIENT_ACTION);
							if (NotificationMsg.ACTION_REFRESH_PROFILE.equals(action)) {
								ArrayList<Integer> infoList = new ArrayList<Integer>();
								infoList.add(1);
								infoList.add(2);
								GeoPoint geoPoint = KKPreferenceManager.getAroundCurrentGeo();
								RequestCommand requestCommand = RequestBuilder.buildGetInfoByUidReq(Global.getCommonUid(), infoList, geoPoint, false);
								mConnection.sendCommand(requestCommand);
							} else if (NotificationMsg.ACTION_REFRESH_PLAZA.equals(action)) {
								JSONObject param = jsonObj.optJSONObject(NotificationMsg.CLIENT_PARAM);
								if (param != null) {
									String plazaURL = param.optString(NotificationMsg.PLAZA_URL);
									int plazaTimeStamp = param.optInt(NotificationMsg.PLAZA_TIMESTAMP);
									updatePalza(plazaTimeStamp, plazaURL);
								} else {
									Log.d(TAG, "ClientAction json param is null");
								}
							}
						} catch (JSONException e) {
							Log.d(TAG, "ClientAction json is error", e);
						} catch (Exception e) {
							Log.d(TAG, "ClientAction json is exception", e);
						}
						break;
					}
					case 19: {
						Tlv2Response vipChangedPush = (Tlv2Response) businessSubResponseCommand;
						String pushInfo = vipChangedPush.tlv2String;
						// add notification msg
						NotificationMsg.vipChangedPush(getContentResolver(), 0, msgId, msgType, businessType, NotificationMsg.getPushTime(pushInfo), pushInfo);
						// refresh unread notice
						sendUreadNoticeBroadcast();
						sendMessage2Client(1313, 0, null);
						// send get info request
						ArrayList<Integer> infoList = new ArrayList<Integer>();
						infoList.add(1);
						infoList.add(2);
						GeoPoint geoPoint = KKPreferenceManager.getAroundCurrentGeo();
						RequestCommand requestCommand = RequestBuilder.buildGetInfoByUidReq(Global.getCommonUid(), infoList, geoPoint, false);
						requestCommand.mIqId = Global.getNextIqId();
						IqIdSynchronizer.LASTEST_GET_INFO = requestCommand.mIqId;
						sendCommand(requestCommand);
						break;
					}
					case 9: {
						Tlv2Response kkbChangedPush = (Tlv2Response) businessSubResponseCommand;
						String pushInfo = kkbChangedPush.tlv2String;
						// add notification msg
						NotificationMsg.kkbChangedPush(getContentResolver(), 0, msgId, msgType, businessType, NotificationMsg.getPushTime(pushInfo), pushInfo);
						// A money change stores the notice and then requests the score again, so
						// the stored balance follows the server.
						sendUpdateScoreRequest();
						break;
					}

				}
				break;
			}
		}
	}

	/**
	 * Routes replies to requests the client made, by business type and then subcommand. iq id is
	 * used in two ways: to poll the arguments saved with a request, or to compare against the
	 * client's latest request of a kind so stale replies are dropped. Type 1 subcommand 1 is only
	 * logged. Types 5, 7, 8, 9 and 10 cover location search, attention, updates and comments,
	 * kits, and payment.
	 */
	private void resolveSubCommand(int businessType, int iqId, BusinessSubResponseCommand businessSubResponseCommand) {
		if (businessSubResponseCommand == null) {
			Log.e(TAG, "prelogin or business subcomand is null");
			return;
		}
		int type = businessType;
		int subCommand = businessSubResponseCommand.mSubcommand;
		int responseCode = businessSubResponseCommand.mResponseCode;
		switch (type) {
		/* 系统类 */
			case 1:
				switch (subCommand) {
					case 1: {
						FriendsMatchResponse friendsMatchResponse = (FriendsMatchResponse) businessSubResponseCommand;
						String friendsList = friendsMatchResponse.friendsListJsonArray;
						Log.v(TAG, "friendsList: " + friendsList);
						Log.d(TAG, "Don't process matched result now.");
						break;
					}
				}
				break;
		/* 交友类 */
			case 5: {
				switch (subCommand) {
					case 6:
						// A positive response code means failure in these replies. Zero or below
						// is success.
						if (businessSubResponseCommand.mResponseCode > 0) {
							sendMessage2Client(1245, 0, null);
						} else {
							processGotFriends(businessSubResponseCommand);
						}
						break;
				}
				break;
			}

		/* 用户信息类 */
			case 7: {
				switch (subCommand) {

				/* 添加好友关注 */
					case 1: {
						AddFriendAttentionResponse addFriendAttentionResponse = (AddFriendAttentionResponse) businessSubResponseCommand;
						// The single polled argument is the target uid. Codes 121 and 134 get
						// their own client messages and other failures get 1265. Success removes
						// the uid from the pending-add list and sends 1239.
						String[] iqArgs = IQCommandManager.pollIqCommand(iqId);
						if (iqArgs != null && iqArgs.length == 1) {
							int friendAttentionUid = Integer.parseInt(iqArgs[0]);
							if (addFriendAttentionResponse.mResponseCode > 0) {
								if (addFriendAttentionResponse.mResponseCode == 121) {
									sendMessage2Client(1238, 0, null);
									Log.d(TAG, "add attention limited error");
								} else if (addFriendAttentionResponse.mResponseCode == 134) {
									sendMessage2Client(1305, 0, null);
									Log.d(TAG, "add attention refused");
								} else {
									sendMessage2Client(1265, 0, null);
									Log.d(TAG, "add attention fialure");
								}
							} else {
								Global.removeTodoAddFriendsAttentionId(friendAttentionUid);
								sendMessage2Client(1239, 0, null);
							}
						}
						break;
					}
				/* 删除好友关注 */
					case 2:
						DelFriendAttentionResponse delFriendAttentionResponse = (DelFriendAttentionResponse) businessSubResponseCommand;
						// A failure only writes a log and leaves the uid pending-delete. Success
						// clears it and sends 1252.
						String[] iqArgs = IQCommandManager.pollIqCommand(iqId);
						if (iqArgs != null && iqArgs.length == 1) {
							int friendAttentionUid = Integer.parseInt(iqArgs[0]);
							if (delFriendAttentionResponse.mResponseCode > 0) {
								Log.e(TAG, "remove attention error");
							} else {
								Global.removeTodoDeleteFriendsAttentionId(friendAttentionUid);
								sendMessage2Client(1252, 0, null);
							}
						}
						break;
				/* 获取关注的好友列表 */
					case 3: {
						GetFriendAttentionResponse getFriendAttentionResponse = (GetFriendAttentionResponse) businessSubResponseCommand;
						if (getFriendAttentionResponse.mResponseCode > 0) {
							Global.setDoneFetchAttentionList(false);
						} else {
							int[] friendsAttentions = getFriendAttentionResponse.attentionUid;
							// friendsAttentions is effectively final, so a worker thread can
							// process the list without holding up the command callback.
							new Thread() {
								public void run() {
									mUserDelegate.processGotFriendsAttention(friendsAttentions);
								}
							}.start();
						}

						break;
					}
				}
				break;
			}
		/* 通讯类 */
			case 8: {
				switch (subCommand) {
					case 1: {
						UpdatesInfoQueryResponse updatesInfoQueryResponse = (UpdatesInfoQueryResponse) businessSubResponseCommand;
						// The reply is forwarded only to a bound client whose latest query iq id
						// matches. With no callback, a callback error or a different id, it is
						// dropped.
						int queryUpdatesIqId = 0;
						try {
							if (mRemoteServiceCallback == null) {
								break;
							} else {
								queryUpdatesIqId = mRemoteServiceCallback.getLastestQueryUpdatesIqId();
								if (iqId != queryUpdatesIqId) {
									break;
								}
							}
						} catch (NullPointerException e) {
							Log.d(TAG, "mRemoteServiceCallback is null", e);
							break;
						} catch (RemoteException e) {
							Log.d(TAG, "RemoteServiceCallBack call getLastestQueryUpdatesIqId method exception", e);
							break;
						}
						sendMessage2Client(1204, 3, updatesInfoQueryResponse);
						break;
					}
					case 3: {
						// The polled arguments are a delete type, an id and, for types 1 and 2, an
						// origin message id at index 2. Type 0 removes the update and its photo.
						// Types 1 and 2 remove one comment. Clients then get 1215.
						if (((DelCommentsMsgWeiboResponse) businessSubResponseCommand).mResponseCode > 0) {
							sendMessage2Client(1216, 0, null);
						} else {
							String[] delArgs = IQCommandManager.pollIqCommand(iqId);
							if (delArgs != null && delArgs.length >= 2) {
								int delType = Integer.parseInt(delArgs[0]);
								int id = Integer.valueOf(delArgs[1]);
								if (delType == 0) {
									ChatMsg.deleteMsgUpdatesInfo(getContentResolver(), id);
									Photo.deletePhoto(getContentResolver(), id);
								} else if (delType == 1 || delType == 2) {
									int msgId = Integer.valueOf(delArgs[2]);
									ChatMsg.deleteCommentUpdatesInfo(getContentResolver(), id, msgId);
								}
								sendMessage2Client(1215, 0, null);
							} else {
								Log.d(TAG, "Unexpected: cannot get del comment request in IQCommands.");
							}
						}
						break;
					}

					case 10:
						// Subcommands 10, 18 and 19 only report success (response code 0) or
						// failure (any other code).
						if (responseCode == 0) {
							sendMessage2Client(1202, 0, null);
						} else {
							sendMessage2Client(1203, 0, null);
						}
						break;

					case 8: {
						ReceiveSendGiftQueryResponse receiveSendGiftQueryResponse = (ReceiveSendGiftQueryResponse) businessSubResponseCommand;
						String giftInfo = receiveSendGiftQueryResponse.gift_info;

						sendMessage2Client(1217, 2, giftInfo);
						break;
					}

					case 13:
						Tlv3Response checkoutMeQuery2Response = (Tlv3Response) businessSubResponseCommand;
						if (checkoutMeQuery2Response.mResponseCode <= 0) {
							sendMessage2Client(1233, 2, checkoutMeQuery2Response.tlv3String);
						}
						break;

					case 18:
						if (responseCode == 0) {
							sendMessage2Client(1257, 0, null);
						} else {
							sendMessage2Client(1258, 0, null);
						}
						break;
					case 19:
						if (responseCode == 0) {
							sendMessage2Client(1262, 0, null);
						} else {
							sendMessage2Client(1263, 0, null);
						}
						break;
					case 20:
						PhotoPraiseResponse photoPraiseResponse = (PhotoPraiseResponse) businessSubResponseCommand;
						// Praise codes 0, 1 and 2 map to 1276, 1277 and 1278. Other codes send
						// nothing.
						if (photoPraiseResponse.mResponseCode == 0) {
							sendMessage2Client(1276, 0, null);
						} else if (photoPraiseResponse.mResponseCode == 1) {
							sendMessage2Client(1277, 0, null);
						} else if (photoPraiseResponse.mResponseCode == 2) {
							sendMessage2Client(1278, 0, null);
						}
						break;
					case 21:

						Tlv2Response photoResponse = (Tlv2Response) businessSubResponseCommand;
						try {
							if (mRemoteServiceCallback == null) {
								break;
							} else {
								int getPhotoIqId = mRemoteServiceCallback.getLastestGetPhotoIqId();
								if (iqId != getPhotoIqId) {
									break;
								}
							}
						} catch (NullPointerException e) {
							Log.d(TAG, "mRemoteServiceCallback is null", e);
							break;
						} catch (RemoteException e) {
							Log.d(TAG, "RemoteServiceCallBack call getLastestQueryUpdatesIqId method exception", e);
							break;
						}
						if (photoResponse.mResponseCode == 0) {
							sendMessage2Client(1279, 2, photoResponse.tlv2String);
						} else {
							sendMessage2Client(1280, 0, null);
						}
						break;

					case 22:
						// On success the comment count is raised only when the polled origin uid
						// is the current user. Missing arguments leave both values at 0. Code 4
						// sends 1304 and other failures send 1282.
						PostComment2Response postCommentResponse = (PostComment2Response) businessSubResponseCommand;
						if (postCommentResponse.mResponseCode == 0) {
							int uid = Global.getCommonUid();
							sendMessage2Client(1281, 0, null);
							String[] commentArgs = IQCommandManager.pollIqCommand(iqId);
							int originUid = 0;
							int originMsgId = 0;
							if (commentArgs != null && commentArgs.length == 2) {
								originUid = Integer.parseInt(commentArgs[0]);
								originMsgId = Integer.parseInt(commentArgs[1]);
							}
							if (originUid == uid) {
								ChatMsg.addCommentCount(originMsgId, getContentResolver());
							}
						} else if (postCommentResponse.mResponseCode == 4) {
							sendMessage2Client(1304, 0, null);
						} else {
							sendMessage2Client(1282, 0, null);
						}
						break;

					case 23:
						Tlv3Response commentQuery2Response = (Tlv3Response) businessSubResponseCommand;
						// Both outcomes are forwarded only for the client's latest comment query.
						// The reply is dropped when there is no callback or the callback throws.
						int commentQueryIqId = 0;
						try {
							if (mRemoteServiceCallback == null) {
								break;
							} else {
								commentQueryIqId = mRemoteServiceCallback.getLastestCommentQueryIqId();
							}
						} catch (NullPointerException e) {
							Log.d(TAG, "mRemoteServiceCallback is null", e);
							break;
						} catch (RemoteException e) {
							Log.d(TAG, "RemoteServiceCallBack call getLastestCommentQueryIqId method exception", e);
							break;
						}
						if (commentQuery2Response.mResponseCode == 0) {
							if (iqId == commentQueryIqId) {
								sendMessage2Client(1283, 2, commentQuery2Response.tlv3String);
							}
						} else {
							if (iqId == commentQueryIqId) {
								sendMessage2Client(1284, 0, null);
							}
						}
						break;
				}
				break;
			}

		/* 礼物配件类 */
			case 9: {
				switch (subCommand) {
				/* 获取礼物配件变更时间 */
					case 1:
						KitLastmodefytimeResponse kitLastmodefytimeResponse = (KitLastmodefytimeResponse) businessSubResponseCommand;
						ArrayList<ResourceKit> resourceKits = kitLastmodefytimeResponse.resourceKits;
						long localModefytime = Global.getKitLastmodefytime();
						// Each kit newer than the stored time triggers its own change-list request
						// from offset 0, and all of them use the same stored time.
						for (int i = 0; i < resourceKits.size(); i++) {
							ResourceKit resourceKit = resourceKits.get(i);
							if (resourceKit.lastmodefyTime > localModefytime) {
								sendKitChangeListRequest(localModefytime, 0, resourceKit.kitId);
							}
						}
						break;
				/* 礼物配件变更列表 */
					case 2: {
						KitChangeListResponse kitChangeListResponse = (KitChangeListResponse) businessSubResponseCommand;
						String kitId = kitChangeListResponse.kitId;
						processKitChangeListResp(kitChangeListResponse, kitId);
						break;
					}
				}
				break;
			}

		/* 支付类 */
			case 10: {
				switch (subCommand) {
				/* 获取订单号 */
					case 1: {
						// Payment runs in two steps. The order reply must carry res_code 0. The
						// polled arguments (order type and request JSON) then get order_no added
						// and are resent as business type 10: a gift for type 1, a group message
						// for types 2 and 5. Missing or malformed saved arguments, or any other
						// order type, stop silently. res_code 1 maps to 1207 and res_code 2 to
						// 1268.
						GetOrderNoResponse getOrderNoResponse = (GetOrderNoResponse) businessSubResponseCommand;
						if (getOrderNoResponse.mResponseCode > 0) {
							if (getOrderNoResponse.mResponseCode == 2) {
								sendMessage2Client(1268, 0, null);
							} else {
								sendMessage2Client(1207, 2, getOrderNoResponse.mErrorReason);
							}

						} else {
							String[] getOrderData = IQCommandManager.pollIqCommand(iqId);
							String respStr = getOrderNoResponse.mRespStr;
							Log.d(TAG, "respStr:" + respStr);
							try {
								JSONObject respObj = new JSONObject(respStr);
								int respCode = respObj.optInt("res_code");
								int orderNo = respObj.optInt("order_no");
								if (respCode == 0) {
									if (getOrderData == null || getOrderData.length != 2) {
										break;
									}
									int orderType = Integer.parseInt(getOrderData[0]);
									String reqStr = getOrderData[1];
									JSONObject reqObj = new JSONObject(reqStr);
									reqObj.put("order_no", orderNo);
									reqStr = reqObj.toString();
									BusinessSubRequestCommand requestCommand = null;
									if (orderType == 1) {
										requestCommand = new SendGiftRequest(reqStr);
									} else if (orderType == 2) {
										requestCommand = new SendGroupMsgRequest(reqStr);
									} else if (orderType == 5) {
										requestCommand = new SendGroupMsgRequest(reqStr);
									} else {
										break;
									}
									BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(10, requestCommand);
									sendCommand(businessRequestCommand);
								} else if (respCode == 1) {
									sendMessage2Client(1207, 2, getOrderNoResponse.mErrorReason);
								} else if (respCode == 2) {
									sendMessage2Client(1268, 0, null);
								}
							} catch (JSONException e) {
								Log.d(TAG, "build sendgift or sendgroupmsg req str json error");
							}
						}
						break;
					}
				case 2:
					SendGiftResponse sendGiftResponse = (SendGiftResponse) businessSubResponseCommand;
					if (sendGiftResponse.mResponseCode > 0) {
						sendMessage2Client(1212, 2, sendGiftResponse.mErrorReason);
					} else {
						// On success the kkb and kkd values returned with the reply replace the
						// stored money and score, so no separate score request is needed. res_code
						// 2 to 4 map to 1269 to 1271.
						String respStr = sendGiftResponse.mRespStr;
						try {
							JSONObject respObj = new JSONObject(respStr);
							int respCode = respObj.optInt("res_code");
							int kkb = respObj.optInt("kkb");
							int kkd = respObj.optInt("kkd");
							if (respCode == 0) {
								sendMessage2Client(1211, 0, null);
								Global.setMyKKMoney(kkb);
								Global.setMyKKKd(kkd);
							} else if (respCode == 1) {
								sendMessage2Client(1212, 2, sendGiftResponse.mErrorReason);
							} else if (respCode == 2) {
								sendMessage2Client(1269, 0, null);
							} else if (respCode == 3) {
								sendMessage2Client(1270, 0, null);
							} else if (respCode == 4) {
								sendMessage2Client(1271, 0, null);
							}
						} catch (JSONException e) {
							Log.d(TAG, "build sendgift resp str json error");
						}
					}
					break;
				case 3:
					SendGroupMsgResponse sendGroupMsgResponse = (SendGroupMsgResponse) businessSubResponseCommand;
					// Same shape as the gift reply, except that res_code 4 has no client message
					// and a failure before parsing sends 1220 without a reason.
					if (sendGroupMsgResponse.mResponseCode > 0) {
						sendMessage2Client(1220, 0, null);
					} else {
						String respStr = sendGroupMsgResponse.mRespStr;
						try {
							JSONObject respObj = new JSONObject(respStr);
							int respCode = respObj.optInt("res_code");
							int kkb = respObj.optInt("kkb");
							int kkd = respObj.optInt("kkd");
							if (respCode == 0) {
								sendMessage2Client(1219, 0, null);
								Global.setMyKKMoney(kkb);
								Global.setMyKKKd(kkd);
							} else if (respCode == 1) {
								sendMessage2Client(1220, 2, sendGroupMsgResponse.mErrorReason);
							} else if (respCode == 2) {
								sendMessage2Client(1269, 0, null);
							} else if (respCode == 3) {
								sendMessage2Client(1270, 0, null);
							}
						} catch (JSONException e) {
							Log.d(TAG, "build sendgroup msg resp str json error");
						}
					}
					break;
				case 6:
					Tlv2Response sendGroupPreViewResponse = (Tlv2Response) businessSubResponseCommand;
					// Forwarded only for the client's latest preview request. With no callback, a
					// callback error or another iq id, the reply is dropped.
					int getSendGroupPreViewIqId = 0;
					try {
						if (mRemoteServiceCallback == null) {
							break;
						} else {
							getSendGroupPreViewIqId = mRemoteServiceCallback.getLastestGetSendGroupPreViewIqId();
							if (iqId != getSendGroupPreViewIqId) {
								break;
							}
						}
					} catch (NullPointerException e) {
						Log.d(TAG, "mRemoteServiceCallback is null", e);
						break;
					} catch (RemoteException e) {
						Log.d(TAG, "RemoteServiceCallBack call getLastestQueryUpdatesIqId method exception", e);
						break;
					}
					if (sendGroupPreViewResponse.mResponseCode == 0) {
						sendMessage2Client(1307, 2, sendGroupPreViewResponse.tlv2String);
					} else {
						sendMessage2Client(1308, 0, null);
					}
					break;
				}
				break;
			}
		}
	}

	/**
	 * Pages through kit changes. Each page's JSON array is written with Gift.batchUpdateGift, and
	 * offset advances by the page's length. While offset is below total, another page is requested
	 * with the same stored time. The new time is stored only after the last page, so an
	 * interrupted run starts again from the old time. For example, total 45 with pages of 20 gives
	 * offsets 20, 40 and then 45, which ends. A page that is not a JSON array is logged and ends
	 * paging without storing anything.
	 */
	private void processKitChangeListResp(KitChangeListResponse kitChangeListResponse, String kitId) {
		int total = kitChangeListResponse.total;
		int offset = kitChangeListResponse.offset;
		// The value is cast to long before multiplying, so seconds above 2147483 do not overflow
		// int.
		long lastModefytime = ((long) kitChangeListResponse.lastModefyTime) * 1000L;
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(kitChangeListResponse.kitChangeList);
			Log.d(TAG, "kitChangeList:" + kitChangeListResponse.kitChangeList);
			int count = jsonArray.length();
			Gift.batchUpdateGift(getContentResolver(), jsonArray);
			offset += count;
			Log.d(TAG, "processKitChangeListResp,total:" + total + ",count:" + count + ",offset:" + offset + ",lastModefyTime:" + lastModefytime);
			if (offset < total) {
				long localModefytime = Global.getKitLastmodefytime();
				sendKitChangeListRequest(localModefytime, offset, kitId);
			} else {
				Log.d(TAG, "setDoneFetchKitList:true,lastModefytime:" + lastModefytime);
				Global.setDoneFetchKitList(true);
				Global.setKitLastmodefytime(lastModefytime);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty payload, JSON that does not parse, or a zero count or empty friends array sends
	 * 1247, and the last case also clears the stored count. Otherwise a worker converts each entry
	 * to a profile and skips bad entries, repeated uids, the user's own uid and uid 0. It builds
	 * one batch of inserts for unknown users (friendType 1) and location-only updates for known
	 * ones. The first valid friend on page 1 clears old location data, so later pages append. The
	 * batch result chooses 1246 or 1274.
	 */
	private void processGotFriends(BusinessSubResponseCommand businessSubResponseCommand) {
		LbsSearchResponse lbsSearchResponse = (LbsSearchResponse) businessSubResponseCommand;
		String lbsFriendsInfo = lbsSearchResponse.mLbsFriendsInfo;
		if (SU.isEmpty(lbsFriendsInfo)) {
			sendMessage2Client(1247, 0, null);
		} else {
			TimeWatcher timeWatcher = new TimeWatcher(TAG, "Parse LBS Friends");
			JSONObject lbsFriendsObj = null;
			try {
				lbsFriendsObj = new JSONObject(lbsFriendsInfo);
			} catch (JSONException e1) {
				Log.e(TAG, "build lbsfriendsinfo json is error", e1);
			}
			if (lbsFriendsObj == null) {
				sendMessage2Client(1247, 0, null);
				return;
			}

			final int friendsCount = lbsFriendsObj.optInt("count");
			final JSONArray lbsFriendsArray = lbsFriendsObj.optJSONArray("friends");

			timeWatcher.show();
			if (lbsFriendsArray == null || lbsFriendsArray.length() == 0 || friendsCount == 0) {
				Global.setLocationFriendCount(0);
				sendMessage2Client(1247, 0, null);
			} else {
				Log.v(TAG, "processGotLocationFriends -- " + "friendsCount :" + friendsCount);
				new Thread() {
					public void run() {
						Global.setLocationFriendCount(friendsCount);
						int myUid = Global.getCommonUid();
						boolean haveDeleteLocationFriend = false;
						Profile profile;
						ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
						ArrayList<Integer> filterFriend = new ArrayList<Integer>();
						TimeWatcher timeWatcher = new TimeWatcher(TAG, "Prolcess LBS Friends");
						for (int i = 0; i < lbsFriendsArray.length(); i++) {
							try {
								profile = Profile.fromLbsFriendsJson(lbsFriendsArray.optJSONObject(i));
								if (profile == null) {
									Log.e(TAG, "processLocationFriend cover profile null");
									continue;
								}
								profile.modifyTime = 0;
								if (Log.isVerboseEnabled())
									Log.v(TAG, "processLocationFriend" + " " + "profile" + ':' + profile.toString());
							} catch (Exception e) {
								Log.e(TAG, "processLocationFriend" + " " + "cover profile error" + ':' + e);
								continue;
							}

							if (!filterFriend.contains(profile.uid)) {
								filterFriend.add(profile.uid);
							} else {
								continue;
							}
							if (profile.uid != myUid && profile.uid != 0) {
								if (!haveDeleteLocationFriend && Global.getLocationCurrentPage() == 1) {
									// clear location friends data
									haveDeleteLocationFriend = true;
									clearLocationData();
								}
								boolean existed = false;
								ChatFriend chatFriend = ChatFriend.getChatFriendByUid(getContentResolver(), profile.uid);
								if (chatFriend == null) {
									chatFriend = new ChatFriend();
									chatFriend.profile = profile;
									chatFriend.initByProfile();
									chatFriend.friendType = 1;
								} else {
									// A known friend keeps a non-empty remark name as its display
									// name. Otherwise the nickname from the search is used.
									existed = true;
									// set displayname by remarkname
									if (chatFriend.profile != null && !SU.isEmpty(chatFriend.profile.remarkName)) {
										chatFriend.displayName = chatFriend.profile.remarkName;
									} else {
										chatFriend.displayName = profile.nickName;
									}
								}

								JSONObject lbs_info_json = new JSONObject();
								JSONObject lbs_value_json = new JSONObject();
								try {
									// A reported distance of 0 is stored as 1.
									if (profile.distance == 0) {
										profile.distance = 1;
									}
									lbs_value_json.put("distance", profile.distance);
									lbs_value_json.put("time", profile.locTime);
									// lbs_info holds a type and a value object, for example
									// {"type":2,"value":{"distance":350,"time":...}}.
									lbs_info_json.put("type", 2);
									lbs_info_json.put("value", lbs_value_json);
									chatFriend.location_friend_distance = profile.distance;
									chatFriend.lbs_info = lbs_info_json.toString();
									chatFriend.locationTime = profile.locTime;
								} catch (Exception e) {
									Log.w(TAG, "processLocationFriend, " + "system_msg error");
								}
								// Existing rows get only the location columns, display name and
								// location fields, so their other columns are left untouched.
								if (existed) {
									ContentValues contentValues = new ContentValues();
									profile.toContentValuesLbsOnly(contentValues);
									contentValues.put(ChatFriend.DISPLAY_NAME, chatFriend.displayName);
									contentValues.put(ChatFriend.LBS_INFO, chatFriend.lbs_info);
									contentValues.put(ChatFriend.LOCATION_TIME, chatFriend.locationTime);
									contentValues.put(ChatFriend.LOCATION_FRIEND_DISTANCE, chatFriend.location_friend_distance);
									contentProviderOperations.add(ContentProviderOperation.newUpdate(ChatFriend.URI_CHATFRIEND)
											.withSelection("uid=?", new String[] { String.valueOf(chatFriend.uid) }).withValues(contentValues).build());
								} else {
									contentProviderOperations.add(ContentProviderOperation.newInsert(ChatFriend.URI_CHATFRIEND).withValues(chatFriend.toContentValues()).build());
								}
							} else {
								Log.d(TAG, "processLocationFriend: my self");
							}
						}

						boolean result = ChatFriend.batchChatFriend(getContentResolver(), contentProviderOperations);
						timeWatcher.show();

						if (result) {
							sendMessage2Client(1246, 0, null);
						} else {
							sendMessage2Client(1274, 0, null);
						}
					};
				}.start();
			}
		}
	}

	/**
	 * Deletes location chat friends, then blanks lbs_info on every remaining friend row so known
	 * friends no longer show an old distance.
	 */
	private void clearLocationData() {
		ChatFriend.deleteLocationChatFriend(getContentResolver());
		ContentValues values = new ContentValues();
		values.put(ChatFriend.LBS_INFO, "");
		getContentResolver().update(ChatFriend.URI_CHATFRIEND, values, null, null);
	}

	/**
	 * Posts a local agree notice into the chat with the friend, then sends the user's own profile
	 * JSON to that friend in a message built by ChatMsg.prepareSendMessage.
	 */
	private void sendAgreeFriendAsk(Profile friendProfile) {
		Log.d(TAG, "Send agree msg to friend");
		mUserDelegate.sendMessageInternally(getString(R.string.agreeFriendChatMsg, friendProfile.nickName), friendProfile.uid);

		MessageRequestCommand message = ChatMsg.prepareSendMessage(3, Profile.getMyProfile(getContentResolver()).toJsonString(), friendProfile.uid,
				getContentResolver(), 1);
		sendCommand(message);
	}

	/**
	 * Media messages waiting for an upload, keyed by command id (the msgCode the callbacks
	 * report). An entry is added just before the upload and removed in
	 * continueSendOutMediaMessage, so each code is completed once.
	 */
	private final ConcurrentHashMap<String, MediaMessage> mSendingMediaMap = new ConcurrentHashMap<String, MediaMessage>();

	/**
	 * Synchronized, so upload callbacks finish one at a time. A code with no map entry or no chat
	 * row is dropped. A failure sets mediaStatus 1 and saves the content. A success with a changed
	 * file id rewrites the content, sets mediaStatus 2 and updates the photo row's id; a space
	 * upload also sets the shared flag and sends 142 with the code. The chat row is then sent with
	 * the original sender and receiver, and an image to a system user loses its thumbnail first.
	 */
	private synchronized void continueSendOutMediaMessage(final String newFileId, String msgCode, boolean failed, boolean isSpace) {
		if (Log.isVerboseEnabled()) {
			Log.v(TAG, "action" + ':' + "continueSendOutMediaMessage" + " - " + "newFileId" + ':' + newFileId + ", " + "msgCode" + ':' + msgCode);
		}
		MediaMessage mediaMessage = mSendingMediaMap.get(msgCode);
		if (mediaMessage == null) {
			Log.d(TAG, "Unexpected: the media message does not exist after uploading");
			return;
		}
		mSendingMediaMap.remove(msgCode);
		ChatMsg chatMsg = DBHelper.getChatMsg(getContentResolver(), msgCode);
		if (chatMsg == null) {
			Log.d(TAG, "Unexpected: the media message does not exist ChatMsg - " + mediaMessage.toString());
			return;
		}

		if (failed) {
			chatMsg.mediaStatus = 1;
			chatMsg.content = mediaMessage.toJSON().toString();
			DBHelper.updateChatMsg(getContentResolver(), chatMsg);
			if (Log.isVerboseEnabled()) {
				Log.v(TAG, "Failed to upload media, tag it as MEDIA_UNLOAD - "+msgCode);
			}
		} else {
			MediaMessage.MediaObject mediaObject = mediaMessage.getFileMediaObject();
			String oldFid = mediaObject.fileId;
			// The comparison ignores case, so an id that differs only in letter case is not
			// treated as new and mediaStatus stays as it was.
			if (!oldFid.equalsIgnoreCase(newFileId)) {
				// Update photo table to reset their id correctly
				mediaMessage.getFileMediaObject().fileId = newFileId;
				chatMsg.content = mediaMessage.toJSON().toString();
				chatMsg.mediaStatus = 2;
				DBHelper.updateChatMsg(getContentResolver(), chatMsg);
				Photo.updatePhotoId(getContentResolver(), newFileId, chatMsg.msgId);
				if(isSpace){
					MemoryDataSharers.mUploadedPhoto=true;
					sendMessage2Client(142,2,msgCode);
				}
				if (Log.isVerboseEnabled()) {
					Log.v(TAG, "Succeed to upload media, tag it as MEDIA_LOADED - "+newFileId);
				}
			}

			if (mediaObject.type == MediaMessage.MediaType.img && Global.isSystemUser(mediaMessage.messageCommand.mToUid)) {
				mediaObject.thumb = null;
				chatMsg.content = mediaMessage.toJSON().toString();
			}

			MessageRequestCommand message = chatMsg.toMessageRequest();
			message.mToUid = mediaMessage.messageCommand.mToUid;
			message.mFromUid = mediaMessage.messageCommand.mFromUid;
			sendCommand(message);
		}
	}

	/**
	 * Validates on the caller's thread, then works on a new thread. A message without a file is
	 * sent at once. Media already uploaded, or a small image to a non-system user, is raised to
	 * mediaStatus 2 if lower and sent through handler message 152. Anything else is registered in
	 * mSendingMediaMap and uploaded, and continueSendOutMediaMessage handles the completion.
	 */
	void chatSendOutMediaMessage(final MediaMessage mediaMessage) {
		Log.v(TAG, "process chat media message sending out...");

		if (!mediaMessage.postValidateChatContent()) {
			Log.d(TAG, "The media message is not ready to send out");
			return;
		}
		new Thread() {
			@Override
			public void run() {
				mediaMessage.postProcessChatContent();
				if (!mediaMessage.hasFile()) {
					sendCommand(mediaMessage.messageCommand);
				} else if (mediaMessage.isMediaAlreadyUploaded()) {
					Log.d(TAG, "file in media message already uploaded");
					ChatMsg chatMsg=DBHelper.getChatMsg(getContentResolver(), mediaMessage.messageCommand.id);
					if (chatMsg.mediaStatus<2) {
						chatMsg.mediaStatus = 2;
						DBHelper.updateChatMsg(getContentResolver(), chatMsg);
					}
					mHandler.sendMessage(mHandler.obtainMessage(152, mediaMessage.messageCommand));
				} else if(mediaMessage.isImageAndSizeLittle()&&!Global.isSystemUser(mediaMessage.messageCommand.mToUid)){
					Log.d(TAG, "is image and size little");
					ChatMsg chatMsg=DBHelper.getChatMsg(getContentResolver(), mediaMessage.messageCommand.id);
					if (chatMsg.mediaStatus<2) {
						chatMsg.mediaStatus = 2;
						DBHelper.updateChatMsg(getContentResolver(), chatMsg);
					}
					mHandler.sendMessage(mHandler.obtainMessage(152, mediaMessage.messageCommand));	
				} else {
					// Stored before uploading so the callback can find the message when the upload
					// completes.
					mSendingMediaMap.put(mediaMessage.messageCommand.id, mediaMessage);
					MediaFileManager.uploadMedia(mediaMessage, new MediaFileManager.MediaUploadCallback() {
						
						@Override
						public void onSucceed(String newFileId, String msgCode, boolean isSpace) {
							continueSendOutMediaMessage(newFileId, msgCode, false,isSpace);
						}
						
						@Override
						public void onFailed(String msgCode) {
							continueSendOutMediaMessage(null, msgCode, true,false);
						}
						
						@Override
						public void onInvalid() {
							
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Sends a one-element acknowledgement list for a push answered separately from the main batch,
	 * such as an ad that timed out or could not replace an earlier one.
	 */
	public void sendSystemPushReturnAdMessageCommand(int businessType, int msgId, int msgType, int pushReturnType) {
		ArrayList<SystemPushReturn> systemPushReturns = new ArrayList<SystemPushReturn>();
		SystemPushReturn systemPushReturn = new SystemPushReturn(businessType, msgId, msgType, pushReturnType, null);
		systemPushReturns.add(systemPushReturn);
		SystemPushReturnRequestCommand systemPushReturnRequestCommand = new SystemPushReturnRequestCommand(systemPushReturns);
		sendCommand(systemPushReturnRequestCommand);
	}

	/**
	 * Sends at once while the connection's network flag is set. Otherwise it asks
	 * ConnectivityManager, which sets the flag again when any network is active. With no network
	 * the command is dropped, not queued here.
	 */
	private void sendCommand(RequestCommand requestCommand) {
		if (mConnection.mIsNetworkAvailable) {
			Log.d(TAG, "sendCommand" + " - " + "IsNetworkAvailable" + ':' + mConnection.mIsNetworkAvailable);
			mConnection.sendCommand(requestCommand);
			return;
		}

		if (confirmNetworkState()) {
			mConnection.sendCommand(requestCommand);
		}
	}

	/**
	 * Uses the same network gate as sendCommand but goes through the connection's pre-login path,
	 * which this class uses for registration, pre-login, reports and password recovery. A null
	 * connection drops the command.
	 */
	private void sendPrelogin(RequestCommand requestCommand) {
		if (mConnection != null) {
			if (mConnection.mIsNetworkAvailable) {
				Log.d(TAG, "sendPrelogin" + " - " + "IsNetworkAvailable" + ':' + mConnection.mIsNetworkAvailable);
				mConnection.sendPreLogin(requestCommand);
				return;
			}

			if (confirmNetworkState()) {
				mConnection.sendPreLogin(requestCommand);
			}
		}

	}

	/**
	 * Dispatches client requests by msgArg1, and the type of obj depends on the code: an Integer
	 * uid for 130, 132 and 515, a String for 131, 514, 1105, 112 and 1123, a String[2] for 517 and
	 * 167, and a command object for the send codes. Codes 514, 703 and 167 repeat the matching
	 * cases of mHandler. Unknown codes are only logged.
	 */
	@Override
	protected void handleClientMessage(int msgArg1, Object obj) {
		switch (msgArg1) {

			case 130:
				mTalkDelegate.startChat((Integer) obj);
				break;

			case 131:
				// Chat-state updates go only to the friend currently open in chat. With none open
				// (uid 0) they are dropped.
				if (mTalkDelegate.mCurrentChattingFriendUid > 0) {
					ChatStateRequestCommand chatStateCommand = new ChatStateRequestCommand((String)obj);
					chatStateCommand.mToUid = mTalkDelegate.mCurrentChattingFriendUid;
					sendCommand(chatStateCommand);
				}
				break;

			case 132:
				mTalkDelegate.closeChat((Integer) obj);
				break;

			case 514:
				Global.putTodoUploadFriendship((String) obj);
				mUserDelegate.uploadFriendshipsToServer2();
				break;

			case 516:
				mUserDelegate.uploadFriendshipsToServer2();
				break;

			case 515:
				mUserDelegate.deleteFriendUidToServer((Integer) obj);
				break;

			case 150:
				sendCommand((MessageRequestCommand) obj);
				break;

			case 152:
				sendCommand((MessageRequestCommand) obj);
				break;

			case 151:
				chatSendOutMediaMessage((MediaMessage) obj);
				break;

			case 1105: {
				FindFriendRequestCommand cmd = new FindFriendRequestCommand(0, (String) obj);
				sendCommand(cmd);
				break;
			}

			case 703:
				sendAgreeFriendAsk((Profile) obj);
				break;

			case 1286:
				mUserDelegate.refreshFriendInfo();
				break;
			case 1287:
				mUserDelegate.refreshAttentionInfo();
				break;
			case 1311:
				mUserDelegate.refreshBlackFriendInfo();
				break;
			case 1288:
				mUserDelegate.refreshConcernedInfo();
				break;
			case 1101:
				mUserDelegate.sendSetProfileRequestCommand();
				break;

			case 1102:
				mUserDelegate.sendSetPhotoIdRequestCommand();
				break;
			case 517:
				String[] msg = (String[]) obj;
				if (msg.length == 2) {
					mUserDelegate.sendSetRemarkRequestCommand(Integer.parseInt(msg[0]), msg[1]);
				}
				break;

			case 4001:
				launchApp();
				break;

			case 111:
				userAccessMain();
				break;

			case 1264:
				RequestCommand cancelRequestCommand = (RequestCommand) obj;
				Log.d(TAG, "CANCEL_REQUEST_COMMAND cancelRequestCommand:" + cancelRequestCommand);
				if (cancelRequestCommand != null) {
					mConnection.removeCommand(cancelRequestCommand);
				}

				break;

			case 167:
				if (obj != null) {
					String[] msg1 = (String[]) obj;
					if (msg1.length == 2) {
						mUserDelegate.sendMessageInternally(msg1[0], Integer.parseInt(msg1[1]));
					}
				}
				break;

			case 1275:
				// Clients get 1272 only when the network flag is down. A live network sends
				// nothing.
				if (!mConnection.mIsNetworkAvailable) {
					Log.d(TAG, "check_network , " + "IsNetworkAvailable" + ':' + mConnection.mIsNetworkAvailable);
					sendMessage2Client(1272, 0, null);
				}
				break;
			case 1111:
				PreLoginRequestCommand preLoginCommand = (PreLoginRequestCommand) obj;
				sendPrelogin(preLoginCommand);
				break;
			case 1122:
				QuickRegistrationRequestCommand quickReg = (QuickRegistrationRequestCommand) obj;
				sendPrelogin(quickReg);
				break;
			case 112:
				registerPhone((String) obj);
				break;
			case 117:
				ReportRequestCommand reportRequestCommand = (ReportRequestCommand) obj;
				sendPrelogin(reportRequestCommand);
				break;
			case 1123:
				// Logs in with type 4, using the given string as the account.
				userLogin(4, (String) obj);
				break;

			case 1191:
				userLogout();
				break;

			case 1190:
				restartConnection();
				break;

			case 1124: {
				FindPasswordRequestCommand findPasswordRequestCommand = (FindPasswordRequestCommand) obj;
				sendPrelogin(findPasswordRequestCommand);
				break;
			}

			case 1237:
				sendMessage2Client(1237, 1, obj);
				break;

			case 1621:
				sendMessage2Client(1621, 1, obj);
				break;

			case 1110: {
				if (obj == null) {
					Log.d(TAG, "Unexpected: to be request command is null");
					break;
				}
				RequestCommand normalCommand = (RequestCommand) obj;
				sendCommand(normalCommand);
				break;
			}
			default:
				Log.w(TAG, "Forgot to catch this client msg: " + obj);
				break;
		}
	}

	/**
	 * Ordinary login with the stored uid and password. It is skipped for unregistered users, when
	 * a mandatory update is pending, and when no connection exists.
	 */
	void userLogin() {
		if (!Global.isUserRegistered()) {
			Log.d(TAG, "User is not registered yet!!!");
			return;
		}
		if (Global.isNewVersionManatory()) {
			Log.w(TAG, "This is a manatory update version. Will not connect to im server.");
			return;
		}

		if (mConnection == null) {
			Log.w(TAG, "Unexpected: try to login with NULL connection.");
			return;
		}
		Credentials credentials = new Credentials(Global.getCommonUid(), Global.getCommonUserPassword(), "4.8.2", StatManager.getLoginExtinfo(getApplicationContext()));
		mConnection.login(credentials);
	}

	/**
	 * Account login of the given type. Unlike userLogin() it also runs for unregistered users. It
	 * sets mIsNowComLogin2, which resolveUserComLogin2Response clears after a successful command
	 * 36.
	 */
	void userLogin(int type, String account) {
		if (mConnection == null) {
			Log.w(TAG, "Unexpected: try to login with NULL connection.");
			return;
		}
		Credentials credentials = new Credentials(Global.getCommonUid(), Global.getCommonUserPassword(), "4.8.2", StatManager.getLoginExtinfo(getApplicationContext()));
		credentials.setLoginType(type);
		credentials.setAccount(account);
		mConnection.mIsNowComLogin2 = true;
		mConnection.login(credentials);
	}

	/**
	 * Stamps the last active time before logging out, so the five-minute check in
	 * checkConnectionStatus counts from the logout.
	 */
	void userLogout() {
		Global.setLastUserActiveTime(System.currentTimeMillis());
		mConnection.logout();
	}

	/**
	 * Logs out, copies the account id into the app-level setting, clears the stored password and
	 * cancels every notification this app has posted.
	 */
	private void localLogout() {
		mConnection.logout();
		Global.setAppUserAccountId(Global.getUserAcountID());
		Global.setUserPasswordNone();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	private void userAccessMain() {
	}

	/**
	 * Sends a heartbeat and retries login if an earlier login failed with 130. Whenever the user's
	 * profile has a nickname, sex, age, star sign and avatar, it reports registration step 50.
	 */
	private void launchApp() {
		// Do a heart beat on launch app
		mConnection.heartBeat(false, Global.isUserRegistered());
		if (_isUserLoginFailed) {
			userLogin();
		}
		Profile profile = Profile.getMyProfile(getContentResolver());
		if (profile != null && !TextUtils.isEmpty(profile.nickName) && profile.sex > 0 && profile.age > 0 && profile.starSign > 0
				&& !SU.isEmpty(profile.avatarFileId)) {
			// Send report to server according to step
			sendRegisterStepReport(50);
		}
	}

	/**
	 * Registers the checked phone number of CheckAndRegisterActivity by quick registration, built as
	 * RegisterEmailActivity builds it; the server makes the password.
	 */
	private void registerPhone(String phoneNumber) {
		QuickRegistrationRequestCommand reg = new QuickRegistrationRequestCommand();
		reg.type = 2; // a phone number, as FindPassword names it
		reg.value = phoneNumber;
		reg.regCode = Global.getOldRegId();
		reg.apkSource = Config.SOURCE;
		reg.apkVersion = "4.8.2";
		reg.isSystemInstalled = Common.isSystemInstall(this) ? 1 : 0;
		reg.token = Global.generatePreLoginIMToken();
		reg.uuid = StatManager.GetDevicesKey(this);
		sendPrelogin(reg);
	}

	/**
	 * Sends the step and the registration id as a report with a new iq id. The command id is set
	 * to 40 explicitly, and case 40 of the command handler processes the reply.
	 */
	private void sendRegisterStepReport(int step) {
		String regId = Global.getOldRegId();
		String value = StatManager.getRegisterStepJsonStr(step, regId);
		ReportRequestCommand reportRequestCommand = new ReportRequestCommand(Global.getNextIqId(), 1, value);
		reportRequestCommand.mCommand = 40;
		sendCommand(reportRequestCommand);
	}

	/**
	 * Runs on each transition to loggedIn. It starts the daily checks, then on a worker sends
	 * unsent messages and fetches undownloaded media. On Wi-Fi, when today's prompt is not done,
	 * it downloads a known new version. noNeedWarn is fixed true, so the mode passed is always 1.
	 */
	void doThingsWithLoggedIn() {
		dailyTasksCheck();
		new Thread() {
			@Override
			public void run() {
				mTalkDelegate.sendOutUnsentAllMessages();
				mTalkDelegate.fetchUnDownloadedMedia();

				if (!Global.isDoneTodayUpgradePrompt() && Global.getWifiConnection()) {
					String newVersionInfo = Global.getNewVersionInfo();
					if (newVersionInfo != null) {
						boolean noNeedWarn = true;
						UpdateManager.downloadNewVersion(TalkService.this, mHandler, newVersionInfo, noNeedWarn ? 1 : 0);
					}
				}
			}
		}.start();
	}

	/**
	 * Runs only for registered users, on a worker thread. On a new day it resets daily state,
	 * rolls the traffic stats, drops timed-out gifts, fetches the kit list if that is not done,
	 * and checks for updates. On the same day it runs only a pending update check, and only when
	 * Global.isMainFristTime is false.
	 */
	private void dailyTasksCheck() {
		if (Global.isUserRegistered()) {
			new Thread() {
				@Override
				public void run() {
					Log.v(TAG, "Start daily tasks checking...");
					if (Global.isNewDay()) {
						Log.v(TAG, "New day - do some background thing");
						Global.clearAllDailyTaskState();
						Global.addStatTrafficTotalAndClearDay();
						Gift.deleteTimeoutGift(getContentResolver());
						if (!Global.isDoneFetchKitList()) {
							fetchKitListFromServer();
						}
						UpdateManager.check(TalkService.this.getApplicationContext(), 1, Global.getWifiConnection(), null);
					} else {
						Log.v(TAG, "Not new day - do not-done things");
						if (!Global.isMainFristTime() && !Global.isDoneTodayUpdateCheck()) {
							UpdateManager.check(TalkService.this, 1, Global.getWifiConnection(), null);
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Requests the kit change list from offset 0, starting at the stored time.
	 */
	void fetchKitListFromServer() {
		long localKitModefytime = Global.getKitLastmodefytime();
		sendKitChangeListRequest(localKitModefytime, 0, Gift.RESOURCE_KIT_ID);
	}

	/**
	 * Runs on each normal start. While connected or logged in, it records the traffic since the
	 * last call, runs the day tasks and reports device info. Otherwise, with no client bound and
	 * no login, it cancels the restart alarm once more than five minutes (300000 ms) have passed
	 * since the user was last active. Without a bound client the connection's user-active flag is
	 * cleared in either case.
	 */
	private void checkConnectionStatus() {

		if (mConnection != null) {
			if (Log.isVerboseEnabled())
				Log.v(TAG, "########## Current connection state is: " + mCurrentConnectionState + ", hasActivitybinded:" + _hasActivityBinded);
			long current = System.currentTimeMillis();
			if ("connected".equals(mCurrentConnectionState) || "loggedIn".equals(mCurrentConnectionState)) {
				// Store traffic stat
				Global.addStatTrafficDay(mConnection.getDataTrafficAndClear(), Global.getWifiConnection());
				executeOneDayTasks(current);
				// 上报设备信息
				reportDeviceInfo();
			} else {
				if (!_hasActivityBinded && !Global.isUserLogin()) {

					// Check enter ComLogin/Regsion time out
					if (current - Global.getLastUserActiveTime() > 5 * 60 * 1000) {
						Log.v(TAG, "=============================");
						Log.v(TAG, "ComLogin/Register not finished." + " Cancal alarm to long heart beat.");
						Log.v(TAG, "=============================");
						AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						alarmManager.cancel(Global.getTalkServiceStartPendingIntent(this));
					}
				}
			}
			if (!_hasActivityBinded) {
				// Reset user active = false
				mConnection.mIsUserActive = false;
			}
		}
	}

	/**
	 * Runs at most once per 86400000 ms (24 * 3600 * 1000, which still fits in int), measured
	 * against _lastOneHourActionTime. It starts a location update and then resets the time.
	 */
	private void executeOneDayTasks(long current) {
		if (current - _lastOneHourActionTime > 24 * 3600 * 1000) {
			Log.v(TAG, "To execute one day tasks");
			LogS.v(TAG, "To execute one day tasks");
			sendLatestLocationGeo();
			_lastOneHourActionTime = current;
		}
	}

	/**
	 * Only starts a location fix. The listener set in initBaiduLocationClient sends the update
	 * when a result arrives.
	 */
	private void sendLatestLocationGeo() {
		initBaiduLocationClient();
	}

	/**
	 * Announces unread notices in two ways: an app broadcast and client message 1301.
	 */
	private void sendUreadNoticeBroadcast() {
		Intent intent = new Intent("com.elvara.action.unreadNotiMsg");
		sendBroadcast(intent);
		sendMessage2Client(1301, 0, null);
	}

	/**
	 * Sends device statistics as business type 1 straight on the connection, without the network
	 * gate of sendCommand.
	 */
	private void reportDeviceInfo() {
		DeviceInfoRequest deviceInfoRequest = new DeviceInfoRequest(StatManager.getStatJsonStr(this, false));
		BusinessRequestCommand requestCommand = new BusinessRequestCommand(1, deviceInfoRequest);
		mConnection.sendCommand(requestCommand);
	}

	/**
	 * Replaces the application's location listener on each call, then starts a fix. A null point
	 * is logged and nothing is sent.
	 */
	private void initBaiduLocationClient() {
		KKApplication kkApp = (KKApplication) getApplication();
		kkApp.setBaiduLocListener(new KKApplication.BaiduLocListener() {

			@Override
			public void onGetBDLocResult(int type, BDLocation location, GeoPoint geoPoint) {
				Log.v(TAG, "onGetBDLocResult - " + type + " " + geoPoint);
				LogS.v(TAG, "onGetBDLocResult - " + type + " " + geoPoint);
				if (geoPoint != null) {
					sendCommand(LocationHelper.buildLocationUpdateRequest(geoPoint));
				} else {
					Log.w(TAG, "定位获取数据为null");
				}
			}
		});
		kkApp.startGetLocation();
	}

	private void restartConnection() {
		mConnection.restartConnection();
	}

	/**
	 * Start a new connection for IM
	 */
	private void initConnection() {
		// Builds the connection with stored credentials for a registered user and null credentials
		// otherwise, then tracks its state. loggedIn sets the global flag and runs the post-login
		// work of this service and of the user delegate. disconnected clears the flag. Fatal
		// errors are matched by description: a TCP connect failure counts against the current
		// server address and resets the access list, and an auth failure drops the connection and
		// posts MSG_PROMPT_NOT_AUTHORIZED so the logout runs on the handler thread.
		EventBus eventBus = new EventBus("KK");
		Credentials credentials = null;
		if (Global.isUserRegistered()) {
			credentials = new Credentials(Global.getCommonUid(), Global.getCommonUserPassword(), "4.8.2", StatManager.getLoginExtinfo(getApplicationContext()));
		}
		mConnection = new KKConnection(eventBus, credentials);
		mConnection.addConnectionStateChangedHandler(new ConnectionStateChangedHandler() {
			@Override
			public void onStateChanged(ConnectionStateChangedEvent event) {
				Log.i(TAG, "Connection state changed to - " + event.getState());
				mCurrentConnectionState = event.getState();
				if (event.is("connected")) {
					// Nothing to do until logged in
				} else if (event.is("loggedIn")) {
					Global.setLoggedIn(true);
					TimeWatcher tw = new TimeWatcher(TAG, "DoThingAfterLogin");
					doThingsWithLoggedIn();
					mUserDelegate.doThingsWithLogin();
					tw.show();
				} else if (event.is("disconnected")) {
					// Just a normal connection close.
					Global.setLoggedIn(false);
				} else if (event.is(ConnectionStateChangedEvent.ConnectionState.fatalError)) {
					Log.e(TAG, "FATAL error: " + event.getDescription());
					if(event.getDescription().equals("Failed to connnect tcp server")){
						ServerAddress.increaseMemoryFailed(ServerAddress.CURRENT_TCP_ADDRESS);
						ServerAddress.resetAccessServers();
					}else if (event.getDescription().equals("Fatal error: auth failed")) {
						mConnection.disconnectReally();
						mHandler.sendEmptyMessage(MSG_PROMPT_NOT_AUTHORIZED);
					} else {
						Log.d(TAG, "Other fatal error. No action yet. - " + event.getDescription());
					}
				}
			}
		});
	}

	/**
	 * Records Wi-Fi or not, and sets the provider to wifiOrUnknown on Wi-Fi or to the resolved
	 * operator otherwise. It copies the telephony operator and network type into ImConfig before
	 * renewing the connector.
	 */
	private void resetNetworkWithConnected(Context context, NetworkInfo info) {
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			Global.setWifiConnection(true);
			Log.d(TAG, "Type wifi");
		} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			Global.setWifiConnection(false);
			Log.d(TAG, "Type mobile");
		} else {
			Global.setWifiConnection(false);
			Log.d(TAG, "Type unknown - " + info.getType());
		}

		Log.v(TAG, "=============================");

		if (Global.getWifiConnection()) {
			ImConfig.CURRENT_NETWORK_PROVIDER = CommonConstants.KK_OPERATOR.wifiOrUnknown;
		} else {
			ImConfig.CURRENT_NETWORK_PROVIDER = AndroidUtil.resolveOperator(getApplicationContext());
		}

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		ImConfig.CURRENT_OPERATOR = tm.getNetworkOperator();
		ImConfig.CURRENT_NETWORK_TYPE = tm.getNetworkType();

		mConnection.renewConnector(true);
	}

	/**
	 * 
	 * @return false: no available network; true: network available
	 */
	public boolean confirmNetworkState() {
		boolean isNetworkAvailable = true;

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		// An active network sets the connection flag to true. With none, the flag is left as it
		// was and only the return value reports it.
		if (info != null) {
			mConnection.mIsNetworkAvailable = true;
		} else {
			isNetworkAvailable = false;
		}
		return isNetworkAvailable;
	}

	/**
	 * Connectivity broadcasts drive mIsNetworkAvailable and connector renewal in
	 * NetworkStateReceiver.
	 */
	private void registerNetworkStateReceiver() {
		mNetworkStateReceiver = new NetworkStateReceiver();

		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(mNetworkStateReceiver, filter);
	}

	private void registerScreenOnReceiver() {
		mScreenOnReceiver = new ScreenOnReceiver();

		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		this.registerReceiver(mScreenOnReceiver, filter);
	}

	private void registerScreenOffReceiver() {
		mScreenOffReceiver = new ScreenOffReceiver();

		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		this.registerReceiver(mScreenOffReceiver, filter);
	}

	/**
	 * Repeating RTC_WAKEUP alarm that first fires 600 s from now and then every 600 s. Setting an
	 * alarm with an equal PendingIntent replaces the earlier one, so calling this on each login
	 * does not stack alarms.
	 */
	private void scheduleRetry() {
		Log.d(TAG, "Schedule retry");
		Log.v(TAG, "=============================");
		PendingIntent pi = Global.getTalkServiceStartPendingIntent(getApplicationContext());
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + STATUS_RESTART_TIMEOUT * 1000, STATUS_RESTART_TIMEOUT * 1000, pi);
	}

	/**
	 * One-shot wakeup alarm startSeconds from now (10 s is 10000 ms). Like the retry alarm, it
	 * replaces a pending alarm with an equal intent.
	 */
	private void scheduleHeartCheck(int startSeconds) {
		Log.d(TAG, "Schedule heart check in - " + startSeconds + "s");
		Log.v(TAG, "=============================");
		PendingIntent pi = Global.getTalkServiceHeartCheckPendingIntent(getApplicationContext());
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + startSeconds * 1000, pi);
	}

	/**
	 * Parses a friends JSON array on a worker and tells clients the count (127) before converting.
	 * It then adds all profiles through the user delegate's discovery path. A parse error is only
	 * logged.
	 */
	private void matchFriendsResultMain(final String friendsList) {
		new Thread() {
			public void run() {
				try {
					JSONArray jsonArray = new JSONArray(friendsList);
					int friendsCount = jsonArray.length();
					Profile[] friendsProfile = new Profile[friendsCount];
					sendMessage2Client(127, 1, friendsCount);
					for (int i = 0; i < friendsCount; i++) {
						friendsProfile[i] = Profile.fromServerJson(jsonArray.getJSONObject(i));
					}
					mUserDelegate.addFriendsWithDiscovery(friendsProfile, true, false);
				} catch (JSONException e) {
					Log.d(TAG, "Unexpected: friends match result parse error");
				}
			};
		}.start();
	}

	/**
	 * When no network at all is connected, it clears the network flag, posts 126 after 500 ms for
	 * unregistered users and closes the connector. A connected network sets the flag, renews the
	 * connection and posts 1261 for unregistered users. A plain disconnected state without the
	 * no-connectivity extra only clears the flag and leaves the connector open.
	 */
	private class NetworkStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean disConnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			Log.v(TAG, "=============================");
			Log.v(TAG, "Connection state changed to - " + info.toString());
			Log.v(TAG, "=============================");
			if (disConnected) {
				Log.v(TAG, "No any network is connected");
				Log.v(TAG, "=============================");
				mConnection.mIsNetworkAvailable = false;
				if (!Global.isUserRegistered()) {
					mHandler.sendEmptyMessageDelayed(126, 500);
				}
				mConnection.closeConnector();
			} else if (NetworkInfo.State.CONNECTED == info.getState()) {
				Log.v(TAG, "Connected to - typeName:" + info.getTypeName() + ", apn:" + info.getExtraInfo());
				mConnection.mIsNetworkAvailable = true;
				resetNetworkWithConnected(context, info);
				if (!Global.isUserRegistered()) {
					mHandler.sendEmptyMessageDelayed(1261, 500);
				}
			} else if (NetworkInfo.State.DISCONNECTED == info.getState()) {
				Log.v(TAG, "Disconnected");
				Log.v(TAG, "=============================");
				mConnection.mIsNetworkAvailable = false;
			}
		}
	}

	/**
	 * The screen receivers only toggle the shared sleep-mode preference: screen off sets it true
	 * and screen on sets it false.
	 */
	private class ScreenOnReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "=============================");
			Log.v(TAG, "Screen is on");
			Log.v(TAG, "=============================");
			CommonPreferences.setSleepMode(false);
		}
	}

	private class ScreenOffReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "=============================");
			Log.v(TAG, "Screen is off");
			Log.v(TAG, "=============================");
			CommonPreferences.setSleepMode(true);
		}
	}

}
