/*
 * Lets the user change their password. Three masked boxes mirror their text into string fields,
 * and the complete button checks those fields and sends a modify-password command to the service.
 * The service's reply reaches handleServiceMessage, which closes the progress dialog and then
 * either saves the new password and finishes the screen or shows an error toast. If no reply
 * comes, a scheduled action posts message 2 to mHandler, which sets the shared IqIdSynchronizer
 * status to timed out and cancels the command.
 */
package com.elvara.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.helper.IqIdSynchronizer;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.im.protocol.req.ModefyPasswordRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.utils.ScheduledAction;

import java.io.UnsupportedEncodingException;

/**
 * 修改密码界面
 */
public class ResetPassWordActivity extends BaseActivity {
    // 原密码的输入框
    private EditText mOldPassWdEdit;
    // 新密码的输入框
    private EditText mNewPassWdEdit;
    // 确认密码的输入框
    private EditText mConfirmPassWdEdit;
    // 返回上一个界面的按钮
    private Button mBackBut;
    // 完成按钮
    private Button mCompleteBut;
    // 上下文
    private Context mContext;
    // 原密码
    private String mOldPassWordStr = "";
    // 新密码
    private String mNewPassWordStr = "";
    // 确认密码
    private String mConfirmPassWordStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password_layout);
        // Keeps this activity as the context for the toasts, button factories and keyboard hiding
        // below.
        mContext = this;
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startBindService is called on every resume, not only when the activity is created.
        startBindService();
    }

    @Override
    protected void handleServiceMessage(int msgArgr, Object objs) {
        super.handleServiceMessage(msgArgr, objs);
        switch (msgArgr) {
        case 1223:
            // When this guard returns true, the reply is dropped and nothing else in the branch
            // runs. Each of the three handled cases starts with the same guard.
            if (isCommandResponseDelayedAndMakeDefaultStatus()) {
                break;
            }
            // Stores the current value of mNewPassWordStr. This is the trimmed value taken at
            // submission, unless the new-password box has been edited since.
            Global.setCommonUserPassword(mNewPassWordStr);
            dismissDialog(mProgressDialog);
            SU.showOwnToast(getApplicationContext(), R.string.set_pw_success);
            Common.hideKeyBoard(mContext);
            // After a successful change the keyboard is hidden and the screen closes. Neither
            // error case closes it, so the user can edit and retry.
            this.finish();
            break;
        case 1224:
            if (isCommandResponseDelayedAndMakeDefaultStatus()) {
                break;
            }
            dismissDialog(mProgressDialog);
            SU.showOwnToast(getApplicationContext(), R.string.mmszsbqcs);
            break;
        case 1306:
            if (isCommandResponseDelayedAndMakeDefaultStatus()) {
                break;
            }
            dismissDialog(mProgressDialog);
            SU.showOwnToast(mContext, R.string.old_passwd_error);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // One wrap-content params object is reused for both title-bar buttons.
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView viewTitle = (TextView) findViewById(R.id.view_title);
        viewTitle.setText(R.string.reset_password);

        mBackBut = Common.getBackBut(mContext);
        mCompleteBut = Common.getFunctionBut(mContext, R.string.accomplish);
        mCompleteBut.setOnClickListener(compeleteButClickListener);

        LinearLayout layout = (LinearLayout) findViewById(R.id.add_leftView);
        layout.addView(mBackBut, lParams);

        layout = (LinearLayout) findViewById(R.id.add_rightView);
        layout.addView(mCompleteBut, lParams);

        mOldPassWdEdit = (EditText) findViewById(R.id.old_passwd);
        mNewPassWdEdit = (EditText) findViewById(R.id.new_passwd);
        mConfirmPassWdEdit = (EditText) findViewById(R.id.comfirm_passwd);

        // The password variation masks the typed characters in all three boxes.
        mOldPassWdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mNewPassWdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mConfirmPassWdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Each watcher copies the box's full text into its field on every change, so the click
        // handler reads the fields rather than the EditTexts.
        mOldPassWdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                mOldPassWordStr = arg0.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable edit) {
            }
        });
        mNewPassWdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                mNewPassWordStr = arg0.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable edit) {

            }
        });
        mConfirmPassWdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                mConfirmPassWordStr = arg0.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable edit) {

            }
        });
    }

    private View.OnClickListener compeleteButClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Trimming writes back into the fields, and the length check runs on the trimmed text.
            // For example, " abcdef " becomes "abcdef", which is 6 characters and passes.
            mOldPassWordStr = mOldPassWordStr.trim();
            mNewPassWordStr = mNewPassWordStr.trim();
            mConfirmPassWordStr = mConfirmPassWordStr.trim();
            if (SU.isEmpty(mOldPassWordStr)) {
                SU.showOwnToast(mContext, R.string.please_enter_old_passwd);
            } else if (SU.isEmpty(mNewPassWordStr)) {
                SU.showOwnToast(mContext, R.string.please_enter_new_passwd);
            } else if (SU.isEmpty(mConfirmPassWordStr)) {
                SU.showOwnToast(mContext, R.string.please_enter_comfirm_passwd);
            } else if (mNewPassWordStr.length() < 6 || mNewPassWordStr.length() > 20) {
                SU.showOwnToast(mContext, R.string.mmcdbxwldesw);
            } else if (!mNewPassWordStr.equals(mConfirmPassWordStr)) {
                SU.showOwnToast(mContext, R.string.comfirm_passwd_diff_from_new_passwd);
            } else {
                Common.hideKeyBoard(mContext);
                sendResetPasswordRequest(mOldPassWordStr, mNewPassWordStr);
            }
        }
    };

    private void sendResetPasswordRequest(String oldPassWord, String newPassWord) {
        int uid = Global.getCommonUid();
        // Resets the shared status to normal before each attempt, so a timeout marked by an
        // earlier attempt does not carry over.
        IqIdSynchronizer.MODEFY_PASSWORD_STATUS = IqIdSynchronizer.STATUS_NORMAL;
        final ModefyPasswordRequestCommand modefyPasswordRequestCommand = new ModefyPasswordRequestCommand(
                1, String.valueOf(uid), oldPassWord, newPassWord);
        // While a response is still awaited, the command is built but no dialog, timer or send
        // follows.
        if (!isWaitingCommandResponse()) {
            showProgressDialog(ResetPassWordActivity.this, R.string.zzszmmqsd, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the pending command. It then calls the guard
                    // for its effect and ignores the returned value.
                    cancelRequestCommand(modefyPasswordRequestCommand);
                    isCommandResponseDelayedAndMakeDefaultStatus();
                }
            }, true);
            // The dialog and the timer are both set up before sendMessage2Service, so the timeout
            // covers the whole wait. When the timer fires, it hands the command to mHandler as
            // message 2.
            scheduleCommandResponse(40000, new ScheduledAction() {
                @Override
                public void run() {
                    // The timer action checks mHandler for null before posting to it.
                    if (null != mHandler) {
                        mHandler.sendMessage(mHandler.obtainMessage(2, modefyPasswordRequestCommand));
                    }
                }
            });
            sendMessage2Service(1110, 3,
                    modefyPasswordRequestCommand);
        }
    }
    
    // 检验是否是中文
    public boolean isCN(String str) {
        // Returns true when the UTF-8 byte count differs from the character count. "ab" is 2 bytes
        // for 2 characters, so it returns false; "中" is 3 bytes for 1 character, so it returns
        // true. If the encoding lookup throws, the result stays false.
        boolean flag = false;
        try {
            byte[] ss = str.getBytes("utf-8");
            if (ss.length != str.length()) {
                flag = true;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return flag;
    }
	  
	  /**
	   * Created with no explicit Looper, so messages run on the thread that constructed the
	   * activity. Only message 2 is handled.
	   */
	  private final Handler mHandler = new Handler(){
          @Override
          public void handleMessage(Message msg) {
              super.handleMessage(msg);
              switch (msg.what) {
              case 2:// 修改密码请求超时
              	// Marks the shared status as timed out and closes the dialog. It then cancels the
              	// command carried in msg.obj, but only when that object is a RequestCommand.
              	IqIdSynchronizer.MODEFY_PASSWORD_STATUS = IqIdSynchronizer.STATUS_TIMEOUT;
              	dismissDialog(mProgressDialog);
              	if (msg.obj != null && msg.obj instanceof RequestCommand) {
              	    RequestCommand requestCommand = (RequestCommand) msg.obj;
              	    cancelRequestCommand(requestCommand);
              	}
                  SU.showOwnToast(getApplicationContext(), R.string.request_timeout);
              // Case 2 has no break of its own; it reaches this branch, which only breaks.
              default:
                  break;
              }
          }
      };
}
