package com.elvara.android.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.EmotionParser;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.NotificationMsg;
import com.elvara.android.data.NotificationMsgResolver;
import com.elvara.android.data.NotificationObject;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.CustomizedContextMenuDialog;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Tab 1 of MainTabActivity: the recent chats (chat_friend rows with a last message, newest first,
 * active VIPs ahead) and the system notices (the newest notice of each kind: gift, comment, VIP
 * change, "checked you out"). The two indicators in the title bar switch between the lists and
 * carry their unread counts. A chat opens PairChatActivity; a notice kind opens
 * NotificationTypeMsgActivity through NotificationKindClickListener.
 */
public class NoticesActivityGroup extends BaseActivity {

    private static final String TAG = "NoticesActivityGroup";

    /** Handler message: an avatar finished downloading (sent by the chat adapter's callback). */
    static final int REFRESH_CHAT_LIST = 124;

    private static final int REQUEST_PAIRCHAT_CODE = 102;

    /** Request code for SettingsActivity; RESULT_OK with data means logout. */
    private static final int LOGOUT = 405;

    private static final int OPTIONS_MENU_SETTING = 0;
    private static final int OPTIONS_MENU_EXIT_APPLICATION = 1;

    private Context mContext;
    ContentResolver mResolver;
    boolean mMyVipIsValid;
    EmotionParser mEmotionParser;

    private ListView mChatListView;
    private ListView mNotificationListView;
    private TextView mEmptyView;
    private View mChatIndicator;
    private View mNotificationIndicator;
    private TextView mChatUnreadText;
    private TextView mNotificationUnreadText;
    private Button mClearButton;

    private CursorChatFriendAdapter mChatAdapter;
    private NotificationListAdapter mNotificationAdapter;
    private final ArrayList<NotificationMsg> mNotiMsgList = new ArrayList<NotificationMsg>();

    /** Which list is on screen: false the recent chats, true the system notices. */
    private boolean mShowNotifications = false;

    private CustomizedAlertDialog mDefineAlertDialog;
    private CustomizedContextMenuDialog mContextMenuDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        setContentView(R.layout.notices_activity_group_layout);
        ((RelativeLayout) findViewById(R.id.notices_top_layout)).setBackgroundDrawable(Common.setModeREPEAT(this,
                R.drawable.all_bg_repeat_icon, 1));
        // Inside the tab host the parent is the window owner for dialogs.
        mContext = getParent() != null ? getParent() : this;
        mResolver = getContentResolver();
        mMyVipIsValid = Common.isAvailableVipStatus(mResolver);
        mEmotionParser = new EmotionParser(getApplicationContext());
        initTopBoxView();
        initListViews();
    }

    private void initTopBoxView() {
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        View topBox = LayoutInflater.from(this).inflate(R.layout.notices_top_box, null);
        mChatIndicator = topBox.findViewById(R.id.chat_indicator);
        mNotificationIndicator = topBox.findViewById(R.id.notification_indicator);
        mChatUnreadText = (TextView) topBox.findViewById(R.id.chat_unread_num_text);
        mNotificationUnreadText = (TextView) topBox.findViewById(R.id.notification_unread_num_text);
        mChatIndicator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showList(false);
            }
        });
        mNotificationIndicator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showList(true);
            }
        });
        ((LinearLayout) findViewById(R.id.add_centerView)).addView(topBox, lParams);

        mClearButton = Common.getFunctionBut(this, R.string.delete_all);
        mClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mShowNotifications) {
                    showClearUnreadFlagDialog();
                } else {
                    showDeleteAllChatDialog();
                }
            }
        });
        ((LinearLayout) findViewById(R.id.add_rightView)).addView(mClearButton, lParams);
    }

    private void initListViews() {
        mEmptyView = (TextView) findViewById(R.id.empty_notices_list);

        mChatListView = (ListView) findViewById(R.id.chats_msg);
        mChatListView.setDividerHeight(0);
        mChatAdapter = new CursorChatFriendAdapter(this, ChatFriend.getRecentChatCursor(mResolver));
        mChatListView.setAdapter(mChatAdapter);
        mChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatFriend chatFriend = (ChatFriend) view.getTag();
                if (chatFriend != null) {
                    chatWithFriend(chatFriend.uid);
                }
            }
        });
        mChatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ChatFriend chatFriend = (ChatFriend) view.getTag();
                if (chatFriend == null) {
                    return false;
                }
                showChatContextMenu(chatFriend);
                return true;
            }
        });

        mNotificationListView = (ListView) findViewById(R.id.system_notification_list);
        mNotificationListView.setDividerHeight(0);
        mNotificationAdapter = new NotificationListAdapter(this, mNotiMsgList);
        mNotificationListView.setAdapter(mNotificationAdapter);

        showList(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        startBindService();
        mMyVipIsValid = Common.isAvailableVipStatus(mResolver);
        // Set by the chat screen's robot action that leads to the system notices.
        if (KKPreferenceManager.isNeedSkipToSystemNotification()) {
            KKPreferenceManager.setIsNeedSkipToSystemNotification(false);
            showList(true);
        }
        refreshChatList();
        refreshNotificationList();
    }

    @Override
    protected void handleServiceMessage(int command, Object msgData) {
        super.handleServiceMessage(command, msgData);
        switch (command) {
        case 124: // USER_LIST_REFRESH
        case 1241: // USER_LIST_REFRESH_FINAL
            refreshChatList();
            break;
        case 1301: // REFRESH_SYSTEM_NOTIFICATION_MSG
        case 1313: // HAVE_NEW_NOTIFICATION_MSG
            refreshNotificationList();
            break;
        default:
            break;
        }
    }

    final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case REFRESH_CHAT_LIST:
                mChatAdapter.notifyDataSetChanged();
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected String getActionName() {
        return ActionName.RECENT_CHAT_LIST;
    }

    private void showList(boolean showNotifications) {
        mShowNotifications = showNotifications;
        mChatIndicator.setEnabled(showNotifications);
        mNotificationIndicator.setEnabled(!showNotifications);
        mClearButton.setText(showNotifications ? R.string.clear_unreadble_flag : R.string.delete_all);
        refreshListVisibility();
    }

    /**
     * Requeries the recent chats; changeCursor closes the previous cursor.
     */
    private void refreshChatList() {
        mChatAdapter.changeCursor(ChatFriend.getRecentChatCursor(mResolver));
        refreshUnreadNum();
        refreshListVisibility();
    }

    private void refreshNotificationList() {
        mNotiMsgList.clear();
        mNotiMsgList.addAll(NotificationMsg.getSomeTypeOfNewestNotiMsgList(mResolver, this, mMyVipIsValid));
        mNotificationAdapter.notifyDataSetChanged();
        refreshUnreadNum();
        refreshListVisibility();
    }

    private void refreshUnreadNum() {
        setUnreadNum(mChatUnreadText, ChatFriend.getUnreadbleChatMsg(mResolver));
        setUnreadNum(mNotificationUnreadText, NotificationMsg.getSomeTypeUnReadNotiMsgCount(mResolver, mMyVipIsValid));
    }

    private static void setUnreadNum(TextView textView, int count) {
        if (count > 0) {
            textView.setText(String.valueOf(count));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the selected list, or the empty text in its place when the list has no rows.
     */
    private void refreshListVisibility() {
        ListView shown = mShowNotifications ? mNotificationListView : mChatListView;
        ListView hidden = mShowNotifications ? mChatListView : mNotificationListView;
        hidden.setVisibility(View.GONE);
        if (shown.getAdapter().getCount() > 0) {
            shown.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            shown.setVisibility(View.GONE);
            mEmptyView.setText(mShowNotifications ? R.string.system_notification_empty : R.string.not_hava_latest_chat_msg);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void chatWithFriend(int uid) {
        Intent intent = new Intent();
        intent.setClass(this, PairChatActivity.class);
        intent.putExtra("load_pair_chat_category", "category_from_activity");
        intent.putExtra("uid", uid);
        startActivityForResult(intent, REQUEST_PAIRCHAT_CODE);
    }

    /**
     * Long press on a chat: delete that conversation, or put a home-screen shortcut that opens it
     * through ChatListActivity.
     */
    private void showChatContextMenu(final ChatFriend chatFriend) {
        if (mContextMenuDialog != null) {
            mContextMenuDialog.dismiss();
        }
        final String name = getFriendName(this, chatFriend);
        mContextMenuDialog = new CustomizedContextMenuDialog(mContext, R.drawable.define_appear_icon, name, new int[] {
                R.string.cmenu_delete_chat, R.string.cmenu_desktop_shortcut },
                new CustomizedContextMenuDialog.ContextOnClickNoListener() {

                    @Override
                    public void onContextClickNo() {
                    }
                });
        // The dialog builds its list when shown, so the listener is set after showing it.
        showAndManageDialog(mContextMenuDialog);
        mContextMenuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mContextMenuDialog.dismiss();
                switch (position) {
                case 0:
                    showDeleteChatDialog(chatFriend);
                    break;
                case 1:
                    Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
                    shortcutIntent.setClass(getApplicationContext(), ChatListActivity.class);
                    shortcutIntent.putExtra("uid", chatFriend.uid);
                    Common.createShortCut(NoticesActivityGroup.this, shortcutIntent, R.drawable.logo02, name);
                    break;
                default:
                    break;
                }
            }
        });
    }

    private void showDeleteChatDialog(final ChatFriend chatFriend) {
        showConfirmDialog(getString(R.string.confirm_delete_chat_msg), new CustomizedAlertDialog.OnClickYesListener() {

            @Override
            public void onClickYes() {
                // Same clearing as ChatFriend.deleteAllRecentChatMsg, for one row.
                chatFriend.lastMsg = "";
                chatFriend.counter = 0;
                chatFriend.lastTime = 0;
                chatFriend.updateOrAddChatFriend(mResolver);
                DBHelper.deleteChatMsg(mResolver, String.valueOf(chatFriend.uid));
                refreshChatList();
                sendBroadcast(new Intent("com.elvara.action.unreadbleMsg"));
            }
        });
    }

    private void showDeleteAllChatDialog() {
        if (ChatFriend.getCountRecentChatMsg(mResolver) <= 0) {
            return;
        }
        showConfirmDialog(getString(R.string.delete_all_recent_chatmsg_alert), new CustomizedAlertDialog.OnClickYesListener() {

            @Override
            public void onClickYes() {
                ChatFriend.deleteAllRecentChatMsg(mResolver);
                refreshChatList();
                sendBroadcast(new Intent("com.elvara.action.unreadbleMsg"));
            }
        });
    }

    private void showClearUnreadFlagDialog() {
        if (NotificationMsg.getSomeTypeUnReadNotiMsgCount(mResolver, mMyVipIsValid) <= 0) {
            return;
        }
        showConfirmDialog(getString(R.string.comfirm_delete_unreadble_flag), new CustomizedAlertDialog.OnClickYesListener() {

            @Override
            public void onClickYes() {
                NotificationMsg.markRead(mResolver);
                refreshNotificationList();
                Intent intent = new Intent("com.elvara.action.unreadNotiMsg");
                intent.putExtra("com.elvara.action.unreadNotiMsg", true);
                sendBroadcast(intent);
            }
        });
    }

    private void showConfirmDialog(String message, CustomizedAlertDialog.OnClickYesListener yesListener) {
        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.dismiss();
        }
        mDefineAlertDialog = new CustomizedAlertDialog(mContext, R.drawable.define_dialog_info_icon,
                getString(R.string.exit_tip_information), message, yesListener, new CustomizedAlertDialog.OnClickNoListener() {

                    @Override
                    public void onClickNo() {
                    }
                });
        showAndManageDialog(mDefineAlertDialog);
    }

    /**
     * The two reserved uids show fixed names, as in the friend list.
     */
    static String getFriendName(Context context, ChatFriend chatFriend) {
        if (chatFriend.uid == 1000000002) {
            return context.getString(R.string.name_sina_weibo);
        } else if (chatFriend.uid == 1000000001) {
            return context.getString(R.string.name_request_friend);
        }
        return chatFriend.getPossibleName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOGOUT && resultCode == RESULT_OK && data != null) {
            finish();
            sendMessage2Service(1191, 0, null);
            Common.logoutToLogin(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, OPTIONS_MENU_SETTING, 0, R.string.menu_settings).setIcon(R.drawable.setting_icon);
        menu.add(Menu.NONE, OPTIONS_MENU_EXIT_APPLICATION, 0, R.string.menu_exit_application).setIcon(
                R.drawable.exit_application);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case OPTIONS_MENU_SETTING:
            startActivityForResult(new Intent(this, SettingsActivity.class), LOGOUT);
            break;
        case OPTIONS_MENU_EXIT_APPLICATION:
            finish();
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Back closes this tab, and with it the tab host.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        mHandler.removeCallbacksAndMessages(null);
        mChatAdapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * One row of chats_list_item per recent chat: avatar, name, unread count, time, the send state
     * of my last message, and the last message or the unsent draft.
     */
    static class CursorChatFriendAdapter extends CursorAdapter {

        final WeakReference<NoticesActivityGroup> mActivity;
        private final UserPhotoManager.DownloadCallback mDownloadCallback;

        CursorChatFriendAdapter(NoticesActivityGroup activity, Cursor cursor) {
            super(activity, cursor, false);
            mActivity = new WeakReference<NoticesActivityGroup>(activity);
            mDownloadCallback = new NoticesAvatarCallback(this);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.chats_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            NoticesActivityGroup activity = mActivity.get();
            if (activity == null) {
                return;
            }
            ChatFriend chatFriend = ChatFriend.parseChatFriend(cursor);
            view.setTag(chatFriend);

            ImageView avatarView = (ImageView) view.findViewById(R.id.person_icon);
            TextView nameView = (TextView) view.findViewById(R.id.friend_name);
            TextView counterView = (TextView) view.findViewById(R.id.msg_counter);
            TextView timeView = (TextView) view.findViewById(R.id.last_msg_time);
            TextView sendStatusView = (TextView) view.findViewById(R.id.send_status);
            TextView draftView = (TextView) view.findViewById(R.id.last_msg_draft);
            TextView lastMsgView = (TextView) view.findViewById(R.id.chat_last_msg);

            int sex = chatFriend.profile != null ? chatFriend.profile.sex : 0;
            String avatarFileId = chatFriend.profile != null ? SU.getFirstAvatarFileId(chatFriend.profile.avatarFileId) : null;
            Bitmap avatar = AvatarCache.getMayDownload(chatFriend.uid, avatarFileId, sex, mDownloadCallback);
            avatarView.setImageBitmap(avatar);

            nameView.setText(getFriendName(activity, chatFriend));

            if (chatFriend.counter > 0) {
                counterView.setText(String.valueOf(chatFriend.counter));
                counterView.setVisibility(View.VISIBLE);
            } else {
                counterView.setVisibility(View.GONE);
            }

            timeView.setText(SU.calcMainTime(activity, chatFriend.lastTime));

            // lastSendStatus is -1 when the last message was received.
            switch (chatFriend.lastSendStatus) {
            case 0:
                sendStatusView.setVisibility(View.VISIBLE);
                sendStatusView.setBackgroundResource(R.drawable.tag_unsend);
                sendStatusView.setText(R.string.chat_content_sending_tag);
                break;
            case 1:
            case 2:
                sendStatusView.setVisibility(View.VISIBLE);
                sendStatusView.setBackgroundResource(R.drawable.tag_send_srv);
                sendStatusView.setText(R.string.chat_content_sended_tag);
                break;
            case 3:
                sendStatusView.setVisibility(View.VISIBLE);
                sendStatusView.setBackgroundResource(R.drawable.tag_send_friend);
                sendStatusView.setText(R.string.chat_content_recieved_tag);
                break;
            default:
                sendStatusView.setVisibility(View.GONE);
                break;
            }

            // An unsent draft takes the place of the last message.
            if (!TextUtils.isEmpty(chatFriend.unfinishedMsg)) {
                draftView.setText(R.string.draft);
                draftView.setVisibility(View.VISIBLE);
                activity.mEmotionParser.checkReplaceFace(lastMsgView, chatFriend.unfinishedMsg);
            } else {
                draftView.setVisibility(View.GONE);
                activity.mEmotionParser.checkReplaceFace(lastMsgView, chatFriend.lastMsg);
            }
        }
    }

    /**
     * One row of notification_list_item per notice kind: its icon and name, the newest notice's
     * text and time, and the kind's unread count. Tapping opens that kind's list.
     */
    static class NotificationListAdapter extends BaseAdapter {

        final WeakReference<NoticesActivityGroup> mActivity;
        private final ArrayList<NotificationMsg> mNotiMsgList;

        NotificationListAdapter(NoticesActivityGroup activity, ArrayList<NotificationMsg> notiMsgList) {
            mActivity = new WeakReference<NoticesActivityGroup>(activity);
            mNotiMsgList = notiMsgList;
        }

        @Override
        public int getCount() {
            return mNotiMsgList.size();
        }

        @Override
        public Object getItem(int position) {
            return mNotiMsgList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NoticesActivityGroup activity = mActivity.get();
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.notification_list_item, parent, false);
            }
            NotificationMsg notificationMsg = mNotiMsgList.get(position);
            NotificationObject notificationObject = NotificationMsgResolver.contentResolve(activity, notificationMsg.type,
                    notificationMsg.txt);

            ImageView typeImage = (ImageView) convertView.findViewById(R.id.notification_type_img);
            TextView typeText = (TextView) convertView.findViewById(R.id.notification_type);
            TextView descText = (TextView) convertView.findViewById(R.id.notification_desc);
            TextView timeText = (TextView) convertView.findViewById(R.id.notification_time);
            View unreadContainer = convertView.findViewById(R.id.unread_noti_num_container);
            TextView unreadText = (TextView) convertView.findViewById(R.id.unread_noti_num_txt);

            switch (notificationMsg.type) {
            case 1:
                typeImage.setImageResource(R.drawable.noti_of_receive_gift);
                typeText.setText(R.string.noti_msg_of_receive_gift);
                break;
            case 2:
                typeImage.setImageResource(R.drawable.noti_of_comment);
                typeText.setText(R.string.noti_msg_of_comment);
                break;
            case 3:
                typeImage.setImageResource(R.drawable.noti_of_checkout);
                typeText.setText(R.string.noti_msg_of_checkout);
                break;
            case 9:
                typeImage.setImageResource(R.drawable.noti_of_vip_change);
                typeText.setText(R.string.noti_msg_of_vip_changed);
                break;
            default:
                break;
            }

            if (notificationMsg.type == 2) {
                activity.mEmotionParser.checkReplaceFace(descText, notificationObject.desc);
            } else {
                descText.setText(notificationObject.desc);
            }
            timeText.setText(SU.calcLbsUpdateTime2(activity, notificationMsg.pushTime));

            int unreadCount = NotificationMsg.getTypeOfUnreadCount(activity.mResolver, notificationMsg.type,
                    activity.mMyVipIsValid);
            if (unreadCount > 0) {
                unreadText.setText(String.valueOf(unreadCount));
                unreadContainer.setVisibility(View.VISIBLE);
            } else {
                unreadContainer.setVisibility(View.GONE);
            }

            convertView.findViewById(R.id.notification_item_layout).setOnClickListener(
                    new NotificationKindClickListener(this, activity, notificationMsg));
            return convertView;
        }
    }
}
