/*
 * Edits a friend's remark name: the friend is loaded by the uid passed in the intent, the current
 * remark is prefilled, and each text change is validated with DataUtils.matchesProfile. On save, a
 * changed and valid name is sent to the service as command 517, with a progress dialog and a 20
 * second timeout. Replies 1302 and 1303 arrive in handleServiceMessage; on success the friend's
 * local row gets the new remark, display name and first letter, the friends list is flagged for
 * refresh, and the screen closes.
 */
package com.elvara.android.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.DataUtils;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.utils.ScheduledAction;

/**
 * 输入好友备注名的界面
 */
public class SetRemarkNameActivity extends BaseActivity {

	private static final String TAG = "SetRemarkNameActivity";

	private Context mContext;

	private Button mBackBut;
	private Button mCompleteBut;

	/**
	 * 当前好友的uid
	 */
	private int mFriendUid;

	private EditText mRemarkEdit;
	private String mEditRemarkName = "";
	private TextView mNickNameText;
	/** 输入验证的状态 */
	private int mInputStatus;

	// 保存当前的chatFriend
	private ChatFriend mChatFriend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_remarkname_layout);
		mContext = this;

		LinearLayout topLayout = (LinearLayout) findViewById(R.id.set_remarkname_parent_layout);
		topLayout.setBackgroundDrawable(Common.setModeREPEAT(mContext,
				R.drawable.all_bg_repeat_icon,
				1));

		initIntentData();
		initView();
	}

	@Override
	protected void onResume() {
		// Binds the service before resuming so that command replies can reach
		// handleServiceMessage.
		startBindService();
		super.onResume();
	}

	@Override
	protected void handleServiceMessage(int type, Object obj) {
		super.handleServiceMessage(type, obj);

		switch (type) {
		case 1302:
			// The reply is acted on only when this returns false; the progress dialog's cancel
			// listener makes the same call.
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);

				SU.showOwnToast(mContext, R.string.set_remark_success);
				setRemarkWhileRequstSuccess();
				setAllFriendsListLocalRefresh();
				finish();
			}
			break;

		case 1303:
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);

				SU.showOwnToast(mContext, R.string.set_remark_fail);
			}
			break;
		}
	}

	private void initView() {
		mChatFriend = ChatFriend.getChatFriendByUid(getContentResolver(),
				mFriendUid);

		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mBackBut = Common.getBackButNoClick(mContext);
		mBackBut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Common.hideKeyBoard(mContext);
				finish();
			}
		});

		mCompleteBut = Common.getFunctionBut(mContext, R.string.save_value);

		((LinearLayout) findViewById(R.id.add_leftView)).addView(mBackBut,
				lParams);
		((LinearLayout) findViewById(R.id.add_rightView)).addView(mCompleteBut,
				lParams);

		mRemarkEdit = (EditText) findViewById(R.id.remark_name_edit);
		mNickNameText = (TextView) findViewById(R.id.nickname_value);

		// If no friend row exists for the uid, the save button gets no listener and tapping it
		// does nothing.
		if (mChatFriend != null) {
			final String originRemarkName = mChatFriend.profile.remarkName;
			mRemarkEdit.setText(originRemarkName);
			// Puts the cursor after the prefilled text.
			mRemarkEdit.setSelection(originRemarkName.length());
			mRemarkEdit.addTextChangedListener(mTextWatcher);

			mNickNameText.setText(mChatFriend.profile.nickName);

			// 提交备注名到服务器
			mCompleteBut.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					mEditRemarkName = mRemarkEdit.getText().toString();

					if (!TextUtils.isEmpty(mEditRemarkName)) {
						// An unchanged name closes the screen without sending any request.
						if (!mEditRemarkName.equals(originRemarkName)) {

							switch (mInputStatus) {
							case 1:
								// Text longer than 20 characters is cut to its first 20 (25
								// becomes 20), and the request is still sent; status 1 was
								// computed on the full text.
								if (mEditRemarkName.length() > 20) {
									mEditRemarkName = mEditRemarkName
											.substring(0,
													20);
									mRemarkEdit.setText(mEditRemarkName);
									mRemarkEdit
											.setSelection(20);
									SU.showOwnToast(mContext,
											R.string.input_name_length_over_limit);
								}
								updateFriendRemarkName(mChatFriend,
										mEditRemarkName.trim());
								break;
							case 5:
								SU.showOwnToast(mContext,
										R.string.vid_matches_allblank_error);
								break;
							case 4:
								SU.showOwnToast(mContext,
										R.string.vid_matches_number_error);
								break;
							case 3:
								SU.showOwnToast(mContext,
										R.string.vid_matches_endLetter_error);
								break;

							default:
								SU.showOwnToast(
										getApplicationContext(),
										R.string.input_the_right_name);
								break;
							}

						} else {
							// 备注名没有改变，直接返回
							Common.hideKeyBoard(mContext);
						    SetRemarkNameActivity.this.finish();
						}

					} else {
						SU.showOwnToast(mContext, R.string.input_no_allow_null);
					}

				}
			});

		}

	}

	// 服务器确认修改成功后，在本地修改备注名
	private void setRemarkWhileRequstSuccess() {
		// Uses the value captured when Save was tapped, possibly truncated, and trims it again so
		// it matches the string that was sent.
		String remarkName = mEditRemarkName.trim();
		mChatFriend.profile.remarkName = remarkName;
		ContentValues cv = new ContentValues();
		cv.put("remarkName", remarkName);
		// Display and first-letter columns are rewritten from the new remark name.
		cv.put(ChatFriend.DISPLAY_NAME, remarkName);
		cv.put(ChatFriend.FIRST_LETTER,
				SU.getDisplayNameFirstLetter(remarkName));
		ChatFriend.updateChatFriend(getContentResolver(), cv, mChatFriend.uid);

	}

	private final TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			String nowString = s.toString();
			// Empty text leaves mInputStatus at its previous value; the save handler rejects empty
			// input before it looks at the status.
			if (!TextUtils.isEmpty(nowString)) {
				mInputStatus = DataUtils.matchesProfile(
						getApplicationContext(), nowString);
				Log.d(TAG, "the current input status is: " + mInputStatus);
			}

		}
	};

	private void initIntentData() {
		Intent intent = getIntent();
		if (intent != null) {
			// A missing userId gives 0, which is rejected; finish only takes effect after
			// onCreate, so initView still runs with that uid.
			mFriendUid = intent.getIntExtra("userId", 0);
			if (mFriendUid <= 0) {
				Log.v(TAG, "fromUid -- " + mFriendUid);
				finish();
			}
		} else {
			Log.v(TAG, "intent is null");
			finish();
		}
	}

	/**
	 * 更新好友的备注名
	 */
	private void updateFriendRemarkName(ChatFriend chatFriend, String name) {
		// 判断是否已经有请求发出去，并且还没有得到反馈
		if (!isWaitingCommandResponse()) {
			// 强制隐藏键盘
			Common.hideKeyBoard(mContext);
			// 显示等待的progressDialog
			showProgressDialog(this, 0, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					isCommandResponseDelayedAndMakeDefaultStatus();
				}
			}, true);
			// 如果超时取消
			scheduleCommandResponse(20000,
					new ScheduledAction() {

						@Override
						public void run() {
							if (mHandler != null) {
								mHandler.sendMessage(mHandler
										.obtainMessage(2));
							}
						}
					});

			// Sends the friend's uid and the trimmed name as strings.
			sendMessage2Service(517, 5,
					new String[] { String.valueOf(chatFriend.uid), name });
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Handles only message 2 from the timeout; other codes are just logged.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 2:
				dismissDialog(mProgressDialog);
				SU.showOwnToast(mContext, R.string.request_timeout);
				break;

			default:
				Log.v(TAG, "Forgot to catch handler message - " + msg.what);
				break;
			}
		}

	};

}
