package com.elvara.android.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.elvara.android.R;

//支付流程共用的对话框与日志
public class BaseHelper {

	public static ProgressDialog showProgress(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}

	public static void showDialog(Activity activity, String title, String message, int iconRes) {
		new AlertDialog.Builder(activity)
				.setIcon(iconRes)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.Ensure, null)
				.show();
	}

	public static void log(String tag, String info) {
		Log.d(tag, info);
	}
}
