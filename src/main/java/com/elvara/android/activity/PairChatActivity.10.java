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
package com.elvara.android.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.DetectSoftKeyboard;
import com.elvara.android.components.FlipPageWidget;
import com.elvara.android.components.SensorProximity;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.CustomizedContextMenuDialog;
import com.elvara.android.helper.StatManager;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.im.protocol.breq.DelCommentsMsgWeiboRequest;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.protocol.req.ReportRequestCommand;
import com.elvara.im.protocol.req.SetBlackListRequestCommand;
import com.elvara.im.utils.ScheduledAction;
import java.io.IOException;

/**
 * One-to-one chat screen.
 */
public class PairChatActivity extends BaseActivity implements DetectSoftKeyboard.Listener,
        View.OnTouchListener, GestureDetector.OnGestureListener {

    //优化声音的变量begin
    private ContentResolver mResolver;
    /**
     * Player for the current voice clip; its isPlaying state decides whether a sensor change
     * restarts playback and whether a delete stops it.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Message whose voice clip is playing; againPlayVoiceInView replays it together with
     * mVoiceFileId and mIconImageView.
     */
    private ChatMsg mChatMsg;
    private String mVoiceFileId;
    /**
     * Icon of the bubble being played; declared volatile, so a write made on one thread is visible
     * to reads on other threads.
     */
    private volatile ImageView mIconImageView;
    
    /**
     * Created only once, in initSensorProCallBack; later calls only register it again.
     */
    private SensorProximity mSensorProximity;
    /**
     * Overlay shown while a clip plays through the earpiece and hidden when the sensor reports
     * speaker mode.
     */
    private ImageView mImageViewCoverScreen;
    /**
     * True after the sensor's onOut callback (speaker mode) and false after onIn (earpiece mode).
     */
    private boolean mIsHorn;
    //优化声音的变量end

    private TextView mChattingTitle;
    private AbsListView mChatMsgListView;

    /**
     * Code of the message the context menu acts on; every menu branch skips when it is null or
     * empty, and a single delete resets it to "".
     */
    String mOperateMsgCode;

    private Button mOpenFaceBut;
    
    /**
     * Scrolling on this widget is switched on when the attachment menu opens.
     */
    private FlipPageWidget mFlipPageWidget;

    /**
     * Row for the chat partner; the all-delete path and resetBlackStatus change it in memory and
     * persist it.
     */
    private ChatFriend mCurrentChatFriend;

    private View twoSquare;

    private CustomizedContextMenuDialog mContextMenuDialog;
    /**
     * Single confirmation dialog; any earlier one is dismissed before a new one is built, so two
     * confirmations never stack.
     */
    private CustomizedAlertDialog mDefineAlertDialog;
    /**
     * 1 while the face panel is open; every path that closes the panel sets it back to 0 and
     * resets the face button background.
     */
    private int mClickFlag;

    private LinearLayout mFaceHost;

    /**
     * Chat partner's uid; comparing it with 1000000002 selects the direct-camera path and the
     * extra server delete.
     */
    private int mFriendUid;
    private Context mContext;
    private boolean mIsTakingPhotoNeedAddress;
    
    //向上滑showTop用的
    private View mChatTopView;
    private Animation mTopViewEnterAnimation, mTopViewExitAnimation;
    /**
     * Receives every event that onTouch sees; its onScroll drives the top-bar show and hide.
     */
    private GestureDetector mGestureDetector;
    
    /**
     * When true, a successful in-app forward also finishes this screen.
     */
    private boolean mIsForward;

    /**
     * At most one recorder thread is kept running, because startMeizuMediaRecorder interrupts any
     * live one before it starts another.
     */
    private RecorderForM9Thread recorderM9Thread;
    private int i;
    /**
     * Handles message 2, the timeout posted for blacklist and report requests, and message 114,
     * which hides the top bar.
     */
    private final Handler mHandler;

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
     * Set before a blacklist request is sent; the response handling that reads it is elsewhere.
     */
    private boolean isOptSetBlack;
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
}
