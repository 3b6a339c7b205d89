/*
 * Shows the user's followed friends in a pull-to-refresh list and asks the background service to
 * refresh them. onCreate builds the views and an adapter backed by mAttentionFriendList, which is
 * read from the content resolver in the order given by a persisted sort state. A refresh sends
 * service message 1287 and schedules a timeout action that posts handler message 2. The reply
 * arrives as 1290 in handleServiceMessage, which reloads the list in place, broadcasts the count
 * and updates the empty view. mHandler also handles the reload after an avatar download (124) and
 * the cancel posted from onPause.
 */
package com.elvara.android.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.InertiaListView;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.AdShowManage;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.utils.ScheduledAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Extends BaseActivity and overrides its service, ad and action-name hooks. It relies on that base
 * for the command-response waiting state used by every refresh path.
 */
public class AttentionFriendActivity extends BaseActivity {
	private static final String TAG = "AttentionFriendActivity";
	private static final int OPTIONS_MENU_SETTING = 0;
	private static final int OPTIONS_MENU_EXIT_APPLICATION = 1;
	/**
	 * Request code used for the settings screen; handleActivityResult logs out only for this code.
	 */
	private static final int LOGOUT = 502;
	/**
	 * Posted by onPause so pending refresh state is reset on the handler.
	 */
	private static final int MSG_REQUEST_CANCEL = 7;
	private Context mContext;
	/**
	 * These three values are what KKPreferenceManager stores as the sort state. getSortField and
	 * getSortWay turn them into a column and a direction.
	 */
	private final int SORT_FRIEND_BY_DISTANCE = 3001;
	private final int SORT_FRIEND_BY_LOGIN_TIME= 3002;
	private final int SORT_FRIEND_BY_ADD_ORDER = 3003;
	private RelativeLayout mListTopBarView;
	private LinearLayout mHeadViewContainer;
	
	private AttentionFriendAdapter mAttentionFriendAdapter;
	/**
	 * The same ArrayList instance is handed to the adapter, so reloads must change its contents
	 * and must not replace it.
	 */
	private ArrayList<ChatFriend> mAttentionFriendList;	
	
	InertiaListView mListView_attentionFriend;
	private RelativeLayout mEmptyLayout;
	private ProgressBar mRefreshProgress;
	private Button dynamicButton;
	private Button exitButton;
	private TextView emptyView;
	/**
	 * Static flag that other code can set to force a local reload on the next onResume. It is
	 * cleared before that reload runs.
	 */
	public static boolean mRefreshAttentionList = false;
	
	private ContentResolver mContentResolver;
	private Button mRefreshButton;
	/**
	 * Starts at -1. A row click sets it to the first visible position, and onResume restores that
	 * selection.
	 */
	int listPosition = -1;
	
	//如果是TabActivity页面就不需要返回按钮，否则需要
	private boolean isFromGroupActivity = false;
	/**
	 * Makes the automatic refresh in onServiceConnectedCallback happen at most once per activity
	 * instance.
	 */
	private boolean isCreate = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attention_friend);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.attention_friend_top_layout);
		layout.setBackgroundDrawable(Common.setModeREPEAT(this,
				R.drawable.all_bg_repeat_icon, 1));

		mContext = this;
		// In embedded mode the title bar is hidden, the options menu gets items, and count
		// broadcasts are sent.
		isFromGroupActivity = getIntent().getBooleanExtra("isFromGroupActivity", false);
		Log.d(TAG, "onCreate");
		mContentResolver = getContentResolver();
		
		if (isFromGroupActivity) {
			findViewById(R.id.title_bar).setVisibility(View.GONE);
		} else {
			findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
			initTitleButton();
		}
		initEmptyView();
	
		initListView();
	}
	
	/**
	 * 更新页面视图
	 */
	private void updateView() {
		// A non-empty list enables pull-to-refresh and hides the empty layout. An empty or null
		// list disables pulling and shows the manual refresh button with the progress bar hidden,
		// so a finished or timed-out request resets the empty screen.
		if (mAttentionFriendList != null && mAttentionFriendList.size() > 0) {
			mListView_attentionFriend.setPullRefreshStatus(true);
			mEmptyLayout.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		} else {
			mListView_attentionFriend.setPullRefreshStatus(false);
			mEmptyLayout.setVisibility(View.VISIBLE);
			mRefreshButton.setVisibility(View.VISIBLE);
			mRefreshProgress.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	private void initEmptyView() {
		mEmptyLayout = (RelativeLayout) findViewById(R.id.attention_get_layout);
		emptyView = (TextView) findViewById(R.id.empty);
		mRefreshProgress = (ProgressBar) findViewById(R.id.attention_progress);
		// The custom progress drawable is applied only when Config.isRecorderNewNeeded() is false.
		if (!Config.isRecorderNewNeeded()) {
			mRefreshProgress.setIndeterminateDrawable(getResources()
					.getDrawable(R.drawable.progressbar));
		}
		mRefreshButton = (Button) findViewById(R.id.attention_refresh);
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only one request may be outstanding. If no reply clears the wait, the scheduled
				// action posts handler message 2, which shows the timeout toast and calls
				// updateView to bring the button back.
				if (!isWaitingCommandResponse()) {
					scheduleCommandResponse(
							0,
							new ScheduledAction() {
								@Override
								public void run() {
									mHandler.sendEmptyMessage(2);
								}
							});
					mRefreshProgress.setVisibility(View.VISIBLE);
					mRefreshButton.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					// The matching reply is handled under 1290 in handleServiceMessage.
					sendMessage2Service(1287, 0, null);
				}
			}
		});
	}

	private void initListView() {
		mListTopBarView = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.push_bar_top, null);
		mListView_attentionFriend = (InertiaListView) findViewById(R.id.listView_attentionFriend);
		mListView_attentionFriend.setOnRefreshListener(onRefreshListener);
		// The refresh label uses the stored attention refresh time, or the current time when none
		// has been stored yet (value <= 0).
		mListView_attentionFriend.setRefreshTime(SU.calcPairChatTime(this,
				Global.getAttentionRefreshTime() > 0 ? Global
						.getAttentionRefreshTime() : System.currentTimeMillis()));

		mListView_attentionFriend.setDividerHeight(0);
		// The header must be added before setAdapter, because older ListView versions reject
		// addHeaderView after an adapter is set.
		initListHeadView();
		mAttentionFriendAdapter = new AttentionFriendAdapter(this, 
				getAttentionFriendList());
		mListView_attentionFriend.setAdapter(mAttentionFriendAdapter);
	}

	private void initListHeadView() {
		mHeadViewContainer = new LinearLayout(this);
		mListView_attentionFriend.addHeaderView(mHeadViewContainer);
	}
	
	/**
	 * 获取关注用户列表数据
	 */
	private ArrayList<ChatFriend> getAttentionFriendList() {
		// For example, a stored state of 3002 (SORT_FRIEND_BY_LOGIN_TIME) queries by
		// ChatFriend.LOCATION_TIME in DESC order.
		int lastSortState = KKPreferenceManager.getAttentionFriendSortState();
		mAttentionFriendList = ChatFriend.getAttentionFriendList(mContentResolver,
				getSortField(lastSortState), getSortWay(lastSortState));
		return mAttentionFriendList;
	}

	private String getSortField(int lastSortState) {
		// Any state outside 3001–3003 falls back to distance. Together with getSortWay's default,
		// that gives distance ascending.
		String sortField = ChatFriend.LOCATION_FRIEND_DISTANCE;
		switch (lastSortState) {
		case SORT_FRIEND_BY_DISTANCE:
			sortField =  ChatFriend.LOCATION_FRIEND_DISTANCE;
			break;
		case SORT_FRIEND_BY_LOGIN_TIME:
			sortField =  ChatFriend.LOCATION_TIME;
			break;
		case SORT_FRIEND_BY_ADD_ORDER:
			sortField =  ChatFriend.ATTENTION_TIME;
			break;
		}
		return sortField;
	}
	
	private String getSortWay(int lastSortState) {
		// Distance sorts ascending, nearest first. Both time-based states sort descending, newest
		// first.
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
		}
		return sortWay;
	}
	
	/**
	 * 刷新数据
	 */
	private void refreshAdapterView () {
		int lastSortState = KKPreferenceManager.getAttentionFriendSortState();
		// The list is cleared and refilled instead of reassigned, because the adapter holds this
		// exact instance. A new list would leave the adapter showing stale rows.
		mAttentionFriendList.clear();
		mAttentionFriendList.addAll(ChatFriend.getAttentionFriendList(
				getContentResolver(),
				getSortField(lastSortState),
				getSortWay(lastSortState)));
		mAttentionFriendAdapter.notifyDataSetChanged();
	}

	/**
	 * Broadcasts the attention friend count when shown inside the group page.
	 */
	private void refreshAttentionFriendNum(){
		// The count is taken after the reload, so receivers see the current size.
		if (isFromGroupActivity) {
			Intent mFreshIntent = new Intent("com.elvara.action.refreshAttentionFriend");
			mFreshIntent.putExtra("AttentionFriendNum", mAttentionFriendList.size());
			sendBroadcast(mFreshIntent);
		}
	}
	
	/**
	 * For refresh attention listener.
	 */
	private InertiaListView.OnRefreshListener onRefreshListener = new InertiaListView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// If a request is already pending, nothing new is sent. The pull animation then ends
			// only through the reply, the timeout or the cancel on pause.
			refreshAttentions();
		}
	};
	
	private void initTitleButton() {
		((TextView) this.findViewById(R.id.view_title))
				.setText(R.string.attention_friend);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The back button is placed on the left. The right side gets a button that opens
		// AroundLatentDynamicActivity with extra "dynamic" = 31.
		exitButton = Common.getBackBut(this);
		
		dynamicButton = Common.getFunctionBut(getApplicationContext(), R.string.attention_dynamic_btn);
		dynamicButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent().setClass(AttentionFriendActivity.this, AroundLatentDynamicActivity.class)
						.putExtra("dynamic", 31));
				
			}
		});

		((LinearLayout) findViewById(R.id.add_leftView)).addView(exitButton,
				lParams);
		((LinearLayout) findViewById(R.id.add_rightView)).addView(dynamicButton,lParams);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void handleServiceMessage(int msgArg1, Object msg) {

		switch (msgArg1) {
		// When isCommandResponseDelayedAndMakeDefaultStatus() returns true, the reply is dropped
		// and the superclass handler is skipped. Otherwise the refresh time is stored, the pull
		// animation ends, the list reloads, the count is broadcast and the empty view is updated.
		case 1290: {
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				Global.setAttentionRefreshTime(System.currentTimeMillis());
				mListView_attentionFriend.onRefreshComplete(SU.calcPairChatTime(this,
						System.currentTimeMillis()));
				refreshAdapterView();
				refreshAttentionFriendNum();
				updateView();
				// Clears the preference that onResume checks to start an automatic refresh.
				KKPreferenceManager.setRefreshAttentionListStatus(false);
			} else {
				return;
			}
			break;
		}
		}
		// Every other message, and a 1290 that was handled here, still reaches the base class.
		super.handleServiceMessage(msgArg1, msg);
	}
	
	final void goUserProfile(int uid) {
		Log.d(TAG, "select friend uid is: " + uid);
		// A uid of zero or less is ignored. SINGLE_TOP reuses an existing UserProfileActivity that
		// is already on top.
		if (uid > 0) {
			Intent i = new Intent();
			i.setClass(this, UserProfileActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("uid", uid);
			startActivity(i);
		}
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		/* notify the data changed */
		mAttentionFriendAdapter.notifyDataSetChanged();
		clearHeadAdvertView();
		// Binding may lead to onServiceConnectedCallback, which can start the first automatic
		// refresh.
		startBindService();
		if (mRefreshAttentionList) {
			mRefreshAttentionList = false;
			refreshAdapterView();
			refreshAttentionFriendNum();
		}
		// The preference flag starts a service request and the list's auto-refresh animation. The
		// flag is cleared only when a 1290 reply is processed.
		if (KKPreferenceManager.getRefreshAttentionStatus()) {
			refreshAttentions();
			mListView_attentionFriend.onAutoRefresh();
		}
		updateView();
		//恢复listView历史的位置
		mListView_attentionFriend.setSelection(listPosition);
		super.onResume();
	}
	
	/**
	 * Refresh all of attention friend's info.
	 */
	private void refreshAttentions() {
		// Same guard-then-schedule pattern as the empty-screen refresh button, minus the button
		// and progress changes.
		if (!isWaitingCommandResponse()) {
			scheduleCommandResponse(0,
					new ScheduledAction() {

						@Override
						public void run() {
							mHandler.sendEmptyMessage(2);
						}
					});
			this.sendMessage2Service(1287, 0, null);
		}
	}

	@Override
	protected void onServiceConnectedCallback() {
		super.onServiceConnectedCallback();
		// The initial refresh runs only when Global.isAttentionRefresh() is false, this is the
		// instance's first connection, and no request is pending. isCreate is cleared so later
		// reconnects do not repeat it.
		if (!Global.isAttentionRefresh() && isCreate && !isWaitingCommandResponse()) {
			isCreate = false;
			scheduleCommandResponse(0,
					new ScheduledAction() {
						@Override
						public void run() {
							mHandler.sendEmptyMessage(2);
						}
					});
			mListView_attentionFriend.onAutoRefresh();
			this.sendMessage2Service(1287, 0, null);
		}
	}
	
	@Override
	protected String getActionName() {
		return "friends";
	}

	/**
	 * 列表的数据适配器
	 */
	static class AttentionFriendAdapter extends BaseAdapter {
		/**
		 * A weak reference lets the download callback skip work once the activity is gone. getView
		 * dereferences it directly.
		 */
		final WeakReference<AttentionFriendActivity> mActivity;
		/**
		 * This is the activity's own list, so refreshAdapterView changes show up after
		 * notifyDataSetChanged.
		 */
		private final ArrayList<ChatFriend> mAttentionFriendList;

		public AttentionFriendAdapter(Context context,
				ArrayList<ChatFriend> attentionFriendList) {
			mActivity = new WeakReference<AttentionFriendActivity>(
					(AttentionFriendActivity) context);
			mAttentionFriendList = attentionFriendList;
		}

		@Override
		public Integer getItem(int position) {
			// Returns the friend's uid, not the ChatFriend object.
			return mAttentionFriendList.get(position).uid;
		}

		@Override
		public int getCount() {
			return mAttentionFriendList.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AttentionFriendActivity activity = mActivity.get();
			final ChatFriend userChatFriend = mAttentionFriendList.get(position);
			final Profile userProfile = mAttentionFriendList.get(position).profile;
			ListRow listRow;

			// Recycled views are reused, but a new ListRow is built and every findViewById lookup
			// runs on each bind.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.attention_friend_item, parent, false);
			}
			listRow = new ListRow();
			listRow.topContainerLayout = (RelativeLayout) convertView
					.findViewById(R.id.around_top_layout);
			listRow.iv_avatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			listRow.tv_userName = (TextView) convertView
					.findViewById(R.id.tv_userName);
			listRow.tv_user_type = (TextView) convertView
					.findViewById(R.id.tv_user_type);
			listRow.friend_signature = (TextView) convertView
					.findViewById(R.id.friend_list_signature);
			listRow.tv_user_age = (TextView) convertView
					.findViewById(R.id.tv_user_age);
			listRow.tv_user_constellation = (TextView) convertView
					.findViewById(R.id.tv_user_constellation);
			listRow.tv_user_distance = (TextView) convertView
					.findViewById(R.id.tv_user_desc);
			listRow.tv_user_updateTime = (TextView) convertView
					.findViewById(R.id.tv_user_update_time);
			listRow.layout_age_sex = (LinearLayout) convertView
					.findViewById(R.id.layout_age_sex);
			listRow.tv_user_weibo = (ImageView) convertView
					.findViewById(R.id.tv_user_weibo);
			listRow.tv_user_renren = (ImageView) convertView
					.findViewById(R.id.tv_user_renren);
			listRow.tv_user_icons = (ImageView) convertView
					.findViewById(R.id.tv_user_icons);
			listRow.display_vip_view = (ImageView) convertView
					.findViewById(R.id.vip_status_view);

			final int uid = userProfile.uid;
			final int sex = userProfile.sex;
			final int age = userProfile.age;
			final int constellation = userProfile.starSign;
			final String avatarFileIds = userProfile.avatarFileId;
			// avatarFileId may hold several ids; only the first is used for the row image.
			final String mainAvatar = SU.getFirstAvatarFileId(avatarFileIds);
			final String descString = userProfile.desc;
			// True when vipEnd is already past; it hides the VIP icon even if vip is set.
			final boolean isPassEndTime = Common.isBeforeTimeInCurrent(userProfile.vipEnd);
			final int weiboVip = userProfile.weiboVip;
			final long weiboUid = userProfile.getWeiboUid();
			final long renrenUid = userProfile.getRenrenUid();
			final int vip_bind_status = userProfile.vip;
			// 0 默认没有头像，1 则有更多头像
			final int more_photo = userProfile.morePhoto;
			final int friendType = userChatFriend.friendType;
			final int distance = userChatFriend.location_friend_distance;
			final long updateTime = userChatFriend.locationTime;
			final String friendName = userChatFriend.getPossibleName();

			listRow.tv_userName.setText(friendName);

			if (TextUtils.isEmpty(descString)) {
				listRow.friend_signature.setVisibility(View.GONE);
			} else {
				listRow.friend_signature.setText(descString);
				listRow.friend_signature.setVisibility(View.VISIBLE);
			}

			// Returns a bitmap right away and may start a download. A successful download posts
			// handler message 124, which reloads the whole list from the resolver.
			Bitmap contactIcon = AvatarCache.getMayDownload(uid, mainAvatar, sex,
					downloadCallback);
			listRow.iv_avatar.setImageBitmap(contactIcon);

			// friendType 0 gets the "my friend" label. Other types are set to empty text so a
			// recycled view does not keep an old label.
			if (friendType == 0) {
				listRow.tv_user_type.setText(activity.getString(R.string.myFriend));
			} else {
				listRow.tv_user_type.setText("");
			}

			// sex 2 gets the female background; every other value gets the male one.
			listRow.layout_age_sex
					.setBackgroundResource((sex == 2 ? R.drawable.user_sex_female
							: R.drawable.user_sex_male));
			listRow.tv_user_age.setText(String.valueOf(age));
			
			String[] constellations = Global.CONSTELLATIONS;
			// starSign is 1-based: 1 maps to index 0, and 12 maps to index 11 when the array holds
			// 12 names. Zero, negative or too-large values show the error string.
			if (constellations != null && constellations.length > 0 
					&& (constellation > 0) && (constellation <= constellations.length)) {
				listRow.tv_user_constellation.setText(constellations[constellation - 1]);
			} else {
				listRow.tv_user_constellation.setText(R.string.constellation_error);
			}
			
			final String msgDesc = SU.getReadableLocationDistance(activity,distance);
			listRow.tv_user_distance.setVisibility(View.VISIBLE);
			listRow.tv_user_distance.setText(msgDesc);

			String updateTimeInfo = "";
			// A location time of zero or less shows a fixed "3" followed by the day_before and
			// online strings instead of a computed time.
			if (updateTime > 0) {
				updateTimeInfo = SU.calcLbsUpdateTime(activity,updateTime);
			} else {
				updateTimeInfo = "3 " + activity.getString(R.string.day_before) + activity.getString(R.string.online);
			}
			listRow.tv_user_updateTime.setVisibility(View.VISIBLE);
			// The " | " prefix separates the time from the distance text shown before it.
			listRow.tv_user_updateTime.setText(" | " + updateTimeInfo);

			// The Weibo icon appears only when weiboUid is positive. weiboVip > 0 selects the
			// privilege image, otherwise the binding image is used.
			if (weiboUid > 0) {
				listRow.tv_user_weibo.setVisibility(View.VISIBLE);
				if (weiboVip > 0) {
					listRow.tv_user_weibo.setImageResource(R.drawable.user_weibo_privilege);
				} else {
					listRow.tv_user_weibo.setImageResource(R.drawable.user_weibo_binding);
				}
			} else {
				listRow.tv_user_weibo.setVisibility(View.GONE);
			}
			
			if (renrenUid > 0) {
				listRow.tv_user_renren.setVisibility(View.VISIBLE);
			} else {
				listRow.tv_user_renren.setVisibility(View.GONE);
			}
			
			// vip图标处理逻辑
			if (vip_bind_status <= 0 || isPassEndTime) {
				listRow.display_vip_view.setVisibility(View.GONE);
			} else {
				listRow.display_vip_view.setVisibility(View.VISIBLE);
			}
			
			// 判断更多头像是否存在
			if (more_photo == 1) {
				listRow.tv_user_icons.setVisibility(View.VISIBLE);
			} else {
				listRow.tv_user_icons.setVisibility(View.GONE);
			}

			// 查看用户详情
			listRow.topContainerLayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.goUserProfile(uid);
							activity.listPosition = 
								activity.mListView_attentionFriend.getFirstVisiblePosition();
						}
					});
			return convertView;
		}


		/**
		 * Holds the view references for one row during a single getView call.
		 */
		static class ListRow {
			RelativeLayout topContainerLayout;  //用户头像之上包含的布局
			TextView tv_userName; // 用户呢名称
			LinearLayout layout_age_sex; // 用户性别和年龄用背景图片标志经过盖色
			TextView tv_user_age; // 用户年龄
			TextView tv_user_constellation; // 用户星座
			TextView friend_signature; // 好友的个性签名
			TextView tv_user_type; // 【我的好友】
			TextView tv_user_distance; // 用户距离
			TextView tv_user_updateTime; // "| 上线"
			ImageView tv_user_weibo; //用户是否绑定开通微博管家
			ImageView tv_user_renren; //用户是否绑定开通人人网
			ImageView tv_user_icons; //用户是否有多张头像
		
			ImageView display_vip_view;  //用户VIP 视图
			ImageView iv_avatar; // 用户头像
		}

		/**
		 * onSucceed posts 124 so rows are rebuilt with the downloaded avatar. A failed download
		 * leaves the placeholder bitmap and does nothing else.
		 */
		final UserPhotoManager.DownloadCallback downloadCallback = new UserPhotoManager.DownloadCallback() {
			@Override
			public void onSucceed(String fileId) {
				final AttentionFriendActivity activity = mActivity.get();
				// Skips the reload when the activity has already been collected.
				if (activity != null) {
					// avatar downloaded, reload the list
					mActivity.get().mHandler
							.sendEmptyMessage(124);
				}
			}

			@Override
			public void onFailed(String fileId) {
			}
		};
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// The cancel runs later on mHandler, after super.onPause has returned.
		mHandler.sendEmptyMessage(MSG_REQUEST_CANCEL);
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-null result for LOGOUT finishes this activity, sends service message 1191, and
		// then opens the login screen.
		if (requestCode == LOGOUT && data != null) {
			finish();
			this.sendMessage2Service(1191, 0, null);
			Common.logoutToLogin(mContext);
		}
	}
	
	public void withConditionRefreshView(int conditionType) {
		Log.d(TAG, "withConditionRefreshView type is :" + conditionType);
		// Acts only when hosted in a parent activity. The chosen state is persisted and the list
		// is re-sorted from local data without a service request. Unknown types are ignored.
		if (getParent() != null) {
			switch (conditionType) {
			case SORT_FRIEND_BY_DISTANCE:
				KKPreferenceManager
						.setAttentionFriendSortState(SORT_FRIEND_BY_DISTANCE);
				refreshAdapterView();
				refreshAttentionFriendNum();
				break;
			case SORT_FRIEND_BY_LOGIN_TIME:
				KKPreferenceManager
						.setAttentionFriendSortState(SORT_FRIEND_BY_LOGIN_TIME);
				refreshAdapterView();
				refreshAttentionFriendNum();
				break;
			case SORT_FRIEND_BY_ADD_ORDER:
				KKPreferenceManager
						.setAttentionFriendSortState(SORT_FRIEND_BY_ADD_ORDER);
				refreshAdapterView();
				refreshAttentionFriendNum();
				break;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Items are added only in embedded mode, but true is returned either way.
		if (isFromGroupActivity) {
			menu.add(0, OPTIONS_MENU_SETTING, 0, R.string.menu_settings)
					.setIcon(R.drawable.setting_icon);
			menu.add(0, OPTIONS_MENU_EXIT_APPLICATION, 0,
					R.string.menu_exit_application).setIcon(
					R.drawable.exit_application);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OPTIONS_MENU_SETTING:
			Intent intent = new Intent(mContext, SettingsActivity.class);
			// In embedded mode the parent starts settings, so the result goes to the parent.
			// Standalone, this activity receives the LOGOUT result.
			if (!isFromGroupActivity || getParent() == null) {
				startActivityForResult(intent, LOGOUT);
			} else {
				getParent().startActivityForResult(intent, LOGOUT);
			}
			break;
		case OPTIONS_MENU_EXIT_APPLICATION:
			finish();
			break;
		}
		return true;
	}

	@Override
	protected void refreshAdTobView() {
		// removeAllViews runs first in both branches. Adding the bar again while it already has a
		// parent would throw IllegalStateException.
		if (mListTopBarView.getVisibility() == View.VISIBLE) {
			mHeadViewContainer.removeAllViews();
			mHeadViewContainer.addView(mListTopBarView);
		} else {
			mHeadViewContainer.removeAllViews();
		}
	}
	
	@Override
	protected void initAdTopView(AdShowManage mAdShowManage) {
		if (mAdShowManage != null) {
			// Registers the inflated bar with the manager; a null manager leaves it unregistered.
			mAdShowManage.setTopAdBar(mListTopBarView);
		}
	}
	
	/**
	 * Created during field initialisation on the main thread, so it posts to the UI looper. It
	 * serves the timeout (2), avatar reload (124) and cancel (MSG_REQUEST_CANCEL) messages.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 请求超时
			case 2:
				// Timeout path: shows a toast, ends the pull animation with the last stored
				// refresh time, and restores the empty-screen controls.
				SU.showOwnToast(AttentionFriendActivity.this, R.string.request_timeout);
				mListView_attentionFriend.onRefreshComplete(SU.calcPairChatTime(AttentionFriendActivity.this,
								Global.getAttentionRefreshTime() > 0 ? Global
										.getAttentionRefreshTime() : System.currentTimeMillis()));
				
				updateView();
				break;
			case 124:
				refreshAdapterView();
				refreshAttentionFriendNum();
				break;
			case MSG_REQUEST_CANCEL:
				// 取消等待中的请求
				isCommandResponseDelayedAndMakeDefaultStatus();
				mListView_attentionFriend.onRefreshComplete(SU.calcPairChatTime(AttentionFriendActivity.this,
						Global.getAttentionRefreshTime() > 0 ? Global
								.getAttentionRefreshTime() : System.currentTimeMillis()));
				break;
			}
		}
	};
}
