/*
 * Shows the notifications of one type, picked by an int extra in the launching intent, in a list
 * loaded through the content resolver. onCreate reads the VIP status once and builds the views,
 * and initView loads the list and gives the same ArrayList to the adapter.
 * refreshTypeNotificationView later clears and refills that list in place, so the adapter sees the
 * new rows. A refresh runs on resume, on service message 1301, when an avatar download succeeds,
 * and after a confirm dialog deletes one message or marks the whole type read. Tapping a row marks
 * it read and opens a screen chosen by bindIntent, and a long press offers to delete the row.
 */
package com.elvara.android.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.EmotionParser;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.NotificationMsg;
import com.elvara.android.data.NotificationMsgResolver;
import com.elvara.android.data.NotificationObject;
import com.elvara.android.data.Profile;
import com.elvara.android.data.UpdatesDetailInfo;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.helper.WebHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NotificationTypeMsgActivity extends BaseActivity {
    private static final String TAG = "NotificationTypeMsgActivity";

    private Context mContext;
    /**
     * Notification type from the intent extra, or -1 when the extra is absent; it selects the
     * title, the list query and which messages the clear button marks read.
     */
    private int mnotiMsgType;
    private TextView mTitleText;
    private Button mBackButton;
    private Button mClearUnreadFlagBut;
    private TextView emptyTextView;

    private EmotionParser mEmotionParser;

    private ListView mSystemMsgListView;
    private ArrayList<NotificationMsg> mtypeNotiMsgList;
    /**
     * One listener is shared by every row; it finds the message through the id that getView stores
     * in the row's tag.
     */
    private TypeNotiMsgLongClickListener notiMsgLongClickListener = new TypeNotiMsgLongClickListener();
    /**
     * Only one dialog is kept at a time; each new dialog dismisses the previous one before
     * replacing it.
     */
    private CustomizedAlertDialog mDefineAlertDialog;
    /**
     * Read once in onCreate and passed to every list and count query, so a VIP change is only seen
     * after the activity is created again.
     */
    private boolean mMyVipIsVaild;
    ContentResolver mconResolver;
    private BaseAdapter notificationListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.type_notification_msg_layout);
        final RelativeLayout root = (RelativeLayout) findViewById(R.id.type_notification_top_layout);
        root.setBackgroundDrawable(Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1));

        // The adapter casts this context back to NotificationTypeMsgActivity, so it must be the
        // activity itself and not the application context.
        mContext = this;
        mconResolver = this.getContentResolver();
        mMyVipIsVaild = Common.isAvailableVipStatus(mconResolver);
        initView();
    }

    private void initView() {
        mEmotionParser = new EmotionParser(mContext);
        // The default of -1 matches no case in the switch below, so the title keeps whatever the
        // layout gives it.
        mnotiMsgType = this.getIntent().getIntExtra(NotificationMsg.TYPE, -1);

        mTitleText = (TextView) findViewById(R.id.view_title);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        mBackButton = Common.getBackBut(this);
        ((LinearLayout) findViewById(R.id.add_leftView)).addView(mBackButton, lParams);

        // Only types 1, 2, 3 and 9 set a title; any other type leaves the title text unchanged.
        switch (mnotiMsgType) {
            case 1:
                mTitleText.setText(R.string.noti_msg_of_receive_gift);
                break;

            case 2:
                mTitleText.setText(R.string.noti_msg_of_comment);
                break;

            case 3:
                mTitleText.setText(R.string.noti_msg_of_checkout);
                break;

            case 9:
                mTitleText.setText(R.string.noti_msg_of_vip_changed);
                break;

            default:
                break;
        }

        emptyTextView = (TextView) findViewById(R.id.empty);
        mSystemMsgListView = (ListView) findViewById(R.id.type_notification_list);
        mSystemMsgListView.setDividerHeight(0);
        // The clear button is built in code and placed in the right slot of the title bar, next to
        // the back button on the left.
        mClearUnreadFlagBut = new Button(this.getApplicationContext());
        mClearUnreadFlagBut.setPadding(-1, 0, -1, 0);
        mClearUnreadFlagBut.setText(R.string.clear_unreadflag);
        mClearUnreadFlagBut.setTextSize(14);
        mClearUnreadFlagBut.setTextColor(-1);
        mClearUnreadFlagBut.setGravity(Gravity.CENTER);
        mClearUnreadFlagBut.setBackgroundResource(R.drawable.go_next_icon_selector);

        mClearUnreadFlagBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The count is read at click time, so the dialog only appears while unread
                // messages of this type exist; with a count of zero the click does nothing.
                int unReadCnt = NotificationMsg.getTypeOfUnreadCount(mconResolver, mnotiMsgType, mMyVipIsVaild);
                if (unReadCnt > 0) {
                    showClearNoticesAlertDailog();
                }
            }
        });

        ((LinearLayout) findViewById(R.id.add_rightView)).addView(mClearUnreadFlagBut, lParams);
        // The adapter keeps this exact list instance, so later refreshes must change its contents
        // and not assign a new list to the field, or the adapter would keep showing the old rows.
        mtypeNotiMsgList = NotificationMsg.getTypeOfNotiMsgList(mconResolver, mnotiMsgType, mContext, mMyVipIsVaild);
        notificationListAdapter = new NotificationListAdapter(mContext, mtypeNotiMsgList);
        mSystemMsgListView.setAdapter(notificationListAdapter);
    }

    @Override
    protected void handleServiceMessage(int msgArg1, Object msg) {
        // Service message 1301 triggers a reload; every message, handled or not, is still passed
        // on to the base class afterwards.
        switch (msgArg1) {
            case 1301:
                refreshTypeNotificationView();
                break;
        }
        super.handleServiceMessage(msgArg1, msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Binding and reloading on each resume picks up changes made while another screen was in
        // front, such as a row marked read just before bindIntent opened another activity.
        startBindService();
        refreshTypeNotificationView();
    }

    public void refreshTypeNotificationView() {
        // The list is null only before initView has run, so an early call does nothing.
        if (mtypeNotiMsgList != null) {
            mtypeNotiMsgList.clear();
            mtypeNotiMsgList.addAll(NotificationMsg.getTypeOfNotiMsgList(mconResolver,
                    mnotiMsgType, mContext, mMyVipIsVaild));
            notificationListAdapter.notifyDataSetChanged();
            // The empty text is toggled here after each reload: hidden when at least one row
            // exists, shown when the query returned nothing.
            if (mtypeNotiMsgList.size() > 0) {
                emptyTextView.setVisibility(View.GONE);
            } else {
                emptyTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A Handler built without a Looper argument uses the looper of the thread that creates it, so
     * the download callback's refresh requests reach the views through this handler's thread.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_NOTIFICATION_LIST:
                    refreshTypeNotificationView();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Message code posted by the adapter's download callback to ask for a list reload.
     */
    static final int REFRESH_NOTIFICATION_LIST = 124; // 刷新系统消息列表

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mtypeNotiMsgList != null) {
            mtypeNotiMsgList.clear();
        }
    }

    /**
     * Holds one row's child views; getView fills a new instance on every call.
     */
    private static class ListRow {
        TextView notification_time_text;
        LinearLayout center_info_layLayout;
        RelativeLayout topRelativeLayout;
        ImageView user_avatar_image;
        ImageView avatar_corner_view;
        TextView user_name_text;
        TextView user_age_text;
        TextView user_constellation_text;
        TextView user_distance_text;
        TextView user_time_info_text;
        LinearLayout age_sex_container_layout;
        TextView user_alert_info_text;
    }

    /**
     * The activity is held through a WeakReference, so a download callback that fires after the
     * activity is gone finds null and does not post a refresh.
     */
    static class NotificationListAdapter extends BaseAdapter {
        ArrayList<NotificationMsg> notiMsgList;
        WeakReference<NotificationTypeMsgActivity> mActivity;
        /**
         * Constellation values from the data are 1-based, so value k is shown as constellations[k
         * - 1].
         */
        String[] constellations;

        public NotificationListAdapter(Context context, ArrayList<NotificationMsg> typeNotiMsgList) {
            mActivity = new WeakReference<NotificationTypeMsgActivity>((NotificationTypeMsgActivity) context);
            notiMsgList = typeNotiMsgList;
            constellations = Global.CONSTELLATIONS;
        }

        @Override
        public int getCount() {
            return notiMsgList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return notiMsgList.get(position);
        }

        /**
         * One callback per adapter. On success it only posts a refresh, and the refreshed getView
         * then asks AvatarCache for the bitmap again. A failure leaves the row unchanged.
         */
        final UserPhotoManager.DownloadCallback downloadCallback = new UserPhotoManager.DownloadCallback() {
            @Override
            public void onSucceed(String fid) {
                NotificationTypeMsgActivity activity = mActivity.get();
                if (activity != null) {
                    mActivity.get().mHandler.sendEmptyMessage(REFRESH_NOTIFICATION_LIST);
                }
            }

            @Override
            public void onFailed(String fid) {
            }
        };

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final NotificationTypeMsgActivity activity = mActivity.get();
            final NotificationMsg notificationMsg = notiMsgList.get(position);
            // Each call parses the message's raw text again, using the message type, into the
            // object that supplies the user fields and the tap target.
            final NotificationObject notificationObject = NotificationMsgResolver.contentResolve(
                    activity, notificationMsg.type, notificationMsg.txt);

            // A recycled row view is reused, and a new one is inflated only when none is passed
            // in.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.type_notification_list_item, parent, false);
            }

            ListRow listRow = new ListRow();
            listRow.user_avatar_image = (ImageView) convertView.findViewById(R.id.user_avatar_view);
            listRow.avatar_corner_view = (ImageView) convertView.findViewById(R.id.corner_view);

            listRow.topRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.type_notification_item_layout);
            listRow.user_name_text = (TextView) convertView.findViewById(R.id.tv_userName);
            listRow.user_age_text = (TextView) convertView.findViewById(R.id.tv_user_age);
            listRow.user_constellation_text = (TextView) convertView.findViewById(R.id.tv_user_constellation);
            listRow.user_distance_text = (TextView) convertView.findViewById(R.id.tv_user_distance);
            listRow.user_time_info_text = (TextView) convertView.findViewById(R.id.tv_user_time_info);
            listRow.user_alert_info_text = (TextView) convertView.findViewById(R.id.tv_user_alert_info);
            listRow.notification_time_text = (TextView) convertView.findViewById(R.id.notification_time);
            listRow.center_info_layLayout = (LinearLayout) convertView.findViewById(R.id.center_info_layout);
            listRow.age_sex_container_layout = (LinearLayout) convertView.findViewById(R.id.layout_age_sex);

            final int notiMsgType = notificationMsg.type;
            final int notiUid = notificationObject.uid;
            final int sex = notificationObject.sex;
            final int age = notificationObject.age;
            final String photoId = notificationObject.photoId;
            final String nickName = notificationObject.getPossibleName();
            final int distance = notificationObject.distance;
            final int constellation = notificationObject.constellation;
            final long updateTime = notificationObject.updateTime;
            String distanceInfo = SU.getReadableLocationDistance(activity, distance);
            ChatFriend notiChatFriend = ChatFriend.getChatFriendByUid(activity.getContentResolver(), notiUid);

            // The callback passed here is how a later successful download makes the list redraw
            // with the avatar.
            final Bitmap contactIcon = AvatarCache.getMayDownload(notiUid, photoId, sex, downloadCallback);

            // Read rows get the plain selector and unread rows the highlighted one, so the
            // highlight follows the stored read flag at each redraw.
            if (notificationMsg.read == NotificationMsg.READED) {
                listRow.topRelativeLayout.setBackgroundResource(R.drawable.list_item_selector);
            } else {
                listRow.topRelativeLayout.setBackgroundResource(R.drawable.unread_system_msg_selector);
            }

            // Type 9 rows announce a VIP change with a fixed title and icon. Every other type
            // shows the sender's avatar, the push time and profile details.
            if (notiMsgType != 9) {
                listRow.user_avatar_image.setImageBitmap(contactIcon);
                listRow.notification_time_text.setText(SU.calcLbsUpdateTime2(activity, notificationMsg.pushTime));

                // A sender found among local chat friends is shown from the stored friend profile;
                // otherwise the fields parsed from the notification text are used.
                if (notiChatFriend != null) {
                    activity.setSimpleProfileView(listRow, notiChatFriend);
                } else {
                    listRow.user_name_text.setText(nickName);
                    listRow.user_age_text.setText(String.valueOf(age));
                    listRow.age_sex_container_layout.setBackgroundResource(sex == 2 ? R.drawable.user_sex_female : R.drawable.user_sex_male);

                    // With n entries in the array, valid values are 1 to n; for example value 1
                    // shows constellations[0] and value n shows constellations[n - 1], while 0,
                    // negatives or n + 1 show the error string.
                    if ((constellations.length > 0) && (constellation > 0)
                            && (constellation <= constellations.length)) {
                        listRow.user_constellation_text.setText(constellations[constellation - 1]);
                    } else {
                        listRow.user_constellation_text.setText(R.string.constellation_error);
                    }

                    listRow.user_distance_text.setText(distanceInfo);

                    String updateTimeInfo;
                    // An update time of 0 or less has no real timestamp, so the text falls back to
                    // "3 " followed by the day_before and online strings.
                    if (updateTime > 0) {
                        updateTimeInfo = SU.calcLbsUpdateTime(activity, updateTime);
                    } else {
                        updateTimeInfo = "3 " + activity.getString(R.string.day_before) + activity.getString(R.string.online);
                    }

                    // The " | " prefix separates this time text from the distance shown before it.
                    listRow.user_time_info_text.setText(" | " + updateTimeInfo);
                }
            } else {
                // TIP USER IF VIP CHANGED
                listRow.user_name_text.setText(activity.getString(R.string.noti_msg_of_vip_changed));
                listRow.user_avatar_image.setBackgroundResource(R.drawable.noti_of_vip_change);
                activity.setTypeVipAlertInfoView(listRow);
            }

            // Comment notifications (type 2) go through the emotion parser so face codes in the
            // text can be replaced; other types show the description as plain text.
            if (notiMsgType == 2) {
                activity.mEmotionParser.checkReplaceFace(listRow.user_alert_info_text, notificationObject.desc);
            } else {
                listRow.user_alert_info_text.setText(notificationObject.desc);
            }

            listRow.topRelativeLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only this one message is marked read in storage; its row loses the unread
                    // highlight at the next refresh, such as the one in onResume on return.
                    NotificationMsg.markReadOne(activity.mconResolver, notificationMsg.id);
                    activity.bindIntent(notificationObject);
                }
            });

            // The message id in the tag is what the shared long-click listener reads to know which
            // message to delete.
            listRow.topRelativeLayout.setTag(notificationMsg.id);
            listRow.topRelativeLayout.setOnLongClickListener(activity.notiMsgLongClickListener);
            return convertView;
        }

    };

    private class TypeNotiMsgLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            // The cast relies on getView having stored an Integer message id in the tag.
            final int notiMsgId = (Integer) v.getTag();

            // An id of 0 or less returns false, so the long press is not consumed and no dialog is
            // shown.
            if (notiMsgId > 0) {
                if (mDefineAlertDialog != null) {
                    mDefineAlertDialog.dismiss();
                }

                mDefineAlertDialog = new CustomizedAlertDialog(mContext,
                        R.drawable.define_dialog_info_icon,
                        getString(R.string.exit_tip_information),
                        getString(R.string.confirm_delete_this_msg),
                        new CustomizedAlertDialog.OnClickYesListener() {
                            public void onClickYes() {
                                // After the delete the list is reloaded, and a broadcast carrying
                                // the action name as both action and boolean extra is sent so that
                                // unread-message indicators can be updated.
                                NotificationMsg.deleteNotification(mconResolver, notiMsgId);
                                refreshTypeNotificationView();

                                // broadcast refresh has unread msg tips
                                Intent intent = new Intent("com.elvara.action.unreadNotiMsg");
                                intent.putExtra("com.elvara.action.unreadNotiMsg", true);
                                sendBroadcast(intent);
                            }
                        }, new CustomizedAlertDialog.OnClickNoListener() {
                            public void onClickNo() {
                            }
                        });

                if (mDefineAlertDialog != null) {
                    mDefineAlertDialog.show();
                }
                return true;
            }

            return false;
        }
    }

    /**
     * The destination depends on the parsed object's type, not the stored message type; types
     * other than 1, 2, 3 and 9 do nothing.
     */
    final void bindIntent(final NotificationObject notificationObject) {
        final int bindIntentType = notificationObject.type;

        switch (bindIntentType) {
            case 1: {
                Intent intent = new Intent();
                intent.setClass(this, MainTabActivity.class);
                // The tab index is passed as a static field set before the intent is sent, not as
                // an intent extra.
                MainTabActivity._mCurrentTab = 4;
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            }
            case 2: {
                Intent intent = new Intent();
                intent.setClass(this, UpdatesDetailActivity.class);
                // For type 2 the data must be a String that MediaMessage can parse. The comment's
                // origin message id, origin uid, full text and image file id go into a one-item
                // list opened at position 0.
                MediaMessage mediaMsg = new MediaMessage((String) notificationObject.data);

                MediaMessage.MediaObject mediaObj = mediaMsg.getCommentMediaObj();
                intent.putExtra("position", 0);
                intent.putExtra("fromDynamic", true);

                ArrayList<UpdatesDetailInfo> imgs = new ArrayList<UpdatesDetailInfo>();
                UpdatesDetailInfo updatesInfo = new UpdatesDetailInfo();
                updatesInfo.msgId = mediaObj.originMsgId;
                updatesInfo.uid = mediaObj.originUid;
                updatesInfo.txt = mediaMsg.getFullText();
                updatesInfo.fileId = mediaMsg.getImgFileId();
                imgs.add(updatesInfo);
                intent.putExtra("imgInfo", imgs);
                startActivity(intent);
                break;
            }
            case 3: {
                Intent intent = new Intent();
                // For type 3 the data must be a Profile; a different type here would throw a
                // ClassCastException.
                final Profile checkoutMeProfile = (Profile) notificationObject.data;
                intent.setClass(this, UserProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("uid", checkoutMeProfile.uid);
                int uidPosition = ChatFriend.containsUid(getContentResolver(), checkoutMeProfile.uid);
                // A negative position means the uid is not among the chat friends, so the fetch
                // action is set and the profile from the notification is sent along.
                if (uidPosition < 0) {
                    intent.setAction("android.elvara.action.fetchprofile");
                    intent.putExtra("profile", checkoutMeProfile);
                }
                startActivity(intent);
                break;
            }
            case 9:
                // OPEN APP VIP WEBVIEW FOR UPDATE
                WebHelper.startWebApp(mContext, 111,
                        false, getString(R.string.vip_menber), "http://hp.vendor.example/apps/vip.do");
                break;

            default:
                break;
        }
    }

    /**
     * Fills the same fields as the non-friend branch of getView, but from the chat friend's
     * profile and last location. It keeps the same 1-based constellation check and the same
     * fallback when the update time is 0 or less.
     */
    private void setSimpleProfileView(ListRow listRow, ChatFriend notiChatFriend) {
        final String[] constellations = Global.CONSTELLATIONS;

        if (notiChatFriend != null) {
            Profile commentFriendProfile = notiChatFriend.profile;
            final String nickName = notiChatFriend.getPossibleName();
            final int sex = commentFriendProfile.sex;
            final int age = commentFriendProfile.age;
            final int constellation = commentFriendProfile.starSign;
            final int distance = notiChatFriend.location_friend_distance;
            final long updateTime = notiChatFriend.locationTime;
            String distanceInfo = SU.getReadableLocationDistance(mContext, distance);

            listRow.user_name_text.setText(nickName);
            listRow.user_age_text.setText(String.valueOf(age));
            listRow.user_distance_text.setText(distanceInfo);
            listRow.age_sex_container_layout.setBackgroundResource(sex == 2 ? R.drawable.user_sex_female : R.drawable.user_sex_male);

            if ((notiChatFriend != null) && (constellations.length > 0) && (constellation > 0)
                    && (constellation <= constellations.length)) {
                listRow.user_constellation_text.setText(constellations[constellation - 1]);
            } else {
                listRow.user_constellation_text.setText(R.string.constellation_error);
            }

            String updateTimeInfo;
            if (updateTime > 0) {
                updateTimeInfo = SU.calcLbsUpdateTime(mContext, updateTime);
            } else {
                updateTimeInfo = "3 " + mContext.getString(R.string.day_before) + mContext.getString(R.string.online);
            }

            listRow.user_time_info_text.setText(" | " + updateTimeInfo);
        }
    }

    /**
     * VIP rows let the alert text wrap to three lines at size 15 and hide the profile details and
     * the avatar corner badge, since there is no user to describe.
     */
    private void setTypeVipAlertInfoView(ListRow listRow) {
        listRow.user_alert_info_text.setTextSize(15);
        listRow.user_alert_info_text.setSingleLine(false);
        listRow.user_alert_info_text.setMaxLines(3);
        listRow.center_info_layLayout.setVisibility(View.GONE);
        listRow.avatar_corner_view.setVisibility(View.GONE);
    }

    /**
     * Confirming marks every message of the current type read without deleting any. It then
     * reloads the list and sends the same unread broadcast as the delete dialog.
     */
    private void showClearNoticesAlertDailog() {
        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.dismiss();
        }

        mDefineAlertDialog = new CustomizedAlertDialog(mContext,
                R.drawable.define_dialog_info_icon,
                getString(R.string.exit_tip_information),
                getString(R.string.clear_unreadble_msg),
                new CustomizedAlertDialog.OnClickYesListener() {
                    public void onClickYes() {
                        NotificationMsg.markTypeMsgRead(mconResolver, mnotiMsgType);
                        refreshTypeNotificationView();

                        // broadcast refresh has unread msg tips
                        Intent intent = new Intent("com.elvara.action.unreadNotiMsg");
                        intent.putExtra("com.elvara.action.unreadNotiMsg", true);
                        sendBroadcast(intent);
                    }
                }, new CustomizedAlertDialog.OnClickNoListener() {
            public void onClickNo() {
            }
        });

        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.show();
        }
    }
}
