package com.elvara.android.pay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.alipay.android.app.SecurePayPlugin;
import com.elvara.android.Constants;
import com.elvara.android.R;
import com.elvara.common.utils.FileUtil;

import java.io.File;
import java.io.IOException;

//检查安全支付插件是否可用，不可用时提示安装随包附带的插件
public class MobileSecurePayHelper {
	private static final String TAG = "MobileSecurePayHelper";

	private final Context mContext;

	public MobileSecurePayHelper(Context context) {
		mContext = context;
	}

	// 插件可用返回true；否则提示安装并返回false
	public boolean detectMobile_sp() {
		if (SecurePayPlugin.isInstalled(mContext)) {
			return true;
		}
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.confirm_install_hint)
				.setMessage(R.string.confirm_install)
				.setPositiveButton(R.string.btn_install, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						installBundledPlugin();
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.show();
		return false;
	}

	// 把assets中的插件复制出来交给系统安装
	private void installBundledPlugin() {
		File apk = new File(mContext.getExternalCacheDir(), Constants.ALIPAY_PLUGIN_NAME);
		try {
			FileUtil.copyFile(mContext.getAssets().open(Constants.ALIPAY_PLUGIN_NAME), apk);
		} catch (IOException e) {
			Log.w(TAG, "Cannot copy the bundled pay plugin", e);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
}
