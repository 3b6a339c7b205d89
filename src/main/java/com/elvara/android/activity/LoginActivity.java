/*
 * Runs the login screen: it collects an account and password, checks their lengths, and sends the
 * login request to the background service with a 40-second local timeout. The two text watchers
 * keep the account and password fields in step with the inputs, and loginBtn is disabled while a
 * request is pending and enabled again on every outcome. Replies arrive through
 * handleServiceMessage: a success routes to the first incomplete profile step or onward, a failure
 * or restriction shows a toast, and a freeze reply stores a day count and shows a dialog. The
 * timeout arrives through mHandler.
 */
package com.elvara.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.CustomizedContextMenuDialog;
import com.elvara.android.helper.IqIdSynchronizer;
import com.elvara.android.helper.StatManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.model.ServerProfile;
import com.elvara.im.protocol.req.ReportRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.utils.ScheduledAction;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "LoginActivity";
    /**
     * When non-null, onDestroy destroys each non-null entry and then sets the array back to null.
     */
    private WebView[] webViews = null;
    /**
     * Holds the current text of the account and password inputs, copied by the text watchers on
     * every change. Both start empty, so the length checks in onClick fail until the user types.
     */
    private String account = "";
    private String password = "";
    /**
     * The stored account id read in initViews. In comLogin2Success, a non-empty value sends a
     * fully filled profile on toward the main tab, and an empty value sends it to the about page.
     */
    private String savedLoginId = "";
    private Button loginBtn;
    private CustomizedContextMenuDialog mContextMenuDialog;
    private Button logoutBt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The startup dialogs are chained with else-if, so at most one shows: device freeze first,
        // then account freeze, then multi-login, then unauthorized. Each freeze dialog needs its
        // day count to be above zero.
        super.onCreate(savedInstanceState);
        KKPreferenceManager.setScreenWidth(mScreenWidth);
        setContentView(R.layout.login_layout);
        if (Global.getDevicesFreezingStatus() && Global.getDevicesFrozenDays() > 0) {
            showDeviceFrozenDialog();
        } else if (Global.getAccountFreezingStatus() && Global.getAccountFrozenDays() > 0) {
            showAccountFrozenDialog();
        } else if (Global.getMultiLogin()){
            CustomizedAlertDialog multiLoginDialog = new CustomizedAlertDialog(
                    this, R.drawable.define_dialog_info_icon,
                    getString(R.string.logout_title), getString(R.string.logout_content),
                    new CustomizedAlertDialog.OnClickYesListener() {
                        @Override
                        public void onClickYes() {
                            // The flag is cleared on confirm so that the dialog does not appear
                            // again the next time this screen is created.
                            Global.setMultiLogin(false);
                        }
                    }, null);
            multiLoginDialog.setCancelable(false);
            multiLoginDialog.show();
        } else if(Global.getUnAuthorizedStatus()){
            CustomizedAlertDialog authorizedDialog = new CustomizedAlertDialog(
                    this,R.drawable.define_dialog_info_icon,
                    getString(R.string.alert_title), getString(R.string.alert_auth_failed_content),
                    new CustomizedAlertDialog.OnClickYesListener() {
                        @Override
                        public void onClickYes() {
                            // Clears the unauthorized flag, so this dialog shows only once per
                            // time the flag is set.
                            Global.setUnAuthorizedStatus(false);
                        }
                    }, null);
            authorizedDialog.setCancelable(false);
            authorizedDialog.show();
        }
        ((TextView) findViewById(R.id.view_title)).setText(R.string.denglu);
        findViewById(R.id.login_layout_id).setBackgroundDrawable(
                Common.setModeREPEAT(LoginActivity.this, R.drawable.all_bg_repeat_icon, 1));

        LinearLayout left = (LinearLayout) findViewById(R.id.add_leftView);
        // The back button is built in code and added to the header's left container. Tapping it
        // only finishes this activity.
        Button bl = new Button(getApplicationContext());
        bl.setText(R.string.btn_back);
        bl.setPadding(-1, 0, -1, 0);
        bl.setGravity(Gravity.CENTER);
        bl.setTextColor(Color.WHITE);
        bl.setBackgroundResource(R.drawable.opt_back_action_selector);
        bl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        left.addView(bl);
        logoutBt = (Button) findViewById(R.id.login_face_exit_but);
        logoutBt.setOnClickListener(this);
        // initViews must run here because it assigns loginBtn, which the click, timeout and
        // service-reply paths all use.
        initViews();
    }

    /**
     * Does nothing while isWaitingCommandResponse() is true, so repeated taps during a pending
     * login send nothing more. Otherwise it shows a cancelable progress dialog, arms the timeout,
     * stores the password, and sends code 1123 with the account.
     */
    private void sendComLogin2Request(String account, String password) {
        Log.i(TAG, "提交登录请求");
        if (!isWaitingCommandResponse()) {
            showProgressDialog(this, 0, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog undoes the attempt: the button works again,
                    // the stored password is cleared, and the waiting state is reset.
                    loginBtn.setEnabled(true);
                    Global.setUserPasswordNone();
                    isCommandResponseDelayedAndMakeDefaultStatus();
                }
            }, true);
            // 40000 ms is 40 seconds. If it fires, the action posts what == 2 to mHandler, which
            // runs the timeout path.
            scheduleCommandResponse(40000, new ScheduledAction() {
                @Override
                public void run() {
                    if (mHandler != null)
                        mHandler.sendEmptyMessage(2);
                }
            });
            // The password is stored globally before the request goes out. The cancel and timeout
            // paths clear it again with setUserPasswordNone.
            Global.setCommonUserPassword(password);
            Log.d(TAG, "LoginActivity,password saved");
            sendMessage2Service(1123, 2, account);
        }
    }

    /**
     * Handles only the local login timeout; every other message code falls through doing nothing.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 2:
                Log.i(TAG, "网络连接本地超时");
                dismissDialog(mProgressDialog);
                // The scheduled action uses sendEmptyMessage, so obj is null on that path and
                // nothing is cancelled. The cancel runs only when a message carries a
                // RequestCommand.
                Object obj = msg.obj;
                if (obj != null && obj instanceof RequestCommand) {
                    RequestCommand requestCommand = (RequestCommand) obj;
                    cancelRequestCommand(requestCommand);
                }
                loginBtn.setEnabled(true);
                // Marks the login as timed out. onClick sets the status back to normal before the
                // next attempt.
                IqIdSynchronizer.LOGIN_STATUS = IqIdSynchronizer.STATUS_TIMEOUT;
                Global.setUserPasswordNone();
                SU.showOwnToast(getApplicationContext(), R.string.request_timeout);
                sendMessage2Service(1190, 0, null);
                break;
            default:
            }
        }
    };

    @Override
    protected void handleServiceMessage(int whatWhat, Object obj) {
        super.handleServiceMessage(whatWhat, obj);
        switch (whatWhat) {
        case 1227:
            // Because of the short-circuit ||, isCommandResponseDelayedAndMakeDefaultStatus is
            // called only when the user is not registered. A registered user always goes on to the
            // success path.
            if (Global.isUserRegistered() || !isCommandResponseDelayedAndMakeDefaultStatus()) {
                loginBtn.setEnabled(true);
                Log.i(TAG, "登录成功");
                Profile p = null;
                if (obj != null) {
                    ServerProfile sp = (ServerProfile) obj;
                    // A null reply object leaves p null, and comLogin2Success then loads the
                    // stored profile instead.
                    p = Profile.convertFrom(sp);
                }
                // The registration-step report with status 17 is sent before navigation, because
                // comLogin2Success finishes this activity.
                sendRegisterStepReport(17);
                comLogin2Success(p);
            }
            break;
        case 1230:
            if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                Log.i(TAG, "登录失败");
                dismissDialog(mProgressDialog);
                loginBtn.setEnabled(true);
                SU.showOwnToast(getApplicationContext(), R.string.zhhzmmcw);
            }
            break;
        case 1243:
            if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                String message = (String) obj;
                Log.i(TAG, "登录被限制");
                dismissDialog(mProgressDialog);
                loginBtn.setEnabled(true);
                SU.showOwnToast(getApplicationContext(), message);
            }
            break;
        case 1297:
            // obj is expected to be a digit string of seconds. An empty value or one that is not
            // all digits is only logged, with no dialog, though the button is still enabled again.
            String accountFrozenTime = (String) obj;
            Log.i(TAG, "user account is frozen");
            dismissDialog(mProgressDialog);
            loginBtn.setEnabled(true);
            if (!SU.isEmpty(accountFrozenTime)) {
                if (accountFrozenTime.matches("[0-9]+")) {
                    Global.setAccountFreezingStatus(true);
                    // The [0-9]+ pattern accepts digits of any length, but Integer.parseInt throws
                    // NumberFormatException above 2147483647, so the value must fit in an int.
                    int frozenAccountDays = Common.getDayNumBySeconds(Integer.parseInt(accountFrozenTime));
                    Global.setAccountFrozenDays(frozenAccountDays);
                    // The flag was set to true just above, so the dialog depends only on the
                    // converted day count being above zero.
                    if (Global.getAccountFreezingStatus() && Global.getAccountFrozenDays() > 0) {
                        showAccountFrozenDialog();
                    }
                } else {
                    Log.w(TAG, "the account frozen time is error !!!");
                }
            } else {
                Log.d(TAG, "accountFrozenReason is null !!!");
            }
            break;
        case 1298:
            // Handles a device freeze the same way as 1297, but writes the device flag and day
            // count and shows the device dialog.
            String deviceFrozenTime = (String) obj;
            Log.i(TAG, "user device is frozen");
            dismissDialog(mProgressDialog);
            loginBtn.setEnabled(true);
            if (!SU.isEmpty(deviceFrozenTime)) {
                if (deviceFrozenTime.matches("[0-9]+")) {
                    Global.setDevicesFreezingStatus(true);
                    int frozenDeviceDays = Common.getDayNumBySeconds(Integer.parseInt(deviceFrozenTime));
                    Global.setDevicesFrozenDays(frozenDeviceDays);
                    if (Global.getDevicesFreezingStatus() && Global.getDevicesFrozenDays() > 0) {
                        showDeviceFrozenDialog();
                    }
                } else {
                    Log.w(TAG, "the device frozen time is error !!!");
                }
            } else {
                Log.d(TAG, "deviceFrozenReason is null !!!");
            }
            break;
        default:

        }
    }

    /**
     * The message is filled from freezing_reason with the account label and the stored day count.
     * The dialog is not cancelable, so only the yes button closes it, and that resets the flag and
     * sets the days to -1 so that the onCreate check (days > 0) stays false.
     */
    private void showAccountFrozenDialog(){
        CustomizedAlertDialog freezingAccountDialog = new CustomizedAlertDialog(
                LoginActivity.this, R.drawable.define_dialog_info_icon,
                getString(R.string.alert_title),
                getString(R.string.freezing_reason, getString(R.string.account), Global.getAccountFrozenDays()),
                new CustomizedAlertDialog.OnClickYesListener() {
                    @Override
                    public void onClickYes() {
                        Global.setAccountFreezingStatus(false);
                        Global.setAccountFrozenDays(-1);
                    }
                }, null);
        freezingAccountDialog.setCancelable(false);
        freezingAccountDialog.show();
    }
    /**
     * Device twin of showAccountFrozenDialog: it reads and resets the device freeze flag and day
     * count instead.
     */
    private void showDeviceFrozenDialog(){
        CustomizedAlertDialog freezingDevicesDialog = new CustomizedAlertDialog(
                LoginActivity.this, R.drawable.define_dialog_info_icon,
                getString(R.string.alert_title),
                getString(R.string.freezing_reason, getString(R.string.device), Global.getDevicesFrozenDays()),
                new CustomizedAlertDialog.OnClickYesListener() {
                    @Override
                    public void onClickYes() {
                        Global.setDevicesFreezingStatus(false);
                        Global.setDevicesFrozenDays(-1);
                    }
                }, null);
        freezingDevicesDialog.setCancelable(false);
        freezingDevicesDialog.show();
    }

    private void comLogin2Success(Profile p) {
        // A null profile falls back to the stored profile read through the content resolver.
        if (p == null) {
            p = Profile.getMyProfile(getContentResolver());
        }
        // 登录成功以后处理
        if (TextUtils.isEmpty(p.nickName) || p.sex <= 0) {
            Log.i(TAG, "名字或者性别没填");
            Intent intent = new Intent(this, RegisterUsernameActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            setResult(RESULT_OK);
        } else if (p.age <= 0 || p.starSign <= 0) {
            Log.v(TAG, "年龄或者星座没填");
            Intent intent = new Intent(this, RegisterAgeAndStarActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            setResult(RESULT_OK);
        } else if (SU.isEmpty(p.avatarFileId)) {
            Log.v(TAG, "头像没有设置");
            Intent intent = new Intent(this, RegisterAvatarActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            setResult(RESULT_OK);
        } else {
            // Only a fully filled profile reaches here. With a saved login id it opens the feature
            // splash once, when the global flag is set and is then cleared, and otherwise opens
            // the main tab.
            if (!SU.isEmpty(savedLoginId)) {
                if (Global._isNeedStartNewFewtureSplash) {
                    Global._isNeedStartNewFewtureSplash = false;
                    Common.goAboutKKTalkDetailFace(LoginActivity.this);
                } else {
                    AroundFriendActivity.isNeedRefresh = true;
                    Intent intent = new Intent(this, MainTabActivity.class);
                    // Set before startActivity, so the main tab screen opens at tab 0.
                    MainTabActivity._mCurrentTab = 0;
                    startActivity(intent);
                }
            } else {
                Common.goAboutKKTalkDetailFace(LoginActivity.this);
            }
            overridePendingTransition(R.anim.fade, R.anim.hold);
            setResult(RESULT_OK, null);
        }
        // Every branch ends here, so the progress dialog is dismissed and the login screen is
        // finished whichever screen was started.
        dismissDialog(mProgressDialog);
        finish();
    }

    /**
     * Builds the step JSON from the status and the old registration id, wraps it in a
     * ReportRequestCommand with the next iq id, and passes it to the service under code 117.
     */
    private void sendRegisterStepReport(int status) {
        String regId = Global.getOldRegId();
        String pramerter = StatManager.getRegisterStepJsonStr(status, regId);
        ReportRequestCommand requestCommand = new ReportRequestCommand(Global.getNextIqId(),
                1, pramerter);
        sendMessage2Service(117, 3, requestCommand);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Service binding is started on every resume, not only on the first creation.
        startBindService();
    }

    private void initViews() {
        // Each watcher copies the full current text into its field on every edit, so onClick reads
        // the latest input without touching the views.
        TextWatcher tw1 = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                account = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        };
        TextWatcher tw2 = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                password = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        };
        final EditText et1 = (EditText) findViewById(R.id.account);
        et1.addTextChangedListener(tw1);
        final EditText et2 = (EditText) findViewById(R.id.password);
        et2.addTextChangedListener(tw2);
        // The watchers are attached before setText, so prefilling the saved id also sets account.
        // Without a typed change, a login would still use the saved id.
        savedLoginId = Global.getAppUserAccountId();
        Log.v(TAG, "the get app user account id is: " + savedLoginId);
        if (!TextUtils.isEmpty(savedLoginId)) {
            et1.setText(savedLoginId);
        }
        Button forgetPW = (Button) findViewById(R.id.forget_pw);
        forgetPW.setOnClickListener(this);

        loginBtn = (Button) findViewById(R.id.login_bt);
        loginBtn.setOnClickListener(this);

    }

    /**
     * The menu has a single item. Picking position 0 adds findPasswordWay = 0 to the intent, opens
     * GetPasswordActivity and closes the menu.
     */
    private void showFindPasswordWaydialog() {
        int[] itemArray = new int[]{R.string.emial_find_passwd};
        final Intent intent = new Intent(LoginActivity.this, GetPasswordActivity.class);
        mContextMenuDialog = new CustomizedContextMenuDialog(this,
                R.drawable.define_appear_icon,
                getString(R.string.recovered_passwd_alert),
                itemArray,
                new CustomizedContextMenuDialog.ContextOnClickNoListener() {
                    @Override
                    public void onContextClickNo() {
                    }
                });
        if (mContextMenuDialog != null) {
            showAndManageDialog(mContextMenuDialog);
        }
        mContextMenuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                switch (position) {
                    case 0:
                        intent.putExtra("findPasswordWay", 0);
                        break;
                }
                startActivity(intent);
                mContextMenuDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_pw:
                showFindPasswordWaydialog();
                break;
            case R.id.login_bt:
                // The account is valid when its trimmed length is 1 to 36. The password check uses
                // the trimmed length of 6 to 20, but the untrimmed password is sent, so "  abc123
                // " passes and goes out with its spaces.
                account = account.trim();
                if (account.trim().length() <= 0 || account.trim().length() > 36) {
                    SU.showOwnToast(getApplicationContext(), R.string.zhtxbnwk);
                } else {
                    // Removes inner spaces as well, so "ab cd" becomes "abcd" before it is sent.
                    account = account.replace(" ", "");
                    if (account.contains(" ")) {
                        SU.showOwnToast(getApplicationContext(), R.string.forbid_space);
                    } else if (password.trim().length() < 6 || password.trim().length() > 20) {
                        SU.showOwnToast(getApplicationContext(), R.string.mmtxcw);
                    } else {
                        dismissDialog(mProgressDialog);
                        Common.hideKeyBoard(LoginActivity.this);
                        // The status is reset and the button disabled before sending. The cancel,
                        // timeout and reply paths enable the button again.
                        IqIdSynchronizer.LOGIN_STATUS = IqIdSynchronizer.STATUS_NORMAL;
                        loginBtn.setEnabled(false);
                        sendComLogin2Request(account, password);
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The login status is marked as timed out whenever this screen is destroyed, whether or
        // not a request is still pending.
        IqIdSynchronizer.LOGIN_STATUS = IqIdSynchronizer.STATUS_TIMEOUT;
        if (webViews != null) {
            for (WebView wv : webViews) {
                if (wv != null) {
                    wv.destroy();
                }
            }
            webViews = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }
}
