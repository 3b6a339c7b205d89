/*
 * Drives the registration step where the user enters a nickname and picks a sex, writing each to
 * the local `Profile` store. The profile is loaded from the content resolver, or created blank if
 * none exists. `mTextWatcher` caps the nickname at 20 characters and validates it with
 * `DataUtils.matchesProfile`. It reverts disallowed text to the last accepted value and keeps the
 * result in `currentInputStatus`. Tapping a sex button highlights it, records `selectSex` and
 * opens a confirmation dialog; only confirming writes the sex and notifies the service. Next
 * requires a non-empty name, status 1 and a stored sex of 1 or 2. It then saves the nickname,
 * sends report step 32 and opens the age-and-sign screen for a result. When that screen returns
 * RESULT_OK, this one finishes with RESULT_OK as well.
 */
package com.elvara.android.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.StatManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.DataUtils;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.req.ReportRequestCommand;

/**
 * 注册登录时一个联接设置用户名和性别的界面
 */
public class RegisterUsernameActivity extends BaseActivity {
    /** 日志输出标签 **/
    private static final String TAG = "RegisterUsernameActivity";
    /**
     * 跳转到设置年龄、星座界面的请求码
     */
    private final int REGISTER_STEP_SET_AGE = 1;
    
    private TextView maleText;
    private TextView femaleText;
    private ImageButton maleButton;
    private ImageButton femaleButton;
    /**
     * Holds the most recent tap (0 means none yet). It is a static field, so the value is shared
     * by all instances. It is copied into `myProfile.sex` only when the dialog is confirmed.
     */
    private static int selectSex = 0;// 1为男手动点击 2为女手动点击
    /** 第一步设置昵称 ---->> 下一步 界面跳转控制 **/
    private Button mNextButton;
    private ImageButton delNameButton;
    /** 定义一个用户对象 */
    private Profile myProfile;
    /** 昵称最大长度 **/
    private static final int maxUserNameLength = 20;
    /** 定义性别图片View **/
    private ImageView femaleImage;
    private ImageView maleImage;
    /** 输入昵称的输入框 **/
    private EditText et_userName;
    /** 确认性别的提示对话框 **/
    private CustomizedAlertDialog mDefineAlertDialog;
    /** 输入框内容的校验结果 **/
    private int currentInputStatus;
    /**
     * 点击监听
     */
    private final View.OnClickListener myClickListener = new View.OnClickListener() {
        // The highlight changes at tap time, before confirmation. If the dialog is dismissed
        // without Yes, the buttons show the new choice while `myProfile.sex` keeps its earlier
        // value.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            /** 点击 第一步设置男性 **/
            case R.id.set_male_but:
                femaleButton.setBackgroundResource(R.drawable.set_sex_right_icon);
                maleButton.setBackgroundResource(R.drawable.set_sex_left_icon_on);

                femaleText.setTextColor(Color.GRAY);
                femaleImage.setImageResource(R.drawable.set_female_icon);

                maleText.setTextColor(Color.WHITE);
                maleImage.setImageResource(R.drawable.set_male_icon_on);

                selectSex = 1;
                showdialog();
                break;
            /** 点击 第一步设置女性 **/
            case R.id.set_female_but:
                maleButton.setBackgroundResource(R.drawable.set_sex_left_icon);
                femaleButton.setBackgroundResource(R.drawable.set_sex_right_icon_on);

                maleText.setTextColor(Color.GRAY);
                maleImage.setImageResource(R.drawable.set_male_icon);

                femaleText.setTextColor(Color.WHITE);
                femaleImage.setImageResource(R.drawable.set_female_icon_on);

                selectSex = 2;
                showdialog();
                break;
            /** 点击 删除输入框中的昵称 */
            case R.id.delete_input_name_icon:
                // Clearing the field runs `mTextWatcher`: empty text skips validation, and
                // `afterTextChanged` hides this delete button.
                et_userName.setText("");
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_set_name_sex);
        findViewById(R.id.set_name_sex_top_layout).setBackgroundDrawable(
                Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1));
        // `getMyProfile` can return null, checked right below; the fallback is a blank Profile
        // with default field values.
        myProfile = Profile.getMyProfile(getContentResolver());
        if (myProfile == null) {
            myProfile = new Profile();
        }
        /** 设置标题 **/
        TextView tv = (TextView) findViewById(R.id.view_title);
        tv.setText(R.string.write_name);

        et_userName = ((EditText) findViewById(R.id.et_userName));
        /** 输入框加入监听接口 **/
        et_userName.addTextChangedListener(mTextWatcher);

        // These wrap-content params are used later when the Next button is added to the right-hand
        // container.
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The cursor is placed before `initDefaulteValue` fills in the stored nickname.
        et_userName.setSelection(0);

        if (et_userName.isFocusable()) {
            et_userName.setHintTextColor(Color.rgb(0x39, 0x55, 0x87));
        }

        maleButton = (ImageButton) findViewById(R.id.set_male_but);
        maleButton.setOnClickListener(myClickListener);
        femaleButton = (ImageButton) findViewById(R.id.set_female_but);
        femaleButton.setOnClickListener(myClickListener);

        /** 添加右边的 下一步 按钮 */
        mNextButton = new Button(getApplicationContext());
        mNextButton.setPadding(-1, 0, -1, 0);
        mNextButton.setText(R.string.set_next);
        mNextButton.setTextColor(Color.WHITE);
        mNextButton.setBackgroundResource(R.drawable.go_next_icon_selector);
        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 设置用户昵称
                String userName = et_userName.getText().toString();

                // Emptiness is checked first, since an empty field never updates
                // `currentInputStatus`. Status 1 continues; 3 and 4 each show their own error
                // toast; any other status does nothing.
                if (!TextUtils.isEmpty(userName)) {
                    switch (currentInputStatus) {
                    case 1:
                        // Requires the sex already stored in `myProfile`, either loaded at start
                        // or set by a confirmed dialog. Tapping male and then dismissing the
                        // dialog on a fresh profile still leads to this toast.
                        if (myProfile.sex != 2 && myProfile.sex != 1) {
                            /** 还没有选择性别 **/
                            SU.showOwnToast(RegisterUsernameActivity.this.getApplicationContext(),
                                    R.string.no_select_sex_alert);
                        } else {
                            // Only `nickName` is updated, keyed by `Global.getCommonUid()`. The
                            // in-memory `myProfile.nickName` is left unchanged.
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("nickName", userName);
                            // 这里对Profile进行部分更新
                            Profile.updateProfile(getContentResolver(), contentValues,
                                    Global.getCommonUid());
                            try {
                                /** 隐藏键盘 */
                                Common.hideKeyBoard(RegisterUsernameActivity.this);
                            } catch (Exception e) {
                                Log.v(TAG, "Hide softKeyBord", e);
                            }
                            /** 虚拟睡眠一下，让UI有响应时间 **/
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                // nothing
                            }
                            // The steps run in this order: notify the service, report step 32,
                            // then open the next screen for a result.
                            sendMessage2Service(1101, 0, null);
                            sendRegisterStepReport(32);
                            goSetAgeAndStar();
                        }
                        break;
                    case 3:
                        SU.showOwnToast(RegisterUsernameActivity.this.getApplicationContext(),
                                R.string.vid_matches_endLetter_error);
                        break;
                    case 4:
                        SU.showOwnToast(RegisterUsernameActivity.this.getApplicationContext(),
                                R.string.vid_matches_number_error);
                        break;
                    default:
                        break;
                    }
                } else {
                    /** 昵称不能为空~ **/
                    SU.showOwnToast(RegisterUsernameActivity.this.getApplicationContext(),
                            R.string.input_no_allow_null);
                }
            }
        });
        LinearLayout br_layout = (LinearLayout) findViewById(R.id.add_rightView);
        br_layout.addView(mNextButton, lParams);

        // 初始化默认值
        initDefaulteValue();
    }

    /**
     * Must run after `et_userName` and both sex buttons are assigned in `onCreate`, because it
     * uses them. It is called last for that reason.
     */
    private void initDefaulteValue() {
        maleText = (TextView) findViewById(R.id.set_male_tx1);
        femaleText = (TextView) findViewById(R.id.set_female_tx1);
        maleImage = (ImageView) findViewById(R.id.set_male_image);
        femaleImage = (ImageView) findViewById(R.id.set_female_image);
        delNameButton = (ImageButton) findViewById(R.id.delete_input_name_icon);
        // 添加删除myProfile.nickName的按钮事件
        delNameButton.setOnClickListener(myClickListener);
        // This `setText` fires `mTextWatcher`, so the stored nickname is capped and validated like
        // typed text. `delNameButton` is assigned a few lines above so `afterTextChanged` can use
        // it.
        et_userName.setText(myProfile.nickName);
        // Only the visuals are restored from the stored sex. `selectSex` is not set here.
        if (myProfile.sex == 1) {
            maleButton.setBackgroundResource(R.drawable.set_sex_left_icon_on);
            maleText.setTextColor(Color.WHITE);
            maleImage.setImageResource(R.drawable.set_male_icon_on);
        } else if (myProfile.sex == 2) {
            femaleButton.setBackgroundResource(R.drawable.set_sex_right_icon_on);
            femaleText.setTextColor(Color.WHITE);
            femaleImage.setImageResource(R.drawable.set_female_icon_on);
        }
    }

    /**
     * 显示确认性别设置后不能修改的对话框
     */
    protected void showdialog() {
        /** 之前定义对话框不为空的情况，则隐藏该对话框 */
        if (mDefineAlertDialog != null) {
            // Dismisses the dialog from an earlier tap, so repeated taps never leave more than one
            // confirmation open.
            mDefineAlertDialog.dismiss();
        }
        mDefineAlertDialog = new CustomizedAlertDialog(this, R.drawable.define_dialog_info_icon,
                getString(R.string.alert_information), getString(R.string.comfirm_cannot_modify),
                new CustomizedAlertDialog.OnClickYesListener() {
                    @Override
                    public void onClickYes() {
                        // With `selectSex` still 0, `myProfile.sex` is left as is, but it is still
                        // written below.
                        if (selectSex == 1) {
                            myProfile.sex = 1;
                        } else if (selectSex == 2) {
                            myProfile.sex = 2;
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("sex", myProfile.sex);
                        // The sex update is keyed by `myProfile.uid`, while the nickname update
                        // uses `Global.getCommonUid()`.
                        Profile.updateProfile(RegisterUsernameActivity.this.getContentResolver(), cv,
                                myProfile.uid);

                        sendMessage2Service(1101, 0, null);
                    }
                }, null);

        /** 显示弹出的对话框 */
        if (mDefineAlertDialog != null) {
            showAndManageDialog(mDefineAlertDialog);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 后续设置完成后一并退出
        if (requestCode == REGISTER_STEP_SET_AGE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * 跳转到设置年龄和星座的界面
     */
    private void goSetAgeAndStar() {
        Intent intent = new Intent(this, RegisterAgeAndStarActivity.class);
        startActivityForResult(intent, REGISTER_STEP_SET_AGE);
    }

    @Override
    protected void onServiceConnectedCallback() {
        super.onServiceConnectedCallback();
    }

    /**
     * 注册流程汇报
     * 
     * @param mStep
     *            当前步骤
     */
    private void sendRegisterStepReport(int mStep) {
        // Builds the report JSON from the step number and the old registration id, and wraps it in
        // a `ReportRequestCommand` that takes a fresh iq id. Its `mCommand` is set before it is
        // sent with the same arguments (1110, 3) as other service requests.
        String regId = Global.getOldRegId();
        String value = StatManager.getRegisterStepJsonStr(mStep, regId);
        ReportRequestCommand reportRequestCommand = new ReportRequestCommand(Global.getNextIqId(),
                1, value);
        reportRequestCommand.mCommand = 40;
        sendMessage2Service(1110, 3, reportRequestCommand);
    }

    /**
     * 在onResume()状态下，Activity与Service绑定
     */
    @Override
    public void onResume() {
        // Binding is requested before `super.onResume`, on every resume.
        startBindService();
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed without finishing, so the key does nothing on this screen; leaving
            // depends on the chained RESULT_OK.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the last accepted nickname. It starts empty, so if the first text is rejected the
     * field reverts to empty.
     */
    String oldString = "";
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 限制输入的长度
            if (s.length() > maxUserNameLength) {
                // setText re-enters this watcher with the 20-character text, so the status check
                // below runs again on that text. Only the nested call runs the check.
                et_userName.setText(s.subSequence(0, maxUserNameLength));

                // The toast shows after the nested `setText` call has already validated the
                // shortened text.
                SU.showOwnToast(getApplicationContext(), R.string.over_numbers);
                return;
            }
            String nowString = s.toString();
            // Empty text skips validation and leaves `currentInputStatus` at its previous value.
            // For example, type "ab" (status 1) and delete it: the status stays 1, but Next stops
            // at its empty check first.
            if (!TextUtils.isEmpty(nowString)) {
                currentInputStatus = DataUtils.matchesProfile(getApplicationContext(), nowString);
                switch (currentInputStatus) {
                case 1:
                case 3:
                case 4:
                    // Statuses 1, 3 and 4 are kept in the field and remembered. Only 1 lets Next
                    // proceed; 3 and 4 stay visible but are refused with a toast.
                    oldString = nowString;
                    break;
                default:
                    // 恢复原来的值
                    et_userName.setText(oldString);
                    // The `setText` above re-entered this watcher with `oldString`, recomputing
                    // the status for it. With `oldString` "abc" and a rejected "abc#", the field
                    // returns to "abc" and the cursor goes to position 3. If `oldString` is empty,
                    // the nested call skips validation and the rejected status remains.
                    et_userName.setSelection(oldString.length());
                    break;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The delete icon shows only while the field holds text, so an empty field offers
            // nothing to clear.
            if (s.length() > 0) {
                delNameButton.setVisibility(View.VISIBLE);
            } else {
                delNameButton.setVisibility(View.INVISIBLE);
            }

        }
    };

}
