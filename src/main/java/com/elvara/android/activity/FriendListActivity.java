/*
 * Shows the user's friends in a pull-to-refresh list, loaded from the content resolver in the sort
 * order saved in preferences, and routes taps and long presses to chat, profile, share forwarding
 * or friend deletion. Server requests go through the base activity: scheduleCommandResponse
 * registers a timeout action that posts to mHandler, sendMessage2Service sends the request, and
 * results come back through handleServiceMessage, which reloads the list. mNormalFriendList is the
 * same list object FriendListAdapter reads, so every reload path refills it in place through
 * refreshAdapterView and then redraws. When the activity is opened with an ACTION_SEND intent, the
 * next friend chosen receives the shared text or image in a chat, and the activity then finishes.
 */
package com.elvara.android.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.InertiaListView;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.AdShowManage;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.CustomizedContextMenuDialog;
import com.elvara.android.helper.RequestBuilder;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.breq.Tlv2Request;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.utils.ScheduledAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FriendListActivity extends BaseActivity {

	private static final String TAG = "FriendListActivity";

	private InertiaListView mablvList;

	private FriendListAdapter mFriendListAdapter;

	/**
	 * Same list instance the adapter reads; reloads clear and refill it rather than replacing it,
	 * since a new list would leave the adapter showing the old one.
	 */
	private ArrayList<ChatFriend> mNormalFriendList; 

	private CustomizedContextMenuDialog mContextMenuDialog;

	private ContentResolver mResolver;

	private RelativeLayout listTopBarView;
	private LinearLayout adLayout;

	// 聊天页面请求码
	private static final int REQUEST_PAIRCHAT_CODE = 100;
	
	private ImageButton mFindFriend;
	/**
	 * Uid picked by the last long press; the 1253 response deletes this friend locally, so it must
	 * still hold that uid when the response arrives. Opening a chat or a profile resets it to 0.
	 */
	int selectedUid;

	private static final int MSG_MATCH_PROMPT = 5;
	private static final int MSG_REQUEST_CANCEL = 7;
	
			
	// 分享功能
	private static final int MSG_SHARE_WEIBO_TIMEOUT = 8;

	private CustomizedAlertDialog mDefineAlertDialog;

	

	// 分享内容
	private String shareContent;
	// 分享图片
	private Parcelable shareImage;
	
	//排序
	private final int SORT_FRIEND_BY_DISTANCE = 3001;
	/**
	 * Sort states saved through KKPreferenceManager; getSortField and getSortWay map each one to a
	 * column and a direction.
	 */
	private final int SORT_FRIEND_BY_LOGIN_TIME = 3002;
	private final int SORT_FRIEND_BY_ADD_ORDER = 3003;
	
	// setting
	private static final int OPTIONS_MENU_SETTING = 0;
	private static final int OPTIONS_MENU_EXIT_APPLICATION = 1;
	/**
	 * Request code for the settings screen; an OK result with non-null data logs the user out.
	 */
	private static final int LOGOUT = 501;

	// 标志是否是从分组过来的
	private boolean mIsFromGroupActivity = false;

	/**
	 * Set to this instance in onCreate; the adapter casts the context it receives to
	 * FriendListActivity, so it must be given this activity.
	 */
	public static Context mContext;
	
	public static boolean mIsGoTabInTab = false;
	/**
	 * Public flag that other code can set; onResume consumes it once by resetting it to false and
	 * reloading the list.
	 */
	public static boolean mRefreshFriendList = false;

	
	/**
	 * Row passed to setSelection on every resume.
	 */
	private int listPosition = -1;


	/**
	 * A logout result from settings finishes this activity, sends service message 1191 and returns
	 * to login; a return from a chat only redraws rows, without re-reading the resolver.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);

		if (requestCode == LOGOUT) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					finish();
					sendMessage2Service(1191, 0, null);
					Common.logoutToLogin(this);
				}
			}
		}
		
		if(requestCode == REQUEST_PAIRCHAT_CODE){
			mFriendListAdapter.notifyDataSetChanged();
		}
		
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Builds the list with an ad header and the saved sort order, then reads the launch intent:
	 * isFromGroupActivity hides the title bar and turns on the count broadcasts, and ACTION_SEND
	 * stores the text, or the image stream when the text is empty and the MIME type contains
	 * image, for goFriendSpace to forward.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_friend);
		
		RelativeLayout mLayout= (RelativeLayout) findViewById(R.id.my_friend_list_top_layout);
		mLayout.setBackgroundDrawable(Common.setModeREPEAT(this,R.drawable.all_bg_repeat_icon,1));
			
		mContext = this;

		mResolver = getContentResolver();
		listTopBarView = (RelativeLayout)this.getLayoutInflater().inflate(R.layout.push_bar_top, null);
		mablvList = (InertiaListView) findViewById(R.id.find_friend);
		// The refresh label uses the last saved friend refresh time, or the current time when the
		// stored value is 0 or less.
		mablvList.setRefreshTime(SU.calcPairChatTime(this, Global.getFriendRefreshTime() > 0 ? Global.getFriendRefreshTime() : System.currentTimeMillis()));
		mablvList.setOnRefreshListener(onRefreshListener);

		mablvList.setDividerHeight(0);
		// The header holder is added before setAdapter; refreshAdTobView later fills or empties
		// it.
		initListHeadView();

		// The adapter keeps a reference to the list that getNormalFriendList also stores in
		// mNormalFriendList.
		mFriendListAdapter = new FriendListAdapter(mContext, getNormalFriendList());
		mablvList.setAdapter(mFriendListAdapter);

		Intent intent = getIntent();
		mIsFromGroupActivity = intent.getBooleanExtra("isFromGroupActivity", false);
		// Get intent, action and MIME type
		String action = intent.getAction();		
		if (action != null && action.equalsIgnoreCase(Intent.ACTION_SEND)){
			shareContent = intent.getStringExtra(Intent.EXTRA_TEXT);
			// The image is taken only when no text was shared, so text wins when both are present.
			if(TextUtils.isEmpty(shareContent) && intent.getType().contains("image")){
				shareImage = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			}
		}
		initTopBoxView();
	}

	/**
	 * 获取普通好友列表
	 * 
	 * @return
	 */
	private ArrayList<ChatFriend> getNormalFriendList() {
		// Reads the stored sort state and queries with the matching column and direction; the
		// result becomes the shared mNormalFriendList.
		int lastSortState = KKPreferenceManager.getNormalFriendSortState();
		mNormalFriendList = ChatFriend.getNormalFriendList(getContentResolver(), getSortField(lastSortState), getSortWay(lastSortState));
		return mNormalFriendList;
	}

	/**
	 * 获取排序字段
	 * @param lastSortState
	 * @return
	 */
	private String getSortField(int lastSortState){
		// Unknown states, including a value that was never saved, fall back to distance; for
		// example, 3002 maps to ChatFriend.LOCATION_TIME.
		String sortField = ChatFriend.LOCATION_FRIEND_DISTANCE;

		switch (lastSortState) {
			case SORT_FRIEND_BY_DISTANCE:
				sortField = ChatFriend.LOCATION_FRIEND_DISTANCE;
				break;
	
			case SORT_FRIEND_BY_LOGIN_TIME:
				sortField = ChatFriend.LOCATION_TIME;
				break;
	
			case SORT_FRIEND_BY_ADD_ORDER:
				sortField = ChatFriend.FRIEND_TIME;
				break;
	
			default:
				break;
		}
		
		return sortField;
	}

	/**
	 * 获取排序顺序
	 * @param lastSortState
	 * @return
	 */
	private String getSortWay(int lastSortState){
		// Distance sorts ascending so the smallest value comes first, and login time and add order
		// sort descending so the largest time value comes first. Unknown states sort ascending,
		// matching the distance fallback in getSortField.
		String sortWay = "ASC";

		switch (lastSortState) {
			case SORT_FRIEND_BY_DISTANCE:
				sortWay = "ASC";
				break;
	
			case SORT_FRIEND_BY_LOGIN_TIME:
				sortWay = "DESC";
				break;
	
			case SORT_FRIEND_BY_ADD_ORDER:
				sortWay = "DESC";
				break;
	
			default:
				break;
		}
		return sortWay;

	}
	
	/**
	 * adapterview中刷新数据
	 */
	private void refreshAdapterView() {
		int lastSortState = KKPreferenceManager.getNormalFriendSortState();
		// Cleared and refilled in place because the adapter holds this exact list;
		// notifyDataSetChanged then redraws from it.
		mNormalFriendList.clear();
		mNormalFriendList.addAll(ChatFriend.getNormalFriendList(getContentResolver(), getSortField(lastSortState), getSortWay(lastSortState)));
		mFriendListAdapter.notifyDataSetChanged();
	}

	/**
	 * 刷新普通好友的头的数目显示
	 */
	private void refreshNormalFriendNum() {
		// The current row count is broadcast only when the screen was opened from the group
		// screen; for example, 12 friends send NormalFriendNum = 12.
		if(mIsFromGroupActivity){
			Intent mFreshIntent = new Intent("com.elvara.action.refreshNormalFriend");
			mFreshIntent.putExtra("NormalFriendNum", mNormalFriendList.size());
			sendBroadcast(mFreshIntent);
		}		
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}	

	private void initListHeadView(){
		// Empty container used as the list header, so the ad bar can be swapped in and out without
		// adding another header.
		adLayout = new LinearLayout(this);
		mablvList.addHeaderView(adLayout);
	}
	
	
	/**
	 * Every early return below also skips super.handleServiceMessage.
	 */
	@Override
	protected void handleServiceMessage(int code, Object obj) {
		if (Log.isVerboseEnabled()) {
			Log.v(TAG, "Received service message - code:" + code + ",obj=" + obj);
		}

		switch (code) {
		case 1289:
			Log.d(TAG, "FETCH_FRIEND_INFO_SUCCESS");
			// When isCommandResponseDelayedAndMakeDefaultStatus returns true the response is
			// dropped: no refresh time is saved, the list is not reloaded and the status is not
			// reset.
			if (isCommandResponseDelayedAndMakeDefaultStatus()) {
				return;
			}
			// The saved time feeds the refresh label here, in onCreate and in the timeout paths.
			Global.setFriendRefreshTime(System.currentTimeMillis());
			
			mablvList.onRefreshComplete(SU.calcPairChatTime(this, System.currentTimeMillis()));
			refreshAdapterView();
			refreshNormalFriendNum();
			// Clears the stored refresh flag once the fetch has succeeded.
			KKPreferenceManager.setRefreshFriendListStatus(false);
			break;

		case 124:
			Log.d(TAG, "USER_LIST_REFRESH");
			refreshAdapterView();
			refreshNormalFriendNum();
			break;

		case 1253:
			if (isCommandResponseDelayedAndMakeDefaultStatus()) {
				return;
			}
			
			// selectedUid comes from the long press that opened the delete dialog; if it has been
			// reset to 0, the local deletion is skipped but the progress dialog is still
			// dismissed.
			if (selectedUid > 0) {
				ChatFriend.deleteFriendShip(mResolver, selectedUid);
				ChatFriend chatFriend = ChatFriend.getChatFriendByUid(mResolver, selectedUid);
				// Sets friendType 1 on the cached friend object before the list is read again.
				chatFriend.friendType = 1;
				refreshAdapterView();
				refreshNormalFriendNum();
			}
			selectedUid = 0;

			dismissDialog(mProgressDialog);
			break;
		case 1254:
			if (isCommandResponseDelayedAndMakeDefaultStatus()) {
				return;
			}
			
			dismissDialog(mProgressDialog);
			break;
		case 128:
			dismissDialog(mProgressDialog);
			break;
		}
		super.handleServiceMessage(code, obj);
	}
	
	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		// Posted rather than run directly; the handler then calls the status reset and closes any
		// pull-to-refresh in progress.
		mHandler.sendEmptyMessage(MSG_REQUEST_CANCEL);
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
		clearHeadAdvertView();
		startBindService();	
		mablvList.setSelection(listPosition);
		
		if(mRefreshFriendList){
			mRefreshFriendList = false;
			refreshAdapterView();
			refreshNormalFriendNum();
		}
		
		// Stored flag; when it is set, a fetch starts and the pull header is shown as refreshing.
		if(KKPreferenceManager.getRefreshFriendStatus()){
			refreshFriends();
			mablvList.onAutoRefresh();
		}
		
		// The share prompt is shown once: the flag is cleared before the dialog opens.
		if(KKPreferenceManager.getShareWeiboStatus()){
			KKPreferenceManager.setShareWeiboStatus(false);			
			showShareWeiboDialog();
		}
		
	}
	
	/**
	 * Limits the automatic first fetch in onServiceConnectedCallback to once per instance, even if
	 * the service connects again.
	 */
	private boolean isCreate = true;
	
	@Override
	protected void onServiceConnectedCallback(){
		super.onServiceConnectedCallback();
		
		// The initial fetch runs only when Global.isFriendRefresh is false, this is the first
		// connection and no other command is pending; isCreate is cleared first so a later
		// callback cannot repeat it.
		if(!Global.isFriendRefresh() && isCreate && !isWaitingCommandResponse()){			
			isCreate = false;
			// The timeout action posts message 2, which shows request_timeout and closes the
			// refresh header.
			scheduleCommandResponse(0, new ScheduledAction() {
	
					@Override
					public void run() {
						mHandler.sendEmptyMessage(2);
					}
	
			});
			mablvList.onAutoRefresh();
			sendMessage2Service(1286, 0, null);

		}
	}
	
	@Override
	protected void refreshAdTobView(){
		// The header holder shows the ad bar only while the bar is visible; removeAllViews runs
		// first in both branches, so the bar is never added twice.
		if(listTopBarView.getVisibility() == View.VISIBLE){
			adLayout.removeAllViews();
			adLayout.addView(listTopBarView);		
		}else{
			adLayout.removeAllViews();
		}
	}
	
	@Override
	protected void initAdTopView(AdShowManage pushMana){
		if(pushMana != null){
			// Gives the ad manager the same bar view that refreshAdTobView places in the header.
			pushMana.setTopAdBar(listTopBarView);
		}
	}
	
	@Override
	protected String getActionName() {
		return "friends";
	}
	
	/**
	 * Used by pull-to-refresh and onResume; while another command awaits a response nothing is
	 * sent, so fetches never overlap.
	 */
	private void refreshFriends(){
		if (!isWaitingCommandResponse()) {
			scheduleCommandResponse(0, new ScheduledAction() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(2);
				}
			});
			sendMessage2Service(1286, 0, null);
		}
	}
	
	private void showShareWeiboDialog(){
		// A previous alert is dismissed first, since mDefineAlertDialog holds only one dialog at a
		// time.
		if (mDefineAlertDialog != null) {
			mDefineAlertDialog.dismiss();
		}


		String title = getString(R.string.share_kkaccount_to_sina);
		String msg = getString(R.string.share_KK_to_sina);

		// The parent activity is the dialog context when there is one; otherwise this activity is
		// used.
		mDefineAlertDialog = new CustomizedAlertDialog(getParent() == null ? mContext : getParent(), R.drawable.define_dialog_info_icon, title,
				msg, new CustomizedAlertDialog.OnClickYesListener() {

					@Override
					public void onClickYes() {
						sendWeiboShareRequest(2);
					}
				}, new CustomizedAlertDialog.OnClickNoListener() {
					@Override
					public void onClickNo() {
						
					}
				});
		if (mDefineAlertDialog != null) {
			showAndManageDialog(mDefineAlertDialog);
		}
	}
	
	private void sendWeiboShareRequest(int type){
		// The request string carries the user's account id, uid, a fresh message id and the type
		// (2 from the share dialog), wrapped in Tlv2Request 19 inside BusinessRequestCommand 8.
		int msgId = Global.generateMessageId();		
		Profile profile = Profile.getMyProfile(getContentResolver());
		String reqStr = RequestBuilder.buildShareReqStr(profile.accountId, profile.uid, msgId, type);

		Tlv2Request request = new Tlv2Request(19, reqStr);

		final BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(8, request);
		// The progress dialog, timeout and send happen only when no command is pending; cancelling
		// the progress dialog cancels this command and calls the status reset.
		if (!isWaitingCommandResponse()) {
			
			int id = R.string.weibo_sharing;
			showProgressDialog(getParent() == null ? mContext : getParent(), id, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelRequestCommand(businessRequestCommand);
					isCommandResponseDelayedAndMakeDefaultStatus();
				}

			}, true);
			scheduleCommandResponse(0, new ScheduledAction() {

				@Override
				public void run() {
					
					if (mHandler != null) {
						// The timeout message carries the command so the handler can cancel it.
						mHandler.sendMessage(mHandler.obtainMessage(MSG_SHARE_WEIBO_TIMEOUT, businessRequestCommand));
					}
				}
			});
			sendMessage2Service(1110, 3, businessRequestCommand);
		}
	}
	
	/*
	 * 提示绑定新浪微薄
	 */
	private void showNeedBindSinaWeiboDialog(String msg){
		if (mDefineAlertDialog != null) {
			mDefineAlertDialog.dismiss();
		}

		String title = getString(R.string.bind_sina_weibo_title);
		mDefineAlertDialog = new CustomizedAlertDialog(getParent() == null ? mContext : getParent(), R.drawable.define_dialog_info_icon, title,
				msg, new CustomizedAlertDialog.OnClickYesListener() {

					@Override
					public void onClickYes() {
						// Yes opens WebPageActivity with type 1.
						Intent intent = new Intent(FriendListActivity.this, WebPageActivity.class);
						intent.putExtra("type", 1);
						startActivity(intent);
					}
				}, new CustomizedAlertDialog.OnClickNoListener() {
					@Override
					public void onClickNo() {
					}
				});
		if (mDefineAlertDialog != null) {
			showAndManageDialog(mDefineAlertDialog);
		}
	}
	
	private void goFriendProfile(ChatFriend chatFriend){
		Intent intent = new Intent();
		intent.setClass(this, UserProfileActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("uid", chatFriend.uid);
		// If no profile is stored, a minimal one is built from the friend's jid, uid and display
		// name, so UserProfileActivity always receives profile_str.
		Profile profile = Profile.getProfileByUid(getContentResolver(), chatFriend.uid);
		if(profile == null){
			profile = new Profile();
			profile.jid = chatFriend.jid;
			profile.uid = chatFriend.uid;
			profile.nickName = chatFriend.displayName;
		}
		intent.putExtra("profile_str", profile.toJsonString());
		startActivity(intent);
	}
	
	private void chatWithFriend(ChatFriend chatFriend){
		Intent intent = new Intent();
		intent.setClass(this, PairChatActivity.class);
		intent.putExtra("load_pair_chat_category", "category_from_activity");
		intent.putExtra("uid", chatFriend.uid);
		startActivity(intent);
	}
	
	/**
	 * Exceptions while dismissing are logged and ignored; after a successful dismiss the field is
	 * set to null, so later calls do nothing until a new dialog is shown.
	 */
	protected void dismissDialog() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				Log.d(TAG, "dismiss dialog...");
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (Exception e) {
			Log.w(TAG, "Ignoring exception while dismissing dialog: " + e.toString());
		}
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity and consumes the key, skipping the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	private void initTopBoxView() {
		// The title bar with back and find-friend buttons appears only when the screen was not
		// opened from the group screen; otherwise it is hidden.
		if (mIsFromGroupActivity == false) {
			findViewById(R.id.friend_list_title).setVisibility(View.VISIBLE);
			Button backBut = Common.getBackBut(mContext);
			((TextView) findViewById(R.id.view_title)).setText(R.string.good_friend_list);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			View addFriendView = LayoutInflater.from(mContext).inflate(R.layout.find_friend_top_layout, null);
			mFindFriend = (ImageButton)addFriendView.findViewById(R.id.go_find_friend_but);
			mFindFriend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FriendListActivity.this, FindFriendMainActivity.class);
					startActivity(intent);
				}
			});
			((LinearLayout) findViewById(R.id.add_leftView)).addView(backBut, lParams);
			((LinearLayout) findViewById(R.id.add_rightView)).addView(addFriendView, lParams);
		} else {
			findViewById(R.id.friend_list_title).setVisibility(View.GONE);
		}

	}
	
	/**
	 * 菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, OPTIONS_MENU_SETTING, 0, R.string.menu_settings).setIcon(R.drawable.setting_icon);
		menu.add(0, OPTIONS_MENU_EXIT_APPLICATION, 0, R.string.menu_exit_application).setIcon(R.drawable.exit_application);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OPTIONS_MENU_SETTING:
			Intent intent = new Intent(mContext, SettingsActivity.class);
			// With a parent, the parent starts settings, so the result reaches the parent's
			// onActivityResult rather than this one.
			if (getParent() != null) {
				getParent().startActivityForResult(intent, LOGOUT);
			} else {
				startActivityForResult(intent, LOGOUT);
			}
			break;

		case OPTIONS_MENU_EXIT_APPLICATION:
			finish();
			break;

		default:
			break;
		}
		// Returns true for every item, including unknown ids.
		return true;
	}

	/**
	 * Receive the ActivityResult
	 * 
	 * @param requestCode
	 *            request code
	 * @param resultCode
	 *            result code
	 * @param data
	 *            result data
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Public method that repeats the logout sequence of onActivityResult's LOGOUT branch; it
		// does not handle chat results.
		if (requestCode == LOGOUT) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					finish();

					sendMessage2Service(1191, 0, null);
					Common.logoutToLogin(this);
				}
			}
		}
	}


	/**
	 * Re-sort and refresh the list by the given condition.
	 * 
	 * @param conditionType
	 *            sort condition
	 */
	public void withConditionRefreshView(int conditionType) {
		Log.d(TAG, "withConditionRefreshView type is :" + conditionType);
		// Acts only when the activity has a parent. The chosen state is saved before
		// refreshAdapterView reads it back, and unknown types change nothing.
		if (getParent() != null) {
			switch (conditionType) {
			case SORT_FRIEND_BY_DISTANCE:
				KKPreferenceManager.setNormalFriendSortState(SORT_FRIEND_BY_DISTANCE);
				refreshAdapterView();
				refreshNormalFriendNum();
				break;
			
			case SORT_FRIEND_BY_LOGIN_TIME:
				KKPreferenceManager.setNormalFriendSortState(SORT_FRIEND_BY_LOGIN_TIME);
				refreshAdapterView();
				refreshNormalFriendNum();
				break;
			
			case SORT_FRIEND_BY_ADD_ORDER:
				KKPreferenceManager.setNormalFriendSortState(SORT_FRIEND_BY_ADD_ORDER);
				refreshAdapterView();
				refreshNormalFriendNum();
				break;
			default:
				break;
			}
		}

	}

	static class FriendListAdapter extends BaseAdapter {
		/**
		 * Weak reference, so the adapter and its download callback do not keep the activity
		 * reachable.
		 */
		final WeakReference<FriendListActivity> mActivity;
		private final ArrayList<ChatFriend> mNormalFriends;
		

		public FriendListAdapter(Context context, ArrayList<ChatFriend> normalFriends) {
			mActivity = new WeakReference<FriendListActivity>((FriendListActivity) context);
			mNormalFriends = normalFriends;
		}

		@Override
		public int getCount() {
			return mNormalFriends.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Integer getItem(int position) {
			// Returns the friend's uid rather than the ChatFriend, while getItemId returns the
			// position.
			return mNormalFriends.get(position).uid;
		}

		// refresh the list once an avatar has been downloaded
		final UserPhotoManager.DownloadCallback downloadCallback = new FriendListAvatarCallback(this);
		
		/**
		 * Holds the views of one row; getView fills a new one on every call.
		 */
		static class ListRow {
			// 头像
			ImageView iv_avatar;
			// 普通好友姓名/特殊群名称
			TextView tv_userName;
			//个性签名
			TextView friend_signature;
			//年龄
			TextView tv_user_age;
			//星座
			TextView tv_user_constellation;
			//距离
			TextView tv_user_distance;
			//时间
			TextView tv_user_updateTime;
			// 添加分组的标志
			TextView tv_friendType;
			// 年龄性别背景
			LinearLayout layout_age_sex;
			//微薄
			ImageView tv_user_weibo;
			//人人
			ImageView tv_user_renren;
			//相册
			ImageView tv_user_icons;
			//top上的布局
			RelativeLayout topContainerLayout;
			//vip
			ImageView display_vip_view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Row data comes from the ChatFriend at this position and the profile attached to it.
			final FriendListActivity activity = mActivity.get();
			final ChatFriend userChatFriend = mNormalFriends.get(position);
			final Profile userProfile = mNormalFriends.get(position).profile;
			final ListRow listRow;
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.normal_friend_list_item, parent, false);
			}

			// Views are looked up again on each call; a recycled convertView is reused only for
			// its inflated layout, so most visibilities below are set in both branches to clear
			// what the previous row left.
			listRow = new ListRow();
			listRow.topContainerLayout = (RelativeLayout) convertView.findViewById(R.id.around_top_layout);
			listRow.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			listRow.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
			listRow.friend_signature = (TextView) convertView.findViewById(R.id.friend_list_signature);
			listRow.tv_user_age = (TextView) convertView.findViewById(R.id.tv_user_age);
			listRow.tv_user_constellation = (TextView) convertView.findViewById(R.id.tv_user_constellation);
			listRow.tv_user_distance = (TextView) convertView.findViewById(R.id.tv_user_desc);
			listRow.tv_user_updateTime = (TextView) convertView.findViewById(R.id.tv_user_update_time);
			listRow.tv_friendType = (TextView) convertView.findViewById(R.id.friend_type_tx);
			listRow.layout_age_sex = (LinearLayout) convertView.findViewById(R.id.layout_age_sex);
			listRow.tv_user_weibo = (ImageView) convertView.findViewById(R.id.tv_user_weibo);
			listRow.tv_user_renren = (ImageView) convertView.findViewById(R.id.tv_user_renren);
			listRow.tv_user_icons = (ImageView) convertView.findViewById(R.id.tv_user_icons);
			listRow.display_vip_view = (ImageView) convertView.findViewById(R.id.vip_status_view);
			

			String dName = userChatFriend.getPossibleName();
			
			final int uid = userProfile.uid;
			int sex = userProfile.sex;
			int age = userProfile.age;
			int constellation = userProfile.starSign;
			String avatarFileIds = userProfile.avatarFileId;
			String mainAvatar = SU.getFirstAvatarFileId(avatarFileIds);
			String descString = userProfile.desc;
			boolean isPassEndTime = Common.isBeforeTimeInCurrent(userProfile.vipEnd);
			
			int weiboVip = userProfile.weiboVip;
			long weiboUid = userProfile.getWeiboUid();
			long renrenUid = userProfile.getRenrenUid();
			
			int vip_bind_status = userProfile.vip;
			int more_photo = userProfile.morePhoto;
			int distance = userChatFriend.location_friend_distance;
			long updateTime = userChatFriend.locationTime;
			
			// Two reserved uids replace the stored name with fixed strings: name_sina_weibo and
			// name_request_friend.
			if (1000000002 == uid) {
				dName = activity.getString(R.string.name_sina_weibo);
			} else if (1000000001 == uid) {
				dName = activity.getString(R.string.name_request_friend);
			}
			
			// weibo, friend request and 3615 entries don't show sex & age & time
			if (uid == 1000000002 || uid == 1000000001 || uid == 3615) {
				listRow.tv_user_distance.setVisibility(View.GONE);
				listRow.layout_age_sex.setVisibility(View.GONE);
				listRow.tv_user_updateTime.setVisibility(View.GONE);
			} else {
				listRow.tv_user_distance.setVisibility(View.VISIBLE);
				listRow.layout_age_sex.setVisibility(View.VISIBLE);
				listRow.tv_user_updateTime.setVisibility(View.VISIBLE);
			}
			
			// 设置名字
			listRow.tv_userName.setText(dName);
			
			// download user profile avatar
			Bitmap contactIcon = AvatarCache.getMayDownload(uid, mainAvatar, sex, downloadCallback);
			listRow.iv_avatar.setImageBitmap(contactIcon);
			
			//签名
			if(TextUtils.isEmpty(descString)){
				listRow.friend_signature.setVisibility(View.GONE);
			}else{
				listRow.friend_signature.setText(descString);
				listRow.friend_signature.setVisibility(View.VISIBLE);
			}
			
			//vip显示
			if(vip_bind_status > 0 && !isPassEndTime){
				listRow.display_vip_view.setVisibility(View.VISIBLE);
			}else{
				listRow.display_vip_view.setVisibility(View.GONE);
			}
			
			//年龄，星座
			if(age > 0){
				listRow.layout_age_sex.setVisibility(View.VISIBLE);
				listRow.layout_age_sex.setBackgroundResource(sex == 2 ? R.drawable.user_sex_female : R.drawable.user_sex_male);
				listRow.tv_user_age.setText(String.valueOf(age));
	
				String[] constellations = Global.CONSTELLATIONS;
				// starSign is 1-based: 3 shows constellations[2], while 0, negative values or
				// values past the array length show constellation_error.
				if (constellations != null && constellations.length > 0 && constellation > 0 && constellation <= constellations.length) {
					listRow.tv_user_constellation.setText(constellations[constellation - 1]);
				} else {
					listRow.tv_user_constellation.setText(R.string.constellation_error);
				}
			}else{
				listRow.layout_age_sex.setVisibility(View.GONE);
			}
			
			// distance and update time
			String msgDesc = SU.getReadableLocationDistance(activity, distance);
			listRow.tv_user_distance.setText(msgDesc);
			String updateTimeInfo;
			// Without a location time (0 or less), a fixed text of 3 followed by day_before and
			// online is shown.
			if(updateTime > 0){
				updateTimeInfo = SU.calcLbsUpdateTime(activity, updateTime) ;
			} else{
				updateTimeInfo = "3 " + activity.getString(R.string.day_before) + activity.getString(R.string.online);
			}
			
			// Prefixed with a separator so it reads after the distance text.
			listRow.tv_user_updateTime.setText(new StringBuilder(" | ").append(updateTimeInfo).toString());
			
			
			//设置微薄
			if(weiboUid > 0l){
				listRow.tv_user_weibo.setVisibility(View.VISIBLE);
				if(weiboVip > 0){
					listRow.tv_user_weibo.setImageResource(R.drawable.user_weibo_privilege);
				}else{
					listRow.tv_user_weibo.setImageResource(R.drawable.user_weibo_binding);
				}
			}else{
				listRow.tv_user_weibo.setVisibility(View.GONE);
			}
			
			//设置人人
			if(renrenUid > 0l){
				listRow.tv_user_renren.setVisibility(View.VISIBLE);
			}else{
				listRow.tv_user_renren.setVisibility(View.GONE);
			}
			
			//相册
			if(more_photo == 1){
				listRow.tv_user_icons.setVisibility(View.VISIBLE);
			}else{
				listRow.tv_user_icons.setVisibility(View.GONE);
			}
			
			//分类
			int contactId = userChatFriend.contactId;
			int preContactId = 0;
			if (position > 0) {
				final ChatFriend preChatFriend = mNormalFriends.get(position - 1);
				preContactId = preChatFriend.contactId;
			}
			
			if (position != 0){
				if (contactId == preContactId) {
					listRow.tv_friendType.setVisibility(View.GONE);
				} else {
					listRow.tv_friendType.setVisibility(View.VISIBLE);
					if (contactId == -1) {
						listRow.tv_friendType.setText(R.string.normal_friend);
					} else if(contactId == 999999){
						listRow.tv_friendType.setText(R.string.friend_group_special);
					}
				}
			}else{
				if (contactId == -1) {
					listRow.tv_friendType.setVisibility(View.VISIBLE);
					listRow.tv_friendType.setText(R.string.normal_friend);
				} else if(contactId == 999999){
					listRow.tv_friendType.setVisibility(View.VISIBLE);
					listRow.tv_friendType.setText(R.string.friend_group_special);
				}
			}

			// Tapping the top of the row selects the friend and calls goFriendSpace, which acts
			// only for positive uids.
			listRow.topContainerLayout.setOnClickListener(new FriendSpaceClickListener(this, activity, uid));
			// The tag stores the uid that NormalFriendLongClickListener reads back.
			listRow.topContainerLayout.setTag(Integer.valueOf(uid));
			
			listRow.topContainerLayout.setOnLongClickListener(activity.friendLongClickListener);
			
			return convertView;
		}

	}

	/**
	 * For the weibo uid, a weibo uid of 0 or less, or isBeforeTimeInCurrent returning true for the
	 * weibo end time, shows the bind dialog instead of a chat. Other uids open PairChatActivity
	 * for result, so onActivityResult can redraw the list, and selectedUid is cleared.
	 */
	private void goChatMethod(int chatFriendUid) {
		if (chatFriendUid > 0) {

			Log.i(TAG, "uid:" + chatFriendUid);

			if (chatFriendUid == 1000000002) {// 新浪微博
				Profile p = Profile.getMyProfile(getContentResolver());
				if (p.getWeiboUid() > 0){//检测是否绑定weibo					
					if (Common.isBeforeTimeInCurrent(Global.getWeiboEndTime())) {
						showNeedBindSinaWeiboDialog(getString(R.string.rebind_weibo_alert));
					}else{
						goChatting(chatFriendUid);
					}
				} else {
					showNeedBindSinaWeiboDialog(getString(R.string.is_need_bind_sina_weibo));
				}
			} else {
				Intent intent = new Intent();
				intent.setClass(this, PairChatActivity.class);
				intent.putExtra("load_pair_chat_category", "category_from_activity");
				intent.putExtra("uid", chatFriendUid);
				startActivityForResult(intent, REQUEST_PAIRCHAT_CODE);
				selectedUid = 0;
			}
		}
	}

	/**
	 * Handler for messages on the UI thread.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Handles messages on the thread that created the activity; message 124 also comes
			// from the adapter's download callback.
			switch (msg.what) {
				// user list refresh
				case 124:
					refreshAdapterView();
					refreshNormalFriendNum();
					break;
	
				case MSG_MATCH_PROMPT:
					SU.showOwnToast(FriendListActivity.this, R.string.prompt_is_matching);
					break;
	
				// request timeout
				case 2:
					// Timeout from any scheduled action: shows a toast, then closes the refresh
					// header using the last saved refresh time or the current time.
					SU.showOwnToast(FriendListActivity.this, R.string.request_timeout);				
					mablvList.onRefreshComplete(SU.calcPairChatTime(FriendListActivity.this, Global.getFriendRefreshTime() > 0 ? Global.getFriendRefreshTime() : System.currentTimeMillis()));
					break;
	
				case MSG_REQUEST_CANCEL:
					// Called only for its side effect; the return value is ignored.
					isCommandResponseDelayedAndMakeDefaultStatus();
					mablvList.onRefreshComplete(SU.calcPairChatTime(FriendListActivity.this, Global.getFriendRefreshTime() > 0 ? Global.getFriendRefreshTime() : System.currentTimeMillis()));
					break;
	
				case MSG_SHARE_WEIBO_TIMEOUT:
					// Share timeout dismisses the progress dialog and cancels the command carried
					// in msg.obj.
					dismissDialog(mProgressDialog);
					Object obj = msg.obj;
					if (obj !=null && obj instanceof RequestCommand) {
						RequestCommand command = (RequestCommand) obj;
						cancelRequestCommand(command);
					}
					SU.showOwnToast(FriendListActivity.this, R.string.request_timeout);
	
					break;
			}
		}
	};
	
	
	/**
	 * A onRefreshListener that get refresh-life command in listView.
	 */

	private InertiaListView.OnRefreshListener onRefreshListener = new InertiaListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Pull-to-refresh goes through refreshFriends, which sends nothing while a command is
			// pending.
			refreshFriends();
		}
	};

		
	/**
	 * One listener shared by all rows; it works from the uid in each view's tag.
	 */
	private NormalFriendLongClickListener friendLongClickListener = new NormalFriendLongClickListener();
	
	private class NormalFriendLongClickListener implements View.OnLongClickListener{

		@Override
		public boolean onLongClick(View v) {
				// The tag is the uid set in getView.
				final int friendUid = (Integer) v.getTag();
	
				if (friendUid > 0) {
					selectedUid = friendUid;
					ChatFriend friend = ChatFriend.getChatFriendByUid(mResolver, friendUid);
					// Menu items depend on the uid; only regular friends get the delete entry at
					// position 2.
					int[] itemArray = null;
					if (friendUid == 1000000002) {// 新浪微博
						itemArray = new int[] { R.string.send_weibo };
					} else if (friendUid == 3615) {
						itemArray = new int[] { R.string.go_chat_with, R.string.go_profile };
					}else if (friendUid == 1000000001) {// 请求交友
						itemArray = new int[] { R.string.look_friend_request_message };
					}else {
						itemArray = new int[] { R.string.go_chat_with, R.string.go_profile, R.string.delete_friend_text };
					}
					
					
					mContextMenuDialog = new CustomizedContextMenuDialog(getParent() == null ? mContext : getParent(), R.drawable.define_appear_icon,
							friend.getPossibleName(), itemArray, new CustomizedContextMenuDialog.ContextOnClickNoListener() {
								@Override
								public void onContextClickNo() {
	
								}
							});
					if (mContextMenuDialog != null) {
						mContextMenuDialog.show();
					}
	
					mContextMenuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	
							// Positions are fixed across all menus: 0 calls goChatMethod, 1 calls
							// goFriendSpace and 2 opens the delete confirmation. The single-item
							// menus therefore run goChatMethod for their only entry.
							switch (position) {
							case 0:
								goChatMethod(friendUid);
								break;
							case 1:
								goFriendSpace(friendUid);
								break;
							case 2:
								comfirmDelFriendDialog(friendUid);
								break;
							default:
								break;
							}
							mContextMenuDialog.dismiss();
						}
					});
					// Consumes the long press so that no click follows it.
					return true;
				}
			return false;
		}
	
	}
	
	final void goFriendSpace(int friendUid) {

		if (mablvList != null && friendUid > 0) {
			
			// Share mode takes priority, text first and then image: the friend gets a chat with
			// the shared content, the field is cleared and this activity finishes.
			if(!TextUtils.isEmpty(shareContent)){
				final Intent intent = new Intent();
				intent.putExtra("uid", friendUid);
				intent.putExtra("load_pair_chat_category", "category_from_select_friend");
				intent.setClass(this, PairChatActivity.class);
				intent.putExtra(Intent.EXTRA_TEXT, shareContent);
				intent.putExtra("forward", true);
				startActivity(intent);
				shareContent = null;
				this.finish();
			}else if(shareImage != null){
				final Intent intent = new Intent();
				intent.putExtra("uid", friendUid);
				intent.putExtra("load_pair_chat_category", "category_from_select_friend");
				intent.setClass(this, PairChatActivity.class);
				intent.putExtra(Intent.EXTRA_STREAM, shareImage);
				startActivity(intent);
				shareImage = null;
				this.finish();
			}else{
			
				final ChatFriend cf = ChatFriend.getChatFriendByUid(mResolver, friendUid);
				if (cf != null) {
					// Same weibo binding checks as goChatMethod, but the chat opens without a
					// result request.
					if (cf.uid == 1000000002) {
						
						Profile p = Profile.getMyProfile(getContentResolver());
						if (p.getWeiboUid() > 0){//检测是否绑定weibo
							if (Common.isBeforeTimeInCurrent(Global.getWeiboEndTime())) {
								showNeedBindSinaWeiboDialog(getString(R.string.rebind_weibo_alert));
							}else{
								Intent intent = new Intent(getApplicationContext(), PairChatActivity.class);
								intent.putExtra("load_pair_chat_category", "category_from_activity");
								intent.putExtra("uid", cf.uid);
								startActivity(intent);
							}
						} else {
							showNeedBindSinaWeiboDialog(getString(R.string.is_need_bind_sina_weibo));
						}
					} else if (cf.uid == 1000000001) {
						
						// The display name is changed on the local object only; chatWithFriend
						// passes just the uid.
						cf.displayName = getString(R.string.name_request_friend);
						chatWithFriend(cf);
					} else {
						goFriendProfile(cf);
						selectedUid = 0;
					}
				}
			}
		}

	}

	

	private void comfirmDelFriendDialog(final int friendUid) {

		if (mDefineAlertDialog != null) {
			mDefineAlertDialog.dismiss();
		}

		mDefineAlertDialog = new CustomizedAlertDialog(getParent() == null ? mContext : getParent(),
				R.drawable.define_dialog_info_icon,
				getString(R.string.exit_tip_information),

				getString(R.string.confirm_del_friend_alert),

				new CustomizedAlertDialog.OnClickYesListener() {
					@Override
					public void onClickYes() {
						// Confirmation sends service message 515 with the uid when no command is
						// pending. A 1253 response then removes the friend locally through
						// selectedUid, and a timeout posts message 2.
						if (friendUid > 0) {
							if (!isWaitingCommandResponse()) {
								showProgressDialog(getParent() == null ? mContext : getParent(), 0, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										isCommandResponseDelayedAndMakeDefaultStatus();
									}

								}, true);
								scheduleCommandResponse(0, new ScheduledAction() {
									@Override
									public void run() {
										if (mHandler != null) {
											mHandler.sendEmptyMessage(2);
										}
									}
								});
								sendMessage2Service(515, 1, friendUid);
							}
						} else {
							Log.d(TAG, "the select friend uid is invalid !!!");
						}
					}
				}, new CustomizedAlertDialog.OnClickNoListener() {
					@Override
					public void onClickNo() {
					}
				});
		if (mDefineAlertDialog != null) {
			showAndManageDialog(mDefineAlertDialog);
		}
	}


	
	private void goChatting(int uid) {
		Intent intent = new Intent();
		intent.setClass(this, PairChatActivity.class);
		intent.putExtra("load_pair_chat_category", "category_from_activity");
		intent.putExtra("uid", uid);
		// Started for result, so returning from the chat redraws the list in onActivityResult.
		startActivityForResult(intent, REQUEST_PAIRCHAT_CODE);
	}

}
