/*
 * Shows a paged list of one user's updates, where the user id comes from the launching intent. The
 * list is fetched through the bound service and each row is drawn by LatentDynamicRow. onCreate
 * builds the title buttons, the empty view, the list, its footer and the adapter, but sends
 * nothing. onServiceConnectedCallback requests page 1. handleServiceMessage case 1204 parses the
 * reply through processUpdateInfo into mUpdatesInfos, rebuilds mUpdatesDetailInfos and calls
 * UpdateView. UpdateView queues MSG_SET_HEAD and then MSG_SET_FOOTER on mHandler to settle the
 * footer. A scheduled timeout posts MSG_HTTP_ERROR, which rolls back the page counter. On the
 * user's own list, deleteItem removes an entry locally before sending the delete request.
 */
package com.elvara.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.EmotionParser;
import com.elvara.android.components.LatentDynamicRow;
import com.elvara.android.components.PhotoLoader;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.Profile;
import com.elvara.android.data.UpdateInfo;
import com.elvara.android.data.UpdatesDetailInfo;
import com.elvara.android.helper.IqIdSynchronizer;
import com.elvara.android.helper.WaitProgressDialog;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.breq.DelCommentsMsgWeiboRequest;
import com.elvara.im.protocol.breq.UpdatesInfoQueryRequest;
import com.elvara.im.protocol.bresp.UpdatesInfoQueryResponse;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.utils.ScheduledAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdatesGroupActivity extends BaseActivity implements LatentDynamicRow.LatentCallback {
    private static final String TAG = "UpdatesGroupActivity";

    private Button exitButton;

    private ImageButton makeDynamic; // 发魅说

    private ListView mListView_Updates;

    private Button seeMoreFriend; // 查看更多

    private ProgressBar mProgressBar_footer_getting;

    private TextView mTextView_footer_msg;

    private View mView_footListView;

    /**
     * The handler shows the footer only when this equals exactly 20. A full page of 20 therefore
     * offers "see more", and any other count, including 0, hides it.
     */
    private int mCount = 0;// 根据返回的数据,来判断是否还有更多(目前如果返回数据不足20条,则认为没有更多或获取了全部)

    /**
     * 1-based. The footer button increments it before requesting, refresh and service connection
     * reset it to 1, and a timeout decrements it only while it is above 1.
     */
    private int mCurrentPage = 1;// 当前页

    private Profile mProfile;

    private UpdatesAdapter mUpdatesAdapter;

    private EmotionParser mEmotionParser;

    /**
     * Static, so it is shared by every instance. getView overwrites it for each row just before
     * passing it to LatentDynamicRow: false when the row's uid equals Global.getCommonUid(), true
     * otherwise.
     */
    private static boolean isFriendSpace = false;

    /**
     * Shares the mHandler switch with MSG_SET_HEAD (20) and MSG_SET_FOOTER (21), so the three
     * values must stay distinct.
     */
    private static final int MSG_HTTP_ERROR = 22;

    private String friendName;

    private int friendUid;
    
    /**
     * Set on service connection so that the next non-empty page replaces the current list instead
     * of appending to it. processUpdateInfo resets it once it has done the clearing.
     */
    private boolean isClearData = false;

    private Button mEmptyRefresh;

    private TextView mEmptyInfo;

    private WaitProgressDialog mWaitProgressDialog;

    private LinearLayout mEmptyGetLayout;

    /**
     * One loader instance is handed to every row the adapter builds.
     */
    private final PhotoLoader mPhotoLoader = new PhotoLoader();

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the activity. Head and footer updates queued here run in the order they were
     * posted.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 1 comes from UpdateView(true, ...) on service connection and hides the
                // footer. Otherwise the footer stays visible only after a full page of 20.
                case MSG_SET_HEAD:
                    if (msg.arg1 == 1) {
                        mView_footListView.setVisibility(View.GONE);
                    } else {
                        if (mCount == 20) {
                            mView_footListView.setVisibility(View.VISIBLE);
                        } else {
                            mView_footListView.setVisibility(View.GONE);
                        }
                    }
                    
                    // Queued rather than applied directly, so the footer content resets to the
                    // "see more" button after this visibility change has run.
                    setFooterMsg(false);
                    break;
                case MSG_SET_FOOTER:
                    if (msg.arg1 == 1) {
                        setFooterViewContent(true);
                    } else {
                        setFooterViewContent(false);
                    }
                    break;
                // Timeout: the counter steps back so the next tap asks for the same page again.
                // For example, a tap at page 2 makes it 3, the timeout returns it to 2, and the
                // next tap requests 3 again. Page 1 is never decremented.
                case MSG_HTTP_ERROR:

                    Log.v(TAG, "==========  http time out ========");
                    if (mCurrentPage > 1) {
                        mCurrentPage--;
                    }
                    
                    // If entries exist, this only restores the footer. If the list is empty, the
                    // timeout text appears in the empty layout.
                    UpdateView(false,getString(R.string.http_time_out));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updates_group);
        
        ((LinearLayout)findViewById(R.id.updates_group_top_layout)).setBackgroundDrawable(Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1));

        // Binding starts first. The first query is sent from onServiceConnectedCallback, so
        // nothing is fetched until the service connects.
        startBindService();
        initIntentData();
        // Must be loaded before initUpdatesData, because isMyDynamic reads mProfile.uid to choose
        // the title.
        mProfile = Profile.getMyProfile(getContentResolver());
        initTitleButton();
        initEmptyView();
        mEmotionParser = new EmotionParser(getApplicationContext());
        // Creates the list, adapter and empty mUpdatesInfos that the service callbacks and
        // UpdateView rely on later.
        initUpdatesData();
    }
    
    private void initEmptyView() {
        mEmptyGetLayout = (LinearLayout)findViewById(R.id.dynamic_get_layout);
        
        mEmptyGetLayout.setVisibility(View.GONE);
        mWaitProgressDialog = new WaitProgressDialog(this);

        mEmptyRefresh = (Button)findViewById(R.id.btn_refresh);
        mEmptyInfo = (TextView)findViewById(R.id.tv_empty_info);

        // Restarts from page 1 without setting isClearData. Appending is equivalent here, because
        // the empty layout holding this button is shown only while mUpdatesInfos is empty.
        mEmptyRefresh.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mEmptyGetLayout.setVisibility(View.GONE);
                mWaitProgressDialog.show();
                mCurrentPage = 1;
                sendUpdatesInfoQueryRequest(mCurrentPage);
            }
        });
    }
    
    /**
     * Always dismisses the wait dialog. With entries, it shows the list and queues the head
     * message. With none, it hides the list and shows alermsg. The footer messages are not queued
     * in the empty case.
     */
    private void UpdateView(boolean isShowHead, String alermsg) {
        mWaitProgressDialog.dismiss();
        if (mUpdatesInfos.size() > 0) {
            setHeaderMsg(isShowHead);
            mListView_Updates.setVisibility(View.VISIBLE);
            mEmptyGetLayout.setVisibility(View.GONE);
        } else {
            mListView_Updates.setVisibility(View.GONE);
            mEmptyGetLayout.setVisibility(View.VISIBLE);
            mEmptyInfo.setText(alermsg);
        }
    }

    /**
     * Reads "userId" and "nikeName". A missing intent or a uid of 0 or below finishes the
     * activity.
     */
    private void initIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            friendUid = intent.getIntExtra("userId", 0);
            friendName = intent.getStringExtra("nikeName");

            if (friendUid <= 0) {
                Log.v(TAG, "fromUid -- " + friendUid);
                finish();
                return;
            }
        } else {
            Log.v(TAG, "intent is null");
            finish();
            return;
        }
    }

    /**
     * The footer must be inflated before addFooterView, and addFooterView runs before setAdapter,
     * the order older ListView versions require.
     */
    private void initUpdatesInfoView() {
        initListFootView();
        mUpdatesAdapter = new UpdatesAdapter(this);
        mListView_Updates = (ListView)findViewById(R.id.lv_updates);

        mListView_Updates.setDividerHeight(0);
        mListView_Updates.addFooterView(mView_footListView);
        mListView_Updates.setAdapter(mUpdatesAdapter);
    }

    private void initUpdatesData() {
        if (isMyDynamic()) {
            Log.v(TAG, "in to my dynamic list");
            ((TextView)findViewById(R.id.view_title)).setText(R.string.updates_my_group);
        } else {
            Log.v(TAG, "in to other dynamic list");
            // Three possible titles: the user's own list, another user's list named by friendName,
            // or an error title when no name was passed.
            if (SU.isEmpty(friendName)) {
                ((TextView)findViewById(R.id.view_title)).setText(getString(R.string.updates_group_name_error));
            } else {
                ((TextView)findViewById(R.id.view_title)).setText(getString(R.string.updates_other_group, friendName));
            }
        }
        initUpdatesInfoView();
        initUpdatesInfosData();
    }

    private boolean isMyDynamic() {
        // True when the viewed uid is the logged-in profile's. It gates deletion in deleteItem and
        // picks the title.
        return (friendUid == mProfile.uid);
    }

    /**
     * Rows shown by the adapter. mUpdatesDetailInfos below is derived from it through
     * UpdatesDetailInfo.filterUpdatesInfo and is rebuilt after every change, for use by
     * jumpDetailInfo.
     */
    private ArrayList<UpdateInfo> mUpdatesInfos;

    ArrayList<UpdatesDetailInfo> mUpdatesDetailInfos;

    private void initUpdatesInfosData() {
        if (mUpdatesInfos == null) {
            mUpdatesInfos = new ArrayList<UpdateInfo>();
        }
        mUpdatesInfos.clear();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        if (mUpdatesInfos != null) {
            mUpdatesInfos.clear();
        }
    }

    @Override
    protected void onServiceConnectedCallback() {
        super.onServiceConnectedCallback();
        Log.v(TAG, "friend dynamic list");
        // With entries already shown, this hides the footer through arg1 1. The empty layout is
        // hidden afterwards either way, and the dialog appears only when there is nothing to show.
        UpdateView(true,getString(R.string.current_not_have_updates));
        mEmptyGetLayout.setVisibility(View.GONE);
        if (mUpdatesInfos.size() > 0) {
            mWaitProgressDialog.dismiss();
        } else {
            mWaitProgressDialog.show();
        }
        mCurrentPage = 1;
        // Page 1 should replace what is listed, but the old rows stay until a non-empty reply
        // arrives.
        isClearData = true;
        sendUpdatesInfoQueryRequest(mCurrentPage);
    }

    /**
     * Queries a single user's updates for the given page. The request's iq id is recorded in
     * IqIdSynchronizer.LASTEST_QUERY_UPDATES before sending.
     */
    private void sendUpdatesInfoQueryRequest(int page) {
        Log.v(TAG, "get around dynamic data  page : " + page + " uid : " + friendUid);
        UpdatesInfoQueryRequest updatesInfoQueryRequest = new UpdatesInfoQueryRequest(
                UpdatesInfoQueryRequest.TYPE_SINGLE_FRIEND, page, friendUid, 0.0, 0.0, 4, 0);
        BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(8, updatesInfoQueryRequest);
        businessRequestCommand.mIqId = Global.getNextIqId();
        IqIdSynchronizer.LASTEST_QUERY_UPDATES = businessRequestCommand.mIqId;
        sendMessage2Service(1110, 3, businessRequestCommand);
        // The action only posts MSG_HTTP_ERROR to mHandler, so the page rollback and view changes
        // run on the handler's thread.
        scheduleCommandResponse(0, new ScheduledAction() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(MSG_HTTP_ERROR);
            }
        });
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void handleServiceMessage(int msgArg1, Object msg) {
        super.handleServiceMessage(msgArg1, msg);
        switch (msgArg1) {
        /** 获取动态信息返回数据,解析后刷新界面. **/
            case 1204:
                // When this check returns true, the reply is dropped and neither list nor view
                // changes.
                if (isCommandResponseDelayedAndMakeDefaultStatus()) {
                    break;
                }
                UpdatesInfoQueryResponse updatesInfoQueryResponse = (UpdatesInfoQueryResponse)msg;
                // processUpdateInfo runs before addAll and may clear this same list first, so on a
                // refresh the new page replaces the old entries.
                mUpdatesInfos.addAll(processUpdateInfo(updatesInfoQueryResponse));
                if (mUpdatesDetailInfos == null) {
                    mUpdatesDetailInfos = new ArrayList<UpdatesDetailInfo>();
                } 
                mUpdatesDetailInfos.clear();
                // Kept in step with mUpdatesInfos so jumpDetailInfo indexes the current data.
                mUpdatesDetailInfos.addAll(UpdatesDetailInfo.filterUpdatesInfo(mUpdatesInfos));
                mUpdatesAdapter.notifyDataSetChanged();
                Log.v(TAG, "mUpdatesInfos size - " + mUpdatesInfos.size());
                UpdateView(false,getString(R.string.current_not_have_updates));
                break;
            case 1215:
                // Delete acknowledged: sets the flag on MyProfileActivity and shows a toast. The
                // row was already removed locally in deleteItem.
                MyProfileActivity.mDeleteUpdates = true;
                SU.showOwnToast(getApplicationContext(), R.string.send_del_action_ok);
                break;
            default:
                break;
        }
    }

    private ArrayList<UpdateInfo> processUpdateInfo(UpdatesInfoQueryResponse response) {
        ArrayList<UpdateInfo> updateInfos = new ArrayList<UpdateInfo>();
        try {
            // Stored before parsing so the head handler can judge whether a full page arrived.
            mCount = response.count;

            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "count : " + mCount + ",data:" + response.updatesInfoJsonStr);
            }
            if (mCount > 0) {
                // Parsed only when count is positive. A JSONException here is printed and an empty
                // list is returned.
                JSONArray jsonArray = new JSONArray(response.updatesInfoJsonStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    UpdateInfo updateInfo = UpdateInfo.parserJsonObject(jsonArray.optJSONObject(i));
                    updateInfos.add(updateInfo);
                }
            } else {
                // With a zero count, the footer is hidden at once instead of waiting for the head
                // message.
                mView_footListView.setVisibility(View.GONE);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Clears only when the new page has items. If a refresh returns nothing, the old list
        // stays, isClearData stays true, and the next non-empty reply does the clearing.
        if (isClearData && updateInfos.size() > 0) {
            mUpdatesInfos.clear();
            isClearData = false;
        }
        return updateInfos;
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
    }

    private void initTitleButton() {
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        exitButton = new Button(getApplicationContext());
        exitButton.setTextColor(Color.rgb(255, 255, 255));
        exitButton.setText(R.string.btn_back);
        exitButton.setGravity(17);
        exitButton.setPadding(-1, 0, -1, 0);
        exitButton.setBackgroundResource(R.drawable.opt_back_action_selector);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        makeDynamic = new ImageButton(getApplicationContext());
        makeDynamic.setPadding(-1, 0, -1, 0);
        makeDynamic.setImageResource(R.drawable.around_latent_enter_icon);
        makeDynamic.setBackgroundResource(R.drawable.go_next_icon_selector);
        // Opens MakeActionActivity with no extras.
        makeDynamic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(UpdatesGroupActivity.this, MakeActionActivity.class);
                startActivity(intent);
            }
        });

        // The two buttons are added to the title bar's left and right containers from the layout.
        LinearLayout leftView = (LinearLayout)findViewById(R.id.add_leftView);
        LinearLayout rightView = (LinearLayout)findViewById(R.id.add_rightView);

        leftView.addView(exitButton, lParams);
        rightView.addView(makeDynamic, lParams);

    }

    /**
     * Chat-message deletion does nothing on this screen; only the UpdateInfo overload acts.
     */
    @Override
    public void deleteItem(ChatMsg msgInfo, int oMsgID, String avatarFileId) {

    }
    
    @Override
    public void deleteItem(UpdateInfo updateInfo, int oMsgID, String avatarFileId) {
        Profile p = Profile.getMyProfile(getContentResolver());
        // Refuses when the given avatar id matches the first of the user's own avatar ids, showing
        // a toast instead.
        if (p != null && !SU.isEmpty(p.avatarFileId) && !SU.isEmpty(avatarFileId)
                && SU.getFirstAvatarFileId(p.avatarFileId).equals(avatarFileId)) {
            SU.showOwnToast(getApplicationContext(), R.string.avatar_not_delete);
            return;
        }

        if (updateInfo != null && isMyDynamic()) {
            Log.v(TAG, " delete item info -- kid : " + updateInfo.source +
                    ", omsgId : " + oMsgID);

            // Removed locally before the request is sent, so the row disappears without waiting
            // for case 1215.
            removeUpdatesInfoView(updateInfo);
            // Source 4 is sent as a comment deletion that also carries oMsgID. Every other source
            // is sent as a message deletion.
            if (updateInfo.source == 4) {
                sendDelMsgCommentWeibo(DelCommentsMsgWeiboRequest.TYPE_COMMENT_UPDATES, updateInfo.id,oMsgID);
            } else {
                sendDelMsgCommentWeibo(DelCommentsMsgWeiboRequest.TYPE_MSG_UPDATES, updateInfo.id,oMsgID);
            }
        }
    }

    /**
     * Removes by equality, rebuilds the detail list and refreshes. If the last entry was removed,
     * UpdateView switches to the empty text.
     */
    private void removeUpdatesInfoView(UpdateInfo updateInfo) {
        mUpdatesInfos.remove(updateInfo);

        if (mUpdatesDetailInfos == null) {
            mUpdatesDetailInfos = new ArrayList<UpdatesDetailInfo>();
        }
        mUpdatesDetailInfos.clear();
        mUpdatesDetailInfos.addAll(UpdatesDetailInfo.filterUpdatesInfo(mUpdatesInfos));
        mUpdatesAdapter.notifyDataSetChanged();
        Log.v(TAG, "mUpdatesInfos size - " + mUpdatesInfos.size());
        UpdateView(false,getString(R.string.current_not_have_updates));
    }

    private void sendDelMsgCommentWeibo(int wtype, int ckid, int ckcmt) {
        String ids = String.valueOf(ckid);
        int iqId = Global.getNextIqId();
        // Registers the iq id with the fields needed for this deletion: "1", ckid, ckcmt for a
        // comment, or "0", ckid for a message. Any other wtype registers nothing.
        if (wtype == DelCommentsMsgWeiboRequest.TYPE_COMMENT_UPDATES) {
            putIqCommand(iqId, new String[] {
                    String.valueOf(1), String.valueOf(ckid),
                    String.valueOf(ckcmt)
            });
        } else if (wtype == DelCommentsMsgWeiboRequest.TYPE_MSG_UPDATES) {
            putIqCommand(iqId, new String[] {
                    String.valueOf(0), String.valueOf(ckid)
            });
        }

        // The request itself carries only ckid as its id string plus the type.
        DelCommentsMsgWeiboRequest delCommentsMsgWeiboRequest = new DelCommentsMsgWeiboRequest(ids, wtype);
        BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(8, delCommentsMsgWeiboRequest);
        businessRequestCommand.mIqId = iqId;
        sendMessage2Service(1110, 3, businessRequestCommand);
    }

    private void initListFootView() {
        mView_footListView = LayoutInflater.from(this).inflate(R.layout.around_friend_list_footer, null);
        
        seeMoreFriend = (Button)mView_footListView.findViewById(R.id.btn_footMsg);
        mProgressBar_footer_getting = (ProgressBar)mView_footListView.findViewById(R.id.progressBar_getting);
        mTextView_footer_msg = (TextView)mView_footListView.findViewById(R.id.textView_footMsg);
        // The page is incremented before sending, and the footer switches to the progress state
        // until the head and footer messages restore it.
        seeMoreFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentPage++;
                sendUpdatesInfoQueryRequest(mCurrentPage);
                setFooterViewContent(true);
            }
        });
        
        // The default indeterminate drawable is replaced only when Config.isRecorderNewNeeded()
        // returns false.
        if (!Config.isRecorderNewNeeded()) {
            mProgressBar_footer_getting.setIndeterminateDrawable(getResources().getDrawable(
                    R.drawable.progressbar));
        }
        
    }

    private static final int MSG_SET_HEAD = 20;
    private static final int MSG_SET_FOOTER = 21;
    

    /**
     * arg1 carries the flag as 1 or 0, which the MSG_SET_HEAD case reads.
     */
    private void setHeaderMsg(boolean isShow) {
        Message message = mHandler.obtainMessage(MSG_SET_HEAD);
        message.arg1 = isShow ? 1 : 0;
        message.sendToTarget();
    }
    
    private void setFooterMsg(boolean isShow) {
        Message message = mHandler.obtainMessage(MSG_SET_FOOTER);
        message.arg1 = isShow ? 1 : 0;
        message.sendToTarget();
    }

    /**
     * true hides the button and shows the progress bar and text; false does the reverse.
     */
    private void setFooterViewContent(boolean isProgress) {
        seeMoreFriend.setVisibility(isProgress ? View.GONE : View.VISIBLE);
        mProgressBar_footer_getting.setVisibility(isProgress ? View.VISIBLE : View.GONE);
        mTextView_footer_msg.setVisibility(isProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds the activity weakly and reads its mUpdatesInfos directly, so the rows always reflect
     * the activity's current list.
     */
    private static class UpdatesAdapter extends BaseAdapter {
        private final WeakReference<UpdatesGroupActivity> mActivity;

        public UpdatesAdapter(Context context) {
            // The cast requires the context to be an UpdatesGroupActivity.
            mActivity = new WeakReference<UpdatesGroupActivity>((UpdatesGroupActivity)context);
        }

        @Override
        public int getCount() {
            return (mActivity.get().mUpdatesInfos != null) ? mActivity.get().mUpdatesInfos.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            if (mActivity.get().mUpdatesInfos != null) {
                return mActivity.get().mUpdatesInfos.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UpdatesGroupActivity activity = mActivity.get();
            if (convertView == null) {
                // An inflated view is reused when the list passes one back. A fresh
                // LatentDynamicRow is built on every call and fills that view, with the activity
                // as its callback.
                convertView = LayoutInflater.from(activity).inflate(R.layout.latest_dynamic_item, null);
            }

            UpdateInfo updateInfo = activity.mUpdatesInfos.get(position);
            int uid = updateInfo.uid;
            if (uid == Global.getCommonUid()) {
                isFriendSpace = false;
            } else {
                isFriendSpace = true;
            }

            LatentDynamicRow latentDynamicRow = new LatentDynamicRow(activity, updateInfo, activity, activity.mEmotionParser,
                    activity.mPhotoLoader, isFriendSpace, convertView, 4);
            latentDynamicRow.processContent(true);
            return convertView;
        }
    }

    @Override
    public void refreshView() {
        // Called back by rows to redraw the list after they change their own content.
        mUpdatesAdapter.notifyDataSetChanged();
    }

    @Override
    protected String getActionName() {
        return "updategroup";
    }

    @Override
    public void jumpDetailInfo(int msgId, int uid) {

        // Linear search for msgId in the detail list. If no entry matches, index stays 0. For
        // example, ids [11, 15, 20] with msgId 15 give position 1, and msgId 99 gives 0.
        if (mUpdatesDetailInfos != null && mUpdatesDetailInfos.size() > 0) {

            Log.v(TAG, "jumpPhotoShow msgId : " + msgId + ",uid : " + uid + ",mImgUpdatesInfos.size() : "
                    + mUpdatesDetailInfos.size());
            int index = 0;
            int tmpIndex =  0;
            
            for (UpdatesDetailInfo imgUpdatesInfo : mUpdatesDetailInfos) {
                if (msgId == imgUpdatesInfo.msgId) {
                    index = tmpIndex;
                    break;
                }
                tmpIndex++;
            }

            Intent intent = new Intent();
            intent.setClass(UpdatesGroupActivity.this, UpdatesDetailActivity.class);
            intent.putExtra("position", index);
            intent.putExtra("fromDynamic", true);
            // The whole detail list is passed along, so the detail screen can page through every
            // item from the chosen position.
            intent.putExtra("imgInfo", mUpdatesDetailInfos);
            startActivity(intent);
        } else {
            // With a null or empty detail list, nothing opens and only a log line records the
            // call.
            if (mUpdatesDetailInfos != null) {
                Log.v(TAG, "jumpPhotoShow error msgId : " + msgId + ",uid : " + uid + ",mImgUpdatesInfos.size() : "
                        + mUpdatesDetailInfos.size());
            } else {
                Log.v(TAG, "jumpPhotoShow error mImgUpdatesInfos is null !");
            }
            return;
        }

    }

}
