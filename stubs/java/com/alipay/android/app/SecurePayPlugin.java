/*
 * STAND-IN, not the real thing: a local replacement for the outside secure-pay (billing) plugin
 * that the app's pay classes (com.elvara.android.pay) hand orders to. It talks to no billing
 * service and never charges: it reports itself as present and answers every order as not paid,
 * with result status 6001 (the user left the payment), which ResultChecker reads as
 * failed/abandoned.
 */
package com.alipay.android.app;

import android.content.Context;

public final class SecurePayPlugin {

	/** Result string of an order that was not paid. */
	public static final String RESULT_NOT_PAID =
			"resultStatus={6001};memo={not paid: secure-pay stand-in};result={}";

	private SecurePayPlugin() {
	}

	/** Whether the plugin can take orders; the stand-in always can. */
	public static boolean isInstalled(Context context) {
		return true;
	}

	/** Takes the signed order and blocks until the plugin answers; the stand-in answers unpaid. */
	public static String pay(Context context, String orderInfo) {
		return RESULT_NOT_PAID;
	}
}
