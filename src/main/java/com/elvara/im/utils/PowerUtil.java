/*
 * Holds one process-wide wake lock that must be installed with setLockStatic before use; until
 * then every acquire and release call does nothing.
 */
package com.elvara.im.utils;

import android.os.PowerManager;

import com.elvara.common.log.Log;

/**
 * Lock management helper
 * 
 */
public class PowerUtil {

    private static final String TAG = "PowerUtil";

    private static PowerManager.WakeLock lockStatic = null;

    public static void acquireStaticLock() {
        if (lockStatic != null) {
            lockStatic.acquire();
        }
    }

    /**
     * The lock is acquired with a timeout in milliseconds, after which Android releases it on its
     * own.
     */
    public static void acquireStaticLock(int timeout) {
            if (lockStatic != null) {
                if (Log.isVerboseEnabled()) {
                    Log.v(TAG, "acquire wake lock - " + timeout);
                }
                lockStatic.acquire(timeout);
            }
    }

    public static void releaseStaticLock() {
        if (lockStatic != null) {
            lockStatic.release();
        }
    }

    /**
     * Passing null turns the helpers back into no-ops.
     */
    public static void setLockStatic(PowerManager.WakeLock wakeLock) {
        lockStatic = wakeLock;
    }

}
