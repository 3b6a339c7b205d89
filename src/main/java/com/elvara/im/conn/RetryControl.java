/*
 * Counts consecutive errors and turns the count into a retry delay and thresholds.
 */
package com.elvara.im.conn;

/**
 * Control retry count, intervals
 * 
 */
public class RetryControl {
	private final static int ONE_INTERVAL = 900;
	
	public static final int MAX_RETRY_TIMES = 6;
	
	public static final int MANY_RETRY_TIMES = 4;
	
	private int mErrorTimes;

	/**
	 * The delay grows quadratically: (n-1)*n*900+900 ms gives 900 for 0 or 1 errors, 2700 for 2
	 * and 81900 for 10, then a flat 600000 above 10.
	 */
	public long getRetryWaitTime() {
		if (mErrorTimes > 10) {
			return 600000; // 600s
		} else {
			return (mErrorTimes - 1) * mErrorTimes * ONE_INTERVAL + ONE_INTERVAL; // !=
																					// 0
		}
	}

	public int increaseErrorTimes() {
		return ++mErrorTimes;
	}

	public boolean hasErrors() {
		return mErrorTimes > 0;
	}
	
	public boolean hasManyRetries() {
		return mErrorTimes > MANY_RETRY_TIMES;
	}

	public void clearErrors() {
		mErrorTimes = 0;
	}
	
	public boolean isFatalErrorState() {
		return mErrorTimes >= MAX_RETRY_TIMES;
    }
}
