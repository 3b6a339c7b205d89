/*
 * Shows a paged list of users returned by a checkout-me query that goes through a bound service,
 * and opens a profile screen when a row is tapped. The first request is sent once, after the
 * service connects. The reply arrives in handleServiceMessage as a JSON string, and
 * processCheckoutMeQuery turns each entry into a QueryInfo that it appends to mQueryInfos, the
 * same list the adapter reads. A page of exactly 20 advances mPage and shows the footer "more"
 * button. The refresh button and the footer both arm scheduleQueryTimeout before asking for mPage.
 * mHandler handles two cases: message 2 is the timeout path, and message 124 redraws rows when an
 * avatar download finishes.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.StatManager;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.helper.WaitProgressDialog;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.breq.CheckoutMeQuery2Request;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.utils.ScheduledAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that every row's top layout, tagged with an Intent in the adapter,
 * sends its clicks to onClick here.
 */
public class CheckoutMeActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "CheckoutMeActivity";
	private Button exitButton, mMoreButton, mRefreshBut;
	private BaseAdapter mCheckoutmeListFriendAdapter;
	private ListView mListView_chekcoutme;
	private ProgressBar mProgressBar_footer_getting;
	private TextView mTextView_footer_msg, mEmptyInfo;
	private View mView_footListView;

	private WaitProgressDialog mWaitProgressDialog;

	/**
	 * Static because the static nested QueryInfo reads it in getPossibleName; it holds the
	 * resolver set by the most recent onCreate.
	 */
	private static ContentResolver mContentResolver;

	/**
	 * One entry parsed from the reply's friends array; time and locTime hold milliseconds, already
	 * multiplied from seconds.
	 */
	private static class QueryInfo {
		public int uid;
		public int account;
		public String nickName;
		public int sex;
		public int age;
		public String photoId;
		public long time;
		public String desc;
		public long locTime;
		public int morePhoto;
		public int weiboUid;
		public int weiboVip;
		public int constellation;
		public int vip_status;
		public long vipEndTime;
		public int renrenUid;
		public int distance;

		/**
		 * Copies only identity, nickname, sex, age, avatar id, time, description and star sign;
		 * the VIP, distance and social-link fields are left out.
		 */
		public Profile convertToProfile() {
			Profile profile = new Profile();
			profile.uid = uid;
			profile.accountId = account;
			profile.nickName = nickName;
			profile.sex = sex;
			profile.age = age;
			profile.avatarFileId = photoId;
			profile.time = time;
			profile.desc = desc;
			profile.starSign = constellation;
			return profile;
		}

		/**
		 * Uses the local chat-friend name when containsUid returns a positive value and the record
		 * loads; otherwise returns the server nickname, which stays null when nick_name was JSON
		 * null.
		 */
		public String getPossibleName() {

			String ret = nickName;
			if (ChatFriend.containsUid(mContentResolver, uid) > 0) {
				ChatFriend chatFriend = ChatFriend.getChatFriendByUid(
						mContentResolver, uid);
				if (chatFriend != null)
					ret = chatFriend.getPossibleName();
			}

			return ret;
		}
	}

	/**
	 * Shared by reference with the adapter, so appending here and calling notifyDataSetChanged is
	 * what updates the list; each page appends and never replaces.
	 */
	private ArrayList<QueryInfo> mQueryInfos = null;
	/**
	 * Page requested next; starts at 1 and advances only after a reply whose count is exactly 20.
	 */
	private int mPage = 1;
	/**
	 * Makes sure the automatic first request is sent only on the first service connection, not on
	 * later connections.
	 */
	private boolean isOnCreate;
	private boolean mMyVipIsVaild = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkoutme);
		// Must be set before any row is drawn, because getPossibleName reads this static field.
		mContentResolver = getContentResolver();
		RelativeLayout checkoutme_top_layout = (RelativeLayout) findViewById(R.id.checkoutme_top_layout);
		checkoutme_top_layout.setBackgroundDrawable(Common.setModeREPEAT(this,
				R.drawable.all_bg_repeat_icon, 1));
		Log.d(TAG, "onCreate");
		mQueryInfos = new ArrayList<QueryInfo>();
		TextView view_title = (TextView) findViewById(R.id.view_title);
		view_title.setText(R.string.checkoutme_title);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		exitButton = Common.getBackBut(this);
		((LinearLayout) findViewById(R.id.add_leftView)).addView(exitButton,
				lParams);
		mMyVipIsVaild = Common.isAvailableVipStatus(this
				.getContentResolver());
		// The footer has to exist before initListView adds it, and addFooterView runs before
		// setAdapter there, which older Android versions require.
		initListFootView();
		initListView();
		initView();
	}

	private void initListFootView() {
		mView_footListView = LayoutInflater.from(this).inflate(
				R.layout.around_friend_list_footer, null);
		mView_footListView.setBackgroundResource(R.drawable.list_item_selector);

		mMoreButton = (Button) mView_footListView
				.findViewById(R.id.btn_footMsg);
		mProgressBar_footer_getting = (ProgressBar) mView_footListView
				.findViewById(R.id.progressBar_getting);
		mTextView_footer_msg = (TextView) mView_footListView
				.findViewById(R.id.textView_footMsg);

		mMoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Swaps the more button for the progress footer, arms the timeout, then requests
				// mPage, which already points past the last full page.
				CheckoutMeActivity.this.setFooterViewContent(true);
				scheduleQueryTimeout();
				sendCheckoutmeQueryRequest(mPage);
			}

		});

		if (!Config.isRecorderNewNeeded())
			mProgressBar_footer_getting.setIndeterminateDrawable(getResources()
					.getDrawable(R.drawable.progressbar));
	}

	private void initView() {
		mWaitProgressDialog = new WaitProgressDialog(this);
		mEmptyInfo = (TextView) findViewById(R.id.empty);
		mRefreshBut = (Button) findViewById(R.id.checkoutme_btn_refresh);
		mRefreshBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Hides the empty text and the button while a retry of the current mPage is in
				// flight; a timeout later brings the button back.
				mEmptyInfo.setVisibility(View.GONE);
				mWaitProgressDialog.show();
				mRefreshBut.setVisibility(View.GONE);
				scheduleQueryTimeout();
				sendCheckoutmeQueryRequest(mPage);
			}
		});
	}

	private void initListView() {

		mListView_chekcoutme = (ListView) findViewById(R.id.listView_checkoutme);
		mListView_chekcoutme.setDividerHeight(0);
		mListView_chekcoutme.addFooterView(mView_footListView);
		mCheckoutmeListFriendAdapter = new CheckoutMeListAdapter(this,
				mQueryInfos);
		mListView_chekcoutme.setAdapter(mCheckoutmeListFriendAdapter);
	}

	/**
	 * true shows the progress bar and message and hides the more button; false does the reverse.
	 */
	private void setFooterViewContent(boolean isProgress) {
		mMoreButton.setVisibility(isProgress ? View.GONE : View.VISIBLE);
		mProgressBar_footer_getting.setVisibility(isProgress ? View.VISIBLE
				: View.GONE);
		mTextView_footer_msg
				.setVisibility(isProgress ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void handleServiceMessage(int msg_what, Object msg_object) {

		super.handleServiceMessage(msg_what, msg_object);

		switch (msg_what) {
		// The reply is parsed only when isCommandResponseDelayedAndMakeDefaultStatus returns
		// false; the payload is cast to the JSON string processCheckoutMeQuery expects.
		case 1233:
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				String queryInfo = (String) msg_object;
				processCheckoutMeQuery(queryInfo);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Created with the no-argument Handler constructor during field initialisation, so it posts to
	 * the main thread's looper; message 2 comes from the scheduled timeout actions and 124 from
	 * the avatar download callback.
	 */
	final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 2:
				// The timeout text replaces the empty message, so if no rows loaded, UpdateView
				// shows it and the refresh button comes back.
				mEmptyInfo.setText(R.string.http_time_out);
				UpdateView();
				mRefreshBut.setVisibility(View.VISIBLE);
				setFooterViewContent(false);
				break;
			case 124:
				mCheckoutmeListFriendAdapter.notifyDataSetChanged();
				break;
			}

		}
	};

	/**
	 * Closes the wait dialog and picks the list or the empty text by row count; it can hide the
	 * refresh button but never shows it.
	 */
	private void UpdateView() {
		mWaitProgressDialog.cancel();
		if (mQueryInfos.size() > 0) {
			mRefreshBut.setVisibility(View.GONE);
			mListView_chekcoutme.setVisibility(View.VISIBLE);
		} else {
			mListView_chekcoutme.setVisibility(View.GONE);
			mEmptyInfo.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// The Intent was built in getView and stored as this view's tag; a view with no tag does
		// nothing.
		case R.id.around_top_layout:
			Intent intent = (Intent) v.getTag();
			if (null != intent) {
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		if (mQueryInfos != null) {
			mQueryInfos.clear();
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// Redraws rows on return, because names and friend types are read from the content
		// resolver while each row is drawn.
		mCheckoutmeListFriendAdapter.notifyDataSetChanged();
		startBindService();
	}

	private void processCheckoutMeQuery(String queryInfoStr) {

		// An empty payload skips parsing and only closes the dialog and picks list or empty state.
		if (!SU.isEmpty(queryInfoStr)) {
			try {
				JSONObject queryInfoJson = new JSONObject(queryInfoStr);
				JSONArray friends = queryInfoJson.optJSONArray("friends");
				// count is read from the reply, not from friends.length(); a missing count reads
				// as 0, which hides the footer below.
				int count = queryInfoJson.optInt("count");
				if (friends != null) {
					for (int i = 0; i < friends.length(); i++) {
						QueryInfo queryInfo = new QueryInfo();
						JSONObject jsonObject = friends.optJSONObject(i);
						queryInfo.uid = jsonObject.optInt("uid");
						queryInfo.account = jsonObject.optInt("account");
						if (!jsonObject.isNull("nick_name"))
							queryInfo.nickName = jsonObject
									.optString("nick_name");
						queryInfo.sex = jsonObject.optInt("sex");
						queryInfo.age = jsonObject.optInt("age");
						if (!jsonObject.isNull("photo_id"))
							queryInfo.photoId = jsonObject.optString("photo_id");
						// optInt is multiplied by 1000L, so the product is a long; 90 seconds
						// becomes 90,000 milliseconds with no int overflow.
						queryInfo.time = jsonObject.optInt("time") * 1000L;
						if (!jsonObject.isNull("profile_desc"))
							queryInfo.desc = jsonObject
									.optString("profile_desc");
						queryInfo.locTime = jsonObject.optInt("loc_time") * 1000L;
						queryInfo.morePhoto = jsonObject.optInt("more_photo");
						queryInfo.weiboUid = jsonObject.optInt("weibo_uid");
						queryInfo.weiboVip = jsonObject.optInt("weibo_vip");
						queryInfo.vip_status = jsonObject.optInt("vip");
						queryInfo.vipEndTime = jsonObject.optLong("vip_end");
						queryInfo.renrenUid = jsonObject.optInt("renren_uid");
						queryInfo.constellation = jsonObject
								.optInt("constellation");
						queryInfo.distance = jsonObject.optInt("distance");

						// Skips entries that Common.isNotNeedShowCheckoutMessage flags for this
						// uid and VIP state, so fewer rows than count may be added.
						if (!Common.isNotNeedShowCheckoutMessage(
								getContentResolver(), queryInfo.uid,
								mMyVipIsVaild))
							mQueryInfos.add(queryInfo);
					}
					// Runs only when the friends array is present; without it the dialog stays
					// open until the timeout fires.
					mCheckoutmeListFriendAdapter.notifyDataSetChanged();
					this.UpdateView();
				}
				// a full page means more results may follow
				if (count == 20) {
					// Example: page 1 returns count 20, so mPage becomes 2 and the more button
					// reappears; a later count of 7 hides the whole footer for good.
					mPage++;
					this.setFooterViewContent(false);
				} else {
					mView_footListView.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				// In this block only the JSONObject constructor throws JSONException, because the
				// opt getters return defaults instead.
				e.printStackTrace();
			}
		} else {
			this.UpdateView();
		}
	}

	/**
	 * Holds the activity weakly, so avatar callbacks that are still pending do not keep a
	 * destroyed activity alive.
	 */
	static class CheckoutMeListAdapter extends BaseAdapter {
		/**
		 * A finished download posts 124 so the rows redraw with the cached bitmap; a failure
		 * leaves whatever getMayDownload returned at first.
		 */
		final UserPhotoManager.DownloadCallback downloadCallback = new UserPhotoManager.DownloadCallback() {

			@Override
			public void onSucceed(String attachId) {
				CheckoutMeActivity activity = mActivity.get();
				if (null != activity) {
					activity.mHandler.sendEmptyMessage(124);
				}
			}

			@Override
			public void onFailed(String attachId) {

			}
		};
		final WeakReference<CheckoutMeActivity> mActivity;
		private final ArrayList<QueryInfo> mQueryInfos;

		public CheckoutMeListAdapter(Context context,
				ArrayList<QueryInfo> queryInfos) {
			// The context must be a CheckoutMeActivity, or the cast throws ClassCastException.
			mActivity = new WeakReference<CheckoutMeActivity>(
					(CheckoutMeActivity) context);
			mQueryInfos = queryInfos;
		}

		@Override
		public int getCount() {

			return mQueryInfos.size();
		}

		@Override
		public Object getItem(int position) {

			return mQueryInfos.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Positions serve as ids; rows have no stable identity.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a new row on every call and ignores convertView; it assumes the activity is
			// still alive while the list draws.
			final CheckoutMeActivity activity = mActivity.get();
			View view = activity.getLayoutInflater().inflate(
					R.layout.checkoutme_item, parent, false);
			QueryInfo queryInfo = mQueryInfos.get(position);

			int uid = queryInfo.uid;
			int sex = queryInfo.sex;
			int age = queryInfo.age;
			int constellation = queryInfo.constellation;
			String avatarFileIds = queryInfo.photoId;

			String mainAvatar = SU.getFirstAvatarFileId(avatarFileIds);
			// May return a bitmap at once and start a download whose success triggers message 124
			// and a redraw.
			Bitmap contactIcon = AvatarCache.getMayDownload(uid, mainAvatar,
					sex, downloadCallback);
			int weiboUid = queryInfo.weiboUid;
			int weiboVip = queryInfo.weiboVip;
			int renrenUid = queryInfo.renrenUid;
			int more_photo = queryInfo.morePhoto;
			int vip_status = queryInfo.vip_status;
			// The VIP badge below appears only when vip_status is positive and this check returns
			// false.
			boolean isPassEndTime = Common.isBeforeTimeInCurrent(queryInfo.vipEndTime);

			ImageView iv_avatar = (ImageView) view
					.findViewById(R.id.iv_avatar);
			TextView tv_userName = (TextView) view
					.findViewById(R.id.tv_userName);
			TextView tv_user_desc = (TextView) view
					.findViewById(R.id.tv_user_desc);
			RelativeLayout around_top_Layout = (RelativeLayout) view
					.findViewById(R.id.around_top_layout);
			TextView tv_user_type = (TextView) view
					.findViewById(R.id.tv_user_type);
			TextView friend_signature = (TextView) view
					.findViewById(R.id.friend_list_signature);

			TextView tv_user_age = (TextView) view
					.findViewById(R.id.tv_user_age);
			TextView tv_user_constellation = (TextView) view
					.findViewById(R.id.tv_user_constellation);
			TextView checkout_time = (TextView) view
					.findViewById(R.id.checkout_time);
			LinearLayout layout_age_sex = (LinearLayout) view
					.findViewById(R.id.layout_age_sex);
			ImageView tv_user_weibo = (ImageView) view
					.findViewById(R.id.tv_user_weibo);
			ImageView tv_user_renren = (ImageView) view
					.findViewById(R.id.tv_user_renren);
			ImageView tv_user_icons = (ImageView) view
					.findViewById(R.id.tv_user_icons);
			ImageView vip_status_view = (ImageView) view
					.findViewById(R.id.vip_status_view);

			String friendName = queryInfo.getPossibleName();
			tv_userName.setText(friendName);

			String descString = queryInfo.desc;
			if (TextUtils.isEmpty(descString)) {
				friend_signature.setVisibility(View.GONE);
			} else {
				friend_signature.setText(descString);
				friend_signature.setVisibility(View.VISIBLE);
			}
			iv_avatar.setImageBitmap(contactIcon);

			String msgDesc = null;
			final int distance = queryInfo.distance;
			// A distance of 0 or less leaves the description text as inflated and only logs.
			if (distance > 0) {
				msgDesc = SU.getReadableLocationDistance(activity,
						distance);
				tv_user_desc.setText(msgDesc);
			} else {
				Log.d(TAG, "NOTE: distance is 0");
			}

			int friendType = ChatFriend.getFriendType(
					activity.getContentResolver(), uid);
			// Friend type 0 is labelled as my friend; any other value clears the label.
			if (friendType == 0) {
				tv_user_type.setText(activity.getString(R.string.myFriend));
			} else {
				tv_user_type.setText("");
			}

			tv_user_age.setText(String.valueOf(age));

			String updateTimeInfo;
			// A missing loc_time parses as 0, and the row then shows fixed text built from "3" and
			// the day-before and online strings.
			if (queryInfo.locTime > 0) {
				updateTimeInfo = SU.calcLbsUpdateTime(activity,
						queryInfo.locTime);
			} else {
				updateTimeInfo = "3 "
						+ activity.getString(R.string.day_before)
						+ activity.getString(R.string.online);
			}
			// Prefixed with " | " to follow the age and star-sign fields.
			checkout_time.setText(new StringBuilder(" | ").append(
					updateTimeInfo).toString());

			Intent intent = new Intent();
			intent.setClass(activity, UserProfileActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("uid", uid);
			// unknown users get their profile passed along so it can be fetched
			if (ChatFriend.containsUid(activity.getContentResolver(), uid) < 0) {
				// Passing the partial profile lets UserProfileActivity show something before a
				// fetch; the fetch action tells it to load the rest.
				Profile profile = queryInfo.convertToProfile();
				intent.setAction("android.elvara.action.fetchprofile");
				intent.putExtra("profile", profile);
			}
			around_top_Layout.setOnClickListener(activity);
			around_top_Layout.setTag(intent);
			layout_age_sex
					.setBackgroundResource(sex == 2 ? R.drawable.user_sex_female
							: R.drawable.user_sex_male);

			String[] constellations = Global.CONSTELLATIONS;
			// constellation is 1-based: 1 maps to index 0 and N to the last of N entries; 0,
			// negative or larger values show the error string.
			if (constellations == null || constellations.length <= 0
					|| constellation <= 0
					|| constellation > constellations.length)
				tv_user_constellation.setText(R.string.constellation_error);
			else
				tv_user_constellation
						.setText(constellations[constellation - 1]);

			if (weiboUid > 0) {
				tv_user_weibo.setVisibility(View.VISIBLE);
				if (weiboVip > 0) {
					tv_user_weibo
							.setImageResource(R.drawable.user_weibo_privilege);
				} else {
					tv_user_weibo
							.setImageResource(R.drawable.user_weibo_binding);
				}
			} else {
				tv_user_weibo.setVisibility(View.GONE);
			}
			if (renrenUid > 0) {
				tv_user_renren.setVisibility(View.VISIBLE);
			} else {
				tv_user_renren.setVisibility(View.GONE);
			}
			// Only exactly 1 shows the more-photos icon; other values hide it.
			if (more_photo == 1) {
				tv_user_icons.setVisibility(View.VISIBLE);
			} else {
				tv_user_icons.setVisibility(View.GONE);
			}
			if (vip_status > 0 && !isPassEndTime )
				vip_status_view.setVisibility(View.VISIBLE);
			else
				vip_status_view.setVisibility(View.GONE);

			return view;
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onServiceConnectedCallback() {

		super.onServiceConnectedCallback();
		// Skipped while a command response is already awaited, so reconnecting does not stack a
		// second first request.
		if (!isOnCreate && !isWaitingCommandResponse()) {
			scheduleCommandResponse(0,
					new ScheduledAction() {

						@Override
						public void run() {
							if (mHandler != null)
								mHandler.sendEmptyMessage(2);
						}
					});
			sendCheckoutmeQueryRequest(mPage);
			// UpdateView runs before any rows exist, so it hides the list and shows empty text;
			// the next line hides that text again while the dialog is up.
			UpdateView();
			mEmptyInfo.setVisibility(View.GONE);
			mWaitProgressDialog.show();
			isOnCreate = true;
		}
	}

	/**
	 * The same timeout action as the first request: on firing it posts message 2, which resets the
	 * footer and shows the refresh button.
	 */
	private void scheduleQueryTimeout() {
		scheduleCommandResponse(0, new ScheduledAction() {

			@Override
			public void run() {
				if (mHandler != null)
					mHandler.sendEmptyMessage(2);
			}
		});
	}

	private void sendCheckoutmeQueryRequest(int page) {
		// StatManager builds the request body from the page and a fixed 1; it is wrapped as
		// business command 8 and sent with codes 1110 and 3.
		final CheckoutMeQuery2Request req = new CheckoutMeQuery2Request(
				StatManager.getCheckoutQueryReqStr(page, 1));
		final BusinessRequestCommand command = new BusinessRequestCommand(
				8, req);
		this.sendMessage2Service(1110, 3, command);
	}
}
