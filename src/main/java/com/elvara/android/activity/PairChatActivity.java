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

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import com.baidu.location.BDLocation;
import com.elvara.android.Config;
import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.KKApplication;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.AvatarLoader;
import com.elvara.android.components.DetectSoftKeyboard;
import com.elvara.android.components.EmotionParser;
import com.elvara.android.components.FaceSelectAdapterForText;
import com.elvara.android.components.FlipPageWidget;
import com.elvara.android.components.SensorProximity;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.DynamicPhiz;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.MediaMessage.MediaObject;
import com.elvara.android.data.Profile;
import com.elvara.android.data.Relation.FriendShipType;
import com.elvara.android.data.RobotActionMessage;
import com.elvara.android.data.SimpleChatMsg;
import com.elvara.android.data.SimpleChatting;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.BigFaceListener;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.CustomizedContextMenuDialog;
import com.elvara.android.helper.FileDownloadHelper;
import com.elvara.android.helper.LocationHelper;
import com.elvara.android.helper.MediaFileManager;
import com.elvara.android.helper.MediaShowHelper;
import com.elvara.android.helper.NotificationHelper;
import com.elvara.android.helper.StatManager;
import com.elvara.android.helper.TextFaceParserCache;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.helper.UserPhotoManager.DownloadCallback;
import com.elvara.android.helper.WebHelper;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.GIFView;
import com.elvara.android.utils.SU;
import com.elvara.android.utils.download.FileDownloader;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.common.utils.FileUtil;
import com.elvara.common.utils.ImageUtils;
import com.elvara.im.protocol.breq.DelCommentsMsgWeiboRequest;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.protocol.req.MessageRequestCommand;
import com.elvara.im.protocol.req.ReportRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.protocol.req.SetBlackListRequestCommand;
import com.elvara.im.protocol.req.UserScoreRequestCommand;
import com.elvara.im.protocol.simpreq.GetFacePackRequest;
import com.elvara.im.utils.ScheduledAction;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点对点聊天界面
 *
 * The class is its own touch and gesture listener: the GestureDetector in initViews is built with
 * this, and the message list sends its touch events here.
 *
 * Implements the soft-keyboard, touch and gesture listeners, so the class acts as its own input
 * callback for those views.
 *
 * Listens for soft keyboard, touch and gesture events; face-tracking fields are shared by the
 * click listeners and changeFaceSelected, and the countdown fields are touched from a worker
 * thread.
 *
 * Acts as its own soft-keyboard, touch and gesture listener, so this one instance receives all of
 * those events.
 *
 * One-to-one chat screen.
 *
 * 点对点聊天对话框的界面
 */
public class PairChatActivity extends BaseActivity implements DetectSoftKeyboard.Listener,
View.OnTouchListener, GestureDetector.OnGestureListener {
	private final String TAG = "PairChatActivity";
	private Context mContext;

	//向上滑showTop用的
	private View mChatTopView;
	private Animation mTopViewExitAnimation;

	/**
	 * Ten background drawable ids; backgrounddrawable is sized from this array, so an index in one
	 * always matches the same index in the other, and its slots start out null.
	 *
	 * Resource ids read by initWallPaper: the wallpaper suffix "1" to "10" selects index 0 to 9,
	 * and backgrounddrawable caches the loaded drawable at the same index.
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
	/**
	 * When it is 1, hiding the soft keyboard leaves the face panel open instead of restoring the
	 * normal input row.
	 *
	 * 0 means the face panel is closed and the button shows the face icon; 1 means the panel is
	 * open and the button shows the keyboard icon.
	 *
     * Set to 1 while the face panel is open; the profile button closes the panel and resets this
     * to 0.
	 *
	 * Set to 1 while the face panel is open; back(), onSaveInstanceState and onDestroy all return
	 * it to 0.
	 *
     * 1 while the face panel is open; every path that closes the panel sets it back to 0 and
     * resets the face button background.
	 */
	private int mClickFlag = 0;
	/**
     * Number of finished pager flips; at 4 and at 6 it triggers delayed handler messages 108 and
     * 109.
	 */
	private int mCountSlidInputNum = 0;

	/**
	 * Screen rectangle, in raw touch coordinates, that cancels the recording when the finger moves
	 * into it; while all four are 0 it covers only the point (0,0).
	 *
     * Left, right, top and bottom edges of a square of side mRecordeHeiAndWid centred on the
     * screen, with the bottom edge pushed 17 dp lower.
	 */
	private int mLeftborder = 0;
	private int mRightborder = 0;
	private int mTopborder = 0;
	private int mBottomborder = 0;

	private int mRecordeHeiAndWid = 0;

	private int mFriendDistance = 0;

	/**
	 * The watcher sends the composing notice only while this is 0 and then sets it to 1, so one
	 * run of typing sends it once.
	 *
	 * When this is 1, each sendMessageOut also sends "active" with code 131 and then drops it back
	 * to 0.
	 */
	private int mInputStatus = 0;// 聊天框状态切换
	// 用户再次插入表情item的位置
	private int mInsertFacePosition = -1;

	/**
	 * Reset to 4 on every text change, so continued typing keeps restarting the count used by
	 * countDown.
	 */
	private final AtomicInteger mCountSecond = new AtomicInteger(0);
	/**
	 * Recording start time; stopRecordHandler reports now minus this value, in milliseconds, as
	 * the clip length.
	 *
	 * Stamped right after NormalRecordThread's recorder starts, before it posts 1.
	 */
	private long mStartTime = 0;
	private long mAllTime = 0;

	/**
     * Code of the message the context menu acts on; every menu branch skips when it is null or
     * empty, and a single delete resets it to "".
	 *
	 * Set from the long-pressed view's tag and handed to showOptDialog together with the menu
	 * entries.
	 */
	String mOperateMsgCode = "";
	/**
     * One timestamp is shared by image and voice retries, so a retry of either kind also blocks
     * the other for the rest of its window.
	 */
	private long mLastRetryFileDownloadTime = 0;
	/**
	 * Face indexes each followed by "@", e.g. "12@7@", in the order their placeholders appear in
	 * the text.
	 */
	private String mFacePositionInfo = "";
	/**
	 * Set only when the friend's stored distance is positive, so it stays null for zero or
	 * negative distances.
	 *
     * Distance text shown beneath every visible time stamp when it is non-empty; otherwise the
     * distance line is hidden.
	 */
	private String mFriendDistanceInfo = "";
	private String mUnfinishOrForwardPositionInfo = "";
	private String mFromWhere = "";
	// value to store user's input content
	private String mCurrentInput = "";
	/**
     * Draft text carried over from the stored friend record; initViews empties it after building
     * the pages when voice is the saved mode.
	 */
	private String mUnfinishedMsg = "";// 未完成的消息
	private boolean mThreadIsRunning = false;

	private boolean mBForwardOrUnfinished = false;
	private boolean mBSoftKeyboardShow = false;// 键盘显示还是隐藏

	private boolean mIsRunningThread = false;// 录音中
	private boolean mShowed = false;

	/**
     * When true, a successful in-app forward also finishes this screen.
	 */
	private boolean mIsForward = false;
	/**
	 * Picks which hint setInputView puts on the input field.
	 */
	private boolean mIsSlideStatus = false;
	/**
     * When true, kind 12 messages are not forwarded to processTopTextContent, and
     * processChatContent returns true for them.
	 */
	private boolean mIsCloseThemeMsg = false;// 主题消息关闭

	/**
     * Address text is added to image messages only while this flag is set and an address is
     * present.
	 */
	private boolean mIsTakingPhotoNeedAddress = false; // 拍照照片上传是否需要带地址应用

	private boolean mIsFromNotification = false;
	// 当前Activity是否在前台运行(指显式的展示)
	private boolean mIsThisActivityShowing = false;

	private RelativeLayout mOverallRelativeLayout;
	private boolean mIsTouching = false;
	private boolean mCanPressAgain = true;
	private boolean mIsRecording = false;

	private boolean mIsAddingFace = false;

	/**
	 * False when the stored listen mode is 0, which also shows the ear icon; any other mode sets
	 * it true.
	 *
     * When true, playback uses STREAM_MUSIC and playVoiceStatusSound. When false, it uses
     * STREAM_VOICE_CALL and playVoiceStatusSoundInEar.
	 *
     * True after the sensor's onOut callback (speaker mode) and false after onIn (earpiece mode).
	 */
	private boolean mIsHorn = true;
	private RelativeLayout mThemeNotiMsgContainer;
	private TextView mThemeNotiMsgView;

	private String mThemeNotiMsgContent;

	/**
	 * Set when the M9 button is released; if mVoiceHandler's START_VOICE_RECORDER arrives
	 * afterwards, it cancels the recording instead of starting the speaking view.
	 *
     * Cleared by cancelVoiceRecorder; nothing else shown here reads or sets it.
	 *
	 * Read by the M9 thread right after the recorder starts; when set, that recording is cancelled
	 * instead of continuing.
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
	 *
     * While true, incoming-message notifications are silent and no status sound plays.
	 *
	 * While this is true, playVoiceStatusSoundInEar plays nothing.
	 *
     * While set, a newly arrived voice is not played automatically.
	 *
     * Reset by stopMediaRecorder on both its success path and its failure path.
	 *
	 * Runnable 是否已经拿到请求录音的动作，即线程是否已经执行
	 */
	private final AtomicBoolean _isRecorderActionStarted = new AtomicBoolean(false);

	/**
	 * Read on M9 release to decide whether there is a running recorder to stop.
	 *
     * Tells cancelVoiceRecorder whether stopMediaRecorder needs to run.
	 *
	 * 判断Recorder是否已经被启动
	 */
	private final AtomicBoolean _isMediaRecorderStarted = new AtomicBoolean(false);

	/**
	 * Sorted text offsets of inserted faces; entry k always pairs with entry k of mFaceSelectInfo,
	 * so both lists must be changed together.
	 */
	private final ArrayList<Integer> mFaceSelectPosition = new ArrayList<Integer>();

	private final ArrayList<String> mFaceSelectInfo = new ArrayList<String>();

	private TextView mVoiceAmplitude;

	private TextView mMoveCancleAlertText;
	private ImageView mRecorderTip;
	private LinearLayout mShowRecordeView;

	private LinearLayout mShowCancleRecordView;

	/**
     * 动态表情下载任务集合
	 *
	 * A downloader is added before its transfer starts and removed only after its package has been
	 * unzipped.
	 */
	private List<FileDownloader> downloaderList = Collections.synchronizedList(new ArrayList<FileDownloader>());
	private boolean isGoShowPhotoInfo = false;
	/**
	 * Cleared on each send and set back to true by a Timer 2000 ms later, which limits text sends
	 * to one per two seconds.
	 */
	private boolean mCanSendMsg = true;
	// 当前与之对话的单聊朋友
	/**
	 * Null only when no local record matches the requested uid, in which case onCreate finishes
	 * before any view is set up.
	 *
	 * 对方的参数
	 *
     * Row for the chat partner; the all-delete path and resetBlackStatus change it in memory and
     * persist it.
	 *
	 * 当前的联系人友邻
	 */
	private ChatFriend mCurrentChatFriend;
	private ProgressBar progressTip;
	private LinearLayout mFaceHost;
	/**
     * Scrolling on this widget is switched on when the attachment menu opens.
	 */
	private FlipPageWidget mFlipPageWidget;

	private long mRecorderedTime;
	/**
	 * Gets a fresh id from Global.generateFileId() for every M9 recording; MediaFileManager turns
	 * it into the output path.
	 */
	private String mRecorderGUID;
	/**
	 * Switched to always-scroll before a face message is sent, so the list follows the new row.
	 */
	private AbsListView mChatMsgListView;
	private Cursor mChatCursor;
	private CursorChatAdapter mChatAdapter;
	private String mLoadCategory;

	/**
     * Asset name last loaded into mMediaStatusPlayer; it must be non-null before
     * playVoiceStatusSound runs, because equals is called on it.
	 */
	private String oldSoundFileName = "";

	/**
	 * Name of the asset last loaded into mMediaStatusPlayer2. It is compared with equals() before
	 * any null check, so it must be non-null before the first sound is played.
	 */
	private String oldSoundFileName2 = "";

	// UI Threads
	/**
	 * General UI handler keyed by bare message numbers; it must be used from the thread whose
	 * looper it captured when the activity was built.
	 *
	 * Lets worker threads report back to the UI; sendSelectImage posts message 116 from its thread
	 * when the device runs out of space.
	 *
     * Receives message 116 when a map image cannot be stored.
	 *
     * Handles message 2, the timeout posted for blacklist and report requests, and message 114,
     * which hides the top bar.
	 *
     * Receives message code 2 carrying the pending purchase command when the scheduled action set
     * up in payByKmonkey runs.
	 *
	 * Receives what 404 progress messages from the adapter's status threads and from
	 * FacePackageDownloadThread.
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

	/**
	 * 当前按下录音按钮的事件
	 */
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
			// the insert becomes the replaced span of dest, so that character is dropped.
			if (source.length() == 1 && isCharAllowed(source.charAt(source.length() - 1))) {
				String tip = getString(R.string.no_allow_character) + source;
				SU.showOwnToast(mContext, tip);
				result = dest.subSequence(dstart, dend);
			}
			return result;
		}
	};

	/**
     * Overwritten by every robot row that is processed, so it holds only the most recently parsed
     * message.
	 */
	RobotActionMessage actionMessage = null;

	/**
     * Set true by stopPlayRecorder before stopping and set false only just before start(), so the
     * completion listener ignores stops the user caused.
	 */
	private boolean mIsUserStopPlayVoice = false;

	/**
	 * 录音操作函数 第一步 handler处理录音
	 *
	 * NormalRecordThread's channel: 1 on start, 4 when prepare fails, 2 when start fails, 7 on any
	 * other error.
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
	 *
     * mHandler gets 107 after auto-play and after a voice download succeeds. mVoiceHandler gets 5
     * (with the avatar) when playback starts, and 4 (type in arg1, avatar as obj) on completion or
     * failure.
	 *
     * Receives message 2 from cancelVoiceRecorder.
	 *
	 * RecorderForM9Thread's channel; it posts 7, 3, 1, 8, 14 and 996 at the steps below.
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
	 *
     * While set, auto-play still plays the receive sound and sends 107, but the voice itself is
     * not started.
	 */
	private boolean _isMediaPausedForCall = false;

	// 来\去电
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

	/**
	 * Used only by NormalRecordThread, which creates a new instance each run; the M9 path uses
	 * mMediaRecorder instead.
	 */
	private MediaRecorder mediaRecorder;

	/**
     * Player for the current voice clip; its isPlaying state decides whether a sensor change
     * restarts playback and whether a delete stops it.
	 */
	private MediaPlayer mMediaPlayer;// 录音播放器
	private MediaPlayer mMediaStatusPlayer;// 系统状态播报

	private TextView mChattingTitle;

	private Bitmap mFriendPhoto;

	private String mShareOrForwardContent;

	/**
     * Uid of the chat partner; it scopes the message query, the service messages and several
     * special cases keyed on fixed uids.
	 *
     * Chat partner's uid; comparing it with 1000000002 selects the direct-camera path and the
     * extra server delete.
	 */
	private int mFriendUid;

	private final float SCROLL_MIN_DISTANCE;

	/**
	 * Static, so the camera output path is shared by every instance of this activity in the
	 * process; sendCameraImage and the 201 result branch read it rather than a path from the
	 * returned intent.
	 *
     * Static path of the temp file made for the most recent camera launch with request code 201.
	 */
	private static String mCurrentCameraFilepath;

	private View twoSquare;

	private ImageView mEarImageView;

	/**
     * Overlay shown while a clip plays through the earpiece and hidden when the sensor reports
     * speaker mode.
	 */
	private ImageView mImageViewCoverScreen;

	/**
     * Exactly one of these tab buttons is disabled at a time, which marks the selected tab.
	 */
	private ImageButton mFaceTab1;

	private ImageButton mFaceTab2;

	private ImageButton mFaceTab3;

	private ImageButton mFaceTab4;

	/**
     * Each grid is shown only while its matching tab is the selected one.
	 */
	private GridView mFaceSelect1;

	private GridView mFaceSelect2;

	/**
     * Grid of dynamic faces whose cells are tagged with each pack's download URL;
     * updateDownloadProgress finds a cell by that tag.
	 */
	private GridView mFaceSelect3;

	private GridView mFaceSelect4;

	private View mInputItemView;

	private ContentResolver mResolver;

	private Button mSendContentBut;

	private Button mSwitchRecorderBut;

	private NotificationManager mNotificationManager;

	private EmotionParser mEmotionParser;

	private Parcelable mShareImage;

	private final View.OnClickListener mFaceTabClickListener;

	private Button mOpenFaceBut;

	private EditText mChatInputEditText;

	private final View.OnTouchListener mM9RecorderTouchListener;

	View.OnClickListener commonClickListener;

    private ImageView mThemeNotiMsgCloseView;

    private Button mBackBut;

    /**
     * Compared with SCROLL_STATE_FLING in makeDynamicPhiz, so GIF faces built during a fling start
     * paused.
     */
    private int mCurrentScrollState;

    private LinearLayout mInputPart;

    private Animation mTopViewEnterAnimation;

    /**
     * Input mode read from preferences when the screen opens (0 text, 1 voice, judging by which
     * view each value selects); it fixes how pager page numbers map to modes.
     */
    private int mSavedInputType;

    /**
     * Mode currently shown; it changes on each finished flip and drives the spin indicators.
     *
     * Automatic playback of a newly arrived voice happens only while this equals 1.
     */
    private int mCurInputType;

    private ImageView mTextSpin;

    private ImageView mVoiceSpin;

    private ExaggerateFaceSelectAdapter mBigFaceAdapter;

    /**
     * Receives every event that onTouch sees; its onScroll drives the top-bar show and hide.
     */
    private GestureDetector mGestureDetector;

    /**
     * Static, so the list is shared by every instance of this screen; setFaceBuy needs it already
     * loaded.
     *
     * Static, so it is shared by every instance of the screen; showDynamicPhizGrid indexes it with
     * the position clicked in the tab 3 grid, so its order must match that grid's items.
     *
	 * Static, so it is shared by every instance of the activity; ItemClickListener indexes into it
	 * with the position given to its constructor.
     */
    private static List<DynamicPhiz> mDynamicPhizList =null;

    /**
     * Passed to resetBlackStatus when response 1242 arrives, then cleared.
     *
     * Set before a blacklist request is sent; the response handling that reads it is elsewhere.
     */
    private boolean isOptSetBlack;

	private TextView mFriendState;

	/**
	 * Created on first use, then either reset() or replaced on each M9 recording, depending on
	 * Config.isRecorderNewNeeded().
	 */
	private MediaRecorder mMediaRecorder;

	private MediaPlayer mMediaStatusPlayer2;

	/**
	 * Static, so it is shared across instances; each onResume replaces it with a fresh
	 * LoadViewHandler.
	 */
	private static Handler mViewHandler;

	/**
     * Created only once, in initSensorProCallBack; later calls only register it again.
	 */
	private SensorProximity mSensorProximity;

	// Chat message codes whose location request is in progress
	/**
	 * Cleared in onStop.
	 *
     * Entries keyed by a chat message code are removed before a location lookup is retried.
	 */
	private final Bundle bundle;

	PopupWindow filterPopupWindow;

    /**
     * Set as the long-click listener on every row's message bubble, whose tag holds the message
     * code.
     */
    private KKOnLongClickListener optMenuClickListener;

    // 自己跟好友彼此的头像缓存
    /**
     * Either photo may be null; bindView then logs and leaves the avatar image as it was.
     */
    private Bitmap mMyPhoto;

    /**
     * Code of a newly arrived voice message. When the row with this code is bound, the field is
     * cleared, so auto-play is tried at most once per message.
     */
    private String mNewComingMediaCode;

    /**
     * Message whose voice clip is playing; againPlayVoiceInView replays it together with
     * mVoiceFileId and mIconImageView.
     */
    private ChatMsg mChatMsg;

    private String mVoiceFileId;

    /**
     * Icon of the bubble being played; declared volatile, so a write made on one thread is visible
     * to reads on other threads.
     *
     * Set in bindView to the avatar currently showing the voice stop icon, together with mChatMsg
     * for the message it belongs to.
     */
    private volatile ImageView mIconImageView; // 在UI线程和语音播放线程中访问，因此使用volatile

    // Customized alert dialog
    /**
     * Single confirmation dialog; any earlier one is dismissed before a new one is built, so two
     * confirmations never stack.
     *
     * Holds the most recent alert; doDownloadPhizDialog dismisses any earlier one before replacing
     * it, so only one download prompt is up at a time.
     */
    private CustomizedAlertDialog mDefineAlertDialog;

    /**
     * Filled by the location callback when param is false; it stays null until a location with an
     * address arrives.
     */
    private String mPhotoAddress;

    private CustomizedContextMenuDialog mContextMenuDialog;

    /**
     * At most one recorder thread is kept running, because startMeizuMediaRecorder interrupts any
     * live one before it starts another.
     */
    private RecorderForM9Thread recorderM9Thread;

	/**
	 * Rebuilt on every long click, so the contains checks only prevent duplicates within one build
	 * of the menu.
	 */
	private ArrayList<Integer> moptResArray;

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

/*
 * Runs a one-to-one chat screen for the friend named by the "uid" intent extra. It loads that
 * friend's record through the content resolver and finishes at once if no record exists. It sets
 * up the emoji (face) panel, earpiece or speaker mode and a touch-swallowing screen cover, and
 * swaps the send and record buttons as the soft keyboard appears and hides. Pictures pass through
 * a chain of activity results: a camera shot (201) or a gallery pick (203) opens a preview (205).
 * The preview's result starts a background thread that writes a scaled JPEG under a new file id
 * and hands it to prepareSendImage, or for one uid first to ShareActivity (9001), whose result
 * comes back here with a description.
 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("PairChatActivity", "onCreate");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The layout is set before BaseActivity's onCreate runs, and the screen is kept on for as
		// long as this window is shown.
		setContentView(R.layout.pair_chat);
		super.onCreate(savedInstanceState);
		MediaShowHelper.mScreenWidth = mScreenWidth;
        MediaShowHelper.mScreenHeight = mScreenHeight;
		mResolver = getContentResolver();
		mContext = this;
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = getIntent();

		mFriendUid = intent.getIntExtra("uid", 0);

		mLoadCategory = intent.getStringExtra("load_pair_chat_category");
		mIsForward=intent.getBooleanExtra("forward", false);
		mFromWhere=intent.getStringExtra("from");
		mIsFromNotification=intent.getBooleanExtra("isFromNotification", false);
		
		mShareOrForwardContent = intent.getStringExtra(Intent.EXTRA_TEXT);
		
		mThemeNotiMsgContent = intent.getStringExtra("ThemeNotiMsg");
		
		mShareImage = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// A missing "uid" extra defaults to 0, and the lookup then decides whether the screen can
		// open at all.
		mCurrentChatFriend = ChatFriend.getChatFriendByUid(mResolver, mFriendUid);
		if (mCurrentChatFriend == null) {
			Log.d("PairChatActivity", "The uid does not exist locally yet - " + mFriendUid);
			SU.showOwnToast(this, R.string.contact_friend_data_not_exist);
			finish();
		} else {
			if (!SU.isEmpty(mFromWhere)&&mFromWhere.equals("webapp")) {
				// For the "webapp" entry point the profile is fetched using the uid taken from the
				// intent, before it is replaced by the stored record's uid.
				getProfile(mFriendUid);
			}
			mFriendUid = mCurrentChatFriend.uid;
			Log.v("PairChatActivity", "mFriendUid: " + mFriendUid + ", loadCategory: " + mLoadCategory);

			mEmotionParser = new EmotionParser(getApplicationContext());
			initViews();
			initAdapter();

			DetectSoftKeyboard mainLayout = (DetectSoftKeyboard) findViewById(R.id.test_keyboard); // 读取id
			mainLayout.setListener(this); // 当输入法出现和消失的时候需要采取相应的操作

			mFaceHost = (LinearLayout) findViewById(R.id.face_host);
			mFaceHost.setVisibility(View.GONE);
			mFaceTab1 = (ImageButton) findViewById(R.id.face_tab1);
			mFaceTab1.setOnClickListener(mFaceTabClickListener);
			mFaceTab2 = (ImageButton) findViewById(R.id.face_tab2);
			mFaceTab2.setOnClickListener(mFaceTabClickListener);
			mFaceTab3 = (ImageButton) findViewById(R.id.face_tab3);
			mFaceTab3.setOnClickListener(mFaceTabClickListener);
			mFaceTab4 = (ImageButton) findViewById(R.id.face_tab4);
			mFaceTab4.setOnClickListener(mFaceTabClickListener);

			mFaceSelect1 = (GridView) findViewById(R.id.face_tab1_grid);
			mFaceSelect2 = (GridView) findViewById(R.id.face_tab2_grid);
			mFaceSelect3 = (GridView) findViewById(R.id.face_tab3_grid);
			mFaceSelect4 = (GridView) findViewById(R.id.face_tab4_grid);
			// A stored height of 200 keeps the layout's own height; any other value replaces it,
			// except 100, which is forced to 200. For example, 300 gives 300 and 100 gives 200.
			if (KKPreferenceManager.getDefaultFaceLayoutHeight() != 200) {
				int layout_height = KKPreferenceManager.getDefaultFaceLayoutHeight();
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mFaceHost.getLayoutParams();
				linearParams.height = layout_height;
				if (KKPreferenceManager.getDefaultFaceLayoutHeight() == 100) {
					linearParams.height = 200;
				}
				mFaceHost.setLayoutParams(linearParams);
			}
			
			
			registerPhoneCallListener();
			if (KKPreferenceManager.getListenMode() == 0) {
				mEarImageView.setVisibility(View.VISIBLE);
				mIsHorn = false;
			} else {
				mIsHorn = true;
			}
			mImageViewCoverScreen = (ImageView) findViewById(R.id.play_voice_in_ear_blackiv);
			// Consumes every touch, so while the black cover is shown nothing beneath it receives
			// taps.
			mImageViewCoverScreen.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			mFriendDistance = mCurrentChatFriend.location_friend_distance;
			if (mFriendDistance > 0) {
				mFriendDistanceInfo = SU.getReadableLocationDistance(this, mFriendDistance);
			}
		}
	}

	@Override
	public void onSoftKeyboardShown(boolean isShowing, int softKeyboardHeight) {
		mBSoftKeyboardShow = isShowing;
		if (isShowing) {
			mFaceHost.setVisibility(View.GONE);
			twoSquare.setVisibility(View.GONE);
			mFlipPageWidget.setIsAllowScoll(false);
			mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			refreshSomeInputView(true);
		} else {
			if (mClickFlag == 1) {
				mFaceHost.setVisibility(View.VISIBLE);
				twoSquare.setVisibility(View.GONE);
				mFlipPageWidget.setIsAllowScoll(false);
				refreshSomeInputView(true);

			} else {
				twoSquare.setVisibility(View.VISIBLE);
				mFlipPageWidget.setIsAllowScoll(true);
				refreshSomeInputView(false);
			}
		}

	}
	
	/**
	 * INVISIBLE keeps each button's space in the layout. With pIsInput false, the send button
	 * still wins if the input box already holds text, so a typed draft is never hidden behind the
	 * record button.
	 */
	private void refreshSomeInputView(boolean pIsInput){
		if(pIsInput){
			mSendContentBut.setVisibility(View.VISIBLE);
			mSwitchRecorderBut.setVisibility(View.INVISIBLE);
		}else{
			if(null != mInputItemView
					&& !SU.isEmpty(((EditText) mInputItemView.findViewById(R.id.input)).getText().toString())){
				mSendContentBut.setVisibility(View.VISIBLE);
				mSwitchRecorderBut.setVisibility(View.INVISIBLE);
			}else{
				mSendContentBut.setVisibility(View.INVISIBLE);
				mSwitchRecorderBut.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * System users get the space big-photo path and everyone else the local media path; both send
	 * paths write the new image there.
	 */
	private String getImagePath(String fileId) {
		return Global.isSystemUser(mFriendUid) ? UserPhotoManager.getSpaceBigPhotoPathfile(fileId) : MediaFileManager
				.getLocalMediaPathfile(fileId);
	}

	private void sendCameraImage() {
		// Does nothing when no camera path was recorded, and only logs when the file is missing or
		// empty (zero bytes).
		if (!SU.isEmpty(mCurrentCameraFilepath)) {
			final File cameraFile = new File(mCurrentCameraFilepath);
			if (cameraFile.exists() && (cameraFile.length() != 0)) {
				mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				Log.v("PairChatActivity", "Got camera file - " + mCurrentCameraFilepath);
				// The thumbnail work runs off the UI thread. A fresh file id is generated each
				// time, so repeated sends never overwrite each other.
				Thread thread = new Thread() {
					@Override
					public void run() {
						String fileId = Global.generateFileId();
						String imageFilePath = getImagePath(fileId);
						try {
							// Writes a copy scaled to the screen width at quality 80; on failure
							// the partial output is deleted and nothing is sent.
							ImageUtils.createThumbnail(cameraFile, imageFilePath, mScreenWidth, 80);
						} catch (IOException e) {
							new File(imageFilePath).delete();
							Log.e("PairChatActivity", "Generate big thumbnail failed", e);
							return;
						}

						// This uid goes through ShareActivity with request code 9001, and the send
						// happens later in onActivityResult with the returned description; all
						// other friends get prepareSendImage with no description.
						if (mFriendUid == 1000000002) {
							sendWeibo(fileId, 9001, true,0);
						} else {
							prepareSendImage(fileId, false, 1, null);
						}
					}
				};
				thread.start();
			} else {
				Log.e("PairChatActivity", "Unexpected: taked photo does not exist - " + mCurrentCameraFilepath);
			}
		}
	}

	private void sendSelectImage(String filePath) {
		// The first decode reads only the dimensions, so the sample size can be picked before any
		// pixels are loaded.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		int width = opts.outWidth;
		int height = opts.outHeight;
		// The sample size is the larger of the width and height ratios to the screen. For example,
		// 2448x3264 on a 480x800 screen gives 5 and 4, so 5; 480x1600 gives 1 and 2, so 2; an
		// image narrower than the screen gives 1.
		int widthReSize = width / mScreenWidth;
		int heightReSize = height / mScreenHeight;
		if (widthReSize <= 0) {
			widthReSize = 1;
		} else if(widthReSize < heightReSize){
			widthReSize = heightReSize;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = widthReSize;
		opts.inTempStorage = new byte[16 * 1024];
		final Bitmap bitmap2 = BitmapFactory.decodeFile(filePath, opts);

		// A null bitmap means the file could not be decoded, and the method then returns without
		// sending anything.
		if (null != bitmap2) {
			mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			Thread thread = new Thread() {
				@Override
				public void run() {
					String fileId = Global.generateFileId();
					String imageFilePath = getImagePath(fileId);
					BufferedOutputStream bos = null;
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(imageFilePath);
						bos = new BufferedOutputStream(fos);
						// Re-encodes the decoded bitmap as JPEG quality 80 into the new file id's
						// path.
						bitmap2.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					} catch (FileNotFoundException fnfe) {
						Log.e("PairChatActivity", "Copy select pic fail:" + fnfe.getMessage());
						return;
					} catch (IOException e) {
						// Only the "No space left on device" message raises handler message 116;
						// other I/O errors are just logged.
						if (e.getMessage().trim().equalsIgnoreCase("No space left on device")) {
							mHandler.sendEmptyMessage(116);
						}
						Log.w("PairChatActivity", "sendSelectImage fail: " + e);
					} finally {
						// The bitmap is recycled here, so it cannot be used again after this
						// point; each stream is closed in its own try so one failing close does
						// not skip the other.
						if (bitmap2 != null) {
							bitmap2.recycle();
							System.gc();
						}
						if (bos != null) {
							try {
								bos.close();
							} catch (IOException e) {
								// Do nothing
							}
						}
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}

						}
					}

					File picFile = new File(imageFilePath);
					// Files over 100 KB (102400 bytes) are rewritten in place as a screen-width
					// thumbnail; a failure there stops the send.
					if (picFile.length() > 100 * 1024) {
						try {
							ImageUtils.createThumbnail(picFile, imageFilePath, mScreenWidth, 80);
						} catch (IOException e) {
							Log.e("PairChatActivity", "Generate big thumbnail failed", e);
							return;
						}
					}

					if (mFriendUid == 1000000002) {
						sendWeibo(fileId, 9001, true,0);
					} else {
						prepareSendImage(fileId, false, 1, null);
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * Reuses one result code, 205, for all previews and carries the original 201 or 203 code in
	 * the intent, so onActivityResult can tell a camera shot from a gallery pick.
	 */
	private void startPreview(String preview_file, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(PairChatActivity.this, ImagePreviewActivity.class);

		intent.putExtra("preview_file", preview_file);
		intent.putExtra("request_code", requestCode);
		startActivityForResult(intent, 205);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.v("PairChatActivity", "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);

		// Code 200 refreshes the friend info whatever the result code was.
		if (requestCode == 200) {
			updateFriendInfo(mCurrentChatFriend.mobile);
		} else if (resultCode == RESULT_OK && (requestCode == 205)) {
			if (intent != null) {
				int code = intent.getIntExtra("request_code", 0);
				String filePath = intent.getStringExtra("preview_file");
				// For 201 the preview's path is ignored and sendCameraImage reads the static
				// camera path; only 203 sends the returned path.
				if (code == 201) {
					sendCameraImage();
				} else if (code == 203) {
					sendSelectImage(filePath);
				}
			}

		} else if (resultCode == RESULT_OK && requestCode == 201) {

			// 对于SonyEricsson的手机在Intent中携带data，保存并压缩图片到指定路径后再进入预览界面
			if (intent != null && Config.isSonyErisson()) {
				// The thumbnail from the "data" extra is written as JPEG quality 80 to the camera
				// path, so the preview opens the same file as on other devices.
				Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
				if (bitmap != null) {
					try {
						saveBitmapToJpegFile(bitmap, mCurrentCameraFilepath, 80);
					} catch (Exception e) {
						Log.e("PairChatActivity", "拍照压缩图片出错!");
					}
				}
			}

			startPreview(mCurrentCameraFilepath, 201);
		} else if (requestCode == 203 && resultCode == RESULT_OK) {
			if (intent != null) {
				Uri originalUri = intent.getData(); // 获得图片的uri
				String uriString = "";
				if (originalUri != null) {
					uriString = originalUri.toString();
				}
				String filePath = "";
				Log.d("PairChatActivity", "when select send pictrue get the image file uri is: " + uriString);

				// Media-store URIs are resolved to a file path through the DATA column; an empty
				// cursor ends the selection silently.
				if (uriString.startsWith("content://media/external/images")) {

					Cursor cursor = mResolver.query(originalUri, new String[] { MediaStore.Images.Media.DATA }, null,
							null, null);
					if (cursor.getCount() <= 0) {
						cursor.close();
						return;
					}
					cursor.moveToFirst();
					filePath = cursor.getString(0);
					Log.d("PairChatActivity", "get the image file path is: " + filePath);
					cursor.close();

				} else {
					if (!uriString.contains("/sdcard")) {
						Log.w("PairChatActivity", "the file uriString unexpected!!!");
						SU.showOwnToast(mContext, R.string.file_path_form_error);
						return;
					}
					int subindex = uriString.indexOf("/sdcard", 0);
					filePath = uriString.substring(subindex, uriString.length());
					Log.d("PairChatActivity", "improper image uri obtained file path is: " + filePath);
				}
				startPreview(filePath, 203);
			}
		} else if (requestCode == 204 && resultCode == RESULT_OK) {
			if (intent != null) {
				Uri uri = intent.getData();
				// The URI's last segment is taken as a numeric contact id, and the picked
				// contact's name becomes the friend's display name.
				String idParm = uri.getLastPathSegment();
				int contactId = Integer.parseInt(idParm);
				String displayName = Common.getContactName(mResolver, contactId);

				if (!TextUtils.isEmpty(displayName)) {
					ContentValues contentValues = new ContentValues();
					contentValues.put(ChatFriend.DISPLAY_NAME, displayName);
					// Updates both the stored row and the in-memory friend, then refreshes the
					// title, so the screen and the database agree without reloading.
					ChatFriend.updateChatFriend(mResolver, contentValues, mCurrentChatFriend.uid);
					mCurrentChatFriend.displayName = displayName;

					TextView title = (TextView) findViewById(R.id.view_title);
					title.setText(mCurrentChatFriend.getPossibleName());
				}

			}
		} else if (9001 == requestCode) {
			if (resultCode == RESULT_OK) {
				String desc = intent.getStringExtra("desc");
				String fileId = intent.getStringExtra("fileId");
				Log.i("PairChatActivity", "desc:" + desc + " fileId:" + fileId);
				
				// Returned from ShareActivity after the uid 1000000002 branch, with the same file
				// id plus the entered description.
				prepareSendImage(fileId, false, 1, desc);
			}
		}else if(9002 == requestCode){
			if (resultCode == RESULT_OK) {
				String desc = intent.getStringExtra("desc");
				String fileId = intent.getStringExtra("fileId");
				// A duration missing from the result defaults to 0 before the voice file is sent.
				long mRecorderedTime = intent.getLongExtra("timeMills", 0);
				Log.i("PairChatActivity", "desc:" + desc + " fileId:" + fileId);
				sendVoice2Friend(fileId, desc, mRecorderedTime);
			}
		}

		// Runs for every request code, including the early-handled ones, but not when a 203 branch
		// returns early.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * The duration extra is added only when positive, so picture shares send none; the result
	 * arrives under the caller's requestCode.
	 */
	private void sendWeibo(String fileId, int requestCode, boolean isPicture,long pTimeMills) {
		Intent intent = new Intent(this, ShareActivity.class);
		intent.putExtra("isPicture", isPicture);
		intent.putExtra("fileId", fileId);
		if(pTimeMills>0){
			intent.putExtra("timeMills", pTimeMills);
		}
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 保存Bitmap到文件
	 */
	private void saveBitmapToJpegFile(Bitmap bitmap, String filepath, int jpegQuality) throws IOException {
		// Exceptions from opening or compressing reach the caller, which logs them. The bitmap is
		// always recycled in finally, so callers must not use it afterwards.
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(filepath);
			bos = new BufferedOutputStream(fos);
			bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bos);

		} finally {
			if (bitmap != null) {
				try {
					bitmap.recycle();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

/*
 * Drives a one-to-one chat screen: it wires the text and voice input bars, checks and sends text
 * messages, and turns shared or picked photos into image messages. A shared photo goes from
 * checkShareContent to shareAndroidPhoto, which writes it as a JPEG on a background thread and
 * shrinks large files. It then hands the file id to prepareSendImage, which checks the file,
 * builds a base64 thumbnail and calls sendImage2Friend. Failures reach the UI as empty messages on
 * mHandler. Face-panel toggle, typing status and the send throttle live in fields shared by the
 * listeners set up in setInputView.
 */

	/**
	 * Resolves the file id through getImagePath. A missing file posts 115 and an empty file posts
	 * 116; either returns without sending. Type 9 gets a single-space thumbnail. Every other type
	 * gets ImageUtils.generateThumbnail at 70, and a failure there aborts the send. The file's own
	 * byte length is passed on as the size.
	 */
	private void prepareSendImage(String fileId, boolean addLocationInfo, int type, String caption) {
		final String imagePathBig = getImagePath(fileId);
		final File bigPic = new File(imagePathBig);
		if (!bigPic.exists()) {
			mHandler.sendEmptyMessage(115);
			Log.w("PairChatActivity", "Unexpected: image prepared to send does not exist");
			return;
		} else if (bigPic.length() == 0) {
			mHandler.sendEmptyMessage(116);
			Log.w("PairChatActivity", "Unexpected: image prepared to send length is zero");
			return;
		}
		String strBase64Img = null;
		switch (type) {
		case 9:
			strBase64Img = " ";
			break;
		default:
			try {
				strBase64Img = ImageUtils.generateThumbnail(bigPic, 70);
			} catch (IOException e) {
				Log.w("PairChatActivity", "Generate base64 thumbnail error", e);
				return;
			}
		}
		// Images sent to uid 1000000002 always use kind 31
		int imageType = type;
		if (1000000002 == mCurrentChatFriend.uid) {
			imageType = 31;
		}
		sendImage2Friend(fileId, strBase64Img, bigPic.length(),
				addLocationInfo, imageType, caption);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}
	@Override
	protected void onRestart() {
		super.onRestart();

		// One-shot flag: clearing it means transcript scrolling is disabled only on the first
		// restart after it was set, so the list keeps its position.
		if (isGoShowPhotoInfo) {
			isGoShowPhotoInfo = false;
			mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		}
	}

	/**
	 * Forwarded text takes priority over a shared image. Each is cleared after use so a later call
	 * does not send it again. A failed image share shows a toast, and the image is still cleared.
	 */
	private void checkShareContent() {

		if (!TextUtils.isEmpty(mShareOrForwardContent)) {
			forwardMessage(mShareOrForwardContent);
			mShareOrForwardContent = null;
		} else if (mShareImage != null) {
			try {
				shareAndroidPhoto(mShareImage.toString());
			} catch (Exception e) {
				Log.w("PairChatActivity", "share system photo error!", e);
				SU.showOwnToast(getApplicationContext(),
						R.string.invalid_photo);

			}
			mShareImage = null;
		}
	}

	/**
	 * The bitmap is decoded on the calling thread, so decode errors propagate to
	 * checkShareContent. Writing and sending happen on a new thread.
	 */
	private void shareAndroidPhoto(String uriOrPath) throws Exception {
		final Bitmap bmp = MediaStore.Images.Media.getBitmap(
				getContentResolver(), Uri.parse(uriOrPath));
		if (bmp != null) {
			new Thread() {
				public void run() {
					String fileId = Global.generateFileId();
					final String picPath = MediaFileManager
							.getLocalMediaPathfile(fileId);

					FileOutputStream fosOut = null;
					BufferedOutputStream bosOut = null;
					try {
						fosOut = new FileOutputStream(picPath);
						bosOut = new BufferedOutputStream(fosOut);
						// Re-encodes the picture as JPEG at quality 80 into the app's media path
						// for a freshly generated file id.
						bmp.compress(Bitmap.CompressFormat.JPEG, 80, bosOut);
					} catch (FileNotFoundException e) {
						Log.e("PairChatActivity", "Copy select pic fail:" + e.getMessage());
						return;
					} catch (IOException e) {
						// Only an out-of-space message posts 116; other IO errors are just logged,
						// and execution still reaches the size check below.
						if (e.getMessage()
								.trim()
								.equalsIgnoreCase("No space left on device")) {
							mHandler.sendEmptyMessage(116);
						}
						Log.w("PairChatActivity", "shareAndroidPhoto fail: " + e);
					} finally {
						if (bosOut != null) {
							try {
								bosOut.close();
							} catch (IOException e) {
							}
						}
						if (fosOut != null) {
							try {
								fosOut.close();
							} catch (IOException e) {
							}
						}
						// The bitmap is recycled once the stream is closed and must not be used
						// after this point.
						if (bmp != null) {
							bmp.recycle();

							System.gc();
						}
					}

					File picFile = new File(picPath);
					// Files over 102400 bytes are rewritten in place by createThumbnail with the
					// screen width and 80. For example, a 250 KB file is rewritten, while a 90 KB
					// file is sent as written.
					if (picFile.length() > 100 * 1024) {
						try {
							ImageUtils.createThumbnail(picFile, picPath,
									mScreenWidth, 80);
						} catch (IOException e) {
							Log.e("PairChatActivity", "Generate big thumbnail failed", e);
							return;
						}
					}
					// Sent as type 1 with no location info and no caption.
					prepareSendImage(fileId, false, 1, null);
				}
			}.start();
		}
	}

	/**
	 * Returns early for the same view so listeners, especially the TextWatcher, are not attached
	 * twice and every callback does not fire twice.
	 */
	private void setInputView(View convertView) {
		Log.v("PairChatActivity", "set input view ....");
		if (mInputItemView == convertView) {
			return;
		}
		mInputItemView = convertView;
		mOpenFaceBut = (Button) convertView.findViewById(R.id.add_face);
		mSendContentBut = (Button) convertView.findViewById(R.id.send_text);
		mSwitchRecorderBut = (Button) convertView
				.findViewById(R.id.switch_recorder_but);
		mSwitchRecorderBut.setOnClickListener(commonClickListener);
		Button openMenuBut = (Button) convertView.findViewById(R.id.add_att);
		openMenuBut.setOnClickListener(commonClickListener);

		mChatInputEditText = (EditText) convertView.findViewById(R.id.input);
		// Puts the cursor at the end and sets the send button's state from whatever text the field
		// already holds.
		int contentLength = mChatInputEditText.getText().length();
		mChatInputEditText.setSelection(contentLength);
		if (contentLength > 0) {
			mSendContentBut.setEnabled(true);
			mSendContentBut.setTextColor(Constants.COLOR_WHITE);
		} else {
			mSendContentBut.setEnabled(false);
			mSendContentBut
					.setBackgroundResource(R.drawable.send_content_off);
			mSendContentBut.setTextColor(Color.rgb(192, 192, 192));
		}
		if (mIsSlideStatus) {
			mChatInputEditText.setHint(R.string.right_and_left_move_alert);
		} else {
			mChatInputEditText.setHint(R.string.hint_chat_input);
		}
		mOpenFaceBut.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For uid 1000000002 the face button opens the system image picker under request
				// code 203 instead of the face panel. Without storage it posts 14 to
				// mVoiceHandler.
				if (mFriendUid == 1000000002) {
					if (!AndroidUtil
							.hasStorage(true)) {
						mVoiceHandler
								.sendEmptyMessage(14);
					} else {
						Intent i = new Intent(Intent.ACTION_PICK);
						i.setType("image/*");
						try {
							startActivityForResult(i,
									203);
						} catch (ActivityNotFoundException e) {
							SU.showOwnToast(mContext,
									R.string.not_install_open_this_app);
						}
					}
				} else {
					twoSquare.setVisibility(View.GONE);
					// Toggles between the face panel, hiding the keyboard, and the soft keyboard,
					// tracked by mClickFlag.
					if (mClickFlag == 0) {
						mOpenFaceBut
								.setBackgroundResource(R.drawable.add_keyboard_selector);
						if (mBSoftKeyboardShow) {
							Common.hideKeyBoard(mContext);
						}
						// A stored face-panel height is applied only when it differs from 200.
						if (KKPreferenceManager.getDefaultFaceLayoutHeight() != 200) {
							LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) mFaceHost
									.getLayoutParams();
							mParams.height = KKPreferenceManager
									.getDefaultFaceLayoutHeight();
							mFaceHost.setLayoutParams(mParams);
						}
						mFaceHost.setVisibility(View.VISIBLE);
						mFaceHost.setTag(mChatInputEditText);
						updataFaveSelect(0, mChatInputEditText);
						mClickFlag = 1;
					} else if (mClickFlag == 1) {
						mOpenFaceBut
								.setBackgroundResource(R.drawable.add_face_selector);
						Common.popSoftInput(mContext);
						mClickFlag = 0;
					}
				}
			}
		});

		mSendContentBut.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The outgoing text is rebuilt from mCurrentInput plus mFacePositionInfo, then
				// repeated line feeds are collapsed.
				String content = changeObj2FaceIndex(mCurrentInput,
						mFacePositionInfo);
				content = Common.replaceMoreLineFeed(content);

				if ((content != null) && (content.length() >= 1)) {
					// The first disallowed character found rejects the whole message, and the
					// toast names that character.
					for (int i = 0; i < Constants.CHAR_NOT_ALLOWED.size(); i++) {
						String s = Constants.CHAR_NOT_ALLOWED.get(i)
								.toString();
						if (content.contains(s)) {
							String msg = getString(R.string.no_allow_character) + s;
							SU.showOwnToast(getApplicationContext(), msg);
							return;
						}
					}
					if (!mCanSendMsg) {
						SU.showOwnToast(getApplicationContext(),
								getString(R.string.send_msg_too_much));
						return;
					}
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							mCanSendMsg = true;
						}

					}, 2000);
					mCanSendMsg = false;
					// Face data is reset before clearing the field. setText("") fires the watcher,
					// which reports the removed range to changeFaceSelected and sets mCurrentInput
					// to empty.
					mFacePositionInfo = "";
					mChatInputEditText.setText("");
					// Forces the list to scroll so the newly sent message is visible.
					mChatMsgListView
							.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					sendMessageOut(ChatMsg.prepareSendMessage(0, content,
							mCurrentChatFriend.uid, mResolver, 0));
					mFaceSelectInfo.clear();
					mFaceSelectPosition.clear();
				} else {
					Log.v("PairChatActivity", "btnSendMsg content is empty");
				}

			}
		});
		mChatInputEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returns false so the EditText still handles the touch itself. ACTION_UP closes
				// the face panel and resets the face button to state 0.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					twoSquare.setVisibility(View.GONE);

				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

					twoSquare.setVisibility(View.GONE);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mFaceHost.setVisibility(View.GONE);
					twoSquare.setVisibility(View.GONE);
					if (mClickFlag == 1) {
						mOpenFaceBut
								.setBackgroundResource(R.drawable.add_face_selector);
						mClickFlag = 0;
					}

				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

				}
				return false;
			}
		});
		mChatInputEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mFlipPageWidget.setSlidNewEditContent(s);
				// A positive before means characters were removed or replaced from start onward,
				// so the face-position tracking is told about that range.
				if (before > 0) {
					changeFaceSelected(false, start, before, 0, 0);
				}
				// Inserted characters move later faces right; face insertion shifts them itself.
				if (count > 0 && !mIsAddingFace) {
					shiftFacePositions(start, count);
				}
				mCurrentInput = s.toString();
				if (mInputStatus == 0) {
					mInputStatus = 1;
					if (s.length() > 0) {
						sendMessage2Service(131, 2, "composing");
					}
				}
				// Keeps the send button's state in step with the text, matching the setup done
				// above.
				if (s.length() > 0) {
					mSendContentBut.setEnabled(true);
					mSendContentBut.setTextColor(Constants.COLOR_WHITE);
				} else {
					mSendContentBut.setEnabled(false);
					mSendContentBut
							.setBackgroundResource(R.drawable.send_content_off);
					mSendContentBut.setTextColor(Color.rgb(192, 192, 192));
				}

				mCountSecond.set(4);
				if (!mThreadIsRunning) {
					mThreadIsRunning = true;
					countDown();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		});
		// The content filter runs before the length filter on every edit.
		mChatInputEditText.setFilters(new InputFilter[] { inputChatMsgFilter,
				inputChatMsgLengthFilter });
		// The draft is restored after the listeners are attached, so the watcher enables the send
		// button for it and can send the composing notice.
		if (!SU.isEmpty(mUnfinishedMsg)) {
			mChatInputEditText.setText(mUnfinishedMsg);
			mChatInputEditText.setSelection(mUnfinishedMsg.length());
		}
	}

	public static String FilterHtml(String str) {
		// Strips every tag whose name does not begin with br or img, then trims. For example,
		// "<b>hi</b><br/>" becomes "hi<br/>".
		return str.replaceAll("<(?!br|img)[^>]+>", "").trim();
	}

	private void setVoiceView(View convertView) {
		Log.v("PairChatActivity", "set voice view ....");
		Button recordBut = (Button) convertView
				.findViewById(R.id.record_button);
		mRecordOnView = (Button) convertView
				.findViewById(R.id.record_on_button);
		Button openMenuBut = (Button) convertView
				.findViewById(R.id.recorder_open_menu_but);
		Button switchKeyBoardBut = (Button) convertView
				.findViewById(R.id.recorder_switch_keyboard_but);
		openMenuBut.setOnClickListener(commonClickListener);
		switchKeyBoardBut.setOnClickListener(commonClickListener);
		// Old M9 devices get their own touch listener for the record button; all others use
		// mRecorderTouchListener.
		if (Config.isOldM9()) {
			recordBut.setOnTouchListener(mM9RecorderTouchListener);
		} else {
			recordBut.setOnTouchListener(mRecorderTouchListener);
		}
	}

/*
 * Runs the one-to-one chat screen for a single friend, identified by mFriendUid and described by
 * mCurrentChatFriend. initViews builds the header actions, the text/voice input pager and the
 * title, and initAdapter loads that friend's messages through a managed cursor into the list.
 * Service events arrive in handleServiceMessage, which requeries the cursor, updates
 * notifications, settles command responses and plays a status sound after a voice message is sent.
 * mHandler carries delayed UI work, and the recorder and call-pause flags silence every sound the
 * screen would play.
 */
    /**
     * Needs mCurrentChatFriend, mFriendUid, the screen size fields and commonClickListener in
     * place before it runs, since each is read directly; initSlideView is called inside, before
     * setCurInputModel uses the spin views.
     */
    private void initViews() {
        mChatTopView = (View) findViewById(R.id.pair_chat_head_container);
        mGestureDetector = new GestureDetector(this);
        
        //初始化 事件
        mChatTopView.findViewById(R.id.chat_send_gift_layout).setOnClickListener(commonClickListener);
        mChatTopView.findViewById(R.id.chat_set_black_layout).setOnClickListener(commonClickListener);
        mChatTopView.findViewById(R.id.chat_inform_layout).setOnClickListener(commonClickListener);
        mChatTopView.findViewById(R.id.clear_record_layout).setOnClickListener(commonClickListener);
        mChatTopView.findViewById(R.id.chat_un_black_layout).setOnClickListener(commonClickListener);
        // A blacklisted friend gets the unblock action in place of the set-black action.
        if(mCurrentChatFriend.isBlack == ChatFriend.SETBLACKSTATUS){
            mChatTopView.findViewById(R.id.chat_un_black_layout).setVisibility(View.VISIBLE);
            mChatTopView.findViewById(R.id.chat_set_black_layout).setVisibility(View.GONE);
        }
        
        mTopViewEnterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.chat_top_enter);
        mTopViewExitAnimation = AnimationUtils.loadAnimation(mContext, R.anim.chat_top_exit);
        
        mThemeNotiMsgContainer = (RelativeLayout) findViewById(R.id.theme_noti_msg_container);
        mThemeNotiMsgView = (TextView) findViewById(R.id.theme_noti_msg_text);
        mThemeNotiMsgCloseView = (ImageView) findViewById(R.id.close_theme_msg_view);
        mThemeNotiMsgCloseView.setOnClickListener(commonClickListener);

        // Example: if dip2px turns 220 into 440 px on a 720x1280 screen, left = 140, right = 580,
        // top = 420, and bottom = 420 + 440 + 34 = 894 px.
        mRecordeHeiAndWid = Common.dip2px(mContext, 220);
        mLeftborder = (mScreenWidth - mRecordeHeiAndWid)/2;
        mRightborder = mScreenWidth - (mScreenWidth - mRecordeHeiAndWid)/2;
        mTopborder = (mScreenHeight - mRecordeHeiAndWid)/2;
        mBottomborder = (mScreenHeight - mRecordeHeiAndWid)/2 + mRecordeHeiAndWid + Common.dip2px(mContext, 17); //5 + 12

        //小灰条的显示
        if(KKPreferenceManager.getCurrentChatInputMode() == 1  && !KKPreferenceManager.isInputModePromptShowed2() && mFriendUid != 1000000002 ) {
            findViewById(R.id.left_id).setVisibility(View.VISIBLE);
            findViewById(R.id.right_id).setVisibility(View.VISIBLE);
            mIsSlideStatus = true;
        }

        String avatarFileIds = null;
        if(mCurrentChatFriend.profile != null ) {
        	avatarFileIds = mCurrentChatFriend.profile.avatarFileId;
        }
        int sex = 0;
        if(mCurrentChatFriend.profile != null ) {
        	sex = mCurrentChatFriend.profile.sex;
        }
        // Starts an avatar fetch without a callback and ignores the result; the later call near
        // the end of initViews attaches a callback.
        AvatarCache.getMayDownload(mFriendUid, SU.getFirstAvatarFileId(avatarFileIds), sex, null);
        twoSquare = findViewById(R.id.two_square);
        mUnfinishedMsg = mCurrentChatFriend.unfinishedMsg;
        mCurrentInput = mUnfinishedMsg;

        mBackBut = (Button)findViewById(R.id.opt_back_but);
        mBackBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                back();
                // The top back button calls back() and also finishes the screen; dp_back_but only
                // calls back().
                finish();
            }
        });

        findViewById(R.id.dp_back_but).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                back();
            }
        });
        initSlideView();

        setCurInputModel();
        
        mFlipPageWidget = (FlipPageWidget) findViewById(R.id.kk_gallery);
        mFlipPageWidget.setIsSinaWeibo(mFriendUid == 1000000002 );
        mFlipPageWidget.setInputType(mSavedInputType);
        // With voice saved, the voice view is the current page and both neighbouring pages become
        // text input views, so a flip in either direction lands on text.
        if(mSavedInputType == 1) {
            setInputView(mFlipPageWidget.getPreView());
            refreshSomeInputView(false);

            setVoiceView(mFlipPageWidget.getCurrentView());
            
            setInputView(mFlipPageWidget.getNextView());
            refreshSomeInputView(false);
            
            mUnfinishedMsg = "";
        	
        } else {
            setInputView(mFlipPageWidget.getCurrentView());
        	
        }
        
        mFlipPageWidget.addOnScrollListener(new FlipPageWidget.OnScrollListener(){      
            
            @Override  
            public void onViewScrollFinished(int currentPage) {
                mCountSlidInputNum++;
                if((mSavedInputType == 1 && currentPage == 1) || (mSavedInputType == 0 && currentPage == 0)) {
                    setInputView(mFlipPageWidget.getCurrentView());
                    mCurInputType = 0;
                }else if((mSavedInputType == 0 && currentPage == 1) || (mSavedInputType == 1 && currentPage == 0)){
                    
                    setVoiceView(mFlipPageWidget.getCurrentView());
                    mCurInputType = 1;
                }
                setCurInputModel();
                // Text mode always hides the hint bars; voice mode shows them again only under the
                // same conditions as at start-up.
                if(mCurInputType == 0) {
                    findViewById(R.id.left_id).setVisibility(View.GONE);
                    findViewById(R.id.right_id).setVisibility(View.GONE);
                    mIsSlideStatus = false;
                } else if(mCurInputType == 1  && !KKPreferenceManager.isInputModePromptShowed2() && mFriendUid != 1000000002) {
                    findViewById(R.id.left_id).setVisibility(View.VISIBLE);
                    findViewById(R.id.right_id).setVisibility(View.VISIBLE);
                    mIsSlideStatus = true;
                }
                // Once the counts are reached, every later flip sends the delayed message again
                // until the matching preference reports the prompt as shown.
                if(mCountSlidInputNum >= 4 && !KKPreferenceManager.isInputModePromptShowed()) {
                    mHandler.sendEmptyMessageDelayed(108, 500);
                }
                if(mCountSlidInputNum >= 6 && !KKPreferenceManager.isInputModePromptShowed2()) {
                    mHandler.sendEmptyMessageDelayed(109, 500);
                }
            }
        });
        
        mOverallRelativeLayout = (RelativeLayout) findViewById(R.id.pair_chat_outside);
        mChattingTitle = (TextView) findViewById(R.id.view_title);
        String dName = mCurrentChatFriend.getPossibleName();
        // Two fixed uids get string-resource titles in place of the friend's own name.
        if(1000000002 == mCurrentChatFriend.uid) {
            dName = getString(R.string.name_sina_weibo);
        } else if(1000000001 == mCurrentChatFriend.uid) {
            dName = getString(R.string.name_request_friend);
        }
        mChattingTitle.setText(dName);
        mFriendState = (TextView) findViewById(R.id.view_tip);

        // A positive last-online time shows the "gone" text with a relative time; zero or below
        // hides the state line.
        if (mCurrentChatFriend.lastOnlineTime > 0) {
            mFriendState.setVisibility(View.VISIBLE);
            mFriendState.setText(getText(R.string.chat_state_gone) + " "
                    + SU.calcPairChatTime(this, mCurrentChatFriend.lastOnlineTime));
        } else {
            mFriendState.setVisibility(View.GONE);
        }
        mInputPart = (LinearLayout) findViewById(R.id.input_part);

        // 去掉“新消息”提示
        mCurrentChatFriend.counter = 0;
        DBHelper.updateChatFriendWithCounter(mResolver, mCurrentChatFriend);

        mHandler.sendEmptyMessageDelayed(105, 500);
        
        if( mCurrentChatFriend != null ){
            Button  goProfile = (Button)findViewById(R.id.go_his_profile);
            // Special friends get no profile button handler; only uids 1000000001 and 1000000002
            // have the button hidden, and other special uids keep the layout's visibility.
            if(!Global.isSpecialFriend(mCurrentChatFriend.uid)){
                final ChatFriend chatFriend = mCurrentChatFriend;
                goProfile.setVisibility(View.VISIBLE);
                goProfile.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View paramView) {
                        // The open face panel is closed before leaving for the profile, so it is
                        // not still open on return.
                        if(mClickFlag == 1) {
                            mFaceHost.setVisibility(View.GONE);
                            mOpenFaceBut.setBackgroundResource(R.drawable.add_face_selector);
                            mClickFlag = 0;
                        }
                        Common.goFriendProfile(mContext,chatFriend );
                    }
                });
            }
            else{
                if(1000000002==mCurrentChatFriend.uid || 1000000001==mCurrentChatFriend.uid) {
                    goProfile.setVisibility(View.GONE);
                }
            }
            
        }

        // Uid 1000000001 gets no input area at all, so this chat is read-only.
        if (mFriendUid == 1000000001) {
            mInputPart.setVisibility(View.GONE);
        	
        }
        mMyPhoto = Common.toRoundCorner(AvatarCache.getMyAvatar(), 10);
        String path = SU.getFirstAvatarFileId(mCurrentChatFriend.profile!=null?mCurrentChatFriend.profile.avatarFileId:null);
        // On a successful download, message 107 lets the handler redraw with the new avatar; a
        // failure is ignored and the photo returned now stays.
        mFriendPhoto = Common.toRoundCorner(AvatarCache.getMayDownload(mFriendUid, path, sex,
                new UserPhotoManager.DownloadCallback() {

                    @Override
                    public void onSucceed(String fileId) {
                        mHandler.sendEmptyMessage(107);
                    }
                    
                    @Override
                    public void onFailed(String fileId) {
                        
                    }
                }), 10);
    }
	

	/**
	 * Both the saved and current modes start from the preference, so no flip has happened yet.
	 */
	private void initSlideView() {

		mSavedInputType = KKPreferenceManager.getCurrentChatInputMode();
		mCurInputType = mSavedInputType;
		mTextSpin = (ImageView) findViewById(R.id.spin_text);
		mVoiceSpin = (ImageView) findViewById(R.id.spin_voice);
		mEarImageView = (ImageView) findViewById(R.id.play_void_mode_view);
	}
	
    /**
     * Exactly one indicator gets the "on" drawable: the voice one for mode 1, the text one for any
     * other value.
     */
    private void setCurInputModel() {
        
        if(mCurInputType == 1) {
            mTextSpin.setBackgroundResource(R.drawable.spin_tag);
            mVoiceSpin.setBackgroundResource(R.drawable.spin_tag_on);
        } else {
            mTextSpin.setBackgroundResource(R.drawable.spin_tag_on);
            mVoiceSpin.setBackgroundResource(R.drawable.spin_tag);
        }
    }

    private void initAdapter() {
        // Only rows with CHAT_MSG_TYPE 0 are loaded, ordered by time and then _id, so messages
        // with equal timestamps keep their insertion order. The activity manages the cursor's
        // lifecycle.
        mChatCursor = mResolver.query(DBHelper.mkChatMsgUri(String.valueOf(mFriendUid)), null, ChatMsg.CHAT_MSG_TYPE + "=" + 0, null, ChatMsg.TIME + " ASC, "
                + "_id" + " ASC");
        startManagingCursor(mChatCursor);
        mChatAdapter = new CursorChatAdapter(this, R.layout.pair_chat_item, mChatCursor, true);
        mChatMsgListView = (ListView)findViewById(R.id.lv_chat);
        // A zero cache colour hint stops the list from painting an opaque colour behind rows while
        // scrolling.
        mChatMsgListView.setCacheColorHint(0);
        mChatMsgListView.setOnTouchListener(this);
        mChatMsgListView.setLongClickable(true);
        ((ListView) mChatMsgListView).setAdapter(mChatAdapter);
        mChatMsgListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mCurrentScrollState = scrollState;
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Updates are ignored while the finger drags the list; otherwise fast scroll is
                // off when the last row is visible and on when it is not.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL != mCurrentScrollState) {
                    if (mChatMsgListView.getLastVisiblePosition() == totalItemCount - 1) {
                        if (mChatMsgListView.isFastScrollEnabled()) {
                            mChatMsgListView.setFastScrollEnabled(false);
                        }
                    } else {
                        mChatMsgListView.setFastScrollEnabled(true);
                    }
                }
            }
        });
        mHandler.sendEmptyMessage(117);
    }
    
    @Override
    protected void onServiceConnectedCallback() {
        super.onServiceConnectedCallback();
        // Runs on every service connection; a pending theme notice is sent once, after old theme
        // messages in the cursor are handled, and then cleared so a reconnect does not send it
        // again.
        sendMessage2Service(130, 1, mFriendUid);
        checkShareContent();
        
        if(!SU.isEmpty(mThemeNotiMsgContent)) {
            ChatMsg.dealWithOldThemeMsg(mChatCursor, mResolver, mFriendUid);
            sendThemeNotiMessage(mThemeNotiMsgContent);
            mThemeNotiMsgContent = null;
        }
    }

    @Override
    protected void handleServiceMessage(int msgArg1, Object msg) {
        Log.v("PairChatActivity", "Pair Chat receive service message - code:" + msgArg1 + ",obj=" + msg);
        super.handleServiceMessage(msgArg1, msg);
        switch (msgArg1) {
        // A new message clears the unread counter and requeries the list, which then scrolls to
        // the bottom. A notification is shown only when the message is from this friend, and it is
        // silent (needNotice false) while recording or paused for a call.
        case 161:
            Log.i("PairChatActivity", "CHAT_MSG_RECEIVED");
            mCurrentChatFriend.counter = 0;
            DBHelper.updateChatFriendWithCounter(mResolver, mCurrentChatFriend);
            mChatCursor.requery();
            mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            SimpleChatting chatting2 = (SimpleChatting) msg;

            boolean needNotice = true;
            if (_isRecorderActionStarted.get() || _isMediaPausedForCall) {
                needNotice = false;
            }
            if (mCurrentChatFriend.uid == chatting2.uid) {
                final int msgIds = getResources().getInteger(R.integer.notification_msg_id);
                NotificationHelper.showMessageNotification(mContext, mNotificationManager, needNotice, msgIds);
            }
            break;
        // A sent message may trigger the send sound; playMsgSentSound decides whether it is a
        // voice message.
        case 162:
            SimpleChatMsg msgInfo = (SimpleChatMsg) msg;
            playMsgSentSound(msgInfo.msgCode);
            break;
        case 165:
            mChatCursor.requery();
            break;
        case 141:
            Log.d("PairChatActivity", "CHAT_STATE_CHANGING_FRIEND");
            SimpleChatting simpleChatting = (SimpleChatting) msg;

            handleFriendStateChanged(simpleChatting.chatState);
            break;
        // Command responses are handled only if isCommandResponseDelayedAndMakeDefaultStatus
        // returns false. For 1242, the blacklist UI is reset using the pending isOptSetBlack
        // choice and the friends list is refreshed.
        case 1242:
            if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
            	dismissDialog(mProgressDialog);
                resetBlackStatus(isOptSetBlack);
                setAllFriendsListLocalRefresh();
                isOptSetBlack = false;
            	
            }
            break;
        case 1244:
            if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
            	
            	dismissDialog(mProgressDialog);
            	
            }
            break;
        // Turns off the auto-scroll that case 161 turned on, so the list stays where the user left
        // it.
        case 168:
            mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            break;
        case 1259:
            if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
            	
            	dismissDialog(mProgressDialog);
                SU.showOwnToast(mContext,R.string.inform_alert_info);
            	
            }
            break;
        case 1260:
            if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
            	dismissDialog(mProgressDialog);
            }
            break;
        // The payload is the purchased pack id; the pack is marked as bought, then message 405
        // goes to the handler.
        case 1310:
            if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
            	
            	dismissDialog(mProgressDialog);
                Integer packId = (Integer)msg;
                setFaceBuy( packId);

                mHandler.sendEmptyMessage(405);
            	
            }
            break;
        case 603:
            initWallPaper();
            break;
        default:
            break;
        }
    }

    /**
     * Finds the first phiz whose getPhizPName matches packId, marks it bought and saves it. The
     * list is then always reloaded from the database and a new adapter is set, so the grid shows
     * stored state even if no entry matched.
     */
    private void setFaceBuy(int packId) {
        for (int i = 0; i < mDynamicPhizList.size(); i++) {
            DynamicPhiz phiz = (DynamicPhiz)mDynamicPhizList.get(i);
            if (phiz.getPhizPName() == packId) {
                phiz.setBuy(true);
                phiz.updatePhiz(mResolver);
                break;
            }
        }
        mDynamicPhizList = DynamicPhiz.getPhizList(getContentResolver());
        mBigFaceAdapter = new ExaggerateFaceSelectAdapter(mContext, R.layout.face_tab2_content_item, mDynamicPhizList);
        mFaceSelect3.setAdapter(mBigFaceAdapter);
        mFaceSelect3.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    private void playMsgSentSound(final String msgCode) {
        if (_isMediaPausedForCall || _isRecorderActionStarted.get()) {
            return;
        }
        // Only kind 1 (voice) continues. The database read and the parse of the content run on a
        // new thread, and the sound plays only if the stored content holds a voice media object.
        int kind = Global.getMessageKindFromId(msgCode);
        // 1 is the voice message kind
        if (1 == kind) {
            new Thread() {
                @Override
                public void run() {
                    ChatMsg chatMsg = DBHelper.getChatMsg(mResolver, msgCode);
                    if (chatMsg != null) {
                        MediaMessage mediaMessage = new MediaMessage(chatMsg.content);
                        MediaMessage.MediaObject obj = mediaMessage.getFileMediaObject();
                        if ((obj != null) && (MediaMessage.MediaType.voice == obj.type)) {
                            playVoiceStatusSound("send.mp3");
                        }
                    }
                }
            }.start();
        }
    }
    private void playVoiceStatusSound(String soundFileName) {
        // The same guard as playMsgSentSound, repeated because this runs later on the worker
        // thread, when recording or a call pause may have begun.
        if(_isRecorderActionStarted.get() || _isMediaPausedForCall) {
            return;
        }
        // When the same asset is already loaded, the player is simply started again; otherwise it
        // is reset, fed the asset's descriptor range, prepared synchronously and started.
        if(oldSoundFileName.equals(soundFileName) && mMediaStatusPlayer != null) {
            mMediaStatusPlayer.start();
        } else {
            try {
                // The name is recorded before the asset is opened, and any exception is swallowed,
                // so a failed load plays nothing and throws nothing.
                oldSoundFileName = soundFileName;
                AssetManager am = getResources().getAssets();
                AssetFileDescriptor afd = am.openFd(soundFileName);
                if (mMediaStatusPlayer == null) {
                    mMediaStatusPlayer = new MediaPlayer();
                }
                mMediaStatusPlayer.reset();
                mMediaStatusPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mMediaStatusPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaStatusPlayer.setLooping(false);
                mMediaStatusPlayer.prepare();
                mMediaStatusPlayer.start();
            } catch (Exception e) {
            }
        }
    }

/*
 * Runs a one-to-one chat screen for the friend whose uid is held in mFriendUid, and keeps that
 * friend's record in sync with the content provider through DBHelper. Outgoing messages, resends
 * and chat-state updates go to a bound service through sendMessage2Service with numeric codes.
 * Status sounds and voice playback share several MediaPlayer fields that onDestroy stops and
 * releases. onResume binds the service, reloads the friend, applies the wallpaper and re-registers
 * the proximity callback. onPause stores the draft, sends code 132 and unregisters the proximity
 * listener. Back handling first closes any open emoticon panel and only then leaves the screen.
 */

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
					fileDesc.close();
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
		if ("active".equals(state) || "paused".equals(state)) {

			mFriendState.setText(R.string.chat_state_online);
		} else if ("gone".equals(state) || "inactive".equals(state)) {
			// The current local time is stored as the last-online time, so the label shows the
			// time elapsed from this moment; the value is persisted before it is displayed.
			mCurrentChatFriend.lastOnlineTime = SU.getLocalTimeLong();
			DBHelper.updateChatFriendWithLastOnline(mResolver, mCurrentChatFriend);

			mFriendState.setText(getText(R.string.chat_state_gone) + " " + SU.calcPairChatTime(PairChatActivity.this, mCurrentChatFriend.lastOnlineTime));
		} else if ("composing".equals(state)) {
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
		// opens; a screen that finished in onCreate never read it (initSlideView) and saves none.
		if (mTextSpin != null)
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

/*
 * Runs a one-to-one chat screen with a friend identified by mFriendUid. The attachment popup
 * starts the camera, an image picker or a location message. Tapping a face or emoji splices an
 * image span into the input box. changeFaceSelected keeps two parallel lists of those spans' text
 * positions and face indexes, and flattens them into an "@"-joined string. changeObj2FaceIndex
 * later uses that string to turn the span placeholders back into indexes. Bitmaps are decoded on
 * worker threads and posted to the static mViewHandler as message 501 carrying an ImageViewMsgObj;
 * a countdown thread reports the typing state back to the service.
 */

	/**
	 * Adds a launcher shortcut that opens ChatListActivity with this friend's uid as an extra;
	 * mCurrentChatFriend must already be set, because its name labels the icon.
	 */
	private void createShotcutForFriend() {
		Intent intent = new Intent();
		intent.setClassName(this.getPackageName(), ChatListActivity.class.getName());
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("uid", mFriendUid);

		Common.createShortCut(this, intent, R.drawable.short_cut,
				mCurrentChatFriend.getPossibleName());
	}

	/**
	 * Shows a full-screen popup (-1 is MATCH_PARENT) on a black background at alpha 200 of 255;
	 * every button shares one listener, keyed by view id.
	 */
	private void openMenuDialog() {
		OnClickListener menuClickListener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.menu_take_photo_view:
					// Both photo actions clear this flag, so only other paths that set it get an
					// address with the photo.
					mIsTakingPhotoNeedAddress = false;
					clickStartOriginalCamera();
					break;
				case R.id.menu_select_photo_view:
					if (AndroidUtil.hasStorage(true)) {
						mIsTakingPhotoNeedAddress = false;
						// 照片的原始资源地址
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						try {
							// The picked image returns through onActivityResult under request code
							// 203; devices without a picker get a toast instead of a crash.
							startActivityForResult(intent, 203);
						} catch (ActivityNotFoundException e) {
							SU.showOwnToast(mContext,
									R.string.not_install_open_this_app);
						}
					} else {
						// Without storage the listener returns early, so the popup stays open
						// after message 14 is sent.
						mVoiceHandler.sendEmptyMessage(14);
						return;
					}
					break;
				case R.id.menu_position_view:
					if (AndroidUtil.hasStorage(true)) {
						createLocationChatMsg();
					} else {
						mVoiceHandler.sendEmptyMessage(14);
						return;
					}
					break;
				case R.id.close_att:
					break;

				default:
					break;
				}

				// Reached by the close button and by every branch that does not return early.
				if (filterPopupWindow != null && filterPopupWindow.isShowing()) {
					filterPopupWindow.dismiss();
				}
			}
		};

		View layout = View.inflate(this, R.layout.chat_multi_media_layout, null);
		Button mTakePhotoBut = (Button) layout
				.findViewById(R.id.menu_take_photo_view);
		Button mSelectPhotoBut = (Button) layout
				.findViewById(R.id.menu_select_photo_view);

		Button mPositionPhotoBut = (Button) layout
				.findViewById(R.id.menu_position_view);
		Button closeBut = (Button) layout.findViewById(R.id.close_att);

		mTakePhotoBut.setOnClickListener(menuClickListener);
		mSelectPhotoBut.setOnClickListener(menuClickListener);
		mPositionPhotoBut.setOnClickListener(menuClickListener);
		closeBut.setOnClickListener(menuClickListener);

		filterPopupWindow = new PopupWindow(PairChatActivity.this);
		filterPopupWindow.setContentView(layout);
		filterPopupWindow.setHeight(-1);
		filterPopupWindow.setWidth(-1);
		ColorDrawable cd = new ColorDrawable(0xFF000000);
		filterPopupWindow.setBackgroundDrawable(cd);
		filterPopupWindow.getBackground().setAlpha(200);
		filterPopupWindow.showAtLocation(
				(View) findViewById(R.id.pair_chat_outside), Gravity.BOTTOM, 0, 0);
		filterPopupWindow.setFocusable(true);
		filterPopupWindow.setOutsideTouchable(false);
		filterPopupWindow.update();
	}

	/**
	 * mThreadIsRunning must be true before this call or the loop ends at once. The check runs
	 * before each one-second sleep. With a count of 3 it sees 3, 2, 1 and then 0, then reports
	 * "active" with codes 131 and 2 and resets mInputStatus. Interrupts are swallowed, so a sleep
	 * that is cut short still decrements.
	 */
	private void countDown() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (mThreadIsRunning) {
					if (mCountSecond.get() <= 0) {
						mThreadIsRunning = false;
						mInputStatus = 0;
						sendMessage2Service(131, 2, "active");
					}

					try {
						Thread.sleep(1000);

						mCountSecond.decrementAndGet();
					} catch (Exception e) {
					}
				}

			}
		}).start();
	}

	/**
	 * Returns true exactly when the character is contained in Constants.CHAR_NOT_ALLOWED.
	 */
	private static boolean isCharAllowed(Character input) {
		if (Constants.CHAR_NOT_ALLOWED.contains(input)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fills the first grid with every face bitmap in getFaceList order, so a grid position maps
	 * directly to getFaceIndex(position).
	 */
	private void showFaceSelectDialog(final EditText editText) {

		ArrayList<Bitmap> faceList = new ArrayList<Bitmap>();
		for (String key : mEmotionParser.getFaceList()) {
			faceList.add(mEmotionParser.getFaceImage(key));
		}

		mFaceSelect1.setAdapter(new FaceSelectAdapter(this, R.layout.face_item, faceList));
		mFaceSelect1.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				mInsertFacePosition = editText.getSelectionStart();

				int textLenth = editText.getText().length();
				// Refuses faces once the text reaches 1000 characters; the limit is substituted
				// into the toast's "{0}".
				if (textLenth >= 1000) {
					String chat_out_of_bround_max = PairChatActivity.this
							.getString(R.string.out_of_bround_max).replace(
									"{0}", "1000");
					SU.showOwnToast(mContext, chat_out_of_bround_max);

					return;
				}

				String imageTag = "<img src=\""
						+ mEmotionParser.getFaceIndex(position) + "\"/>";
				// The img tag becomes a one-character span drawn by mImageFaceGetter, which is why
				// the cursor later moves by exactly one.
				Spanned htmlSpanned = Html.fromHtml(imageTag, mEmotionParser.mImageFaceGetter, null);

				// While this flag is set, changeFaceSelected ignores removals, so clearing and
				// refilling the box does not wipe the tracked faces.
				mIsAddingFace = true;
				// A mid-text insert rebuilds the content around the span. For "abc" with the
				// cursor at 1 this gives "a", the face, then "bc", with the cursor at 2.
				if (mInsertFacePosition < editText.getText().length()) {
					CharSequence oldCS = editText.getText().subSequence(0,
							textLenth);
					CharSequence leftSubSQ1 = oldCS.subSequence(0,
							mInsertFacePosition);
					CharSequence rightSubSQ2 = oldCS.subSequence(
							mInsertFacePosition, textLenth);

					editText.setText(null);
					editText.append(leftSubSQ1); // 先放左边
					editText.append(htmlSpanned);
					editText.append(rightSubSQ2); // 后放右边

					editText.setSelection(mInsertFacePosition + 1);
				} else {
					editText.append(htmlSpanned);
					editText.setSelection(textLenth + 1);
				}
				mIsAddingFace = false;

				// Records one character at the old cursor offset and shifts later faces right.
				changeFaceSelected(true, mInsertFacePosition, 1, position, 1);

				mFacePositionInfo = mFacePositionInfo
						+ mEmotionParser.getFaceIndex(position) + "@";
				mInsertFacePosition = -1;
			}
		});
	}

	/**
	 * Same flow as showFaceSelectDialog, using the emoji list, mImageEmojiGetter and type 2 in
	 * changeFaceSelected.
	 */
	private void showEmojiSelectDialog(final EditText editText) {

		ArrayList<Bitmap> faceList = new ArrayList<Bitmap>();
		for (String key : mEmotionParser.getEmojiList()) {
			faceList.add(mEmotionParser.getEmojiImage(key));
		}

		mFaceSelect2.setAdapter(new EmojiSelectAdapter(this,
				R.layout.face_item_2, faceList));
		mFaceSelect2.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				mInsertFacePosition = editText.getSelectionStart();

				int textLenth = editText.getText().length();
				if (textLenth >= 1000) {
					String chat_out_of_bround_max = PairChatActivity.this
							.getString(R.string.out_of_bround_max).replace(
									"{0}", "1000");
					SU.showOwnToast(mContext, chat_out_of_bround_max);
					return;
				}

				String imageTag = "<img src=\""
						+ mEmotionParser.getEmojiIndex(position) + "\"/>";

				Spanned htmlSpanned = Html.fromHtml(imageTag,
						mEmotionParser.mImageEmojiGetter, null);

				mIsAddingFace = true;
				if (mInsertFacePosition < editText.getText().length()) {
					CharSequence oldCS = editText.getText().subSequence(0,
							textLenth);
					CharSequence leftSubSQ1 = oldCS.subSequence(0,
							mInsertFacePosition);
					CharSequence rightSubSQ2 = oldCS.subSequence(
							mInsertFacePosition, textLenth);

					editText.setText(null);
					editText.append(leftSubSQ1); // 先放左边
					editText.append(htmlSpanned);
					editText.append(rightSubSQ2); // 后放右边
					editText.setSelection(mInsertFacePosition + 1);
				} else {
					editText.append(htmlSpanned);
					editText.setSelection(textLenth + 1);
				}
				mIsAddingFace = false;

				changeFaceSelected(true, mInsertFacePosition, 1, position, 2);

				mFacePositionInfo = mFacePositionInfo
						+ mEmotionParser.getEmojiIndex(position) + "@";
				mInsertFacePosition = -1;
			}
		});
	}

	/**
	 * The add branch shifts offsets at or after pos by count and inserts pos before the first
	 * larger offset, or appends it. For example, [2,5] plus pos 3 gives [2,3,6]. The remove branch
	 * drops offsets in [pos, pos+count) and shifts later ones down, so [2,3,6] minus pos 3, count
	 * 1 gives [2,5].
	 */
	private void changeFaceSelected(boolean add, int pos, int count,
			int imageIndex, int nType) {

		if (add == false && mIsAddingFace) {
			return;
		}

		boolean isChanged = false;
		int size = mFaceSelectPosition.size();
		if (add) {
			isChanged = true;

			boolean bInsert = false;
			for (int i = 0; i < size; i++) {
				if (mFaceSelectPosition.get(i) >= pos) {
					mFaceSelectPosition.set(i, mFaceSelectPosition.get(i) + count);
				}

				if (!bInsert) {
					if (pos < mFaceSelectPosition.get(i)) {
						bInsert = true;

						mFaceSelectPosition.add(i, pos);
						if (nType == 1) {
							mFaceSelectInfo.add(i,
									mEmotionParser.getFaceIndex(imageIndex));
						} else if (nType == 2) {
							mFaceSelectInfo.add(i,
									mEmotionParser.getEmojiIndex(imageIndex));
						}
						size++;
						// Skips the entry just inserted, which must not be shifted again.
						i++;
					}
				}
			}

			// 都没插入，就是放到最后面了
			if (!bInsert) {
				mFaceSelectPosition.add(pos);
				if (nType == 1) {
					mFaceSelectInfo.add(mEmotionParser.getFaceIndex(imageIndex));
				} else if (nType == 2) {
					mFaceSelectInfo.add(mEmotionParser.getEmojiIndex(imageIndex));
				}
			}

		} else {
			for (int i = 0; i < size; i++) {
				int curValue = mFaceSelectPosition.get(i);
				if ((curValue == pos)
						|| (curValue > pos && curValue < (pos + count))) {
					mFaceSelectPosition.remove(i);
					mFaceSelectInfo.remove(i);
					// Stays on the same index, because remove moved the next entry into it.
					i--;
					size--; // 与上一步抵消

					isChanged = true;
				} else {
					if (mFaceSelectPosition.get(i) >= pos + count) {
						mFaceSelectPosition.set(i, mFaceSelectPosition.get(i) - count);
					}
				}
			}
		}

		// Rebuilds the "@"-joined string from the info list after any change.
		if (isChanged) {
			mFacePositionInfo = "";
			for (int i = 0; i < size; i++) {
				mFacePositionInfo += (mFaceSelectInfo.get(i) + "@");
			}
		}
	}

	/**
	 * Moves every tracked face offset at or after pos right by count.
	 */
	private void shiftFacePositions(int pos, int count) {
		for (int i = 0; i < mFaceSelectPosition.size(); i++) {
			if (mFaceSelectPosition.get(i) >= pos) {
				mFaceSelectPosition.set(i, mFaceSelectPosition.get(i) + count);
			}
		}
	}

	/**
	 * Swaps each face placeholder in msg, in order, for the next "@"-separated index. For msg
	 * "a?b?" (? being the placeholder) and "12@7@", the result is "a12b7". Replacement stops when
	 * either the placeholders or the indexes run out. Empty msg gives "", and empty info returns
	 * msg unchanged.
	 */
	private String changeObj2FaceIndex(String msg, String positionInfo) {

		if (msg == null || msg.length() < 1) {
			return "";
		}

		if (positionInfo == null || positionInfo.length() < 1) {
			return msg;
		}

		String[] position = positionInfo.split("@");
		// split drops trailing empty strings, so an info string made only of "@" yields no
		// entries.
		if (position.length < 1) {
			return msg;
		}

		Log.v("PairChatActivity", "mFacePositionInfo: " + mFacePositionInfo
				+ ", position.size: " + position.length);
		int i = 0;

		String imageTag = "<img src=\"" + "0" + "\"/>";
		Spanned htmlSpanned = Html.fromHtml(imageTag, mEmotionParser.mImageFaceGetter, null);
		// The plain text of an img span is the single character that stands for the image, so this
		// is the same placeholder that face insertion leaves in the text.
		String faceKey = htmlSpanned.toString();
		Log.d("PairChatActivity", "faceKey:" + faceKey + ",positionInfo:" + positionInfo);
		while (msg.indexOf(faceKey) >= 0 && i < position.length) {
			msg = msg.replaceFirst(faceKey, position[i]);
			i++;
		}

		Log.v("PairChatActivity", "message: " + msg);
		return msg;
	}

	/**
	 * Empty messages append nothing. Otherwise the parser renders faces into the view, and in
	 * forward or unfinished mode its returned string is kept as position info.
	 */
	private void checkReplaceFace(TextView v, String messages) {
		if (TextUtils.isEmpty(messages)) {
			v.append("");
		} else {
			String ret = mEmotionParser.checkReplaceFace(v, messages);

			if (mBForwardOrUnfinished) {
				mUnfinishOrForwardPositionInfo = ret;
			}
		}
	}

	
	/**
	 * Loads a dynamic face cover off the main thread. Type 0 reads from assets under
	 * dynamic_phiz/face/, and other types read the same relative path under the files dir.
	 * inSampleSize 2 halves width and height. A decoded bitmap is cached by image name and posted
	 * as message 501 so the view is set by mViewHandler.
	 */
	private void setDynamicPhizFace(final ImageView faceItem, final DynamicPhiz phiz,
			final HashMap<String, SoftReference<Bitmap>> imageCache) {
		new Thread() {
			public void run() {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				InputStream is = null;
				String facePathInAssets = "dynamic_phiz/face/"
						+ phiz.getFaceImage();
				try {
					if (phiz.getType() == 0) {

						is = mContext.getAssets().open(facePathInAssets);
					} else {
						File ifile;
						ifile = new File(mContext.getFilesDir() + "/"
								+ facePathInAssets);
						// A missing or empty file leaves is null, which sends the code to the
						// download branch below.
						if (ifile.exists() == true && ifile.length() > 0) {
							is = new FileInputStream(ifile);
						}
					}
					if (is != null) {
						Bitmap faceItemBitmap = BitmapFactory
								.decodeStream(is, null, options);
						if (faceItemBitmap != null) {
							synchronized (imageCache) {
								imageCache.put(phiz.getFaceImage(),
										new SoftReference<Bitmap>(faceItemBitmap));
							}
							ImageViewMsgObj iVObj = new ImageViewMsgObj();
							iVObj.bitmap = faceItemBitmap;
							iVObj.image = faceItem;
							mViewHandler
									.sendMessage(mViewHandler.obtainMessage(
											501, 0, 0,
											iVObj));
						}
					} else {
						UserPhotoManager.downloadWithNewThread(phiz.getFaceImage() + "", 5,
								new DownloadCallback(){
							public void onSucceed(String fileId) {
								Log.i("PairChatActivity", "下载动态表情封面成功");
								FileInputStream fis = null;
								try {
									File ifile = new File(
											mContext.getFilesDir() + "/dynamic_phiz/face/" + fileId);
									if (ifile.exists()) {
										if (ifile.length() > 0) {
											// The downloaded copy is decoded without the sample
											// options, so it keeps full size.
											fis = new FileInputStream(ifile);
											Bitmap faceItemBitmap = BitmapFactory
													.decodeStream(fis);
											if (faceItemBitmap != null) {
												Log.d("imgtest,width:" + faceItemBitmap.getWidth());

												synchronized (imageCache) {
													imageCache.put(fileId,
															new SoftReference<Bitmap>(
																	faceItemBitmap));
												}
												ImageViewMsgObj iVObj = new ImageViewMsgObj();
												iVObj.bitmap = faceItemBitmap;
												iVObj.image = faceItem;
												mViewHandler
														.sendMessage(mViewHandler
																.obtainMessage(
																		501,
																		0,
																		0, iVObj));
											} else {
												// Deleting an undecodable or empty file means a
												// later call finds no file and downloads again.
												ifile.delete();
											}
										} else {
											ifile.delete();
										}
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} finally {
									if (fis != null) {
										try {
											fis.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
							}
							public void onFailed(String fileId) {
								Log.w("PairChatActivity", "下载动态表情封面失败");
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Only the stream opened in this thread is closed here.
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Carries a target view and its bitmap through a 501 message; resize is set true only by
	 * downloadAndSetImage.
	 *
     * Groups an ImageView with the bitmap to show in it, for setImage; resize defaults to false,
     * so the view keeps its own layout size unless a caller sets the flag.
	 *
	 * Carries the target view and bitmap through LoadViewHandler's what 501 message to setImage.
	 */
	private class ImageViewMsgObj {
		public ImageView image;
		public Bitmap bitmap;
		public boolean resize = false;
	}

	 /**
	  * Downloads on a new thread, then decodes the file, scales it by screen density and posts it
	  * as message 501 with resize set. A failed download changes nothing.
	  */
	 private void downloadAndSetImage(final ImageView imageView, final String imageFileId,
	            final String savePath) {
	        FileDownloadHelper.DownloadCallBack callBack = new FileDownloadHelper.DownloadCallBack() {
	            @Override
	            public void onDownLoadSuccess(File f) {
	                FileInputStream fis = null;
	                try {
	                    if (f.exists() && imageView != null) {
	                        fis = new FileInputStream(f);
	                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
	                        bitmap = big(bitmap);
	                        ImageViewMsgObj iVObj = new ImageViewMsgObj();
	                        iVObj.bitmap = bitmap;
	                        iVObj.image = imageView;
	                        iVObj.resize = true;
	                        mViewHandler.sendMessage(mViewHandler.obtainMessage(501, 0, 0, iVObj));
	                    }
	                } catch (FileNotFoundException e) {
	                    e.printStackTrace();
	                } finally {
	                    if (fis != null) {
	                        try {
	                            fis.close();
	                        } catch (IOException e) {
	                            e.printStackTrace();
	                        }
	                    }
	                }
	            }

	            @Override
	            public void onDownLoadfail() {

	            }
	        };
	        new Thread() {
	            @Override
	            public void run() {
	                FileDownloadHelper.download(savePath, imageFileId, 3, 10000, callBack);
	            }
	        }.start();
	    }

	    /**
	     * Scales both sides by display density; a 100x80 bitmap at density 2.0 becomes 200x160,
	     * with filtering on. A null input gives null.
	     */
	    private Bitmap big(Bitmap bitmap) {
	        Bitmap bit = null;

	        if (bitmap != null) {
	            final float s = mContext.getResources().getDisplayMetrics().density;

	            Matrix matrix = new Matrix();
	            matrix.postScale(s, s); // 长和宽放大缩小的比例

	            bit = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	        }
	        return bit;
	    }

/*
 * Renders one chat message at a time into a list row and wires up what happens when the user taps
 * the rendered content. processChatContent reads the message kind from the message code and either
 * sets text on the row's TextView or collapses it and adds views to the row's addition layout.
 * Those views come from the media, friend-request, robot-action, big-face and dynamic-face
 * helpers. Tap handlers then route robot actions through dealGotoTypeEvent to a web page, a web
 * app, a profile or the notification tab. The shared Handler receives what-codes 107 and 117
 * posted from these paths, and the scroll state and theme flag fields change how rows are built.
 */

    /**
     * Holds the views of one chat row: msgDirect is the row container, msg the text view, state a
     * status text and msgAddition the layout that receives inflated rich content.
     *
     * Views of one chat row: msgAddition receives the inflated content, and msgDirect carries the
     * whole-row click listener.
     *
     * Built fresh on every bindView call and never stored in the row's tag; it just carries the
     * four views to processChatContent.
     */
    private static class ListRow {
        LinearLayout msgDirect;
        TextView msg;
        TextView state;
        LinearLayout msgAddition;
    }

    /**
     * Does nothing when either the view or the bitmap is null. With resize set, the view's layout
     * size becomes the bitmap's pixel size, so a 120x80 bitmap gives a 120x80 view.
     */
    private void setImage(ImageViewMsgObj entry) {
        ImageView image = entry.image;
        Bitmap bitmap = entry.bitmap;

        if ((null == image) || (null == bitmap)) {
            return;
        }

        image.setImageBitmap(bitmap);

        if (entry.resize) {
            LayoutParams para;
            para = image.getLayoutParams();

            para.width = bitmap.getWidth();
            para.height = bitmap.getHeight();

            image.setLayoutParams(para);
        }
        image.invalidate();
    }

    /**
     * Status 0, 1 and 2 all show the download icon. Any other status shows the lock icon only when
     * the face is not bought, VIP status is not active and the price is nonzero; in every other
     * case the icon is hidden.
     */
    private void setDynamicPhizStatusIcon(DynamicPhiz dynamicPhiz,View v){
        int status = dynamicPhiz.getStatus();
        ImageView imageTag = (ImageView)v.findViewById(R.id.face_tip);
        if(status==2||status ==0||status ==1){
            imageTag.setVisibility(View.VISIBLE);
            imageTag.setImageResource(R.drawable.face_download);
        } else {
            if(!dynamicPhiz.isBuy()&& !Common.isAvailableVipStatus(mContext.getContentResolver())){
                if(dynamicPhiz.getPrice()!=0){
                    imageTag.setVisibility(View.VISIBLE);
                    imageTag.setImageResource(R.drawable.face_locked);
                } else {
                    imageTag.setVisibility(View.GONE);
                }
            } else {
                imageTag.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false when the message code is empty, and also for kind 12 when theme messages are
     * not closed. It returns true otherwise, including for empty content, which is shown as a
     * single space. The message kind comes from Global.getMessageKindFromId on the code and
     * selects the case.
     */
    private boolean processChatContent(ChatMsg chatMsg, ListRow listRow,
                                       LayoutInflater inflator) {
        String content = chatMsg.content;
        boolean isRichText = true;
        String msgId = chatMsg.code;
        if (TextUtils.isEmpty(msgId)) {
            return false;
        }
        if (TextUtils.isEmpty(content)) {
            if (Log.isDebugEnabled()) {
                Log.d("PairChatActivity", "Unexpected: empty msg content - " + chatMsg);
            }

            listRow.msg.setText(" ");
            return true;
        }

        int messageKind = Global.getMessageKindFromId(msgId);
        LayoutParams para = listRow.msg.getLayoutParams();

        switch (messageKind) {
            // multi-media messages
            case 1:
            case 20:
            case 21:
            case 22:
            case 30:
            case 31:
            case 32:
                // Height 0 collapses the text view so that only the media views added to
                // msgAddition show. A malformed or invalid payload is only logged and leaves the
                // row empty.
                para.height = 0;
                listRow.msg.setText("");

                MediaMessage mediaMsg = new MediaMessage(content);
                if (mediaMsg.isBadFormat || !mediaMsg.isValid()) {
                    Log.d("PairChatActivity", "Invalid multi-media message content");
                    Log.v("PairChatActivity", "The content: " + content);
                } else {
                    // Each media item adds its own view, so a message with a text item and an
                    // image item stacks both in msgAddition in payload order.
                    for (MediaObject item : mediaMsg.items) {
                        processMediaObject(chatMsg, item, listRow, inflator);
                    }
                }
                break;

            // plain text
            case 0:
                para.height = LayoutParams.WRAP_CONTENT;
                para.width = LayoutParams.WRAP_CONTENT;
                checkReplaceFace(listRow.msg, content);
                // Passing null removes any click listener set on these views earlier, while the
                // long-click menu listener stays on the text.
                listRow.msgDirect.setOnClickListener(null);
                listRow.msg.setOnLongClickListener(optMenuClickListener);
                break;

            // big face
            case 10:
                listRow.msg.setText("");
                para.height = 0;
                ImageView imageView = new ImageView(this);
                String text = content;
                // Drops the first and last characters, so "[smile]" becomes "smile". The full
                // bracketed content is still the key used for the callback map lookup.
                text = text.substring(1, text.length() - 1);
                BigFaceListener bigImg = new BigFaceListener(text,
                        mCurrentChatFriend.uid);
                BigFaceListener.BigFaceCallBack callBack;
                synchronized (BigFaceListener.mBigFaceCallBackMap) {
                    callBack = BigFaceListener.mBigFaceCallBackMap.get(content);
                }
                // A callback already in the map for this content is reused. Otherwise a new one
                // posts what-code 107 to mHandler when the download returns a bitmap.
                if (callBack == null) {
                    callBack = new BigFaceListener.BigFaceCallBack() {
                        public void onDownLoadSuccess(Bitmap bitmap) {
                            if (bitmap != null) {
                                mHandler.sendEmptyMessage(107);
                            } else {
                                Log.e("PairChatActivity",
                                        "获取大表情图失败，程序有错误!");
                            }
                        }

                        public void onDownLoadfail() {
                        }
                    };
                }

                Bitmap bitmap = bigImg.getLargeBitmap(callBack);

                // A null bitmap means the image is not yet available, so the refresh placeholder
                // is shown until the callback fires.
                if (null == bitmap) {
                    Log.v("PairChatActivity", "FACE callBack is null");
                    imageView.setImageResource(R.drawable.face_download_refresh);
                } else {
                    imageView.setImageBitmap(bitmap);
                }

                listRow.msgAddition.addView(imageView, new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                break;
            // friend request
            case 2:
                // A type other than 0 gets the full request card from processFriendAsk. Type 0
                // shows only the fixed request text.
                if (chatMsg.type != 0) {
                    para.height = 0;
                    listRow.msg.setText("");
                    processFriendAsk(chatMsg, listRow, inflator);
                } else {
                    para.height = LayoutParams.WRAP_CONTENT;
                    content = getString(R.string.chatMsg_send_ask_friend);
                    listRow.msg.setText(content);
                    listRow.msg.setOnClickListener(null);
                    listRow.msgDirect.setOnClickListener(null);
                    listRow.msg.setOnLongClickListener(optMenuClickListener);
                }
                break;
            // friend request agreed
            case 3:
                para.height = LayoutParams.WRAP_CONTENT;
                content = getString(R.string.chatMsg_send_agree_friend_ask);
                listRow.msg.setText(content);
                listRow.msg.setOnClickListener(null);
                listRow.msgDirect.setOnClickListener(null);
                listRow.msg.setOnLongClickListener(optMenuClickListener);
                break;
            // friend request rejected
            case 4:
                para.height = LayoutParams.WRAP_CONTENT;
                content = getString(R.string.chatMsg_send_reject_friend_ask);
                listRow.msg.setText(content);
                listRow.msg.setOnClickListener(null);
                listRow.msgDirect.setOnClickListener(null);
                listRow.msg.setOnLongClickListener(optMenuClickListener);
                break;
            case 8:
                para.height = LayoutParams.WRAP_CONTENT;
                listRow.msg.setText(content);
                listRow.msg.setOnClickListener(null);
                listRow.msgDirect.setOnClickListener(null);
                listRow.msg.setOnLongClickListener(optMenuClickListener);
                break;
            case 9://设置主题消息
                para.height = LayoutParams.WRAP_CONTENT;
                listRow.msg.setText(R.string.update_wall_paper);
                listRow.msg.setOnClickListener(null);
                listRow.msgDirect.setOnClickListener(null);
                listRow.msg.setOnLongClickListener(optMenuClickListener);
                break;
            // robot action message
            case 11:
            	listRow.msg.setText("");
                para.height = 0;
                processRobotActionContent(chatMsg, listRow, inflator);
                listRow.msg.setOnLongClickListener(optMenuClickListener);
                break;

            // dynamic face
            case 13:
                listRow.msg.setText("");
                para.height = 0;
                // The GIF view is sized from the GIF's own width and height rather than
                // WRAP_CONTENT.
                GIFView gif = makeDynamicPhiz(content, chatMsg.id);
                listRow.msgAddition.addView(gif, new LayoutParams(gif.getGifWidth(),gif.getGifHeight()));
                listRow.msgAddition.setOnClickListener(null);
                listRow.msgDirect.setOnClickListener(null);

                break;

            // top text (theme) message
            case 12:
                // The top text is posted through the handler instead of being drawn in this row.
                if (!mIsCloseThemeMsg) {
                    processTopTextContent(chatMsg);
                    isRichText = false;
                }
                break;
            default:
                Log.d("PairChatActivity", "Unkown message type in message id - " + msgId);
                para.height = LayoutParams.WRAP_CONTENT;
                listRow.msg.setText(content);
                listRow.msg.setOnClickListener(null);
                listRow.msgDirect.setOnClickListener(null);
                break;
        }

        return isRichText;
    }

    /**
     * Example: content "[abc_01]" becomes fileName "abc_01", subId {"abc","01"} and path
     * "dynamic_phiz/abc/abc_01.gif". The asset folder is searched only when the name has an
     * underscore, and findInner becomes 1 when a folder named "abc" exists among the
     * "dynamic_phiz" assets.
     */
    private GIFView makeDynamicPhiz(String content, int id) {
        String fileName = content.replace("[", "").replace("]", "");
        String[] subId = fileName.split("_");
        String path = "dynamic_phiz/" + subId[0] + "/" + fileName + ".gif";

        int findInner = 0;

        if (subId.length > 1) {
            // 判断如果是内置表情
            try {
                String[] data = this.getResources().getAssets().list("dynamic_phiz");
                // This loop's own i hides the field i and leaves the field unchanged.
                for (int i = 0; i < data.length; i++) {
                    if (data[i].equals(subId[0])) {
                        findInner = 1;
                        break;
                    }
                }
            } catch (IOException e) {
                Log.e("PairChatActivity", "get dynamic_phiz fail !!!" ,e);
            }
        }

        GIFView gifView;
        boolean play = true;
        if (mCurrentScrollState == OnScrollListener.SCROLL_STATE_FLING) {
            play = false;
        }
        gifView = new GIFView(this, path, findInner, id, play);
        gifView.setId(id);
        // When GIFView reports the file missing, it is downloaded under the app's files dir. This
        // happens only if the resolved path stays inside files/dynamic_phiz, so a name containing
        // ".." that climbs out is logged and not fetched.
        if (!gifView.isFind()) {
            File phizDir = new File(getFilesDir(), "dynamic_phiz");
            if (isInsideFolder(phizDir, new File(getFilesDir(), path))) {
                downloadAndSetImage(gifView, fileName, getFilesDir() + "/" + path);
            } else {
                Log.w("PairChatActivity", "Invalid dynamic_phiz name - " + fileName);
            }
        }

        return gifView;

    }

    /**
     * Compares canonical paths, so "." and ".." segments are resolved first. The appended
     * separator stops a sibling such as "dynamic_phiz2/x" from matching base "dynamic_phiz". An
     * IOException during resolution counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the text shown for TEXT items and for unsupported types, and null for image,
     * location and voice items, whose helpers build their own views.
     */
    private String processMediaObject(ChatMsg msg, MediaObject item,
                                      ListRow listRow, LayoutInflater inflator) {
        String msgId = msg.code;

        String content = null;
        switch (item.type) {
            case txt:
                content = item.fullText;
                processTextContent(content, inflator, listRow);
                break;

            case img:
                processImageContent(item, msgId, inflator, listRow);
                break;

            case loc:
                processLocationContent(item, msgId, inflator, listRow, msg);
                break;

            case voice:
                processVoiceContent(item, msgId, msg, inflator, listRow);
                break;

            default:
                content = getString(R.string.unsupport_content_old_version);
                processTextContent(content, inflator, listRow);
                listRow.msg.setOnClickListener(null);
                break;
        }
        return content;
    }

    /**
     * A content string that is not valid JSON is logged and nothing is added to the row. Missing
     * numeric fields read as 0 and missing strings as empty through optInt and optString.
     */
    private void processFriendAsk(ChatMsg msg, ListRow listRow,
                                  LayoutInflater inflator) {
        JSONObject contentJsonObject;
        try {
            contentJsonObject = new JSONObject(msg.content);
            Log.v("PairChatActivity", "get the ask profile contentJson is: "
                    + contentJsonObject);
        } catch (JSONException e) {
            Log.e("PairChatActivity", "processFriendAsk,json error:" + msg.content);
            return;
        }
        final int uid = contentJsonObject.optInt("uid");
        final String hi_msgString = contentJsonObject.optString("hiMsg");
        final int sex = contentJsonObject.optInt("sex");
        String avatarFileIds = contentJsonObject.optString("photoids");

        View view_friendAsk = inflator.inflate(R.layout.chat_content_friend_ask, null);
        // 昵称
        TextView user_nameTextView = (TextView) view_friendAsk.findViewById(R.id.textView_userName);

        // The local contact's display name wins over the nickName sent in the request. The
        // nickName is used when the uid is unknown locally or the lookup returns null.
        if (ChatFriend.containsUid(mResolver, uid) > 0) {
            // 如果本地已经存在此人，找出此人，显示ta的名字
            ChatFriend chatFriend = ChatFriend.getChatFriendByUid(mResolver,
                    uid);
            if (chatFriend != null) {
                user_nameTextView.setText(chatFriend.getPossibleName());
            } else {
                user_nameTextView.setText(contentJsonObject.optString("nickName"));
            }

        } else {
            // 本地缓存没有此人，则显示他的nickName
            user_nameTextView.setText(contentJsonObject.optString("nickName"));
        }

        // 所加好友时验证消息
        TextView hi_msgTextView = (TextView) view_friendAsk.findViewById(R.id.textView_hi_msg);
        hi_msgTextView.setText(hi_msgString);

        // KID
        TextView kid_TextView = (TextView) view_friendAsk.findViewById(R.id.textView_KID);
        kid_TextView.setText(getString(R.string.kk_code,
                contentJsonObject.optString("account_id")));
        // 填入头像
        ImageView imageView_avatar = (ImageView) view_friendAsk
                .findViewById(R.id.imageView_avater);
        // The first file id from the photoids string picks the photo. The cache entry for this uid
        // is removed before the loader runs.
        String mainPhoto = SU.getFirstAvatarFileId(avatarFileIds);
        Log.v("PairChatActivity", "photoId: " + mainPhoto);
        AvatarLoader mAvatarLoader = new AvatarLoader();
        AvatarCache.remove(uid);
        mAvatarLoader.loadPhoto(uid, sex, imageView_avatar, mainPhoto);

        // 添加朋友类型
        ImageView friendshipImageView = (ImageView) view_friendAsk.findViewById(R.id.imageView_friendShip);
        TextView friendshipTextView = (TextView)view_friendAsk.findViewById(R.id.textView_friendShip);
        String friendShipTypeString = contentJsonObject.optString("friendShipType");
        FriendShipType ship = FriendShipType.FindFriend;
        // An empty type, or a name that is not a constant, keeps FindFriend. FindFriend shares its
        // branch with default, so any other unlisted constant shows the find-friend icon and text.
        if (!TextUtils.isEmpty(friendShipTypeString)) {
        	try {
        		ship = FriendShipType.valueOf(friendShipTypeString);
        	} catch (IllegalArgumentException e) {
        	}
        }
        String friendShipTipString = getString(R.string.last_msg_friend_request);
        switch (ship) {
		case FindFriend:
		default:
			friendshipImageView.setImageResource(R.drawable.find_friend_ask_icon);
			friendshipTextView.setText(friendShipTipString + getString(R.string.tab_find));
			break;
		case CommonFriend:
			friendshipImageView.setImageResource(R.drawable.maybe_friend_ask_icon);
			friendshipTextView.setText(friendShipTipString + getString(R.string.tab_maybe_friend));
			break;
		case LBS:
			friendshipImageView.setImageResource(R.drawable.around_friend_ask_icon);
			friendshipTextView.setText(friendShipTipString + getString(R.string.location_friend_title));
			break;
		}
        
        // 点击进入对方资料界面
        view_friendAsk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PairChatActivity.this, UserProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("uid", uid);
                intent.putExtra("fromRequestMsg", "view_friendAsk");
                // 添加朋友时，所添加朋友的备注信息
                intent.putExtra("hiMsg", hi_msgString);
                PairChatActivity.this.startActivity(intent);
            }
        });

        view_friendAsk.setOnLongClickListener(optMenuClickListener);
        listRow.msgAddition.addView(view_friendAsk);

    }


    /**
     * Empty content posts nothing. Otherwise what-code 117 goes to the UI handler with the content
     * as its obj.
     */
    private void processTopTextContent(ChatMsg msg) {
        Log.d("PairChatActivity", "process top text content is: " + msg.content);
        if (!SU.isEmpty(msg.content)) {
            this.mHandler.sendMessage(this.mHandler.obtainMessage(
                    117, msg.content));
        }
    }

    /**
     * Prepares and sends on a new background thread. Content that does not parse as a valid media
     * message is sent as the plain kind 12 command. Valid media gets that command attached as
     * messageCommand, with mediaStatus 2, and the media message is sent instead.
     */
    private void sendThemeNotiMessage(final String content) {
        new Thread() {

            @Override
            public void run() {
                int sendSc = 0;
                MediaMessage mediaMsg = new MediaMessage(content);
                if (mediaMsg.isBadFormat || !mediaMsg.isValid()) {
                    sendMessageOut(ChatMsg.prepareSendMessage(
                            12, content,
                            mFriendUid, mResolver, sendSc));
                } else {
                    mediaMsg.mediaStatus = 2;
                    mediaMsg.messageCommand = ChatMsg.prepareSendMessage(
                            12, content,
                            mFriendUid, mResolver, sendSc);
                    sendMessageOut(mediaMsg);
                }
            }

        }.start();
    }

    private void processRobotActionContent(ChatMsg msg, ListRow listRow,
                                           LayoutInflater inflator) {
        LinearLayout linearLayout = (LinearLayout) inflator
                .inflate(R.layout.chat_content_nolink_text, null);
        listRow.msgAddition.addView(linearLayout);
        TextView messageTextView = (TextView) linearLayout
                .findViewById(R.id.msg_content_nolink_text);
        // The text is capped at four sevenths of the screen width, for example 411 px on a 720 px
        // screen.
        messageTextView.setMaxWidth(mScreenWidth * 4 / 7);
        actionMessage = RobotActionMessage.getRobotActionMessage(msg.content);
        if (actionMessage != null) {
            messageTextView.setText(actionMessage.desc);
            // The parsed message is stored as each view's tag, and the click handlers read it back
            // from the clicked view. A tap therefore acts on that row's message, not on the shared
            // field that later rows replace. A null parse adds an empty text view with no tap
            // action.
            linearLayout.setTag(actionMessage);
            linearLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dealGotoTypeEvent((RobotActionMessage) v.getTag());
                }
            });
            listRow.msgDirect.setTag(actionMessage);
            listRow.msgDirect.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dealGotoTypeEvent((RobotActionMessage) v.getTag());
                }
            });
        }
    }

    /**
     * Dispatches on gotoType: "openwebapp", "web", "space" and "ntf" each open a different
     * destination, and any other value does nothing.
     */
    private void dealGotoTypeEvent(RobotActionMessage actionMessage) {
        if (actionMessage.gotoType.equals("openwebapp")) {
            jumpToWebApp(actionMessage);
        }else if (actionMessage.gotoType.equals("web")) {
            jumpToWeb(actionMessage.webLink);
        }else if (actionMessage.gotoType.equals("space")) {
            jumpToUserProfile(actionMessage);
        }else if (actionMessage.gotoType.equals("ntf")) {
            jumpToSystemNotiMsgFace();
        }
    }

    /**
     * The profile is filled only from fields carried in the robot message, with no local lookup,
     * before it is handed to Common.goFriendProfile.
     */
    private void jumpToUserProfile(RobotActionMessage actionMessage) {
        ChatFriend chatFriend = new ChatFriend();
        chatFriend.profile = new Profile();
        chatFriend.profile.uid = actionMessage.toUid;
        chatFriend.profile.accountId = actionMessage.toAccount;
        chatFriend.profile.nickName = actionMessage.nickName;
        chatFriend.profile.sex=actionMessage.sex;
        chatFriend.profile.starSign = actionMessage.constellation;
        chatFriend.profile.weiboBind = actionMessage.weiboBind;
        chatFriend.profile.morePhoto  = actionMessage.morePhoto;
        chatFriend.profile.avatarFileId = actionMessage.photoId;
        chatFriend.profile.time = actionMessage.time;
        chatFriend.profile.modifyTime = actionMessage.lastModifyDateTime;

        Common.goFriendProfile(mContext,chatFriend);
    }
    /**
     * Empty URLs are rejected, and the URL is trimmed before parsing and opened with a plain
     * ACTION_VIEW intent.
     */
    private void jumpToWeb(String url) {
        if (SU.isEmpty(url)) {
            Log.w("PairChatActivity", "Empty url");
            return;
        }

        Uri uri = Uri.parse(url.trim());
        if (uri == null) {
            Log.w("PairChatActivity", "Invalid url - " + url);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mContext.startActivity(intent);
    }

    /**
     * Without an app path nothing is opened. The id, full-screen flag, name and path are passed
     * through as received.
     */
    private void jumpToWebApp(RobotActionMessage actionMessage) {
        if (SU.isEmpty(actionMessage.appPath)) {
            Log.w("PairChatActivity", "Unexpected: not appPath for open webapp !!!");
            return;
        }

        WebHelper.startWebAppWithPath(mContext,actionMessage.appId,actionMessage.isFullScreen,
                actionMessage.appName,actionMessage.appPath);
    }

    /**
     * The preference flag and the static tab index are set before the intent starts
     * MainTabActivity, so both are in place when that activity runs.
     */
    private void jumpToSystemNotiMsgFace() {
        KKPreferenceManager.setIsNeedSkipToSystemNotification(true);
        MainTabActivity._mCurrentTab = 1;
        Intent intent = new Intent(mContext,MainTabActivity.class);
        startActivity(intent);
    }

/*
 * Builds the message-specific part of each chat list row (image, voice, location or text) and
 * plays voice messages. Each process*Content method inflates a content layout into the row's
 * msgAddition container and attaches click and long-click listeners. Voice playback runs through
 * playVoiceInView, then playVoiceRecorder, then playVoiceRecorderInternal on a background thread.
 * The fields mChatMsg, mIconImageView and mVoiceFileId track the one voice being played, and
 * stopPlayRecorder clears them. Completion or failure of playback is reported to mVoiceHandler,
 * and mLastRetryFileDownloadTime throttles download retries for both images and voices.
 */

    private void processImageContent(final MediaMessage.MediaObject mediaObject, final String messageId,
            LayoutInflater inflator, final ListRow listRow) {
        // 展示照片
        final String fileId = mediaObject.fileId;
        LinearLayout imageContent = (LinearLayout) inflator.inflate(R.layout.chat_content_image, null);
        listRow.msgAddition.addView(imageContent);
        ImageView imageView = (ImageView) imageContent.findViewById(R.id.msg_content_image);
        // The message id tag lets optMenuClickListener tell which message was long-pressed.
        imageView.setTag(messageId);
        imageView.setOnLongClickListener(optMenuClickListener);

        View.OnClickListener imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imageFilePath = getImagePath(fileId);
                File image = new File(imageFilePath);
                // A local file counts as complete only if its length reaches the size recorded in
                // the media object. A partially downloaded file falls through to the retry branch.
                if (image.exists() && image.length() >= mediaObject.size) {
                    // Disabling transcript mode keeps the list from scrolling to the bottom while
                    // the large image is shown.
                    mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                    isGoShowPhotoInfo = true;
                    MediaShowHelper.showLargeActualImage(mContext, imageFilePath);
                } else {
                    // Images flagged as too small show their own toast and never start a download.
                    if (mediaObject.isImageAndSizeLittle()) {
                        SU.showOwnToast(mContext, R.string.receive_image_little_size);
                    } else {
                        SU.showOwnToast(mContext, R.string.content_image_not_exist);
                        // 防止用户多次点击查看原图消息，造成不断加入到线程池之中
                        if (System.currentTimeMillis() - mLastRetryFileDownloadTime < 3000l) {
                            return;
                        }
                        mLastRetryFileDownloadTime = System.currentTimeMillis();
                        // An empty file is deleted before retrying. A non-empty partial file is
                        // left for downloadMedia to handle.
                        if (image.length() == 0) {
                            image.delete();
                        }
                        // Downloads off the UI thread. On success the stored status becomes 2; on
                        // failure nothing is recorded, so a later tap retries.
                        new Thread() {
                            public void run() {
                                if (MediaFileManager.downloadMedia(mediaObject)) {
                                    DBHelper.updateMediaStatus(mResolver, messageId, 2);
                                }
                            }
                        }.start();
                    }
                }
            }
        };
        imageView.setOnClickListener(imageClickListener);

        // Tapping anywhere on the row acts like tapping the image.
        listRow.msgDirect.setOnClickListener(imageClickListener);

        // 显示略缩图
        MediaShowHelper.processImageShow(this, imageContent, imageView, mediaObject.thumb, fileId);
    }

    private void processVoiceContent(final MediaMessage.MediaObject mediaObject, final String messageId,
            final ChatMsg chatMsg, LayoutInflater inflator, ListRow listRow) {
        // 展示语音
        ViewGroup voiceContent = (ViewGroup) inflator.inflate(R.layout.chat_content_voice, null);
        voiceContent.setTag(messageId);
        voiceContent.setOnLongClickListener(optMenuClickListener);
        listRow.msgAddition.addView(voiceContent);
        // 语音图标
        final ImageView voiceStatusView = (ImageView) voiceContent.findViewById(R.id.msg_content_voice_status);
        // 处理item播放肖像
        LinearLayout parentView = (LinearLayout) listRow.msgAddition.getParent().getParent().getParent();

        // chatMsg.type: 1代表收，0代表发
        final ImageView mPlayingImageView;
        // The avatar picked here is swapped during playback and later restored by resetPlayView
        // with the matching photo.
        if (chatMsg.type == 1) {
            mPlayingImageView = (ImageView) parentView.findViewById(R.id.person_icon2);
        } else {
            mPlayingImageView = (ImageView) parentView.findViewById(R.id.person_icon);
        }
        final ImageView playVoiceImageView = mPlayingImageView;
        // The code is cleared before the other checks, so a new voice that cannot auto-play now
        // will not auto-play later either.
        if (chatMsg.code.equals(mNewComingMediaCode)) {
            mNewComingMediaCode = null;
            // Auto-play needs input type 1, no voice already tracked, and no recording in
            // progress.
            if (mCurInputType == 1 && mChatMsg == null // 当前无其它语音播放
                    && !_isRecorderActionStarted.get()) {
                // 播放提示音
                playVoiceStatusSound("receive.mp3");
                if (!_isMediaPausedForCall) {
                    playVoiceInView(voiceStatusView, chatMsg, mediaObject.fileId, playVoiceImageView);
                }
                mHandler.sendEmptyMessage(107);
            }
        }

        // 显示语音长度
        final TextView voiceLengthTx = (TextView) voiceContent.findViewById(R.id.msg_content_voice_tag);
        voiceLengthTx.setText(mediaObject.timeLong);
        View.OnClickListener voiceListen = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A player is active. Tapping the playing row's avatar stops it; tapping another
                // row stops the current voice and plays this one.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    if (PairChatActivity.this.mIconImageView != null) {
                        if (PairChatActivity.this.mIconImageView == playVoiceImageView) {
                            Log.d("PairChatActivity", "点击的是自己的item全局的ImageView为： "
                                    + String.valueOf(PairChatActivity.this.mIconImageView)
                                    + ",点击的ImageView为：" + String.valueOf(playVoiceImageView));
                            stopPlayRecorder(chatMsg.type, playVoiceImageView, true);
                        } else {
                            Log.d("PairChatActivity", "点击的是除正在播放外的item");
                            stopPlayRecorder(mChatMsg.type, mIconImageView, true);
                            playVoiceInView(voiceStatusView, chatMsg, mediaObject.fileId, playVoiceImageView);
                        }
                    } else {
                        // 此种情况应该不存在
                        Log.w("PairChatActivity", "PairChatActivity.this.iconImageView == null");
                    }
                } else {
                    // 开始播放录音
                    final String voiceFilePath = MediaFileManager.getLocalMediaPathfile(mediaObject.fileId);
                    File voicefile = new File(voiceFilePath);
                    if (voicefile.exists() && voicefile.length() > 0) {
                        Log.d("PairChatActivity", "mChatMsg:" + String.valueOf(mChatMsg));
                        // Any voice still tracked is stopped and its fields are cleared before the
                        // new one starts.
                        if (mChatMsg != null) {
                            stopPlayRecorder(mChatMsg.type, mIconImageView, true);
                        }
                        playVoiceInView(voiceStatusView, chatMsg, mediaObject.fileId, playVoiceImageView);
                    } else {
                        // A missing sent voice is only logged. A missing received voice shows a
                        // toast and starts a throttled download.
                        if (chatMsg.type == 0) {
                            Log.d("PairChatActivity", "Unexpected: the send voice doex nost exist - "
                                    + mediaObject.fileId);
                        } else {
                            SU.showOwnToast(mContext, R.string.content_voice_not_exist);
                            // 把语音消息加入下载中
                            // 防止用户再次点击语音消息，造成不断加入到线程池之中
                            if (System.currentTimeMillis() - mLastRetryFileDownloadTime < 2000l) {
                                return;
                            }
                            mLastRetryFileDownloadTime = System.currentTimeMillis();
                            new Thread() {
                                public void run() {
                                    // After a successful download, the stored status becomes 2 and
                                    // mHandler is sent 107.
                                    if (MediaFileManager.downloadMedia(mediaObject)) {
                                        DBHelper.updateMediaStatus(mResolver, messageId, 2);
                                        mHandler.sendEmptyMessage(107);
                                    }
                                }
                            }.start();
                        }
                    }
                    // Refreshes the status icon after the click, since playVoiceInView may have
                    // set mediaStatus to 3.
                    MediaShowHelper.processVoiceShow(voiceStatusView, chatMsg);
                }
            }
        };
        voiceContent.setOnClickListener(voiceListen);
        voiceStatusView.setOnClickListener(voiceListen);
        voiceLengthTx.setOnClickListener(voiceListen);
        listRow.msgDirect.setOnClickListener(voiceListen);
        voiceContent.setOnLongClickListener(optMenuClickListener);
        voiceStatusView.setOnLongClickListener(optMenuClickListener);
        voiceLengthTx.setOnLongClickListener(optMenuClickListener);

        // Draws the initial status icon from the message's current mediaStatus.
        MediaShowHelper.processVoiceShow(voiceStatusView, chatMsg);
    }

    private void processLocationContent(final MediaMessage.MediaObject mediaObject,
            final String messageId, final LayoutInflater inflator, final ListRow listRow, final ChatMsg chatMsg) {
        // 地理位置的展示
        final String geo = mediaObject.geo;
        // 内容处理
        if (chatMsg.type == 0) {
            final LinearLayout locationContent = (LinearLayout) inflator.inflate(R.layout.chat_content_location, null);
            ImageView iv_mapImage = (ImageView) locationContent.findViewById(R.id.iv_mapImage);
            listRow.msgAddition.addView(locationContent);
            // 获取详细地址状态
            final TextView tv_mapImageState = (TextView) (locationContent.findViewById(R.id.tv_mapImageState));
            final ProgressBar progressBar = (ProgressBar) locationContent.findViewById(R.id.prog_mapImageState);
            // The custom spinner drawable is set only when Config.isRecorderNewNeeded() is false.
            if (!Config.isRecorderNewNeeded()) {
                progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar));
            }
            // State 6 shows the placeholder map and the state text without a spinner. State 2
            // shows a spinner and requests the map. State 5 shows the decoded thumbnail, which
            // opens the map when tapped.
            if (chatMsg.getMapState == 6) {
                iv_mapImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_not_found));
                tv_mapImageState.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else if (chatMsg.getMapState == 2) {
                iv_mapImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_not_found));
                tv_mapImageState.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                getMyAddressMap(messageId, false, true);
            } else if (chatMsg.getMapState == 5) {
                progressBar.setVisibility(View.GONE);
                tv_mapImageState.setVisibility(View.GONE);
                iv_mapImage.setBackgroundDrawable(null);
                Bitmap bitmap = ImageUtils.decodeBase64String2Bitmap(mediaObject.thumb);
                if (bitmap != null) {
                    iv_mapImage.setImageBitmap(bitmap);
                }
                iv_mapImage.setOnClickListener(getLocationReadyOnClickListener(geo));
                iv_mapImage.setTag(messageId);
                iv_mapImage.setOnLongClickListener(optMenuClickListener);
                // 将listView转换为自动滚动
                mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            }

            // If geo is still the placeholder or there is no thumbnail, tapping the map or the
            // state text shows the spinner, drops this message's bundle entry, and asks
            // getMyAddressMap again with the first flag set. This replaces the click listener set
            // in state 5.
            if ("location_send_prepare".equals(geo)) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tv_mapImageState.setVisibility(View.VISIBLE);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        bundle.remove(chatMsg.code);
                        getMyAddressMap(messageId, true, false);
                    }
                };
                tv_mapImageState.setOnClickListener(listener);
                locationContent.findViewById(R.id.iv_mapImage).setTag(messageId);
                locationContent.findViewById(R.id.iv_mapImage).setOnLongClickListener(optMenuClickListener);
                locationContent.findViewById(R.id.iv_mapImage).setOnClickListener(listener);
            } else if (TextUtils.isEmpty(mediaObject.thumb)) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tv_mapImageState.setVisibility(View.VISIBLE);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        bundle.remove(chatMsg.code);
                        getMyAddressMap(messageId, true, false);
                    }
                };
                tv_mapImageState.setOnClickListener(listener);
                locationContent.findViewById(R.id.iv_mapImage).setTag(messageId);
                locationContent.findViewById(R.id.iv_mapImage).setOnLongClickListener(optMenuClickListener);
                locationContent.findViewById(R.id.iv_mapImage).setOnClickListener(listener);
            }
        } else if (chatMsg.type == 1) {
            // 先展示转换的位置地址，之后展示位置图片
            LinearLayout locationContent = (LinearLayout) inflator.inflate(R.layout.chat_content_location, null);
            listRow.msgAddition.addView(locationContent);
            // 展示位置地址
            LinearLayout textContent = (LinearLayout) inflator.inflate(R.layout.chat_content_text, null);
            listRow.msgAddition.addView(textContent);

            TextView textView = (TextView) textContent.findViewById(R.id.msg_content_text);
            final TextView tv_mapImageState = (TextView) (locationContent.findViewById(R.id.tv_mapImageState));
            // A received placeholder geo only shows the invalid-position text, with no click
            // action.
            if ("location_send_prepare".equals(geo)) {
                if (textView != null) {
                    checkReplaceFace(textView, getString(R.string.receive_pos_invalid));
                }
            } else if (TextUtils.isEmpty(mediaObject.thumb)) {
                if (textView != null) {
                    checkReplaceFace(textView, getString(R.string.click_scan_pos_map));
                }
                textView.setOnLongClickListener(optMenuClickListener);
                textView.setOnClickListener(getLocationReadyOnClickListener(geo));
            } else {
                textView.setVisibility(View.GONE);
                tv_mapImageState.setVisibility(View.GONE);
                ImageView iv_mapImage = (ImageView) locationContent.findViewById(R.id.iv_mapImage);
                if (!TextUtils.isEmpty(mediaObject.thumb)) {
                    // The thumbnail is a Base64 string; if decoding fails (null bitmap), the image
                    // stays empty.
                    Bitmap bitmap = ImageUtils.decodeBase64String2Bitmap(mediaObject.thumb);
                    if (bitmap != null) {
                        iv_mapImage.setImageBitmap(bitmap);
                    }
                } else {
                    File imageFile = new File(MediaFileManager.getLocalMediaPathfile(mediaObject.fileId));
                    if (imageFile.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                        iv_mapImage.setImageBitmap(bitmap);
                    } else {
                        // 用progress来标识正在获取图片
                        locationContent.findViewById(R.id.prog_mapImageState).setVisibility(View.VISIBLE);
                    }
                }
                // 点击图片时进行地图查看
                iv_mapImage.setOnClickListener(getLocationReadyOnClickListener(geo));
                iv_mapImage.setOnLongClickListener(optMenuClickListener);
            }
        }
        // Clears the whole-row listener, so for location rows only the inner views respond to
        // taps.
        listRow.msgDirect.setOnClickListener(null);
    }

    private View.OnClickListener getLocationReadyOnClickListener(final String geo) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parses the geo string into a point, then tries Google Maps. Any exception falls
                // back to showing the point in a browser map.
                GeoPoint point = LocationHelper.transferString2GeoPoint(geo);
                try {
                    LocationHelper.switchToGoogleMap(PairChatActivity.this, point);
                } catch (Exception e) {
                    LocationHelper.switchToMapBrowser(PairChatActivity.this, point);
                }

            }
        };
    }

    private void processTextContent(final String content, LayoutInflater inflator, ListRow listRow) {
        LinearLayout textContent = (LinearLayout) inflator.inflate(R.layout.chat_content_text, null);
        listRow.msgAddition.addView(textContent);
        TextView textView = (TextView) textContent.findViewById(R.id.msg_content_text);
        // Caps the bubble width at 4/7 of the screen; for example, 720 px gives 2880 / 7 = 411 px
        // with integer division.
        textView.setMaxWidth(mScreenWidth * 4 / 7);
        checkReplaceFace(textView, content);
    }

    private void playVoiceInView(final ImageView voiceStatus, final ChatMsg chatMsg, final String voiceFileId,
            final ImageView iconImageView) {
        Log.d("PairChatActivity", "Play voice: " + chatMsg.code + ", " + voiceFileId + ", " + chatMsg.type);

        // These fields are set before playback starts, so click handlers and the completion
        // listener can find the current voice and its avatar.
        mIconImageView = iconImageView;
        mVoiceFileId = voiceFileId;
        mChatMsg = chatMsg;

        // 要重置语音消息的未点击的样式
        if (voiceStatus != null) {
            voiceStatus.setVisibility(View.GONE);
        }

        // 播放状态指示
        chatMsg.mediaStatus = 3;
        DBHelper.updateMediaStatus(mResolver, chatMsg.code, 3);

        // 播放语音文件
        playVoiceRecorder(iconImageView, voiceFileId, chatMsg.type);

    }

    private boolean isVoicePlaying(String accessMsgCode) {
        // True only when the tracked message code matches accessMsgCode (ignoring case) and the
        // player is actually playing.
        return mChatMsg != null && mMediaPlayer != null && mChatMsg.code != null
                && mChatMsg.code.equalsIgnoreCase(accessMsgCode) && mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    final void stopPlayRecorder(int type, ImageView mPlayingImageView, boolean isNeedResetParam) {
        // Setting this first makes the completion listener ignore this stop.
        mIsUserStopPlayVoice = true;
        resetPlayView(mPlayingImageView, mChatMsg.type);
        if (mMediaPlayer != null) {
            try {
                // The stop sound plays only if the voice was really playing, on the same route
                // (earpiece or speaker) as playback. Exceptions from the player are logged and do
                // not prevent the reset below.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    Log.i("PairChatActivity", "mediaplayer 执行stop");
                    if (!mIsHorn) {
                        playVoiceStatusSoundInEar("stop.mp3");
                    } else if (mIsHorn) {
                        playVoiceStatusSound("stop.mp3");
                    }
                }
            } catch (Exception ex) {
                Log.d("PairChatActivity", "stop media player error", ex);
            }
        }
        // Passing true clears mIconImageView, mVoiceFileId and mChatMsg, so the next tap starts
        // fresh.
        if (isNeedResetParam) {
            resetListenModeParam();
        }
    }

    private void resetPlayView(ImageView iconImageView, int type) {
        if (iconImageView != null) {
            // A received message (type 1) gets the friend's photo back, and any other type gets
            // the user's own photo.
            if (type == 1) {
                iconImageView.setImageBitmap(mFriendPhoto);
            } else {
                iconImageView.setImageBitmap(mMyPhoto);
            }
            // Removes the stop-on-tap listener that playVoiceRecorder put on the avatar.
            iconImageView.setOnClickListener(null);
            Log.i("PairChatActivity", "resetPlayView: " + iconImageView);
        } else {
            Log.e("PairChatActivity", "iconImageView 为 null");
        }
    }

    private void playVoiceRecorder(final ImageView iconImageView, final String voiceFileId, final int type) {
        // When the activity is not in the foreground, nothing starts, although playVoiceInView has
        // already set the tracking fields and status 3.
        if (!mIsThisActivityShowing) {
            return;
        }
        // While playing, tapping the avatar stops the voice and clears its tracking fields.
        iconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayRecorder(type, (ImageView) v, true);
            }
        });
        mVoiceHandler.obtainMessage(5, iconImageView).sendToTarget();
        // prepare() blocks, so the player is set up and started on a new thread rather than the UI
        // thread.
        new Thread() {
            public void run() {
                playVoiceRecorderInternal(iconImageView, voiceFileId, type);
            }
        }.start();
    }

    private void resetListenModeParam() {
        Log.i("PairChatActivity", "mIconImageView被赋值为null");
        mIconImageView = null;
        mVoiceFileId = null;
        mChatMsg = null;
    }

    private void playVoiceRecorderInternal(final ImageView iconImageView, final String voiceFileId, final int type) {
        try {
            // One MediaPlayer is created lazily and reused; the completion listener is replaced on
            // every play.
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.e("PairChatActivity", "播放发生错误");
                        return false;
                    }
                });
            }
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // 用户主动停止播放时，不再处理播放结束
                    if (!mIsUserStopPlayVoice) {
                        Log.d("PairChatActivity", "============播放结束==========" + String.valueOf(mChatMsg) + " "
                                + String.valueOf(mIconImageView));
                        if (mChatMsg != null) {
                            mVoiceHandler.obtainMessage(4, mChatMsg.type, 0, mIconImageView).sendToTarget();
                            if (!mIsHorn) {
                                playVoiceStatusSoundInEar("stop.mp3");
                            } else if (mIsHorn) {
                                playVoiceStatusSound("stop.mp3");
                            }
                        }
                    }
                }
            });

            String voiceFilePath = MediaFileManager.getLocalMediaPathfile(voiceFileId);
            // reset() returns the reused player to its idle state, which setDataSource requires.
            // The stream type is chosen before prepare().
            mMediaPlayer.reset();
            if (!mIsHorn) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            } else if (mIsHorn) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mMediaPlayer.setDataSource(voiceFilePath);
            mMediaPlayer.prepare();
            // Cleared just before start(), so an earlier user stop does not suppress this voice's
            // completion handling.
            mIsUserStopPlayVoice = false;
            mMediaPlayer.start();
            Log.d("PairChatActivity", "============开始播放=============");
        } catch (Exception ex) {
            Log.e("PairChatActivity", "播放语音错误", ex);
            // Any setup or start failure posts 4 with the given type and avatar, like a natural
            // end but without the stop sound.
            mVoiceHandler.obtainMessage(4, type, 0, iconImageView).sendToTarget();
        }
    }

/*
 * Handles the sending side of a one-to-one chat screen: recording and sending voice clips,
 * launching the camera, sending images with optional text, building location messages, and
 * switching among four face tabs that insert faces into the input box. Outgoing media is wrapped
 * in a MediaMessage whose JSON becomes the content of a message command passed to sendMessageOut.
 * Location sending is a chain: a location fix is requested, a map image is fetched, and the stored
 * chat message's getMapState and content are updated at each step before the final send. The
 * bundle field holds the codes of pending location requests, so a code is never requested twice
 * while pending, and every outcome removes its key. Voice recording state lives in three
 * AtomicBooleans that cancelVoiceRecorder and stopMediaRecorder reset.
 */

    /**
     * The handler message is sent and the moved flag is cleared every time, but the recorder is
     * stopped only when it is marked as started, so a call while idle leaves the recorder
     * untouched.
     */
    private void cancelVoiceRecorder() {
        Log.v("PairChatActivity", "action:cancelVoiceRecorder");
        mVoiceHandler.sendEmptyMessage(2);
        _isM9MovedInVoiceState.set(false);
        if (_isMediaRecorderStarted.get()) {
            stopMediaRecorder();
        }
    }

    private void showHardWareExceptionDialog() {
        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.dismiss();
        }
        mDefineAlertDialog = new CustomizedAlertDialog(this, R.drawable.define_dialog_info_icon, getString(R.string.exception_tips),
                getString(R.string.hareware_exception), new CustomizedAlertDialog.OnClickYesListener() {
            public void onClickYes() {

            }
        }, null);
        if (mDefineAlertDialog != null) {
            showAndManageDialog(mDefineAlertDialog);
        }
    }

    /**
     * Stop the media recorder.
     *
     * @return whether the stop action finished without a runtime exception such as
     * 'IllegalStateException'.
     */
    private boolean stopMediaRecorder() {
        if (mMediaRecorder != null) {
            try {
                // Cleared before stop() so that, even if stop throws, the recorder is no longer
                // marked as started and a later cancel will not call stop again.
                _isMediaRecorderStarted.set(false);
                mMediaRecorder.stop();
                // The recorder is released only when Config.isRecorderNewNeeded() is true;
                // otherwise the same instance stays held in mMediaRecorder.
                if (Config.isRecorderNewNeeded()) {
                    mMediaRecorder.release();
                }
                Log.v("PairChatActivity", "Recorder stopped");
            } catch (RuntimeException e) {
                Log.w("PairChatActivity", "stop recorder abnormal", e);
                // On failure the action flag is still reset, release is skipped and false is
                // returned.
                _isRecorderActionStarted.set(false);
                return false;
            }
            _isRecorderActionStarted.set(false);
        }

        // Also returns true when there is no recorder at all.
        return true;
    }

    /**
     * The command is built directly, not through ChatMsg.prepareSendMessage, and its id is the
     * existing chat message code, so the sent message matches the row whose getMapState the
     * location steps have been updating.
     */
    private void sendLocation2Friend(MediaMessage mediaMessage, String chatMsgCode) {
        MessageRequestCommand msg = new MessageRequestCommand(mCurrentChatFriend.uid, false);
        msg.id = chatMsgCode;
        msg.msgContent = mediaMessage.toJSON().toString();
        mediaMessage.messageCommand = msg;

        sendMessageOut(mediaMessage);
    }

    private void clickStartOriginalCamera() {
        // When AndroidUtil.hasStorage(true) is false, only a toast is shown and the camera is
        // never launched.
        if (!AndroidUtil.hasStorage(true)) {
            SU.showOwnToast(mContext, R.string.sdcard_no_writable);
        } else {

            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            try {
                // The temp file is created in the external cache directory before the camera
                // starts; if creation throws IOException, the error is logged and no camera is
                // launched.
                File tmp = File.createTempFile("camera", ".png",
                        new File(Constants.DIR_EXTERNAL_CACHE));
                mCurrentCameraFilepath = tmp.getAbsolutePath();
                // When Config.isSonyErisson() is true, the intent asks for the data to be returned
                // instead of an output URI, but the temp path is still recorded.
                if (Config.isSonyErisson()) {
                    intent.putExtra("return-data", true);
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmp));
                }
                startActivityForResult(intent, 201);
            } catch (IOException e) {
                Log.e("PairChatActivity", "Create tmp camera file faield", e);
            }
        }

    }

    /**
     * @param fileId          file id
     * @param thumb           base64 format thum image
     * @param size            image file size
     * @param needLocationMsg whether location info is requested; unused here
     * @param chatKind        the chat message kind
     * @param userInputText   the user's input content
     */
    private void sendImage2Friend(String fileId, String thumb, long size, boolean needLocationMsg, int chatKind, String userInputText) {
        // The size is cast to int; text parts are added in a fixed order, with the photo address
        // first and the user's text second.
        MediaMessage mediaMessage = MediaMessage.newImageMessage(fileId, (int) size, thumb);
        // The address is added only when one has arrived from the location callback and
        // mIsTakingPhotoNeedAddress is set.
        if (mPhotoAddress != null && mIsTakingPhotoNeedAddress) {
            mediaMessage.addTextMessage(mPhotoAddress);
        }
        if (!SU.isEmpty(userInputText)) {
            mediaMessage.addTextMessage(userInputText);
        }

        // Serialized only after the text parts are added, so the content includes them.
        String msgContent = mediaMessage.toJSON().toString();

        mediaMessage.messageCommand = ChatMsg.prepareSendMessage(chatKind, msgContent,
                mCurrentChatFriend.uid, mResolver, 0);
        sendMessageOut(mediaMessage);
    }

    private void sendVoice2Friend(String fileId, String mCurrentVoiceThumb, long mRecorderedTime) {
        // Category 1 by default; it becomes 32 only for the uid 1000000002 below.
        int chatMsgTypeByCategory = 1;

        // Always-scroll mode is set before any early return, so the list follows the newest row.
        mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        String acturalTimeLen;
        // On this path the time is split by 10: 27 gives "2.7", 20 gives "2", and 2 (0 whole
        // units, remainder under 3) returns without sending anything.
        if (Config.isOldM9()) {
            int remainTime = (int) (mRecorderedTime % 10);
            long mRecorderedTimeSeconds = mRecorderedTime / 10;
            if (mRecorderedTimeSeconds <= 0 && remainTime < 3) {
                return;
            }
            acturalTimeLen = "" + mRecorderedTimeSeconds;
            if (remainTime > 0)
                acturalTimeLen += "." + remainTime;
        } else {

            // Here the time is divided by 1000 and cut to one digit after the point without
            // rounding: 2345 becomes "2.3" and 2399 becomes "2.3" too; this path has no
            // minimum-length check.
            float x = (float) mRecorderedTime / 1000;
            acturalTimeLen = String.valueOf(x);
            acturalTimeLen = acturalTimeLen.substring(0, acturalTimeLen.indexOf('.') + 2);
            Log.d("PairChatActivity", "发送出去有效录音时间为: " + acturalTimeLen + "秒");
        }

        // The recorded file is found by its fileId; if it is missing, the method only logs and
        // nothing is sent.
        File f = new File(MediaFileManager.getLocalMediaPathfile(fileId));
        if (!f.exists()) {
            Log.w("PairChatActivity", "Unexpected: the recorded file does not exist - " + fileId);
        } else {
            // An empty file is never sent; the toast tells a lack of free space
            // (Common.isAvaiableSpace(3) false) apart from an empty recording.
            if (f.length() == 0) {
                Log.w("PairChatActivity", "Unexpected: the recorded file length is 0");

                if (!Common.isAvaiableSpace(3)) {
                    SU.showOwnToast(mContext, R.string.loading_fail_no_space);
                } else {
                    SU.showOwnToast(this, R.string.recorder_zero_length);
                }
            } else {
                if (1000000002 == mCurrentChatFriend.uid)
                    chatMsgTypeByCategory = 32;
                // The file length is cast to int for the message size.
                MediaMessage mediaMessage = MediaMessage.newVoiceMessage(fileId, (int) f.length(), acturalTimeLen);
                if (!SU.isEmpty(mCurrentVoiceThumb)) {
                    mediaMessage.addTextMessage(mCurrentVoiceThumb);
                }
                // The system-user check uses mFriendUid, while the rest of the method uses
                // mCurrentChatFriend.uid.
                if (Global.isSystemUser(mFriendUid)) {
                    mediaMessage.putKeyValueForFileObject("ext", "amr");
                }
                String msgContent = mediaMessage.toJSON().toString();
                mediaMessage.messageCommand = ChatMsg.prepareSendMessage(chatMsgTypeByCategory, msgContent,
                        mCurrentChatFriend.uid, mResolver, 0);
                sendMessageOut(mediaMessage);
            }
        }
    }

    /**
     * It must be paired with unregisterPhoneCallListener, which passes the same phoneListener
     * instance so that its call-state callbacks stop.
     */
    private void registerPhoneCallListener() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * LISTEN_NONE stops all callbacks to phoneListener.
     */
    private void unregisterPhoneCallListener() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Stores a location chat message before any location is known; its content comes from
     * newLocationMessage with a null first argument, 0 and the string location_send_prepare, and
     * the generated message code stays local.
     */
    private void createLocationChatMsg() {

        String msgCode = Global.generateMessageId(1);
        MediaMessage mediaMessage = MediaMessage.newLocationMessage(null, 0, "location_send_prepare");
        String msgContent = mediaMessage.toJSON().toString();
        mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        ChatMsg.saveChatMsgBeforeSend(1, msgCode, msgContent, mCurrentChatFriend.uid,
                mResolver, 0, 2);
    }

    /**
     * When needAddLocMsg is set, the stored row is marked with getMapState 2; transcript mode is
     * disabled before the update so the list does not jump to the bottom when the row changes.
     */
    private void getMyAddressMap(String chatMsgCode, boolean needAddLocMsg, boolean needNewLoc) {
        Log.v("PairChatActivity", "action:getMyAddressMap");
        if (needAddLocMsg) {
            ChatMsg chatMsg = DBHelper.getChatMsg(getContentResolver(), chatMsgCode);
            chatMsg.getMapState = 2;
            mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            DBHelper.updateChatMsg(getContentResolver(), chatMsg);
        }

        if (needNewLoc) {

            // A code already in the bundle is skipped, so repeated calls while a request is
            // pending start no second location request; when needNewLoc is false, no location is
            // requested at all.
            if (!bundle.containsKey(chatMsgCode)) {
                bundle.putString(chatMsgCode, chatMsgCode);
                initBaiduLocationClient(chatMsgCode, true);
            }
        }

    }

    /**
     * Registers a callback on the application and then starts location; param true drives the
     * map-message path for chatMsgCode, and param false only records the address for photos.
     */
    private void initBaiduLocationClient(final String chatMsgCode, final boolean param) {
        Log.i("PairChatActivity", "执行了定位方法！！");
        final KKApplication kkApp = (KKApplication) getApplication();
        kkApp.setBaiduLocListener(new KKApplication.BaiduLocListener() {

            @Override
            public void onGetBDLocResult(int type, BDLocation location, GeoPoint geoPoint) {
                Log.i("PairChatActivity", "定位方法返回了！！");
                Log.i("PairChatActivity", type + " " + location + " ," + geoPoint);
                if (param == true) {
                    ChatMsg currentChatMsg = DBHelper.getChatMsg(getContentResolver(), chatMsgCode);
                    // With a point, the bundle key stays until a getMapImage callback removes it;
                    // without one, the key is removed here and the row is marked 6.
                    if (geoPoint != null) {
                        getMapImage(geoPoint, chatMsgCode);
                    } else {
                        bundle.remove(chatMsgCode);
                        mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

                        currentChatMsg.getMapState = 6;
                        DBHelper.updateChatMsg(getContentResolver(), currentChatMsg);
                    }
                } else {
                    if (location != null) {
                        // Saved for sendImage2Friend, which appends it to later image messages.
                        mPhotoAddress = location.getAddrStr();
                        Log.v("PairChatActivity", "Got phot address: " + mPhotoAddress);
                    }
                }

            }
        });
        kkApp.startGetLocation();

    }

    /**
     * Every callback removes the bundle key and disables transcript mode before updating the row,
     * so each outcome frees the code for a new request.
     */
    private void getMapImage(final GeoPoint geoPoint, final String chatMsgCode) {
        Log.v("PairChatActivity", "action:getMapImage");
        Log.i("PairChatActivity", "执行了取图方法！！");
        LocationHelper.getMapImage(geoPoint, new LocationHelper.MapImageCallback() {

            @Override
            public void onImageReady(String fileId) {
                Log.i("PairChatActivity", "取图方法回调了！！");
                Log.v("PairChatActivity", "callback:onImageReady");
                bundle.remove(chatMsgCode);
                mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                ChatMsg chatMsg = DBHelper.getChatMsg(getContentResolver(), chatMsgCode);
                // State 5 is written before backFromGotMapImage runs, so the row keeps 5 even if
                // that method later returns without sending.
                chatMsg.getMapState = 5;
                DBHelper.updateChatMsg(getContentResolver(), chatMsg);
                String s = geoPoint == null ? "" : LocationHelper.transferGeoPoint2String(geoPoint);
                backFromGotMapImage(fileId, s, chatMsgCode);

            }

            @Override
            public void onImageNotReady() {
                Log.i("PairChatActivity", "取图方法回调了！！");
                Log.v("PairChatActivity", "callback:onImageNotReady");
                bundle.remove(chatMsgCode);
                mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                ChatMsg chatMsg = DBHelper.getChatMsg(getContentResolver(), chatMsgCode);
                chatMsg.getMapState = 6;
                DBHelper.updateChatMsg(getContentResolver(), chatMsg);
            }

            @Override
            public void onNoStorageSpace() {
                Log.i("PairChatActivity", "取图方法回调了!!");
                Log.v("PairChatActivity", "callback:onNoStorageSpace");
                bundle.remove(chatMsgCode);
                mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                ChatMsg chatMsg = DBHelper.getChatMsg(getContentResolver(), chatMsgCode);
                chatMsg.getMapState = 6;
                DBHelper.updateChatMsg(getContentResolver(), chatMsg);
                // Only the no-storage outcome also notifies mHandler, with message 116.
                mHandler.sendEmptyMessage(116);
            }
        });

    }

    /**
     * Sends only when the map image file exists and is non-empty; the whole image, encoded as
     * Base64, becomes the thumb.
     */
    private void backFromGotMapImage(String fileId, String geoStr, String chatMsgCode) {
        Log.v("PairChatActivity", "action: backFromGotMapImage, will send loc message - geoStr:" + geoStr);
        String imageFilePath = MediaFileManager.getLocalMediaPathfile(fileId);
        File mImageFile = new File(imageFilePath);
        if (mImageFile.exists() && mImageFile.length() > 0) {
            ChatMsg chatMsg = DBHelper.getChatMsg(getContentResolver(), chatMsgCode);

            String thumb = "";
            try {
                thumb = ImageUtils.encodeFile2Base64String(imageFilePath);
            } catch (IOException e) {
                Log.e("PairChatActivity", "generate thum io error", e);
                // An encoding failure returns early, so the row keeps its earlier content and
                // nothing is sent.
                return;
            }
            MediaMessage mediaMessage = MediaMessage.newLocationMessageWithThumb(thumb, geoStr);
            String msgContent = mediaMessage.toJSON().toString();

            // The final JSON is written to the stored row before sending, so the local message
            // shows the same content the friend receives.
            chatMsg.content = msgContent;
            mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            DBHelper.updateChatMsg(getContentResolver(), chatMsg);

            sendLocation2Friend(mediaMessage, chatMsgCode);
        } else {
            Log.e("PairChatActivity", "Unexpected: loc image file does not exist");
        }
    }

    /**
     * Ids face_tab2, face_tab3 and face_tab4 choose those tabs; any other id falls through to tab
     * 1. Each branch hides the other grids, shows one grid, and then fills it.
     */
    private void updataFaveSelect(int id, EditText editText) {

        switch (id) {
            case R.id.face_tab2:
                Log.d("PairChatActivity", "On Face Tab_2");
                mFaceTab1.setEnabled(true);
                mFaceSelect1.setVisibility(View.GONE);
                mFaceTab2.setEnabled(false);
                mFaceSelect2.setVisibility(View.VISIBLE);
                mFaceTab3.setEnabled(true);
                mFaceSelect3.setVisibility(View.GONE);
                mFaceTab4.setEnabled(true);
                mFaceSelect4.setVisibility(View.GONE);
                showEmojiSelectDialog(editText);
                break;
            case R.id.face_tab3:
                Log.d("PairChatActivity", "On Face Tab_3");
                mFaceTab1.setEnabled(true);
                mFaceSelect1.setVisibility(View.GONE);
                mFaceTab2.setEnabled(true);
                mFaceSelect2.setVisibility(View.GONE);
                mFaceTab3.setEnabled(false);
                mFaceSelect3.setVisibility(View.VISIBLE);
                mFaceTab4.setEnabled(true);
                mFaceSelect4.setVisibility(View.GONE);
                showFaceContentForTab3();

                break;
            case R.id.face_tab4:
                Log.d("PairChatActivity", "On Face Tab_3");
                mFaceTab1.setEnabled(true);
                mFaceSelect1.setVisibility(View.GONE);
                mFaceTab2.setEnabled(true);
                mFaceSelect2.setVisibility(View.GONE);
                mFaceTab3.setEnabled(true);
                mFaceSelect3.setVisibility(View.GONE);
                mFaceTab4.setEnabled(false);
                mFaceSelect4.setVisibility(View.VISIBLE);
                showFaceContentForTab3(editText);

                break;
            default: {
                Log.d("PairChatActivity", "On Face Tab_1");
                mFaceTab1.setEnabled(false);
                mFaceSelect1.setVisibility(View.VISIBLE);
                mFaceTab2.setEnabled(true);
                mFaceSelect2.setVisibility(View.GONE);
                mFaceTab3.setEnabled(true);
                mFaceSelect3.setVisibility(View.GONE);
                mFaceTab4.setEnabled(true);
                mFaceSelect4.setVisibility(View.GONE);
                showFaceSelectDialog(editText);
                break;
            }

        }
    }

    private void showFaceContentForTab3() {
        // The list is reloaded on every call, but the adapter is built only once, from the list
        // present at that first call.
        mDynamicPhizList = DynamicPhiz.getPhizList(getContentResolver());

        if (mBigFaceAdapter == null)
            mBigFaceAdapter = new ExaggerateFaceSelectAdapter(mContext, R.layout.face_tab2_content_item, mDynamicPhizList);
        mFaceSelect3.setAdapter(mBigFaceAdapter);
        // A transparent selector (ColorDrawable(0)) hides the grid's default click highlight.
        mFaceSelect3.setSelector(new ColorDrawable(0));
        mFaceSelect3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DynamicPhiz phiz = mBigFaceAdapter.getItem(position);
                // Statuses 1 and 2 swap each other: pausing stores 2 and restarting stores 1; each
                // change is saved with updatePhiz. Any status other than 0, 1 or 2 opens that
                // package's grid.
                if (phiz.getStatus() == 0) {
                    //开始下载
                    doDownloadPhizDialog(view.findViewById(R.id.face_progress_bar), phiz);
                } else if (phiz.getStatus() == 1) {
                    //暂停下载
                    stopDownload(phiz.getDownloadUrl());
                    phiz.setStatus(2);
                    phiz.updatePhiz(getContentResolver());
                } else if (phiz.getStatus() == 2) {
                    //重新下载
                    new FacePackageDownloadThread(PairChatActivity.this, phiz).start();
                    phiz.setStatus(1);
                    phiz.updatePhiz(getContentResolver());
                } else {
                    //已下载后显示表情
                    showDynamicPhizGrid(position);
                }
            }
        });
    }

    /**
     * Reads its items from "dynamic_phiz/" plus the package name; the click listener receives the
     * package position, and the container animates in before it is made visible.
     */
    private void showDynamicPhizGrid(int pos) {
        DynamicPhiz phiz = mDynamicPhizList.get(pos);

        GridView gv = (GridView) findViewById(R.id.dynamic_phiz_gridview);
        DynamicGridAdapter ga = new DynamicGridAdapter(this, "dynamic_phiz/" + phiz.getPhizPName(), phiz.getType());
        gv.setAdapter(ga);
        gv.setOnItemClickListener(new ItemClickListener(pos));
        findViewById(R.id.dynamic_phiz_container).startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_to_top));
        findViewById(R.id.dynamic_phiz_container).setVisibility(View.VISIBLE);
    }

    /**
     * Fills the tab 4 grid with the text faces and inserts the tapped face at the cursor, keeping
     * the input at 1000 characters or fewer.
     */
    private void showFaceContentForTab3(final EditText editText) {
        mFaceSelect4.setAdapter(new FaceSelectAdapterForText(this, R.layout.face_tab3_content_item, TextFaceParserCache.mFaceList));

        mFaceSelect4.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int parentPosition, long id) {

                // The cursor is read before any change, because setText(null) below would reset
                // it.
                mInsertFacePosition = editText.getSelectionStart();
                int out = editText.getText().length();
                // 超出最大字数限制
                if (out >= 1000) {
                    String tipInfo = getString(R.string.out_of_bround_max).replace("{0}", "1000");
                    SU.showOwnToast(mContext, tipInfo);
                } else {
                    // The face text always gets one trailing space.
                    CharSequence cs1 = new StringBuilder(String.valueOf(TextFaceParserCache.mFaceList.get(parentPosition)))
                            .append(" ").toString();
                    // Truncated to fit: with 998 characters present and an 8-character face, only
                    // 1000 - 998 = 2 characters are inserted.
                    if (cs1.length() + out >= 1000) {
                        int cs1len = 1000 - out;
                        cs1 = cs1.subSequence(0, cs1len);
                    }
                    // The text is rebuilt around the cursor: "abcd" with the cursor at 2 and face
                    // "X " becomes "abX cd", with the cursor left at 4.
                    if (mInsertFacePosition < editText.getText().length()) {
                        CharSequence cs = editText.getText().subSequence(0, out);
                        CharSequence cs2 = cs.subSequence(0, mInsertFacePosition);
                        CharSequence cs3 = cs.subSequence(mInsertFacePosition, out);
                        mIsAddingFace = true;
                        editText.setText(null);
                        editText.append(cs2);
                        editText.append(cs1);
                        editText.append(cs3);
                        mIsAddingFace = false;
                        shiftFacePositions(mInsertFacePosition, cs1.length());
                        editText.setSelection(mInsertFacePosition + cs1.length());
                    } else {
                        editText.append(cs1);
                        // Appending at the end puts the cursor after the new face.
                        editText.setSelection(cs1.length() + out);
                    }
                    // Reset after each insertion; the next tap reads the cursor again.
                    mInsertFacePosition = -1;
                }
            }
        });
    }

/*
 * Runs part of a one-to-one chat screen: it plays voice clips, handles the long-press message
 * menu, blacklisting, reporting, and touch gestures. A proximity sensor switches voice playback
 * between speaker and earpiece and restarts the clip that is playing. Menu actions work on the
 * message whose code is held in mOperateMsgCode, and they re-read that message from the database
 * before acting. Confirmations share one alert field, and menus share one context-menu field, so
 * opening a new one replaces the old. Blacklist and report requests follow the same order of
 * steps: show a cancelable progress dialog, schedule a timeout that posts message 2 to mHandler,
 * then send the command to the service.
 */

    /**
     * Builds a speaker and earpiece callback, but the callback is used only when the sensor object
     * is first created. On later calls the existing sensor keeps its first callback and is only
     * registered again.
     */
    private void initSensorProCallBack() {
        SensorProximity.SensorProximityListener sensorProCallBack = new SensorProximity.SensorProximityListener() {

            @Override
            public void onOut() {
                Log.i("PairChatActivity", "进入扬声器状态");
                // Speaker mode: remove the screen cover, then restart the clip so it plays under
                // the new mode.
                mIsHorn = true;

                if (mImageViewCoverScreen.getVisibility() == View.VISIBLE) {
                    mImageViewCoverScreen.setVisibility(View.GONE);
                }
                againPlayVoiceInView();
            }

            @Override
            public void onIn() {
                Log.i("PairChatActivity", "进入听筒状态");
                // Earpiece mode: cover the screen only while a clip is actually playing, then
                // restart the clip.
                mIsHorn = false;
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mImageViewCoverScreen.setVisibility(View.VISIBLE);
                }
                againPlayVoiceInView();
            }
        };
        if (mSensorProximity == null) {
            mSensorProximity = new SensorProximity(PairChatActivity.this, sensorProCallBack);
        }
        mSensorProximity.registerListener();
    }

    /**
     * Restarts only a clip that is playing: it stops the clip with false as the last argument and
     * plays the same message, file id and icon again. When nothing is playing, it only logs.
     */
    private void againPlayVoiceInView() {
        if (mChatMsg != null && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            stopPlayRecorder(mChatMsg.type, mIconImageView, false);
            //设置新的模式
            playVoiceInView(null, mChatMsg, mVoiceFileId, mIconImageView);
        }else{
            Log.v("PairChatActivity", "againPlayVoiceInView : false");
        }
    }

    /**
     * Mode 111 deletes one message and mode 112 deletes the whole conversation. Any other mode
     * leaves the dialog text empty, and Yes then deletes nothing but still stops playback. The
     * database delete uses mOperateMsgCode, while the server-side delete uses the msgCode
     * argument.
     */
    private void comfirmDeleteMsgDialog(final int deleteMode, final String msgCode) {

        String alertContentMsg = "";
        if (deleteMode == 111) {// 111:单个删除
            alertContentMsg = getString(R.string.confirm_delete_this_msg);
        } else if (deleteMode == 112) {// 112:全部删除
            alertContentMsg = getString(R.string.are_you_sure_delete_all_msg);
        }
        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.dismiss();
        }
        mDefineAlertDialog = new CustomizedAlertDialog(this, R.drawable.define_dialog_info_icon,
                getString(R.string.exit_tip_information), alertContentMsg,
                new CustomizedAlertDialog.OnClickYesListener() {
                    @Override
                    public void onClickYes() {
                        if (deleteMode == 111) {// 单个删除
                            // Skipped when no message code is set. Clearing the code after the
                            // delete keeps a second confirmation from deleting again.
                            if (mOperateMsgCode != null && mOperateMsgCode.length() > 0) {
                                // Disabling transcript mode keeps the list from jumping to the
                                // bottom when the deletion changes its data.
                                mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                                DBHelper.deleteChatMsg(mResolver,
                                        String.valueOf(mFriendUid), mOperateMsgCode);
                                // Recomputes the partner's last-message summary now that one row
                                // is gone.
                                saveLastMsg();
                                mOperateMsgCode = "";
                                if (mFriendUid == 1000000002) {
                                    sendDelMsgWeibo(DelCommentsMsgWeiboRequest.TYPE_MSG_UPDATES,
                                            msgCode);
                                }
                            }
                        } else if (deleteMode == 112) {// 全部删除
                            // Removes every row for this partner, then resets the summary (no last
                            // message, time 0, counter 0) and persists it, so the conversation
                            // list shows an empty chat.
                            DBHelper.deleteChatMsg(mResolver, String.valueOf(mFriendUid));
                            mCurrentChatFriend.lastMsg = null;
                            mCurrentChatFriend.lastTime = 0L;
                            mCurrentChatFriend.counter = 0;
                            DBHelper.updateChatFriendWithLastMsg(getContentResolver(),
                                    mCurrentChatFriend);
                        }
                        // Playback stops after either kind of delete, whether or not the clip that
                        // is playing belongs to the deleted message.
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            if (mIconImageView != null) {
                                stopPlayRecorder(mChatMsg.type, mIconImageView, true);
                            } else {
                                Log.w("PairChatActivity", "PairChatActivity.this.iconImageView == null");
                            }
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
    /**
     * Expects msgCode in the form prefix_id and sends the text after the first underscore. For
     * "m_123_x", split gives ["m","123","x"], so msgId is "123". An empty code or a code with no
     * underscore is only logged.
     */
    private void sendDelMsgWeibo(int type, String msgCode) {
        Log.v("PairChatActivity", "删除weibo update msg");
        if(SU.isEmpty(msgCode)){
            Log.e("PairChatActivity", "msgCode为空");
        }else if(msgCode.contains("_")){
            String msgId = msgCode.split("_")[1];
            int iqId = Global.getNextIqId();
            // The command is recorded under the same iq id the business request carries, before
            // the request is sent.
            putIqCommand(iqId, new String[] { String.valueOf(0),msgId });
            
            DelCommentsMsgWeiboRequest delCommentsMsgWeiboRequest = new DelCommentsMsgWeiboRequest(msgId, type);
            BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(8,delCommentsMsgWeiboRequest);
            businessRequestCommand.mIqId = iqId;
            sendMessage2Service(1110, 3, businessRequestCommand);
        }else{
            Log.e("PairChatActivity", "msgCode格式不对");
        }
    }
    
    /**
     * itemArray holds string resource ids. Each row's tag carries its id, so the switch keys on
     * resource ids rather than positions, and callers may pass any subset in any order. msgCode is
     * used only by the delete branch.
     */
    final void showOptDialog(int[] itemArray, final String msgCode) {
        mContextMenuDialog = new CustomizedContextMenuDialog(this,
                R.drawable.define_appear_icon, getString(R.string.choice_operation_type), itemArray,
                new CustomizedContextMenuDialog.ContextOnClickNoListener() {
                    @Override
                    public void onContextClickNo() {
                    }
                });
        if (mContextMenuDialog != null) {
            showAndManageDialog(mContextMenuDialog);
        }
        // The click listener is attached after the dialog is shown; rows only become clickable
        // through it.
        mContextMenuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int switchId = Integer.valueOf(view.findViewById(R.id.context_dialog_item_tx)
                        .getTag().toString());
                // Only positive tags are dispatched; an unmatched id leaves the dialog open.
                if (switchId > 0) {
                    switch (switchId) {
                        case R.string.cmenu_copy:
                            if (mOperateMsgCode != null && mOperateMsgCode.length() > 0) {
                                // Re-reads the message by code so the copied text is what is
                                // stored now. A message that is missing or empty is only logged,
                                // and the dialog still closes.
                                ChatMsg chatMsg = DBHelper.getChatMsg(mResolver, mOperateMsgCode);
                                if (chatMsg != null && chatMsg.content != null
                                        && chatMsg.content.length() > 0) {
                                    ClipboardManager clip = (ClipboardManager) PairChatActivity.this
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                    clip.setText(chatMsg.content);
                                } else {
                                    Log.v("PairChatActivity", "Unexpected: try copy empty msg - " + chatMsg);
                                }
                            }
                            mContextMenuDialog.dismiss();
                            break;

                        case R.string.cmenu_outer_forward:
                            if (mOperateMsgCode != null && mOperateMsgCode.length() > 0) {
                                ChatMsg chatMsg = DBHelper.getChatMsg(mResolver, mOperateMsgCode);
                                if (chatMsg != null && chatMsg.content != null
                                        && chatMsg.content.length() > 0) {
                                    // Hands the message text to the platform share chooser through
                                    // AndroidUtil.
                                    startActivity(AndroidUtil.getAndroidShareIntent(
                                            getString(R.string.choice_forward_object),
                                            getString(R.string.choice_forward_subject),
                                            chatMsg.content));
                                } else {
                                    Log.v("PairChatActivity", "Unexpected: try forward empty msg - " + chatMsg);
                                }
                            }
                            mContextMenuDialog.dismiss();
                            break;
                        case R.string.cmenu_delete:
                            // Deletion itself waits for the confirmation dialog; this branch only
                            // closes the menu after opening that dialog.
                            comfirmDeleteMsgDialog(111, msgCode);
                            mContextMenuDialog.dismiss();
                            break;
                        case R.string.cmenu_resend:
                            if (mOperateMsgCode != null && mOperateMsgCode.length() > 0) {
                                ChatMsg chatMsg = DBHelper.getChatMsg(mResolver, mOperateMsgCode);
                                // Resends only a stored message whose mediaStatus equals 1; any
                                // other status just closes the menu.
                                if (chatMsg != null && chatMsg.mediaStatus == 1) {
                                   resendMediaMessage(chatMsg);
                                }
                            }
                            mContextMenuDialog.dismiss();
                            break;
                        case R.string.cmenu_inner_forward:
                            if (mOperateMsgCode != null && mOperateMsgCode.length() > 0) {
                                ChatMsg chatMsg = DBHelper.getChatMsg(mResolver, mOperateMsgCode);
                                if (chatMsg != null && chatMsg.content != null
                                        && chatMsg.content.length() > 0) {
                                    // Forwards inside the app by opening the friend list with
                                    // ACTION_SEND and the text as EXTRA_TEXT.
                                    Intent intent = new Intent(mContext,
                                            FriendListActivity.class);
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.putExtra(Intent.EXTRA_TEXT, chatMsg.content);
                                    startActivity(intent);
                                    if (mIsForward){
                                        finish();
                                    }
                                } else {
                                    Log.v("PairChatActivity", "Unexpected: try forward empty msg - " + chatMsg);
                                }
                            }
                            mContextMenuDialog.dismiss();
                            break;
                    }
                }
            }
        });

    }

    /**
     * Interrupts any recorder thread that is still running first, so the new thread is the only
     * one writing.
     */
    private void startMeizuMediaRecorder() throws IllegalStateException, IOException {
        Log.v("PairChatActivity", "action:startMeizuMediaRecorder");
        // 检测是之前的线程是否还没有退出
        forceInterruptMeizuRecorder();
        recorderM9Thread = new RecorderForM9Thread(this);
        recorderM9Thread.start();
    }

    /**
     * Only a live thread is interrupted, and its reference is then cleared; a finished thread's
     * reference is left in place for the caller to overwrite.
     */
    private void forceInterruptMeizuRecorder() {
        if (recorderM9Thread != null && recorderM9Thread.isAlive()) {
            try {
                recorderM9Thread.interrupt();
                recorderM9Thread = null;
            } catch (Exception ie) {
                Log.w("PairChatActivity", "forceInterruptMeizuRecorder Exception", ie);
            }
        }
    }

    /**
     * For uid 1000000002 the camera opens directly, without address capture. For any other
     * partner, the menu grid and page scrolling are enabled, an open face panel is closed, and the
     * keyboard is hidden before the menu dialog opens.
     */
    private void openMenuAndSet() {
        if (mFriendUid == 1000000002) {
            mIsTakingPhotoNeedAddress = false;
            clickStartOriginalCamera();
        } else {
            twoSquare.setVisibility(View.VISIBLE);
            mFlipPageWidget.setIsAllowScoll(true);
            if (mClickFlag == 1) {
                mFaceHost.setVisibility(View.GONE);
                mOpenFaceBut.setBackgroundResource(R.drawable.add_face_selector);
                mClickFlag = 0;
            }
            Common.hideKeyBoard(mContext);
            openMenuDialog();
        }
    }
    
    /**
     * Asks before blacklisting. Yes sets isOptSetBlack and sends the request; No does nothing.
     */
    private void setFriendBlackComfirm(){
        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.dismiss();
        }
        mDefineAlertDialog = new CustomizedAlertDialog(
                mContext,
                R.drawable.define_dialog_info_icon,
                getString(R.string.exit_tip_information),
                getString(R.string.set_friend_black_comfirm),
                new CustomizedAlertDialog.OnClickYesListener() {
                    public void onClickYes() {
                        isOptSetBlack = true;
                        sendSetBlackListRequest(mFriendUid, 1);// 进行拉黑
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
    /**
     * Does nothing while another command response is awaited, so the request is silently dropped
     * in that case. Otherwise it shows the progress dialog, whose cancel aborts the command and
     * resets the waiting state, schedules the timeout, and only then sends the command.
     */
    private void sendSetBlackListRequest(int toUid, int OptId) {
        final SetBlackListRequestCommand setBlackListRequestCommand = new SetBlackListRequestCommand(
                toUid, OptId);
        if (!isWaitingCommandResponse()) {
            showProgressDialog(this, 0, new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelRequestCommand(setBlackListRequestCommand);
                    isCommandResponseDelayedAndMakeDefaultStatus();
                }
            }, true);
            scheduleCommandResponse(0, new ScheduledAction() {

                @Override
                public void run() {
                    if (mHandler != null) {
                        // On timeout, the command object travels as obj in message 2, so the
                        // handler can tell which request went unanswered.
                        mHandler.sendMessage(mHandler.obtainMessage(
                                2, setBlackListRequestCommand));
                    }
                }
            });
            sendMessage2Service(1110, 3,
                    setBlackListRequestCommand);
        }
    }
    
    /**
     * Persists the new state through ChatFriend.setBlackFriend and mirrors it in isBlack. It shows
     * exactly one of the set-black and un-black layouts, then refreshes the title from
     * getPossibleName.
     */
    private void resetBlackStatus(boolean setBlack){
        Log.d("PairChatActivity", "set black status is: "+setBlack);
        ChatFriend.setBlackFriend(getContentResolver(), mCurrentChatFriend, getApplicationContext(), setBlack, true);
        if(setBlack){
            mCurrentChatFriend.isBlack = ChatFriend.SETBLACKSTATUS;
            findViewById(R.id.chat_set_black_layout).setVisibility(View.GONE);
            findViewById(R.id.chat_un_black_layout).setVisibility(View.VISIBLE);
        }else{
            mCurrentChatFriend.isBlack = ChatFriend.UNBLACKSTATUS;
            findViewById(R.id.chat_set_black_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.chat_un_black_layout).setVisibility(View.GONE);
        }
        mChattingTitle.setText(mCurrentChatFriend.getPossibleName());
    }
    
    /**
     * Offers five report reasons. The list position maps to the reason in the same order as
     * itemArray, and choosing one sends the report and closes the menu.
     */
    private void SendReportInfoRequest(Context context, final int toUid){
        int[] itemArray = new int[] {
                R.string.inform_user_reason_one, R.string.inform_user_reason_two,
                R.string.inform_user_reason_three, R.string.inform_user_reason_four,
                R.string.inform_user_reason_five
        };
        mContextMenuDialog = new CustomizedContextMenuDialog(mContext,
                R.drawable.define_appear_icon, getString(R.string.inform_info_title),
                itemArray, new CustomizedContextMenuDialog.ContextOnClickNoListener() {
                    @Override
                    public void onContextClickNo() {
                    }
                });
        if (mContextMenuDialog != null) {
            mContextMenuDialog.show();
        }
        
        mContextMenuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Kept on the listener, so a position outside 0 to 4 would send the previous reason,
            // or "" on the first click.
            String reasonStr = "";

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               switch (position) {
                case 0:
                    reasonStr = getString(R.string.inform_user_reason_one);
                    break;
                case 1:
                    reasonStr = getString(R.string.inform_user_reason_two);
                    break;
                case 2:
                    reasonStr = getString(R.string.inform_user_reason_three);
                    break;
                case 3:
                    reasonStr = getString(R.string.inform_user_reason_four);
                    break;
                case 4:
                    reasonStr = getString(R.string.inform_user_reason_five);
                    break;
                }
               sendReportUserRequest(toUid, reasonStr);
               mContextMenuDialog.dismiss();
            }
        });
    }
    
    /**
     * Builds the report with a fresh iq id, type 2 and the JSON from StatManager. It then follows
     * the same guard, progress, timeout and send order as sendSetBlackListRequest.
     */
    private void sendReportUserRequest(int toUid, String reasonStr) {
        final ReportRequestCommand reportRequestCommand = new ReportRequestCommand(
                Global.getNextIqId(), 2,
                StatManager.getReportUserJsonStr(toUid, reasonStr));
        reportRequestCommand.mCommand = 40;
        if (!isWaitingCommandResponse()) {
            showProgressDialog(this, 0, new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelRequestCommand(reportRequestCommand);
                    isCommandResponseDelayedAndMakeDefaultStatus();
                }
            }, true);

            scheduleCommandResponse(0, new ScheduledAction() {

                @Override
                public void run() {
                    if (mHandler != null) {
                        mHandler.sendMessage(mHandler.obtainMessage(
                                2, reportRequestCommand));
                    }
                }
            });
            sendMessage2Service(1110, 3,
                    reportRequestCommand);
        }
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Compares the drag's start and current y. Moving up more than 20 px hides the top bar; for
     * example, start 300 and now 270 gives 30. Moving down more than 20 px shows it, except for
     * special partners. Smaller moves do nothing, and false is always returned, so scrolling is
     * never consumed here.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1 == null || e2 == null) {
            return false;
        }

        if (e1.getY() - e2.getY() > 20.0F) {
            if (mChatTopView.getVisibility() == View.VISIBLE) {
                mChatTopView.setAnimation(mTopViewExitAnimation);
                mChatTopView.startAnimation(mTopViewExitAnimation);
                mChatTopView.setVisibility(View.GONE);

                // A bar hidden by hand should not get a second, delayed hide.
                mHandler.removeMessages(114);
            }
        } else if (e2.getY() - e1.getY() > 20.0F) {
            // Removing before re-posting keeps only one pending hide, so each further downward
            // drag restarts the 5-second countdown.
            mHandler.removeMessages(114);

            if (mChatTopView.getVisibility() == View.GONE) {
                if (!Common.isSpecialChatFriend(mFriendUid)) {
                    mChatTopView.setAnimation(mTopViewEnterAnimation);
                    mChatTopView.startAnimation(mTopViewEnterAnimation);
                    mChatTopView.setVisibility(View.VISIBLE);
                }
            }

            mHandler.sendEmptyMessageDelayed(114,
                    5000L);// 5s后隐藏
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On every finger-down, an open face panel is closed and the keyboard hidden. Failures are
        // only logged, so gesture handling still runs.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                if (mClickFlag == 1) {
                    mOpenFaceBut.setBackgroundResource(R.drawable.add_face_selector);
                    mFaceHost.setVisibility(View.GONE);
                    mClickFlag = 0;
                }
                // 隐藏软键盘
                Common.hideKeyBoard(mContext);
            } catch (Exception e) {
                Log.v("PairChatActivity", "Hide softKeyBord", e);
            }
        }
        // Every event, not only ACTION_DOWN, goes to the gesture detector, and its result becomes
        // this listener's return value.
        return mGestureDetector.onTouchEvent(event);
    }

/*
 * Drives the one-to-one chat screen's message list and its face pickers. A cursor adapter binds
 * each stored message into a row, choosing alignment, bubble background, avatar and send-status
 * badge, and inserting a time stamp when messages are far enough apart. Dynamic face packs come
 * through a grid adapter that lists images from assets or app files, a confirm dialog that starts
 * a download thread and records the pack's status, and a buy dialog that either opens a pay page
 * or, after checking the local K-coin balance, sends a score request to the service. The adapters
 * read activity fields directly (current friend, photos, screen width, distance text, long-click
 * listener), so these must be set before the list binds rows.
 */

    /**
     * View holder that DynamicGridAdapter keeps in each grid cell's tag, so a recycled cell skips
     * the findViewById lookup.
     */
    static class GifViewHolder {
        ImageView icon;
    }
   
    /**
     * 更新动态表情的下载进度
     */
    private void updateDownloadProgress(DynamicPhiz phiz, int downloadedSize, int fileSize) {
        // If the cell for this URL is not on screen, the update is dropped entirely, including the
        // database write of the downloaded size.
        final View v = mFaceSelect3.findViewWithTag(phiz.getDownloadUrl());
        if (v == null) {
            return;
        }
        ProgressBar bar = (ProgressBar) v.findViewById(R.id.face_progress_bar);
        if (bar != null) {
            // Unequal sizes mean the download is still running: the bar shows it, e.g. 40000 of
            // 100000 sets max 100000 and progress 40000, and the size is saved. Equal sizes mean
            // it has finished, so the status icon is swapped and the bar hidden.
            if (downloadedSize != fileSize) {
                bar.setVisibility(View.VISIBLE);
                bar.setMax(fileSize);
                bar.setProgress(downloadedSize);
                phiz.setDownloadedSize(downloadedSize);
                phiz.updatePhiz(mResolver);
            } else {
                setDynamicPhizStatusIcon(phiz, v);
                bar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops and removes every downloader with a matching URL, using the iterator's remove so the
     * list can change during the loop; downloadUrl must not be null because equals is called on
     * it.
     */
    private void stopDownload(String downloadUrl) {
        synchronized (downloaderList) {
            for (Iterator<FileDownloader> it = downloaderList.iterator(); it.hasNext();) {
                FileDownloader f = it.next();
                if (downloadUrl.equals(f.getDownloadUrl())) {
                    f.stopThreads();
                    it.remove();
                }
            }
        }
    }

    /**
     * 弹出下载对话框
     * 
     * @param progressBar
     * @param phiz
     */
    private void doDownloadPhizDialog(final View progressBar, final DynamicPhiz phiz) {
        if (this.mDefineAlertDialog != null) {
            this.mDefineAlertDialog.dismiss();
        }

        this.mDefineAlertDialog = new CustomizedAlertDialog(this,
                R.drawable.define_dialog_info_icon, getString(R.string.download_dynamic_phiz),
                getString(R.string.confirm_download_phiz),
                new CustomizedAlertDialog.OnClickYesListener() {

                    // Order on confirm: show the cell's bar, start the download thread, then
                    // record status 1 for the pack and persist it so the status survives a rebind.
                    public void onClickYes() {
                        progressBar.findViewById(R.id.face_progress_bar).setVisibility(View.VISIBLE);
                        new FacePackageDownloadThread(PairChatActivity.this, phiz).start();// 开启下载任务线程
                        phiz.setStatus(1);
                        phiz.updatePhiz(getContentResolver());
                    }
                }, new CustomizedAlertDialog.OnClickNoListener() {

                    public void onClickNo() {
                    }
                });
        if (this.mDefineAlertDialog != null) {
            this.showAndManageDialog(this.mDefineAlertDialog);
        }
    }

    /**
     * 弹出购买动态表情的选项对话框,提示价格.
     * 
     * @param packId
     * @param price
     */
    private void buyDynamicPhiz(final int packId, final int price) {
        // The order of this array sets the menu positions handled below: 0 opens the VIP purchase
        // page, 1 pays with K coins.
        final int []resArrays = new int[]{R.string.buy_vip_privilege, R.string.k_coin_pay};
        String tips=String.format(getString(R.string.buy_dynamic_phiz_tips), price);
        final CustomizedContextMenuDialog contextMenuDialog = new CustomizedContextMenuDialog(this,
                                                                  R.drawable.define_appear_icon,
                                                                  getString(R.string.buy_dynamic_phiz_title), resArrays,
                                                                  new CustomizedContextMenuDialog.ContextOnClickNoListener() {

                                                                      public void onContextClickNo() {
                                                                      }
                                                                  });
        
        contextMenuDialog.show();
        contextMenuDialog.setContentTextView(tips);
        contextMenuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow resArrays; any click, including an unknown position, dismisses
                // the menu.
                switch (position) {
                    case 0:
                        AttentionMeActivity.goPayWebView(mContext, "1",  getString(R.string.buy_vip_privilege), "112");
                        break;

                    case 1:
                        payByKmonkey(packId, price);
                        break;
                    default:
                        break;
                }
                contextMenuDialog.dismiss();
            }
        });
    }
    
    /**
     * 发送购买动态表情
     */
    private void payByKmonkey(final int packId, final int price) {
        // Only a balance strictly below the price leads to the recharge prompt: balance 5 with
        // price 8 shows it, while balance 8 with price 8 goes on to send the request.
        int local_kmonkey = Global.getMyKKMoney();
        if (local_kmonkey < price) {
            String mStrAlertTitle = this.getString(R.string.buy_dynamic_phiz_fail);
            String mStrAlertContent = this.getString(R.string.k_coin_rechargeable_alert);
            // 点击对话框“确认” 接口
            CustomizedAlertDialog.OnClickYesListener mClickYesListener = new CustomizedAlertDialog.OnClickYesListener() {

                public void onClickYes() {
                    WebHelper.startWebAppWithPath(PairChatActivity.this, 110,
                            false, getString(R.string.webapp_kmoney_name),
                            "/kmoney.html");
                    }
            };
            // 点击对话框“取消” 接口
            mDefineAlertDialog = new CustomizedAlertDialog(this,
                    R.drawable.define_buy_kpoint_icon, mStrAlertTitle,
                    mStrAlertContent, mClickYesListener,
                    new CustomizedAlertDialog.OnClickNoListener() {

                        public void onClickNo() {
                            // 取消
                        }
                    });

            // 显示对话框
            mDefineAlertDialog.show();
            // 设置按钮文字“充值K币”
            mDefineAlertDialog.setYesButText(getString(R.string.rechargealbe_k_coin));
        } else {
            // 支付请求
            GetFacePackRequest request = new GetFacePackRequest(packId);
            // 构造request IQRequestCommand
            final UserScoreRequestCommand userScoreRequestCommand = new UserScoreRequestCommand(
                    request);
            userScoreRequestCommand.mIqId = packId; // packId即iqid
            //发送request请求
            if (!isWaitingCommandResponse()) {
                // Cancelling the progress dialog cancels this command and resets the waiting
                // state, so a later purchase can be sent.
                showProgressDialog(PairChatActivity.this, 0, new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        cancelRequestCommand(userScoreRequestCommand);
                        isCommandResponseDelayedAndMakeDefaultStatus();
                    }
                }, true);

                // The scheduled action posts code 2 with the command to mHandler; it is registered
                // before the command is sent to the service.
                scheduleCommandResponse(0, new ScheduledAction() {

                    @Override
                    public void run() {
                        if (mHandler != null) {
                            mHandler.sendMessage(mHandler.obtainMessage(
                                    2, userScoreRequestCommand));
                        }
                    }

                });
                sendMessage2Service(1110, 3, userScoreRequestCommand);
            }
        }

    }

    /**
     * Keeps the activity through a weak reference so the adapter does not hold it alive. The
     * context must be a PairChatActivity or the cast throws, and bindView uses the referent
     * without a null check.
     */
    static class CursorChatAdapter extends ResourceCursorAdapter {
        private final WeakReference<PairChatActivity> mActivity;
        /**
         * The cursor given to the constructor; getItem reads from this one, not from any cursor
         * later handed to the adapter.
         */
        Cursor _cursor;
        int specialFriend_friendAsk_uid;

        public CursorChatAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
            super(context, layout, c, autoRequery);
            mActivity = new WeakReference<PairChatActivity>((PairChatActivity) context);
            this._cursor = c;
            this.specialFriend_friendAsk_uid = 1000000001;

        }

        @Override
        public String getItem(int i) {
            // Reads the time column at whatever row the cursor points to now, since the index
            // argument is not used to move it; a closed cursor gives an empty string.
            if (_cursor.isClosed()) {
                return "";
            } else {
                return SU.parseTime2String(_cursor.getLong(_cursor.getColumnIndex(ChatMsg.TIME)));
            }
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            final PairChatActivity activity = mActivity.get();
            // No view holder is kept, so every bind repeats the findViewById lookups.
            ListRow list = new ListRow();
            list.msg = (TextView) view.findViewById(R.id.msg_content);
            list.state = (TextView) view.findViewById(R.id.chat_send_tag_tx);
            list.msgDirect = (LinearLayout) view.findViewById(R.id.msg_direction);
            list.msgAddition = (LinearLayout) view.findViewById(R.id.msg_addition_view);

           
            list.msgDirect.setOnLongClickListener(activity.optMenuClickListener);
            LayoutInflater inflater = LayoutInflater.from(context);

            LinearLayout msgContainer = (LinearLayout) view.findViewById(R.id.msg_container);
            LinearLayout friendFrameSend = (LinearLayout) view.findViewById(R.id.friend_frame_chat);
            LinearLayout friendFrameReceive = (LinearLayout) view.findViewById(R.id.friend_frame_chat2);

            ImageView personIcon = null;

            final ChatMsg chatMsg = ChatMsg.parserCursor(cursor);
            // Bubble width is capped at four sevenths of the screen, e.g. 720 px wide gives 2880 /
            // 7 = 411 px by integer division.
            list.msg.setMaxWidth(activity.mScreenWidth * 4 / 7);

            // The message code is put on the bubble, badge and text so click and long-click
            // handlers can tell which message was touched.
            list.msgDirect.setTag(chatMsg.code);
            list.state.setTag(chatMsg.code);
            list.msg.setTag(chatMsg.code);
            
            // Rows are recycled, so the extra area is cleared first; otherwise delay labels from
            // an earlier message would stay attached.
            list.msgAddition.removeAllViews();  //清除消息扩展区域视图
            list.msgAddition.setPadding(0, 0, 0, 0);
            
            // processChatContent fills the text and extras and returns whether this message should
            // be shown at all.
            boolean show = activity.processChatContent(chatMsg, list, inflater);
            
            String  clickMessageCode = chatMsg.code;//保存消息唯一ID
            
            // A hidden row is set to GONE and also given zero height so the list leaves no gap;
            // its time stamp and badge are hidden too. A shown row gets its height back, as rows are
            // recycled.
            if (!show) {  
                view.setVisibility(View.GONE);
                view.getLayoutParams().height = 0;
                list.msgDirect.setVisibility(View.GONE);
               
                view.findViewById(R.id.time_container).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.chat_send_tag_tx)).setVisibility(View.GONE);
                msgContainer.setGravity(Gravity.LEFT);
            } else {
                view.setVisibility(View.VISIBLE);
                view.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                list.msgDirect.setVisibility(View.VISIBLE);

                // The kind comes from the message code and picks the bubble background below.
                final int messageKind = Global.getMessageKindFromId(chatMsg.code);
                Bitmap photo = null;
               
                // Type 1 rows are laid out as the friend's messages: left-aligned with the
                // friend's photo and no send badge. Type 0 rows are right-aligned with the user's
                // own photo.
                if (chatMsg.type == 1) {
                    msgContainer.setGravity(Gravity.LEFT);

                    if(messageKind == 10 ||
                            messageKind == 13) {
                        list.msgDirect.setBackgroundResource(R.drawable.big_face_receive_bg);
                    } else {
                        list.msgDirect.setBackgroundResource(R.drawable.receive_msg_bk_selector);
                        
                        // Kind 2 overrides the receive background just set; the type check repeats
                        // what the enclosing branch already ensures.
                        if(messageKind == 2 && chatMsg.type == 1) {
                            list.msgDirect.setBackgroundResource(R.drawable.receive_ask_layout_bg);
                        }
                    }

                    list.state.setVisibility(View.GONE);

                    friendFrameSend.setVisibility(View.GONE);

                    // For the uid stored in this adapter the friend avatar frame is hidden and the
                    // bubble gets a 10 dp left margin in its place.
                    if (activity.mCurrentChatFriend.uid == specialFriend_friendAsk_uid
                            ) {
                        friendFrameReceive.setVisibility(View.GONE);
                        LinearLayout.LayoutParams lLayoutParams = (LinearLayout.LayoutParams) msgContainer
                                .getLayoutParams();
                        lLayoutParams.leftMargin = Common.dip2px(activity.mContext, 10);

                    } else {
                        friendFrameReceive.setVisibility(View.VISIBLE);
                    }

                    personIcon = (ImageView) view.findViewById(R.id.person_icon2);
                    photo = activity.mFriendPhoto;

                   //当消息延迟时,显示消息延迟时间
                    if (SU.delayMoreThanOneMinute(chatMsg.delayTime, chatMsg.time)) {
                        final TextView tvDelayTime = (TextView) inflater.inflate(R.layout.chat_content_delay,null)
                                .findViewById(R.id.msg_content_delay);
                        String offlineTime = activity.getString(R.string.delay_time_suffix);
                        offlineTime = offlineTime + SU.calcPairChatTime(activity, chatMsg.delayTime);
                        tvDelayTime.setText(offlineTime);
                        tvDelayTime.setMaxWidth(activity.mScreenWidth * 4 / 7);
                        list.msgAddition.addView(tvDelayTime);
                    }
                    

                } else if (chatMsg.type == 0) {

                    msgContainer.setGravity(Gravity.RIGHT);

                    if(messageKind == 10 ||
                            messageKind == 13) {
                        list.msgDirect.setBackgroundResource(R.drawable.big_face_send_bg);
                    } else {
                        list.msgDirect.setBackgroundResource(R.drawable.send_msg_bk_selector);
                    }

                    list.state.setVisibility(ViewGroup.VISIBLE);
                    friendFrameSend.setVisibility(View.VISIBLE);
                    friendFrameReceive.setVisibility(View.GONE);

                    personIcon = (ImageView) view.findViewById(R.id.person_icon);
                    photo = activity.mMyPhoto;

                    // Status 0 with media status 1 shows a tappable resend icon; 0 otherwise, and
                    // unknown values, show the sending tag; 1 and 2 show sent-to-server; 3 shows
                    // received.
                    switch (chatMsg.sendStatus) {
                        case 0:
                            if(chatMsg.mediaStatus == 1){
                                list.state.setBackgroundResource(R.drawable.resend_msg_icon);
                                // Tapping the badge opens the delete/resend menu for this row's
                                // message; resend there goes through resendMediaMessage.
                                list.state.setOnClickListener(new ResendMenuClickListener(this, activity, chatMsg));
                                // The text is only an ideographic space and spaces, so the badge
                                // shows just the resend icon background.
                                list.state.setText("\u3000   ");
                            } else {
                                list.state.setBackgroundResource(R.drawable.tag_unsend);
                                list.state.setText(R.string.chat_content_sending_tag);
                                list.state.setOnClickListener(null);
                            }
                            break;

                        case 1:
                        case 2:
                            list.state.setBackgroundResource(R.drawable.tag_send_srv);
                            list.state.setText(R.string.chat_content_sended_tag);
                            list.state.setOnClickListener(null);
                            break;

                        case 3:
                            list.state.setBackgroundResource(R.drawable.tag_send_friend);
                            list.state.setText(R.string.chat_content_recieved_tag);
                            list.state.setOnClickListener(null);
                            break;

                        default:
                            list.state.setBackgroundResource(R.drawable.tag_unsend);
                            list.state.setText(R.string.chat_content_sending_tag);
                            list.state.setOnClickListener(null);
                            break;
                    }
                }
                
                // While this message's voice plays, the avatar becomes a stop button and the
                // activity remembers that icon and message. Otherwise the cached photo is shown,
                // and any click listener already on the avatar is left in place.
                if(activity.isVoicePlaying(clickMessageCode)){
                	personIcon.setImageResource(R.drawable.voice_stop);
                	personIcon.setOnClickListener(new VoiceMsgClickListener(this, activity, chatMsg));
					activity.mIconImageView = personIcon;
					activity.mChatMsg = chatMsg;
                	
                } else {
	                if (photo != null) {
	                    personIcon.setImageBitmap(photo);
	                } else {
	                    Log.v("PairChatActivity", "the person avatar icon in null  !!!");
	                }
                }

                // 显示或隐藏时间戳
                try {
                    long time = chatMsg.time;

                    // The first row always shows its time stamp and, when known, the friend's
                    // distance.
                    if (cursor.getPosition() == 0) {
                        view.findViewById(R.id.time_container).setVisibility(View.VISIBLE);
                        TextView time_stamp = (TextView) view.findViewById(R.id.time_stamp);
                        time_stamp.setText(SU.calcMsgTime(activity, time));

                        TextView friend_distance = (TextView) view.findViewById(R.id.chat_msg_friend_distance);
                        if (!SU.isEmpty(activity.mFriendDistanceInfo)) {
                            friend_distance.setVisibility(View.VISIBLE);
                            friend_distance.setText(activity.getString(R.string.distance,
                                    activity.mFriendDistanceInfo));
                        } else {
                            friend_distance.setVisibility(View.GONE);
                        }
                    } else {

                        // Steps the cursor back one row to read the previous message's time; the
                        // stamp is shown only when SU.hasTenMinuteElapsed says enough time passed
                        // between the two.
                        cursor.moveToPrevious();
                        long pre = cursor.getLong(cursor.getColumnIndex(ChatMsg.TIME));
                        if (SU.hasTenMinuteElapsed(pre, time)) {
                            view.findViewById(R.id.time_container).setVisibility(View.VISIBLE);
                            TextView time_stamp = (TextView) view.findViewById(R.id.time_stamp);
                            time_stamp.setText(SU.calcMsgTime(activity, time));

                            TextView friend_distance = (TextView) view
                                    .findViewById(R.id.chat_msg_friend_distance);
                            if (!SU.isEmpty(activity.mFriendDistanceInfo)) {
                                friend_distance.setVisibility(View.VISIBLE);
                                friend_distance.setText(activity.getString(R.string.distance,
                                        activity.mFriendDistanceInfo));
                            } else {
                                friend_distance.setVisibility(View.GONE);
                            }
                        } else {
                            view.findViewById(R.id.time_container).setVisibility(View.GONE);
                        }

                    }
                } catch (Exception ex) {
                    // Any error while placing the stamp is only logged; the row stays visible with
                    // whatever stamp state it had.
                    Log.w("PairChatActivity", "exception: ", ex);
                }
            }
        }
    }

/**
 * GridView的Adapter
 */
class DynamicGridAdapter extends BaseAdapter {
    /** 文件列表 */
    private String[]        list;
    /**
     * Used for the files path; assetManager is set only in assets mode (type 0).
     */
    private Context         context;
    private AssetManager    assetManager;
    private LayoutInflater  mInflater;
    private String folderPath;
    private int type; // 0表示assets, 1表示files

    /**
     * 根据文件路径构造一个GridView的适配器对象。
     * 
     * @param c 上下文对象
     * @param folderPath assets或files下的文件夹路径
     * @param type 0表示assets, 1表示files
     */
    public DynamicGridAdapter(Context c, String folderPath, int type) {
        this.folderPath = folderPath;
        this.context = c;
        this.type = type;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The file list is built once here and never refreshed, so files added later do not appear
        // until a new adapter is made.
        buildList();
    }

    public int getCount() {
        // The list stays null for an empty path, an asset listing error, or a files folder that
        // cannot be listed, and the grid then shows nothing.
        return null != list ? list.length : 0;
    }

    private void buildList() {
        // A null or empty path leaves the list null, which getCount reports as zero items.
        if (null == folderPath || folderPath.equals("")) {
            return;
        }

        if (type == 0) {
            assetManager = context.getAssets();// 获取Assets管理对象

            try {
                // Lists every entry under the asset folder, subfolders included, without the .gif
                // filter used for app files.
                list = assetManager.list(folderPath);// 获取指定路径下的所有文件及文件目录
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (type == 1) {
            // Files mode reads from the app's private files directory, keeping only names that end
            // in .gif.
            File file = new File(context.getFilesDir() + "/" + folderPath);
            list = file.list(new FilenameFilter() {

                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".gif");
                }
            });
        }
    }

    public Object getItem(int position) {
        // Returns the path relative to the assets or files root, e.g. folderPath "faces" and entry
        // "a.gif" give "faces/a.gif".
        return folderPath + "/" + list[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // 缓存器
        GifViewHolder holder = null;

        // A new cell gets a holder stored in its tag; a recycled cell reuses the holder already
        // there.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.dynamic_phiz_item, null);

            holder = new GifViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.dynamic_phiz_id);
            convertView.setTag(holder);
        } else {
            holder = (GifViewHolder) convertView.getTag();
        }
        // 先用流读取，然后创建位图
        InputStream is = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes the image at full size.
        options.inSampleSize = 1;

        try {
            // The stream is opened again and decoded on every getView call, since decoded bitmaps
            // are not cached.
            if (type == 0) {
                is = assetManager.open(folderPath + "/" + list[position]);
            } else {
                is = new FileInputStream(context.getFilesDir() + "/" + folderPath + "/"
                        + list[position]);
            }
            // If the data cannot be decoded, decodeStream returns null and the cell is left blank.
            Bitmap bm = BitmapFactory.decodeStream(is, null, options);
            holder.icon.setImageBitmap(bm);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released even when decoding fails.
            if (null != is)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return convertView;
    }
}

    /**
     * 表情适配
     * 
     */
    public static class EmojiSelectAdapter extends BaseAdapter {
        int mResource;
        /**
         * The caller's bitmap list is kept by reference, so the count and images follow any
         * changes made to that list.
         */
        ArrayList<Bitmap> mIcons;
        LayoutInflater mInflate;

        public EmojiSelectAdapter(Context context, int resource, ArrayList<Bitmap> icons) {
            mResource = resource;
            mIcons = icons;
            mInflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mIcons.size();
        }

        @Override
        public Bitmap getItem(int position) {
            return mIcons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView faceItem;
            // The tag here holds the ImageView itself rather than a holder object.
            if (convertView == null) {

                convertView = mInflate.inflate(mResource, parent, false);
                // Cells are made non-focusable, which keeps the grid's own item clicks working.
                convertView.setFocusable(false);

                faceItem = (ImageView) convertView.findViewById(R.id.face_item);
                convertView.setTag(faceItem);

            } else {
                faceItem = (ImageView) convertView.getTag();
            }
            faceItem.setImageBitmap(getItem(position));

            return convertView;

        }
    }

/*
 * Holds the parts of a one-to-one chat screen: two background recording paths, adapters for the
 * plain and animated face pickers, a long-press menu builder and a face-package downloader. Both
 * recording threads write an AMR file through MediaRecorder and report only by posting numbered
 * empty messages to the voice handlers, sharing state through atomic flags and recorder fields.
 * The animated-face adapter and the downloader post what 404 messages carrying downloaded and
 * total sizes to mHandler. A long press reads the row's tag as a message code, loads the stored
 * message through DBHelper and builds a list of menu string resources for showOptDialog.
 */

	/**
	 * 录音线程
	 */
	private static class RecorderForM9Thread extends Thread {

		/**
		 * 上下文环境变量
		 */
		private final WeakReference<PairChatActivity> mActivity;

		/**
		 * Casts the context to PairChatActivity, so any other Context type throws
		 * ClassCastException; the weak reference keeps the thread from holding the activity alive.
		 */
		public RecorderForM9Thread(Context activity) {
			mActivity = new WeakReference<PairChatActivity>(
					(PairChatActivity) activity);
		}

		@Override
		public void run() {

			PairChatActivity self = this.mActivity.get();

			Log.d("PairChatActivity", "action:RecorderThread started 录音线程启动");
			try {
				// A first 100 ms wait lets a quick tap release the button; if it is already up,
				// the thread only clears _isRecorderActionStarted.
				sleep(100);
			} catch (Exception e1) {
			}
			if (self.mIsVoiceButtonDown) {
				// Posts 7, then waits another 200 ms and checks again, so the button must stay
				// down about 300 ms before any file is created.
				self.mVoiceHandler.sendEmptyMessage(7);
				try {
					sleep(200);
				} catch (Exception e1) {
				}
				if (self.mIsVoiceButtonDown) {
					String filePath;
					self.mRecorderGUID = Global.generateFileId();
					filePath = MediaFileManager
							.getLocalMediaPathfile(self.mRecorderGUID);

					File file = new File(filePath);
					boolean noWritable = false;
					try {
						// createNewFile returns false when the file already exists; that is
						// handled like an IOException: post 8, clear the started flag, post 14 and
						// stop.
						if (!file.createNewFile()) {
							noWritable = true;
						}
					} catch (IOException e) {
						noWritable = true;
					}
					if (noWritable) {
						Log.d("PairChatActivity", "FATAL: no writable storage to record");
						self.mVoiceHandler.sendEmptyMessage(8);
						self._isRecorderActionStarted.set(false);
						self.mVoiceHandler.sendEmptyMessage(14);
						return;
					}

					// 3 is posted only once the output file exists.
					self.mVoiceHandler.sendEmptyMessage(3);

					try {
						if (null == self.mMediaRecorder) {
							self.mMediaRecorder = new MediaRecorder();
						} else {
							if (Config.isRecorderNewNeeded()) {
								Log.v("PairChatActivity",
										"M9 new media recorder");
								self.mMediaRecorder = new MediaRecorder();
							} else {
								self.mMediaRecorder.reset();
							}
						}
						Log.v("PairChatActivity", "Media recorder is created");
						// MediaRecorder requires this order: source, format, encoder, output file,
						// prepare, then start; calls out of order throw IllegalStateException,
						// caught below.
						self.mMediaRecorder
								.setAudioSource(MediaRecorder.AudioSource.MIC); // 收音设备麦克风
						self.mMediaRecorder
								.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR); // 输出文件格式
						self.mMediaRecorder
								.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); // 使用的编码格式
						self.mMediaRecorder.setOutputFile(filePath); // 输出路径 录音文件
						self.mMediaRecorder.prepare(); // 准备录音

						try {
							// A start failure is handled on its own: post 8, cancel, release, post
							// 996 and return without setting _isMediaRecorderStarted.
							self.mMediaRecorder.start();
						} catch (RuntimeException e) {
							Log.w("PairChatActivity",
									"The media recorder hardware resource had not release",
									e);
							self.mVoiceHandler.sendEmptyMessage(8);
							self.cancelVoiceRecorder(); // 取消录音
							self.mMediaRecorder.release();
							self.mVoiceHandler.sendEmptyMessage(996);
							return;
						}

						Log.d("PairChatActivity",
								"Media recorder is started 录音设备已启动");
						// Set only after start succeeded, so the flag means the hardware is
						// actually recording.
						self._isMediaRecorderStarted.set(true);

						if (self._isM9MovedInVoiceState.get()) {
							// 已经移动，取消录音
							Log.v("PairChatActivity",
									"Moved to cancel recorder");
							self.cancelVoiceRecorder();
						} else {
							try {
								sleep(100);
							} catch (Exception e) {
							}

							// After a further 100 ms the thread posts 1, unless a move cancelled
							// the recording first.
							self.mVoiceHandler.sendEmptyMessage(1);
						}

					} catch (IOException e) {
						Log.e("PairChatActivity", "recorder io error", e);
						self.cancelVoiceRecorder();

					} catch (IllegalStateException e) {
						Log.e("PairChatActivity", "recorder abnormal", e);
						self.cancelVoiceRecorder();
					} catch (Exception e) {
						Log.e("PairChatActivity",
								"Start media recorder runtime error", e);
						self.cancelVoiceRecorder();
						if (!Config.isRecorderNewNeeded()) {
							self.mMediaRecorder.release();
							self.mMediaRecorder = new MediaRecorder();
						}
					}
				} else {
					// The button was released during the second wait: posts 8 and clears the flag;
					// no file has been created yet.
					self.mVoiceHandler.sendEmptyMessage(8);
					self._isRecorderActionStarted.set(false);
				}
			} else {
				self._isRecorderActionStarted.set(false);
			}
		}
	}

	/**
	 * 普通录音线程
	 */
	private class NormalRecordThread implements Runnable {

		/**
		 * Output path chosen by the caller; the thread only writes to it.
		 */
		private final String voiceFilePath;

		public NormalRecordThread(String voiceFilePath) {
			this.voiceFilePath = voiceFilePath;
		}

		@Override
		public void run() {
			try {
				mediaRecorder = new MediaRecorder();
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mediaRecorder.setOutputFile(voiceFilePath);
				// A prepare failure posts 4 and returns before start is tried.
				try {
					mediaRecorder.prepare();
				} catch (Exception e) {
					Log.w("PairChatActivity",
							"\u51c6\u5907\u5f55\u97f3\u53d1\u751f\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u63d2\u5165\u4e86SDCARD",
							e);
					mediaRecorder.release();
					mediaRecorder = null;
					myVoiceHandler.sendEmptyMessage(4);
					return;
				}
				try {
					mediaRecorder.start();
					// The start time is taken before 1 is posted, so the handler can measure
					// duration from mStartTime.
					mStartTime = System.currentTimeMillis();
					myVoiceHandler.sendEmptyMessage(1);
					Log.d("PairChatActivity",
							"\u5f55\u97f3\u8d44\u6e90\u51c6\u5907\u5b8c\u6bd5\uff0c\u5f00\u59cb\u521d\u6b65\u8ba1\u65f6 \u8fdb\u5165\u5f55\u97f3\u7b49\u5f85\u72b6\u6001\uff0c\u4ee5\u5224\u65ad\u5f55\u97f3\u65f6\u95f4\u662f\u5426\u6709\u6548...   startTime");
				} catch (Exception e) {
					Log.w("PairChatActivity", "\u786c\u4ef6\u8d44\u6e90\u88ab\u5360\u7528", e);
					mediaRecorder.release();
					mediaRecorder = null;
					myVoiceHandler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				Log.e("PairChatActivity",
						"\u975e\u5e38\u4e25\u91cd\u7684\u672a\u77e5\u9519\u8bef\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01",
						e);
				// The outer catch covers failures in construction and the setters, posting 7.
				myVoiceHandler.sendEmptyMessage(7);
			}
		}
	}

	/**
	 * 增强型表情选择
	 */
	class ExaggerateFaceSelectAdapter extends BaseAdapter {

		LayoutInflater mInflate;
		int mResource;
		/**
		 * Keyed by face image; soft references can be cleared, so getView checks for null and
		 * recycled bitmaps before reusing one.
		 */
		HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
		List<DynamicPhiz> phizList = null;
		Context mContext = null;
		/**
		 * The view built for position 0 is kept and returned again for position 0 without
		 * rebinding.
		 */
		View firstRow = null;

		public ExaggerateFaceSelectAdapter(Context context, int resource,
				List<DynamicPhiz> mList) {
			mResource = resource;
			mContext = context;
			phizList = mList;
			mInflate = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return phizList.size();
		}

		public DynamicPhiz getItem(int position) {
			return phizList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final DynamicPhiz phiz = phizList.get(position);
			boolean findFace = false; // 标识是否在缓存中找到表情---如果找到就不再去本地文件获取了。
			if (position == 0 && firstRow != null) {
				convertView = firstRow;
			} else {
				// A recycled view tagged with the first package's URL is not reused, so the cached
				// first row never gets rebound to another position.
				if (convertView == null
						|| convertView.getTag().equals(
								phizList.get(0).getDownloadUrl())) {
					convertView = mInflate.inflate(mResource, parent, false);
				}
				ImageView face = (ImageView) convertView
						.findViewById(R.id.face_item);
				SoftReference<Bitmap> s;
				synchronized (imageCache) {
					s = imageCache.get(phiz.getFaceImage());
				}
				if (s != null) {
					Bitmap bitmap = s.get();
					if (null != bitmap && !bitmap.isRecycled()) {
						face.setImageBitmap(bitmap);
						findFace = true;
					}

				}

				// Shows the default face first, then lets setDynamicPhizFace load the real image
				// into the same view and cache.
				if (!findFace) {

					face.setImageResource(R.drawable.face_default);
					setDynamicPhizFace(face, phiz, imageCache);
				}
				// 设置进度条
				ProgressBar progressBar = (ProgressBar) convertView
						.findViewById(R.id.face_progress_bar);
				// 8 is View.GONE.
				progressBar.setVisibility(8);
				// 记录当前表情包地址。
				convertView.setTag(phiz.getDownloadUrl());
				convertView.setFocusable(false);

				/** 设置表情icon的状态---是否下载 是否购买 是否解压 */
				int status = phiz.getStatus();

				setDynamicPhizStatusIcon(phiz, convertView);
				// For status 1 or 2 a short thread posts 404 with downloaded size as arg1, total
				// as arg2 and the phiz as obj, the same shape the downloader uses.
				if (status == 2 || status == 1) {
					new Thread() {
						public void run() {
							int totalSize = phiz.getSize();
							int downloadSize = phiz.getDownloadedSize();
							((PairChatActivity) mContext).mHandler
									.sendMessage(((PairChatActivity) mContext).mHandler
											.obtainMessage(404, downloadSize,
													totalSize, phiz));
						};
					}.start();

				}

				// 特殊处理第一行数据。
				if (position == 0 && firstRow == null) {
					// The first row inflated for position 0 becomes the cached firstRow.
					firstRow = convertView;
				}

			}

			return convertView;
		}

	}

	public static class FaceSelectAdapter extends BaseAdapter {

		LayoutInflater mInflate;
		int mResource;
		ArrayList<Bitmap> mIcons;

		public FaceSelectAdapter(Context context, int resource,
				ArrayList<Bitmap> icons) {
			mResource = resource;
			mIcons = icons;
			mInflate = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mIcons.size();
		}

		public Bitmap getItem(int position) {
			return mIcons.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView faceItem;
			// Holder pattern: a new row stores its ImageView as its tag, and a recycled row gets
			// it back from the tag.
			if (convertView == null) {
				convertView = mInflate.inflate(mResource, parent, false);
				convertView.setFocusable(false);
				faceItem = (ImageView) convertView.findViewById(R.id.face_item);
				convertView.setTag(faceItem);
			} else {
				faceItem = (ImageView) convertView.getTag();
			}
			faceItem.setImageBitmap(getItem(position));
			return convertView;
		}
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {

		int position;

		/**
		 * This position selects the face package; the position passed to onItemClick selects the
		 * face inside it.
		 */
		public ItemClickListener(int position) {
			this.position = position;

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			DynamicPhiz phiz = mDynamicPhizList.get(this.position);
			// Purchase is required when the package is not bought, VIP status is not available and
			// the price is above 0; nothing is sent then.
			if (!phiz.isBuy() && !Common.isAvailableVipStatus(mResolver)
					&& (phiz.getPrice() > 0)) {

				buyDynamicPhiz(phiz.getPhizPName(), phiz.getPrice());
				return;
			}
			String phizId = (String) parent.getItemAtPosition(position);
			// The item string must split on "/" into exactly three parts; e.g. "a/b/smile.gif"
			// becomes "[smile]", any other count gives "[wrong]".
			String[] contents = phizId.split("/");
			String msgStr = null;
			if (contents.length != 3) {
				msgStr = "[wrong]";
			} else {
				contents[2] = contents[2].replace(".gif", "");
				msgStr = "[" + contents[2] + "]";
			}

			// Sent as message kind 13 to the current friend's uid, after the picker is hidden.
			MessageRequestCommand msg = ChatMsg.prepareSendMessage(
					13, msgStr,
					mCurrentChatFriend.uid, mResolver, 0);

			// 隐藏表情选择对话框
			findViewById(R.id.dynamic_phiz_container).setVisibility(View.GONE);
			mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			sendMessageOut(msg);

		}

	}

	private class KKOnLongClickListener implements View.OnLongClickListener {

		public boolean onLongClick(View v) {
			moptResArray = new ArrayList<Integer>();
			if (v != null) {
				mOperateMsgCode = (String) v.getTag();
				Log.v("PairChatActivity", "long click view to operate on - "
						+ mOperateMsgCode);
				int msgKind;
				// A view without a tag shows no dialog.
				if (null != mOperateMsgCode) {
					msgKind = Global.getMessageKindFromId(mOperateMsgCode);
				} else {
					return false;
				}
				// 每条短信肯定都有删除功能
				if (!moptResArray.contains(R.string.cmenu_delete)) {
					moptResArray.add(R.string.cmenu_delete);
				}

				if (!moptResArray.contains(R.string.cmenu_copy)
						&& msgKind == 0) {
					moptResArray.add(R.string.cmenu_copy);
				}

				// Resend is offered only when the stored message has non-empty content,
				// mediaStatus 1 and type 0.
				if (!moptResArray.contains(R.string.cmenu_resend)) {
					ChatMsg msg = DBHelper.getChatMsg(mResolver,mOperateMsgCode);
					if (null != msg && null != msg.content
							&& msg.content.length() > 0) {
						if (msg.mediaStatus == 1
								&& msg.type == 0) {
							moptResArray.add(R.string.cmenu_resend);
						}
					}
				}

				// 状态为 1 或 -1 的语音消息以及类型 2-9 的消息不能内部转发
				boolean shouldWithAccessory = !moptResArray
						.contains(R.string.cmenu_inner_forward);
				if (shouldWithAccessory) {
					// Kind 1 messages with mediaStatus 1 or -1 and kinds 2 to 9 lose inner
					// forwarding; kinds 10 and 11 never get it.
					switch (msgKind) {
					case 1: {
						ChatMsg chatMsg = DBHelper.getChatMsg(mResolver,mOperateMsgCode);
						if (chatMsg.mediaStatus == 1
								|| chatMsg.mediaStatus == -1) {
							shouldWithAccessory = false;
						}
						break;
					}
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9: {
						shouldWithAccessory = false;
						break;
					}
					}
				}

				if ((msgKind != 10)
						 && (msgKind != 11)) {
					if (shouldWithAccessory) {
						moptResArray.add(R.string.cmenu_inner_forward);
					}
				}

				if (!moptResArray.contains(R.string.cmenu_outer_forward)
						&& msgKind == 0) {// 仅文本消息才能外部转发
					moptResArray.add(R.string.cmenu_outer_forward);
				}
				// Entries keep their insertion order: e.g. a kind 0 text message that does not
				// qualify for resend gets delete, copy, inner forward, outer forward.
				Integer[] opRes = moptResArray.toArray(new Integer[moptResArray
						.size()]);
				int[] data = new int[opRes.length];
				for (int i = 0; i < opRes.length; i++) {
					data[i] = (int) opRes[i];
				}
				showOptDialog(data, mOperateMsgCode);// 弹出对话框
				// Returns false even after showing the dialog, so the long click is not reported
				// as consumed.
				return false;
			}
			return false;
		}
	}

	class FacePackageDownloadThread extends Thread {

		Context mContext;
		DynamicPhiz mPhiz;
		int mSize;

		public FacePackageDownloadThread(Context context, DynamicPhiz phiz) {
			mContext = context;
			mPhiz = phiz;
		}

		@Override
		public void run() {
			try {
				String path = mPhiz.getDownloadUrl();
				// The zip is saved under the app's files directory in dynamic_phiz and unzipped
				// into that same folder.
				final String savePath = mContext.getFilesDir()
						+ "/dynamic_phiz" + "/" + mPhiz.getPhizPName() + ".zip";

				final FileDownloader downloader = new FileDownloader(mContext,
						path, savePath, 1);
				// The total size is fetched before downloading and stored on the phiz, so progress
				// messages can report it.
				mSize = downloader.getFileSize();
				mPhiz.setSize(mSize);
				downloaderList.add(downloader);
				downloader
						.download(new FileDownloader.DownloadProgressListener() {
							@Override
							public void onDownloadSize(int size) {

								Log.v("PairChatActivity", "一共下载了:" + size);
								// Completion is detected when the reported size equals the total;
								// the zip is then unzipped and deleted, the downloader removed and
								// status 3 persisted.
								if (mSize == size) {
									Log.v("PairChatActivity", "下载完成！！");
									try {
										File f = new File(savePath);
										FileUtil.unzipStream(
												new FileInputStream(f),
												mContext.getFilesDir()
														+ "/dynamic_phiz");
										f.delete();
										downloaderList.remove(downloader);
										mPhiz.setStatus(3);
										mPhiz.updatePhiz(mResolver);
									} catch (FileNotFoundException e) {

										e.printStackTrace();
									}

								}

								if (size / mSize * 100 % 5 == 0) {
									Log.v("PairChatActivity", "更新进度：size," + size + " mSize,"
											+ mSize);
									mHandler.sendMessage(mHandler
											.obtainMessage(404, size, mSize,
													mPhiz));
								}
							}

							@Override
							public void onCatchReadTimeOutException(
									int exceptionCount) {
							}
						});

			} catch (Exception e) {
				// Errors from the whole transfer are only printed; the phiz status is left as it
				// was.
				e.printStackTrace();

			}
		}

	}

}
