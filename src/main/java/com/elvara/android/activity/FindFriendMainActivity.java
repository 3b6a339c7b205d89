/*
 * Menu screen whose rows open the friend-search, maybe-friend and invite screens, or share the
 * user's account to Sina weibo or renren. For a share row, the uid stored in the user's Profile
 * picks the path. A bound account gets a confirmation dialog whose yes button sends the share
 * request. An unbound one gets a bind dialog that opens WebPageActivity for a result, and a
 * RESULT_OK reopens the share confirmation through onActivityResult. A share request ends with a
 * 1262 or 1263 service message, a scheduled timeout posted to mBindHandler, or the user cancelling
 * the progress dialog.
 */
package com.elvara.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.RequestBuilder;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.breq.Tlv2Request;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.utils.ScheduledAction;

public class FindFriendMainActivity extends BaseActivity {
    private static final String TAG = "FindFriendMainActivity";
    private RelativeLayout mSearchlayout;
    private RelativeLayout mMaybelayout;
    private RelativeLayout mInvitelayout;
    private RelativeLayout mshareSinalayout;
    private Button mbeforeButton;
    private Intent mintent;

    /**
     * Passed to startActivityForResult by goBindSinaWeiboDialog and matched in onActivityResult;
     * they must stay distinct so each result reopens the right share dialog.
     */
    private static final int REQ_CODE_BIND_WEIBO = 1;
    private static final int REQ_CODE_BIND_RENREN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_friend_main_tap);

        LinearLayout topLayout = (LinearLayout) findViewById(R.id.find_friend_main_top_layout);
        topLayout.setBackgroundDrawable(Common.setModeREPEAT(this,
                R.drawable.all_bg_repeat_icon, 1));
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from one of the two bind requests does anything; a cancelled bind
        // leaves the screen as it is.
        Log.v(TAG, "requestCode:" + requestCode + ", resultCode:" + resultCode);
        if (resultCode == RESULT_OK && requestCode == REQ_CODE_BIND_WEIBO) {
            shareKKID2SinaWeiboDialog(true);
        } else if (resultCode == RESULT_OK && requestCode == REQ_CODE_BIND_RENREN) {
            shoareKKID2RenrenDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        startBindService();
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.view_title);
        title.setText(R.string.tab_find_friend);

        mSearchlayout = (RelativeLayout) findViewById(R.id.search_friend_item_layout);
        mSearchlayout.setOnClickListener(myClickListener);

        mMaybelayout = (RelativeLayout) findViewById(R.id.maybe_friend_item_layout);
        mMaybelayout.setOnClickListener(myClickListener);
        mInvitelayout = (RelativeLayout) findViewById(R.id.invite_mobile_friend_item_layout);
        mInvitelayout.setOnClickListener(myClickListener);
        mshareSinalayout = (RelativeLayout) findViewById(R.id.share_sina_item_layout);
        mshareSinalayout.setOnClickListener(myClickListener);

        final View shareRenrenLayout = findViewById(R.id.share_renren_item_layout);
        shareRenrenLayout.setOnClickListener(myClickListener);

        // One Intent is reused by the three navigation rows; setClass replaces its target on each
        // click, and no extras are put on it, so nothing carries over between launches.
        mintent = new Intent();

        final LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mbeforeButton = Common.getBackBut(this);
        LinearLayout leftlayout = (LinearLayout) findViewById(R.id.add_leftView);
        leftlayout.addView(mbeforeButton, lParams);
    }

    private final View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.search_friend_item_layout:
                    mintent.setClass(FindFriendMainActivity.this, QueryFriendActivity.class);
                    startActivity(mintent);
                    break;
                case R.id.maybe_friend_item_layout:
                    mintent.setClass(FindFriendMainActivity.this, MaybeFriendActivity.class);
                    startActivity(mintent);
                    break;
                case R.id.invite_mobile_friend_item_layout:
                    mintent.setClass(FindFriendMainActivity.this, InviteFriendActivity.class);
                    startActivity(mintent);
                    break;
                case R.id.share_sina_item_layout:
                    Profile profile = Profile.getMyProfile(getContentResolver());
                    final long sinaUid = profile.getWeiboUid();
                    // A weibo uid above zero counts as bound. Even then, when
                    // Common.isBeforeTimeInCurrent is true for Global.getWeiboEndTime(), the
                    // rebind wording of the bind dialog is shown instead of the share
                    // confirmation.
                    if (sinaUid > 0) {
                        if (Common.isBeforeTimeInCurrent(Global.getWeiboEndTime())) {
                            goBindSinaWeiboDialog(true, true);
                        } else {
                            shareKKID2SinaWeiboDialog(true);
                        }
                    } else {
                        goBindSinaWeiboDialog(true, false);
                    }
                    break;
                case R.id.share_renren_item_layout:
                    profile = Profile.getMyProfile(getContentResolver());
                    final long renrenUid = profile.getRenrenUid();
                    // Renren has no end-time check: any positive uid goes straight to the share
                    // confirmation.
                    if (renrenUid > 0) {
                        shoareKKID2RenrenDialog();
                    } else {
                        goBindRenrenDialog();
                    }
            }
        }
    };

    private void sendRenRenShareRequest(int iShareType) {
        Profile profile = Profile.getMyProfile(getContentResolver());
        int mid = Global.generateMessageId();

        //type 1:分享到人人状态上 2:微博
        String shareStr = RequestBuilder.buildShareReqStr(
                profile.accountId, profile.uid, mid, iShareType);
        Tlv2Request req = new Tlv2Request(19, shareStr);
        final BusinessRequestCommand command = new BusinessRequestCommand(8, req);

        // If an earlier command is still waiting for its response, the new one is dropped without
        // a dialog, a timeout or a send.
        if (isWaitingCommandResponse()) {
            return;
        }

        // Only the progress text depends on the type: 2 shows weibo_sharing, and anything else
        // shows renren_sharing.
        int msgId = R.string.renren_sharing;
        if (iShareType == 2) {
            msgId = R.string.weibo_sharing;
        }
        // Cancelling cancels this command and calls isCommandResponseDelayedAndMakeDefaultStatus
        // with its result ignored; the same call gates the toasts in handleServiceMessage.
        showProgressDialog(this, msgId, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelRequestCommand(command);
                isCommandResponseDelayedAndMakeDefaultStatus();
            }
        }, true);
        // The timeout is scheduled before sendMessage2Service, and it carries the command as the
        // message obj so the handler can cancel that exact command.
        scheduleCommandResponse(0, new ScheduledAction() {
            @Override
            public void run() {
                if (mBindHandler != null) {
                    mBindHandler.sendMessage(mBindHandler.obtainMessage(0x0002, command));
                }
            }
        });
        sendMessage2Service(1110, 3, command);
    }

    /**
     * A Handler built with no Looper argument uses the thread that creates the activity, so the
     * dialog and toast calls below run on that thread.
     */
    private final Handler mBindHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0x0002:
                    // On timeout the progress dialog is closed, the command in msg.obj is
                    // cancelled, and a request_timeout toast is shown; the instanceof test already
                    // rejects null.
                    dismissDialog(mProgressDialog);

                    final Object object = msg.obj;
                    if (object != null && object instanceof RequestCommand) {
                        final RequestCommand requestCommand = (RequestCommand) object;
                        cancelRequestCommand(requestCommand);
                    }

                    SU.showOwnToast(getApplicationContext(), R.string.request_timeout);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void handleServiceMessage(int subCmd, Object msgObj) {
        super.handleServiceMessage(subCmd, msgObj);

        // 1262 leads to the success toast and 1263 to the failure toast, and each is shown only
        // when isCommandResponseDelayedAndMakeDefaultStatus returns false; a true result leaves
        // the dialog and toast untouched.
        switch (subCmd) {
            case 1262:
                if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                    dismissDialog(mProgressDialog);
                    SU.showOwnToast(getApplicationContext(), R.string.renren_share_success);
                }
                break;
            case 1263:
                if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                    dismissDialog(mProgressDialog);
                    SU.showOwnToast(getApplicationContext(), R.string.renren_share_fail);
                }
                break;
            default:
                break;
        }
    }

    private void sendWeiboShareRequest(int iShareType) {
        // Weibo and renren shares take the same request path and differ only in iShareType.
        sendRenRenShareRequest(iShareType);
    }

    private CustomizedAlertDialog mDefineAlertDialog;

    //分享就ID
    private void shoareKKID2RenrenDialog() {
        shareKKID2SinaWeiboDialog(false);
    }

    private void shareKKID2SinaWeiboDialog(final boolean isSina) {
        // Any share or bind dialog still held in mDefineAlertDialog is dismissed before the field
        // is replaced, so it does not linger behind the new one.
        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.dismiss();
        }
        String dialog_title;
        String dialog_msg;

        if (isSina) {
            dialog_title = getString(R.string.share_kkaccount_to_weibo);
            dialog_msg = getString(R.string.sure_share_kkid2_sinaweibo);
        } else {
            dialog_title = getString(R.string.share_kkaccount_to_renren);
            dialog_msg = getString(R.string.sure_share_kkid2_renren);
        }

        mDefineAlertDialog = new CustomizedAlertDialog(FindFriendMainActivity.this,
                R.drawable.define_dialog_info_icon, dialog_title, dialog_msg,
                new CustomizedAlertDialog.OnClickYesListener() {
                    @Override
                    public void onClickYes() {
                        // Yes sends type 2 for the Sina branch and type 1 otherwise; the no
                        // listener is empty.
                        if (isSina) {
                            sendWeiboShareRequest(2); //sina
                        } else {
                            sendRenRenShareRequest(1); //renren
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

    private void goBindSinaWeiboDialog(final boolean isSina, final boolean isRebindSina) {
        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.dismiss();
        }

        String dialog_title;
        String dialog_msg;

        // Gives three wordings: a Sina rebind when the uid is bound but the end-time check is
        // true, a first Sina bind, and a renren bind, where isRebindSina is ignored.
        if (isSina) {
            dialog_title = getString(R.string.bind_sina_weibo_title);
            if (isRebindSina) { //重新授权
                dialog_msg = getString(R.string.rebind_weibo_alert);
            } else {
                dialog_msg = getString(R.string.is_need_bind_sina_weibo);
            }
        } else {
            dialog_title = getString(R.string.bind_renren);
            dialog_msg = getString(R.string.is_need_bind_renren);
        }

        mDefineAlertDialog = new CustomizedAlertDialog(FindFriendMainActivity.this,
                R.drawable.define_dialog_info_icon, dialog_title, dialog_msg,
                new CustomizedAlertDialog.OnClickYesListener() {
                    @Override
                    public void onClickYes() {
                        //【绑定微博】或者【绑定人人网】要有提示
                        if (isSina) {
                            // Sina opens WebPageActivity with type 1 and REQ_CODE_BIND_WEIBO, and
                            // renren with type 6 and REQ_CODE_BIND_RENREN. Both set isForShareKID,
                            // and the request code decides which share dialog onActivityResult
                            // reopens.
                            Intent intent = new Intent(FindFriendMainActivity.this,
                                    WebPageActivity.class).putExtra("type", 1);
                            intent.putExtra("isForShareKID", true);
                            startActivityForResult(intent, REQ_CODE_BIND_WEIBO);
                        } else {
                            Intent intent = new Intent(FindFriendMainActivity.this,
                                    WebPageActivity.class).putExtra("type", 6);
                            intent.putExtra("isForShareKID", true);
                            startActivityForResult(intent, REQ_CODE_BIND_RENREN);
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

    //绑定人人网
    private void goBindRenrenDialog() {
        goBindSinaWeiboDialog(false, false);
    }
}
