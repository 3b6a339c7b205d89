/*
 * Looks up another user by typed text and shows what comes back. A tap on the search button trims
 * the input, posts Find_Start to mHandler to show progress, arms a timeout action that posts a
 * network-error result, and sends command 1105 with the text to the service. The service answers
 * through handleServiceMessage as command 1106, which is forwarded to mHandler as either a
 * no-result message or a result carrying a Profile. The handler fills the result card, keeps the
 * profile in friendProfile, stores an unknown user locally and decides whether the invite button
 * shows; that button opens a greeting dialog. The click listener and the handler share
 * isResearching, which blocks a second search while one is pending.
 */
package com.elvara.android.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.AvatarLoader;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.android.data.Relation;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.utils.ScheduledAction;

import java.lang.ref.WeakReference;

public class QueryFriendActivity extends BaseActivity {
    public static final String TAG = "FindFriendActivity";

    /**
     * The four what codes for mHandler: the three FindResult codes come from the service reply or
     * the timeout, and Find_Start comes from the search click; they only need to be distinct.
     */
    private static final int FindResult_noFind = 1;
    private static final int FindResult_network_error = 2;
    private static final int FindResult_Ok = 3;
    private static final int Find_Start = 4;

    private TextView tv_findResultMsg;
    private TextView mtv_find_result_alertMsf;
    /**
     * These two views belong to this activity instance; the click listener reaches them through
     * its activity reference.
     */
    public Button btn_sendAskFriend;
    private Button mbeforeButton;
    private TextView tv_findResult_name;
    private TextView tv_findResult_vid;
    public EditText et_find;
    private ImageButton btn_findFriend;
    private ImageView mdisplayVipView;

    private TextView tv_already_friend;

    private ViewClickListener viewClickListener;
    /**
     * Cached in onCreate so the handler can look up and store ChatFriend records without fetching
     * the resolver again.
     */
    private ContentResolver mContentResolver;
    private LinearLayout layout_find_display;
    private ImageView im_findResult_avatar;

    /**
     * Null until the first FindResult_Ok message is handled, then holds the last profile found;
     * the avatar and invite clicks read it.
     */
    private Profile friendProfile;
    /**
     * Kept in a field so that opening a new invite dialog can dismiss the previous one, and so the
     * yes callback can read its text.
     */
    private CustomizedAlertDialog mDefineAlertDialog; // 编辑框

    /**
     * The trimmed text of the latest search that passed the empty check; it is also the name shown
     * when the profile has no nickname, and it is passed to the profile screen.
     */
    private String mSearchString;

    /**
     * True from the handling of Find_Start until a no-result, error or reply arrives; while it is
     * true, a search tap only shows a toast.
     */
    private boolean isResearching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_friend);
        mContentResolver = getContentResolver();
        // One listener serves both buttons and holds the activity only through a weak reference.
        viewClickListener = new ViewClickListener(this);
        Drawable bgDrawable = Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1);
        LinearLayout top_layout = (LinearLayout) findViewById(R.id.find_friend_top_layout);
        top_layout.setBackgroundDrawable(bgDrawable);
        initView();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        startBindService();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onServiceConnectedCallback() {
        super.onServiceConnectedCallback();
    }

    private void initView() {
        ((TextView) findViewById(R.id.view_title)).setText(R.string.search_btn);

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mbeforeButton = Common.getBackBut(QueryFriendActivity.this);
        LinearLayout l_btn = (LinearLayout) findViewById(R.id.add_leftView);
        l_btn.addView(mbeforeButton, lParams);

        btn_findFriend = (ImageButton) findViewById(R.id.btn_findFriend);
        btn_findFriend.setOnClickListener(viewClickListener);

        et_find = (EditText) findViewById(R.id.et_findInput);

        // An optional kid extra only pre-fills the search box; the search still waits for a tap on
        // the button.
        String kid = getIntent().getStringExtra("kid");
        if (!SU.isEmpty(kid)) {
            et_find.setText(kid);
        }

        tv_findResultMsg = (TextView) findViewById(R.id.tv_findResultMsg);
        mtv_find_result_alertMsf = (TextView) findViewById(R.id.find_friend_result_alert);

        tv_already_friend = (TextView) findViewById(R.id.is_already_friend);
        tv_findResult_name = (TextView) findViewById(R.id.tv_findResult_name);
        tv_findResult_vid = (TextView) findViewById(R.id.tv_findResult_vid);
        mdisplayVipView = (ImageView) findViewById(R.id.display_vip_view);
        btn_sendAskFriend = (Button) findViewById(R.id.btn_sendAskFriend);
        btn_sendAskFriend.setOnClickListener(viewClickListener);
        im_findResult_avatar = (ImageView) findViewById(R.id.im_findResult_avatar);
        layout_find_display = (LinearLayout) findViewById(R.id.finded_friend_layout);
    }

    @Override
    protected void handleServiceMessage(int command, Object msg) {
        // Only 1106 is acted on, and only when isCommandResponseDelayedAndMakeDefaultStatus()
        // returns false; otherwise the reply is dropped. A null msg means no match, and any other
        // msg becomes the FindResult_Ok object, which the handler casts to Profile.
        switch (command) {
            case 1106:
                if (isCommandResponseDelayedAndMakeDefaultStatus() == false) {
                    isResearching = false;
                    if (msg == null) {
                        mHandler.sendEmptyMessage(FindResult_noFind);
                    } else {
                        mHandler.sendMessage(mHandler.obtainMessage(FindResult_Ok, msg));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Built during activity construction, so it runs on the main thread's looper; the service
     * reply and the timeout both post here instead of touching views directly.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FindResult_noFind:
                    // The no-result and error branches share one layout change: the result card is
                    // hidden and the alert text shown. They differ only in the message string.
                    dismissDialog(mProgressDialog);
                    layout_find_display.setVisibility(View.GONE);
                    mtv_find_result_alertMsf.setVisibility(View.VISIBLE);
                    tv_findResultMsg.setText(getString(R.string.not_find_friend));
                    isResearching = false;
                    break;
                case FindResult_network_error:
                    dismissDialog(mProgressDialog);
                    layout_find_display.setVisibility(View.GONE);
                    mtv_find_result_alertMsf.setVisibility(View.VISIBLE);
                    tv_findResultMsg.setText(getString(R.string.find_network_error));
                    isResearching = false;
                    break;
                case FindResult_Ok:
                    dismissDialog(mProgressDialog);
                    findViewById(R.id.layout_find_tip).setVisibility(View.GONE);
                    layout_find_display.setVisibility(View.VISIBLE);
                    tv_findResultMsg.setText(getString(R.string.find_OK));
                    friendProfile = (Profile) msg.obj;
                    // The VIP badge needs both vip > 0 and this check returning false. For
                    // example, with vip = 1 and the check returning true, the badge is hidden.
                    boolean isPassEndTime = Common.isBeforeTimeInCurrent(friendProfile.vipEnd);
                    Log.d(TAG, "find a friend:" + friendProfile.toJsonString());
                    // With no nickname, the name line falls back to the raw search text and the id
                    // line is blanked; otherwise it shows the nickname and accountId.
                    if (TextUtils.isEmpty(friendProfile.nickName)) {
                        tv_findResult_name.setText(mSearchString);
                        tv_findResult_vid.setText("");
                    } else {
                        tv_findResult_name.setText(friendProfile.nickName);
                        tv_findResult_vid.setText(String.valueOf(friendProfile.accountId));
                    }
                    if (friendProfile.vip > 0 && (isPassEndTime == false)) {
                        mdisplayVipView.setVisibility(View.VISIBLE);
                    } else {
                        mdisplayVipView.setVisibility(View.GONE);
                    }

                    // With no local record, one is written from the profile with friendType 8 and
                    // the invite button is shown. friendType 0 shows the already-friend label
                    // without the button. Any other type shows the button, unless the uid is the
                    // user's own, which hides both. Because the new record has type 8, searching
                    // the same user again takes the third path.
                    ChatFriend chatFriend = ChatFriend.getChatFriendByUid(mContentResolver,
                            friendProfile.uid);
                    if (chatFriend == null) {
                        ChatFriend newChatFriend = new ChatFriend();
                        newChatFriend.profile = friendProfile;
                        newChatFriend.initByProfile();
                        newChatFriend.friendType = 8;
                        newChatFriend.updateOrAddChatFriend(mContentResolver);
                        tv_already_friend.setVisibility(View.GONE);
                        Log.v(TAG, "chat friend is null");
                        btn_sendAskFriend.setVisibility(View.VISIBLE);
                    } else {
                        if (chatFriend.friendType == 0) {
                            tv_already_friend.setVisibility(View.VISIBLE);
                            btn_sendAskFriend.setVisibility(View.GONE);
                        } else {
                            // 此处为真正的查询到他人逻辑
                            if (Global.getCommonUid() == friendProfile.uid) {
                                btn_sendAskFriend.setVisibility(View.GONE);
                                tv_already_friend.setVisibility(View.GONE);
                            } else {
                                Log.d(TAG, "find result is not friend");
                                btn_sendAskFriend.setVisibility(View.VISIBLE);
                                tv_already_friend.setVisibility(View.GONE);
                            }
                        }

                    }

                    // Only the first avatar id from avatarFileId is loaded, and the cache entry
                    // for this uid is removed before the load is started.
                    String mainAvatar = SU
                            .getFirstAvatarFileId(friendProfile.avatarFileId);
                    AvatarCache.remove(friendProfile.uid);
                    new AvatarLoader().loadPhoto(friendProfile.uid, friendProfile.sex,
                            im_findResult_avatar, mainAvatar);
                    // The avatar gets a fresh listener on every result, and its click opens the
                    // profile through the listener's avatar case.
                    im_findResult_avatar.setOnClickListener(new ViewClickListener(
                            QueryFriendActivity.this));
                    break;
                case Find_Start:
                    // Sets the pending flag when handled, not when the click posts it. The outer
                    // R.id.layout_find_display container is shown while the inner result card held
                    // in layout_find_display is hidden, so only the tip and progress dialog
                    // appear.
                    isResearching = true;
                    findViewById(R.id.layout_find_tip).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_find_display).setVisibility(View.VISIBLE);
                    layout_find_display.setVisibility(View.GONE);
                    showProgressDialog(QueryFriendActivity.this, 0, null, true);
                    mtv_find_result_alertMsf.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Static, so it keeps no implicit reference to the activity; it routes each click by view id.
     */
    static class ViewClickListener implements View.OnClickListener {
        private final WeakReference<QueryFriendActivity> mActivity;

        /**
         * The context is cast to QueryFriendActivity, so any other kind of context throws
         * ClassCastException here.
         */
        ViewClickListener(Context context) {
            mActivity = new WeakReference<QueryFriendActivity>((QueryFriendActivity) context);
        }

        @Override
        public void onClick(View v) {
            final QueryFriendActivity activity = mActivity.get();
            switch (v.getId()) {
                /**
                 * 跳转到用户资料页面
                 */
                case R.id.layout_find_display:
                case R.id.im_findResult_avatar:
                    // Tapping one's own result shows a toast. Any other uid opens the profile
                    // screen single-top, with the uid, the search text and a QueryFriend flag.
                    if (activity.friendProfile.uid == Global.getCommonUid()) {
                        SU.showOwnToast(activity, R.string.find_self_tip);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(activity, UserProfileActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("uid", activity.friendProfile.uid);
                        intent.putExtra("SearchString", activity.mSearchString);
                        intent.putExtra("QueryFriend", true);
                        activity.startActivity(intent);
                    }
                    break;
                /**
                 * 查询朋友的请求
                 */
                case R.id.btn_findFriend:
                    if (activity != null) {
                        Common.hideKeyBoard(activity);
                    }

                    if (activity.isResearching == false) {
                        // The text is trimmed before the SU.isEmpty check, and an empty result
                        // stops with a toast and sends nothing.
                        activity.mSearchString = activity.et_find.getText().toString();
                        activity.mSearchString = activity.mSearchString.trim();
                        if (SU.isEmpty(activity.mSearchString)) {
                            SU.showOwnToast(activity.getApplicationContext(),
                                    R.string.input_no_allow_null);
                            break;
                        }
                        // Posting Find_Start before the request puts the progress dialog and the
                        // pending flag in the queue ahead of any reply.
                        activity.mHandler.sendEmptyMessage(Find_Start);
                        // Only when no command response is already awaited is the timeout action
                        // scheduled and 1105 sent; if the action fires, it posts
                        // FindResult_network_error to the same handler.
                        if (!activity.isWaitingCommandResponse()) {
                            activity.scheduleCommandResponse(0, new ScheduledAction() {

                                @Override
                                public void run() {
                                    activity.mHandler.sendEmptyMessage(FindResult_network_error);
                                }
                            });
                            activity.sendMessage2Service(1105, 2, activity.mSearchString);
                        }
                    } else {
                        SU.showOwnToast(activity, R.string.findingFriend);
                    }
                    break;
                /**
                 * 发送添加朋友的请求
                 */
                case R.id.btn_sendAskFriend:
                    if (activity.friendProfile != null) {
                        // The pattern accepts an optional plus followed by 9 to 14 digits. For
                        // example, "+8613800000000" has 13 digits, so it only hides the button,
                        // while "alice" goes on to the invite dialog.
                        if (activity.mSearchString.matches("\\+?\\d{9,14}")) {
                            Log.d(TAG, "mSearchString is mobile");
                            activity.btn_sendAskFriend.setVisibility(View.GONE);
                        } else {
                            activity.addFriendMethod(activity, activity.friendProfile);
                        }
                    } else {
                        Log.d(TAG, "friendProfile is null");
                        SU.showOwnToast(activity, R.string.unavailable_profile);
                    }
                    break;
            }
        }
    }

    /**
     * 邀请成为好友
     */
    private void addFriendMethod(final Context context, final Profile profile) {
        // A dialog left open from an earlier invite is dismissed before the new one is built.
        if (null != mDefineAlertDialog) {
            mDefineAlertDialog.dismiss();
        }

        mDefineAlertDialog = new CustomizedAlertDialog(
                QueryFriendActivity.this,
                R.drawable.define_appear_icon,
                getString(R.string.say_hi_tip),
                "",
                "",
                9,
                new CustomizedAlertDialog.OnClickYesListener() {
                    @Override
                    public void onClickYes() {
                        // The greeting is read from the field at click time and passed through
                        // replaceMoreLineFeed, then sent with ChatFriend.inviteAndAddFriend as a
                        // FindFriend relation.
                        String editStr = mDefineAlertDialog.getEditTextStr();
                        editStr = Common.replaceMoreLineFeed(editStr);
                        ChatFriend.inviteAndAddFriend(context, profile,
                                Relation.FriendShipType.FindFriend, editStr);
                    }
                }, new CustomizedAlertDialog.OnClickNoListener() {
                    // Declining does nothing beyond the dialog's own handling, so no invite is
                    // sent.
                    @Override
                    public void onClickNo() {}
                });
        if (null != mDefineAlertDialog) {
            showAndManageDialog(mDefineAlertDialog);
        }
    }
}
