/*
 * Shows a pull-to-refresh, paged list of updates: either updates around the user's location (or
 * around a chosen pass-through place), or updates from followed users, depending on an int intent
 * extra. sendUpdatesInfoQueryRequest sends a business request through the bound service. It stores
 * the request's iq id both locally and in IqIdSynchronizer, and schedules a timeout that posts
 * MSG_HTTP_ERROR. handleServiceMessage accepts a reply only when those ids match, parses it, and
 * refreshes the adapter, the empty panel and the header and footer. Refresh, the footer "more"
 * button, the wheel buttons and the reply handler all share mCurrentPage and isClearData, which
 * decide whether a page-1 reply replaces the list or is appended to it.
 */
package com.elvara.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.AddressAdapter;
import com.elvara.android.components.CityAdapter;
import com.elvara.android.components.EmotionParser;
import com.elvara.android.components.InertiaListView;
import com.elvara.android.components.LatentDynamicRow;
import com.elvara.android.components.PhotoLoader;
import com.elvara.android.components.wheel.OnWheelChangedListener;
import com.elvara.android.components.wheel.OnWheelScrollListener;
import com.elvara.android.components.wheel.WheelView;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.PassThroughInfo;
import com.elvara.android.data.UpdateInfo;
import com.elvara.android.data.UpdatesDetailInfo;
import com.elvara.android.helper.IqIdSynchronizer;
import com.elvara.android.helper.LocationHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.breq.UpdatesInfoQueryRequest;
import com.elvara.im.protocol.bresp.UpdatesInfoQueryResponse;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.utils.ScheduledAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 周边动态activity
 */
public class AroundLatentDynamicActivity extends BaseActivity implements LatentDynamicRow.LatentCallback {
    /**
     * What codes for mHandler; every header and footer visibility change is routed through these
     * messages.
     */
    private static final int MSG_SET_HEAD = 20;
    private static final int MSG_SET_FOOTER = 21;
    private static final int MSG_HTTP_ERROR = 22;
    /**
     * Intent extra key read by initIntentData to choose around mode or followed-users mode.
     */
    private static final String INTENT_PUT_NAME = "dynamic";
    private InertiaListView mListView_aroundDyanamic;
    private LinearLayout mEmptyLayout;
    private LinearLayout mEmptyGetLayout;
    private Button mEmptyRefresh;
    private TextView mEmptyInfo;
    private View mView_footListView;
    private static final String TAG = "AroundLatentDynamicActivity";
    private TextView mTextView_footer_msg;
    private ProgressBar mProgressBar_footer_getting;
    private Button seeMoreFriend;
    /**
     * Written in getView for each row and read at once when that row's LatentDynamicRow is built;
     * true when the row's uid differs from Global.getCommonUid().
     */
    private static boolean isFriendSpace = false;
    private ProgressBar mRefreshProgressBar;
    /**
     * The same list instance is handed to DynamicAdapter, so items added or cleared here show up
     * after notifyDataSetChanged.
     */
    private ArrayList<UpdateInfo> mUpdatesInfos = null;
    /**
     * Rebuilt from mUpdatesInfos on every accepted reply; jumpDetailInfo searches it and passes it
     * to the detail screen.
     */
    private ArrayList<UpdatesDetailInfo> mUpdatesDetailInfos = null;
    /**
     * 1-based page of the last request; the footer raises it, refresh and the wheel buttons reset
     * it to 1, and a timeout lowers it again.
     */
    private int mCurrentPage = 1;
    /**
     * When set, the next reply handled while mCurrentPage is 1 empties the list before the new
     * items are added.
     */
    private boolean isClearData = false;
    /**
     * Makes onServiceConnectedCallback send the first page-1 request only once per activity
     * instance, even though each onResume binds again.
     */
    private boolean isOnCreate = false;
    private View btContainer;
    private View container;
    private View mTitleContainLayout;
    private ImageView smallTriangleView;
    private WheelView citys_list;
    private WheelView distic;
    private TextView titleTextView;
    private TextView mSubTitleTextView;
    private CityAdapter mCityAdapter;
    /**
     * Iq id of this activity's latest request, compared with
     * IqIdSynchronizer.LASTEST_QUERY_UPDATES to drop stale replies.
     */
    private int mUpdatesInfoIqId = 0;
    private final PhotoLoader mPhotoLoader = new PhotoLoader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.around_dynamic);
        titleTextView = (TextView) findViewById(R.id.view_title);
        mSubTitleTextView = (TextView) findViewById(R.id.city_details_dist);
        mTitleContainLayout = findViewById(R.id.add_centerView);
        ((RelativeLayout) findViewById(R.id.around_latentdynamic_top_layout)).setBackgroundDrawable(Common
                .setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1));
        // Must run before anything calls isAround, because intentDynamic decides the mode for
        // onResume, requests and replies.
        initIntentData();
        // Created before the list exists, because DynamicAdapter.getView reads
        // activity.mEmotionParser for every row.
        mEmotionParser = new EmotionParser(getApplicationContext());
        initView();
        // Creates mRefreshProgressBar, which the refresh listener, mHandler and
        // setFooterViewContent all touch.
        initTitleButton();
        // Also sets smallTriangleView and the title click listener, which onResume changes in
        // followed-users mode, so it has to run in onCreate.
        initWheelView(false);

    }

    private void initIntentData() {
        final Intent intent = getIntent();
        if (intent != null) {
            // A missing extra falls back to INTENT_SHOW_AROUND_DYNAMIC, so the screen opens in
            // around mode by default.
            intentDynamic = intent.getIntExtra(INTENT_PUT_NAME, INTENT_SHOW_AROUND_DYNAMIC);
        } else {
            finish();
        }
    }

    /**
     * Any extra value other than INTENT_SHOW_AROUND_DYNAMIC selects followed-users mode.
     */
    private boolean isAround() {
        return intentDynamic == INTENT_SHOW_AROUND_DYNAMIC;
    }

    private void initListView() {
        // The footer view has to exist before addFooterView is called below.
        initListFootView();
        mUpdatesInfos = new ArrayList<UpdateInfo>();
        mDynamicAdapter = new DynamicAdapter(this, mUpdatesInfos);
        mListView_aroundDyanamic = (InertiaListView) findViewById(R.id.listView_aroundFriend);
        // The pull header shows a relative time computed from the fetch time that
        // sendUpdatesInfoQueryRequest stores in preferences.
        mListView_aroundDyanamic.setRefreshTime(SU.calcPairChatTime(this, KKPreferenceManager
                .getDynamicLastFetchTime()));
        mListView_aroundDyanamic.setOnRefreshListener(onRefreshListener);
        mListView_aroundDyanamic.addFooterView(mView_footListView);
        mListView_aroundDyanamic.setDividerHeight(0);
        mListView_aroundDyanamic.setAdapter(mDynamicAdapter);
    }

    /**
     * 初始化view
     */
    private void initView() {
        mEmptyLayout = (LinearLayout) findViewById(R.id.layout_empty);
        mEmptyLayout.setVisibility(View.GONE);
        mEmptyGetLayout = (LinearLayout) findViewById(R.id.dynamic_get_layout);
        mEmptyGetLayout.setVisibility(View.GONE);
        mEmptyRefresh = (Button) findViewById(R.id.btn_refresh);

        mEmptyInfo = (TextView) findViewById(R.id.tv_empty_info);
        mEmptyInfo.setText(R.string.around_updates_empty);
        // The retry button hides the retry panel, shows a progress dialog and asks for page 1
        // again.
        mEmptyRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mEmptyGetLayout.setVisibility(View.GONE);
                showProgressDialog(AroundLatentDynamicActivity.this, 0, null, true);
                sendUpdatesInfoQueryRequest(1);
            }
        });
        initListView();

    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
        // Any page-1 reply that comes in after returning to the screen replaces the old list
        // instead of being appended to it.
        isClearData = true;

        // bind service
        startBindService();

        // In around mode the title shows the pass-through city and address. In followed-users mode
        // the title click and its background are removed, so the city picker cannot be opened.
        if (isAround()) {
            startPassThrough();
        } else {
            mTitleContainLayout.setOnClickListener(null);
            mTitleContainLayout.setBackgroundDrawable(null);
            smallTriangleView.setVisibility(View.GONE);
            titleTextView.setText(R.string.attention_dynamic);
        }
    }

    @Override
    protected void handleServiceMessage(final int msgArg1, final Object msg) {
        super.handleServiceMessage(msgArg1, msg);
        // Only arg 1204 is handled here; every other service message is left to the base class.
        switch (msgArg1) {
        case 1204:
            // Replies are processed only when this base-class check returns false.
            if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                // A reply is accepted only when this activity's latest request id is still the
                // global latest. Replies to older requests, or replies that arrive after another
                // request overwrote the global id, are ignored.
                if (mUpdatesInfoIqId == IqIdSynchronizer.LASTEST_QUERY_UPDATES) {
                    if (msg != null) {
                        final UpdatesInfoQueryResponse updatesInfoQueryResponse = (UpdatesInfoQueryResponse) msg;
                        // processUpdateInfo may clear mUpdatesInfos before it returns, and addAll
                        // then appends to that same list. For example, with 40 items shown, a
                        // pull-to-refresh reply of 20 items leaves 20 items; a page-2 reply of 20
                        // items leaves 60.
                        mUpdatesInfos.addAll(processUpdateInfo(updatesInfoQueryResponse));
                        dismissDialog(mProgressDialog);
                    } else {
                        Log.v(TAG, "msg is null");
                    }

                    if (mUpdatesDetailInfos == null) {
                        mUpdatesDetailInfos = new ArrayList<UpdatesDetailInfo>();
                    }

                    // The detail list is rebuilt from scratch, so it always matches the full list
                    // rather than only the latest page.
                    mUpdatesDetailInfos.clear();
                    mUpdatesDetailInfos.addAll(UpdatesDetailInfo.filterUpdatesInfo(mUpdatesInfos));

                    mDynamicAdapter.notifyDataSetChanged();
                    // The empty text is chosen by mode; it is only seen when UpdateView shows the
                    // empty panel.
                    if (mUpdatesInfos.size() == 0) {
                        mEmptyInfo.setText(R.string.attention_updates_empty);
                        if (isAround()) {
                            mEmptyInfo.setText(R.string.around_updates_empty);
                        }
                    }
                    // With false, the header is hidden one second later through the delayed
                    // MSG_SET_HEAD message.
                    UpdateView(false, getString(R.string.dynamic_pull_ok));
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Item count reported by the last parsed reply; mHandler shows the footer "more" button only
     * when this equals 20.
     */
    private int mCount;

    /**
     * A non-empty list shows the list and routes the header change through mHandler. An empty list
     * hides the list, shows the empty panel with its retry button and closes the progress dialog,
     * and it leaves the header untouched.
     */
    private void UpdateView(boolean isShowHead, String msg) {
        if (mUpdatesInfos.size() > 0) {
            setHeaderMsg(isShowHead, msg);
            mListView_aroundDyanamic.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        } else {
            mListView_aroundDyanamic.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mEmptyGetLayout.setVisibility(View.VISIBLE);
            dismissDialog(mProgressDialog);
        }
    }

    private ArrayList<UpdateInfo> processUpdateInfo(UpdatesInfoQueryResponse updatesInfoQueryResponse) {
        final ArrayList<UpdateInfo> updateInfos = new ArrayList<UpdateInfo>();
        try {
            // The JSON array is parsed only when the reported count is positive; the loop then
            // walks the array's own length, not count.
            mCount = updatesInfoQueryResponse.count;
            if (mCount > 0) {
                final JSONArray jsonArray = new JSONArray(updatesInfoQueryResponse.updatesInfoJsonStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    final UpdateInfo updateInfo = UpdateInfo.parserJsonObject(jsonArray.optJSONObject(i));
                    updateInfos.add(updateInfo);
                }
            }
            Log.v(TAG, "==========get updateInfos count  -- " + mCount);

        } catch (JSONException e) {
            // If the JSON string fails to parse, an empty list is returned, and the clear step
            // below still runs.
            e.printStackTrace();
        }
        // The old list is cleared only for a page-1 reply while a clear is pending, so an empty
        // result also replaces the items shown; isClearData stays set until a page 1 arrives.
        if (isClearData && (mCurrentPage == 1)) {
            Log.v(TAG, "================== clear around dynamic data=============");
            mUpdatesInfos.clear();
            isClearData = false;
        }

        return updateInfos;
    }

    /**
     * override to get the binder service to handler data.
     */
    @Override
    protected void onServiceConnectedCallback() {
        // Each onResume binds the service again, so this callback can run many times; isOnCreate
        // limits the first request to the first connection.
        super.onServiceConnectedCallback();
        if (!isOnCreate) {
            //the first time to refresh
            sendUpdatesInfoQueryRequest(1);
            mCurrentPage = 1;
            // With an empty list this shows the empty panel, and the next line then hides its
            // retry button while the first load is in progress.
            UpdateView(true, "");
            mEmptyGetLayout.setVisibility(View.GONE);
            // The blocking dialog is shown only when nothing is on screen yet.
            if ((mUpdatesInfos == null) || (mUpdatesInfos.size() <= 0)) {
                showProgressDialog(this, 0, null, true);
            } else {
                dismissDialog(mProgressDialog);
            }
            isOnCreate = true;
        }
    }

    private void sendUpdatesInfoQueryRequest(final int page) {
        // Stored before sending, so the pull header's time label reflects when the last request
        // went out.
        KKPreferenceManager.setDynamicLastFetchTime(System.currentTimeMillis());
        // 需要用到经纬度
        final GeoPoint geoPoint = KKPreferenceManager.getAroundCurrentGeo();
        double[] latAndLon ;
        // With no stored location, latitude and longitude both become 0.
        if (geoPoint == null) {
            latAndLon = new double[] {0, 0};
        } else {
            latAndLon = LocationHelper.getLatAndLngByGeo(geoPoint);
        }
        int aroundType = UpdatesInfoQueryRequest.TYPE_ALL_AROUND;
        int isThrough = 0;
        if (isAround()) {
            // In pass-through mode the chosen place's coordinates replace the device's own, and
            // isThrough tells the request so. Both stored strings must parse as doubles.
            if (PassThroughInfo.isPassThroughing()) {
                isThrough = 1;
                Log.v(TAG, "======pass throughting...=====");
                latAndLon[0] = Double.parseDouble(PassThroughInfo.getmCurrentPassInfo().passLat);
                latAndLon[1] = Double.parseDouble(PassThroughInfo.getmCurrentPassInfo().passLng);
            }
        } else {
            // Followed-users mode keeps the location values but switches the query type.
            aroundType = UpdatesInfoQueryRequest.TYPE_ATTENTION_FRIEND;
        }
            
        final UpdatesInfoQueryRequest updatesInfoQueryRequest =
                new UpdatesInfoQueryRequest(aroundType, page, 0, latAndLon[1], latAndLon[0], 4, isThrough);
        final BusinessRequestCommand businessRequestCommand =
                new BusinessRequestCommand(8, updatesInfoQueryRequest);
        // The new id is written to both the field and IqIdSynchronizer; handleServiceMessage needs
        // them to match before it accepts the reply.
        businessRequestCommand.mIqId = Global.getNextIqId();
        mUpdatesInfoIqId = businessRequestCommand.mIqId;
        IqIdSynchronizer.LASTEST_QUERY_UPDATES = businessRequestCommand.mIqId;
        sendMessage2Service(1110, 3,
                businessRequestCommand);

        // The scheduled action posts MSG_HTTP_ERROR to mHandler, so the timeout's UI changes run
        // through the same handler as the other view updates.
        scheduleCommandResponse(0, new ScheduledAction() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MSG_HTTP_ERROR);
            }
        });
    }

    private void initListFootView() {
        // Inflated without a parent; it is attached to the list only through addFooterView in
        // initListView.
        mView_footListView = LayoutInflater.from(this).inflate(R.layout.around_friend_list_footer, null);
        mView_footListView.setBackgroundResource(R.drawable.list_item_selector);
        seeMoreFriend = (Button) mView_footListView.findViewById(R.id.btn_footMsg);
        mProgressBar_footer_getting = (ProgressBar) mView_footListView.findViewById(R.id.progressBar_getting);
        mTextView_footer_msg = (TextView) mView_footListView.findViewById(R.id.textView_footMsg);
        seeMoreFriend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The page counter is advanced before the request; the timeout handler rolls it
                // back, so a failed load is asked for again on the next tap.
                mCurrentPage++;
                Log.v(TAG, "footer on click -page- " + mCurrentPage);
                sendUpdatesInfoQueryRequest(mCurrentPage);
                setFooterViewContent(true);
            }
        });

        // The custom indeterminate drawable is applied only when Config.isRecorderNewNeeded() is
        // false; the title progress bar uses the same rule.
        if (!Config.isRecorderNewNeeded()) {
            mProgressBar_footer_getting.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar));
        }
    }

    /**
     * Pull-to-refresh restarts at page 1 and sets isClearData so the next first page
     * replaces the list instead of appending.
     */
    private InertiaListView.OnRefreshListener onRefreshListener = new InertiaListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mCurrentPage = 1;
            isClearData = true;
            Log.d(TAG, "head action");
            // While the refresh is loading, the title spinner is shown and the footer is hidden;
            // MSG_SET_HEAD's hide branch shows the footer again based on mCount.
            mRefreshProgressBar.setVisibility(View.VISIBLE);
            mView_footListView.setVisibility(View.GONE);
            sendUpdatesInfoQueryRequest(mCurrentPage);
        }
    };

    private DynamicAdapter mDynamicAdapter;
    private EmotionParser mEmotionParser;
    private int intentDynamic;

    /**
     * Keeps the activity through a WeakReference, so the adapter itself does not hold the activity
     * reachable, and it reads rows from the list instance it is given.
     */
    private static class DynamicAdapter extends BaseAdapter {
        private final WeakReference<AroundLatentDynamicActivity> mActivity;
        private final ArrayList<UpdateInfo> updateInfos;

        public DynamicAdapter(final AroundLatentDynamicActivity activity, final ArrayList<UpdateInfo> updateInfos) {
            mActivity = new WeakReference<AroundLatentDynamicActivity>(activity);
            this.updateInfos = updateInfos;
        }

        @Override
        public int getCount() {
            return updateInfos.size();
        }

        @Override
        public Object getItem(final int position) {
            return updateInfos.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Uses the row position as its id, so ids shift whenever the list is cleared or
            // reordered.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final AroundLatentDynamicActivity activity = mActivity.get();
            if (activity == null) {
                Log.w(TAG, "Unexpected: cannot get activity from weak reference");
            }
            // Row views are recycled; a new LatentDynamicRow is built on every call and fills the
            // reused view with this position's data.
            if (convertView == null) {
                Log.d(TAG, "convertView is null");
                convertView = LayoutInflater.from(activity).inflate(R.layout.latest_dynamic_item, null);
            }

            final UpdateInfo updateInfo = updateInfos.get(position);
            final int uid = updateInfo.uid;
            // A row for the current user's own uid is built with isFriendSpace false; every other
            // uid gets true.
            if (uid == Global.getCommonUid()) {
                isFriendSpace = false;
            } else {
                isFriendSpace = true;
            }
            final LatentDynamicRow latentDynamicRow =
                    new LatentDynamicRow(activity, updateInfo, activity, activity.mEmotionParser, activity.mPhotoLoader,
                            isFriendSpace, convertView, 1);
            latentDynamicRow.processContent(true);
            return convertView;
        }
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Builds the title bar: a back button and the refresh spinner on the left, and on the right a
     * button that opens MakeActionActivity.
     */
    private void initTitleButton() {
        final LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        exitButton = Common.getBackBut(this);

        final LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        mRefreshProgressBar = (ProgressBar) getLayoutInflater().inflate(R.layout.custom_progress, null);
        if (!Config.isRecorderNewNeeded()) {
            mRefreshProgressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar));
        }

        // The spinner starts hidden; refresh, MSG_SET_HEAD and setFooterViewContent toggle it.
        mRefreshProgressBar.setVisibility(View.GONE);
        progressBarParams.leftMargin = 2;

        makeDynamic = new ImageButton(getApplicationContext());
        makeDynamic.setPadding(-1, 0, -1, 0);
        makeDynamic.setImageResource(R.drawable.around_latent_enter_icon);
        makeDynamic.setBackgroundResource(R.drawable.go_next_icon_selector);
        makeDynamic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent();
                intent.setClass(AroundLatentDynamicActivity.this, MakeActionActivity.class);
                startActivity(intent);
            }
        });
        ((LinearLayout) findViewById(R.id.add_leftView)).addView(exitButton, lParams);
        ((LinearLayout) findViewById(R.id.add_leftView)).addView(mRefreshProgressBar, progressBarParams);
        ((LinearLayout) findViewById(R.id.add_rightView)).addView(makeDynamic, lParams);
    }

    /**
     * Default value of the intent extra and the value that means around mode.
     */
    private static final int INTENT_SHOW_AROUND_DYNAMIC = 30;

    private ImageButton makeDynamic;
    private Button exitButton;

    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case MSG_SET_HEAD:
                // arg1 1 starts the list's auto-refresh state, hides the footer, shows the title
                // spinner, restores the footer button and scrolls to the top when there are items.
                if (msg.arg1 == 1) {
                    Log.d(TAG, "------------------------------Show-----------------");
                    mListView_aroundDyanamic.onAutoRefresh();
                    mView_footListView.setVisibility(View.GONE);
                    mRefreshProgressBar.setVisibility(View.VISIBLE);
                    setFooterMsg(false);
                    if ((mUpdatesInfos != null) && (mUpdatesInfos.size() > 0)) {
                        mListView_aroundDyanamic.setSelection(0);
                    }
                } else {
                    Log.d(TAG, "------------------------------Hide-----------------");
                    // The hide branch finishes the pull-to-refresh with an updated time label. The
                    // footer is shown only when the last reply count was exactly 20: a count of 20
                    // makes it visible, a count of 7 hides it.
                    mListView_aroundDyanamic.onRefreshComplete(SU.calcPairChatTime(AroundLatentDynamicActivity.this,
                            KKPreferenceManager.getDynamicLastFetchTime()));
                    mRefreshProgressBar.setVisibility(View.GONE);
                    if (mCount == 20) {
                        mView_footListView.setVisibility(View.VISIBLE);
                    } else {
                        mView_footListView.setVisibility(View.GONE);
                    }
                    // Posts MSG_SET_FOOTER with arg1 0, which puts the "more" button back in place
                    // of the footer spinner.
                    setFooterMsg(false);
                }
                break;
            case MSG_SET_FOOTER:
                if (msg.arg1 == 1) {
                    setFooterViewContent(true);
                } else {
                    setFooterViewContent(false);
                }
                break;
            case MSG_HTTP_ERROR:
                Log.v(TAG, "==========  http time out ========");
                // The footer raises the page before it sends, so a timeout lowers it again; page 1
                // is never lowered. For example, a failed request for page 3 leaves mCurrentPage
                // at 2, so the next tap asks for page 3 again.
                if (mCurrentPage > 1) {
                    mCurrentPage--;
                }
                // The timeout text goes into the empty panel, which UpdateView shows only when the
                // list is empty; otherwise the header handling runs.
                mEmptyInfo.setText(R.string.http_time_out);
                UpdateView(false, getString(R.string.http_time_out));
                SU.showOwnToast(AroundLatentDynamicActivity.this, R.string.request_timeout);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Showing is sent at once, while hiding is delayed by 1000 ms so the header stays visible for
     * a moment after a load.
     */
    private void setHeaderMsg(final boolean isShow, final String msg) {
        final Message message = mHandler.obtainMessage(MSG_SET_HEAD);
        message.obj = msg;
        message.arg1 = isShow ? 1 : 0;
        if (isShow) {
            message.sendToTarget();
        } else {
            mHandler.sendMessageDelayed(message, 1000);
        }
    }

    private void setFooterMsg(final boolean isShow) {
        final Message message = mHandler.obtainMessage(MSG_SET_FOOTER);
        message.arg1 = isShow ? 1 : 0;
        message.sendToTarget();
    }

    /**
     * true shows the loading state: the button is hidden, and the footer spinner, the title
     * spinner and the footer text are shown. false reverses all four.
     */
    private void setFooterViewContent(final boolean isProgress) {
        seeMoreFriend.setVisibility(isProgress ? View.GONE : View.VISIBLE);
        mProgressBar_footer_getting.setVisibility(isProgress ? View.VISIBLE : View.GONE);
        mRefreshProgressBar.setVisibility(isProgress ? View.VISIBLE : View.GONE);
        mTextView_footer_msg.setVisibility(isProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * In pass-through mode the title names the chosen city, the subtitle shows its address and the
     * title shrinks to 14 to make room; otherwise the subtitle is hidden and the plain around
     * title is used.
     */
    private void startPassThrough() {
        if (PassThroughInfo.isPassThroughing()) {
            Log.d(TAG, "====action pass through , the city is : " + PassThroughInfo.getCurrentPassCity(getApplicationContext()));
            titleTextView.setText(getString(R.string.pass_through_near_update,
                    PassThroughInfo.getCurrentPassCity(getApplicationContext())));
            mSubTitleTextView.setVisibility(View.VISIBLE);
            mSubTitleTextView.setText(PassThroughInfo.getCurrentPassAddress(getApplicationContext()));
            titleTextView.setTextSize(14.0F);
        } else {
            mSubTitleTextView.setVisibility(View.GONE);
            titleTextView.setText(R.string.around_updatas);
        }
    }

    @Override
    public void deleteItem(final ChatMsg chatMsg, final int oMsgID, final String fileId) {

    }

    @Override
    public void deleteItem(final UpdateInfo updateInfo, final int oMsgID, final String fileId) {

    }

    /**
     * Row callback; it only redraws the list, and only once the adapter exists.
     */
    @Override
    public void refreshView() {
        if (mDynamicAdapter != null) {
            mDynamicAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Current positions of the city and place wheels; cityIndex picks the places reloaded by the
     * title click, and placeIndex picks the pass info used by go_through.
     */
    private int cityIndex = 0;
    private int placeIndex = 0;

    /**
     * 初始化区位选择框
     * @param isSetTitle 是否设置标题
     */
    private void initWheelView(final boolean isSetTitle) {
        container = findViewById(R.id.city_container);
        btContainer = findViewById(R.id.through_bt_container);
        if (isSetTitle) {
            titleTextView.setText(getString(R.string.pass_through_near_update,
                    PassThroughInfo.getCurrentPassCity(getApplicationContext())));
            mSubTitleTextView.setVisibility(View.VISIBLE);
            mSubTitleTextView.setText(PassThroughInfo.getCurrentPassAddress(getApplicationContext()));
            titleTextView.setTextSize(14.0F);
        }

        // The title click opens and closes the city and place picker; onResume removes this
        // listener again in followed-users mode.
        mTitleContainLayout.setOnClickListener(titleClickListener);
        mTitleContainLayout.setBackgroundResource(R.drawable.switch_pass_selector);
        smallTriangleView = (ImageView) findViewById(R.id.small_triangle_imageview);
        smallTriangleView.setVisibility(View.VISIBLE);

        citys_list = (WheelView) findViewById(R.id.around_city);
        mCityAdapter = new CityAdapter(getApplicationContext(), PassThroughInfo.getAllCity(getContentResolver(),
                Common.isEnglishEnvironment(this), Common.isZh_HantEnvironment(this)));
        citys_list.setViewAdapter(mCityAdapter);

        distic = (WheelView) findViewById(R.id.city_place);
        // Change events are ignored while the place wheel is being dragged; the final position is
        // read once scrolling ends.
        distic.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(final WheelView wheel, final int oldValue, final int newValue) {
                if (!scrolling2) {
                    placeIndex = newValue;
                    Log.i(TAG, "placeIndex:" + placeIndex);
                }
            }
        });
        distic.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(final WheelView wheel) {
                scrolling2 = true;
            }

            @Override
            public void onScrollingFinished(final WheelView wheel) {
                scrolling2 = false;
                placeIndex = distic.getCurrentItem();
                Log.i(TAG, "placeIndex:" + placeIndex);
            }
        });
        // A city change reloads the place wheel with that city's places, but not while the city
        // wheel is being dragged; the scroll-end listener handles that case.
        citys_list.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(final WheelView wheel, final int oldValue, final int newValue) {
                if (!scrolling) {
                    updateDistic(distic, newValue);
                    cityIndex = newValue;
                    Log.i(TAG, "cityIndex:" + cityIndex);
                }
            }
        });
        citys_list.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(final WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(final WheelView wheel) {
                scrolling = false;
                updateDistic(distic, citys_list.getCurrentItem());
                cityIndex = citys_list.getCurrentItem();
                Log.i(TAG, "cityIndex:" + cityIndex);
            }
        });
        citys_list.setCurrentItem(2);

        final Button b1 = (Button) findViewById(R.id.back_location);
        // Leaves pass-through mode: the diff flag is set only if pass-through was active, the pass
        // info is cleared, the title is reset, the picker is closed and page 1 is reloaded with a
        // clear pending.
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (PassThroughInfo.isPassThroughing()) {
                    PassThroughInfo.setpassThroughDiff(true);
                }
                PassThroughInfo.setPassThroughing(false);
                PassThroughInfo.setmCurrentPassInfo(null);
                titleTextView.setTextSize(20.0F);
                titleTextView.setText(R.string.around_updatas);
                mSubTitleTextView.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
                btContainer.setVisibility(View.GONE);
                smallTriangleView.setImageResource(R.drawable.small_triangle);
                sendUpdatesInfoQueryRequest(1);
                isClearData = true;
                mCurrentPage = 1;
                UpdateView(true, "");
                mEmptyGetLayout.setVisibility(View.GONE);
                showProgressDialog(AroundLatentDynamicActivity.this, 0, null, true);
            }
        });

        final Button b2 = (Button) findViewById(R.id.go_through);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Without earlier pass info the diff flag is set and there is no earlier address;
                // otherwise the earlier address is kept for the comparison below.
                if (PassThroughInfo.getmCurrentPassInfo() == null) {
                    PassThroughInfo.setpassThroughDiff(true);
                    mbeforeCityName = null;
                } else {
                    mbeforeCityName = PassThroughInfo.getCurrentPassAddress(getApplicationContext());
                }
                // mAddressAdapter is built by updateDistic, which the title click runs before it
                // makes this button's container visible.
                PassThroughInfo.setmCurrentPassInfo(mAddressAdapter.getPassInfo(placeIndex));
                PassThroughInfo.setPassThroughing(true);
                titleTextView.setText(getString(R.string.pass_through_near_update,
                        PassThroughInfo.getCurrentPassCity(getApplicationContext())));
                mSubTitleTextView.setVisibility(View.VISIBLE);
                mSubTitleTextView.setText(PassThroughInfo.getCurrentPassAddress(getApplicationContext()));
                titleTextView.setTextSize(14.0F);
                container.setVisibility(View.GONE);
                btContainer.setVisibility(View.GONE);
                smallTriangleView.setImageResource(R.drawable.small_triangle);
                // The diff flag follows whether the address changed: an earlier address "A" and a
                // new address "A" give false, while "A" and then "B" give true.
                if ((mbeforeCityName != null) && (PassThroughInfo.getmCurrentPassInfo() != null)) {
                    if (!mbeforeCityName.equals(PassThroughInfo.getCurrentPassAddress(getApplicationContext()))) {
                        PassThroughInfo.setpassThroughDiff(true);
                    } else {
                        PassThroughInfo.setpassThroughDiff(false);
                    }
                }
                sendUpdatesInfoQueryRequest(1);
                isClearData = true;
                mCurrentPage = 1;
                UpdateView(true, "");
                mEmptyGetLayout.setVisibility(View.GONE);
                // The blocking dialog is shown only when the list is empty; otherwise the old
                // items stay visible while page 1 loads.
                if ((mUpdatesInfos == null) || (mUpdatesInfos.size() <= 0)) {
                    showProgressDialog(AroundLatentDynamicActivity.this, 0, null, true);
                } else {
                    dismissDialog(mProgressDialog);
                }
            }
        });
    }

    /**
     * Picks the city's English or Chinese name by locale, loads that city's places into a new
     * AddressAdapter and centers the wheel; with 9 places the wheel starts at item 4.
     */
    private void updateDistic(final WheelView city, final int cityIndex) {
        String cityName;
        if (Common.isEnglishEnvironment(this)) {
            cityName = mCityAdapter.getCityEnName(cityIndex);
        } else {
            cityName = mCityAdapter.getCityZHName(cityIndex);
        }
        mAddressAdapter = new AddressAdapter(getApplicationContext(), PassThroughInfo.getPassInfoByCity(
                getContentResolver(), cityName, Common.isEnglishEnvironment(this),
                Common.isZh_HantEnvironment(this)));
        mAddressAdapter.setTextSize(18);
        city.setViewAdapter(mAddressAdapter);
        city.setCurrentItem(mAddressAdapter.getItemsCount() / 2);
    }

    /**
     * Closing hides the picker and its buttons. Opening reloads the city list and the places for
     * cityIndex first, then shows both and flips the arrow up.
     */
    final View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (container.getVisibility() == View.VISIBLE) {
                container.setVisibility(View.GONE);
                btContainer.setVisibility(View.GONE);
                smallTriangleView.setImageResource(R.drawable.small_triangle);
            } else {
                mCityAdapter.setCityList(PassThroughInfo.getAllCity(getContentResolver(),
                        Common.isEnglishEnvironment(AroundLatentDynamicActivity.this),
                        Common.isZh_HantEnvironment(AroundLatentDynamicActivity.this)));
                updateDistic(distic, cityIndex);
                container.setVisibility(View.VISIBLE);
                btContainer.setVisibility(View.VISIBLE);
                smallTriangleView.setImageResource(R.drawable.small_triangle_up);
            }
        }
    };
    /**
     * Address that was active before the last go_through tap; it is compared with the new address
     * to set the pass-through diff flag.
     */
    private String mbeforeCityName = "";

    private AddressAdapter mAddressAdapter;
    /**
     * Set while the place wheel (scrolling2) or the city wheel (scrolling) is being dragged, so
     * change events wait for scroll end.
     */
    private boolean scrolling2 = false;
    private boolean scrolling = false;

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // While the picker is open, back closes it and consumes the key instead of leaving the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && (container != null) && container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.GONE);
            btContainer.setVisibility(View.GONE);
            smallTriangleView.setImageResource(R.drawable.small_triangle);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void jumpDetailInfo(final int msgId, final int uid) {
        // Finds the position of msgId in the detail list, or 0 when it is not found. For example,
        // a match at the fourth entry gives position 3. The detail screen is then opened with the
        // whole list; with an empty or null list, it only logs.
        if ((mUpdatesDetailInfos != null) && (mUpdatesDetailInfos.size() > 0)) {
            Log.v(TAG, "jumpPhotoShow msgId : " + msgId + ",uid : " + uid + ",mImgUpdatesInfos.size() : "
                    + mUpdatesDetailInfos.size());
            int int_position = 0;
            int tmpIndex = 0;
            for (final UpdatesDetailInfo imgUpdatesInfo : mUpdatesDetailInfos) {
                if (msgId == imgUpdatesInfo.msgId) {
                    int_position = tmpIndex;
                    break;
                }
                tmpIndex++;
            }
            final Intent intent = new Intent();
            intent.setClass(this, UpdatesDetailActivity.class);
            intent.putExtra("position", int_position);
            intent.putExtra("fromDynamic", true);
            intent.putExtra("imgInfo", mUpdatesDetailInfos);
            startActivity(intent);
        } else {
            if(mUpdatesDetailInfos != null) {
                Log.v(TAG, "jumpPhotoShow error msgId : " + msgId + ",uid : " + uid + ",mImgUpdatesInfos.size() : "
                        + mUpdatesDetailInfos.size());
            }else {
                Log.v(TAG, "jumpPhotoShow error mImgUpdatesInfos is null !");
            }
        }
    }
}
