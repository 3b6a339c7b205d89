package com.elvara.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.FroyoHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.conn.ServerAddress;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * Binds an email address to the account. The address is posted to the froyo server, which mails
 * a verification link; the binding itself is confirmed later by the server's EmailBindNotice push
 * (service code 1234, which also sets Global's email bind status). Opened from MyProfileActivity
 * for a result, from the bind-email notification and ad, and from the web pages' native call 59.
 */
public class BindMailBoxActivity extends BaseActivity {

    private static final String TAG = "BindMailBoxActivity";

    /** Path of the froyo endpoint that takes the address and sends the verification mail. */
    private static final String BIND_EMAIL_PATH = "/bindEmail";

    private static final int MSG_BIND_SUCCESS = 1;
    private static final int MSG_BIND_FAIL = 2;

    /**
     * HTTP status of the last froyo request that FroyoHelper could not treat as a plain error;
     * FroyoHelper sets it to 409 when the server answers "conflict", which here means the address
     * is already bound to another account. It is reset before each bind request.
     */
    public static int recordRequestCode = 0;

    private EditText mMailInput;
    private TextView mEmailUsedInfo;
    private Button mBindButton;
    private ProgressBar mCheckProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.my_mailbox_layout);
        ((RelativeLayout) findViewById(R.id.bind_mail_box_top_layout)).setBackgroundDrawable(Common.setModeREPEAT(this,
                R.drawable.all_bg_repeat_icon, 1));
        ((TextView) findViewById(R.id.view_title)).setText(R.string.bind_email_title);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ((LinearLayout) findViewById(R.id.add_leftView)).addView(Common.getBackBut(this), lParams);

        // The "not bound yet" note is shown only while the account has no verified address.
        View unbindAlert = findViewById(R.id.unbind_mail_alert_layout);
        if (Global.getMyEmailBindStatus() == 1) {
            unbindAlert.setVisibility(View.GONE);
        } else {
            unbindAlert.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.bind_mail_alert_info)).setText(R.string.unbind_email);
        }

        mMailInput = (EditText) findViewById(R.id.input_my_mail_adress);
        mMailInput.setHint(R.string.input_email_address);
        // An address entered earlier but not yet verified is offered again.
        Profile myProfile = Profile.getMyProfile(getContentResolver());
        if (myProfile != null && !SU.isEmpty(myProfile.email)) {
            mMailInput.setText(myProfile.email);
            mMailInput.setSelection(myProfile.email.length());
        }

        mEmailUsedInfo = (TextView) findViewById(R.id.email_is_used_info);
        mEmailUsedInfo.setText(R.string.this_email_is_used);
        mEmailUsedInfo.setVisibility(View.GONE);
        mCheckProgress = (ProgressBar) findViewById(R.id.check_email_progress);
        mCheckProgress.setVisibility(View.GONE);

        mBindButton = (Button) findViewById(R.id.btn_bind_mailbox);
        mBindButton.setText(R.string.save_and_send_checking);
        mBindButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String email = mMailInput.getText().toString().trim();
                if (!Common.isEmail(email)) {
                    SU.showOwnToast(BindMailBoxActivity.this, R.string.error_email_address_allert);
                    return;
                }
                Common.hideKeyBoard(BindMailBoxActivity.this);
                mEmailUsedInfo.setVisibility(View.GONE);
                mCheckProgress.setVisibility(View.VISIBLE);
                mBindButton.setEnabled(false);
                sendBindRequest(email);
            }
        });
    }

    /**
     * Posts the address with the user's uid and token (added by FroyoHelper) off the main thread;
     * the outcome comes back to mHandler.
     */
    private void sendBindRequest(final String email) {
        new Thread() {
            @Override
            public void run() {
                recordRequestCode = 0;
                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("email", email));
                String response = FroyoHelper.httpSimplePost(ServerAddress.getFroyoServer() + BIND_EMAIL_PATH, params, 2,
                        2000L, true);
                Log.v(TAG, "bind email response: " + response);
                if (response != null && FroyoHelper.isResponseOk(response)) {
                    mHandler.sendEmptyMessage(MSG_BIND_SUCCESS);
                } else {
                    mHandler.sendEmptyMessage(MSG_BIND_FAIL);
                }
            }
        }.start();
    }

    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            mCheckProgress.setVisibility(View.GONE);
            mBindButton.setEnabled(true);
            switch (msg.what) {
            case MSG_BIND_SUCCESS:
                // The server now holds the address; the profile screen fetches it again on its
                // next service connection.
                MyProfileActivity.mRefreshProfile = true;
                SU.showOwnToast(BindMailBoxActivity.this, R.string.send_checking_email_success);
                setResult(RESULT_OK);
                finish();
                break;
            case MSG_BIND_FAIL:
                if (recordRequestCode == 409) {
                    mEmailUsedInfo.setVisibility(View.VISIBLE);
                } else {
                    SU.showOwnToast(BindMailBoxActivity.this, R.string.email_send_server_fail);
                }
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        startBindService();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
