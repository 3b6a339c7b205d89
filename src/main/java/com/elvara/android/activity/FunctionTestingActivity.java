/*
 * Testing screen with two rows: a count-flow row and a send-log row. sendLog packs the support log
 * directory into LOG_ARCHIVE, deletes the log files and the directory, then opens a mail chooser
 * with the archive attached.
 */
package com.elvara.android.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.elvara.android.AppInfo;
import com.elvara.android.AppPaths;
import com.elvara.android.R;
import com.elvara.common.CommonConstants;
import com.elvara.common.logging.Logger;
import com.elvara.common.util.MailUtils;
import com.elvara.common.util.ToastUtils;
import com.elvara.common.util.ZipUtils;

import java.io.File;

public class FunctionTestingActivity extends BaseActivity {

	ProgressDialog progressDialog;

	/**
	 * TestingHandler receives this activity.
	 */
	Handler handler = new TestingHandler(this);

	// Packs the log files into one archive, removes the originals and mails the archive
	static void sendLog(FunctionTestingActivity activity) {
		File logDir = new File(CommonConstants.SUPPORT_DEBUG_DIR);
		// When file logging is disabled or the directory is absent, only a toast is shown and
		// nothing is zipped or deleted.
		if (!Logger.isFileLogDisabled() && logDir.exists()) {
			ZipUtils.zip(AppPaths.LOG_ARCHIVE, logDir.listFiles());
			// The directory is listed again after zipping, so the deletion covers whatever files
			// are present at that moment.
			File[] files = logDir.listFiles();
			for (File file : files) {
				file.delete();
			}
			// File.delete removes a directory only when it is empty, which is why the files go
			// first.
			logDir.delete();
			// The subject includes the app version, the body comes from AppInfo.buildReport and
			// the attachment is the archive just written.
			MailUtils.sendMail(activity, activity.getString(R.string.send_mail_chooser_title),
					"bugreport@messenger.example",
					activity.getString(R.string.setting_help_sendlog_subject, AppInfo.getVersion()),
					AppInfo.buildReport(activity), AppPaths.LOG_ARCHIVE);
		} else {
			ToastUtils.show(activity, "no support log file to send");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_test_function_layout);
		TextView title = (TextView) findViewById(R.id.view_title);
		title.setText(R.string.Test_Function);

		findViewById(R.id.layout_setting_count_flow).setOnClickListener(new CountFlowClickListener(this));

		findViewById(R.id.send_log).setOnClickListener(new SendLogClickListener(this));

	}

}
