/*
 * Offers two test actions: opening the traffic statistics screen, and packing the support log
 * files into a zip that is sent by email. The log action shows a progress dialog through handler
 * on the main thread, does the file work on a new thread, then posts a second message to close the
 * dialog. handler and pd are the state shared between those two threads.
 */
package com.elvara.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.utils.Common;
import com.elvara.common.CommonConstants;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.common.utils.DialogUtil;
import com.elvara.common.utils.FileUtil;

import java.io.File;

public class SettingFunctionTestingActivity extends BaseActivity{

	private Button exitButton;
	
	/**
	 * Assigned when message 0 is handled and cancelled when message 1 is handled, both on the main
	 * thread.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_test_function_layout);
		findViewById(R.id.setting_test_function_top_layout).setBackgroundDrawable(
				Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1)); 
		
		initDefaultValue();
		initTitleButton();
	}
	
	private void initDefaultValue() {
		((TextView)findViewById(R.id.view_title)).setText(R.string.Test_Function);
		
		findViewById(R.id.layout_setting_count_flow).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent flowIntent = new Intent();
				flowIntent.setClass(SettingFunctionTestingActivity.this, SettingCountFlowActivity.class);
				startActivity(flowIntent);
			}
		});
		
		findViewById(R.id.send_log).setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				// Message 0 is queued before the worker starts, and both messages pass through the
				// same handler queue in order, so the dialog exists before message 1 cancels it.
				handler.sendEmptyMessage(0);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Runs off the main thread because zipping and deleting files can take
						// time; message 1 follows whether or not a log was sent.
						trySendSupportLog();
						handler.sendEmptyMessage(1);
					}
				}).start();
			}
		});
	}
	
	/**
	 * Created with the activity on the main thread, so it binds to that looper and handleMessage
	 * runs there, where dialogs can be shown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				pd = ProgressDialog.show(SettingFunctionTestingActivity.this, "发送日志", "请稍等...", true);
				break;
			case 1:
				pd.cancel();

			default:
				break;
			}
			
		};
	};
	
	private void trySendSupportLog() {
		File debugDir = new File(CommonConstants.SUPPORT_DEBUG_DIR);
		// Returns early when support logging is off or the debug directory is absent, so no zip is
		// built and no email is started.
		if (Log.isSupportLogDisabled() || !debugDir.exists()) {
			// This runs on the worker thread, and a toast needs the main thread's looper.
			runOnUiThread(new Runnable() {
				public void run() {
					DialogUtil.showToast(SettingFunctionTestingActivity.this, "no support log file to send");
				}
			});
			return;
		}
		
		File[] logFiles = debugDir.listFiles();
		// Zips before deleting so the archive holds the files' contents; the loop then empties the
		// directory, since File.delete only removes an empty directory.
		FileUtil.zipFiles(Constants.LOG_ZIP_FILE, logFiles);
		if (logFiles != null) {
			for (File logFile : logFiles) {
				logFile.delete();
			}
		}
		debugDir.delete();
		// Opens an email chooser with the zip at Constants.LOG_ZIP_FILE attached, passing a
		// subject built from the user account id and the text from Global.getCurrentEnviroment.
		AndroidUtil.sendEmailWithAttachment(this, getString(R.string.send_mail_chooser_title),
				"bugreport@support.example",
				getString(R.string.setting_help_sendlog_subject, Global.getUserAcountID()),
				Global.getCurrentEnviroment(this), Constants.LOG_ZIP_FILE);
	}
	
	private void initTitleButton() {
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Same code-built back button as the traffic screen: white text, back selector background,
		// placed in add_leftView, finishing the activity on tap.
		exitButton = new Button(getApplicationContext());
        exitButton.setTextColor(Color.rgb(255, 255, 255));
        exitButton.setText(R.string.btn_back);
        exitButton.setGravity(Gravity.CENTER);
        exitButton.setPadding(-1, 0, -1, 0);
        exitButton.setBackgroundResource(R.drawable.opt_back_action_selector);
        exitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        LinearLayout ll = (LinearLayout) findViewById(R.id.add_leftView);
        ll.addView(exitButton, lParams);
	}
}
