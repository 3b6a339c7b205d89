package com.elvara.android.pay;

import android.app.Activity;
import android.os.Handler;

import com.alipay.android.app.SecurePayPlugin;

//把订单交给安全支付插件，结果字符串通过Handler回传
public class MobileSecurePayer {

	private volatile boolean mPaying = false;

	/**
	 * Starts the payment on a worker thread and returns at once; the plugin's result string comes
	 * back as callback.obtainMessage(what, result). Returns false while a payment is running.
	 */
	public boolean pay(final String orderInfo, final Handler callback, final int what,
			final Activity activity) {
		if (mPaying) {
			return false;
		}
		mPaying = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = SecurePayPlugin.pay(activity, orderInfo);
				mPaying = false;
				callback.obtainMessage(what, result).sendToTarget();
			}
		}).start();
		return true;
	}
}
