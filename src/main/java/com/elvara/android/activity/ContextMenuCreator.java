package com.elvara.android.activity;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;

import com.elvara.android.R;
import com.elvara.android.model.ChatMessage2;
import com.elvara.android.storage.ChatStorage;

/**
 * The long-press menu of a message: copy, forward out of the app, forward to a friend, move to
 * the top, and resend for a message whose media did not go out (state 1). The message is the one
 * of the row pressed; onContextItemSelected acts on it through selectedMsgId.
 */
class ContextMenuCreator implements View.OnCreateContextMenuListener {

    private final NewPairChatActivity activity;

    ContextMenuCreator(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        String code = null;
        for (View view = v; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.getTag() instanceof ChatRowHolder) {
                code = ((ChatRowHolder) view.getTag()).code;
                break;
            }
        }
        if (code == null) {
            return;
        }
        activity.selectedMsgId = code;
        menu.add(0, Menu.FIRST, 0, R.string.cmenu_copy);
        menu.add(0, Menu.FIRST + 1, 0, R.string.cmenu_outer_forward);
        menu.add(0, Menu.FIRST + 2, 0, R.string.cmenu_inner_forward);
        menu.add(0, Menu.FIRST + 3, 0, R.string.cmenu_top);
        ChatMessage2 message = ChatStorage.findMessage(activity.contentResolver, code);
        if (message != null && message.direction == 0 && message.status == 1) {
            menu.add(0, Menu.FIRST + 4, 0, R.string.cmenu_resend);
        }
    }
}
