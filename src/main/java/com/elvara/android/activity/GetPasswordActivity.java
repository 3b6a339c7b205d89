/*
 * Lets the user request a password reset by email address or by registered phone number, chosen by
 * the "findPasswordWay" intent extra. A text watcher mirrors the field into currentInput, and the
 * button validates that text against the current mode. On success, sendFindPasswordRequest builds
 * a tokened command, shows a cancellable progress dialog, schedules a timeout action and sends the
 * command to the service. Service replies arrive in handleServiceMessage, which shows a result
 * dialog, while the timeout action posts to mHandler, which cancels the command and shows a toast.
 * The reply cases act only when isCommandResponseDelayedAndMakeDefaultStatus returns false.
 */
package com.elvara.android.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.GenToken;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.req.FindPasswordRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.utils.ScheduledAction;

/**
 * 找回密码界面，可通过邮箱或注册手机号找回密码。请求发出后若未在规定时间内收到回包，则提示超时。
 */
public class GetPasswordActivity extends BaseActivity {

    private static final String TAG = "GetPasswordActivity";
    private EditText et;
    private CustomizedAlertDialog mDefineAlertDialog;
    /**
     * Holds the latest field text and is updated only by the watcher; it starts empty, so pressing
     * the button before typing fails validation.
     */
    private String currentInput = "";

    // 找回方式：0 为邮箱，1 为手机号
    private int way = 0; // 默认采用邮件的方式

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.get_password_layout);

        TextView title = (TextView) findViewById(R.id.view_title);
        title.setText(R.string.wjmm_simple);

        findViewById(R.id.get_pw_layout_id).setBackgroundDrawable(
                Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1));
        LinearLayout ll = (LinearLayout) findViewById(R.id.add_leftView);

        // 左侧返回按钮
        Button backBtn = new Button(getApplicationContext());
        backBtn.setText(R.string.btn_back);
        backBtn.setPadding(-1, 0, -1, 0);
        backBtn.setGravity(Gravity.CENTER);
        backBtn.setTextColor(Color.WHITE);
        backBtn.setBackgroundResource(R.drawable.opt_back_action_selector);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ll.addView(backBtn);

        initViews();
    }

    /**
     * 初始化View
     */
    private void initViews() {
        et = (EditText) findViewById(R.id.email_for_pw);
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Copies the whole text on each change, so currentInput always equals the field
                // content that the button handler reads.
                currentInput = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        way = getIntent().getIntExtra("findPasswordWay", 0);
        if (way == 1) {
            et.setHint(R.string.input_your_register_num);
            et.setInputType(InputType.TYPE_CLASS_NUMBER);

            ((TextView) findViewById(R.id.get_pw_info))
                    .setText(R.string.new_pwinfo_tophone);

        }

        Button getPW = (Button) findViewById(R.id.get_pw);
        getPW.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (way == 0) {
                    if (!Common.isEmail(currentInput)) {
                        SU.showOwnToast(getApplicationContext(),
                                R.string.wrong_email);
                        return;
                    }
                } else if (way == 1) {
                    // Phone mode accepts exactly 11 characters only; for example, a 10-digit entry
                    // shows wrong_phone_num and no request is sent, while digits are enforced only
                    // by the numeric input type.
                    if (SU.isEmpty(currentInput) || currentInput.length() != 11) {
                        SU.showOwnToast(getApplicationContext(),
                                R.string.wrong_phone_num);
                        return;
                    }
                }
                // Reached once the check for the current mode passes; a way other than 0 or 1
                // matches neither branch and skips both checks.
                sendFindPasswordRequest(currentInput);
            }
        });

    }

    @Override
    protected void handleServiceMessage(int msgArg1, Object msg) {
        super.handleServiceMessage(msgArg1, msg);
        switch (msgArg1) {
        case 1231: {
            // Each reply case acts only when this call returns false; otherwise the case does
            // nothing more.
            if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                Log.i(TAG, "获取密码成功");
                dismissDialog(mProgressDialog);
                // Success dialog whose confirm button closes the activity.
                showTipsDialog();
            }
        }
            break;
        case 1266: {
            if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                Log.i(TAG, "找回密码邮箱错误");
                dismissDialog(mProgressDialog);
                // Failure cases reuse showTipsDialog2 with different messages and leave the screen
                // open so the user can try again.
                showTipsDialog2(R.string.send_pw_email_error);
            }

        }
            break;
        case 1232: {
            if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                Log.i(TAG, "发送密码失败，请重试");
                dismissDialog(mProgressDialog);
                showTipsDialog2(R.string.send_pw_fail);
            }

        }
            break;
        default:
            break;
        }
    }

    /**
     * 显示提示对话框
     */
    private void showTipsDialog() {
        // Dismisses any dialog still showing, so mDefineAlertDialog refers to one alert at a time.
        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.dismiss();
        }

        mDefineAlertDialog = new CustomizedAlertDialog(this,
                R.drawable.define_appear_icon, getString(R.string.czmm),
                getString(R.string.mmyjfsdyx),
                new CustomizedAlertDialog.OnClickYesListener() {

                    @Override
                    public void onClickYes() {
                        GetPasswordActivity.this.finish();
                    }
                }, null);
        if (mDefineAlertDialog != null) {
            showAndManageDialog(mDefineAlertDialog);
        }
    }

    /**
     * 显示提示对话框
     */
    private void showTipsDialog2(int resMessageId) {
        // Same replacement rule as showTipsDialog; the confirm listener is empty, so confirming
        // keeps the user on this screen.
        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.dismiss();
        }

        mDefineAlertDialog = new CustomizedAlertDialog(this,
                R.drawable.define_appear_icon, getString(R.string.czmm),
                getString(resMessageId),
                new CustomizedAlertDialog.OnClickYesListener() {

                    @Override
                    public void onClickYes() {
                    }
                }, null);
        if (mDefineAlertDialog != null) {
            showAndManageDialog(mDefineAlertDialog);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startBindService();
    }

    /**
     * 发送获取密码请求
     * 
     * @param data 邮箱地址或手机号
     */
    private void sendFindPasswordRequest(String data) {
        Log.i(TAG, "发起获取密码请求");
        // Maps the screen mode to the protocol value: way 0 gives 1 and way 1 gives 2, and any
        // other way keeps the initial 1; the same value and the input are passed to
        // generateTokenV2.
        int findWay = 1;
        if (way == 0) {
            findWay = 1;
        } else if (way == 1) {
            findWay = 2;
        }
        final FindPasswordRequestCommand findPasswordRequestCommand = new FindPasswordRequestCommand(
                findWay, data, GenToken.generateTokenV2(String.valueOf(findWay),data));
        // Only one request may be pending: if a response is still awaited, the command built above
        // is dropped and nothing is shown or sent.
        if (!isWaitingCommandResponse()) {
            showProgressDialog(GetPasswordActivity.this, R.string.mmzzfsz,
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog withdraws the command and calls the
                            // same status check used by the reply cases, discarding its result.
                            cancelRequestCommand(findPasswordRequestCommand);
                            isCommandResponseDelayedAndMakeDefaultStatus();
                        }
                    }, true);
            // 设置超时检测任务
            scheduleCommandResponse(0, new ScheduledAction() {

                @Override
                public void run() {
                    if (mHandler != null) {
                        mHandler.sendMessage(mHandler.obtainMessage(
                                2,
                                findPasswordRequestCommand));
                    }
                }
            });
            // Sent after the progress dialog and timeout action are set up, so a quick reply still
            // finds the dialog to dismiss.
            sendMessage2Service(1124,
                    3, findPasswordRequestCommand);
        }

    }

    /**
     * Created with the no-argument constructor while the activity is being built, so its messages
     * are handled on that thread.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case 2: {
                Log.i(TAG, "网络连接本地超时");
                dismissDialog(mProgressDialog);

                // The instanceof check guards the cast; a message without a RequestCommand still
                // dismisses the dialog and shows the toast.
                if (msg.obj instanceof RequestCommand) {
                    RequestCommand requestCommand = (RequestCommand) msg.obj;
                    cancelRequestCommand(requestCommand);
                }
                SU.showOwnToast(getApplicationContext(),
                        R.string.request_timeout);
                // Notifies the service after the local timeout, once the command has been
                // cancelled.
                sendMessage2Service(1190, 0, null);
            }
                break;
            default:
                break;
            }
        }

    };

}
