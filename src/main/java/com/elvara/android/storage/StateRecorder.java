package com.elvara.android.storage;

import android.content.Context;

import com.elvara.android.KKPreferenceManager;
import com.elvara.common.log.Log;

/**
 * Keeps the last state the registration reached, with a word about it and the time, in the
 * app's preferences.
 */
public class StateRecorder {

    private static final String TAG = "StateRecorder";

    private static final String KEY_STATE = "register_state";
    private static final String KEY_STATE_INFO = "register_state_info";
    private static final String KEY_STATE_TIME = "register_state_time";

    public static void record(Context context, int state, String info) {
        Log.v(TAG, "register state " + state + " - " + info);
        KKPreferenceManager.commitInt(KEY_STATE, state);
        KKPreferenceManager.commitString(KEY_STATE_INFO, info);
        KKPreferenceManager.commitLong(KEY_STATE_TIME, System.currentTimeMillis());
    }
}
