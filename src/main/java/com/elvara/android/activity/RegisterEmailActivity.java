/*
 * Collects an email address and a password typed twice, checks them when the next button is
 * pressed, and then sends a step report and a quick-registration request to the bound service.
 * Text watchers copy each field into the fields email, password1 and password2, so the button
 * handler reads those strings rather than the views. While a request is pending, a progress dialog
 * is shown and a scheduled action posts message 2 to mHandler, which cancels the request and marks
 * the static IqIdSynchronizer.QUICK_REGISTER_STATUS as timed out. Service replies arrive in
 * handleServiceMessage: success opens the username step, whose RESULT_OK closes this screen too.
 * Other replies report a taken email or a frozen device.
 */
package com.elvara.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.IqIdSynchronizer;
import com.elvara.android.helper.StatManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.DataUtils;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.req.QuickRegistrationRequestCommand;
import com.elvara.im.protocol.req.ReportRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.utils.ScheduledAction;

public class RegisterEmailActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "RegisterEmailActivity";
	private final int REGISTER_STEP_SET_NAME = 1;
	/**
	 * Only message 2 is handled; it is posted by the scheduled action in sendQuickRegisterRequest
	 * with the pending request as msg.obj.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {

				case 2:

					Log.i(TAG, "注册本地超时");

					dismissDialog(mProgressDialog);

					Object obj = msg.obj;

					// The request is cancelled only when the message carries a RequestCommand; the
					// status, toast and service notice below run either way.
					if (obj != null && obj instanceof RequestCommand) {

						RequestCommand requestCommand = (RequestCommand) obj;

						cancelRequestCommand(requestCommand);
					}
					// Shared static status, also set to STATUS_NORMAL when a request starts and to
					// STATUS_TIMEOUT in onDestroy.
					IqIdSynchronizer.QUICK_REGISTER_STATUS = IqIdSynchronizer.STATUS_TIMEOUT;
					SU.showOwnToast(getApplicationContext(),
							R.string.request_timeout);
					sendMessage2Service(
							1190,
							0, null);
					break;

			}
		}

	};
	private String email = "";
	private String password1 = "";
	private String password2 = "";
	private EditText et2;
	private EditText et3;
	private ImageView choice;
	private boolean isShowPassword = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		KKPreferenceManager.setScreenWidth(mScreenWidth);
		setContentView(R.layout.foreigner_register_layout);
		TextView title = (TextView) findViewById(R.id.view_title);
		title.setText(R.string.zczh);

		findViewById(R.id.foreigner_container).setBackgroundDrawable(
				Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1));

		LinearLayout left = (LinearLayout) findViewById(R.id.add_leftView);

		Button bl = new Button(getApplicationContext());
		bl.setText(R.string.btn_back);
		bl.setPadding(-1, 0, -1, 0);
		bl.setGravity(Gravity.CENTER);
		// -1 is the ARGB int 0xFFFFFFFF, which is opaque white.
		bl.setTextColor(-1);
		bl.setBackgroundResource(R.drawable.opt_back_action_selector);
		bl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		left.addView(bl);

		LinearLayout right = (LinearLayout) findViewById(R.id.add_rightView);
		Button br = new Button(getApplicationContext());
		br.setPadding(-1, 0, -1, 0);
		br.setTextColor(-1);
		br.setBackgroundResource(R.drawable.go_next_icon_selector);
		br.setText(R.string.set_next);
		br.setOnClickListener(new View.OnClickListener() {

			// 调用账户注册接口
			@Override
			public void onClick(View v) {

				// Checks run in order and stop at the first failure. Both passwords are compared
				// trimmed, so " abcdef " and "abcdef" match; "abc" typed twice then fails the 6 to
				// 20 length check.
				if (!password1.trim().equals(password2.trim())) {
					SU.showOwnToast(getApplicationContext(), R.string.cfmmbyz);
				} else if (password1.trim().length() < 6 || password1.trim().length() > 20) {
					SU.showOwnToast(getApplicationContext(), R.string.mmcdbxwldesw);
				} else if (!SU.isEmpty(email.trim()) && !SU.isEmpty(password1.trim())) {
					// Every space is removed before the format check, and the field value itself
					// keeps any spaces the user typed.
					email = email.replace(" ", "");

					if (email.contains(" ")) {
						SU.showOwnToast(getApplicationContext(), R.string.forbid_space);
					} else if (!Common.isEmail(email.trim())) {
						SU.showOwnToast(getApplicationContext(), R.string.yxtxcw);
					} else {
						Common.hideKeyBoard(RegisterEmailActivity.this);
						// The step report is queued before the registration request, so it reaches
						// the service first.
						sendRegisterStepReport(15);
						sendQuickRegisterRequest(email.trim(), password1.trim());
					}
				}
			}
		});
		right.addView(br);
		initViews();
	}

	/**
	 * Builds a JSON step report for the given type and the old registration id, then hands it to
	 * the service under a fresh IqId.
	 */
	private void sendRegisterStepReport(int type) {
		String oldRegId = Global.getOldRegId();
		String jsonStr = StatManager.getRegisterStepJsonStr(type, oldRegId);
		ReportRequestCommand requestCommand = new ReportRequestCommand(Global.getNextIqId(), 1, jsonStr);
		sendMessage2Service(117, 3, requestCommand);
	}

	@Override
	protected void onServiceConnectedCallback() {

		super.onServiceConnectedCallback();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Binding is requested on every resume, so the service connection is in place before the
		// user can submit.
		startBindService();
	}

	// 发送快速注册请求
	private void sendQuickRegisterRequest(String value, String password1) {
		// The status is reset before the pending check below, so it becomes STATUS_NORMAL even
		// when this call then returns early.
		IqIdSynchronizer.QUICK_REGISTER_STATUS = IqIdSynchronizer.STATUS_NORMAL;
		Log.i(TAG, "发送邮箱注册请求~");

		final QuickRegistrationRequestCommand reg = new QuickRegistrationRequestCommand();
		reg.type = 1;
		reg.value = value;
		reg.password = password1;
		reg.regCode = Global.getOldRegId();
		reg.apkSource = Config.SOURCE;
		reg.apkVersion = "4.8.2";
		reg.platfromType = 0;
		reg.isSystemInstalled = Common.isSystemInstall(this) ? 1
				: 0;
		reg.token = Global.generatePreLoginIMToken();
		reg.uuid = StatManager.GetDevicesKey(RegisterEmailActivity.this);
		// If an earlier command is still awaiting a reply, no dialog, timeout or second request is
		// started.
		if (isWaitingCommandResponse())
			return;
		showProgressDialog(RegisterEmailActivity.this,
				R.string.registing_wait, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						// When the user cancels the dialog, the request is cancelled and the
						// pending-command state is reset, so a later reply is ignored by the
						// checks in handleServiceMessage.
						cancelRequestCommand(reg);
						isCommandResponseDelayedAndMakeDefaultStatus();
					}
				}, true);

		// The action posts to mHandler rather than touching views directly; the handler dismisses
		// the dialog and cancels reg.
		scheduleCommandResponse(40000, new ScheduledAction() {

			@Override
			public void run() {

				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							2, reg));
				}
			}
		});

		// 这里调用协议service 请求
		sendMessage2Service(1122,
				3, reg);

	}

	@Override
	protected void onDestroy() {
		// Marks the status as timed out when the screen goes away, so a registration still in
		// flight is not treated as normal.
		IqIdSynchronizer.QUICK_REGISTER_STATUS = IqIdSynchronizer.STATUS_TIMEOUT;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// When the username step finishes with RESULT_OK, this screen passes RESULT_OK on to its
		// own caller and closes, so the whole flow returns at once.
		if (requestCode == REGISTER_STEP_SET_NAME) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	protected void handleServiceMessage(final int msgArg1, final Object msg) {

		super.handleServiceMessage(msgArg1, msg);

		switch (msgArg1) {

			case 1225:

				// When this check returns true, the reply is dropped and the dialog is left to the
				// timeout or cancel path.
				if (isCommandResponseDelayedAndMakeDefaultStatus())
					return;

				Log.i(TAG, "注册成功返回~");

				// Runs only once per install: the database is restored for the current uid, and
				// then the flag is cleared.
				if (KKPreferenceManager.isFirstIntall()) {
					DataUtils.reStoreDB("" + Global.getCommonUid(),
							RegisterEmailActivity.this);
					KKPreferenceManager.setFirstIntall(false);
				}

				// Stores the trimmed field value, matching the trimmed password sent in the
				// request even when the user typed leading or trailing spaces.
				Global.setCommonUserPassword(password1.trim());

				dismissDialog(mProgressDialog);

				Intent intent = new Intent(this, RegisterUsernameActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP with startActivityForResult lets the username step
				// report back to onActivityResult under REGISTER_STEP_SET_NAME.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, REGISTER_STEP_SET_NAME);

				break;

			case 1229:

				// Same stale-reply guard as the success case.
				if (isCommandResponseDelayedAndMakeDefaultStatus())
					return;

				Log.i(TAG, "该邮箱已被注册");

				dismissDialog(mProgressDialog);

				SU.showOwnToast(getApplicationContext(), R.string.gyxybzc);
				break;

			case 1298: {
				// The payload is expected to be a string of seconds. Unlike the other replies,
				// this case has no stale-reply guard.
				String deviceFrozenReason = (String) msg;
				Log.i(TAG, "user device is frozen");
				dismissDialog(mProgressDialog);

				if (!SU.isEmpty(deviceFrozenReason)) {
					// Only an all-digit string is parsed, so text such as an error message falls
					// through to the warning log instead of throwing in parseInt.
					if (deviceFrozenReason.matches("[0-9]+")) {

						Global.setDevicesFreezingStatus(true);

						int frozenDeviceDays = Common
								.getDayNumBySeconds(Integer
										.parseInt(deviceFrozenReason));

						Global.setDevicesFrozenDays(frozenDeviceDays);

						// The dialog appears only when the converted day count is positive. A
						// duration that converts to 0 days sets the frozen flag but shows nothing.
						if (Global.getDevicesFreezingStatus()
								&& Global.getDevicesFrozenDays() > 0) {
							showDeviceFrozenDialog();
						}

					} else {
						Log.w(TAG,
								"the device frozen time is error !!!");
					}
				} else {
					Log.d(TAG, "deviceFrozenReason is null !!!");
				}

			}

			break;

			default:

				break;
		}
	}

	/**
	 * Shows the frozen day count in a dialog. Pressing yes clears the frozen flag and sets the
	 * days to -1, so the check in the 1298 case stays false until another frozen reply arrives.
	 */
	private void showDeviceFrozenDialog() {

		CustomizedAlertDialog freezingDevicesDialog = new CustomizedAlertDialog(
				RegisterEmailActivity.this,
				R.drawable.define_dialog_info_icon, getString(R.string.alert_title),
				getString(R.string.freezing_reason, getString(R.string.device),
						Global.getDevicesFrozenDays()),
				new CustomizedAlertDialog.OnClickYesListener() {

					@Override
					public void onClickYes() {
						Global.setDevicesFreezingStatus(false);
						Global.setDevicesFrozenDays(-1);
					}
				}, null);
		// The dialog cannot be dismissed with back, so the flags are cleared only through the yes
		// button.
		freezingDevicesDialog.setCancelable(false);
		freezingDevicesDialog.show();
	}

	private void initViews() {

		EditText et1 = (EditText) findViewById(R.id.email);

		// onTextChanged fires on each edit, keeping email equal to the field's full text at all
		// times.
		et1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				email = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The email field accepts at most 36 characters.
		et1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(36)});

		et2 = (EditText) findViewById(R.id.password);
		et2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				password1 = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		et3 = (EditText) findViewById(R.id.password_again);
		et3.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				password2 = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		choice = (ImageView) findViewById(R.id.choice_show_password);
		choice.setOnClickListener(this);
		TextView choice1 = (TextView) findViewById(R.id.choice_show_password_tv);
		choice1.setOnClickListener(this);
		findViewById(R.id.change_pw_mode).setOnClickListener(this);

	}

	/**
	 * Changing the input type can move the cursor, so each field's selection is put back at the
	 * end. password1 and password2 have the same length as the text in et2 and et3 because their
	 * watchers keep them in sync.
	 */
	private void setEditTextPasswordMode(boolean changed) {

		if (isShowPassword) {
			et2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			et3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			et2.setSelection(password1.length());
			et3.setSelection(password2.length());
		} else {
			et2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			et3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			et2.setSelection(password1.length());
			et3.setSelection(password2.length());
		}

	}

	/**
	 * The checkbox image follows isShowPassword, which onClick flips before calling this.
	 */
	private void setCheckView(boolean changed) {

		if (isShowPassword) {
			choice.setBackgroundResource(R.drawable.pw_checked);
		} else {
			choice.setBackgroundResource(R.drawable.pw_uncheck);
		}

	}

	@Override
	public void onClick(View v) {

		// The image, its label and the mode container all toggle the same flag, so tapping any of
		// them switches both password fields together.
		switch (v.getId()) {
			case R.id.change_pw_mode:
			case R.id.choice_show_password:
			case R.id.choice_show_password_tv:
				isShowPassword = !isShowPassword;
				setEditTextPasswordMode(isShowPassword);
				setCheckView(isShowPassword);

				break;

			default:

				break;
		}

	}

}
