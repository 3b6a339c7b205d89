/*
 * Runs the one-to-one chat screen for a single friend, identified by mFriendUid and described by
 * mCurrentChatFriend. initViews builds the header actions, the text/voice input pager and the
 * title, and initAdapter loads that friend's messages through a managed cursor into the list.
 * Service events arrive in handleServiceMessage, which requeries the cursor, updates
 * notifications, settles command responses and plays a status sound after a voice message is sent.
 * mHandler carries delayed UI work, and the recorder and call-pause flags silence every sound the
 * screen would play.
 */
package com.elvara.android.activity;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.DetectSoftKeyboard;
import com.elvara.android.components.FlipPageWidget;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.DynamicPhiz;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.SimpleChatMsg;
import com.elvara.android.data.SimpleChatting;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.NotificationHelper;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The class is its own touch and gesture listener: the GestureDetector in initViews is built with
 * this, and the message list sends its touch events here.
 */
public class PairChatActivity extends BaseActivity implements DetectSoftKeyboard.Listener, View.OnTouchListener, GestureDetector.OnGestureListener{
    private ContentResolver mResolver;
    private Context mContext;
    private TextView mChattingTitle, mFriendState;
    private TextView mThemeNotiMsgView;
    private ImageView mThemeNotiMsgCloseView;
    /**
     * Uid of the chat partner; it scopes the message query, the service messages and several
     * special cases keyed on fixed uids.
     */
    private int mFriendUid;
    private Button mBackBut;
    private AbsListView mChatMsgListView;
    private CursorChatAdapter mChatAdapter;
    private Cursor mChatCursor;
    private int mCurrentScrollState;
    private ChatFriend mCurrentChatFriend;
    private Bitmap mMyPhoto, mFriendPhoto;
    private LinearLayout mInputPart;
    private RelativeLayout mOverallRelativeLayout;
    private Animation mTopViewEnterAnimation;
    private Animation mTopViewExitAnimation;
    private RelativeLayout mThemeNotiMsgContainer;
    private String mThemeNotiMsgContent;
    private View mChatTopView;
    private NotificationManager mNotificationManager;
    /**
     * Draft text carried over from the stored friend record; initViews empties it after building
     * the pages when voice is the saved mode.
     */
    private String mUnfinishedMsg;
    /**
     * Input mode read from preferences when the screen opens (0 text, 1 voice, judging by which
     * view each value selects); it fixes how pager page numbers map to modes.
     */
    private int mSavedInputType;
    /**
     * Mode currently shown; it changes on each finished flip and drives the spin indicators.
     */
    private int mCurInputType;
    
    private FlipPageWidget mFlipPageWidget;
    private ImageView mTextSpin;
    private ImageView mVoiceSpin;
    private ImageView mEarImageView;
    private int i;
    /**
     * Set to 1 while the face panel is open; the profile button closes the panel and resets this
     * to 0.
     */
    private int mClickFlag;
    private Button mOpenFaceBut;
    private LinearLayout mFaceHost;
    private GridView mFaceSelect3;
    private ExaggerateFaceSelectAdapter mBigFaceAdapter;
    /**
     * Number of finished pager flips; at 4 and at 6 it triggers delayed handler messages 108 and
     * 109.
     */
    private int mCountSlidInputNum;
    private View twoSquare;

    private GestureDetector mGestureDetector;
    /**
     * Left, right, top and bottom edges of a square of side mRecordeHeiAndWid centred on the
     * screen, with the bottom edge pushed 17 dp lower.
     */
    private int mLeftborder;
    private int mRightborder;
    private int mTopborder;
    private int mBottomborder;

    private int mRecordeHeiAndWid;
    private String mCurrentInput;
    private boolean mIsSlideStatus;
    /**
     * While true, incoming-message notifications are silent and no status sound plays.
     */
    private final AtomicBoolean _isRecorderActionStarted;
    private MediaPlayer mMediaStatusPlayer;
    /**
     * Asset name last loaded into mMediaStatusPlayer; it must be non-null before
     * playVoiceStatusSound runs, because equals is called on it.
     */
    private String oldSoundFileName;

    private final Handler mHandler;

    /**
     * Static, so the list is shared by every instance of this screen; setFaceBuy needs it already
     * loaded.
     */
    private static List<DynamicPhiz> mDynamicPhizList =null;
    
    private boolean _isMediaPausedForCall;

    View.OnClickListener commonClickListener;
    
    /**
     * Passed to resetBlackStatus when response 1242 arrives, then cleared.
     */
    private boolean isOptSetBlack;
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
                mMediaStatusPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaStatusPlayer.setLooping(false);
                mMediaStatusPlayer.prepare();
                mMediaStatusPlayer.start();
            } catch (Exception e) {
            }
        }
    }
}
