/*
 * Runs a one-to-one chat screen for the friend whose uid is held in mFriendUid, and keeps that
 * friend's record in sync with the content provider through DBHelper. Outgoing messages, resends
 * and chat-state updates go to a bound service through sendMessage2Service with numeric codes.
 * Status sounds and voice playback share several MediaPlayer fields that onDestroy stops and
 * releases. onResume binds the service, reloads the friend, applies the wallpaper and re-registers
 * the proximity callback. onPause stores the draft, sends code 132 and unregisters the proximity
 * listener. Back handling first closes any open emoticon panel and only then leaves the screen.
 */
package com.elvara.android.activity;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.DetectSoftKeyboard;
import com.elvara.android.components.FlipPageWidget;
import com.elvara.android.components.SensorProximity;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.req.MessageRequestCommand;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the soft-keyboard, touch and gesture listeners, so the class acts as its own input
 * callback for those views.
 */
public class PairChatActivity extends BaseActivity implements DetectSoftKeyboard.Listener, View.OnTouchListener,
		GestureDetector.OnGestureListener {
	private ChatFriend mCurrentChatFriend;
	private Context mContext;
	private boolean mIsTakingPhotoNeedAddress;
	private ImageView mEarImageView;

	private boolean mIsHorn;
	private Button mOpenFaceBut;
	private LinearLayout mFaceHost;
	/**
	 * Set to 1 while the face panel is open; back(), onSaveInstanceState and onDestroy all return
	 * it to 0.
	 */
	private int mClickFlag;
	private int mFriendUid;
	private GridView mFaceSelect3;
	private RelativeLayout mOverallRelativeLayout;

	private MediaRecorder mMediaRecorder;
	private MediaPlayer mMediaPlayer;
	private MediaPlayer mMediaStatusPlayer;
	private MediaPlayer mMediaStatusPlayer2;

	private boolean mIsSlideStatus;
	private boolean mIsCloseThemeMsg;
	private boolean mIsFromNotification;
	private TextView mFriendState;
	private boolean mIsThisActivityShowing;
	/**
	 * Static, so it is shared across instances; each onResume replaces it with a fresh
	 * LoadViewHandler.
	 */
	private static Handler mViewHandler;
	private String mLoadCategory;
	private String mFacePositionInfo;
	private String mFromWhere;
	/**
	 * Resource ids read by initWallPaper: the wallpaper suffix "1" to "10" selects index 0 to 9,
	 * and backgrounddrawable caches the loaded drawable at the same index.
	 */
	private final Integer[] imageInteger;
	private final Drawable[] backgrounddrawable;

	private AbsListView mChatMsgListView;
	private View mChatTopView;
	private TextView mChattingTitle;
	private int mCurInputType;
	private FlipPageWidget mFlipPageWidget;
	private NotificationManager mNotificationManager;
	private ContentResolver mResolver;
	private SensorProximity mSensorProximity;
	private Animation mTopViewEnterAnimation;
	private View twoSquare;
	/**
	 * When this is 1, each sendMessageOut also sends "active" with code 131 and then drops it back
	 * to 0.
	 */
	private int mInputStatus;
	private String mCurrentInput;
	private boolean mThreadIsRunning;
	/**
	 * While this is true, playVoiceStatusSoundInEar plays nothing.
	 */
	private final AtomicBoolean _isRecorderActionStarted;
	/**
	 * Name of the asset last loaded into mMediaStatusPlayer2. It is compared with equals() before
	 * any null check, so it must be non-null before the first sound is played.
	 */
	private String oldSoundFileName2;
	private final Handler mHandler;
	private boolean _isMediaPausedForCall;
	/**
	 * Cleared in onStop.
	 */
	private final Bundle bundle;

	/**
	 * Handles only what 501, passing the ImageViewMsgObj payload to setImage; every other code is
	 * ignored.
	 */
	private class LoadViewHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 501:
				setImage((ImageViewMsgObj) msg.obj);
				break;

			default:
				break;
			}
		}
	}

	// Plays a status sound from the assets through the earpiece stream, reusing the player for the same file
	private void playVoiceStatusSoundInEar(String soundFileName) {
		// Status sounds are skipped entirely while recording has started or media is paused for a
		// phone call.
		if (!_isRecorderActionStarted.get() && !_isMediaPausedForCall) {
			// When the same asset is requested again and the player still exists, it is restarted
			// without reopening or preparing the file.
			if (oldSoundFileName2.equals(soundFileName) && mMediaStatusPlayer2 != null) {
				mMediaStatusPlayer2.start();
			} else {
				try {
					// The name is recorded before the asset is opened, so the next call compares
					// against this request even if loading fails.
					oldSoundFileName2 = soundFileName;
					AssetManager assetManager = getResources().getAssets();
					AssetFileDescriptor fileDesc = assetManager.openFd(soundFileName);
					if (mMediaStatusPlayer2 == null) {
						mMediaStatusPlayer2 = new MediaPlayer();
					}
					// reset() returns a reused player to the idle state, which setDataSource
					// requires.
					mMediaStatusPlayer2.reset();
					// The offset and length come from the asset descriptor, so only this asset's
					// bytes inside the package are played.
					mMediaStatusPlayer2.setDataSource(fileDesc.getFileDescriptor(), fileDesc.getStartOffset(),
							fileDesc.getLength());
					// 0 is the voice call stream
					mMediaStatusPlayer2.setAudioStreamType(0);
					mMediaStatusPlayer2.setLooping(false);
					// Prepares synchronously so that start() on the next line finds the player
					// ready.
					mMediaStatusPlayer2.prepare();
					mMediaStatusPlayer2.start();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Maps a chat-state string to the friend status label; any other string is only logged.
	 */
	private void handleFriendStateChanged(String state) {
		if ("active" == state || "pause" == state) {

			mFriendState.setText(R.string.chat_state_online);
		} else if ("gone" == state || "inactive" == state) {
			// The current local time is stored as the last-online time, so the label shows the
			// time elapsed from this moment; the value is persisted before it is displayed.
			mCurrentChatFriend.lastOnlineTime = SU.getLocalTimeLong();
			DBHelper.updateChatFriendWithLastOnline(mResolver, mCurrentChatFriend);

			mFriendState.setText(getText(R.string.chat_state_gone) + " " + SU.calcPairChatTime(PairChatActivity.this, mCurrentChatFriend.lastOnlineTime));
		} else if ("composing" == state) {
			mFriendState.setText(R.string.chat_state_typing);
		} else {
			Log.v("PairChatActivity", "Unknown friend chat state received - " + state);
		}
	}

	/**
	 * Resets the message time to now and mediaStatus to 0, then persists it.
	 * TRANSCRIPT_MODE_DISABLED stops the list from scrolling to the bottom when the data changes.
	 * The MediaMessage is rebuilt from the stored content with the stored request attached, and
	 * saveLastMsg refreshes the friend summary before the message is handed off with code 151.
	 */
	private void resendMediaMessage(ChatMsg chatMsg) {
		Log.d("PairChatActivity", "resendMediaMessage:" + chatMsg.code);
		chatMsg.time = System.currentTimeMillis();
		chatMsg.mediaStatus = 0;
		mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		DBHelper.updateChatMsg(mResolver, chatMsg);
		MediaMessage mediaMessage = new MediaMessage(chatMsg.content);
		mediaMessage.messageCommand = chatMsg.toMessageRequest();
		saveLastMsg();
		sendMessage2Service(151, 3, mediaMessage);
	}

	/**
	 * Runs on the thread started by forwardMessage. Messages of kind 12 skip the last-message
	 * summary update; every other kind refreshes it before the command is sent with code 150.
	 */
	private void sendMessageOut(final MessageRequestCommand command) {
		if (Global.getMessageKindFromId(command.id) != 12) {
			saveLastMsg();
		}
		sendMessage2Service(150, 3, command);
		if (mInputStatus == 1) {

			sendMessage2Service(131, 2, "active");
			mInputStatus = 0;
		}

		mThreadIsRunning = false;
	}

	/**
	 * Media counterpart of the method above: the same summary rule applies, but the message goes
	 * out with code 151.
	 */
	private void sendMessageOut(MediaMessage mediaMessage) {
		if (Global.getMessageKindFromId(mediaMessage.messageCommand.id) != 12) {
			saveLastMsg();
		}
		sendMessage2Service(151, 3, mediaMessage);
		if (mInputStatus == 1) {

			sendMessage2Service(131, 2, "active");
			mInputStatus = 0;
		}

		mThreadIsRunning = false;
	}

	@Override
	protected void onStop() {

		super.onStop();
		// Empties the shared bundle each time the activity stops.
		bundle.clear();
		Log.v("PairChatActivity", "onStop");
	}

	@Override
	protected void onDestroy() {
		Log.v("PairChatActivity", "onDestroy");

		// Saves the input mode before teardown so it can be restored the next time this screen
		// opens.
		KKPreferenceManager.setCurrentChatInputMode(mCurInputType);
		if (mMediaPlayer != null) {
			// The main player is wrapped in try because isPlaying and stop can throw
			// IllegalStateException when the player is in an invalid state.
			try {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}

				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception ex) {
				Log.w("PairChatActivity", "stop media player error", ex);
			}
		}
		if (mMediaStatusPlayer != null) {
			if (mMediaStatusPlayer.isPlaying()) {
				mMediaStatusPlayer.stop();
			}
			mMediaStatusPlayer.release();
			mMediaStatusPlayer = null;
		}
		if (mMediaStatusPlayer2 != null) {
			if (mMediaStatusPlayer2.isPlaying()) {
				mMediaStatusPlayer2.stop();
			}
			mMediaStatusPlayer2.release();
			mMediaStatusPlayer2 = null;
		}
		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}

		// Flags are reset after all players and the recorder have been released.
		unregisterPhoneCallListener();
		mClickFlag = 0;
		mIsTakingPhotoNeedAddress = false;
		mIsSlideStatus = false;
		mIsCloseThemeMsg = false;
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed only when back() returns true; otherwise the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (back()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true when the back press was used up here. Example: with the dynamic container
	 * hidden and mClickFlag 1, the face button and panel are reset and true is returned, so the
	 * activity stays open. twoSquare and flip scrolling are restored on every call, before any of
	 * these checks.
	 */
	private boolean back() {
		if (mIsFromNotification) {
			MainTabActivity._mCurrentTab = 1;
		}
		twoSquare.setVisibility(View.VISIBLE);
		mFlipPageWidget.setIsAllowScoll(true);

		View dynamic_phiz_container = findViewById(R.id.dynamic_phiz_container);
		if (dynamic_phiz_container.getVisibility() == View.VISIBLE) {
			dynamic_phiz_container.setVisibility(View.GONE);
			return true;
		}

		if (mClickFlag == 1) {
			mOpenFaceBut.setBackgroundResource(R.drawable.add_face_selector);
			mFaceHost.setVisibility(View.GONE);
			mClickFlag = 0;
			return true;
		}

		Log.d("PairChatActivity", "onKeyDown,loadCategory:" + mLoadCategory);
		if (mLoadCategory != null && (mLoadCategory.equalsIgnoreCase("category_from_notification")
				|| mLoadCategory.equalsIgnoreCase("category_from_select_friend")
				|| mLoadCategory.equalsIgnoreCase("category_from_shortcut"))) {
			// If the main tabs are not running, MainTabActivity is started first so there is a
			// screen beneath this one after finish().
			if (MainTabActivity.mMainStart) {
				finish();
			} else {
				Intent intent = new Intent();
				intent.setClass(PairChatActivity.this, MainTabActivity.class);
				startActivity(intent);
				finish();
			}

		} else {
			// Callers that started this screen for a result receive RESULT_OK.
			PairChatActivity.this.setResult(RESULT_OK);
		}

		// When opened from LoginWeiboActivity, tab 4 is selected and true is returned, because
		// finish() has already been called here.
		if (!SU.isEmpty(mFromWhere) && ("LoginWeiboActivity".equals(mFromWhere))) {
			MainTabActivity._mCurrentTab = 4;

			Intent intent = new Intent(this, MainTabActivity.class);
			startActivity(intent);
			finish();

			return true;
		}
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.v("PairChatActivity", "onSaveInstanceState");
		// The face panel is closed before the state is saved, so its open state is not carried
		// into the saved instance.
		if (mClickFlag == 1) {
			mFaceHost.setVisibility(View.GONE);
			mOpenFaceBut.setBackgroundResource(R.drawable.add_face_selector);
			mClickFlag = 0;
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Copies the newest stored message for this uid into the friend's summary and resets the
	 * unread counter to 0. sendStatus is kept only when the message type is 0; otherwise -1 is
	 * stored. With no messages the summary is cleared. The friend row is then written back.
	 */
	private void saveLastMsg() {
		ChatMsg lastMsg = DBHelper.getLastMsgFromChatMsg(mResolver, String.valueOf(mFriendUid));
		if (lastMsg != null) {
			MediaMessage.updateLastMsgForPairChat(this, lastMsg, mCurrentChatFriend);
			mCurrentChatFriend.lastTime = lastMsg.time;
			mCurrentChatFriend.lastMsgCode = lastMsg.code;
			mCurrentChatFriend.counter = 0;
			if (lastMsg.type == 0) {
				mCurrentChatFriend.lastSendStatus = lastMsg.sendStatus;
			} else {
				mCurrentChatFriend.lastSendStatus = -1;
			}
		} else {
			mCurrentChatFriend.lastMsg = null;
			mCurrentChatFriend.lastTime = 0L;
			mCurrentChatFriend.counter = 0;
			mCurrentChatFriend.lastMsgCode = null;
			mCurrentChatFriend.lastSendStatus = -1;
		}
		DBHelper.updateChatFriendWithLastMsg(getContentResolver(), mCurrentChatFriend);
	}

	@Override
	protected void onPause() {
		Log.v("PairChatActivity", "onPause");
		mIsThisActivityShowing = false;

		if (this.mCurrentChatFriend != null) {
			if (!TextUtils.isEmpty(mCurrentInput)) {
				// The draft is saved with its face positions converted by changeObj2FaceIndex, and
				// lastTime is updated so the conversation sorts as recent.
				mCurrentChatFriend.unfinishedMsg = changeObj2FaceIndex(mCurrentInput, mFacePositionInfo);
				DBHelper.updateChatFriendWithUnfinishMsg(mResolver, mCurrentChatFriend);
				mCurrentChatFriend.lastTime = System.currentTimeMillis();
				DBHelper.updateChatFriendWithLastOnline(mResolver, mCurrentChatFriend);

				SU.showOwnToast(getApplicationContext(), R.string.draft_tips);
			} else {
				// An empty input clears any draft stored earlier.
				mCurrentChatFriend.unfinishedMsg = "";
				DBHelper.updateChatFriendWithUnfinishMsg(mResolver, mCurrentChatFriend);
			}
		} else {
			Log.d("PairChatActivity", "the chat friend data is cleared !!!");
		}

		// Sent on every pause, with or without a friend record.
		sendMessage2Service(132, 1, mFriendUid);

		// Pairs with initSensorProCallBack in onResume.
		mSensorProximity.unregisterListener();
		super.onPause();
	}

	/**
	 * A path such as "recommend_bk_3" gives the suffix "3", which loads imageInteger[2]. Any
	 * suffix outside "1" to "10" leaves the background unchanged, and a path without that prefix
	 * is loaded as a bitmap file.
	 */
	private void initWallPaper() {
		String allWallPaper = Global.getWallPaperFilePath();
		Log.v("PairChatActivity", "Totally wall paper path - " + allWallPaper);
		if (!TextUtils.isEmpty(allWallPaper)) {
			if (allWallPaper.startsWith("recommend_bk_")) {
				String judgeStr = allWallPaper.substring("recommend_bk_".length(), allWallPaper.length());

				if (judgeStr.equals("1")) {
					backgrounddrawable[0] = getResources().getDrawable(imageInteger[0]);
					mOverallRelativeLayout.setBackgroundDrawable(backgrounddrawable[0]);

				} else if (judgeStr.equals("2")) {
					backgrounddrawable[1] = getResources().getDrawable(imageInteger[1]);
					mOverallRelativeLayout.setBackgroundDrawable(backgrounddrawable[1]);

				} else if (judgeStr.equals("3")) {
					backgrounddrawable[2] = getResources().getDrawable(imageInteger[2]);
					mOverallRelativeLayout.setBackgroundDrawable(backgrounddrawable[2]);

				} else if (judgeStr.equals("4")) {
					backgrounddrawable[3] = getResources().getDrawable(imageInteger[3]);
					mOverallRelativeLayout.setBackgroundDrawable(backgrounddrawable[3]);

				} else if (judgeStr.equals("5")) {
					backgrounddrawable[4] = getResources().getDrawable(imageInteger[4]);
					mOverallRelativeLayout.setBackgroundDrawable(backgrounddrawable[4]);

				} else if (judgeStr.equals("6")) {
					backgrounddrawable[5] = getResources().getDrawable(imageInteger[5]);
					mOverallRelativeLayout.setBackgroundDrawable(backgrounddrawable[5]);

				} else if (judgeStr.equals("7")) {
					backgrounddrawable[6] = getResources().getDrawable(imageInteger[6]);
					mOverallRelativeLayout.setBackgroundDrawable(backgrounddrawable[6]);

				} else if (judgeStr.equals("8")) {
					backgrounddrawable[7] = getResources().getDrawable(imageInteger[7]);
					mOverallRelativeLayout.setBackgroundDrawable(backgrounddrawable[7]);

				} else if (judgeStr.equals("9")) {
					backgrounddrawable[8] = getResources().getDrawable(imageInteger[8]);
					mOverallRelativeLayout.setBackgroundDrawable(backgrounddrawable[8]);

				} else if (judgeStr.equals("10")) {
					backgrounddrawable[9] = getResources().getDrawable(imageInteger[9]);
					mOverallRelativeLayout.setBackgroundDrawable(backgrounddrawable[9]);

				}
			} else {
				BitmapDrawable bitmapDrawable = new BitmapDrawable(allWallPaper);
				mOverallRelativeLayout.setBackgroundDrawable(bitmapDrawable);
			}
		}

	}

	@Override
	protected void onResume() {
		Log.v("PairChatActivity", "onResume");
		super.onResume();
		startBindService();
		mIsThisActivityShowing = true;
		int id = this.getResources().getInteger(R.integer.notification_msg_id);
		// Cancels the message notification, because the chat is now visible.
		mNotificationManager.cancel(id);

		// For friends that are not special, the top bar animates in, and message 114 is posted to
		// mHandler after 5000 ms.
		if ((mChatTopView != null) && (mTopViewEnterAnimation != null) && !Common.isSpecialChatFriend(mFriendUid)) {
			mChatTopView.setAnimation(mTopViewEnterAnimation);
			mChatTopView.startAnimation(mTopViewEnterAnimation);
			mChatTopView.setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessageDelayed(114, 5000L);
		}

		if (mChatTopView != null && mCurrentChatFriend != null) {
			// The friend is reread on each resume; if the row is gone, the activity finishes and
			// returns before the wallpaper, sensor and handler setup.
			mCurrentChatFriend = ChatFriend.getChatFriendByUid(mResolver, mFriendUid);
			if (mCurrentChatFriend == null) {

				Log.d("PairChatActivity", "The uid does not exist locally yet - " + mFriendUid);
				SU.showOwnToast(PairChatActivity.this, "The chat friend does not exist for uid:" + mFriendUid);
				finish();
				return;
			}

			if (!Common.isSpecialChatFriend(mFriendUid)) {
				mChattingTitle.setText(mCurrentChatFriend.getPossibleName());
			}

			// Shows either the unblock or the block control, according to the friend's isBlack
			// status.
			if (mCurrentChatFriend.isBlack == ChatFriend.SETBLACKSTATUS) {
				mChatTopView.findViewById(R.id.chat_un_black_layout).setVisibility(View.VISIBLE);
				mChatTopView.findViewById(R.id.chat_set_black_layout).setVisibility(View.GONE);
			} else {
				mChatTopView.findViewById(R.id.chat_un_black_layout).setVisibility(View.GONE);
				mChatTopView.findViewById(R.id.chat_set_black_layout).setVisibility(View.VISIBLE);
			}
		}

		// Calls setFaceBuy(-1) if either face panel is still showing.
		if (findViewById(R.id.dynamic_phiz_container).getVisibility() == View.VISIBLE || mFaceSelect3.getVisibility() == View.VISIBLE) {
			setFaceBuy(-1);
		}
		initWallPaper();

		initSensorProCallBack();
		mViewHandler = new LoadViewHandler();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so that later getIntent() calls see the newest one.
		setIntent(intent);
		super.onNewIntent(intent);
	}

	/**
	 * Looks up a phone contact whose number matches data exactly and uses the first row. contactId
	 * stays -1 when there is no match, and then nothing is updated. The cursor is closed before
	 * the result is used.
	 */
	private void updateFriendInfo(String data) {
		int contactId = -1;
		String name = null;

		ContentResolver cr = getContentResolver();
		Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[] { data }, null);

		if (pCur.moveToFirst()) {
			contactId = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
			name = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		}
		pCur.close();

		Log.v("PairChatActivity", "Add contact, contactId: " + contactId + ", name: " + name);

		if (contactId >= 0) {
			mCurrentChatFriend.contactId = contactId;
			mCurrentChatFriend.displayName = name;
			mCurrentChatFriend.resetContactNameAndFirstLetter();
			DBHelper.updateChatFriendWithContact(mContext.getContentResolver(), mCurrentChatFriend);
			((TextView) this.findViewById(R.id.view_title)).setText(mCurrentChatFriend.getPossibleName());
		}

	}

	private void forwardMessage(final String content) {
		// The work runs on a new thread, and the send path called from it also reaches the
		// database.
		new Thread() {
			@Override
			public void run() {
				MediaMessage obj = new MediaMessage(content);
				if (mCurrentChatFriend != null && mResolver != null) {
					// Content that parses as valid media is sent as a media message with
					// mediaStatus 2, with 1 passed to prepareSendMessage; anything else is sent as
					// a plain command with 0 passed instead.
					if (!obj.isBadFormat && obj.isValid()) {
						obj.mediaStatus = 2;
						obj.messageCommand = ChatMsg.prepareSendMessage(1, content, mCurrentChatFriend.uid, mResolver, 0);
						sendMessageOut(obj);
					} else {
						sendMessageOut(ChatMsg.prepareSendMessage(0, content, mCurrentChatFriend.uid, mResolver, 0));
					}
				}
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Log.v("PairChatActivity", "onCreateOptionsMenu");
		// Item ids 5 and 6 are the ones handled in onOptionsItemSelected.
		menu.add(0, 5, 0, getText(R.string.menu_add_shortcup)).setIcon(R.drawable.add_short_cut);
		menu.add(0, 6, 0, getText(R.string.menu_remove_chat)).setIcon(R.drawable.delete_msg);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Both mode items are removed first, so only the one that switches to the other mode is
		// shown: mode 0 offers 16 and mode 1 offers 15.
		menu.removeItem(15);
		menu.removeItem(16);
		if (KKPreferenceManager.getListenMode() == 0) {
			menu.add(0, 16, 0, getText(R.string.changed_to_horn_mode)).setIcon(R.drawable.hore_mode);
		} else if (KKPreferenceManager.getListenMode() == 1) {
			menu.add(0, 15, 0, getText(R.string.changed_to_phone_mode)).setIcon(R.drawable.phone_mode);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 5:
			createShotcutForFriend();
			break;
		case 6:
			comfirmDeleteMsgDialog(112, "");
			break;
		// Item 15 stores listen mode 0 and shows the ear icon, and item 16 stores mode 1 and hides
		// it; both then call againPlayVoiceInView to replay under the new mode.
		case 15:
			KKPreferenceManager.setListenMode(0);
			mIsHorn = false;
			mEarImageView.setVisibility(View.VISIBLE);
			SU.showOwnToast(getApplicationContext(), R.string.phone_mode);
			againPlayVoiceInView();
			break;
		case 16:
			KKPreferenceManager.setListenMode(1);
			mIsHorn = true;
			mEarImageView.setVisibility(View.GONE);
			SU.showOwnToast(getApplicationContext(), R.string.hore_mode);
			againPlayVoiceInView();
			break;
		default:
			break;
		}
		// Returns false for every item, including the ones handled above.
		return false;
	}
}
