/*
 * Click handler for a chat message's menu. It records the clicked view's tag in the activity's
 * mOperateMsgCode, then opens the activity's option dialog with delete and resend entries for this
 * message's code.
 */
package com.elvara.android.activity;

import android.view.View;

import com.elvara.android.R;
import com.elvara.android.data.ChatMsg;

class ResendMenuClickListener implements View.OnClickListener {
    final PairChatActivity.CursorChatAdapter adapter;
    private final PairChatActivity activity;
    private final ChatMsg chatMsg;
    
    ResendMenuClickListener(PairChatActivity.CursorChatAdapter adapter, PairChatActivity activity,
            ChatMsg chatMsg) {
        this.adapter = adapter;
        this.activity = activity;
        this.chatMsg = chatMsg;
    }
    @Override
    public void onClick(View v) {  
            // A non-String tag throws ClassCastException here, and a null tag stores null.
            activity.mOperateMsgCode = (String)v.getTag();
            final int[] itemArray = {
                    R.string.cmenu_delete,
                    R.string.cmenu_resend
            };
            activity.showOptDialog(itemArray, chatMsg.code);
    }
}
