package com.elvara.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.elvara.android.Global;
import com.elvara.common.log.Log;
import com.elvara.im.utils.PowerUtil;

/**
 * Will receive Intent:<br/>
 * 1. To start this service<br/>
 * 2. To close this service <br/>
 * 3. Heart beat check<br/>
 * 4. User present
 */
public class TalkServiceReceiver extends BroadcastReceiver {
    private static final String TAG = "TalkServiceReceiver";

    public static final String PARAM_DEPLAY = "delay_ms";

    // 关闭service的动作
    public static final String CLOSE_TALK_INTENT = "com.elvara.android.talk.close";

    public static final String START_TALK_INTENT = "com.elvara.android.talk.start";

    public static final String HEART_CHECK_INTENT = "com.elvara.android.talk.heartcheck";

    public static final String USER_PRESENT_INTENT = Intent.ACTION_USER_PRESENT;

    private static final int CLOSE_TALK = 102;

    private static final int START_TALK = 103;

    private static final int HEART_CHECK = 104;

    private static final int USER_PRESENT = 105;

    private Context mContext;

    /**
     * Service start and stop run through a handler on the main looper, which lets a close be
     * delayed by the intent's delay_ms.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CLOSE_TALK:
                    Intent intent = new Intent(mContext, TalkService.class);
                    mContext.stopService(intent);
                    break;
                case START_TALK:
                    // The argument to startTalkService tells it what caused the start: 1 for an
                    // explicit start, 2 for a heartbeat, 3 for user present.
                    Global.startTalkService(mContext, 1);
                    break;
                case HEART_CHECK:
                    Global.startTalkService(mContext, 2);
                    break;

                case USER_PRESENT:
                    Global.startTalkService(mContext, 3);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context is kept so the handler can use it later. A delayed close uses whichever
        // context arrived last.
        mContext = context;
        int delay = intent.getIntExtra(PARAM_DEPLAY, 0);
        if (TalkServiceReceiver.CLOSE_TALK_INTENT.equals(intent.getAction())) {
            // A short wake lock keeps the device awake long enough for the posted handler message
            // to run. A heartbeat needs only 100 ms.
            PowerUtil.acquireStaticLock(1000);
            Log.v(TAG, "Received talk service intent - close");
            // Only the close intent honors a delay. Zero or a missing extra closes right away.
            if (delay > 0) {
                mHandler.sendEmptyMessageDelayed(CLOSE_TALK, delay);
            } else {
                mHandler.sendEmptyMessage(CLOSE_TALK);
            }
        } else if (TalkServiceReceiver.START_TALK_INTENT.equals(intent.getAction())) {
            PowerUtil.acquireStaticLock(1000);
            Log.v(TAG, "Received talk service intent - start");
            mHandler.sendEmptyMessage(START_TALK);
        } else if (TalkServiceReceiver.HEART_CHECK_INTENT.equals(intent.getAction())) {

            PowerUtil.acquireStaticLock(100);
            Log.v(TAG, "Received talk service intent - heart check");
            mHandler.sendEmptyMessage(HEART_CHECK);

        } else if (TalkServiceReceiver.USER_PRESENT_INTENT.equals(intent.getAction())) {

            // User present takes no wake lock, since the screen is already on.
            Log.v(TAG, "Received talk service intent - user present");
            mHandler.sendEmptyMessage(USER_PRESENT);

        } else {
            Log.d(TAG, "Unknown talk service operation intent action");
        }
    }

}
