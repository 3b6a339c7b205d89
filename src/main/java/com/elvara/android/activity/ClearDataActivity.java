package com.elvara.android.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.storage.DBHelper;
import com.elvara.common.util.ToastUtils;

import java.util.ArrayList;

/**
 * Clears chat data: the recent chats are listed, the user ticks those to clear
 * (ContactsActivity.selectID) and the clear button deletes their messages and previews, as the
 * recent chat list does for one chat.
 */
public class ClearDataActivity extends BaseActivity {

    private ArrayList<ChatFriend> chats;

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clear_data_layout);
        ((TextView) findViewById(R.id.view_title)).setText(R.string.clear_chat_data);

        chats = ChatFriend.parseChatFriendList(ChatFriend.getRecentChatCursor(getContentResolver()), false);
        ArrayList<String> names = new ArrayList<String>();
        for (ChatFriend chat : chats) {
            names.add(chat.getPossibleName());
        }
        listView = (ListView) findViewById(R.id.clear_data_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Integer uid = chats.get(position).uid;
                if (listView.isItemChecked(position)) {
                    ContactsActivity.selectID.add(uid);
                } else {
                    ContactsActivity.selectID.remove(uid);
                }
            }
        });

        findViewById(R.id.clear_data_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContactsActivity.selectID.isEmpty()) {
                    ToastUtils.show(ClearDataActivity.this, R.string.clear_chat_data_none);
                    return;
                }
                ContentResolver resolver = getContentResolver();
                for (ChatFriend chat : chats) {
                    if (ContactsActivity.selectID.contains(chat.uid)) {
                        chat.lastMsg = "";
                        chat.counter = 0;
                        chat.lastTime = 0;
                        chat.updateOrAddChatFriend(resolver);
                        DBHelper.deleteChatMsg(resolver, String.valueOf(chat.uid));
                    }
                }
                ContactsActivity.selectID.clear();
                sendBroadcast(new Intent("com.elvara.action.unreadbleMsg"));
                ToastUtils.show(ClearDataActivity.this, R.string.alreadyClearData);
                finish();
            }
        });
    }
}
