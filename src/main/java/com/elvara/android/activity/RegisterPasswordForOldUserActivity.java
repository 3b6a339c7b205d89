/*
 * Lets a signed-in user who has no password yet choose one and sends it to the bound service as a
 * password-change request. Two fields feed `input1` and `input2` through text watchers. The Next
 * button checks that they match and that the trimmed length is 6 to 20, then calls
 * `sendModefyPasswordRequest`. That call shows a cancellable progress dialog, schedules a
 * 40-second timeout and sends the command. The outcome arrives either as a service message in
 * `handleServiceMessage` or as message 2 on `mHandler` from the timeout.
 * `IqIdSynchronizer.MODEFY_PASSWORD_STATUS` is shared static state: it is set to normal on send,
 * and to timeout on timeout or destroy.
 */
package com.elvara.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.helper.IqIdSynchronizer;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.req.ModefyPasswordRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.utils.ScheduledAction;

/**
 * 注册界面 为老用户添加密码
 */
public class RegisterPasswordForOldUserActivity extends BaseActivity implements View.OnClickListener {

    /** 打印日志的标签 */
    private static final String TAG = "RegisterPasswordForOldUserActivity";

    private EditText et1;
    private EditText et2;

    private ImageView choice;

    /**
     * Receives the timeout message that the scheduled action in `sendModefyPasswordRequest` posts.
     * The no-argument Handler binds to the looper of the thread that builds the activity, so this
     * UI work runs on that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            /** 修改密码请求 服务无响应 **/
            case 2:
                Log.i(TAG, "注册本地超时");
                // Overwrites the shared status that `sendModefyPasswordRequest` reset to normal
                // before sending.
                IqIdSynchronizer.MODEFY_PASSWORD_STATUS = IqIdSynchronizer.STATUS_TIMEOUT;
                dismissDialog(mProgressDialog);
                Object obj = msg.obj;
                // The scheduled action puts the request command in `obj`, so the same command
                // object that was sent is cancelled here.
                if ((null != obj) && (obj instanceof RequestCommand)) {
                    RequestCommand requestCommand = (RequestCommand) obj;
                    cancelRequestCommand(requestCommand);
                }
                SU.showOwnToast(getApplicationContext(), R.string.request_timeout);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Both strings start empty, so Next on untouched fields sees a match ("" equals "") and then
     * fails the length check with the length toast.
     */
    private boolean isShowPassword = false;
    private String input1 = "";
    private String input2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_pw_forold_layout);
        // The declaration screen is started on every `onCreate`, so it opens on top of this one as
        // soon as this screen is built.
        Intent upIntent = new Intent(RegisterPasswordForOldUserActivity.this,
                UpdateVersionDeclareActivity.class);
        startActivity(upIntent);
        TextView tv = (TextView) findViewById(R.id.view_title);
        tv.setText(R.string.old_user_set_pw);
        findViewById(R.id.setting_pw_bg).setBackgroundDrawable(
                Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1));
        LinearLayout layout = (LinearLayout) findViewById(R.id.add_leftView);
        Button bl = new Button(getApplicationContext());
        bl.setText(R.string.btn_back);
        bl.setPadding(-1, 0, -1, 0);
        bl.setGravity(Gravity.CENTER);
        bl.setTextColor(Color.WHITE);
        bl.setBackgroundResource(R.drawable.opt_back_action_selector);
        bl.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterPasswordForOldUserActivity.this.finish();
            }
        });
        layout.addView(bl);
        LinearLayout br_layout = (LinearLayout) findViewById(R.id.add_rightView);
        Button br = new Button(getApplicationContext());
        br.setPadding(-1, 0, -1, 0);
        br.setTextColor(Color.WHITE);
        br.setBackgroundResource(R.drawable.go_next_icon_selector);
        br.setText(R.string.set_next);
        br.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matching is checked before length, so "abc" against "abd" gets the mismatch
                // toast, not the length toast.
                if (!input1.equals(input2)) {
                    SU.showOwnToast(RegisterPasswordForOldUserActivity.this
                            .getApplicationContext(), R.string.lcsrbxxt);
                } else {
                    // The length is measured on trimmed text. "  abcde " trims to 5 and is
                    // rejected, while " abcdef" trims to 6 and passes.
                    if (input1.trim().length() < 6 || input1.trim().length() > 20) {
                        SU.showOwnToast(
                                RegisterPasswordForOldUserActivity.this.getApplicationContext(),
                                R.string.mmcdbxwldesw);
                        return;
                    }
                    Common.hideKeyBoard(RegisterPasswordForOldUserActivity.this);
                    // The untrimmed `input1` is what gets sent, so leading or trailing spaces that
                    // passed the check stay in the password.
                    sendModefyPasswordRequest(input1);
                }
            }
        });
        br_layout.addView(br);

        initView();
    }

    @Override
    protected void onServiceConnectedCallback() {
        super.onServiceConnectedCallback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startBindService();
    }

    @Override
    protected void handleServiceMessage(int arg1, Object o) {
        super.handleServiceMessage(arg1, o);
        switch (arg1) {
        // 修改密码成功
        case 1223:
            // Success is handled only when the base-class check returns false; otherwise the reply
            // is dropped and the dialog and screen are left as they are.
            if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                Log.i(TAG, "密码修改成功");
                // Records that the user now has a password before the dialog closes and the screen
                // moves on.
                KKPreferenceManager.setIsHadSetPassword(true);
                dismissDialog(mProgressDialog);
                SU.showOwnToast(this.getApplicationContext(), R.string.set_pw_success);
                this.finish();
                Intent intent = new Intent(RegisterPasswordForOldUserActivity.this,
                        MainTabActivity.class);
                // The static tab index is assigned before `startActivity`, so it already holds 0
                // when the main tab activity is launched.
                MainTabActivity._mCurrentTab = 0;
                startActivity(intent);
            }
            break;
        // 修改密码失败
        case 1224:
            // Uses the same guard as the success case, so a failure reply that the check rejects
            // shows no toast.
            if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                Log.i(TAG, "密码修改失败");
                dismissDialog(mProgressDialog);
                SU.showOwnToast(this.getApplicationContext(), R.string.mmszsbqcs);
            }
            break;
        default:
            break;
        }
    }

    private void initView() {
        // One filter array is shared by both fields and caps each at 20 characters as the user
        // types.
        InputFilter[] inputFilter = new InputFilter[] { new InputFilter.LengthFilter(20) };
        TextWatcher textWatcher1 = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The click handlers read only these mirrored strings, never the EditText
                // directly. So every change must pass through this watcher.
                input1 = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        TextWatcher textWatcher2 = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                input2 = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        et1 = (EditText) findViewById(R.id.password);
        // The field ids have no case in `onClick`, so taps on the fields fall to the default
        // branch and change nothing.
        et1.setOnClickListener(this);
        et1.setFilters(inputFilter);
        et1.addTextChangedListener(textWatcher1);
        et2 = (EditText) findViewById(R.id.password_again);
        et2.setOnClickListener(this);
        et2.setFilters(inputFilter);
        et2.addTextChangedListener(textWatcher2);

        choice = (ImageView) findViewById(R.id.choice_show_password);
        choice.setOnClickListener(this);
        TextView choice2 = (TextView) findViewById(R.id.choice_show_password_tv);
        choice2.setOnClickListener(this);

        // The image, its label and the surrounding container all toggle the same `isShowPassword`
        // flag.
        findViewById(R.id.change_pw_mode_container).setOnClickListener(this);
    }

    private void sendModefyPasswordRequest(String newPassword) {
        Log.i(TAG, "发送密码修改请求~");
        int uid = Global.getCommonUid();
        // Resets the shared status to normal at the start of each attempt, before any timeout or
        // response can change it.
        IqIdSynchronizer.MODEFY_PASSWORD_STATUS = IqIdSynchronizer.STATUS_NORMAL;
        String oldPassword = Global.getCommonUserPassword();
        // The new password is stored globally before the server answers. Because this step runs
        // ahead of the pending-response check, it happens even when no request is sent.
        Global.setUserModefyPassword(newPassword);

        final ModefyPasswordRequestCommand modefyPasswordRequestCommand = new ModefyPasswordRequestCommand(
                1, String.valueOf(uid), oldPassword, newPassword);

        // If a response is already pending, nothing is shown, scheduled or sent, and the tap has
        // no visible effect.
        if (!isWaitingCommandResponse()) {
            /** 请稍后，正在设置密码 */
            showProgressDialog(this, R.string.zzszmmqsd, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels this same command object and calls the
                    // base-class status check, without waiting for a reply.
                    cancelRequestCommand(modefyPasswordRequestCommand);
                    isCommandResponseDelayedAndMakeDefaultStatus();
                }
            }, true);
            // 40秒无响应则按超时处理
            scheduleCommandResponse(40000,
                    new ScheduledAction() {
                        @Override
                        public void run() {
                            // After 40000 ms the action hands the command to `mHandler` as message
                            // 2, so the timeout handling above runs on the handler's thread.
                            if (null != mHandler) {
                                mHandler.sendMessage(mHandler.obtainMessage(
                                        2,
                                        modefyPasswordRequestCommand));
                            }
                        }
                    });

            // Sending is the last step, after the dialog and the timeout have both been set up.
            sendMessage2Service(1110, 3,
                    modefyPasswordRequestCommand);
        }
    }

    @Override
    protected void onDestroy() {
        // Marks the shared status as timed out before the base class tears down, so it is not left
        // at normal after the screen is gone.
        IqIdSynchronizer.MODEFY_PASSWORD_STATUS = IqIdSynchronizer.STATUS_TIMEOUT;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The three ids run identical steps: flip the flag, then update both fields' input type
        // and the checkbox image.
        switch (v.getId()) {
        case R.id.choice_show_password:
            isShowPassword = !isShowPassword;
            setEditTextPasswordMode(isShowPassword);
            setCheckView(isShowPassword);
            break;
        case R.id.choice_show_password_tv:
            isShowPassword = !isShowPassword;
            setEditTextPasswordMode(isShowPassword);
            setCheckView(isShowPassword);
            break;
        case R.id.change_pw_mode_container:
            isShowPassword = !isShowPassword;
            setEditTextPasswordMode(isShowPassword);
            setCheckView(isShowPassword);
            break;
        default:
            break;
        }
    }

    /**
     * The branch reads the field `isShowPassword`, and every caller passes that same field as
     * `value`.
     */
    private void setEditTextPasswordMode(boolean value) {
        if (isShowPassword) {
            et1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // After the input type changes, the cursor is moved to the end of the text, using the
            // length the watcher tracked.
            et1.setSelection(input1.length());
            et2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            et2.setSelection(input2.length());
        } else {
            et1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            et1.setSelection(input1.length());
            et2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            et2.setSelection(input2.length());
        }
    }

    private void setCheckView(boolean value) {
        if (isShowPassword) {
            choice.setBackgroundResource(R.drawable.pw_checked);
        } else {
            choice.setBackgroundResource(R.drawable.pw_uncheck);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key finishes this screen and consumes the event, so the base handler never
            // sees it.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
