/*
 * Shows the user's blacklist as a pull-to-refresh list read from the content provider, and lets
 * the user take someone off it from a long-press menu. Refresh and removal requests go to the
 * background service through sendMessage2Service. Replies come back in handleServiceMessage, which
 * reloads the rows from the database and switches between the list and an empty-text view. Each
 * request is paired with scheduleCommandResponse, whose timeout action posts message 2 to
 * mHandler. A reply is acted on only when isCommandResponseDelayedAndMakeDefaultStatus returns
 * false. The adapter shares the activity's list object, so the activity refills that list in place
 * rather than replacing it.
 */
package com.elvara.android.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.InertiaListView;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.CustomizedContextMenuDialog;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.req.SetBlackListRequestCommand;
import com.elvara.im.utils.ScheduledAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BlacklistActivity extends BaseActivity {
	private static final String TAG = "BlacklistActivity";
	private TextView emptyView;
	private BlackFriendAdapter mBlackFriendAdapter;
	private InertiaListView mListView_Blacklist;
	private Context mContext;
	/**
	 * The same instance is handed to the adapter. refreshAdapterView clears and refills it so the
	 * adapter keeps seeing current data; assigning a new list here would leave the adapter on the
	 * old one.
	 */
	private ArrayList<ChatFriend> mBlackFriendList;
	private Button exitButton;

	private ContentResolver mContentResolver;
	CustomizedContextMenuDialog mContextMenuDialog;
	/**
	 * Uid of the row last clicked or long-pressed. The 1242 reply uses it to clear that user's
	 * blacklist flag in the local database.
	 */
	int mSelectUid;
	/**
	 * Lets the automatic refresh in onServiceConnectedCallback run once per activity instance,
	 * although onResume binds the service on every resume.
	 */
	private boolean isCreate = true;

	private static final int MSG_REQUEST_CANCEL = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.black_list);

		mContext = this;
		LinearLayout topHeadLayout = (LinearLayout) findViewById(R.id.black_list_top_layout);
		topHeadLayout.setBackgroundDrawable(Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1));
		TextView title = (TextView) findViewById(R.id.view_title);
		title.setText(R.string.black_list);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout user_layout = (LinearLayout) findViewById(R.id.add_leftView);
		exitButton = Common.getBackBut(this);
		user_layout.addView(exitButton, lParams);

		mContentResolver = getContentResolver();

		initView();
	}

	private void initView() {
		emptyView = (TextView) findViewById(R.id.empty);

		mListView_Blacklist = (InertiaListView) findViewById(R.id.listView_black_friend);
		mListView_Blacklist.setOnRefreshListener(onRefreshListener);
		// Shows the last saved refresh time, or the current time when none is stored (value 0 or
		// below).
		mListView_Blacklist.setRefreshTime(SU.calcPairChatTime(this,
				Global.getBlackRefreshTime() > 0 ? Global.getBlackRefreshTime() : System.currentTimeMillis()));
		mListView_Blacklist.setDividerHeight(0); // hide divider line

		// prepare blacklist data
		mBlackFriendAdapter = new BlackFriendAdapter(this, getBlackFriendList());
		mListView_Blacklist.setAdapter(mBlackFriendAdapter);
	}

	private ArrayList<ChatFriend> getBlackFriendList() {
		// Also stores the result in mBlackFriendList, which refreshAdapterView and UpdateListView
		// dereference, so initView must run before either.
		mBlackFriendList = ChatFriend.getBlackFriendList(mContentResolver);
		return mBlackFriendList;
	}

	private void refreshBlackList() {
		// While any command is still pending, a pull-to-refresh sends nothing new.
		if (!isWaitingCommandResponse()) {
			// The timeout action is registered before the request is sent, so a reply cannot
			// arrive before it exists.
			scheduleCommandResponse(0, new ScheduledAction() {
				public void run() {
					mHandler.sendEmptyMessage(2);
				}
			});
			// Asks the service for the blacklist; the success path is handled as 1312 in
			// handleServiceMessage.
			sendMessage2Service(1311, 0, null);
		}

	}

	private InertiaListView.OnRefreshListener onRefreshListener = new InertiaListView.OnRefreshListener() {
		public void onRefresh() {
			refreshBlackList();
		}
	};

	@Override
	protected void handleServiceMessage(int msgArg1, Object msg) {
		super.handleServiceMessage(msgArg1, msg);

		switch (msgArg1) {
		// Removal confirmed: the local flag for mSelectUid is cleared first, then the rows are
		// reloaded from the database and the empty view is updated.
		case 1242: {

			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				// update database
				ChatFriend.setBlackFriend(getContentResolver(), mSelectUid, mContext, false, false);
				refreshAdapterView();
				UpdateListView();
			}
			break;
		}
		// No database change or list reload follows this reply.
		case 1244: {

			// As in the other cases, the dialog is dismissed only when the response was not
			// already treated as delayed.
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
			}
			break;
		}
		case 1312: {

			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				// success refresh list and update listview-end
				Global.setBlackFriendRefreshTime(System.currentTimeMillis());
				mListView_Blacklist.onRefreshComplete(SU.calcPairChatTime(mContext, System.currentTimeMillis()));
				dismissDialog(mProgressDialog);
				refreshAdapterView();
				UpdateListView();
			}
			break;
		}
		}
	}

	@Override
	protected void onServiceConnectedCallback() {
		super.onServiceConnectedCallback();

		// Same request as refreshBlackList, but onAutoRefresh also shows the refreshing header,
		// since no user pull started it.
		if (isCreate && !isWaitingCommandResponse()) {
			isCreate = false;
			scheduleCommandResponse(0, new ScheduledAction() {
				public void run() {
					mHandler.sendEmptyMessage(2);
				}

			});
			mListView_Blacklist.onAutoRefresh();
			sendMessage2Service(1311, 0, null);
		}
	}

	private void refreshAdapterView() {
		// Clear-then-addAll keeps the adapter's reference valid; notifyDataSetChanged then redraws
		// from the new contents.
		mBlackFriendList.clear();
		mBlackFriendList.addAll(ChatFriend.getBlackFriendList(mContentResolver));
		mBlackFriendAdapter.notifyDataSetChanged();

	}

	final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			// waiting for command response timeout
			case 2: {

				// Timeout path: a toast is shown and the header is closed with the last successful
				// time, or now if none is saved.
				SU.showOwnToast(mContext, R.string.request_timeout);
				mListView_Blacklist.onRefreshComplete(SU.calcPairChatTime(mContext,
						Global.getBlackRefreshTime() > 0 ? Global.getBlackRefreshTime() : System.currentTimeMillis()));
				UpdateListView();
				break;
			}

			// Posted from onPause. It resets the pending-command status and closes the refresh
			// header, so a refresh still open when the screen left does not stay spinning.
			case MSG_REQUEST_CANCEL: {

				isCommandResponseDelayedAndMakeDefaultStatus();
				mListView_Blacklist.onRefreshComplete(SU.calcPairChatTime(mContext,
						Global.getBlackRefreshTime() > 0 ? Global.getBlackRefreshTime() : System.currentTimeMillis()));
				break;
			}

			// an avatar finished downloading
			case 124: {

				// Reloading the rows makes getView run again and fetch the newly cached avatar.
				refreshAdapterView();
				UpdateListView();
				break;
			}

			default:
				Log.v(TAG, "Forgot to catch handler message - " + msg.what);

			}
		}

	};

	private void UpdateListView() {
		if (mBlackFriendList.size() > 0) {
			mListView_Blacklist.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			mListView_Blacklist.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Holds the activity through a WeakReference; downloadCallback checks it for null before
	 * posting.
	 */
	static class BlackFriendAdapter extends BaseAdapter {
		final WeakReference<BlacklistActivity> mActivity;

		private final ArrayList<ChatFriend> mBlackFriendList;

		static class ListRow {
			TextView signature;
			LinearLayout topContainerLayout;
			ImageView userIcon;
			TextView userName;
		}

		public BlackFriendAdapter(Context context, ArrayList<ChatFriend> blackFriendInfo) {
			mActivity = new WeakReference<BlacklistActivity>((BlacklistActivity) context);
			mBlackFriendList = blackFriendInfo;
		}

		@Override
		public Integer getItem(int position) {
			return mBlackFriendList.get(position).uid;
		}

		@Override
		public int getCount() {
			return mBlackFriendList.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final BlacklistActivity activity = mActivity.get();
			final ChatFriend userChatFriend = mBlackFriendList.get(position);
			Profile userProfile = mBlackFriendList.get(position).profile;
			final int userUid = userChatFriend.uid;

			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.black_list_item, parent, false);
			}

			// A new ListRow is built and its views looked up on every call; it is not stored on
			// convertView.
			ListRow listRow = new ListRow();
			listRow.topContainerLayout = (LinearLayout) convertView.findViewById(R.id.black_list_top_layout);
			listRow.userName = (TextView) convertView.findViewById(R.id.user_name);
			listRow.userIcon = (ImageView) convertView.findViewById(R.id.myfriend_person_icon);
			listRow.signature = (TextView) convertView.findViewById(R.id.friend_list_signature);

			listRow.userName.setText(userChatFriend.getPossibleName());
			// downloadCallback is passed along, so a finished download posts 124 and the list is
			// redrawn with the cached bitmap.
			Bitmap icon = AvatarCache.getMayDownload(userChatFriend.uid, userProfile.avatarFileId, userProfile.sex,
					downloadCallback);
			if (icon != null) {
				listRow.userIcon.setImageBitmap(icon);
			}

			String signature = userProfile.desc;
			// Null or empty desc hides the line. VISIBLE is set again in the other branch because
			// recycled rows may arrive hidden.
			if (TextUtils.isEmpty(signature)) {
				listRow.signature.setVisibility(View.GONE);
			} else {
				listRow.signature.setText(signature);
				listRow.signature.setVisibility(View.VISIBLE);
			}

			listRow.topContainerLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Common.goUserProfileByUid(activity, userUid);
					activity.mSelectUid = userUid;
				}
			});

			listRow.topContainerLayout.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					// Only a positive uid gets the menu; returning false otherwise leaves the long
					// press unhandled.
					if (userUid > 0) {
						activity.mSelectUid = userUid;
						// The menu has a single entry, so position 0 in the item listener below is
						// the only action.
						int[] itemArray = { R.string.menu_remove_blacklist };
						activity.mContextMenuDialog = new CustomizedContextMenuDialog(activity,
								R.drawable.define_appear_icon, activity.getString(R.string.select_avatar_opt),
								itemArray, new CustomizedContextMenuDialog.ContextOnClickNoListener() {
									public void onContextClickNo() {
									}
								});

						if (activity.mContextMenuDialog != null) {
							activity.mContextMenuDialog.show();
						}
						// 回调接口
						activity.mContextMenuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> listview, View itemview, int position, long id) {
								// the first item removes the user from the blacklist

								switch (position) {

								case 0: {
									activity.sendSetBlackListRequest(userUid);
									break;
								}
								default:
									break;
								}

								activity.mContextMenuDialog.dismiss();
							}
						});

						// Consuming the long press keeps the row's click listener from also
						// opening the profile.
						return true;
					}

					return false;
				}
			});

			return convertView;
		}

		final UserPhotoManager.DownloadCallback downloadCallback = new UserPhotoManager.DownloadCallback() {

			public void onSucceed(String fileId) {
				BlacklistActivity activity = mActivity.get();
				if (activity != null) {
					((BlacklistActivity) mActivity.get()).mHandler.sendEmptyMessage(124);
				}

			}

			// Failed downloads trigger nothing; the row is redrawn only on the next list refresh.
			public void onFailed(String fileId) {
			}
		};

	}

	/**
	 * Does nothing while another command is pending. Otherwise it shows a cancellable progress
	 * dialog, arms the timeout, and sends the command to the service.
	 */
	final void sendSetBlackListRequest(final int toUid) {
		final SetBlackListRequestCommand setBlackListRequestCommand = new SetBlackListRequestCommand(toUid, 2);
		if (!isWaitingCommandResponse()) {
			showProgressDialog(this, 0, new DialogInterface.OnCancelListener() {

				// Cancelling the dialog cancels the command and resets the pending status, so a
				// late reply is ignored.
				public void onCancel(DialogInterface arg0) {
					cancelRequestCommand(setBlackListRequestCommand);
					isCommandResponseDelayedAndMakeDefaultStatus();
				}
			}, true);

			scheduleCommandResponse(0, new ScheduledAction() {

				public void run() {
					if (mHandler != null) {
						// The command rides along as msg.obj, but case 2 in mHandler does not read
						// it.
						mHandler.sendMessage(mHandler.obtainMessage(2, setBlackListRequestCommand));
					}
				}
			});
			sendMessage2Service(1110, 3, setBlackListRequestCommand);
		}
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
		// Binding happens on every resume. The automatic refresh still runs only on the first
		// connection because of isCreate.
		startBindService();
		UpdateListView();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		mHandler.sendEmptyMessage(MSG_REQUEST_CANCEL);
	}

}
