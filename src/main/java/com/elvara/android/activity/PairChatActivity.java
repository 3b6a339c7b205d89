/*
 * Implements a one-to-one chat screen: text input with filters, face selection, attachment and
 * menu actions, and hold-to-talk voice messages with a phone-call pause for playback. Voice
 * recording is a relay across four main-thread handlers sharing the flags mIsTouching,
 * mIsRecording, mIsRunningThread and mCanPressAgain. A press posts mRecordHandler 0 after 300 ms,
 * which shows the recording view and starts a NormalRecordThread. A release makes mRecordHandler 1
 * poll until recording is active, then stopRecordHandler stops the MediaRecorder and hands the
 * duration to myVoiceHandler 0, which sends or discards the clip while mVoiceHandler updates the
 * views. A second touch path, mM9RecorderTouchListener, records and stops directly inside its own
 * touch callbacks.
 */
package com.elvara.android.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.DetectSoftKeyboard;
import com.elvara.android.components.FlipPageWidget;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.DynamicPhiz;
import com.elvara.android.data.RobotActionMessage;
import com.elvara.android.helper.MediaFileManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.android.utils.download.FileDownloader;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.req.RequestCommand;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PairChatActivity extends BaseActivity implements DetectSoftKeyboard.Listener,
View.OnTouchListener, GestureDetector.OnGestureListener {
	private final String TAG = "PairChatActivity";
	private Context mContext;

	private View mChatTopView;
	private Animation mTopViewExitAnimation;

	/**
	 * Ten background drawable ids; backgrounddrawable is sized from this array, so an index in one
	 * always matches the same index in the other, and its slots start out null.
	 */
	private final Integer[] imageInteger = { R.drawable.recommend_big_bk_1, R.drawable.recommend_big_bk_2,
			R.drawable.recommend_big_bk_3, R.drawable.recommend_big_bk_4, R.drawable.recommend_big_bk_5,
			R.drawable.recommend_big_bk_6, R.drawable.recommend_big_bk_7, R.drawable.recommend_big_bk_8,
			R.drawable.recommend_big_bk_9, R.drawable.recommend_big_bk_10 };
	private final Drawable[] backgrounddrawable = new Drawable[imageInteger.length];

	// options menu ids
	private final int MENU_CREATE_SHORTCUT = 5;
	private final int MENU_DELETE_MSG = 6;

	private final int MENU_TO_PHONE_MODE = 15;
	private final int MENU_TO_HORN_MODE = 16;
	/**
	 * Values held by mInputStatus for the chat box: idle versus typing.
	 */
	private final int STATUS_IDLE = 0;
	private final int STATUS_INPUT = 1;

	/**
	 * Message codes shared by name across handlers, but each handler reads them its own way:
	 * START_VOICE_RECORDER (1) marks recording as begun in myVoiceHandler, while in mVoiceHandler
	 * it switches the views to the speaking state.
	 */
	private final int START_VOICE_RECORDER = 1;
	private final int CANCEL_WAIT_RECORDER = 2;
	private final int WAIT_RECORDER_TIP = 3;
	private final int RESET_PLAY_VIEW_BITMAP = 4;
	private final int SET_PLAY_VIEW_PAUSE = 5;
	private final int SHOW_VOICE_OVER = 7;
	private final int HIDE_VOICE_OVER = 8;
	private final int SHOW_IMAGE_OVER = 9;
	private final int HIDE_IMAGE_OVER = 10;
	private final int SHOW_CANCLE_RECORD_VIEW = 11;
	private final int CONTINUE_RECORD_VIEW = 12;
	private final int SHOW_SDCARD_NOT_WRITABLE = 14;

	/**
	 * Kept far from the small codes so they cannot collide with other cases in mVoiceHandler's
	 * switch.
	 */
	private final int CANCEL_WAIT_RECORDER_TOO_SHORT = 2001;
	private final int CANCEL_RECORDER = 2002;

	/**
	 * Counts the polls made by mRecordHandler message 1 after release; reset to 0 on ACTION_UP,
	 * and polling stops after 8 tries spaced 120 ms apart, about 960 ms in all.
	 */
	private int i = 0;// 结束录音时的轮询次数
	/**
	 * Counts failed MediaRecorder.stop() attempts; once it exceeds 4, stopRecordHandler forces the
	 * abnormal-end path instead of retrying again.
	 */
	private int s_i = 0;// 结束录音失败后的重试次数
	private int mClickFlag = 0;
	private int mCountSlidInputNum = 0;

	/**
	 * Screen rectangle, in raw touch coordinates, that cancels the recording when the finger moves
	 * into it; while all four are 0 it covers only the point (0,0).
	 */
	private int mLeftborder = 0;
	private int mRightborder = 0;
	private int mTopborder = 0;
	private int mBottomborder = 0;

	private int mRecordeHeiAndWid = 0;

	private int mFriendDistance = 0;

	private int mInputStatus = 0;// 聊天框状态切换
	private int mInsertFacePosition = -1;

	private final AtomicInteger mCountSecond = new AtomicInteger(0);
	/**
	 * Recording start time; stopRecordHandler reports now minus this value, in milliseconds, as
	 * the clip length.
	 */
	private long mStartTime = 0;
	private long mAllTime = 0;

	String mOperateMsgCode = "";
	private long mLastRetryFileDownloadTime = 0;
	private String mFacePositionInfo = "";
	private String mFriendDistanceInfo = "";
	private String mUnfinishOrForwardPositionInfo = "";
	private String mFromWhere = "";
	private String mCurrentInput = "";
	private String mUnfinishedMsg = "";// 未完成的消息
	private boolean mThreadIsRunning = false;

	private boolean mBForwardOrUnfinished = false;
	private boolean mBSoftKeyboardShow = false;// 键盘显示还是隐藏

	private boolean mIsRunningThread = false;// 录音中
	private boolean mShowed = false;

	private boolean mIsForward = false;
	private boolean mIsSlideStatus = false;
	private boolean mIsCloseThemeMsg = false;// 主题消息关闭

	private boolean mIsTakingPhotoNeedAddress = false; // 拍照照片上传是否需要带地址应用

	private boolean mIsFromNotification = false;
	private boolean mIsThisActivityShowing = false;

	private RelativeLayout mOverallRelativeLayout;
	private boolean mIsTouching = false;
	private boolean mCanPressAgain = true;
	private boolean mIsRecording = false;

	private boolean mIsAddingFace = false;

	private boolean mIsHorn = true;
	private RelativeLayout mThemeNotiMsgContainer;
	private TextView mThemeNotiMsgView;

	private String mThemeNotiMsgContent;

	/**
	 * Set when the M9 button is released; if mVoiceHandler's START_VOICE_RECORDER arrives
	 * afterwards, it cancels the recording instead of starting the speaking view.
	 */
	private final AtomicBoolean _isM9MovedInVoiceState = new AtomicBoolean(false);
	/**
	 * True while the finger sits in the cancel rectangle; myVoiceHandler 0 then discards the
	 * finished clip rather than sending it.
	 */
	private final AtomicBoolean _isNormalMovedInVoiceState = new AtomicBoolean(false);

	/**
	 * Guards against starting a second recording while one is in progress, because DOWN and
	 * repeated MOVE events all reach the M9 listener; the end and failure paths clear it.
	 */
	private final AtomicBoolean _isRecorderActionStarted = new AtomicBoolean(false);

	/**
	 * Read on M9 release to decide whether there is a running recorder to stop.
	 */
	private final AtomicBoolean _isMediaRecorderStarted = new AtomicBoolean(false);

	private final ArrayList<Integer> mFaceSelectPosition = new ArrayList<Integer>();

	private final ArrayList<String> mFaceSelectInfo = new ArrayList<String>();

	private TextView mVoiceAmplitude;

	private TextView mMoveCancleAlertText;
	private ImageView mRecorderTip;
	private LinearLayout mShowRecordeView;

	private LinearLayout mShowCancleRecordView;

	private List<FileDownloader> downloaderList = new ArrayList<FileDownloader>();
	private boolean isGoShowPhotoInfo = false;
	private boolean mCanSendMsg = true;
	private ChatFriend mCurrentChatFriend;
	private ProgressBar progressTip;
	private LinearLayout mFaceHost;
	private FlipPageWidget mFlipPageWidget;

	private long mRecorderedTime;
	private String mRecorderGUID;
	private AbsListView mChatMsgListView;
	private Cursor mChatCursor;
	private CursorChatAdapter mChatAdapter;
	private String mLoadCategory;

	private String oldSoundFileName = "";

	private String oldSoundFileName2 = "";

	/**
	 * General UI handler keyed by bare message numbers; it must be used from the thread whose
	 * looper it captured when the activity was built.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Request timeout: closes the progress dialog, cancels the pending command when one
			// rides in obj, and tells the user.
			case 2:
				dismissDialog(mProgressDialog);
				Object obj = msg.obj;
				if (obj != null && obj instanceof RequestCommand) {
					cancelRequestCommand((RequestCommand) obj);
				}
				SU.showOwnToast(PairChatActivity.this, R.string.request_timeout);
				break;
			case 105:
				// Skipped only when arriving from friend selection with content to share;
				// otherwise a pending unfinished message moves its saved position info into
				// mFacePositionInfo, or the list takes focus when opened from a notification or
				// shortcut.
				if (!mLoadCategory.equalsIgnoreCase("category_from_select_friend")
						|| null == mShareOrForwardContent) {
					if (mCurrentChatFriend.unfinishedMsg != null
							&& mCurrentChatFriend.unfinishedMsg.length() > 0) {
						mBForwardOrUnfinished = true;
						mFacePositionInfo = mUnfinishOrForwardPositionInfo;
						mUnfinishOrForwardPositionInfo = "";
						mBForwardOrUnfinished = false;
					} else if (mLoadCategory.equalsIgnoreCase("category_from_notification")
							|| mLoadCategory.equalsIgnoreCase("category_from_shortcut")) {
						mChatMsgListView.setFocusable(true);
						mChatMsgListView.requestFocus();
						mChatMsgListView.setFocusableInTouchMode(true);
					}
				}
				// Binds the recording views here; every mVoiceHandler case that touches them needs
				// this message to have run first.
				progressTip = (ProgressBar) findViewById(R.id.progress_tip);
				if (!Config.isRecorderNewNeeded()) {
					progressTip
							.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar));
				}
				mRecorderTip = (ImageView) findViewById(R.id.recorder_tip);
				mShowRecordeView = (LinearLayout) findViewById(R.id.record_view_layout);
				mShowCancleRecordView = (LinearLayout) findViewById(R.id.cancle_record_view_layout);
				mVoiceAmplitude = (TextView) findViewById(R.id.voice_amplitude);
				mMoveCancleAlertText = (TextView) findViewById(R.id.move_cancle_record_tx);
				break;
			case 115:
				SU.showOwnToast(mContext, R.string.set_avatar_fail);
				break;
			case 116:
				// Warns only when Common reports less than 5 units of free space.
				if (!Common.isAvaiableSpace(5)) {
					SU.showOwnToast(mContext, R.string.loading_fail_no_space);
				}
				break;
			case 404:
				// Download progress arrives as arg1 and arg2, with the phiz in obj.
				updateDownloadProgress((DynamicPhiz) msg.obj, msg.arg1, msg.arg2);
				break;
			case 405:
				SU.showOwnToast(getApplicationContext(), R.string.buy_dynamic_phiz_success);
				break;
			case 117:
				// 当主题提醒消息内容为空的时候，显示默认消息；当主题提醒消息内容为字符串的时候，显示主题消息；
				if (!SU.isEmpty(mThemeNotiMsgContent)) {
					mThemeNotiMsgContainer.setVisibility(View.VISIBLE);
					checkReplaceFace(mThemeNotiMsgView, mThemeNotiMsgContent);
				} else {
					if (null != msg.obj) {
						mThemeNotiMsgContainer.setVisibility(View.VISIBLE);
						checkReplaceFace(mThemeNotiMsgView, String.valueOf(msg.obj));
					} else {
						mThemeNotiMsgContainer.setVisibility(View.GONE);
					}
				}
				break;
			case 113:
				// Refreshes the list and title only once both the photo and the friend are
				// available.
				if (mFriendPhoto != null && null != mCurrentChatFriend) {
					mChatAdapter.notifyDataSetChanged();
					mChattingTitle.setText(mCurrentChatFriend.getPossibleName());
				}
				break;
			case 107:
				// Disabling transcript mode before requery keeps the list from auto-scrolling to
				// the bottom when the cursor reloads.
				mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
				mChatCursor.requery();
				break;
			case 108:
				mOverallRelativeLayout.requestLayout();
				// Records that the first input-mode prompt was shown so it is not offered again.
				KKPreferenceManager.setInputModePromptShowed(true);
				break;
			case 109:
				mOverallRelativeLayout.requestLayout();
				KKPreferenceManager.setInputModePromptShowed2(true);
				break;
			case 110:
				playVoiceStatusSoundInEar("stop.mp3");
				break;
			case 114:
				// Animates the top view out only when it is currently visible.
				if (mChatTopView != null && mChatTopView.getVisibility() == View.VISIBLE) {
					mChatTopView.setAnimation(mTopViewExitAnimation);
					mChatTopView.startAnimation(mTopViewExitAnimation);
					mChatTopView.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	};

	private boolean mIsVoiceButtonDown; // M9专有操作

	private View mRecordOnView;// 说话界面

	/**
	 * Caps the text at 1000 characters through LengthFilter; the override only adds a toast when
	 * more is typed into text already at the cap, and truncation is still left to super.
	 */
	private final InputFilter inputChatMsgLengthFilter = new InputFilter.LengthFilter(1000) {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
				int dstart, int dend) {
			if (source.length() > 0) {
				if (dest.length() >= 1000) {
					String tipInfo = getString(R.string.out_of_bround_max).replace("{0}", "1000");
					SU.showOwnToast(mContext, tipInfo);
				}
			}
			return super.filter(source, start, end, dest, dstart, dend);
		}
	};

	/**
	 * Checks single-character inserts only, so pasted text passes through; returning null keeps
	 * the input as typed.
	 */
	private final InputFilter inputChatMsgFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
				int dstart, int dend) {
			CharSequence result = null;
			// When isCharAllowed returns true for the character, a "not allowed" toast appears and
			// the insert becomes the replaced span of dest followed by that character.
			if (source.length() == 1 && isCharAllowed(source.charAt(source.length() - 1))) {
				String tip = getString(R.string.no_allow_character) + source;
				SU.showOwnToast(mContext, tip);
				result = dest.subSequence(dstart, dend) + source.toString();
			}
			return result;
		}
	};

	RobotActionMessage actionMessage = null;

	private boolean mIsUserStopPlayVoice = false;

	/**
	 * 录音操作函数 第一步 handler处理录音
	 */
	private final Handler myVoiceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Normal end, with the duration in ms as a Long in obj; new presses stay blocked
				// until this case finishes deciding, and the wait view hides after 100 ms.
				_isRecorderActionStarted.set(false);
				mIsRunningThread = false;
				mCanPressAgain = false;
				mIsRecording = false;// 录音已结束
				mVoiceHandler.sendEmptyMessageDelayed(CANCEL_WAIT_RECORDER, 100);
				mRecorderedTime = (Long) msg.obj; // 录音时间
				Log.d(TAG, "正常结束录音，有效录音时间为 " + msg.obj.toString());
				// Cancel gesture takes priority: the clip is cancelled and discarded whatever its
				// length.
				if (_isNormalMovedInVoiceState.get()) {
					_isNormalMovedInVoiceState.set(false);
					cancelVoiceRecorder();
					mRecorderedTime = 0;
					mCanPressAgain = true;
				} else {
					// Threshold of one second: 800 ms gives the too-short toast, 2500 ms is sent;
					// above 20000 ms on Config.isSpecMoto a length notice shows, but the clip is
					// still sent.
					if (mRecorderedTime > 1000) {
						if (mRecorderedTime > 20000 && Config.isSpecMoto()) {
							SU.showOwnToast(getApplicationContext(),
									R.string.record_support_time);
						}
						// One specific friend uid routes the clip through sendWeibo with fixed
						// arguments instead of sendVoice2Friend.
						if (1000000002 == mFriendUid) {
							sendWeibo(mRecorderGUID, 9002, false, mRecorderedTime);
						} else {
							sendVoice2Friend(mRecorderGUID, null, mRecorderedTime);
						}
					} else {
						SU.showOwnToast(getApplicationContext(),
								R.string.recoder_time_too_short);
					}
					mRecorderedTime = 0;
					mCanPressAgain = true;
				}
				break;
			case START_VOICE_RECORDER:
				mIsRunningThread = false;
				mIsRecording = true;// 录音已开始
				// Hides the wait tip, then switches to the speaking view only if the finger is
				// still down; a finger already lifted leaves the release path in control.
				mVoiceHandler.sendEmptyMessage(CANCEL_WAIT_RECORDER);
				if (mIsTouching == true) {
					mVoiceHandler.sendEmptyMessage(START_VOICE_RECORDER);
					Log.d(TAG, "录音键处于继续按住状态，执行录音  isRecording = true");
				}
				break;
			// Failure path: clears all recording flags and shows the hardware exception dialog.
			case CANCEL_WAIT_RECORDER:
				_isRecorderActionStarted.set(false);
				mIsRunningThread = false;
				mIsRecording = false;
				showHardWareExceptionDialog();
				break;
			// Abnormal end: presses stay blocked until mVoiceHandler 999 arrives 200 ms later; the
			// speaking overlay is hidden after 300 ms only if it was shown.
			case 3:
				Log.d(TAG, "非正常结束录音");
				_isRecorderActionStarted.set(false);
				mIsRunningThread = false;
				mIsRecording = false;
				mCanPressAgain = false;
				mVoiceHandler.sendEmptyMessageDelayed(999, 200);
				// mShowed true那么就需要进入重置状态的
				if (mShowed) {
					mRecordHandler.sendEmptyMessageDelayed(3, 300);
				}
				mVoiceHandler.sendEmptyMessageDelayed(CANCEL_WAIT_RECORDER, 100);// 关闭被我们隐藏的录音界面
				break;
			// Failure before recording began: hides the overlay at once and shows a toast;
			// mCanPressAgain is left as it was.
			case 4:
				_isRecorderActionStarted.set(false);
				mIsRunningThread = false;
				mIsRecording = false;
				mRecordHandler.sendEmptyMessage(3);
				mVoiceHandler.sendEmptyMessageDelayed(CANCEL_WAIT_RECORDER, 100);

				SU.showOwnToast(getApplicationContext(), R.string.ready_to_record_exception);
				break;
			// Sent on each failed stop attempt so the state stays "recording" while
			// stopRecordHandler retries.
			case 5:
				mIsRecording = true;
				mCanPressAgain = false;
				break;
			// Full reset to idle, ready for a new press.
			case 6:
				mIsRecording = false;
				mCanPressAgain = true;
				mIsRunningThread = false;
				_isRecorderActionStarted.set(false);
				break;
			case 7:
				Log.e(TAG, "发生严重的未知错误！！");
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 录音操作函数 第二步
	 */
	private final Handler mRecordHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
				// Hides the speaking overlay and clears mShowed, so later release paths know there
				// is nothing left to hide.
				mShowed = false;
				mRecordOnView.setVisibility(View.GONE);
				break;
			case 2:
				mShowed = true;
				mRecordOnView.setVisibility(View.VISIBLE);
				break;
			case 0:
				// Arrives 300 ms after ACTION_DOWN; a tap released sooner leaves mIsTouching
				// false, so no recording starts.
				if (mIsTouching == true) {
					mRecordHandler.sendEmptyMessage(2);
					mVoiceHandler.sendEmptyMessage(WAIT_RECORDER_TIP);
					// mIsRunningThread keeps a single record thread alive; each recording gets a
					// fresh file id whose media path the thread writes.
					if (!mIsRunningThread) {
						mRecorderGUID = Global.generateFileId();
						String voiceFilePath = MediaFileManager.getLocalMediaPathfile(mRecorderGUID);
						new Thread(new NormalRecordThread(voiceFilePath)).start();
						mIsRunningThread = true;
					}
				}
				break;
			case 1:
				// Example: if recording becomes active 250 ms after release, polls at about 0, 120
				// and 240 ms find it idle and the fourth, at about 360 ms, stops it; after 8 idle
				// polls nothing more is posted from here.
				i += 1;
				if (i <= 8) {
					if (mIsRecording) {
						s_i = 0;// 将存储归零。如果在这之前的s_i不为0，为了结束录音做的缓冲而特地在这归零。
						stopRecordHandler.sendEmptyMessage(0);
						Log.d(TAG, "处于录音状态，(myHandler)执行正常结束录音");
					} else {
						mRecordHandler.sendEmptyMessageDelayed(1, 120);
						_isRecorderActionStarted.set(false);
						Log.d(TAG, "非录音状态 (myHandler)中延时120毫秒继续执行stopRecordHandler 中的NORMAL_OVER_RECORD 结束录音");
					}
				}
				break;
			case SHOW_CANCLE_RECORD_VIEW:
				// Switches views only on the GONE-to-VISIBLE change, so the stream of MOVE events
				// does not keep re-toggling them.
				if (mShowCancleRecordView.getVisibility() == View.GONE) {
					mShowCancleRecordView.setVisibility(View.VISIBLE);
					mShowRecordeView.setVisibility(View.GONE);
				}
				break;
			case CONTINUE_RECORD_VIEW:
				mShowCancleRecordView.setVisibility(View.GONE);
				mShowRecordeView.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	/**
	 * 停止录音并把录音时长交给myVoiceHandler，停止失败时延时重试
	 */
	private final Handler stopRecordHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Checked before each attempt: with retries 100 ms apart, the sixth pass, after
				// five failures, gives up through myVoiceHandler 3.
				if (s_i > 4) {// 强制关闭录音的界面
					myVoiceHandler.sendEmptyMessage(3);
					break;
				}
				try {
					// A null recorder is skipped, but a duration is still computed and reported.
					if (mediaRecorder != null) {
						mediaRecorder.stop();
						mediaRecorder.release();
						mediaRecorder = null;

					}
					// Example: mStartTime 10000 and now 12500 give 2500 ms, which myVoiceHandler
					// then sends.
					mAllTime = System.currentTimeMillis() - mStartTime;
					Message voiceMsg = myVoiceHandler.obtainMessage(0, mAllTime);
					Log.d(TAG, "执行正常结束录音程序，并传递有效录音时间[使用startTime计时,  stopRecordHandler]");
					voiceMsg.sendToTarget();
				} catch (Exception e) {// 执行MediaRecorder.stop() 如果异常，
					// MediaRecorder对象还是不为null进行try-catch，这样最大可能防止出现双录间隔太短引发强制关闭。
					Log.w(TAG, "无法结束录音", e);
					// Keeps the recording state up and retries in 100 ms instead of ending the
					// clip.
					s_i++;
					myVoiceHandler.sendEmptyMessage(5);
					stopRecordHandler.sendEmptyMessageDelayed(0, 100);
				}
				break;
			}
		}
	};

	/**
	 * Start time for the M9 path, set when mVoiceHandler shows the speaking view; 0 means that
	 * view was never reached.
	 */
	private long mRecorderingTime;

	/**
	 * record view touch listener
	 */
	private final View.OnTouchListener mRecorderTouchListener = new View.OnTouchListener() {
		// Last raw touch position, kept in fields of this single listener instance.
		int rawx = 0;

		int rawy = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int touchAction = event.getAction();
			// Every event is ignored while presses are blocked, which lasts until mVoiceHandler
			// 999, posted 1200 ms after release.
			if (mCanPressAgain) {
				if (touchAction == MotionEvent.ACTION_DOWN) {
					_isRecorderActionStarted.set(true);
					mIsTouching = true;
					// The 300 ms delay separates a hold from a tap; see mRecordHandler case 0.
					mRecordHandler.sendEmptyMessageDelayed(0, 300);
				} else if (touchAction == MotionEvent.ACTION_UP
						|| touchAction == MotionEvent.ACTION_CANCEL) {
					mIsTouching = false;
					// Resets the poll counter before the stop polling begins.
					i = 0;
					mRecordHandler.sendEmptyMessage(1);
					Log.d(TAG, "当手松开录音键的时候，发送结束录音的消息，执行结束录音操作");
					mCanPressAgain = false;
					// After release: the wait view hides at 500 ms, presses reopen at 1200 ms, and
					// the overlay hides at 300 ms only if it was shown.
					mVoiceHandler.sendEmptyMessageDelayed(999, 1200);
					mVoiceHandler.sendEmptyMessageDelayed(CANCEL_WAIT_RECORDER, 500);
					if (mShowed) {
						mRecordHandler.sendEmptyMessageDelayed(3, 300);
					}
				} else if (touchAction == MotionEvent.ACTION_MOVE) {
					rawx = (int) event.getRawX();
					rawy = (int) event.getRawY();
					// Inclusive bounds: a finger exactly on an edge counts as inside the cancel
					// rectangle.
					if (rawx >= mLeftborder && rawx <= mRightborder && rawy >= mTopborder
							&& rawy <= mBottomborder) {
						mRecordHandler.sendEmptyMessage(SHOW_CANCLE_RECORD_VIEW);
						_isNormalMovedInVoiceState.set(true);
					} else if (null != mShowCancleRecordView
							&& mShowCancleRecordView.getVisibility() == View.VISIBLE
							&& mIsRecording) {
						_isNormalMovedInVoiceState.set(false);
						mRecordHandler.sendEmptyMessage(CONTINUE_RECORD_VIEW);
					}
				}
			}
			// Returns false so the view still receives the event for its own handling.
			return false;
		}
	};
	/**
	 * 录音操作函数 第三步,没有按住以后执行界面问题
	 */
	private final Handler mVoiceHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_VOICE_RECORDER:
				// Swaps the spinner for the speaking tip once recording has actually begun.
				progressTip.setVisibility(android.view.View.INVISIBLE);
				mRecorderTip.setVisibility(android.view.View.VISIBLE);
				mShowRecordeView.setVisibility(android.view.View.VISIBLE);
				mVoiceAmplitude.setText(R.string.recorder_speak);
				mMoveCancleAlertText.setVisibility(android.view.View.VISIBLE);
				if (_isM9MovedInVoiceState.get()) {
					cancelVoiceRecorder();
				} else {
					// Start time for the M9 duration, followed by a 100 ms vibration as a cue to
					// speak.
					mRecorderingTime = System.currentTimeMillis();

					((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
					Log.d(TAG, "开启震动效果，显示录音界面，正式录音状态 ");

				}
				break;
			case 999:
				// Sole point that reopens presses after the delayed release and abnormal-end
				// paths.
				mCanPressAgain = true;
				break;

			case CANCEL_WAIT_RECORDER_TOO_SHORT:
				// Cancel recorder without send message
				Log.v(TAG, "handler:cancel wait recorder - too short");
				// Shows the too-short text, then hides the view after 500 ms through
				// CANCEL_WAIT_RECORDER.
				mVoiceAmplitude.setText(R.string.recorder_too_short);
				mMoveCancleAlertText.setVisibility(android.view.View.GONE);
				mVoiceHandler.sendEmptyMessageDelayed(CANCEL_WAIT_RECORDER, 500);
				break;
			case CANCEL_RECORDER:
				cancelVoiceRecorder();
				// falls through to hide the record view
			case CANCEL_WAIT_RECORDER:
				Log.d(TAG, "取消录音等待状态");
				// Hides both the recording and cancel views; CANCEL_RECORDER reaches this after
				// cancelling the recorder.
				mShowRecordeView.setVisibility(android.view.View.GONE);
				if (mShowCancleRecordView.getVisibility() == View.VISIBLE) {
					mShowCancleRecordView.setVisibility(View.GONE);
				}
				break;
			case WAIT_RECORDER_TIP:
				// Waiting state: the spinner shows while the recorder starts.
				progressTip.setVisibility(android.view.View.VISIBLE);
				mRecorderTip.setVisibility(android.view.View.INVISIBLE);
				mShowRecordeView.setVisibility(android.view.View.VISIBLE);// 显示
				mVoiceAmplitude.setText(R.string.recorder_prepare);
				mMoveCancleAlertText.setVisibility(android.view.View.GONE);
				break;
			case SHOW_VOICE_OVER:
				mShowed = true;
				mRecordOnView.setVisibility(View.VISIBLE);
				break;
			case HIDE_VOICE_OVER:
				mShowed = false;
				mRecordOnView.setVisibility(View.GONE);
				break;
			case SHOW_IMAGE_OVER:
			case HIDE_IMAGE_OVER:
				break;
			case SHOW_SDCARD_NOT_WRITABLE:
				SU.showOwnToast(mContext, R.string.sdcard_no_writable);
				break;
			case 996:
				showHardWareExceptionDialog();
				break;
			case RESET_PLAY_VIEW_BITMAP:// 播放函数真实结束
				// arg1 is passed through to resetPlayView, and the listen-mode settings are reset
				// afterwards.
				resetPlayView((ImageView) msg.obj, msg.arg1);
				resetListenModeParam();
				break;
			case SET_PLAY_VIEW_PAUSE: {
				// The play view rides in obj; a missing one is only logged.
				if (null != msg.obj) {
					ImageView imageview = (ImageView) msg.obj;
					imageview.setImageResource(R.drawable.voice_stop);
					Log.d(TAG, "SET_PLAY_VIEW_PAUSE: " + imageview);
				} else {
					Log.e(TAG, "SET_PLAY_VIEW_PAUSE playImageView is null");
				}
			}
				break;
			default:
				Log.v(TAG, "unHandled voice handler msg");
				break;
			}
		}
	};// 在voiceHandler当中执行界面因素。

	/**
	 * Set only when this listener paused mMediaPlayer, so the idle branch resumes just the
	 * playback that a call interrupted.
	 */
	private boolean _isMediaPausedForCall = false;

	/**
	 * 来电时暂停播放，电话结束后恢复
	 */
	final PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Reads the state from TelephonyManager instead of the callback's parameter; the
			// off-hook state is not handled, so paused audio stays paused until the call ends.
			TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			int callState = telManager.getCallState();
			switch (callState) {
			case TelephonyManager.CALL_STATE_RINGING:
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					_isMediaPausedForCall = true;
				}
				if (mMediaStatusPlayer != null && mMediaStatusPlayer.isPlaying()) {
					// The status sound is stopped, not paused, so it is never resumed.
					mMediaStatusPlayer.stop();
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if (_isMediaPausedForCall) {
					_isMediaPausedForCall = false;
					if (mMediaPlayer != null) {
						mMediaPlayer.start();
					}
				}
				break;
			}
		}

	};

	private MediaRecorder mediaRecorder;

	private MediaPlayer mMediaPlayer;// 录音播放器
	private MediaPlayer mMediaStatusPlayer;// 系统状态播报

	private TextView mChattingTitle;

	private Bitmap mFriendPhoto;

	private String mShareOrForwardContent;

	private int mFriendUid;

	public PairChatActivity() {
		// Listeners are built in the constructor, so they already exist when views are bound later
		// in the lifecycle.
		bundle = new Bundle();

		// 表情Tab按钮的点击
		mFaceTabClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The face host's tag holds the EditText that the chosen face goes into; without
				// one, the click is only logged.
				if (mFaceHost.getTag() != null) {
					updataFaveSelect(v.getId(), (EditText) mFaceHost.getTag());
				} else {
					if (Log.isVerboseEnabled()) {
						Log.v(TAG, "FaceTabClickListener : the edittext is null");
					}
				}
			}
		};

		optMenuClickListener = new KKOnLongClickListener();

		/***********************************************************
		 * 开始录音相关
		 **********************************************************/
		mM9RecorderTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int touchAction = event.getAction();
				// DOWN and MOVE both try to start, but the started flag lets only the first event
				// through.
				if (touchAction == MotionEvent.ACTION_DOWN || touchAction == MotionEvent.ACTION_MOVE) {
					if (!_isRecorderActionStarted.get()) {
						_isRecorderActionStarted.set(true);
						mIsVoiceButtonDown = true;

						// Clears both times so a stale value cannot yield a duration for this
						// press.
						mRecorderingTime = 0;
						mRecorderedTime = 0;
						try {
							_isM9MovedInVoiceState.set(false);
							startMeizuMediaRecorder();
						} catch (Exception e) {
							Log.w(TAG, "action down to start media recorder error", e);
						}
					}
				} else if (touchAction == MotionEvent.ACTION_UP
						|| touchAction == MotionEvent.ACTION_CANCEL) {
					if (touchAction == MotionEvent.ACTION_UP) {
						Log.v(TAG, "Recorder action up");
					} else {
						Log.v(TAG, "Recorder action cancel");
					}
					mIsVoiceButtonDown = false;
					// Set before checking the recorder, so a START_VOICE_RECORDER message still
					// queued will cancel instead of starting the speaking view.
					_isM9MovedInVoiceState.set(true);

					if (_isRecorderActionStarted.get()) {
						mVoiceHandler.sendEmptyMessage(HIDE_VOICE_OVER);
					}

					if (_isMediaRecorderStarted.get()) {
						_isM9MovedInVoiceState.set(false);
						// 停止录音
						if (stopMediaRecorder()) {
							if (mRecorderingTime > 0) {
								// Duration in tenths of a second, unlike the ms used on the normal
								// path: 850 ms gives 8, which is too short; 2300 ms gives 23.
								mRecorderedTime = (System.currentTimeMillis() - mRecorderingTime) / 100;
								if (mRecorderedTime < 10) {
									Log.v(TAG, "Recordering too short...");
									mVoiceHandler.sendEmptyMessage(CANCEL_WAIT_RECORDER_TOO_SHORT);
								} else {
									mVoiceHandler.sendEmptyMessage(CANCEL_WAIT_RECORDER);
									// Only a real ACTION_UP sends; ACTION_CANCEL just hides the
									// view.
									if (touchAction == MotionEvent.ACTION_UP) {
										sendVoice2Friend(mRecorderGUID, null, mRecorderedTime);
									}
								}
							} else {
								// No start time means the speaking view was never reached, so
								// nothing is sent.
								mVoiceHandler.sendEmptyMessage(CANCEL_WAIT_RECORDER);
							}
						} else {
							SU.showOwnToast(PairChatActivity.this, R.string.recorder_stop_failed);
							// After a failed stop the views stay up for 1000 ms so the toast can
							// be read.
							mVoiceHandler.sendEmptyMessageDelayed(CANCEL_WAIT_RECORDER, 1000);
						}
					}

					// Runs on every release, whether or not the recorder was started.
					forceInterruptMeizuRecorder();
				}
				return false;
			}
		};

		commonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.switch_recorder_but:
				case R.id.recorder_switch_keyboard_but:
					// Moves the flip widget to the next page only when its data index is valid.
					if (mFlipPageWidget != null && mFlipPageWidget.mDataIndex >= 0) {
						mFlipPageWidget.snapToScreen(mFlipPageWidget.mDataIndex + 1);
					}
					break;
				case R.id.recorder_open_menu_but:
				case R.id.add_att:
					openMenuAndSet();
					break;
				case R.id.close_theme_msg_view:
					if (mThemeNotiMsgContainer != null
							&& mThemeNotiMsgContainer.getVisibility() == View.VISIBLE) {
						mThemeNotiMsgContainer.setVisibility(View.GONE);
						// Remembers that the user closed the theme message.
						mIsCloseThemeMsg = true;
					}
					break;
				case R.id.chat_send_gift_layout:
					Intent giftIntent = new Intent();
					giftIntent.setClass(mContext, SendGiftActivity.class);
					giftIntent.putExtra("ChatFriend", mCurrentChatFriend);
					giftIntent.putExtra("uid", mFriendUid);
					startActivity(giftIntent);
					break;
				case R.id.clear_record_layout:
					// Passes code 112 with an empty argument to the delete confirmation.
					comfirmDeleteMsgDialog(112, "");
					break;
				case R.id.chat_set_black_layout:
					setFriendBlackComfirm();
					break;
				case R.id.chat_un_black_layout:
					sendSetBlackListRequest(mCurrentChatFriend.uid, 2);
					break;
				case R.id.chat_inform_layout:
					SendReportInfoRequest(mContext, mFriendUid);
					break;
				}
			}
		};

		isOptSetBlack = false;
		// Minimum scroll distance for gesture handling.
		SCROLL_MIN_DISTANCE = 20.0F;
	}

}
