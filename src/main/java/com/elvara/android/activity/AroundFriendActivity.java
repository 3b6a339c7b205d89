package com.elvara.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.KKApplication;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.InertiaListView;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.PassThroughInfo;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.LocationHelper;
import com.elvara.android.helper.RequestBuilder;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.breq.LbsSearchRequest;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.utils.ScheduledAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Tab 0 of MainTabActivity (action name "lbs"): the users near me, or near the pass-through place
 * while one is chosen, nearest first. A search is an LBS business request (type 5, LbsSearchRequest)
 * with the sex and online-time filters kept in KKPreferenceManager; the service stores the users
 * it gets in chat_friend and answers 1246 (stored), 1247 (nobody more), 1245 (failed) or 1274
 * (storing failed). The list is then read back with ChatFriend.getAroundFriendList. Pages hold 20
 * users; the footer asks for the next page while fewer than the server's total are shown.
 */
public class AroundFriendActivity extends BaseActivity {

    private static final String TAG = "AroundFriendActivity";

    /**
     * Set by screens that open the main tabs (login, launch, pass-through, notifications) so
     * that this list is searched again the next time it connects to the service.
     */
    public static boolean isNeedRefresh = false;

    /**
     * Set by PassThroughActivity after a place was chosen: the list of the old place is dropped
     * and the title shows the new place when this screen is shown again.
     */
    public static boolean isFromPassThroughActivity = false;

    private static final int PAGE_SIZE = 20;

    /** Request code for SettingsActivity; RESULT_OK with data means logout. */
    private static final int LOGOUT = 405;

    private static final int OPTIONS_MENU_SETTING = 0;
    private static final int OPTIONS_MENU_EXIT_APPLICATION = 1;

    /** Handler messages. 124 comes from the avatar download callback. */
    private static final int MSG_REFRESH_LIST = 124;
    private static final int MSG_GOT_LOCATION = 20;
    private static final int MSG_HTTP_ERROR = 22;

    /** Online-time filter, as stored by KKPreferenceManager.setLBSOnlineTimeUIIndex. */
    private static final int TIME_INDEX_HOUR = 0;
    private static final int TIME_INDEX_DAY = 1;
    private static final int TIME_INDEX_ALL = 2;

    private Context mContext;
    private TextView mTitleView;
    private TextView mSubTitleView;
    private Button mBackLocationButton;
    private InertiaListView mListView;
    private View mFooterView;
    private Button mMoreButton;
    private ProgressBar mFooterProgress;
    private TextView mFooterText;
    private View mWaitLayout;
    private View mGetLayout;
    private TextView mEmptyInfo;
    private Dialog mFilterDialog;

    private final ArrayList<ChatFriend> mAroundFriendList = new ArrayList<ChatFriend>();
    private AroundFriendAdapter mAdapter;
    private int mCurrentPage = 1;
    private boolean mIsRequesting = false;
    /** The first service connection of this instance searches when nothing is stored yet. */
    private boolean mIsFirstConnection = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        setContentView(R.layout.around_friend);
        findViewById(R.id.around_friend_container).setBackgroundDrawable(Common.setModeREPEAT(this,
                R.drawable.all_bg_repeat_icon, 1));
        // Inside the tab host the parent is the window owner for dialogs.
        mContext = getParent() != null ? getParent() : this;
        initTitleView();
        initListView();
        initEmptyView();
        loadLocalList();
        updateView();
    }

    private void initTitleView() {
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mTitleView = (TextView) findViewById(R.id.view_title);
        mSubTitleView = (TextView) findViewById(R.id.city_details_dist);

        Button filterButton = Common.getFunctionBut(this, R.string.around_btn_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });
        ((LinearLayout) findViewById(R.id.add_rightView)).addView(filterButton, lParams);

        // Leaves the pass-through place and searches around my own location again.
        mBackLocationButton = Common.getFunctionBut(this, R.string.come_back);
        mBackLocationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PassThroughInfo.setPassThroughing(false);
                PassThroughInfo.setmCurrentPassInfo(null);
                updateTitle();
                refresh();
            }
        });
        ((LinearLayout) findViewById(R.id.add_leftView)).addView(mBackLocationButton, lParams);
        updateTitle();
    }

    private void updateTitle() {
        if (PassThroughInfo.isPassThroughing() && PassThroughInfo.getmCurrentPassInfo() != null) {
            mTitleView.setText(getString(R.string.pass_through_near, PassThroughInfo.getCurrentPassCity(getApplicationContext())));
            mTitleView.setTextSize(14.0F);
            mSubTitleView.setText(PassThroughInfo.getCurrentPassAddress(getApplicationContext()));
            mSubTitleView.setVisibility(View.VISIBLE);
            mBackLocationButton.setVisibility(View.VISIBLE);
        } else {
            mTitleView.setText(R.string.location_friend_title);
            mTitleView.setTextSize(20.0F);
            mSubTitleView.setVisibility(View.GONE);
            mBackLocationButton.setVisibility(View.GONE);
        }
    }

    private void initListView() {
        mFooterView = LayoutInflater.from(this).inflate(R.layout.around_friend_list_footer, null);
        mFooterView.setBackgroundResource(R.drawable.list_item_selector);
        mMoreButton = (Button) mFooterView.findViewById(R.id.btn_footMsg);
        mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.progressBar_getting);
        mFooterText = (TextView) mFooterView.findViewById(R.id.textView_footMsg);
        if (!Config.isRecorderNewNeeded()) {
            mFooterProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar));
        }
        mMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mIsRequesting) {
                    return;
                }
                mCurrentPage++;
                setFooterViewContent(true);
                sendLbsSearchRequest(mCurrentPage);
            }
        });

        mAdapter = new AroundFriendAdapter(this, mAroundFriendList);
        mListView = (InertiaListView) findViewById(R.id.listView_aroundFriend);
        mListView.setRefreshTime(SU.calcPairChatTime(this, KKPreferenceManager.getAroundLastFetchTime()));
        mListView.setOnRefreshListener(new InertiaListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh();
            }
        });
        mListView.addFooterView(mFooterView);
        mListView.setDividerHeight(0);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof ChatFriend) {
                    goUserProfile((ChatFriend) item);
                }
            }
        });
    }

    private void initEmptyView() {
        mWaitLayout = findViewById(R.id.around_friend_wait_layout);
        mGetLayout = findViewById(R.id.around_friend_get_layout);
        mEmptyInfo = (TextView) findViewById(R.id.around_friend_empty);
        findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        startBindService();
        if (isFromPassThroughActivity) {
            isFromPassThroughActivity = false;
            mAroundFriendList.clear();
            mAdapter.notifyDataSetChanged();
        } else if (!mIsRequesting) {
            // Replies that came while another tab was shown were stored but not delivered here.
            loadLocalList();
        }
        updateTitle();
        updateView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The service callback goes away with the binding, so a pending search is given up here.
        if (mIsRequesting) {
            isCommandResponseDelayedAndMakeDefaultStatus();
            finishRequest();
        }
    }

    /**
     * A search runs on the first connection when nothing is stored, when a caller asked for it
     * through isNeedRefresh, or when the pass-through place changed on another screen.
     */
    @Override
    protected void onServiceConnectedCallback() {
        super.onServiceConnectedCallback();
        boolean firstWithEmptyList = mIsFirstConnection && mAroundFriendList.isEmpty();
        mIsFirstConnection = false;
        if (isNeedRefresh || PassThroughInfo.getPassThroughDiff() || firstWithEmptyList) {
            isNeedRefresh = false;
            PassThroughInfo.setpassThroughDiff(false);
            refresh();
        }
    }

    @Override
    protected void handleServiceMessage(int command, Object msgData) {
        super.handleServiceMessage(command, msgData);
        switch (command) {
        case 1246: // LBS_SEARCH_HAVE_FRIEND: this page is stored in chat_friend
            isCommandResponseDelayedAndMakeDefaultStatus();
            finishRequest();
            loadLocalList();
            updateView();
            break;
        case 1247: // LBS_SEARCH_NO_FRIEND
            isCommandResponseDelayedAndMakeDefaultStatus();
            finishRequest();
            if (mCurrentPage == 1) {
                mAroundFriendList.clear();
                mAdapter.notifyDataSetChanged();
            }
            mFooterView.setVisibility(View.GONE);
            mEmptyInfo.setText(R.string.not_find_friend);
            updateView();
            break;
        case 1245: // LBS_SEARCH_FAIL
        case 1274: // LBS_FRIEND_BATCH_FAIL
            isCommandResponseDelayedAndMakeDefaultStatus();
            requestFailed(R.string.data_error_alert);
            break;
        default:
            break;
        }
    }

    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_REFRESH_LIST:
                mAdapter.notifyDataSetChanged();
                break;
            case MSG_GOT_LOCATION:
                KKPreferenceManager.setAroundCurrentGeo((GeoPoint) msg.obj);
                // onPause gives the search up when the fix comes after the tab was left.
                if (mIsRequesting) {
                    sendLbsSearchRequest(1);
                }
                break;
            case MSG_HTTP_ERROR:
                requestFailed(R.string.http_time_out);
                SU.showOwnToast(AroundFriendActivity.this, R.string.request_timeout);
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected String getActionName() {
        return ActionName.LBS_ACTION;
    }

    /**
     * Searches again from page 1: around the pass-through place when one is chosen, otherwise
     * around a fresh location fix.
     */
    private void refresh() {
        if (mIsRequesting) {
            return;
        }
        mIsRequesting = true;
        mCurrentPage = 1;
        mGetLayout.setVisibility(View.GONE);
        if (mAroundFriendList.isEmpty()) {
            mWaitLayout.setVisibility(View.VISIBLE);
        } else {
            mListView.onAutoRefresh();
        }
        if (PassThroughInfo.isPassThroughing() && PassThroughInfo.getmCurrentPassInfo() != null) {
            sendLbsSearchRequest(1);
        } else {
            KKApplication kkApp = (KKApplication) getApplication();
            kkApp.setBaiduLocListener(new KKApplication.BaiduLocListener() {

                @Override
                public void onGetBDLocResult(int type, BDLocation location, GeoPoint geoPoint) {
                    Log.v(TAG, "got location - " + type + " " + geoPoint);
                    mHandler.obtainMessage(MSG_GOT_LOCATION, geoPoint).sendToTarget();
                }
            });
            kkApp.startGetLocation();
        }
    }

    /**
     * Sends one LBS search page. The page number goes to Global first, because the service clears
     * the stored nearby users when it stores the first user of page 1.
     */
    private void sendLbsSearchRequest(int page) {
        mIsRequesting = true;
        KKPreferenceManager.setAroundLastFetchTime(System.currentTimeMillis());
        double[] latAndLng = null;
        int isThrough = 0;
        if (PassThroughInfo.isPassThroughing() && PassThroughInfo.getmCurrentPassInfo() != null) {
            isThrough = 1;
            latAndLng = new double[] { Double.parseDouble(PassThroughInfo.getmCurrentPassInfo().passLat),
                    Double.parseDouble(PassThroughInfo.getmCurrentPassInfo().passLng) };
        } else {
            GeoPoint geoPoint = KKPreferenceManager.getAroundCurrentGeo();
            if (geoPoint != null) {
                latAndLng = LocationHelper.getLatAndLngByGeo(geoPoint);
            }
        }
        // With no location at all the search is sent with 0,0, as at registration.
        if (latAndLng == null) {
            latAndLng = new double[] { 0, 0 };
        }
        String reqStr = RequestBuilder.buildLbsSearchReqStr(Global.getCommonUid(), latAndLng[1], latAndLng[0], 0, page,
                PAGE_SIZE, KKPreferenceManager.getLBSFilterSex(), 1, 0, 1, 0, isThrough, getFilterOnlineSeconds());
        Global.setLocationCurrentPage(page);
        BusinessRequestCommand command = new BusinessRequestCommand(5, new LbsSearchRequest(reqStr));
        sendMessage2Service(1110, 3, command);

        scheduleCommandResponse(0, new ScheduledAction() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(MSG_HTTP_ERROR);
            }
        });
    }

    /**
     * The online-time filter as the request's update_time: seen within the last hour, within the
     * last day, or 0 for no limit.
     */
    private static int getFilterOnlineSeconds() {
        switch (KKPreferenceManager.getLBSOnlineTimeUIIndex()) {
        case TIME_INDEX_HOUR:
            return 3600;
        case TIME_INDEX_DAY:
            return 24 * 3600;
        default:
            return 0;
        }
    }

    private void finishRequest() {
        mIsRequesting = false;
        mWaitLayout.setVisibility(View.GONE);
        mListView.onRefreshComplete(SU.calcPairChatTime(this, KKPreferenceManager.getAroundLastFetchTime()));
        setFooterViewContent(false);
    }

    private void requestFailed(int emptyInfoRes) {
        // A failed "more" page is asked for again by the next tap.
        if (mCurrentPage > 1) {
            mCurrentPage--;
        }
        finishRequest();
        mEmptyInfo.setText(emptyInfoRes);
        updateView();
    }

    private void loadLocalList() {
        mAroundFriendList.clear();
        mAroundFriendList.addAll(ChatFriend.getAroundFriendList(getContentResolver()));
        mAdapter.notifyDataSetChanged();
        mFooterView.setVisibility(mAroundFriendList.size() < Global.getLocationFriendCount() ? View.VISIBLE : View.GONE);
    }

    /**
     * The list when it has users; otherwise the waiting block while a search runs, or the empty
     * text with the retry button.
     */
    private void updateView() {
        if (!mAroundFriendList.isEmpty()) {
            mListView.setVisibility(View.VISIBLE);
            mGetLayout.setVisibility(View.GONE);
            mWaitLayout.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            mWaitLayout.setVisibility(mIsRequesting ? View.VISIBLE : View.GONE);
            mGetLayout.setVisibility(mIsRequesting ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * true while a page loads: the progress and its text replace the "more" button.
     */
    private void setFooterViewContent(boolean isProgress) {
        mMoreButton.setVisibility(isProgress ? View.GONE : View.VISIBLE);
        mFooterProgress.setVisibility(isProgress ? View.VISIBLE : View.GONE);
        mFooterText.setVisibility(isProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * The sex filter (all, male, female) and the online-time filter (last hour, last day, any
     * time). Confirming stores both and searches again when either changed.
     */
    private void showFilterDialog() {
        if (mFilterDialog != null) {
            mFilterDialog.dismiss();
        }
        mFilterDialog = new Dialog(mContext, R.style.filter_dialog_style);
        mFilterDialog.setContentView(R.layout.around_filter_dialog);
        final RadioGroup sexGroup = (RadioGroup) mFilterDialog.findViewById(R.id.sex_filter_group);
        final RadioGroup timeGroup = (RadioGroup) mFilterDialog.findViewById(R.id.appear_time_group);
        final int oldSex = KKPreferenceManager.getLBSFilterSex();
        final int oldTimeIndex = KKPreferenceManager.getLBSOnlineTimeUIIndex();
        switch (oldSex) {
        case 1:
            sexGroup.check(R.id.look_male_user_radio);
            break;
        case 2:
            sexGroup.check(R.id.look_female_user_radio);
            break;
        default:
            sexGroup.check(R.id.look_sexall_user_radio);
            break;
        }
        switch (oldTimeIndex) {
        case TIME_INDEX_HOUR:
            timeGroup.check(R.id.look_hour_user_radio);
            break;
        case TIME_INDEX_DAY:
            timeGroup.check(R.id.look_day_user_radio);
            break;
        default:
            timeGroup.check(R.id.look_all_day_user_radio);
            break;
        }
        mFilterDialog.findViewById(R.id.comfirm_filter_but).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int sex;
                switch (sexGroup.getCheckedRadioButtonId()) {
                case R.id.look_male_user_radio:
                    sex = 1;
                    break;
                case R.id.look_female_user_radio:
                    sex = 2;
                    break;
                default:
                    sex = 0;
                    break;
                }
                int timeIndex;
                switch (timeGroup.getCheckedRadioButtonId()) {
                case R.id.look_hour_user_radio:
                    timeIndex = TIME_INDEX_HOUR;
                    break;
                case R.id.look_day_user_radio:
                    timeIndex = TIME_INDEX_DAY;
                    break;
                default:
                    timeIndex = TIME_INDEX_ALL;
                    break;
                }
                mFilterDialog.dismiss();
                if (sex != oldSex || timeIndex != oldTimeIndex) {
                    KKPreferenceManager.setLBSFilterSex(sex);
                    KKPreferenceManager.setLBSOnlineTimeUIIndex(timeIndex);
                    refresh();
                }
            }
        });
        showAndManageDialog(mFilterDialog);
    }

    private void goUserProfile(ChatFriend chatFriend) {
        Intent intent = new Intent();
        intent.setClass(this, UserProfileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("uid", chatFriend.uid);
        startActivity(intent);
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
        super.onDestroy();
    }

    /**
     * One around_friend_item row per user: avatar, VIP mark, name, "friend" tag, photo/weibo/
     * renren marks, age and star sign on the sex colour, distance, last location time and
     * signature.
     */
    static class AroundFriendAdapter extends BaseAdapter {

        final WeakReference<AroundFriendActivity> mActivity;
        private final ArrayList<ChatFriend> mFriends;

        final UserPhotoManager.DownloadCallback downloadCallback = new UserPhotoManager.DownloadCallback() {

            @Override
            public void onSucceed(String fileId) {
                AroundFriendActivity activity = mActivity.get();
                if (activity != null) {
                    activity.mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                }
            }

            @Override
            public void onFailed(String fileId) {
            }
        };

        AroundFriendAdapter(AroundFriendActivity activity, ArrayList<ChatFriend> friends) {
            mActivity = new WeakReference<AroundFriendActivity>(activity);
            mFriends = friends;
        }

        @Override
        public int getCount() {
            return mFriends.size();
        }

        @Override
        public Object getItem(int position) {
            return mFriends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AroundFriendActivity activity = mActivity.get();
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.around_friend_item, parent, false);
            }
            ChatFriend chatFriend = mFriends.get(position);
            Profile profile = chatFriend.profile;

            ImageView avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);
            ImageView vipView = (ImageView) convertView.findViewById(R.id.display_vip_view);
            TextView nameView = (TextView) convertView.findViewById(R.id.tv_userName);
            TextView typeView = (TextView) convertView.findViewById(R.id.tv_user_type);
            ImageView iconsView = (ImageView) convertView.findViewById(R.id.tv_user_icons);
            ImageView weiboView = (ImageView) convertView.findViewById(R.id.tv_user_weibo);
            ImageView renrenView = (ImageView) convertView.findViewById(R.id.tv_user_renren);
            LinearLayout ageSexLayout = (LinearLayout) convertView.findViewById(R.id.layout_age_sex);
            TextView ageView = (TextView) convertView.findViewById(R.id.tv_user_age);
            TextView constellationView = (TextView) convertView.findViewById(R.id.tv_user_constellation);
            TextView distanceView = (TextView) convertView.findViewById(R.id.tv_user_desc);
            TextView updateTimeView = (TextView) convertView.findViewById(R.id.tv_update_time_info);
            TextView signatureView = (TextView) convertView.findViewById(R.id.friend_list_signature);

            nameView.setText(chatFriend.getPossibleName());
            typeView.setText(chatFriend.friendType == ChatFriend.TYPE_FRIEND ? activity.getString(R.string.myFriend) : "");
            distanceView.setText(SU.getReadableLocationDistance(activity, chatFriend.location_friend_distance));
            String updateTimeInfo;
            if (chatFriend.locationTime > 0) {
                updateTimeInfo = SU.calcLbsUpdateTime(activity, chatFriend.locationTime);
            } else {
                updateTimeInfo = "3 " + activity.getString(R.string.day_before) + activity.getString(R.string.online);
            }
            updateTimeView.setText(new StringBuilder(" | ").append(updateTimeInfo).toString());

            if (profile == null) {
                avatarView.setImageBitmap(AvatarCache.getMayDownload(chatFriend.uid, null, 0, downloadCallback));
                vipView.setVisibility(View.GONE);
                iconsView.setVisibility(View.GONE);
                weiboView.setVisibility(View.GONE);
                renrenView.setVisibility(View.GONE);
                ageSexLayout.setVisibility(View.GONE);
                signatureView.setVisibility(View.GONE);
                return convertView;
            }

            Bitmap avatar = AvatarCache.getMayDownload(chatFriend.uid, SU.getFirstAvatarFileId(profile.avatarFileId),
                    profile.sex, downloadCallback);
            avatarView.setImageBitmap(avatar);

            vipView.setVisibility(profile.vip > 0 && !Common.isBeforeTimeInCurrent(profile.vipEnd) ? View.VISIBLE : View.GONE);
            iconsView.setVisibility(profile.morePhoto == 1 ? View.VISIBLE : View.GONE);
            if (profile.getWeiboUid() > 0L) {
                weiboView.setVisibility(View.VISIBLE);
                weiboView.setImageResource(profile.weiboVip > 0 ? R.drawable.user_weibo_privilege : R.drawable.user_weibo_binding);
            } else {
                weiboView.setVisibility(View.GONE);
            }
            renrenView.setVisibility(profile.getRenrenUid() > 0L ? View.VISIBLE : View.GONE);

            if (profile.age > 0) {
                ageSexLayout.setVisibility(View.VISIBLE);
                ageSexLayout.setBackgroundResource(profile.sex == 2 ? R.drawable.user_sex_female : R.drawable.user_sex_male);
                ageView.setText(String.valueOf(profile.age));
                String[] constellations = Global.CONSTELLATIONS;
                int constellation = profile.starSign;
                if (constellations != null && constellation > 0 && constellation <= constellations.length) {
                    constellationView.setText(constellations[constellation - 1]);
                } else {
                    constellationView.setText(R.string.constellation_error);
                }
            } else {
                ageSexLayout.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(profile.desc)) {
                signatureView.setVisibility(View.GONE);
            } else {
                signatureView.setText(profile.desc);
                signatureView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
}
