/*
 * Runs the SMS step of phone-number registration. onCreate reads the phone number and a stage from
 * the intent. Stage 4 skips SMS work and posts msgInit after 200 ms. Any other stage watches the
 * SMS provider, registers three broadcast receivers and starts a RegisterCodeSender thread.
 * readSmsInbox scans recent inbox messages for one ending in validateCode and moves validateState
 * from idle to waiting, reporting through uiHandler. That handler, the helper listeners and the
 * receivers all share this activity's fields. Service results arrive in handleServiceMessage and
 * become uiHandler messages, and onDestroy undoes the registrations the chosen stage made.
 */
package com.elvara.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.model.ContactEntry;
import com.elvara.android.utils.StringUtils;
import com.elvara.common.logging.Logger;

public class CheckAndRegisterActivity extends BaseActivity {
    private final String tag = "CheckAndRegisterActivity";
    String phoneNumber = null;
    String validateCode;
    Button registerButton;
    /**
     * Message codes for uiHandler; handleServiceMessage also posts the bare value 4, which has no
     * named constant here.
     */
    private final int msgInit = 1;
    private final int msgRegisterOk = 2;
    private final int msgUnregisterOk = 3;
    private final int msgValidated = 5;
    private final int msgRetry = 6;
    TextView checkTip;
    /**
     * Validation progress, compared with stateIdle and stateWaiting here and with 4 in onKeyDown;
     * starts idle.
     */
    int validateState = 0;
    boolean registered = false;
    private BroadcastReceiver sendReceiver;
    private BroadcastReceiver deliveryReceiver;
    private BroadcastReceiver smsReceiver;
    /**
     * Guards against registering the three receivers twice and tells onDestroy whether there is
     * anything to unregister.
     */
    private boolean receiversRegistered = false;
    /**
     * Registration stage from the register_stage extra; 4 selects the path without SMS monitoring.
     */
    private int stage = 0;
    private final int stateIdle = 0;
    private final int stateWaiting = stateIdle + 1;

    final Handler uiHandler = new CheckRegisterHandler(this);
    /**
     * Created with uiHandler so SMS provider changes can be reported to the UI thread; registered
     * only when stage is not 4.
     */
    private final ContentObserver smsObserver = new SmsContentObserver(this, uiHandler);

    /**
     * Runs SmsCheckTask on a new thread so the work stays off the UI thread.
     */
    static void startSmsCheck(CheckAndRegisterActivity activity) {
        new Thread(new SmsCheckTask(activity)).start();
    }

    // looks in the inbox for a message that ends with the validation code
    static void readSmsInbox(CheckAndRegisterActivity activity) {
        // Only messages dated at or after this start time are read, so older inbox messages can't
        // match.
        long startTime = StringUtils.getCheckStartTime();
        // Rows come newest first; the selection argument is the start time converted to a string.
        Cursor cursor = activity.managedQuery(Uri.parse("content://sms/inbox"), new String[] { "_id", "address", "body" },
                " date>=?", new String[] { "" + startTime }, "date desc");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String body = cursor.getString(cursor.getColumnIndexOrThrow("body")).toString();
                Logger.info("CheckAndRegisterActivity",
                        "read inbox msg - " + cursor.getString(cursor.getColumnIndexOrThrow("address")).toString());
                // Matching is by suffix, e.g. with code 4821 any body ending in 4821 matches.
                if (body.endsWith(activity.validateCode)) {
                    Logger.verbose("CheckAndRegisterActivity", "Validate successfully, can contiue to register.");
                    // Only the first match while idle posts msgInit; setting validateState to
                    // waiting makes every later matching row a no-op.
                    if (activity.validateState == activity.stateIdle) {
                        Message msg = new Message();
                        msg.what = activity.msgInit;
                        msg.arg1 = activity.stateWaiting;
                        activity.uiHandler.sendMessage(msg);
                        activity.validateState = activity.stateWaiting;
                    }
                }
            } while (cursor.moveToNext());
        }
    }

    @Override
    protected final void handleServiceMessage(int code, Object obj) {
        // Base handling runs first; then code 120 posts message 3 and 122 posts 4, and other codes
        // are ignored.
        super.handleServiceMessage(code, obj);
        switch (code) {
        case 120:
            Logger.info(tag, "register callback, MessageCode.REGISTER_RETURN_OK = 120");
            uiHandler.sendEmptyMessage(msgUnregisterOk);
            break;
        case 122:
            Logger.info(tag, "register callback, MessageCode.UN_REGISTER_RETURN_OK = 120");
            uiHandler.sendEmptyMessage(4);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(tag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        // 初始化数据
        Intent intent = getIntent();
        if (intent == null) {
            // 启动时无数据
            finish();
        }
        phoneNumber = intent.getStringExtra(ContactEntry.EXTRA_PHONE_NUMBER);
        // Defaults to 0 when the extra is absent, which takes the SMS path below.
        stage = intent.getIntExtra("register_stage", 0);
        if (phoneNumber == null || phoneNumber.length() <= 0) {
            // 启动时未获得手机号码
            finish();
        }

        ((TextView) findViewById(R.id.view_title)).setText(R.string.register2);
        findViewById(R.id.add_friend).setVisibility(View.GONE);
        registerButton = (Button) findViewById(R.id.btn_register_ok);
        checkTip = (TextView) findViewById(R.id.check_tip);

        registerButton.setOnClickListener(okClickListener);
        registerButton.setEnabled(false);

        // Each tip is HTML with the head and body in separate font colors, rendered through
        // Html.fromHtml.
        String tip1 = "<font color='#ff8800'>" + getString(R.string.tip1_head) + "</font>"
                + "<font color='#00000'>" + getString(R.string.tip1_body) + "</font>";
        ((TextView) findViewById(R.id.tip1)).setText(Html.fromHtml(tip1));

        String tip2 = "<font color='#ff8800'>" + getString(R.string.tip2_head) + "</font>"
                + "<font color='#000000'>" + getString(R.string.tip2_body) + "</font>";
        ((TextView) findViewById(R.id.tip2)).setText(Html.fromHtml(tip2));

        String tip3 = "<font color='#ff8800'>" + getString(R.string.tip3_head) + "</font>"
                + "<font color='#000000'>" + getString(R.string.tip3_body) + "</font>";
        ((TextView) findViewById(R.id.tip3)).setText(Html.fromHtml(tip3));

        // Stage 4 does no SMS monitoring: msgInit with arg1 idle is delivered after 200 ms, while
        // validateState is already set to waiting.
        if (stage == 4) {
            Message msg = new Message();
            msg.what = msgInit;
            msg.arg1 = stateIdle;
            uiHandler.sendMessageDelayed(msg, 200);
            validateState = stateWaiting;
        } else {
            // 获取短信内容监视器

            getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsObserver);

            if (!receiversRegistered) {
                checkTip.setText(R.string.check_mobile_waiting);
                // 注册短信Broadcast
                IntentFilter filter1 = new IntentFilter();
                filter1.addAction("com.elvara.sms.send");// 发送短信的时候
                sendReceiver = new RegisterReceiver(this);
                registerReceiver(sendReceiver, filter1);

                IntentFilter filter2 = new IntentFilter();
                filter2.addAction("com.elvara.sms.delivery");// 接收短信的时候
                deliveryReceiver = new RegisterReceiver(this);
                registerReceiver(deliveryReceiver, filter2);

                IntentFilter filter3 = new IntentFilter();
                // Priority 1000 places this receiver ahead of lower-priority receivers of the
                // ordered SMS_RECEIVED broadcast.
                filter3.setPriority(1000);
                filter3.addAction("android.provider.Telephony.SMS_RECEIVED");// 收到短信的时候
                smsReceiver = new RegisterReceiver(this);
                registerReceiver(smsReceiver, filter3);

                receiversRegistered = true;
            }

            // Started only after the observer and receivers are registered, and on a worker thread
            // off the UI thread.
            Thread thread = new Thread(new RegisterCodeSender(this));
            thread.start();
        }

        ((LinearLayout) findViewById(R.id.regist_back1_layout)).getBackground().setAlpha(175);
    }

    private final View.OnClickListener okClickListener = new CheckRegisterOkClickListener(this);

    @Override
    protected void onDestroy() {
        Logger.info(tag, "onDestroy");
        // Each receiver is nulled after unregistering so a second pass cannot unregister it again.
        if (receiversRegistered) {
            if (smsReceiver != null) {
                unregisterReceiver(smsReceiver);
                smsReceiver = null;
            }
            if (sendReceiver != null) {
                unregisterReceiver(sendReceiver);
                sendReceiver = null;
            }
            if (deliveryReceiver != null) {
                unregisterReceiver(deliveryReceiver);
                deliveryReceiver = null;
            }
            receiversRegistered = false;
        }

        // Same condition as onCreate, because the observer is registered only outside stage 4.
        if (stage != 4) {
            getContentResolver().unregisterContentObserver(smsObserver);
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A finished registration reports RESULT_OK to the caller before the default back
            // handling.
            if (registered) {
                setResult(RESULT_OK, null);
            } else {
                // validateState below 4 (e.g. 1, waiting) shows the registering warning with OK
                // and Cancel; 4 or above shows a single-button notice.
                if (validateState < 4) {
                    showAndManageDialog(new AlertDialog.Builder(this).setTitle(R.string.exit_tip_information)
                            .setMessage(R.string.registering)
                            .setPositiveButton(getResources().getString(R.string.btn_ok), new ExitRegisterPositiveListener(this))
                            .setNegativeButton(getResources().getString(R.string.btn_cancel), new ExitRegisterNegativeListener(this))
                            .create());
                } else {
                    showAndManageDialog(new AlertDialog.Builder(this).setTitle(R.string.exit_tip_information)
                            .setMessage(R.string.check_ok_register)
                            .setNegativeButton(getResources().getString(R.string.btn_ok), new ExitCheckOkListener(this))
                            .create());
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        Logger.info(tag, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.info(tag, "onResume");
        startBindService();
        super.onResume();
    }
}
