/*
 * Starts TalkService some seconds after the broadcast arrives, but only for a registered user.
 * onReceive stores the context and posts a delayed START_UP message. On SDK 11 and newer it also
 * calls goAsync first, and the handler later finishes that pending result after starting the
 * service.
 */
package com.elvara.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.common.android.PreferenceHelper;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;

public class StartupReceiver extends BroadcastReceiver {

    private static final String TAG = "StartupReceiver";

    private static final int START_UP = 101;

    private Context mContext;

    /**
     * Set only on SDK 11 and newer; it stays null on older versions.
     */
    private PendingResult mPendingResult;

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case START_UP: {
                    Log.v(TAG, "======================================");
                    Log.i(TAG, "Start KK Talk service now after boot completed");
                    Log.v(TAG, "======================================");
                    Intent startIntent = new Intent(mContext, TalkService.class);
                    mContext.startService(startIntent);
                    // Null on SDKs below 11, where goAsync was not called, so there is nothing to
                    // finish.
                    if (mPendingResult != null) {
                        mPendingResult.finish();
                    }
                }
                    break;
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(TAG, "Receive boot completed to start service...");

        mContext = context;
        PreferenceHelper.init(mContext);

        if (Global.isUserRegistered()) {
            // delay to start service; the unfinished broadcast keeps the process alive until then
            if (AndroidUtil.getCurrentSdkVersion() >= 11) {
                mPendingResult = goAsync();
            }
            // The delay is in milliseconds, so a Config value of 10 posts START_UP after 10000 ms.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(START_UP),
                    Config.DELAY_SECONDS_TO_STARTUP_FROM_BOOT_COMPLETE * 1000);
        } else {
            Log.i(TAG, "User is not registered yet, do not start from boot");
        }
    }
}
