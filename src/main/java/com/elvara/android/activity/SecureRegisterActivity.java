/*
 * Drives the first screen of a registration flow. An agreement toggle must be on; then
 * RegisterEmailActivity is launched with a stage number, and the code it sends back is read in
 * onActivityResult. That method either finishes this screen with the outcome or, for failure
 * codes, shows a dialog whose retry choice restarts the flow at stage 0 and counts attempts in
 * retryCount. Static flags record whether the screen is resumed and whether registration
 * succeeded, so onResume can finish at once when success was already reported. onCreate may jump
 * straight to stage 4 when a recent monitor message is stored.
 */
package com.elvara.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.AppConfig2;
import com.elvara.android.R;
import com.elvara.android.c2dm.C2dmManager;
import com.elvara.android.storage.StateRecorder;
import com.elvara.android.utils.StringUtils;
import com.elvara.common.logging.Logger;

import java.text.ParseException;

public class SecureRegisterActivity extends BaseActivity {

	/**
	 * True between onResume and onPause. handleServiceMessage reads it so the no-network dialog
	 * appears only while this screen is in the foreground. Being static, one value is shared by
	 * every instance.
	 */
	public static boolean resumed = false;

	private static boolean networkReady = true;

	/**
	 * Cleared each time a stage is launched and set when a stage returns RESULT_OK. onResume
	 * checks it to finish with RESULT_OK instead of binding the service again.
	 */
	private static boolean registerSucceeded = false;

	// widget
	Button registerButton;
	ImageView checkboxView;

	/**
	 * Counts every non-OK result that carries data, whatever its back code. It starts at 0 in the
	 * constructor and nothing in this class resets it, so it keeps growing for the life of this
	 * instance.
	 */
	private int retryCount;

	// state
	boolean agreed;

	private final String logTag = "SecureRegisterActivity";

	public SecureRegisterActivity() {
		retryCount = 0;
	}

	// 启动第x个注册流程
	private void startRegisterStage(int stage) {
		// Clearing the success flag first means an earlier success cannot make onResume finish
		// this screen while the new stage is pending. The result returns to onActivityResult under
		// request code 101.
		SecureRegisterActivity.registerSucceeded = false;
		Intent intent = new Intent();
		intent.setClass(this, RegisterEmailActivity.class);
		intent.putExtra("register_stage", stage);
		startActivityForResult(intent, 101);
	}
	
	/**
	 * Both buttons restart the flow at stage 0 and then dismiss the dialog.
	 */
	private void showRetryDialog(String message) {
		AlertDialog dialog = new AlertDialog.Builder(
				SecureRegisterActivity.this)
				.setTitle(R.string.title_error)
				.setMessage(message)
				.setPositiveButton(
						getResources().getString(R.string.btn_reinput_mobile),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startRegisterStage(0);
								dialog.cancel();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_register_again),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startRegisterStage(0);
								dialog.cancel();
							}
						}).create();
		SecureRegisterActivity.this.showAndManageDialog(dialog);
	}

	private void showTooManyRetriesDialog() {
		// The placeholder in the limit text is filled with 5, the same figure retryCount is
		// compared against in onActivityResult.
		showErrorDialog(getString(R.string.register_extend_times).replace("{0}", "5"));
	}
	
	private void showErrorDialog(String message) {
		// The dialog is not cancelable, so it closes only through its OK button, and that button
		// only dismisses it without restarting anything.
		AlertDialog dialog = new AlertDialog.Builder(
				SecureRegisterActivity.this)
				.setTitle(R.string.title_error)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).create();
		SecureRegisterActivity.this.showAndManageDialog(dialog);
	}

	@Override
    protected final void handleServiceMessage(int state, Object data) {
		// The base handler runs first for every state; only two states get extra handling here.
		super.handleServiceMessage(state, data);
		switch(state) {
		// State 126 marks the network as unavailable. The flag is updated even while paused, but
		// the error dialog is shown only while resumed.
		case 126:
			Logger.verbose(logTag,"Received none network");
			networkReady = false;
			if (SecureRegisterActivity.resumed) {
				showErrorDialog(getString(R.string.network_none));
			}
			break;
		// State 1261 marks the network as available again; no dialog is shown or dismissed.
		case 1261:
			Logger.verbose(logTag,"Received ready network");
			networkReady = true;
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Logger.verbose(logTag, "onActivityResult, requestCode: " + requestCode
				+ ", resultCode: " + resultCode);
		switch (requestCode) {
		case 101:
			// Success is recorded in the static flag that onResume checks, and this screen then
			// closes with RESULT_OK so the caller sees success.
			if (resultCode == Activity.RESULT_OK) {
				Logger.verbose(logTag, "Result ok from register 2. ");
				SecureRegisterActivity.registerSucceeded = true;
				
				setResult(Activity.RESULT_OK, null); 
				finish();
			} else if (data == null) {
				// A non-OK result that carries no Intent is passed up to the caller as a
				// cancellation.
				setResult(Activity.RESULT_CANCELED, null); 
				finish();
			} else {
				int register_back_code = data.getIntExtra("register_back_code", 0);
				// The counter rises before the switch. For codes 2, 5 and 4, the first five
				// failures offer a retry, and the sixth (retryCount 6 > 5) shows the
				// too-many-attempts dialog instead. Code 6 and unknown codes also advance the
				// counter.
				retryCount ++;
				switch(register_back_code) {
				case 2:
					Logger.verbose(logTag, "check mobile failed.");
					if (retryCount > 5) {
						showTooManyRetriesDialog();
					} else {
						showRetryDialog(getString(R.string.check_mobile_failed));
					}
					break;
				case 5:
					Logger.verbose(logTag, "send mobile failed.");
					if (retryCount > 5) {
						showTooManyRetriesDialog();
					} else {
						showRetryDialog(getString(R.string.send_chcek_message_failed));
					}
					break;
				case 6:
					// Code 6 shows a plain error with no retry button and does not check the
					// attempt limit.
					showErrorDialog(getString(R.string.register_failed));
					break;
				case 4:
					if (retryCount > 5) {
						showTooManyRetriesDialog();
					} else {
						final String message = getString(R.string.register_failed_new);
						// Code 4 gets its own dialog. The positive button restarts at stage 0, and
						// the negative one only dismisses, leaving the user on this screen.
						AlertDialog dialog = new AlertDialog.Builder(
								SecureRegisterActivity.this)
								.setTitle(R.string.title_error)
								.setMessage(message)
								.setPositiveButton(
										getResources().getString(R.string.reregister_requery),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												startRegisterStage(0);
												dialog.cancel();
											}
										})
								.setNegativeButton(
										getResources().getString(R.string.btn_cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										}).create();
						SecureRegisterActivity.this.showAndManageDialog(dialog);
					}
					break;
				default:
					break;
				}
			}
			break;
		}
		// The base class still receives every result, including those that just called finish.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.verbose(logTag, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.secure_register);

		// If a monitor query time above zero and a non-empty message are stored, and that time
		// lies within 3 days, the flow starts directly at stage 4. A ParseException from the date
		// check is only logged. The rest of onCreate runs in every case, so the layout is built
		// when the stage returns.
		long last_monitor_query_time = AppConfig2.getLastMonitorQueryTime();
		String last_monitor_msg = AppConfig2.getLastMonitorMessage();
		if (last_monitor_query_time > 0 && !TextUtils.isEmpty(last_monitor_msg)) {
			try {
				if (StringUtils.isWithinDays(3, last_monitor_query_time)) {
					startRegisterStage(4);
				}
			} catch (ParseException pe) {
				Logger.warn("SecureRegisterActivity","pException-",pe);
			}
			
		}
		
		
		TextView viewTitleText = (TextView) findViewById(R.id.view_title);
		viewTitleText.setText(R.string.register);

		LinearLayout add = (LinearLayout) findViewById(R.id.add_friend);
		add.setVisibility(View.GONE);

		View registerBack = findViewById(R.id.regist_back_layout);
		// Sets the background alpha to 175 out of 255, leaving the layer partly transparent.
		registerBack.getBackground().setAlpha(175);

		registerButton = (Button) findViewById(R.id.btn_register);
		registerButton.setTextColor(Color.rgb(255, 255, 255));
		registerButton.setOnClickListener(registerListener);

		// remember agree status
		checkboxView = (ImageView) findViewById(R.id.register_checkbox);
		// The agreement starts checked, so agreed, the checkbox image and the enabled register
		// button all agree on entry.
		checkboxView.setBackgroundResource(R.drawable.secure_reg_checked);
		agreed = true;

		TextView privacyText = (TextView) findViewById(R.id.privacy);
		privacyText.setOnClickListener(privacyListener);
		privacyText.setText(Html.fromHtml("<u>" + getString(R.string.privacy)
				+ "</u>"));

		LinearLayout chooseLayout = (LinearLayout) findViewById(R.id.register_choose);
		chooseLayout.setOnClickListener(chooseListener);
		
		StateRecorder.record(this,-2,"NONE");
		C2dmManager.start(this);
		// Stores the current time in milliseconds as the registration time each time the screen is
		// created.
		AppConfig2.setRegisterTime(System.currentTimeMillis());
	}

	/**
	 * Toggles agreed together with the checkbox image and the register button's text colour,
	 * background and enabled state, keeping all of them in step. Turning it off greys the text to
	 * rgb 163.
	 */
	private final OnClickListener chooseListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (agreed) {
				checkboxView.setBackgroundResource(R.drawable.secure_reg_unchecked);
				registerButton.setTextColor(Color.rgb(163, 163, 163));
				registerButton.setBackgroundResource(R.drawable.disable_button);
				registerButton.setEnabled(false);
				agreed = false;
			} else {
				checkboxView.setBackgroundResource(R.drawable.secure_reg_checked);
				registerButton.setTextColor(Color.rgb(255, 255, 255));
				registerButton.setBackgroundResource(R.drawable.buttonstyle);
				registerButton.setEnabled(true);
				agreed = true;
			}
		}
	};

	private final OnClickListener privacyListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SecureRegisterActivity.this,
					WebPageActivity.class).putExtra("type", 5);
			startActivity(intent);
		}
	};
	
	private final OnClickListener registerListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The agreed check repeats the button's enabled state as a second guard before stage 0
			// starts.
			if (agreed) {
				startRegisterStage(0);
			}
		}
	};

	@Override
	protected void onDestroy() {
		Logger.verbose(logTag, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		// For Back, the result is set to RESULT_CANCELED before the base handler runs, so the
		// caller receives a cancellation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_CANCELED, null); 
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		Logger.verbose(logTag, "onPause");
		SecureRegisterActivity.resumed = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		Logger.verbose(logTag, "onResume - " + SecureRegisterActivity.registerSucceeded);
		SecureRegisterActivity.resumed = true;
		// If a stage already reported success, the screen finishes with RESULT_OK instead of
		// binding the service. Otherwise startBindService runs on every resume.
		if (SecureRegisterActivity.registerSucceeded) {
			Logger.debug(logTag,"Careful: register ok but enter resume.");
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			startBindService();
		}
		super.onResume();
	}
}
