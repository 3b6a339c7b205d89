/*
 * Shows a swipeable pager of update posts: each page is a ListView whose first row is the post
 * itself (text, photo, praise and comment counts) and whose later rows are its comments, above a
 * bar of actions that depends on whose post it is and whether it has a file. State for each page
 * sits in maps keyed by page index (comment lists, adapters, footers, list views). The pager
 * adapter fills these maps lazily, and removeData shifts them down after a post is deleted. Each
 * action builds a request command, shows a cancellable progress dialog, schedules a timeout that
 * posts message 2 to MyHandler, and passes the command to the bound service. Replies return
 * through handleServiceMessage, and comment pages are merged into the current page by
 * processCommentQuery2Response.
 */
package com.elvara.android.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.AvatarLoader;
import com.elvara.android.components.EmotionParser;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Comment;
import com.elvara.android.data.Profile;
import com.elvara.android.data.UpdatesDetailInfo;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.CommentContentParser;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.CustomizedAlertDialog.OnClickNoListener;
import com.elvara.android.helper.CustomizedAlertDialog.OnClickYesListener;
import com.elvara.android.helper.CustomizedContextMenuDialog;
import com.elvara.android.helper.CustomizedContextMenuDialog.ContextOnClickNoListener;
import com.elvara.android.helper.IqIdSynchronizer;
import com.elvara.android.helper.RequestBuilder;
import com.elvara.android.helper.ResponseParser;
import com.elvara.android.helper.StatManager;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.breq.AddFriendAttentionRequest;
import com.elvara.im.protocol.breq.DelCommentsMsgWeiboRequest;
import com.elvara.im.protocol.breq.DelFriendAttentionRequest;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.protocol.req.ReportRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.utils.ScheduledAction;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Service binding, the progress dialog, the pending-command bookkeeping and the timeout scheduling
 * are inherited from BaseActivity; every request path below relies on them being called in the
 * same order.
 */
public class UpdatesDetailActivity extends BaseActivity {
	private static final String TAG = "UpdatesDetailActivity";
	public static final String INTENT_ARRAY_DATA = "array_data";
	private UpdatesDetailInfo mCurrentUpdatesDetailInfo;
	private ArrayList<UpdatesDetailInfo> mUpdatesInfos;
	private UpdatesAdapter mUpdatesAdapter;
	private ViewFlipper mViewFlipper;
	/**
	 * Iq id of the last follow request, set in sendAddAttentionRequest; the follow reply branches
	 * ignore replies while it is still 0 or less.
	 */
	private int mAddAttentionIqId = 0;
	/**
	 * Iq id of the last unfollow request; the unfollow reply branch is ignored until it is
	 * positive.
	 */
	private int mDelAttentionIqId = 0;

	/**
	 * Set by sendCommentQueryRequest and reset to 0 when the page changes; a comment-query reply
	 * is parsed only while it is positive.
	 */
	private int mCommentQueryIqId = 0;

	private Button mBackButton;
	private GridView mGridView;
	private TextView mUpdatesIndexView;

	private ChatFriend mChatFriend;

	/**
	 * Copied from the current post in initData, together with mMsgId and mFromUid, and used by the
	 * praise, save-picture and set-avatar actions.
	 */
	private String mCurrentFileId;
	private int mPosition;
	private int mFromUid;
	private int mMsgId;
	/**
	 * Either DYNAMIC_ONLY_TEXT or DYNAMIC_MULTI_MEDIA, chosen in initData by whether the current
	 * post's fileId is empty; dynamicInitView branches on it.
	 */
	private int mUpdatesType;
	/**
	 * List row whose comment menu is open; 0 means none, because row 0 is always the post header.
	 */
	int mCommentMenuOpenPosition;
	/**
	 * True unless the launching intent carried fromDynamic=true; it decides between the follow
	 * buttons and the "his space" button, and whether set-avatar is offered.
	 */
	private boolean mDynamicIsFromSpace = false;
	private boolean mIsPraised = false;
	private boolean mIsAttention = false;
	/**
	 * Tells the shared delete reply whether it confirms a post deletion (true) or a comment
	 * deletion (false).
	 */
	private boolean mIsDeleteUpdateMsg = false;

	/**
	 * Uid of the commenter whose menu was opened last, written by CommentAdapter.setItemMenuView
	 * and read by the space_comment_tx action.
	 */
	private int mCommentUid;
	private CustomizedContextMenuDialog mContextMenuDialog;

	private LinearLayout give_praise_layout;
	private LinearLayout already_praise_layout;
	private LinearLayout comment_dynamic_layout;
	private LinearLayout his_space_layout;
	private LinearLayout add_attention_layout;
	private LinearLayout cancle_attention_layout;
	private LinearLayout inform_dynamic_layout;
	private LinearLayout delete_dynamic_layout;
	private LinearLayout set_avatar_layout;
	private LinearLayout opt_more_layout;

	private LinearLayout mLayout;

	private PopupWindow popup;

	private int mpopWindowWidth;

	/**
	 * First id of my own avatarFileId list, or empty; a post whose fileId equals it cannot be
	 * deleted and shows the "cannot delete" icon.
	 */
	private String mainPhotoId = "";
	private ImageView mCannotDeleteBut;
	private Profile mMyProfile;

	/**
	 * Index of the page on screen and the key into every per-page map below.
	 */
	private int mCurrentPosition;
	// 用以刷新用户的title栏信息
	private Button mSeeAllButton;
	/**
	 * The comment menu layout that is currently open, so opening another menu can hide it.
	 */
	private View mBeforeView;
	/**
	 * Makes the first service connection load the first page of comments.
	 */
	private boolean isFirstCreate = true;
	/**
	 * Comment list for each page index; each list object is shared with that page's
	 * CommentAdapter, so adding to or clearing it in place changes what the adapter shows.
	 */
	private final HashMap<Integer, ArrayList<Comment>> mCommentMap = new HashMap<Integer, ArrayList<Comment>>();
	/**
	 * Comments that replies point at, keyed by comment id and filled from query replies; rows use
	 * it to show the quoted source comment.
	 */
	private final HashMap<Integer, Comment> mSourceCommentMap = new HashMap<Integer, Comment>();
	/**
	 * Commenter profiles keyed by uid, filled from query replies and used for names, avatars and
	 * account ids.
	 */
	private final HashMap<Integer, Profile> mUserProfileMap = new HashMap<Integer, Profile>();
	/** 回复我的内容中用到,String为accountId String.valueOf() */
	private final HashMap<String, Profile> mReplyProfileMap = new HashMap<String, Profile>();
	/**
	 * Footer ("more comments" button and spinner) for each page index, created in instantiateItem.
	 */
	private final HashMap<Integer, LinearLayout> mCommentFooterMap = new HashMap<Integer, LinearLayout>();
	private final HashMap<Integer, ListView> mCommentListViewMap = new HashMap<Integer, ListView>();
	private final HashMap<Integer, CommentAdapter> mCommentAdapterMap = new HashMap<Integer, CommentAdapter>();
	/**
	 * True from sending a comment query until its list arrives; the header row shows its spinners
	 * only while it is set.
	 */
	private boolean mCommentQuerying = false;
	private final CommentContentParser mCommentContentParser = CommentContentParser.getInstance();
	private boolean mCommentMenuOpen = false;
	/**
	 * The comment waiting for delete confirmation; the delete reply removes exactly this object
	 * from the current page's list.
	 */
	private Comment mDeleteComment;

	/**
	 * Set after a comment is posted: the next service connection queries again, and the next query
	 * reply empties the current list before appending.
	 */
	private boolean mRefreshComment = false;
	/**
	 * 1-based page number of the comment query; reset to 1 on page change and incremented by the
	 * footer button.
	 */
	private int mCommentPage = 1;

	private CustomizedAlertDialog mDefineAlertDialog;

	/**
	 * Both the new-comment and the reply launches use REQUEST_COMMENT; onActivityResult treats
	 * both codes alike.
	 */
	private final int REQUEST_COMMENT = 1;
	private final int REQUEST_REPLY = REQUEST_COMMENT + 1;
	private EmotionParser mEmotionParser;

	private final AvatarLoader mAvatarLoader = new AvatarLoader();

	private static final int DYNAMIC_ONLY_TEXT = 1001; // 只有文字
	private static final int DYNAMIC_MULTI_MEDIA = 1002; // 多媒体（包括图片，视频和语音）

	/**
	 * Receives timeout messages from scheduleCommandResponse; MyHandler holds the activity only
	 * weakly.
	 */
	private final Handler mHandler = new MyHandler(this);

	/**
	 * Connected in onResume and disconnected in onDestroy; savaPictureMethod uses it to register a
	 * saved copy with the media store.
	 */
	private final MediaScannerConnection mediaScannerConnection = new MediaScannerConnection(this,
			new MediaScannerConnection.MediaScannerConnectionClient() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					Log.i(TAG, "多媒体扫描完成   path:" + path + " Uri:" + uri);
				}

				@Override
				public void onMediaScannerConnected() {
					Log.i(TAG, "多媒体扫描服务连接成功");
				}
			});
	private View item_View;
	LayoutInflater layoutInflater;

	/**
	 * The weak reference lets a pending timeout message run after the activity is gone without
	 * holding it; the message is then dropped.
	 */
	private static class MyHandler extends android.os.Handler {
		private final WeakReference<UpdatesDetailActivity> mActivity;

		MyHandler(Context c) {
			mActivity = new WeakReference<UpdatesDetailActivity>((UpdatesDetailActivity) c);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mActivity == null || mActivity.get() == null) {
				return;
			}
			final UpdatesDetailActivity c = mActivity.get();
			switch (msg.what) {
				// Message 2 is the timeout posted by every scheduleCommandResponse in this class:
				// it closes the dialog, cancels the command carried in obj if there is one, and
				// shows the timeout toast.
				case 2:
					c.dismissDialog(c.mProgressDialog);
					if (msg != null && msg.obj != null && msg.obj instanceof RequestCommand) {
						RequestCommand requestCommand = (RequestCommand) msg.obj;
						c.cancelRequestCommand(requestCommand);
					}
					SU.showOwnToast(c, R.string.request_timeout);
					break;
				default:
					Log.v(TAG, "Forgot to catch handler message - " + msg.what);
					break;
			}
		}
	}

	/**
	 * initMenu must run before init, because init reaches initView, which changes the visibility
	 * of the action layouts that initMenu looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.updates_detail_layout);

		findViewById(R.id.updates_details_top_layout).setBackgroundDrawable(Common.setModeREPEAT(UpdatesDetailActivity.this, R.drawable.all_bg_repeat_icon,
				1));
		initCommentListFootView();
		initMenu();
		init(getIntent());
	}

	/**
	 * Clears the per-page view maps so the new post list builds fresh pages; the profile and
	 * source-comment maps are kept and keep growing.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mCommentMap.clear();
		mCommentFooterMap.clear();
		mCommentListViewMap.clear();
		mCommentAdapterMap.clear();
		init(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// Binding again on each resume means onServiceConnectedCallback runs on return from the
		// comment screen, which is where a pending comment refresh is sent.
		startBindService();
		if (!mediaScannerConnection.isConnected()) {
			mediaScannerConnection.connect();
		}

	}

	/**
	 * Builds a new footer on each call; instantiateItem calls it once per page index and keeps the
	 * result in mCommentFooterMap. The "more" button moves to the next comment page of whichever
	 * post is current when it is tapped, swapping itself for the spinner until the reply shows it
	 * again.
	 */
	private LinearLayout initCommentListFootView() {
		LinearLayout footer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.around_friend_list_footer, null);
		footer.setBackgroundResource(R.drawable.list_item_selector);
		final ProgressBar footViewProgress = (ProgressBar) footer.findViewById(R.id.progressBar_getting);
		final Button nextPageCommentBtn = (Button) footer.findViewById(R.id.btn_footMsg);

		footer.findViewById(R.id.btn_footMsg).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				mCommentPage = mCommentPage + 1;
				footViewProgress.setVisibility(View.VISIBLE);
				nextPageCommentBtn.setVisibility(View.GONE);
				sendCommentQueryRequest(mCurrentUpdatesDetailInfo.uid, mCurrentUpdatesDetailInfo.msgId, mCommentPage);
			}
		});

		// On devices where Config.isRecorderNewNeeded() is false the spinner gets the app's own
		// progressbar drawable instead of the platform default.
		if (!Config.isRecorderNewNeeded()) {
			footViewProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar));
		}
		return footer;
	}

	/**
	 * After the post at mCurrentPosition has been removed from mUpdatesInfos, moves the cached
	 * list, footer and adapter at each later index down by one and gives each moved adapter its
	 * new index. Example: with pages 0..2 and page 1 deleted, the size becomes 2, the loop runs
	 * for i=1 only, and the entries at key 2 move to key 1. List views at the visited indices are
	 * dropped so instantiateItem builds new ones around the moved adapters.
	 */
	private void removeData() {
		for (int i = mCurrentPosition; i < mUpdatesInfos.size(); i++) {
			ArrayList<Comment> commentMapData = mCommentMap.get(i + 1);
			LinearLayout commentFooter = mCommentFooterMap.get(i + 1);
			CommentAdapter mCommentAdapterData = mCommentAdapterMap.get(i + 1);
			if (commentMapData != null) {
				mCommentMap.put(i, commentMapData);
				mCommentMap.remove(i + 1);
			}

			if (commentFooter != null) {
				mCommentFooterMap.put(i, commentFooter);
				mCommentFooterMap.remove(i + 1);
			}

			if (mCommentAdapterData != null) {
				mCommentAdapterData.setPosition(i);
				mCommentAdapterMap.put(i, mCommentAdapterData);
				mCommentAdapterMap.remove(i + 1);
			}
			mCommentListViewMap.remove(i);
		}
	}

	/**
	 * Empties the current page's list in place rather than replacing it, so the adapter that
	 * shares the list sees the change.
	 */
	private void initCommentData() {
		ArrayList<Comment> commentMapData = mCommentMap.get(mCurrentPosition);
		if (commentMapData != null && commentMapData.size() > 0) {
			commentMapData.clear();
		}
	}

	/**
	 * Reads the start index ("position"), the origin flag ("fromDynamic") and the post list
	 * ("imgInfo") from the intent. When the list is null or too short, mCurrentUpdatesDetailInfo
	 * keeps its previous value.
	 */
	private void init(Intent intent) {
		mEmotionParser = new EmotionParser(getApplicationContext());
		mPosition = intent.getIntExtra("position", 0);
		mDynamicIsFromSpace = !intent.getBooleanExtra("fromDynamic", false);
		mCurrentPosition = mPosition;

		mUpdatesInfos = (ArrayList<UpdatesDetailInfo>) intent.getSerializableExtra("imgInfo");

		if (mUpdatesInfos != null && mUpdatesInfos.size() > mCurrentPosition) {
			mCurrentUpdatesDetailInfo = mUpdatesInfos.get(mCurrentPosition);
		}

		mMyProfile = Profile.getMyProfile(getContentResolver());
		// Stored avatar ids are comma separated; only the first one counts as the main photo.
		if (!SU.isEmpty(mMyProfile.avatarFileId)) {
			mainPhotoId = mMyProfile.avatarFileId.split(",")[0];
		}

		mUpdatesAdapter = new UpdatesAdapter(this);
		final ViewPager updatesContainer = (ViewPager) findViewById(R.id.updates_container);

		Log.d(TAG, "postion:" + mPosition);
		updatesContainer.setAdapter(mUpdatesAdapter);

		// On each swipe, the query id, page number and querying flag are reset, any open comment
		// menu is closed, and the new page is redrawn and queried if it has no comments yet.
		updatesContainer.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(final int position) {
				Log.d(TAG, "onItemSelected,position:" + position);
				mCommentQueryIqId = 0;
				mCommentPage = 1;
				mCurrentPosition = position;
				mCommentQuerying = false;
				initCommentMenuData();
				refreshUpdatesView();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// initData and initTitleViews run right after, so the action bar and title match the start
		// post whether or not the listener fires for this first selection.
		updatesContainer.setCurrentItem(mPosition);

		initData();
		initTitleViews();
	}

	/**
	 * Copies the current post's author, file, message id and praised flag into fields and reads
	 * the follow status from the local friend store. Example: a post with an empty fileId gets
	 * DYNAMIC_ONLY_TEXT. Called again after each page change and after a praise is accepted.
	 */
	private void initData() {
		if (mCurrentUpdatesDetailInfo != null) {
			mFromUid = mCurrentUpdatesDetailInfo.uid;
			mIsAttention = ChatFriend.getAttentionStatusByUid(getContentResolver(), this, mFromUid);
			mCurrentFileId = mCurrentUpdatesDetailInfo.fileId;
			mMsgId = mCurrentUpdatesDetailInfo.msgId;
			if (SU.isEmpty(mCurrentFileId)) {
				mUpdatesType = DYNAMIC_ONLY_TEXT;
			} else {
				mUpdatesType = DYNAMIC_MULTI_MEDIA;
			}
			mIsPraised = mCurrentUpdatesDetailInfo.isPraise;
		}

		initView();
	}

	/**
	 * Every action is hidden first, because dynamicInitView only ever makes views visible.
	 */
	private void initView() {
		setAllOptButGone();
		dynamicInitView(mFromUid);
	}

	/**
	 * Rebuilds the title bar from scratch: "all photos" on the right only for posts with a file, a
	 * back button on the left, and the index in the middle. Example: mCurrentPosition 2 of 5 posts
	 * shows "3/5".
	 */
	@SuppressWarnings("deprecation")
	private void initTitleViews() {
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// 右上角显示所有按钮
		mSeeAllButton = new Button(getApplicationContext());
		mSeeAllButton.setPadding(-1, 0, -1, 0);
		mSeeAllButton.setTextColor(Color.WHITE);
		mSeeAllButton.setText(R.string.all_photo);
		mSeeAllButton.setBackgroundResource(R.drawable.go_next_icon_selector);

		mSeeAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(UpdatesDetailActivity.this, AllPhotoActivity.class);
				intent.putExtra("userId", mCurrentUpdatesDetailInfo.uid);
				intent.putExtra("possibleName", mCurrentUpdatesDetailInfo.getPossibleName(getContentResolver()));
				startActivity(intent);
			}

		});
		((LinearLayout) findViewById(R.id.add_rightView)).removeAllViews();
		if (!SU.isEmpty(mCurrentUpdatesDetailInfo.fileId)) {
			((LinearLayout) findViewById(R.id.add_rightView)).addView(mSeeAllButton, lParams);

		}
		// 返回
		mBackButton = Common.getBackBut(UpdatesDetailActivity.this);
		((LinearLayout) findViewById(R.id.add_leftView)).removeAllViews();
		((LinearLayout) findViewById(R.id.add_leftView)).addView(mBackButton, lParams);

		mUpdatesIndexView = new TextView(getApplicationContext());
		mUpdatesIndexView.setPadding(3, 3, 3, 3);
		mUpdatesIndexView.setTextColor(Color.WHITE);
		mUpdatesIndexView.setText(String.valueOf(mCurrentPosition + 1) + "/" + mUpdatesInfos.size());
		mUpdatesIndexView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		((LinearLayout) findViewById(R.id.add_centerView)).removeAllViews();
		((LinearLayout) findViewById(R.id.add_centerView)).addView(mUpdatesIndexView, lParams);
	}

	/**
	 * The first connection always loads comments; later connections do so only while
	 * mRefreshComment is set after a new comment was posted.
	 */
	@Override
	protected void onServiceConnectedCallback() {
		super.onServiceConnectedCallback();
		if (isFirstCreate) {
			isFirstCreate = false;
			initCommentList();
		}
		if (mRefreshComment) {
			initCommentList();
		}
	}

	private void initCommentList() {
		sendCommentQueryRequest(mCurrentUpdatesDetailInfo.uid, mCurrentUpdatesDetailInfo.msgId,
				mCommentPage);
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "onStart()");
		super.onStart();
	}

	/**
	 * Each branch first asks the inherited isCommandResponseDelayedAndMakeDefaultStatus and drops
	 * the reply when it returns true; the follow branches also require their iq id to be positive.
	 */
	@Override
	protected void handleServiceMessage(final int msgArg1, final Object msg) {
		super.handleServiceMessage(msgArg1, msg);
		switch (msgArg1) {
			case 1239: {
				// getChatFriend is evaluated here and assigns mChatFriend, which the blacklist
				// step below then updates, so this check must stay before that use.
				if ((mAddAttentionIqId <= 0) || getChatFriend() == null || isCommandResponseDelayedAndMakeDefaultStatus()) {
					break;
				}
				dismissDialog(mProgressDialog);

				// Marks the author as followed, redraws the action bar so the unfollow button
				// shows, and records the follow in the local friend store.
				mIsAttention = true;
				setAllOptButGone();
				dynamicInitView(mFromUid);
				ChatFriend.followFriends(getContentResolver(), getApplicationContext(), getChatFriend());

				// 被拉黑的时候，要先解除黑名单功能，再关注
				if (ChatFriend.isBlackFriend(getContentResolver(), mFromUid)) {
					ChatFriend.setBlackFriend(getContentResolver(), mChatFriend, getApplicationContext(), false, false);
					mChatFriend.isBlack = ChatFriend.UNBLACKSTATUS;
				}
				break;
			}
			case 1238: {
				if ((mAddAttentionIqId <= 0) || isCommandResponseDelayedAndMakeDefaultStatus()) {
					break;
				}
				dismissDialog(mProgressDialog);
				SU.showOwnToast(this, R.string.add_attention_limited);
				break;
			}
			case 1305: {
				if ((mAddAttentionIqId <= 0) || isCommandResponseDelayedAndMakeDefaultStatus()) {
					break;
				}
				dismissDialog(mProgressDialog);
				SU.showOwnToast(this, R.string.add_attention_refused);
				break;
			}
			case 1265: {
				if ((mAddAttentionIqId <= 0) || isCommandResponseDelayedAndMakeDefaultStatus()) {
					break;
				}
				dismissDialog(mProgressDialog);
				break;
			}
			case 1252: {
				if ((mDelAttentionIqId <= 0) || isCommandResponseDelayedAndMakeDefaultStatus()) {
					break;
				}
				dismissDialog(mProgressDialog);

				// Marks the author as not followed, redraws the action bar so the follow button
				// shows, and removes the follow locally.
				mIsAttention = false;
				setAllOptButGone();
				dynamicInitView(mFromUid);
				ChatFriend.cancelFriendsFollow(getContentResolver(), getApplicationContext(), mFromUid, true);
				break;
			}

			case 1276: {
				// Praise was accepted: the post is marked praised and its count raised by one
				// locally, then initData redraws the actions and the header row shows the new
				// count.
				if (isCommandResponseDelayedAndMakeDefaultStatus()) {
					break;
				}
				if (mCurrentUpdatesDetailInfo != null) {
					mCurrentUpdatesDetailInfo.isPraise = true;
					mCurrentUpdatesDetailInfo.praiseCount = mCurrentUpdatesDetailInfo.praiseCount + 1;
				}
				initData();
				if (mCommentAdapterMap.get(mCurrentPosition) != null) {
					mCommentAdapterMap.get(mCurrentPosition).notifyDataSetChanged();
				}

				dismissDialog(mProgressDialog);
				break;
			}
			case 1277: {
				if (isCommandResponseDelayedAndMakeDefaultStatus()) {
					break;
				}
				dismissDialog(mProgressDialog);
				SU.showOwnToast(this, R.string.praise_fail_info);

				break;
			}
			case 1278: {
				if (isCommandResponseDelayedAndMakeDefaultStatus()) {
					break;
				}
				dismissDialog(mProgressDialog);
				SU.showOwnToast(this, R.string.praise_repeat_info);
				break;
			}
			case 1215: {
				if (isCommandResponseDelayedAndMakeDefaultStatus()) {
					break;
				}
				// One reply code serves both comment and post deletion; mDeleteComment and
				// mIsDeleteUpdateMsg, set when the request was sent, tell which case this is.
				dismissDialog(mProgressDialog);
				initCommentMenuData();
				// Removes the confirmed comment from the current page's list and lowers the post's
				// comment count, never below 0.
				if (mDeleteComment != null && mCommentAdapterMap.get(mCurrentPosition).getCount() > 0) {
					mCommentAdapterMap.get(mCurrentPosition).commentList.remove(mDeleteComment);
					if (mCurrentUpdatesDetailInfo != null && mCurrentUpdatesDetailInfo.commentCount > 0) {
						mCurrentUpdatesDetailInfo.commentCount--;
					}
					mCommentAdapterMap.get(mCurrentPosition).notifyDataSetChanged();
					mDeleteComment = null;
				}
				// For a post deletion, the flag on MyProfileActivity is set, the post and its
				// adapter are dropped, and later pages shift down. The screen closes when no posts
				// remain; otherwise the pager rebuilds its pages and the post now at this index is
				// shown.
				if (mIsDeleteUpdateMsg) {
					MyProfileActivity.mDeleteUpdates = true;
					mUpdatesInfos.remove(mCurrentPosition);
					mCommentAdapterMap.remove(mCurrentPosition);
					removeData();
					if (mUpdatesInfos.size() == 0) {
						finish();
					} else {
						mUpdatesAdapter.notifyDataSetChanged();
						refreshUpdatesView();
						Log.v(TAG, "mUpdatesInfos size - " + mUpdatesInfos.size());
						mIsDeleteUpdateMsg = false;
					}
				}
				SU.showOwnToast(this, R.string.send_del_action_ok);
				break;
			}
			case 1259:
				if (isCommandResponseDelayedAndMakeDefaultStatus()) {
					break;
				}
				dismissDialog(mProgressDialog);
				SU.showOwnToast(this, R.string.inform_alert_info);
				break;
			case 1260:
				if (isCommandResponseDelayedAndMakeDefaultStatus()) {
					break;
				}
				dismissDialog(mProgressDialog);
				break;
			case 1299: {
				if (isCommandResponseDelayedAndMakeDefaultStatus()) {
					break;
				}
				// Setting the main avatar succeeded: the cached avatar for my uid is dropped so it
				// reloads, and the action bar is redrawn with the new main photo id.
				dismissDialog(mProgressDialog);
				AvatarCache.remove(Global.getCommonUid());
				SU.showOwnToast(this, R.string.szwztxcg);
				initView();
				break;
			}
			case 1300: {
				if (isCommandResponseDelayedAndMakeDefaultStatus()) {
					break;
				}
				dismissDialog(mProgressDialog);
				SU.showOwnToast(this, R.string.this_photo_not_exist);
				break;
			}
			case 1283: {
				if (isCommandResponseDelayedAndMakeDefaultStatus()) {
					break;
				}
				// A reply is parsed only if a query was sent since the last page change; the
				// parsed array goes to processCommentQuery2Response.
				if (mCommentQueryIqId > 0) {// 有效的请求
					String commentQueryResp = (String) msg;
					Object[] data = ResponseParser.parseCommentQuery2Resp(commentQueryResp);
					processCommentQuery2Response(data);
				}
				break;
			}
			case 1284: {
				if (isCommandResponseDelayedAndMakeDefaultStatus()) {
					break;
				}

				break;

			}

			default:
				break;
		}
	}

	/**
	 * Expects exactly five entries: [0] comment count, [1] praise count, [2] the comment list, [3]
	 * source comments keyed by id, [4] profiles keyed by uid. Anything else is ignored. The counts
	 * overwrite the post only when positive, so a reply of 0 keeps the local count. New comments
	 * are appended to the current page's list, which its adapter shares.
	 */
	private void processCommentQuery2Response(final Object[] data) {
		if (data != null && data.length == 5) {
			final int commentCount = (Integer) data[0];
			final int praiseCount = (Integer) data[1];
			if (mCurrentUpdatesDetailInfo != null) {
				if (praiseCount > 0) {
					// 更新赞的数量
					mCurrentUpdatesDetailInfo.praiseCount = praiseCount;
				}

				if (commentCount > 0) {
					// 更新评论数量
					mCurrentUpdatesDetailInfo.commentCount = commentCount;
				}
			}

			if (data[2] instanceof ArrayList<?>) {
				final ArrayList<Comment> commentList2 = (ArrayList<Comment>) data[2];
				mCommentQuerying = false;
				if (mRefreshComment) {
					mRefreshComment = false;
					initCommentData();
				}

				final ArrayList<Comment> commentMapData = mCommentMap.get(mCurrentPosition);
				if (commentMapData != null) {
					commentMapData.addAll(commentList2);
				}
				CommentAdapter commentAdapterData = mCommentAdapterMap.get(mCurrentPosition);
				if (commentAdapterData != null) {
					commentAdapterData.notifyDataSetChanged();
				}
				LinearLayout commentFooter = mCommentFooterMap.get(mCurrentPosition);
				if (commentFooter != null) {
					commentFooter.findViewById(R.id.progressBar_getting).setVisibility(View.GONE);
					commentFooter.findViewById(R.id.btn_footMsg).setVisibility(View.VISIBLE);
					// A page of fewer than 20 comments is taken as the last one, so the "more"
					// footer is hidden. Example: 20 comments returned keeps it visible with its
					// button; 7 hides it.
					if ((data[2] != null && ((ArrayList<?>) data[2]).size() < 20)) {
						commentFooter.setVisibility(View.GONE);
					} else {
						commentFooter.setVisibility(View.VISIBLE);
					}
				}
			}

			if (data[3] instanceof HashMap<?, ?>) {
				mSourceCommentMap.putAll((HashMap<Integer, Comment>) data[3]);
			}

			if (data[4] instanceof HashMap<?, ?>) {
				mUserProfileMap.putAll((HashMap<Integer, Profile>) data[4]);
				convertReplyUserProfile((HashMap<Integer, Profile>) data[4]);
			}
		}
	}

	/**
	 * Re-indexes the new profiles by String.valueOf(accountId), the form CommentContentParser
	 * looks up in mReplyProfileMap; a later profile with the same account id replaces an earlier
	 * one.
	 */
	private void convertReplyUserProfile(final HashMap<Integer, Profile> userProfileMap) {
		final Set<Integer> uidSet = userProfileMap.keySet();
		int uid;
		for (final Iterator<Integer> uidIterator = uidSet.iterator(); uidIterator.hasNext();) {
			uid = uidIterator.next();
			final Profile profile = userProfileMap.get(uid);
			mReplyProfileMap.put(String.valueOf(profile.accountId), profile);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Does nothing while another command is pending. Otherwise it shows a cancellable dialog,
	 * schedules the timeout that posts message 2 with this command, and sends it to the service;
	 * the reply arrives as code 1276, 1277 or 1278.
	 */
	private void sendPraisePhotoRequest(final int fuid, final String photoId, final int msgId) {
		if (isWaitingCommandResponse()) {
			return;
		}
		final RequestCommand requestCommand = RequestBuilder.buildPraisePhotoReqCmd(fuid, photoId, msgId);
		showProgressDialog(this, 0, new OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				isCommandResponseDelayedAndMakeDefaultStatus();
			}
		}, true);
		scheduleCommandResponse(0, new ScheduledAction() {
			@Override
			public void run() {
				mHandler.sendMessage(mHandler.obtainMessage(2,
						requestCommand));
			}
		});
		sendMessage2Service(1110, 3, requestCommand);
	}

	/**
	 * Unlike the other requests, it shows no dialog and sets no timeout; it only marks the
	 * querying state and records the iq id here and in IqIdSynchronizer.LASTEST_COMMENT_QUERY
	 * before sending.
	 */
	private void sendCommentQueryRequest(final int fuid, final int msgId, final int page) {
		mCommentQuerying = true;
		final RequestCommand requestCommand = RequestBuilder.buildCommentQueryReqCmd(fuid, msgId, page);
		mCommentQueryIqId = requestCommand.mIqId;
		IqIdSynchronizer.LASTEST_COMMENT_QUERY = requestCommand.mIqId;
		sendMessage2Service(1110, 3, requestCommand);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Falls through on purpose, so both request codes share the handling below.
			case REQUEST_COMMENT:
				// do nothing
			case REQUEST_REPLY:
				// On success the count is raised locally at once; the comment list is reloaded
				// later, on the next service connection, because mRefreshComment is set.
				if (resultCode == RESULT_OK) {
					mRefreshComment = true;
					initCommentMenuData();
					if (mCurrentUpdatesDetailInfo != null) {
						mCurrentUpdatesDetailInfo.commentCount = mCurrentUpdatesDetailInfo.commentCount + 1;
						if (mCommentAdapterMap.get(mCurrentPosition) != null) {
							mCommentAdapterMap.get(mCurrentPosition).notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Every action layout shares optMenuOnClickListener, which dispatches on the clicked view's
	 * id.
	 */
	private void initMenu() {

		give_praise_layout = (LinearLayout) findViewById(R.id.give_praise_container);
		give_praise_layout.setOnClickListener(optMenuOnClickListener);

		already_praise_layout = (LinearLayout) findViewById(R.id.already_praised_container);
		already_praise_layout.setOnClickListener(optMenuOnClickListener);

		comment_dynamic_layout = (LinearLayout) findViewById(R.id.comment_dynamic_container);
		comment_dynamic_layout.setOnClickListener(optMenuOnClickListener);

		his_space_layout = (LinearLayout) findViewById(R.id.his_space_container);
		his_space_layout.setOnClickListener(optMenuOnClickListener);

		add_attention_layout = (LinearLayout) findViewById(R.id.add_attention_container);
		add_attention_layout.setOnClickListener(optMenuOnClickListener);

		cancle_attention_layout = (LinearLayout) findViewById(R.id.cancel_attention_container);
		cancle_attention_layout.setOnClickListener(optMenuOnClickListener);

		inform_dynamic_layout = (LinearLayout) findViewById(R.id.inform_dynamic_container);
		inform_dynamic_layout.setOnClickListener(optMenuOnClickListener);

		set_avatar_layout = (LinearLayout) findViewById(R.id.set_avatar_container);
		set_avatar_layout.setOnClickListener(optMenuOnClickListener);

		delete_dynamic_layout = (LinearLayout) findViewById(R.id.delete_dynamic_container);
		delete_dynamic_layout.setOnClickListener(optMenuOnClickListener);

		opt_more_layout = (LinearLayout) findViewById(R.id.opt_dynamic_more_layout);
		opt_more_layout.setOnClickListener(optMenuOnClickListener);

		mCannotDeleteBut = (ImageView) findViewById(R.id.delete_updates_image_view);

	}

	/**
	 * Also attached by CommentAdapter to the praise count in the header row and to the reply,
	 * delete and space buttons of each comment row, which carry their Comment in the view tag.
	 */
	OnClickListener optMenuOnClickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.give_praise_container:
					sendPraisePhotoRequest(mFromUid, mCurrentFileId, mMsgId);
					break;
				case R.id.comment_dynamic_container:
					Intent intent = new Intent(UpdatesDetailActivity.this, MakeCommentActivity.class);
					Comment comment = new Comment();
					// Level 1 targets the post itself; sourceMsgType is 20 when the post has no
					// fileId and 21 when it has one.
					comment.level = 1;
					comment.sourceMsgId = mCurrentUpdatesDetailInfo.msgId;
					comment.sourceUid = mCurrentUpdatesDetailInfo.uid;
					comment.sourceMsgType = SU.isEmpty(mCurrentUpdatesDetailInfo.fileId) ? 20
							: 21;
					intent.putExtra("commentData", comment);
					startActivityForResult(intent, REQUEST_COMMENT);
					break;
				case R.id.his_space_container:
					goFriendProfile(mFromUid);
					break;
				case R.id.add_attention_container:
					sendAddAttentionRequest(mFromUid);
					break;
				case R.id.cancel_attention_container:
					sendDelAttentionRequest(mFromUid);
					break;
				case R.id.inform_dynamic_container:
					if (mFromUid > 0) {
						SendReportInfoRequest(mFromUid);
					} else {
						Log.d(TAG, "received uid is invalid !!!");
					}

					break;
				case R.id.set_avatar_container:
					setAsAvatar();
					break;
				case R.id.delete_dynamic_container:
					if (mainPhotoId.equals(mCurrentUpdatesDetailInfo.fileId)) {
						SU.showOwnToast(getApplicationContext(), R.string.avatar_not_delete);
					} else {
						showDeleteDialog(mCurrentUpdatesDetailInfo, DelCommentsMsgWeiboRequest.TYPE_MSG_UPDATES);
					}
					break;
				// Tapping the praise count in the header row also praises the post, but only when
				// the post is not my own.
				case R.id.updates_praise_num_view:
					((TextView) v).setCompoundDrawablesWithIntrinsicBounds(getResources()
							.getDrawable(R.drawable.text_praise_selector), null, null, null);
					if (mCurrentUpdatesDetailInfo.uid != Global.getCommonUid()) {
						sendPraisePhotoRequest(mFromUid, mCurrentFileId, mMsgId);
					}
					break;
				case R.id.reply_comment_tx:
					Intent replyIntent = new Intent(UpdatesDetailActivity.this, MakeCommentActivity.class);
					// The tagged comment is cloned so the reply fields set below do not change the
					// row's own Comment.
					Comment sourceComment = (Comment) v.getTag();
					Comment cloneComment = sourceComment.clone();
					cloneComment.level = 2;
					cloneComment.sourceMsgId = mCurrentUpdatesDetailInfo.msgId;
					cloneComment.sourceUid = mCurrentUpdatesDetailInfo.uid;
					cloneComment.sourceMsgType = SU.isEmpty(mCurrentUpdatesDetailInfo.fileId) ? 20
							: 21;

					// When the tapped comment is not itself a reply (source id or uid is 0), the
					// reply points at it directly. Otherwise the original source is kept and the
					// tapped commenter is added to replyKKUids as "accountId:uid". Example: empty
					// replyKKUids with account 5001 and uid 42 gives "5001:42"; an existing
					// "4000:7" becomes "4000:7,5001:42".
					if (cloneComment.sourceCommentId == 0 || cloneComment.sourceCommentUid == 0) {
						cloneComment.sourceCommentId = cloneComment.commentId;
						cloneComment.sourceCommentUid = cloneComment.commentUid;
					} else {
						if (mUserProfileMap.containsKey(cloneComment.commentUid)) {
							int accountId = mUserProfileMap.get(cloneComment.commentUid).accountId;

							// 回复评论 的评论内容带回复数据HTML
							cloneComment.replyContent = Comment.buildReplyData(cloneComment.commentContent,
									accountId);

							if (SU.isEmpty(cloneComment.replyKKUids)) {
								cloneComment.replyKKUids = String.valueOf(accountId) + ":" + cloneComment.commentUid;
							} else {
								String replyKKUids = cloneComment.replyKKUids;
								cloneComment.replyKKUids = replyKKUids + "," + accountId + ":" + cloneComment.commentUid;
							}
						}
					}
					replyIntent.putExtra("commentData", cloneComment);
					startActivityForResult(replyIntent, REQUEST_COMMENT);
					break;
				case R.id.delete_comment_tx:
					Comment deleteComment = (Comment) v.getTag();
					Log.v(TAG, "get the comment is: " + deleteComment.toString());
					showDeleteDialog(deleteComment, DelCommentsMsgWeiboRequest.TYPE_COMMENT);
					break;
				case R.id.space_comment_tx:
					// mCommentUid is set by setItemMenuView when a comment's menu is opened; 0 or
					// less means no profile is opened.
					Log.v(TAG, "get the comment user uid is: " + mCommentUid);
					if (mCommentUid > 0) {
						goFriendProfile(mCommentUid);
					}
					break;
				case R.id.opt_dynamic_more_layout:
					initMoreOptMethod();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Builds a new popup on each call, with three items (send gift, report, save picture) in one
	 * column. Each item is identified by the drawable id stored as its view tag by getMenuAdapter,
	 * and each handled choice dismisses the popup.
	 */
	public void initPopUpWindow() {
		int imageArray[] = {R.drawable.user_profile_send_gift_icon, R.drawable.inform_icon, R.drawable.save_pciture_ionc};
		int menuTextArray[] = {R.string.send_gift, R.string.inform, R.string.save_picture};

		mViewFlipper = new ViewFlipper(this);
		mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.filter_popup_enter));
		mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.filter_popup_exit));

		mLayout = new LinearLayout(this);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mGridView = new GridView(this);
		mGridView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mGridView.setSelector(R.drawable.user_profile_opt_more_selector_icon);
		mGridView.setNumColumns(1);
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView.setGravity(Gravity.CENTER);
		mGridView.setAdapter(getMenuAdapter(menuTextArray, imageArray));
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int positon, long id) {
				// The tag is the Integer drawable id, so converting it through toString and
				// parseInt gives back the value the switch compares.
				switch (Integer.parseInt(view.getTag().toString())) {
					case R.drawable.inform_icon:
						if (mFromUid > 0) {
							SendReportInfoRequest(mFromUid);
						} else {
							Log.d(TAG, "received uid is invalid !!!");
						}
						popup.dismiss();
						break;
					case R.drawable.save_pciture_ionc:
						savaPictureMethod();
						popup.dismiss();
						break;
					case R.drawable.user_profile_send_gift_icon:
						// send gift
						Intent mIntent = new Intent();
						mIntent.setClass(UpdatesDetailActivity.this, SendGiftActivity.class);
						mIntent.putExtra("ChatFriend", getChatFriend());
						mIntent.putExtra("uid", mFromUid);
						startActivity(mIntent);
						popup.dismiss();
						break;

					default:
						break;
				}
			}
		});

		mLayout.addView(mGridView);
		mViewFlipper.addView(mLayout);
		mViewFlipper.setFlipInterval(120000);

		// mpopWindowWidth is in dp and must be set by initMoreOptMethod before this call.
		popup = new PopupWindow(mViewFlipper, Common.dip2px(this, mpopWindowWidth), LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_profile_opt_more_bg));
		popup.setAnimationStyle(R.style.PopupAnimation);
		popup.setFocusable(true);
		popup.update();

	}

	/**
	 * Rows are inflated anew on each getView call and convertView is never used. The last row
	 * hides its divider, and each row's tag is its drawable id, which the popup's click handler
	 * switches on.
	 */
	private BaseAdapter getMenuAdapter(final int[] menuNameArray, final int imageResourceArray[]) {
		BaseAdapter baseAdapter;
		baseAdapter = new BaseAdapter() {

			@Override
			public long getItemId(int positon) {
				return positon;
			}

			@Override
			public Object getItem(int positon) {
				return menuNameArray[positon];
			}

			@Override
			public int getCount() {
				return menuNameArray.length;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				GridRow gridRow = new GridRow();
				layoutInflater = LayoutInflater.from(UpdatesDetailActivity.this);
				item_View = layoutInflater.inflate(R.layout.item_menu_1, null, true);
				gridRow.opt_name = (TextView) item_View.findViewById(R.id.item_text);
				gridRow.opt_image = (ImageView) item_View.findViewById(R.id.item_image);
				gridRow.division_text = (TextView) item_View.findViewById(R.id.pop_content_item_division);
				gridRow.opt_name.setText(getString(menuNameArray[position]));
				gridRow.opt_image.setImageDrawable(getResources().getDrawable(imageResourceArray[position]));

				if (position == menuNameArray.length - 1) {
					gridRow.division_text.setVisibility(View.GONE);
				}

				item_View.setTag(imageResourceArray[position]);
				return item_View;
			}
		};
		return baseAdapter;
	}

	static class GridRow {
		TextView opt_name;
		ImageView opt_image;
		TextView division_text;
	}

	/**
	 * Width is 180 dp in an English environment and 150 dp otherwise. The popup is anchored at the
	 * bottom right of the action bar, 45 dp up.
	 */
	private void initMoreOptMethod() {
		if (Common.isEnglishEnvironment(this)) {
			mpopWindowWidth = 180;
		} else {
			mpopWindowWidth = 150;
		}
		initPopUpWindow();
		if (popup != null) {
			if (popup.isShowing()) {
				popup.dismiss();
			} else {
				popup.showAtLocation((View) findViewById(R.id.container_opt_menu_layout), Gravity.BOTTOM | Gravity.RIGHT, 0,
						Common.dip2px(this, 45.0F));
				mViewFlipper.startFlipping();
			}
		}
	}

	/**
	 * Shows five report reasons; the tapped position picks the matching reason string, which is
	 * sent with the author's uid before the dialog closes.
	 */
	private void SendReportInfoRequest(final int toUid) {
		int[] itemArray = new int[] {R.string.inform_user_reason_one, R.string.inform_user_reason_two, R.string.inform_user_reason_three,
				R.string.inform_user_reason_four, R.string.inform_user_reason_five};

		mContextMenuDialog = new CustomizedContextMenuDialog(this, R.drawable.define_appear_icon,
				getString(R.string.inform_info_title), itemArray, new ContextOnClickNoListener() {

					@Override
					public void onContextClickNo() {
					}
				});

		if (mContextMenuDialog != null) {
			mContextMenuDialog.show();
		}

		mContextMenuDialog.setOnItemClickListener(new OnItemClickListener() {
			String reasonStr = "";

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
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
					default:
						break;
				}

				sendReportUserRequest(toUid, reasonStr);
				mContextMenuDialog.dismiss();
			}
		});

	}

	/**
	 * The report command and its iq id are created before the pending check, so an id is consumed
	 * even when the report is not sent. Command 40 is set on it, and the timeout and cancel paths
	 * match the other requests.
	 */
	private void sendReportUserRequest(final int toUid, final String reasonStr) {
		final ReportRequestCommand reportRequestCommand = new ReportRequestCommand(Global.getNextIqId(),
				2, StatManager.getReportUserJsonStr(toUid, reasonStr));
		reportRequestCommand.mCommand = 40;
		if (isWaitingCommandResponse()) {
			return;
		}
		showProgressDialog(this, 0, new OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				cancelRequestCommand(reportRequestCommand);
				isCommandResponseDelayedAndMakeDefaultStatus();
			}
		}, true);

		scheduleCommandResponse(0, new ScheduledAction() {
			@Override
			public void run() {
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(2, reportRequestCommand));
				}
			}
		});
		sendMessage2Service(1110, 3, reportRequestCommand);
	}

	/**
	 * Shows only the actions that fit the post; setAllOptButGone must run first. My own text post:
	 * comment and delete. My own post with a file: comment, delete unless it is my main photo, and
	 * set-avatar when opened from the space. Someone else's text post: comment, report, and his
	 * space when not from the space. Someone else's post with a file: praise or already-praised,
	 * more, then follow or unfollow from the space, or his space otherwise.
	 */
	private void dynamicInitView(final int fromUid) {
		comment_dynamic_layout.setVisibility(View.VISIBLE);
		if (fromUid == Global.getCommonUid()) {
			if (mUpdatesType == DYNAMIC_ONLY_TEXT) {
				delete_dynamic_layout.setVisibility(View.VISIBLE);
			} else if (mUpdatesType == DYNAMIC_MULTI_MEDIA) {
				Log.v(TAG, "");
				if (mainPhotoId.equals(mCurrentUpdatesDetailInfo.fileId)) {
					mCannotDeleteBut.setImageResource(R.drawable.cannot_delete_comment_itme_icon1);
				} else {
					delete_dynamic_layout.setVisibility(View.VISIBLE);
					mCannotDeleteBut.setImageResource(R.drawable.delete_pciture_icon);
				}
				if (mDynamicIsFromSpace) {
					set_avatar_layout.setVisibility(View.VISIBLE);
				}
			}
		} else {

			if (mUpdatesType == DYNAMIC_ONLY_TEXT) {
				inform_dynamic_layout.setVisibility(View.VISIBLE);
				if (!mDynamicIsFromSpace) {
					his_space_layout.setVisibility(View.VISIBLE);
				}
			} else if (mUpdatesType == DYNAMIC_MULTI_MEDIA) {
				if (mIsPraised) {
					already_praise_layout.setVisibility(View.VISIBLE);
				} else {
					give_praise_layout.setVisibility(View.VISIBLE);
				}

				opt_more_layout.setVisibility(View.VISIBLE);

				if (mDynamicIsFromSpace) {
					if (mIsAttention) {
						cancle_attention_layout.setVisibility(View.VISIBLE);
					} else {
						add_attention_layout.setVisibility(View.VISIBLE);
					}

				} else {
					his_space_layout.setVisibility(View.VISIBLE);
				}
			}

		}

	}

	private void setAllOptButGone() {
		give_praise_layout.setVisibility(View.GONE);
		already_praise_layout.setVisibility(View.GONE);
		comment_dynamic_layout.setVisibility(View.GONE);
		his_space_layout.setVisibility(View.GONE);
		add_attention_layout.setVisibility(View.GONE);
		cancle_attention_layout.setVisibility(View.GONE);
		inform_dynamic_layout.setVisibility(View.GONE);
		set_avatar_layout.setVisibility(View.GONE);
		delete_dynamic_layout.setVisibility(View.GONE);
		opt_more_layout.setVisibility(View.GONE);
	}

	/**
	 * Copies the current post's big photo, or else the avatar-sized file, into a folder on
	 * external storage under a name from the current milliseconds, then asks the media scanner to
	 * index it. mkdir creates only the last folder level, and any exception shows the failure
	 * toast instead.
	 */
	private void savaPictureMethod() {
		String directoryStr = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + "kktalk_photos";
		File directoryFile = new File(directoryStr);
		if (!directoryFile.exists()) {
			directoryFile.mkdir();
		}
		Log.i(TAG, directoryStr);
		File toSaveFile = new File(directoryStr, System.currentTimeMillis() + ".jpg");
		try {
			toSaveFile.createNewFile();
			String toPath = toSaveFile.getAbsolutePath();// 备份的路径
			String fromPath = "";
			String fileId = mCurrentFileId;
			String bigPhotoPathfile = UserPhotoManager.getSpaceBigPhotoPathfile(fileId);// 大图
			File sourceBigPhotoFile = new File(bigPhotoPathfile);
			if (sourceBigPhotoFile.exists() && sourceBigPhotoFile.length() > 0) {
				fromPath = sourceBigPhotoFile.getAbsolutePath();
			} else {
				// 小图
				String avatarPathfile = UserPhotoManager.getAvatarPathfile(fileId);
				File avatarPhotoFile = new File(avatarPathfile);
				if (avatarPhotoFile.exists() && avatarPhotoFile.length() > 0) {
					fromPath = avatarPhotoFile.getAbsolutePath();
				}
			}

			Common.copyFile(fromPath, toPath);

			mediaScannerConnection.scanFile(toSaveFile.getAbsolutePath(), null);

			SU.showOwnToast(this, R.string.zpybcdmlx);

		} catch (Exception e) {
			Log.e(TAG, "照片保存失败", e);
			SU.showOwnToast(this, R.string.zpbcsb);
		}
	}

	/**
	 * My own uid opens the main tab screen after setting its static tab index to 4. Any other uid
	 * opens the profile screen with the cached friend profile as JSON when the friend is known
	 * locally. Otherwise the fetch-profile action is used, with the post's profile when the uid
	 * matches the post author, or a Profile holding only the uid.
	 */
	final void goFriendProfile(final int uid) {
		if (uid == Global.getCommonUid()) {
			Intent intent = new Intent();
			intent.setClass(this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			MainTabActivity._mCurrentTab = 4;
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.setClass(this, UserProfileActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			ChatFriend chatFriend = ChatFriend.getChatFriendByUid(getContentResolver(), uid);
			intent.putExtra("uid", uid);
			if (chatFriend != null) {
				if (chatFriend.profile == null) {
					chatFriend.profile = new Profile();
					chatFriend.profile.jid = chatFriend.jid;
					chatFriend.profile.uid = chatFriend.uid;
					chatFriend.profile.nickName = chatFriend.getPossibleName();
				}
				intent.putExtra("profile_str", chatFriend.profile.toJsonString());
			} else {
				intent.setAction("android.elvara.action.fetchprofile");
				if (mCurrentUpdatesDetailInfo != null && mCurrentUpdatesDetailInfo.uid == uid) {
					intent.putExtra("profile", mCurrentUpdatesDetailInfo.convertToProfile());
				} else {
					Profile pro = new Profile();
					pro.uid = uid;
					intent.putExtra("profile", pro);// 用空的profile
				}
			}
			startActivity(intent);
		}
	}

	/**
	 * An empty file id or a local (not yet uploaded) file id is refused with a toast. Otherwise
	 * the local profile row and the MyProfileActivity flags are updated before the pending check,
	 * so they change even if no request is sent.
	 */
	private void setAsAvatar() {
		// 将该照片设置为默认头像
		String avatarFileId = mCurrentFileId;
		if (SU.isEmpty(avatarFileId)) {
			Log.d(TAG, "avatarFileId为空!");
			SU.showOwnToast(this, R.string.set_avatar_fail);
		} else if (Global.isLocalMediaFileId(avatarFileId)) {
			Log.d(TAG, "avatarFileId 还是本地的，未上传成功");
			SU.showOwnToast(this, R.string.set_avatar_fail_local);
		} else {
			// 更新数据库
			ContentValues cValues = new ContentValues();
			cValues.put("photoids", avatarFileId);
			Profile.updateProfile(getContentResolver(), cValues, Global.getCommonUid());

			MyProfileActivity.isClickedSetMainAvatar = true;

			if (isWaitingCommandResponse()) {
				return;
			}
			showProgressDialog(this, 0, new OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					isCommandResponseDelayedAndMakeDefaultStatus();
				}
			}, true);
			// The timeout message carries no command, so MyHandler only closes the dialog and
			// shows the timeout toast.
			scheduleCommandResponse(0, new ScheduledAction() {
				@Override
				public void run() {
					if (mHandler != null) {
						mHandler.sendMessage(mHandler
								.obtainMessage(2));
					}
				}
			});
			mainPhotoId = avatarFileId;
			MyProfileActivity.mSetMainAvatar = true;
			// The 1102 message carries no command object; the reply is handled as 1299 (success)
			// or 1300 (photo missing).
			sendMessage2Service(1102, 2, null);
		}
	}

	private void sendAddAttentionRequest(final int toUid) {

		// The uid is recorded as a pending follow and the iq id is mapped to it before the pending
		// check, so mAddAttentionIqId is already set if this returns early.
		Global.putTodoAddFriendsAttentionUid(toUid);
		AddFriendAttentionRequest addFriendAttentionRequest = new AddFriendAttentionRequest(toUid);
		final BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(
				7, addFriendAttentionRequest);
		businessRequestCommand.mIqId = Global.getNextIqId();
		putIqCommand(businessRequestCommand.mIqId, new String[] {String.valueOf(toUid)});
		mAddAttentionIqId = businessRequestCommand.mIqId;

		if (isWaitingCommandResponse()) {
			return;
		}
		showProgressDialog(this, 0, new OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				cancelRequestCommand(businessRequestCommand);
				isCommandResponseDelayedAndMakeDefaultStatus();
			}
		}, true);
		scheduleCommandResponse(0, new ScheduledAction() {
			@Override
			public void run() {
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(2,
							businessRequestCommand));
				}
			}
		});
		sendMessage2Service(1110, 3, businessRequestCommand);
	}

	private void sendDelAttentionRequest(final int toUid) {

		final int uid = Global.getCommonUid();

		// Mirrors sendAddAttentionRequest for unfollowing: the pending uid, the iq mapping and
		// mDelAttentionIqId are all set before the pending check.
		Global.putTodoDeleteFriendsAttentionUid(toUid);
		final DelFriendAttentionRequest delFriendAttentionRequest = new DelFriendAttentionRequest(
				uid, toUid);
		final BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(
				7, delFriendAttentionRequest);
		businessRequestCommand.mIqId = Global.getNextIqId();

		mDelAttentionIqId = businessRequestCommand.mIqId;
		putIqCommand(businessRequestCommand.mIqId, new String[] {String.valueOf(toUid)});

		if (isWaitingCommandResponse()) {
			return;
		}
		showProgressDialog(this, 0, new OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				cancelRequestCommand(businessRequestCommand);
				isCommandResponseDelayedAndMakeDefaultStatus();
			}
		}, true);
		scheduleCommandResponse(0, new ScheduledAction() {
			@Override
			public void run() {
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(2,
							businessRequestCommand));
				}
			}
		});
		sendMessage2Service(1110, 3, businessRequestCommand);

	}

	/**
	 * Builds a new ChatFriend from the current post's profile on each call and keeps it in
	 * mChatFriend.
	 */
	private ChatFriend getChatFriend() {

		System.out.println("the current updates info is: " + mCurrentUpdatesDetailInfo.toString());
		mChatFriend = new ChatFriend();
		if (mCurrentUpdatesDetailInfo != null) {
			mChatFriend.profile = mCurrentUpdatesDetailInfo.convertToProfile();
			mChatFriend.initByProfile();
			return mChatFriend;
		} else {
			Log.d(TAG, "mCurrentUpdatesDetailInfo is null !!!");
			return null;
		}
	}

	/**
	 * Closes any earlier confirm dialog, picks the message by type, and on Yes deletes either the
	 * passed comment or the current post (the object argument is not used for posts).
	 */
	private void showDeleteDialog(final Object object, final int updatesType) {
		String infoStr;
		if (mDefineAlertDialog != null) {
			mDefineAlertDialog.dismiss();
		}
		if (updatesType == DelCommentsMsgWeiboRequest.TYPE_COMMENT) {
			infoStr = getString(R.string.comfirm_delete_this_comment);
		} else {
			infoStr = getString(R.string.comfirm_delete_update_msg);
		}
		mDefineAlertDialog = new CustomizedAlertDialog(this, R.drawable.define_dialog_info_icon,
				getString(R.string.exit_tip_information), infoStr, new OnClickYesListener() {

					@Override
					public void onClickYes() {

						if (updatesType == DelCommentsMsgWeiboRequest.TYPE_COMMENT) {
							sendDelMsgCommentWeibo((Comment) object);
						} else if (updatesType == DelCommentsMsgWeiboRequest.TYPE_MSG_UPDATES) {
							sendDelMsgUpdatesWeibo(mCurrentUpdatesDetailInfo);
						}

					}
				}, new OnClickNoListener() {

					@Override
					public void onClickNo() {

					}
				});
		if (mDefineAlertDialog != null) {
			showAndManageDialog(mDefineAlertDialog);
		}
	}

	private void sendDelMsgCommentWeibo(Comment comment) {
		if (comment != null) {
			// The delete id list is "commentId:commentUid"; for example comment 88 by uid 42 gives
			// "88:42".
			final String idlist = new StringBuilder().append(comment.commentId).append(":").append(comment.commentUid).toString();
			final DelCommentsMsgWeiboRequest delCommentsMsgWeiboRequest = new DelCommentsMsgWeiboRequest(idlist,
					DelCommentsMsgWeiboRequest.TYPE_COMMENT);
			final BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(8,
					delCommentsMsgWeiboRequest);
			int iqId = Global.getNextIqId();
			putIqCommand(iqId, new String[] {String.valueOf(2), String.valueOf(comment.commentId), String.valueOf(comment.commentId)});
			businessRequestCommand.mIqId = iqId;
			// Saved before the pending check so the shared delete reply knows which comment to
			// remove and that this is not a post deletion.
			mDeleteComment = comment;
			mIsDeleteUpdateMsg = false;
			if (isWaitingCommandResponse()) {
				return;
			}

			showProgressDialog(this, 0, new OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					cancelRequestCommand(businessRequestCommand);
					isCommandResponseDelayedAndMakeDefaultStatus();
				}
			}, true);
			scheduleCommandResponse(0, new ScheduledAction() {
				@Override
				public void run() {
					mHandler.sendMessage(mHandler.obtainMessage(
							2, businessRequestCommand));
				}
			});
			sendMessage2Service(1110, 3,
					businessRequestCommand);
		} else {
			Log.v(TAG, "this comment content is " + comment);
			mDeleteComment = null;
		}

	}

	private void sendDelMsgUpdatesWeibo(UpdatesDetailInfo updatesDetailInfo) {
		Profile myProfile = Profile.getMyProfile(getContentResolver());
		// Refuses to delete a post whose fileId equals the first id of my stored avatar list,
		// because that photo is the main avatar.
		if (myProfile != null && !SU.isEmpty(myProfile.avatarFileId)
				&& !SU.isEmpty(updatesDetailInfo.fileId)
				&& SU.getFirstAvatarFileId(myProfile.avatarFileId).equals(updatesDetailInfo.fileId)) {
			SU.showOwnToast(getApplicationContext(), R.string.avatar_not_delete);
		} else {
			if (updatesDetailInfo != null && isMyDynamic()) {
				int iqId = Global.getNextIqId();
				// The post's msgId alone forms the id list, and mIsDeleteUpdateMsg is set so the
				// shared delete reply takes the post-removal path.
				putIqCommand(iqId, new String[] {String.valueOf(0), String.valueOf(updatesDetailInfo.msgId)});
				final DelCommentsMsgWeiboRequest delCommentsMsgWeiboRequest = new DelCommentsMsgWeiboRequest(String.valueOf(updatesDetailInfo.msgId),
						DelCommentsMsgWeiboRequest.TYPE_MSG_UPDATES);
				final BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(8,
						delCommentsMsgWeiboRequest);
				businessRequestCommand.mIqId = iqId;
				mIsDeleteUpdateMsg = true;

				if (isWaitingCommandResponse()) {
					return;
				}

				showProgressDialog(this, 0, new OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						cancelRequestCommand(businessRequestCommand);
						isCommandResponseDelayedAndMakeDefaultStatus();
					}
				}, true);
				scheduleCommandResponse(0, new ScheduledAction() {
					@Override
					public void run() {
						mHandler.sendMessage(mHandler.obtainMessage(
								2, businessRequestCommand));
					}
				});
				sendMessage2Service(1110, 3,
						businessRequestCommand);
			}
		}
	}

	private boolean isMyDynamic() {
		return (mFromUid == mCurrentUpdatesDetailInfo.uid);
	}

	/**
	 * Disconnects the scanner, clears the avatar loader and empties every per-page and lookup map.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		if (mediaScannerConnection.isConnected()) {
			mediaScannerConnection.disconnect();
		}
		mAvatarLoader.clear();
		mCommentMap.clear();
		mSourceCommentMap.clear();
		mUserProfileMap.clear();
		mReplyProfileMap.clear();
		mCommentFooterMap.clear();
		mCommentListViewMap.clear();
		mCommentAdapterMap.clear();
	}

	/**
	 * Each page is a ListView built around that index's cached comment list, adapter and footer,
	 * created on first use and reused later.
	 */
	private static class UpdatesAdapter extends PagerAdapter {
		private final WeakReference<UpdatesDetailActivity> mActivity;

		public UpdatesAdapter(Context context) {
			mActivity = new WeakReference<UpdatesDetailActivity>((UpdatesDetailActivity) context);
		}

		@Override
		public int getCount() {
			return mActivity.get().mUpdatesInfos.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			UpdatesDetailActivity activity = mActivity.get();
			ArrayList<Comment> commentList;
			if (activity.mCommentMap.containsKey(position)) {
				commentList = activity.mCommentMap.get(position);
			} else {
				commentList = new ArrayList<Comment>();
				activity.mCommentMap.put(position, commentList);
			}

			CommentAdapter commentAdapter;
			if (activity.mCommentAdapterMap.containsKey(position)) {
				commentAdapter = activity.mCommentAdapterMap.get(position);
			} else {
				commentAdapter = new CommentAdapter(activity, position, commentList);
				activity.mCommentAdapterMap.put(position, commentAdapter);
			}
			LinearLayout commentFooter;
			if (activity.mCommentFooterMap.containsKey(position)) {
				commentFooter = activity.mCommentFooterMap.get(position);
			} else {
				commentFooter = activity.initCommentListFootView();
				activity.mCommentFooterMap.put(position, commentFooter);
			}
			// Each page starts with its footer hidden; a query reply shows it when a full page of
			// comments arrived.
			commentFooter.setVisibility(View.GONE);
			ListView list;
			if (activity.mCommentListViewMap.containsKey(position)) {
				list = activity.mCommentListViewMap.get(position);
			} else {
				list = new ListView(activity);
				list.setDividerHeight(0);
				list.setFadingEdgeLength(0);
				list.setCacheColorHint(Color.WHITE);
				// The footer is added before setAdapter, which older ListView versions require for
				// footers.
				list.addFooterView(commentFooter);
				list.setAdapter(commentAdapter);
				activity.mCommentListViewMap.put(position, list);
			}
			((ViewPager) container).addView(list, 0);

			return list;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			if (Log.isVerboseEnabled()) {
				Log.v(TAG, "destroyItem,position:" + position + ",Object:" + object);
			}
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, which post
			// deletion needs because indexes shift.
			return POSITION_NONE;
		}

	}

	/**
	 * Hides the open comment menu, if any, and clears the open-menu state so no row restores it on
	 * rebind.
	 */
	private void initCommentMenuData() {
		if (mBeforeView != null) {
			mBeforeView.setVisibility(View.GONE);
		}

		mBeforeView = null;
		mCommentMenuOpen = false;
		mCommentMenuOpenPosition = 0;
	}

	/**
	 * Points mCurrentUpdatesDetailInfo at the new page and scrolls it and its two neighbours to
	 * the top. It then refreshes the header, rebuilds the actions and title, and sends a query
	 * only when this page has no cached comments.
	 */
	private void refreshUpdatesView() {
		mCurrentUpdatesDetailInfo = mUpdatesInfos.get(mCurrentPosition);
		ListView currentList = (ListView) mCommentListViewMap.get(mCurrentPosition);
		ListView afterList = (ListView) mCommentListViewMap.get(mCurrentPosition + 1);
		ListView beforeList = (ListView) mCommentListViewMap.get(mCurrentPosition - 1);

		if (currentList != null) {
			currentList.setSelection(0);
		}

		if (afterList != null) {
			afterList.setSelection(0);
		}

		if (beforeList != null) {
			beforeList.setSelection(0);
		}

		if (mCommentAdapterMap.get(mCurrentPosition) != null) {
			mCommentAdapterMap.get(mCurrentPosition).notifyDataSetChanged();
		}
		initData();
		initTitleViews();

		ArrayList<Comment> commentDatas = mCommentMap.get(mCurrentPosition);
		if (commentDatas == null || commentDatas.size() == 0) {
			sendCommentQueryRequest(mCurrentUpdatesDetailInfo.uid, mCurrentUpdatesDetailInfo.msgId, mCommentPage);
		}

	}

	/**
	 * Row 0 is the post header and rows 1..n are comments. Example: 3 comments give a count of 4,
	 * and row 2 shows commentList.get(1). mPosition is the page index, kept current by setPosition
	 * after removeData.
	 */
	static class CommentAdapter extends BaseAdapter {
		private ArrayList<Comment> commentList;
		private int mPosition;
		private final WeakReference<UpdatesDetailActivity> mActivity;
		final Handler mRefreshPhoto;
		private final int REFRESH_PHOTO = 1;

		public CommentAdapter(Context context, int position, ArrayList<Comment> commentList) {
			mRefreshPhoto = new UpdatesPhotoHandler(this);
			mActivity = new WeakReference<UpdatesDetailActivity>((UpdatesDetailActivity) context);
			this.commentList = commentList;
			mPosition = position;
		}

		public void setPosition(int position) {
			mPosition = position;
		}

		@Override
		public int getCount() {
			return commentList == null ? 1 : commentList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// -1 equals Adapter.IGNORE_ITEM_VIEW_TYPE, so the header row is never recycled;
			// getView inflates it fresh every time.
			return position == 0 ? -1 : super.getItemViewType(position);
		}

		/**
		 * Keeps at most one comment menu open. Tapping a different row opens its menu and hides
		 * the previous one; tapping the same row toggles it. Delete is shown only if the comment
		 * or the post is mine, with a filler in its place otherwise. The commenter uid and this
		 * menu are stored on the activity.
		 */
		public void setItemMenuView(Comment comment, View opt_comment_menu, View tvDelete, View tvFillSpace) {
			Log.v(TAG, "click comment is: " + comment);
			if (mActivity.get().mBeforeView != null && mActivity.get().mBeforeView != opt_comment_menu) {
				if (comment.commentUid != Global.getCommonUid() && mActivity.get().mCurrentUpdatesDetailInfo.uid != Global.getCommonUid()) {
					tvDelete.setVisibility(View.GONE);
					tvFillSpace.setVisibility(View.VISIBLE);
				} else {
					tvDelete.setVisibility(View.VISIBLE);
					tvFillSpace.setVisibility(View.GONE);
				}
				mActivity.get().mCommentMenuOpen = true;
				opt_comment_menu.setVisibility(View.VISIBLE);
				mActivity.get().mBeforeView.setVisibility(View.GONE);
			} else {
				if (opt_comment_menu.getVisibility() == View.VISIBLE) {
					opt_comment_menu.setVisibility(View.GONE);
					mActivity.get().mCommentMenuOpen = false;
				} else {
					if (comment.commentUid != Global.getCommonUid()
							&& mActivity.get().mCurrentUpdatesDetailInfo.uid != Global.getCommonUid()) {
						tvDelete.setVisibility(View.GONE);
						tvFillSpace.setVisibility(View.VISIBLE);
					} else {
						tvDelete.setVisibility(View.VISIBLE);
						tvFillSpace.setVisibility(View.GONE);
					}
					mActivity.get().mCommentMenuOpen = true;
					opt_comment_menu.setVisibility(View.VISIBLE);
				}
			}
			mActivity.get().mCommentUid = comment.commentUid;
			mActivity.get().mBeforeView = opt_comment_menu;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final UpdatesDetailActivity activity = mActivity.get();

			if (position == 0) {
				view = LayoutInflater.from(activity).inflate(R.layout.updates_detail_item, null);
				// The header uses the page index, not the row position, to pick its post.
				UpdatesDetailInfo arrayFileIds = activity.mUpdatesInfos.get(mPosition);
				ImageView image = (ImageView) view.findViewById(R.id.updates_content_img);
				TextView txt = (TextView) view.findViewById(R.id.updates_content_txt);
				TextView updates_pcommentaise_num_view = (TextView) view.findViewById(R.id.updates_praise_num_view);

				// A praised post shows the admire icon and ignores taps; otherwise the count can
				// be tapped, but it gets the praise listener only when the post is not mine.
				if (arrayFileIds.isPraise) {
					updates_pcommentaise_num_view.setClickable(false);
					updates_pcommentaise_num_view.setCompoundDrawablesWithIntrinsicBounds(activity.getResources()
							.getDrawable(R.drawable.dynamic_admire_icon), null, null, null);
				} else {
					updates_pcommentaise_num_view.setClickable(true);
					if (arrayFileIds.uid != Global.getCommonUid()) {
						updates_pcommentaise_num_view.setOnClickListener(activity.optMenuOnClickListener);
					}
				}

				TextView updates_comment_num_view = (TextView) view.findViewById(R.id.updates_comment_num_view);
				RelativeLayout updates_img_layout = (RelativeLayout) view.findViewById(R.id.updates_img_layout);
				TextView txtCommentViewPlaceHoldView = (TextView) view.findViewById(R.id.updates_txt_comment);// 主要作用是用以当纯文本的时候告诉用户有多少人评论
				LinearLayout txtCommentLayout = (LinearLayout) view.findViewById(R.id.updates_txt_comment_layout);
				LinearLayout updatesPraiseLayout = (LinearLayout) view.findViewById(R.id.updates_praise_layout);
				LinearLayout updatesTxtLayout = (LinearLayout) view.findViewById(R.id.updates_txt_layout);
				ProgressBar updates_img_progress = (ProgressBar) view.findViewById(R.id.updates_img_progress);
				ProgressBar comment_query_progress = (ProgressBar) view.findViewById(R.id.comment_query_progress);
				ProgressBar comment_query_progress2 = (ProgressBar) view.findViewById(R.id.comment_query_progress2);
				if (!Config.isRecorderNewNeeded()) {
					comment_query_progress.setIndeterminateDrawable(activity.getResources().getDrawable(R.drawable.progressbar));
					comment_query_progress2.setIndeterminateDrawable(activity.getResources().getDrawable(R.drawable.progressbar));
					updates_img_progress.setIndeterminateDrawable(activity.getResources().getDrawable(R.drawable.progressbar));
				}
				Log.d(TAG, "commentQueryProgress:" + comment_query_progress);
				// Both spinners show only while a query is running and the post already has
				// comments.
				if (activity.mCommentQuerying) {
					if (arrayFileIds.commentCount > 0) {
						comment_query_progress.setVisibility(View.VISIBLE);
						comment_query_progress2.setVisibility(View.VISIBLE);
					} else {
						comment_query_progress.setVisibility(View.INVISIBLE);
						comment_query_progress2.setVisibility(View.GONE);
					}
				} else {
					comment_query_progress.setVisibility(View.INVISIBLE);
					comment_query_progress2.setVisibility(View.GONE);
				}

				// The photo box is a square as wide as the screen, with the image fitted inside.
				LayoutParams lp = image.getLayoutParams();
				int fixPix = (int) Common.getPhoneWidthPix(activity);
				lp.height = fixPix;
				lp.width = fixPix;
				image.setLayoutParams(lp);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);

				try {
					if (Log.isVerboseEnabled()) {
						Log.v(TAG, "get view()  arrayFileIds:" + arrayFileIds + ",position:" + mPosition);
					}
					// 赞
					updates_pcommentaise_num_view.setText(String.valueOf(arrayFileIds.praiseCount));
					// 评论
					updates_comment_num_view.setText(String.valueOf(arrayFileIds.commentCount));
					if (SU.isEmpty(arrayFileIds.txt)) {
						updatesTxtLayout.setVisibility(View.GONE);
					} else {
						updatesTxtLayout.setVisibility(View.VISIBLE);
						activity.mEmotionParser.checkReplaceFace(txt, Common.replaceOneLineFeed(arrayFileIds.txt));
					}

				} catch (Exception e) {
					Log.e(TAG, "传进来的fileIds有问题导致mArrayListFileIds数组越界", e);
				}

				// Text-only posts hide the photo and praise areas and show the comment count in
				// the text layout; posts with a file show the photo.
				if (SU.isEmpty(arrayFileIds.fileId)) {
					updates_img_layout.setVisibility(View.GONE);
					txtCommentLayout.setVisibility(View.VISIBLE);
					updatesPraiseLayout.setVisibility(View.GONE);
					txtCommentViewPlaceHoldView.setText(String.valueOf(arrayFileIds.commentCount));
				} else {
					updates_img_layout.setVisibility(View.VISIBLE);
					txtCommentLayout.setVisibility(View.GONE);
					updatesPraiseLayout.setVisibility(View.VISIBLE);
					String bigPhotoPathfile = UserPhotoManager.getSpaceBigPhotoPathfile(arrayFileIds.fileId);
					File bigFile = new File(bigPhotoPathfile);
					// Order of fallbacks: decode the big file. If that fails, decode the middle
					// file. If that also fails, show the default image with a spinner and start a
					// middle-photo download.
					if (bigFile.exists() && bigFile.length() > 0) {// 有大图
						Bitmap readBitmap = Common.readBitmap(bigPhotoPathfile);
						if (readBitmap != null) {
							image.setImageBitmap(readBitmap);
						} else {
							Log.v(TAG, "有大图，但内存不够 - " + bigPhotoPathfile);
							String middlePhotoPathfile = UserPhotoManager.getSpaceMiddlePhotoPathfile(arrayFileIds.fileId);
							Bitmap middleBtt = Common.readBitmap(middlePhotoPathfile);
							if (middleBtt != null) {
								image.setImageBitmap(middleBtt);
							} else {
								Bitmap smallBitmap = Common.readBitmap(activity, R.drawable.around_dynamic_def_img);
								image.setImageBitmap(smallBitmap);
								updates_img_progress.setVisibility(View.VISIBLE);
								new UpdatesMiddlePhotoDownload(this, arrayFileIds, image,
										updates_img_progress).start();
							}
						}
					} else {
						Log.v(TAG, "没有大图 - " + bigPhotoPathfile);
						String middlePhotoPathfile = UserPhotoManager.getSpaceMiddlePhotoPathfile(arrayFileIds.fileId);
						Bitmap readBitmap = Common.readBitmap(middlePhotoPathfile);
						updates_img_progress.setVisibility(View.VISIBLE);
						if (readBitmap != null) {
							image.setImageBitmap(readBitmap);
						} else {
							Bitmap smallBitmap = Common.readBitmap(activity, R.drawable.around_dynamic_def_img);
							image.setImageBitmap(smallBitmap);
						}
						new UpdatesBigPhotoDownload(this, arrayFileIds, image, updates_img_progress)
								.start();
					}
				}

			} else {// 评论的单条数据区域
				Comment comment = commentList.get(position - 1);
				if (Log.isVerboseEnabled()) {
					Log.v(TAG, "commentAdapter ,position:" + position + ",size:" + commentList.size());
				}
				if (view == null) {
					view = LayoutInflater.from(activity).inflate(R.layout.comment_list_item, null);
				}

				ImageView ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
				TextView tvTime = (TextView) view.findViewById(R.id.tv_time);
				TextView tvReviewer = (TextView) view.findViewById(R.id.tv_name);
				TextView tvCommentContent = (TextView) view.findViewById(R.id.tv_content);
				TextView originCommentText = (TextView) view.findViewById(R.id.origin_comment_msg_tx);
				LinearLayout opt_comment_menu = (LinearLayout) view.findViewById(R.id.opt_comment_item_layout);
				TextView tvFillSpace = (TextView) view.findViewById(R.id.fill_space_tx);
				TextView tvGoSpace = (TextView) view.findViewById(R.id.space_comment_tx);
				TextView tvComment = (TextView) view.findViewById(R.id.reply_comment_tx);
				TextView tvDelete = (TextView) view.findViewById(R.id.delete_comment_tx);
				tvGoSpace.setOnClickListener(activity.optMenuOnClickListener);
				tvComment.setOnClickListener(activity.optMenuOnClickListener);
				tvComment.setTag(comment);
				tvDelete.setOnClickListener(activity.optMenuOnClickListener);
				tvDelete.setTag(comment);
				ivAvatar.setOnClickListener(new CommenterClickListener(this, activity, comment));
				LinearLayout commentItemLayout = (LinearLayout) view.findViewById(R.id.comment_content_layout);
				RelativeLayout commentContentLayout = (RelativeLayout) view.findViewById(R.id.comment_text_content_layout);
				// Row positions start at 1 for comments, so comparing with
				// mCommentMenuOpenPosition never matches the header's 0.
				final int menuClickPosition = position;
				OnClickListener menuViewListener = new CommentMenuClickListener(this, comment,
						opt_comment_menu, tvDelete, tvFillSpace, activity, menuClickPosition);
				// A recycled row reopens its menu only if it is the row recorded as open; every
				// other row starts with its menu hidden.
				if (activity.mCommentMenuOpen) {
					if (activity.mCommentMenuOpenPosition == menuClickPosition) {
						opt_comment_menu.setVisibility(View.VISIBLE);
						setItemMenuView(comment, opt_comment_menu, tvDelete, tvFillSpace);
						activity.mBeforeView = opt_comment_menu;
					} else {
						opt_comment_menu.setVisibility(View.GONE);
					}
				} else {
					opt_comment_menu.setVisibility(View.GONE);
				}

				commentContentLayout.setOnClickListener(menuViewListener);
				commentItemLayout.setOnClickListener(menuViewListener);
				tvCommentContent.setOnClickListener(menuViewListener);
				originCommentText.setOnClickListener(menuViewListener);

				Profile profile;
				String photoId = "";
				String name = "";
				// Name and avatar come from the commenter's local friend profile when one exists,
				// otherwise from the query profile; an unknown uid leaves both empty.
				if (activity.mUserProfileMap.containsKey(comment.commentUid)) {
					if (ChatFriend.containsUid(activity.getContentResolver(), comment.commentUid) > 0) {
						ChatFriend chatFriend = ChatFriend.getChatFriendByUid(activity.getContentResolver(), comment.commentUid);
						profile = chatFriend != null && chatFriend.profile != null ? chatFriend.profile : activity.mUserProfileMap.get(comment.commentUid);

					} else {
						profile = activity.mUserProfileMap.get(comment.commentUid);
					}
					if (!SU.isEmpty(profile.avatarFileId)) {
						photoId = profile.avatarFileId.split(",")[0];
					}
					name = profile.getPossibleName();
				}

				// A reply shows its quoted source comment only when the source was delivered in
				// mSourceCommentMap; the source author's account id is 0 when their profile is
				// unknown.
				if (comment.sourceCommentId > 0) {
					if (activity.mSourceCommentMap.containsKey(comment.sourceCommentId)) {
						originCommentText.setVisibility(View.VISIBLE);
						Comment originComment = activity.mSourceCommentMap.get(comment.sourceCommentId);
						int originAccountId = 0;
						if (activity.mUserProfileMap.containsKey(originComment.commentUid)) {
							Profile oProfile = activity.mUserProfileMap.get(originComment.commentUid);
							originAccountId = oProfile.accountId;
						}

						activity.mEmotionParser.checkReplaceFace(originCommentText,
								Comment.buildSourceCommentData(originComment.commentContent, originAccountId));
						CharSequence characterSequence = originCommentText.getText();
						originCommentText.setText(activity.mCommentContentParser.parse(activity, characterSequence, activity.mReplyProfileMap,
								new StringBuffer()));
						originCommentText.setMovementMethod(LinkMovementMethod.getInstance());
					} else {
						originCommentText.setVisibility(View.GONE);
					}
				} else {
					originCommentText.setVisibility(View.GONE);
				}

				// show information
				AvatarCache.remove(comment.commentUid);
				activity.mAvatarLoader.loadPhoto(comment.commentUid, comment.sex, ivAvatar, photoId);
				StringBuffer replyAccountUidsBuffer = new StringBuffer();
				String updataTime = String.valueOf(SU.calcLbsUpdateTime2(activity, comment.commentTime)) + activity.getString(R.string.comment);
				tvTime.setText(updataTime);
				tvReviewer.setText(name);
				activity.mEmotionParser.checkReplaceFace(tvCommentContent, comment.commentContent);
				CharSequence characterSequence = tvCommentContent.getText();
				// The parser writes the reply targets it finds into the buffer, and the result
				// becomes the comment's replyKKUids. A trailing comma is cut, so "a,b," becomes
				// "a,b".
				tvCommentContent.setText(activity.mCommentContentParser.parse(activity, characterSequence, activity.mReplyProfileMap,
						replyAccountUidsBuffer));
				comment.replyKKUids = replyAccountUidsBuffer.toString();
				if (comment.replyKKUids.endsWith(",")) {
					comment.replyKKUids = comment.replyKKUids.substring(0, comment.replyKKUids.length() - 1);
				}
				tvCommentContent.setMovementMethod(LinkMovementMethod.getInstance());
			}
			return view;
		}

	}
}
