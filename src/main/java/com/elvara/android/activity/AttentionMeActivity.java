/*
 * Shows the list of users who follow the current user, read through
 * ChatFriend.getConcernedFriendList into mConcernedList, which the list adapter shares by
 * reference. onCreate loads the user's own profile and VIP state, then builds the list view and
 * adapter. A refresh sends command 1288 to the service and schedules a timeout action; the 1291
 * reply arrives in handleServiceMessage and reloads the list in place. Names, details, sort order
 * and profile access are shown only when the viewer has vip > 0 and mIsBeforeTime is false. Other
 * viewers see generic rows, and tapping a row opens a dialog that leads to the pay web page.
 */
package com.elvara.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.InertiaListView;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.AdShowManage;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.helper.WebHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.conn.ServerAddress;
import com.elvara.im.utils.ScheduledAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The activity may run inside a parent activity: the dialog context, the settings launch and sort
 * changes all check getParent().
 */
public class AttentionMeActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "AttentionMeActivity";
    /**
     * Menu item ids used by onCreateOptionsMenu and onOptionsItemSelected; LOGOUT is the request
     * code for the settings screen that handleActivityResult checks.
     */
    private final static int OPTIONS_MENU_SETTING          = 0;
    private final static int OPTIONS_MENU_EXIT_APPLICATION = 1;
    private final static int LOGOUT                        = 503;

    private Context mContext;
    /**
     * Sort states saved through KKPreferenceManager and mapped by getSortField and getSortWay to a
     * column and a direction.
     */
    private final int SORT_FRIEND_BY_DISTANCE = 3001;
    private final int SORT_FRIEND_BY_LOGIN_TIME = 3002;
    private final int SORT_FRIEND_BY_ADD_ORDER = 3003;

    private RelativeLayout mListTopBarView;
    /**
     * The adapter holds this same list object, so after the adapter is created the list must be
     * changed in place (as refreshAdapterView does), not replaced.
     */
    private ArrayList<ChatFriend> mConcernedList;
    private BaseAdapter mAttentionmeListFriendAdapter = null;
    private LinearLayout mHeadViewContainer;

    private TextView mEmptyAlert;
    private InertiaListView mListView_attentionme;

    private Profile myProfile;
    private CustomizedAlertDialog mDefineAlertDialog;
    private static final int MSG_REQUEST_CANCEL  = 7;

    /**
     * Public static flag that onResume consumes: when it is true, onResume resets it to false,
     * then reloads the list and rebroadcasts the count.
     */
    public static boolean mRefreshAttentionMeList = false;

    /**
     * Result of Common.isBeforeTimeInCurrent on the own vipEnd; when true every VIP gate treats
     * the viewer as non-VIP, and the dialog offers renewal instead of purchase.
     */
    private boolean mIsBeforeTime = false;
    /**
     * Lets onServiceConnectedCallback start its automatic refresh only once per activity instance.
     */
    private boolean isCreate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attentionme);
        RelativeLayout layoutView = (RelativeLayout)findViewById(R.id.attentionme_top_layout);
        layoutView.setBackgroundDrawable(Common.setModeREPEAT(this,R.drawable.all_bg_repeat_icon,1));
        Log.d(TAG, "onCreate");
        mContext = this;
        // Both values must be set before initListView, because getAttentionMeFriendsList reads
        // myProfile.vip and mIsBeforeTime.
        myProfile = Profile.getMyProfile(getContentResolver());
        mIsBeforeTime = Common.isBeforeTimeInCurrent(myProfile.vipEnd);
        initListView();
    }

    private void initListView() {
        // Inflated here but not attached; refreshAdTobView puts it into the header container only
        // while it is visible.
        mListTopBarView = (RelativeLayout) getLayoutInflater().inflate(R.layout.push_bar_top, null);
        mListView_attentionme = (InertiaListView) findViewById(R.id.listView_attentionme);
        mListView_attentionme.setOnRefreshListener(onRefreshListener);
        // Shows the last recorded refresh time, or the current time when none has been stored (a
        // value of 0 or less).
        mListView_attentionme.setRefreshTime(SU.calcPairChatTime(this, Global.getConcernedRefreshTime() > 0 ? Global.getConcernedRefreshTime() : System.currentTimeMillis()));
        mListView_attentionme.setDividerHeight(0);
        // The header container is added before setAdapter so that the list view includes it.
        initListHeadView();
        // getAttentionMeFriendsList assigns mConcernedList, so from here on the field and the
        // adapter refer to the same list.
        mAttentionmeListFriendAdapter = new AttentionMeListAdapter(this, getAttentionMeFriendsList());
        mListView_attentionme.setAdapter(mAttentionmeListFriendAdapter);
        mEmptyAlert = (TextView) findViewById(R.id.empty);
        if (mConcernedList == null || mConcernedList.size() == 0) {
            mEmptyAlert.setVisibility(View.VISIBLE);
        } else {
            mEmptyAlert.setVisibility(View.GONE);
        }
    }

    private void initListHeadView() {
        mHeadViewContainer = new LinearLayout(this);
        mListView_attentionme.addHeaderView(mHeadViewContainer);
    }

    /**
     * Replaces mConcernedList with a fresh query. Non-VIP or lapsed viewers always get
     * CONCERNED_TIME DESC, whatever sort state is saved.
     */
    public ArrayList<ChatFriend> getAttentionMeFriendsList() {
        int lastSortState = KKPreferenceManager.getAttentionMeFriendSortState();
        if((myProfile.vip > 0) && !mIsBeforeTime) {
            mConcernedList = ChatFriend.getConcernedFriendList(getContentResolver(),
                    getSortField(lastSortState), getSortWay(lastSortState));
        }else {
            mConcernedList = ChatFriend.getConcernedFriendList(getContentResolver(),
                    ChatFriend.CONCERNED_TIME, "DESC");
        }
        return mConcernedList;
    }

    /**
     * Unknown states fall back to distance; for example, a saved state of 0 yields
     * LOCATION_FRIEND_DISTANCE, paired with ASC from getSortWay.
     */
    private String getSortField(int lastSortState) {
        String sortField = ChatFriend.LOCATION_FRIEND_DISTANCE;
        switch (lastSortState) {
            case SORT_FRIEND_BY_DISTANCE:
                sortField = ChatFriend.LOCATION_FRIEND_DISTANCE;
                break;
            case SORT_FRIEND_BY_LOGIN_TIME:
                sortField = ChatFriend.LOCATION_TIME;
                break;
            case SORT_FRIEND_BY_ADD_ORDER:
                sortField = ChatFriend.CONCERNED_TIME;
                break;
            default:
                break;
        }
        return sortField;
    }

    /**
     * Distance sorts ascending, so the nearest user comes first; login time and add order sort
     * descending, so the newest comes first.
     */
    private String getSortWay(int lastSortState) {
        String sortWay = "ASC";
        switch (lastSortState) {
            case SORT_FRIEND_BY_DISTANCE:
                sortWay = "ASC";
                break;
            case SORT_FRIEND_BY_LOGIN_TIME:
                sortWay = "DESC";
                break;
            case SORT_FRIEND_BY_ADD_ORDER:
                sortWay = "DESC";
                break;
            default:
                break;
        }
        return sortWay;
    }

    /**
     * Clears and refills the shared list instead of reassigning it, so the adapter sees the new
     * rows when notifyDataSetChanged runs. The query choice matches getAttentionMeFriendsList.
     */
    private void refreshAdapterView() {
        int lastSortState = KKPreferenceManager.getAttentionMeFriendSortState();
        mConcernedList.clear();
        if((myProfile.vip > 0) && !mIsBeforeTime) {
            mConcernedList.addAll(ChatFriend.getConcernedFriendList(getContentResolver(),
                    getSortField(lastSortState), getSortWay(lastSortState)));
        }else {
            mConcernedList.addAll(ChatFriend.getConcernedFriendList(getContentResolver(),
                    ChatFriend.CONCERNED_TIME, "DESC"));
        }
        if (mConcernedList == null || mConcernedList.size() == 0) {
            mEmptyAlert.setVisibility(View.VISIBLE);
        } else {
            mEmptyAlert.setVisibility(View.GONE);
        }
        mAttentionmeListFriendAdapter.notifyDataSetChanged();
    }

    /**
     * Broadcasts the current follower count, for example FansFriendNum = 5 for five rows. Nothing
     * is sent while the list has not been created.
     */
    private void refreshAttentionMeFriendNum() {
        if (mConcernedList != null) {
            Intent mFreshIntent = new Intent("com.elvara.action.refreshFansFriend");
            mFreshIntent.putExtra("FansFriendNum", mConcernedList.size());
            sendBroadcast(mFreshIntent);
        }
    }

    /**
     * Static nested class holding only a WeakReference, so neither the adapter nor its download
     * callback keeps the activity reachable.
     */
    static class AttentionMeListAdapter extends BaseAdapter {
        private final ArrayList<ChatFriend> mFriendInfos;
        final WeakReference<AttentionMeActivity> mActivity;

        public AttentionMeListAdapter(Context context, ArrayList<ChatFriend> arrayList) {
            mActivity = new WeakReference<AttentionMeActivity>((AttentionMeActivity) context);
            this.mFriendInfos = arrayList;
        }

        @Override
        public int getCount() {
            return this.mFriendInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mFriendInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returning -1 (AdapterView's ignore type) for row 0 keeps that row's view out of
         * recycling; row 0 is the only row that shows the subtitle.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return -1;
            }
            return super.getItemViewType(position);
        }
        /**
         * When an avatar finishes downloading, message 124 makes the activity reload the list so
         * the new bitmap is drawn. A failed download leaves the row as it was drawn.
         */
        final UserPhotoManager.DownloadCallback downloadCallback = new UserPhotoManager.DownloadCallback() {

            @Override
            public void onSucceed(final String fid) {
                final AttentionMeActivity activity = mActivity.get();
                if (activity != null) {
                    activity.mHandler.sendEmptyMessage(124);
                }
            }

            @Override
            public void onFailed(final String fid) {
            }

        };
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AttentionMeActivity activity = mActivity.get();
            // Views are reused across rows, so every branch below sets both visibility states
            // explicitly; otherwise a reused row would keep the previous user's state.
            if(convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.attentionme_item,parent,false);
            }

            ChatFriend chatFriend = mFriendInfos.get(position);

            // Reads the same element as chatFriend; the profile supplies the identity fields and
            // chatFriend supplies the location fields.
            Profile profile = mFriendInfos.get(position).profile;
            long weiboUid = profile.getWeiboUid();
            int weiboVip = profile.weiboVip;
            long renrenUid = profile.getRenrenUid();
            int more_photo = profile.morePhoto;
            int vip_status = profile.vip;

            TextView   subTitleText       = (TextView)convertView.findViewById(R.id.attentionme_small_title);

            ImageView  iv_avatar           = (ImageView)convertView.findViewById(R.id.iv_avatar);
            TextView   tv_userName         = (TextView)convertView.findViewById(R.id.tv_userName);
            TextView   tv_user_distance    = (TextView)convertView.findViewById(R.id.tv_user_desc);
            TextView   tv_user_updateTime  = (TextView)convertView.findViewById(R.id.tv_user_update_time);
            RelativeLayout around_top_Layout    = (RelativeLayout)convertView.findViewById(R.id.around_top_layout);
            TextView   friend_signature   = (TextView)convertView.findViewById(R.id.friend_list_signature);
            
            TextView   tv_user_age         = (TextView)convertView.findViewById(R.id.tv_user_age);
            TextView   tv_user_constellation = (TextView)convertView.findViewById(R.id.tv_user_constellation);
            TextView   checkoutOfSex           = (TextView)convertView.findViewById(R.id.checkoutme_of_sex);
            LinearLayout layout_age_sex  = (LinearLayout)convertView.findViewById(R.id.layout_age_sex);
            LinearLayout layout_age_sex_parent = (LinearLayout)convertView.findViewById(R.id.user_age_sex_layout);
            ImageView  tv_user_weibo       = (ImageView)convertView.findViewById(R.id.tv_user_weibo);
            ImageView  tv_user_renren      = (ImageView)convertView.findViewById(R.id.tv_user_renren);
            ImageView  tv_user_icons       = (ImageView)convertView.findViewById(R.id.tv_user_icons);
            ImageView  vip_status_view    = (ImageView)convertView.findViewById(R.id.vip_status_view);

            int uid = profile.uid;

            int sex = profile.sex;
            int age = profile.age;
            int constellation = profile.starSign;

            String avatarFileIds = profile.avatarFileId;
            // Only the first id in avatarFileId is used for the list avatar.
            String mainAvatar = SU.getFirstAvatarFileId(avatarFileIds);
            // Refers to the listed user's VIP end time, not the viewer's, and drives only the VIP
            // badge.
            boolean isPassEndTime = Common.isBeforeTimeInCurrent(profile.vipEnd);

            // 第一条消息，要把标题显示出来。
            if (position == 0) {
                subTitleText.setVisibility(View.VISIBLE);
            } else {
                subTitleText.setVisibility(View.GONE);
            }

            // 设置头像显示
            Bitmap contactIcon = AvatarCache.getMayDownload(uid, mainAvatar, sex,downloadCallback);
            iv_avatar.setImageBitmap(contactIcon);

            // 设置姓名显示
            if((activity.myProfile.vip > 0) && !SU.isEmpty(profile.getPossibleName()) && !activity.mIsBeforeTime) {
                tv_userName.setVisibility(View.VISIBLE);
                tv_userName.setText(profile.getPossibleName());
            }else{
                tv_userName.setVisibility(View.GONE);
            }

            // 设置其他依赖于VIP参数
            if ((activity.myProfile.vip > 0) && !activity.mIsBeforeTime) {
                layout_age_sex_parent.setVisibility(View.VISIBLE);
                //年龄设置
                tv_user_age.setText(String.valueOf(age));

                //星座设置
                final String[] constellations = Global.CONSTELLATIONS;
                // starSign is 1-based: 1 maps to constellations[0], and 12 maps to index 11 when
                // the array has twelve entries. A value of 0, a negative value, or one past the
                // array length shows constellation_error instead.
                if(constellations != null && constellations.length > 0 &&
                        constellation > 0 && constellation <= constellations.length) {
                    tv_user_constellation.setText(constellations[constellation - 1]);
                }else {
                    tv_user_constellation.setText(R.string.constellation_error);
                }
                
                //性别设置
                layout_age_sex.setBackgroundResource(sex == 2 ?
                        R.drawable.user_sex_female : R.drawable.user_sex_male);
            }else {
                layout_age_sex_parent.setVisibility(View.GONE);
            }

            // Distance is shown to every viewer, VIP or not.
            final int distance = chatFriend.location_friend_distance;
            final String msgDesc = SU.getReadableLocationDistance(activity, distance);
            tv_user_distance.setVisibility(View.VISIBLE);
            tv_user_distance.setText(msgDesc);

            final String updateTimeInfo;
            // With no location time (0 or less), a fixed text is built from "3 ", day_before and
            // online instead of calling calcLbsUpdateTime.
            if (chatFriend.locationTime > 0) {
                updateTimeInfo = SU.calcLbsUpdateTime(activity, chatFriend.locationTime);
            } else {
                updateTimeInfo = "3 " + activity.getString(R.string.day_before) + activity.getString(R.string.online);
            }
            tv_user_updateTime.setVisibility(View.VISIBLE);
            // The update time is computed for every row but is displayed only for active VIP
            // viewers; other viewers get an empty text.
            if ((activity.myProfile.vip > 0) && !activity.mIsBeforeTime) {
                tv_user_updateTime.setText(" | " + updateTimeInfo);
            }else {
                tv_user_updateTime.setText("");
            }

            // Non-VIP viewers see a generic line instead of details, chosen by sex: 2 gives the
            // girl text, anything else gives the boy text.
            if ((activity.myProfile.vip > 0) && !activity.mIsBeforeTime) {
                checkoutOfSex.setVisibility(View.GONE);
            }else {
                checkoutOfSex.setVisibility(View.VISIBLE);
                checkoutOfSex.setText(activity.getString((sex == 2) ?
                        R.string.some_one_girl_checkout_you : R.string.some_one_boy_checkout_you));
            }

            final String descString = profile.desc;
            if ((activity.myProfile.vip > 0) && !activity.mIsBeforeTime && !TextUtils.isEmpty(descString)) {
                friend_signature.setText(descString);
                friend_signature.setVisibility(View.VISIBLE);
            }else {
                friend_signature.setVisibility(View.GONE);
            }
            

            //添加监听事件
            Intent intent = new Intent();
            intent.setClass(activity, UserProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("uid", uid);
            intent.putExtra("profile", profile);
            
            around_top_Layout.setOnClickListener(activity);
            around_top_Layout.setTag(intent);

            //微博用户显示
            if ((weiboUid > 0) && !activity.mIsBeforeTime) {
                tv_user_weibo.setVisibility(View.VISIBLE);
                if (weiboVip > 0) {
                    tv_user_weibo.setImageResource(R.drawable.user_weibo_privilege);
                } else {
                    tv_user_weibo.setImageResource(R.drawable.user_weibo_binding);
                }
            } else {
                tv_user_weibo.setVisibility(View.GONE);
            }

            //人人用户显示
            if ((renrenUid > 0) && !activity.mIsBeforeTime) {
                tv_user_renren.setVisibility(View.VISIBLE);
            } else {
                tv_user_renren.setVisibility(View.GONE);
            }

            //有多张照片
            if (more_photo == 1 && !activity.mIsBeforeTime) {
                tv_user_icons.setVisibility(View.VISIBLE);
            } else {
                tv_user_icons.setVisibility(View.GONE);
            }

            //VIP用户显示
            if ((vip_status > 0) && !isPassEndTime) {
                vip_status_view.setVisibility(View.VISIBLE);
            }else {
                vip_status_view.setVisibility(View.GONE);
            }
            return convertView;

        }

    }

    /**
     * Only active VIP viewers may open a profile. containsUid returning a negative position means
     * the user is not in the friend list, so the fetchprofile action is set and the passed profile
     * is kept. Otherwise the profile extra is removed.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.around_top_layout:
                if((myProfile.vip > 0) && !mIsBeforeTime) {
                    final Intent intent = (Intent)v.getTag();
                    // 检查此防伪陌生人是否存在好友列表
                    final int uid = intent.getIntExtra("uid", 0);
                    final int pos = ChatFriend.containsUid(mContext.getContentResolver(), uid);
                    // 确保查看他的资料
                    if (pos < 0) {
                        intent.setAction("android.elvara.action.fetchprofile");
                    } else {
                        intent.removeExtra("profile");
                    }
                    startActivity(intent);
                } else {
                    showNotVipUserAlertDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses a VIP dialog that is still open so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        if (mDefineAlertDialog != null && mDefineAlertDialog.isShowing()) {
            mDefineAlertDialog.dismiss();
        }
    }

    /**
     * The own profile and VIP state are read again on every resume, so a VIP change made
     * elsewhere, such as on the pay page, takes effect on the next redraw.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        clearHeadAdvertView();
        startBindService();
        myProfile = Profile.getMyProfile(getContentResolver());
        mIsBeforeTime = Common.isBeforeTimeInCurrent(myProfile.vipEnd);

        if (mRefreshAttentionMeList) {
            mRefreshAttentionMeList = false;
            refreshAdapterView();
            refreshAttentionMeFriendNum();
        }

        // A stored flag requests a server refresh on resume; handleServiceMessage clears the flag
        // once the 1291 reply is accepted.
        if (KKPreferenceManager.getRefreshConcernedStatus()) {
            refreshConcerneds();
            mListView_attentionme.onAutoRefresh();
        }
    }
    
    /**
     * Does nothing while a command response is still pending, so repeated pulls cannot stack
     * requests. The scheduled action posts message 2, whose handler shows the timeout toast and
     * closes the refresh header.
     */
    private void refreshConcerneds() {
        if (!isWaitingCommandResponse()) {
            scheduleCommandResponse(0, new ScheduledAction() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(2);
                    }
            });
            sendMessage2Service(1288, 0, null);
        }
        
    }
    
    /**
     * Pull-to-refresh on the list takes the same path as the resume refresh.
     */
    private InertiaListView.OnRefreshListener onRefreshListener = new InertiaListView.OnRefreshListener() {
        public void onRefresh() {
            refreshConcerneds();
            }
        };

    /**
     * A 1291 reply is applied only when isCommandResponseDelayedAndMakeDefaultStatus returns
     * false. It then reloads the list, broadcasts the counts, clears the refresh flag and stores
     * the current time as the last refresh time shown in the header.
     */
    @Override
    protected void handleServiceMessage(final int msgArg1, final Object msg) {
        super.handleServiceMessage(msgArg1, msg);
        switch (msgArg1) {
            case 1291:
                if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                    refreshAdapterView();
                    refreshAttentionMeFriendNum();
                    refreshUnreadMsgNum();
                    KKPreferenceManager.setRefreshConcernedStatus(false);
                    Global.setConcernedRefreshTime(System.currentTimeMillis());
                    mListView_attentionme.onRefreshComplete(SU.calcPairChatTime(AttentionMeActivity.this, System.currentTimeMillis()));
                }
                break;
        }
    }

    /**
     * Starts an automatic refresh on the first service connection only, and only when
     * Global.isConcernedRefresh is false and no response is pending; isCreate blocks later
     * reconnects.
     */
    @Override
    protected void onServiceConnectedCallback() {
        super.onServiceConnectedCallback();
        if(!Global.isConcernedRefresh() && isCreate && !isWaitingCommandResponse()){
            isCreate = false;
            scheduleCommandResponse(0, new ScheduledAction() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(2);
                }
        });
            mListView_attentionme.onAutoRefresh();
            sendMessage2Service(1288, 0, null);
        }
    };
    
    /**
     * Broadcasts a request to recount unread notification messages after the follower list
     * changes.
     */
    private void refreshUnreadMsgNum() {
        Intent intent = new Intent("com.elvara.action.unreadNotiMsg");
        intent.putExtra("com.elvara.action.unreadNotiMsg", true);
        sendBroadcast(intent);
    }

    /**
     * Runs on the main thread and receives three messages: 2 from the scheduled timeout action,
     * MSG_REQUEST_CANCEL from onPause, and 124 from the avatar download callback.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    SU.showOwnToast(AttentionMeActivity.this, R.string.request_timeout);
                    
                    mListView_attentionme.onRefreshComplete(SU.calcPairChatTime(AttentionMeActivity.this, Global.getConcernedRefreshTime() > 0 ? Global.getConcernedRefreshTime() : System.currentTimeMillis()));
                    break;
                // Resets the pending-command state and closes the refresh header, showing the last
                // stored refresh time or now.
                case MSG_REQUEST_CANCEL:
                     isCommandResponseDelayedAndMakeDefaultStatus();
                    mListView_attentionme.onRefreshComplete(SU.calcPairChatTime(AttentionMeActivity.this, Global.getConcernedRefreshTime() > 0 ? Global.getConcernedRefreshTime() : System.currentTimeMillis()));
                    break;
                case 124:
                    refreshAdapterView();
                    refreshAttentionMeFriendNum();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Any earlier dialog is dismissed first, so at most one VIP dialog is tracked. The parent
     * activity is used as context when one exists.
     */
    private void showNotVipUserAlertDialog() {
        if (null != mDefineAlertDialog) {
            mDefineAlertDialog.dismiss();
        }
        mDefineAlertDialog =
                new CustomizedAlertDialog(
                        getParent() == null ? mContext : getParent(),
                        R.drawable.define_dialog_info_icon,
                        getString(R.string.warm_alert_info),
                        getString(R.string.only_vip_can_visit_details),
                        new CustomizedAlertDialog.OnClickYesListener() {
                            @Override
                            public void onClickYes() {
                                // The yes button opens the pay page with pay type "1" and from-app
                                // id "112".
                                goPayWebView(mContext, "1",
                                        getString(R.string.buy_vip_privilege), "112");
                            }
                        }, new CustomizedAlertDialog.OnClickNoListener() {
                            @Override
                            public void onClickNo() {
                            }
                        });
        if (mDefineAlertDialog != null) {
            showAndManageDialog(mDefineAlertDialog);
        }
        // The yes-button text is chosen after showing: renew when the VIP has lapsed, buy
        // otherwise.
        if (mIsBeforeTime) {
            mDefineAlertDialog.setYesButText(getString(R.string.renew_vip_menber));
        } else {
            mDefineAlertDialog.setYesButText(getString(R.string.buy_vip_privilege));
        }
    }
    /**
     * Builds the pay URL, for example ".../pay.html?pay_type=1&account=<id>&from_app_id=112", and
     * passes it through WebHelper.buildDefaultWebappUrl. from_app_id is left out when the id is
     * empty or equals "undefined" in any letter case. A null payName is sent as "".
     */
    public static void goPayWebView(Context context, final String payType, final String payName, final String fromAppId) {
        String url = ServerAddress.getAppServer() + "/pay.html?pay_type=" + payType
                + "&account=" + Global.getUserAcountID();
        if (!SU.isEmpty(fromAppId) && !"undefined".equalsIgnoreCase(fromAppId)) {
            url = url + "&from_app_id=" + fromAppId;
        }
        url = WebHelper.buildDefaultWebappUrl(context, url, 0);

        final Intent intent = new Intent(context, WebPayActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("name", payName == null ? "" : payName);
        context.startActivity(intent);
    }

    @Override
    protected String getActionName() {
        return "friends";
    }

    /**
     * Posting MSG_REQUEST_CANCEL on pause closes a spinning refresh header and resets the pending
     * command, so a reply that arrives while paused can be discarded.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        mHandler.sendEmptyMessage(MSG_REQUEST_CANCEL);
    }

    /**
     * Settings is started with request code LOGOUT; when it returns any data, this activity
     * finishes, sends command 1191 to the service and returns to the login screen.
     */
    public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case LOGOUT:
                if (data != null) {
                    finish();
                    sendMessage2Service(1191, 0, null);
                    Common.logoutToLogin(mContext);
                }
            break;
        }
    }

    /**
     * Applies a sort choice only when the activity is hosted in a parent. The choice is saved and
     * the list reloaded, but non-VIP viewers still get add-time order. Unknown values are ignored.
     */
    public void withConditionRefreshView(final int conditionType) {
        Log.d(TAG, "withConditionRefreshView type is :"+conditionType);
        if (this.getParent() != null) {
            switch (conditionType) {
                case SORT_FRIEND_BY_DISTANCE:
                    KKPreferenceManager.setAttentionMeFriendSortState(SORT_FRIEND_BY_DISTANCE);
                    refreshAdapterView();
                    refreshAttentionMeFriendNum();
                    break;
                case SORT_FRIEND_BY_LOGIN_TIME:
                    KKPreferenceManager.setAttentionMeFriendSortState(SORT_FRIEND_BY_LOGIN_TIME);
                    refreshAdapterView();
                    refreshAttentionMeFriendNum();
                    break;
                case SORT_FRIEND_BY_ADD_ORDER:
                    KKPreferenceManager.setAttentionMeFriendSortState(SORT_FRIEND_BY_ADD_ORDER);
                    refreshAdapterView();
                    refreshAttentionMeFriendNum();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, OPTIONS_MENU_SETTING, 0, R.string.menu_settings).setIcon(R.drawable.setting_icon);
        menu.add(0, OPTIONS_MENU_EXIT_APPLICATION, 0, R.string.menu_exit_application).setIcon(R.drawable.exit_application);
        return true;
    }

    /**
     * Settings is started through the parent when one exists, so that the parent receives the
     * LOGOUT result.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case OPTIONS_MENU_SETTING:
                final Intent intent = new Intent(mContext, SettingsActivity.class);
                if (getParent() != null) {
                    getParent().startActivityForResult(intent, LOGOUT);
                } else {
                    startActivityForResult(intent, LOGOUT);
                }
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
     * The container is always emptied first, so the top bar is never added twice.
     */
    @Override
    protected void refreshAdTobView() {
        if (mListTopBarView.getVisibility() == View.VISIBLE) {
            mHeadViewContainer.removeAllViews();
            mHeadViewContainer.addView(mListTopBarView);
        } else {
            mHeadViewContainer.removeAllViews();
        }
    }

    /**
     * Hands the top bar view to AdShowManage; refreshAdTobView later attaches or detaches it
     * according to its visibility.
     */
    @Override
    protected void initAdTopView(AdShowManage adShowManage) {
        if (adShowManage != null) {
            adShowManage.setTopAdBar(mListTopBarView);
        }
    }
}
