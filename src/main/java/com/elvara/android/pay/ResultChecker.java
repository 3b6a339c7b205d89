package com.elvara.android.pay;

//解析安全支付插件返回的结果字符串
//  resultStatus={9000};memo={...};result={...&success="true"&sign_type="RSA"&sign="..."}
public class ResultChecker {

	public static final int RESULT_FAILED = 0; // 支付失败或用户放弃
	public static final int RESULT_CHECK_SIGN_FAILED = 1; // 签名认证失败
	public static final int RESULT_SUCCESS = 2; // 支付成功

	private static final String STATUS_SUCCESS = "9000";

	public interface ResultCheckerListener {
		void onCheckComplete(int code);
	}

	private final String mResult;

	public ResultChecker(String result) {
		mResult = result;
	}

	/**
	 * Reports RESULT_FAILED unless the status is 9000; then RESULT_SUCCESS when the result says
	 * success="true" and carries a sign, else RESULT_CHECK_SIGN_FAILED. The sign itself is not
	 * verified: the tree holds no public key of the pay partner.
	 */
	public void checkSign(ResultCheckerListener listener) {
		int code = RESULT_FAILED;
		if (STATUS_SUCCESS.equals(getField("resultStatus"))) {
			String result = getField("result");
			boolean signed = result != null && result.contains("success=\"true\"")
					&& result.contains("&sign=\"");
			code = signed ? RESULT_SUCCESS : RESULT_CHECK_SIGN_FAILED;
		}
		listener.onCheckComplete(code);
	}

	// name={value} 中的value，没有时返回null
	private String getField(String name) {
		if (mResult == null) {
			return null;
		}
		String start = name + "={";
		int from = mResult.indexOf(start);
		if (from < 0) {
			return null;
		}
		from += start.length();
		int to = mResult.lastIndexOf("}");
		int next = mResult.indexOf("};", from);
		if (next >= 0) {
			to = next;
		}
		return to >= from ? mResult.substring(from, to) : null;
	}
}
