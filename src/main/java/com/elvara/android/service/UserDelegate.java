/*
 * Keeps the local chat-friend table in step with the server for the logged-in user. Profile,
 * relation, attention and report commands go out over the shared connection, and server replies
 * are written back as ContentProvider batches. On login, doThingsWithLogin refills per-relation
 * uid snapshots and starts four paged info fetches. Each fetch waits for a location fix before its
 * first page, and processGetInfo then requests each next page until the offset reaches the server
 * total, resetting whichever snapshot uids were not returned. Profile and update fetches drain
 * concurrent queues through self-chaining AsyncTasks that send one batch and pause five seconds.
 * Global flags and to-do lists decide which steps a later login repeats.
 */
package com.elvara.android.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.elvara.android.Global;
import com.elvara.android.KKApplication;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.Gift;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.Profile;
import com.elvara.android.data.Relation;
import com.elvara.android.data.UpdateInfo;
import com.elvara.android.data.UserUpdate;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.FriendDiscovery;
import com.elvara.android.helper.FroyoHelper;
import com.elvara.android.helper.MediaFileManager;
import com.elvara.android.helper.RequestBuilder;
import com.elvara.android.helper.StatManager;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.utils.DataUtils;
import com.elvara.android.utils.SU;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.im.conn.BaseConnection;
import com.elvara.im.conn.ServerAddress;
import com.elvara.im.protocol.IQCommandManager;
import com.elvara.im.protocol.breq.AddFriendAttentionRequest;
import com.elvara.im.protocol.breq.DelFriendAttentionRequest;
import com.elvara.im.protocol.breq.GetFriendAttentionRequest;
import com.elvara.im.protocol.model.FriendRelation;
import com.elvara.im.protocol.model.FriendUpdate;
import com.elvara.im.protocol.model.ServerProfile;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.protocol.req.GetProfileRequestCommand;
import com.elvara.im.protocol.req.GetRelationsRequestCommand;
import com.elvara.im.protocol.req.GetUpdatesRequestCommand;
import com.elvara.im.protocol.req.RemoveRelationRequestCommand;
import com.elvara.im.protocol.req.ReportRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.protocol.req.SetPhotoIdRequestCommand;
import com.elvara.im.protocol.req.SetProfileRequestCommand;
import com.elvara.im.protocol.req.SetRelationRequestCommand;
import com.elvara.im.protocol.req.SetRemarkRequestCommand;
import com.elvara.im.protocol.resp.GetProfileResponseCommand;
import com.elvara.im.protocol.resp.GetRelationsResponseCommand;
import com.elvara.im.protocol.resp.GetUpdatesResponseCommand;
import com.elvara.im.protocol.resp.MessageResponseCommand;
import com.elvara.im.protocol.resp.ResponseCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a delegate code of TalkService for user's Profile related processing.
 */
public class UserDelegate {

    private static final String TAG = "UserDelegate";
    private final TalkService mTalkService;
    /**
     * Outgoing commands are written to this connection; sendMessageInternally also pushes locally
     * built messages into its received-command path.
     */
    private final BaseConnection mConnection;
    private final ContentResolver mResolver;
    /**
     * Work is handed back to the owner by posting bare numeric codes to this handler; none of
     * those codes is handled inside this class.
     */
    private final Handler mHandler;

    /**
     * From this many matched entries upward, the discovery methods load every local friend into
     * one map up front instead of querying the resolver once per uid: 4 entries mean 4 queries, 5
     * entries mean one map build.
     */
    public static final int BIG_MATCHED_SIZE = 5;
    /**
     * Upper bound on uids per profile request: a queue of 23 uids goes out as batches of 10, 10
     * and 3, spaced five seconds apart by the task's sleep.
     */
    private static final int GET_PROFILE_PAGE_SIZE = 10;

    public static final String NEW_AVATAR_HASH = "new_avatar_hash";
    
    /**
     * Built by the service with its own handler and connection; the resolver is read from the
     * service once and reused by every database step in this class.
     */
    UserDelegate(final TalkService talkService, Handler handler, BaseConnection connection) {
    	mTalkService = talkService;
    	mConnection = connection;
    	mResolver = talkService.getContentResolver();
    	mHandler = handler;
    }
    
    /**
     * Login entry point, and the order of its steps matters. The update queue is emptied before
     * 3000 and 3004 are posted, so no uid left from an earlier run is sent again. Each relation
     * list is fetched only while its Global done flag is false. Before the fetch, the list's uid
     * snapshot is refilled from the local table and its offset is reset to 0, so the first page is
     * requested and the uids the server no longer returns can be reset after the last page.
     */
    void doThingsWithLogin(){
    	Log.v(TAG, "action:doThingsWithLogin");
    	
    	// Runs first: when the own avatar file is missing it starts the download thread and may
    	// shorten the stored photoids before the other login steps.
    	resetProfileAvatar();
    	
    	// The queue is created lazily by initFetchFriendsUpdatesFromServer, so on the first login
    	// of the process it can still be null.
    	if (_mToGetUpdateQueue != null) {
    		_mToGetUpdateQueue.clear();
    	}
    	mHandler.sendEmptyMessage(3000);
    	mHandler.sendEmptyMessage(3004);
    	
    	// Snapshot of local friend uids: processGetInfo removes every uid a page returns, and
    	// whatever remains after the final page is reset by clearFetchUid.
    	if (!Global.isDoneFetchRelation()) {
    		mFetchFriendUids.clear();
    		ChatFriend.getFriendUids(mResolver,mFetchFriendUids);
    		mCurrentFetchFriendOffset = 0;
    		fetchFriendsInfoFromServer();
    	}
    	if (!Global.isDoneFetchAttentionList()) {
    		mFetchAttentionUids.clear();
    		ChatFriend.getAttentionUids(mResolver,mFetchAttentionUids);
    		mCurrentFetchAttentionOffset = 0;
    		fetchAttentionInfoFromServer();
    	}
    	if (!Global.isDoneFetchConcernedList()) {
    		mFetchConcernedUids.clear();
    		ChatFriend.getConcernedUids(mResolver,mFetchConcernedUids);
    		mCurrentFetchConcernedOffset = 0;
    		fetchConcernedInfoFromServer();
    	}
    	if (!Global.isDoneFetchBlackList()) {
    		mFetchBlackFriendUids.clear();
    		ChatFriend.getBlackFriendUids(mResolver,mFetchBlackFriendUids);
    		mCurrentFetchBlackFriendOffset = 0;
    		fetchBlackListFromServer();
    	}
    	
    	// Queued offline work is sent on a separate thread so the login call returns at once; the
    	// sends read Global to-do lists and do not wait for replies. The profile is resent only
    	// while the previous set attempt is still flagged as failed.
    	new Thread() {
    		@Override
    		public void run() {
    			if (Global.isProfileUpdateFail()) {
    				sendSetProfileRequestCommand();
    			}
    			uploadFriendshipsToServer2();
    			uploadFriendsAttentionToServer2();
    			deleteFriendshipToServer();
    			deleteFriendAttentionToServer();
    			if (!Global.isReportRegisterSuccess()) {
    				reportRegisterSuccessStep();
    			}
    		}
    	}.start();
    	
        // One-time local messages from fixed sender uids: each flag is set right after the send,
        // so the message is not generated again while the flag stays set.
        if (!Global.isSinaWeiboInstalled()) {
            sendMessageInternally(
                    mTalkService.getString(R.string.first_msg_sina_weibo),
                    1000000002);
            Global.setSinaWeiboInstalled(true);
        }
        if (!Global.isFriendRequestInstalled()) {
        	 sendMessageInternally(
                     mTalkService.getString(R.string.first_msg_friend_request),
                     1000000001);
             Global.setFriendRequestInstalled(true);
        }
    }
    
    /**
     * The stored avatar value is a comma-separated id list, and the id picked by
     * SU.getFirstAvatarFileId is checked on disk. Only when that file is missing are all listed
     * ids downloaded again. When there is more than one id, each id whose local media file exists
     * is also reposted as an image, and the profile is cut to the first id. Example: "a,b,c" with
     * a missing downloads a, b and c, posts the ones found locally, and stores photoids "a".
     */
    private void resetProfileAvatar() {
    	Profile myProfile = Profile.getMyProfile(mResolver);
    	// No avatar id at all: nothing to restore.
    	if (TextUtils.isEmpty(myProfile.avatarFileId)) {
    		//not avatar file, just ignore
    	} else {
    		String mainFileId = SU.getFirstAvatarFileId(myProfile.avatarFileId);
    		if (mainFileId == null) {
    			Log.w(TAG, "I have no main avatar? - " + myProfile.avatarFileId);
    		} else {
    			boolean isExist = isMyAvatarFileExist(mainFileId);
    			if (!isExist)  {
    				//my avatar is lost locally, fetch from server
    				Log.v(TAG, "Getting avatar of myself, my avatar file is lost");
    				// The downloads run on their own thread; the splitting and database update
    				// below do not wait for them.
    				getMyOwnAvatars(mainFileId, myProfile.uid, myProfile.avatarFileId);
    				
    				//reset Main avatar to any others may exist
    				String[] fileId = myProfile.avatarFileId.split(",");
    				if (fileId.length > 1) {
    					sendAvatarToUpdate(fileId);
    					// reset avatarFileId and update
    					myProfile.avatarFileId = fileId[0];
    					ContentValues cv = new ContentValues();
    					cv.put("photoids", fileId[0]);
    					Profile.updateProfile(mResolver, cv, Global.getCommonUid());
    				}
    			}
    		}
    	}
    }
    
    /**
     * Every id goes to the same fixed space uid; ids without a local media file are skipped inside
     * sendOldAvatar2Space.
     */
    private void sendAvatarToUpdate(String[] fileId) {
    	for (String id : fileId) {
    		sendOldAvatar2Space(1000000003, id);
    	}
    }

    /**
     * The failure flag is set before sending and nothing in this class clears it, so
     * doThingsWithLogin resends the profile on every later login while the flag stays set.
     */
    public void sendSetProfileRequestCommand() {
        Global.setProfileUpdateFail(true);
        Profile profile = Profile.getMyProfile(mResolver);
        // Sends the whole stored profile in the form produced by convertTo, not only changed
        // fields.
        SetProfileRequestCommand cmd = new SetProfileRequestCommand(profile.convertTo());
        mConnection.sendCommand(cmd);
    }

    /**
     * Sends only the comma-separated avatar id string currently stored on the own profile.
     */
    public void sendSetPhotoIdRequestCommand() {
        Profile profile = Profile.getMyProfile(mResolver);
        Log.d(TAG, "set user profile photoId is: " + profile.avatarFileId);
        SetPhotoIdRequestCommand cmd = new SetPhotoIdRequestCommand(profile.avatarFileId);
        mConnection.sendCommand(cmd);
    }

    /**
     * The raw relation JSON is kept in IQCommandManager under the command's iq id before the send.
     * Malformed JSON is logged, and then nothing is registered or sent.
     */
    public void sendSetRelatioinRequestCommand(String relationJson) {
        try {
            SetRelationRequestCommand cmd = new Relation(relationJson).toCommand();
            // The id is assigned first, so the stored entry and the sent command carry the same iq
            // id.
            cmd.iqId = Global.getNextIqId();
            IQCommandManager.putIqCommand(cmd.iqId, new String[]{ relationJson });
            mConnection.sendCommand(cmd);
        } catch (JSONException e) {
            Log.e(TAG, "Parse json relation error when trying to send", e);
        }
    }

    /**
     * No iq id is assigned or registered here, unlike the set and remove relation commands.
     */
    public void sendSetRemarkRequestCommand(int friendUid, String remarkName) {
        SetRemarkRequestCommand cmd = new SetRemarkRequestCommand(friendUid, remarkName);
        mConnection.sendCommand(cmd);
    }

    /**
     * Registers the target uid as text under a fresh iq id before sending, in the same way as the
     * set-relation path.
     */
    public void sendRemoveRelatioinRequestCommand(int friendUid) {
        RemoveRelationRequestCommand cmd = new RemoveRelationRequestCommand(friendUid);
        cmd.iqId = Global.getNextIqId();
        IQCommandManager.putIqCommand(cmd.iqId, new String[]{ String.valueOf(cmd.mToUid) });
        mConnection.sendCommand(cmd);
    }
    
    /**
     * Business command type 7 wraps the request; unlike the add variant, this request also carries
     * the own uid.
     */
    public void sendRemoveFriendsAttentionRequestCommand(int friendUid) {
    	DelFriendAttentionRequest delFriendAttentionRequest 
    		= new DelFriendAttentionRequest(Global.getCommonUid(), friendUid);
    	BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(
    			7, delFriendAttentionRequest);
    	businessRequestCommand.mIqId = Global.getNextIqId();
        IQCommandManager.putIqCommand(businessRequestCommand.mIqId, new String[]{ String.valueOf(friendUid) });
    	mConnection.sendCommand(businessRequestCommand);
    }
    
	/**
	 * Same shape as the remove variant: fresh iq id, friend uid registered as text, then the send.
	 */
	public void sendAddFriendsAttentionRequestCommand(int friendUid) {
		AddFriendAttentionRequest addFriendAttentionRequest = new AddFriendAttentionRequest(friendUid);
		BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(
    			7, addFriendAttentionRequest);
		businessRequestCommand.mIqId = Global.getNextIqId();
        IQCommandManager.putIqCommand(businessRequestCommand.mIqId, new String[]{ String.valueOf(friendUid) });
    	mConnection.sendCommand(businessRequestCommand);
	}

    /**
     * Page index for the relation request. processGotRelations advances it only after a successful
     * batch write, so a failed write asks for the same page again.
     */
    private int _currentFetchRelationRound = 0;
    
    /**
     * Sends the current round only; the decision to fetch the next round is made in
     * processGotRelations.
     */
    void fetchFriendRelationsFromServer() {
    	Log.v(TAG, "action:fetchFriendRelationsFromServer");
    	GetRelationsRequestCommand userList = new GetRelationsRequestCommand(_currentFetchRelationRound);
    	mConnection.sendCommand(userList);
    }
    
    /**
     * Location shared by all four relation fetches. Once a fix arrives it is reused, and it is
     * never cleared in this class, so later pages and refreshes carry the first fix.
     */
    private GeoPoint mCurrentGeoPoint;
    /**
     * Per-relation paging offsets: each grows by the entry count of a processed page and goes back
     * to 0 on login or refresh.
     */
    private int mCurrentFetchFriendOffset = 0;
    private int mCurrentFetchAttentionOffset = 0;
    private int mCurrentFetchConcernedOffset = 0;
    private int mCurrentFetchBlackFriendOffset = 0;
    /**
     * Per-relation uid snapshots: filled from the local table before a full fetch, drained of
     * every uid a page returns, and reset in the database for whatever is left at the end.
     */
    private ConcurrentLinkedQueue<Integer> mFetchFriendUids = new  ConcurrentLinkedQueue<Integer>();
    private ConcurrentLinkedQueue<Integer> mFetchAttentionUids = new  ConcurrentLinkedQueue<Integer>();
    private ConcurrentLinkedQueue<Integer> mFetchConcernedUids = new  ConcurrentLinkedQueue<Integer>();
    private ConcurrentLinkedQueue<Integer> mFetchBlackFriendUids = new  ConcurrentLinkedQueue<Integer>();
    
    /**
     * Friend pages are sent with a location. The first call asks for one, and later calls reuse
     * the cached point. The listener set here joins those set by the other fetch methods, and each
     * queued listener is called once when the location arrives.
     */
    void fetchFriendsInfoFromServer(){
    	// Without a fix, a listener is registered and location is started. The page is then sent
    	// from the callback with the offset current at that moment, not the offset at
    	// registration.
    	if(mCurrentGeoPoint == null){
    		KKApplication kkApp  = (KKApplication) mTalkService.getApplication();
        	kkApp.setBaiduLocListener(new KKApplication.BaiduLocListener() {
				
				@Override
				public void onGetBDLocResult(int errorCode, BDLocation bdLocation, GeoPoint geoPoint) {
					Log.i(TAG, errorCode + " " + bdLocation + " ," + geoPoint);
					mCurrentGeoPoint = geoPoint;
					sendGetInfoByType(6,mCurrentFetchFriendOffset,mCurrentGeoPoint);
				}
			});
        	kkApp.startGetLocation();
    	}else{
    		sendGetInfoByType(6,mCurrentFetchFriendOffset,mCurrentGeoPoint);
    	}
    }
    
    /**
     * Same reset as the login path but unconditional: the done flag is ignored and the friend list
     * restarts from offset 0.
     */
    public void refreshFriendInfo(){
    	 mFetchFriendUids.clear();
         ChatFriend.getFriendUids(mResolver,mFetchFriendUids);
         mCurrentFetchFriendOffset = 0;
         fetchFriendsInfoFromServer();
    }
    
    /**
     * Restarts the relation-7 list in the same way, regardless of its done flag.
     */
    public void refreshAttentionInfo(){
    	mFetchAttentionUids.clear();
        ChatFriend.getAttentionUids(mResolver,mFetchAttentionUids);
        mCurrentFetchAttentionOffset = 0;
        fetchAttentionInfoFromServer();
    }
    
    /**
     * Restarts the relation-4 list in the same way.
     */
    public void refreshConcernedInfo(){
    	mFetchConcernedUids.clear();
        ChatFriend.getConcernedUids(mResolver,mFetchConcernedUids);
        mCurrentFetchConcernedOffset = 0;
        fetchConcernedInfoFromServer();
    }
    
    /**
     * Restarts the relation-3 list in the same way.
     */
    public void refreshBlackFriendInfo(){
    	mFetchBlackFriendUids.clear();
        ChatFriend.getBlackFriendUids(mResolver,mFetchBlackFriendUids);
        mCurrentFetchBlackFriendOffset = 0;
        fetchBlackListFromServer();
    }
    
    /**
     * Same location-gated pattern as fetchFriendsInfoFromServer, paging with the relation-7
     * offset.
     */
    void fetchAttentionInfoFromServer(){
    	if(mCurrentGeoPoint == null){
    		KKApplication kkApp  = (KKApplication) mTalkService.getApplication();
        	kkApp.setBaiduLocListener(new KKApplication.BaiduLocListener() {
				
				@Override
				public void onGetBDLocResult(int errorCode, BDLocation bdLocation, GeoPoint geoPoint) {
					Log.i(TAG, errorCode + " " + bdLocation + " ," + geoPoint);
					mCurrentGeoPoint = geoPoint;
					sendGetInfoByType(7,mCurrentFetchAttentionOffset,mCurrentGeoPoint);
				}
			});
        	kkApp.startGetLocation();
    	}else{
    		sendGetInfoByType(7,mCurrentFetchAttentionOffset,mCurrentGeoPoint);
    	}
    }
    
    /**
     * Same location-gated pattern, paging with the relation-4 offset.
     */
    void fetchConcernedInfoFromServer(){
    	if(mCurrentGeoPoint == null){
    		KKApplication kkApp  = (KKApplication) mTalkService.getApplication();
        	kkApp.setBaiduLocListener(new KKApplication.BaiduLocListener() {
				
				@Override
				public void onGetBDLocResult(int errorCode, BDLocation bdLocation, GeoPoint geoPoint) {
					Log.i(TAG, errorCode + " " + bdLocation + " ," + geoPoint);
					mCurrentGeoPoint = geoPoint;
					sendGetInfoByType(4,mCurrentFetchConcernedOffset,mCurrentGeoPoint);
				}
			});
        	kkApp.startGetLocation();
    	}else{
    		sendGetInfoByType(4,mCurrentFetchConcernedOffset,mCurrentGeoPoint);
    	}	
    }
    
    /**
     * Builds one paged get-info request. The info type list 1, 2, 7 is the same for every
     * relation; only the relation code, offset and location differ.
     */
    void sendGetInfoByType(int relation,int offset,GeoPoint geoPoint){
    	ArrayList<Integer> infoList= new ArrayList<Integer>();
        infoList.add(1);
        infoList.add(2);
        infoList.add(7);
        RequestCommand requestCommand = RequestBuilder.buildGetInfoByTypeReq(relation, infoList, offset, geoPoint);
        mConnection.sendCommand(requestCommand);
    }

    /**
     * Non-paged request; processGotFriendsAttention calls this again when its batch write fails.
     */
    void fetchFriendAttentionListFromServer() {
    	Log.v(TAG, "fetchFriendAttentionListFromServer");
    	GetFriendAttentionRequest getFriendAttentionRequest = new GetFriendAttentionRequest();
    	BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(
    			7, getFriendAttentionRequest);
    	mConnection.sendCommand(businessRequestCommand);
    }

    /**
     * Relation code 3, paged with the black-list offset; same location gating as the other three
     * fetches.
     */
    void fetchBlackListFromServer() {
    	Log.v(TAG, "fetchBlackListFromServer");
    	if(mCurrentGeoPoint == null){
    		KKApplication kkApp  = (KKApplication) mTalkService.getApplication();
        	kkApp.setBaiduLocListener(new KKApplication.BaiduLocListener() {
				
				@Override
				public void onGetBDLocResult(int errorCode, BDLocation bdLocation, GeoPoint geoPoint) {
					Log.i(TAG, errorCode + " " + bdLocation + " ," + geoPoint);
					mCurrentGeoPoint = geoPoint;
					sendGetInfoByType(3,mCurrentFetchBlackFriendOffset,mCurrentGeoPoint);
				}
			});
        	kkApp.startGetLocation();
    	}else{
    		sendGetInfoByType(3,mCurrentFetchBlackFriendOffset,mCurrentGeoPoint);
    	}	
    }

    /**
     * Null until initFetchFriendsUpdatesFromServer first runs; doThingsWithLogin checks for that
     * before clearing it.
     */
    private ConcurrentLinkedQueue<Integer> _mToGetUpdateQueue;
    /**
     * Set when an update run starts and cleared only in doneFetchRelation. While it is set, an
     * empty queue or an empty profile to-do list closes the run.
     */
    private boolean _isGettingUpdate = false;
    
    /**
     * Each batch gets its own iq id; the matching GetUpdatesResponseCommand is handled in
     * processFriendUpdates.
     */
    private void sendFetchFriendsUpdates(int[] uidList) {
    	GetUpdatesRequestCommand toUpdate = new GetUpdatesRequestCommand(Global.getNextIqId(), uidList);
        mConnection.sendCommand(toUpdate);
    }
    
    /**
     * Starts a batch task only when uids are waiting; further batches are chained from the task's
     * onPostExecute.
     */
    private void asyncFetchFriendsUpdatesFromServer() {
    	Log.v(TAG, "action:asyncFetchFriendsUpdatesFromServer");
    	if (_mToGetUpdateQueue.size() != 0) {
    		new FetchUpdateAsyncTask().execute();
    	}
    }
    
    /**
     * One batch per task: up to 80 uids are polled, sorted and sent, then the worker sleeps five
     * seconds. onPostExecute starts the next task while the queue is not empty, so batches never
     * overlap.
     */
    private class FetchUpdateAsyncTask extends AsyncTask<Object,Void,Object> 
    {
        @Override
        protected Object doInBackground(Object... o) {
        	int[] ids = batchGetUpdateUids();
        	Arrays.sort(ids);//会按照标准的升序进行排列
        	sendFetchFriendsUpdates(ids);
        	Log.v(TAG, "Sent fetch update command, wait a moment to send next one.");
        	try {
				// The pause is inside doInBackground, so onPostExecute, and with it the next
				// batch, runs at least five seconds after this send.
				Thread.sleep(5*1000);
			} catch (InterruptedException e) {}
			return null;
        }
        
        /**
         * The array length is fixed from size() before polling, and the loop stops early if poll
         * returns null. Example: with 130 uids queued, the first call returns 80 and the next
         * returns 50.
         */
        private int[] batchGetUpdateUids() {
        	int len = 80;
        	if (_mToGetUpdateQueue.size() < len) {
        		len = _mToGetUpdateQueue.size();
        	}

        	int[] ids = new int[len];
        	int i = 0;
        	Integer id;
        	do {
				id = _mToGetUpdateQueue.poll();
				if (id == null) {
					break;
				}
				ids[i] = id;
				++i;
			} while (i != len);
        	
        	return ids;
        }
        
		@Override
		protected final void onPostExecute(Object o) {
			// Chains the next batch only while uids remain; asyncFetchFriendsUpdatesFromServer
			// checks the size again before starting it.
			if (_mToGetUpdateQueue.size() > 0) {
				asyncFetchFriendsUpdatesFromServer();
			}
		}
    }
    
    /**
     * Marks an update run as started and appends uids to whatever is still queued. A null list
     * loads every local row of friendType 0 or 3 whose uid is not 0 and whose contact id is not
     * 999999; otherwise the given uids are used.
     */
    void initFetchFriendsUpdatesFromServer(ArrayList<Integer> list) {
    	Log.v(TAG, "action:initFetchFriendsUpdatesFromServer");
    	_isGettingUpdate = true;
    	if (_mToGetUpdateQueue == null) {
    		_mToGetUpdateQueue = new ConcurrentLinkedQueue<Integer>();
    	}
    	
    	if (list == null) {
    		getProfileUpdateUidList(_mToGetUpdateQueue);
    	} else {
    		for (Integer id: list) {
        		_mToGetUpdateQueue.add(id);
        	}
    	}
    	
    	asyncFetchFriendsUpdatesFromServer();
    }
    
    /**
     * Rebuilds the in-memory profile queue from the Global to-do array. Entries that do not parse
     * as int are skipped. An empty array leaves the queue cleared and starts no task.
     */
    void initProfileFetchTask() {
    	Log.v(TAG, "action:initProfileFetchTask");
    	mProfileFetchQueue.clear();
    	
    	int uid;
    	String[] fuids = Global.getTodoProfileUpdateUidArray();
    	if (fuids.length == 0) {
    		return;
    	}
    	
    	for (String fuid : fuids) {
    		try {
    			uid = Integer.parseInt(fuid);
    		} catch (Exception e) {    			
    			continue;
    		}
    		
    		mProfileFetchQueue.add(uid);
    	}
    	
    	asyncFetchFriendsProfileFromServer();
    }

    /**
     * Peeks instead of polling: the head uid stays queued until processFriendInfoRespContent
     * removes it and calls this again, so single-user fetches go out one at a time.
     */
    void initFriendInfoFetchTask(){
    	Log.v(TAG, "initFriendInfoFetchTask");
    	if(mFriendInfoFetchQueue.size() != 0){
    		int uid = mFriendInfoFetchQueue.peek();
    		fetchFriendInfoFromServer(uid);
    	}
    }
    
    /**
     * Uids whose full profile is still wanted; the two synchronized methods below keep the Global
     * to-do list in step with it.
     */
    private ConcurrentLinkedQueue<Integer> mProfileFetchQueue = new ConcurrentLinkedQueue<Integer>();
    
    /**
     * The contains check keeps the queue free of duplicates; the uid is passed to the Global to-do
     * list on every call.
     */
    synchronized void putProfileFetchTask(int uid) {
    	if (!mProfileFetchQueue.contains(uid)) {
    		mProfileFetchQueue.add(uid);
    	}
    	
    	Global.putTodoProfileUpdateUid(uid);
    }
    
    /**
     * Drops the uid from both stores; called after a profile is stored, after the server reports
     * it missing, and for the own uid.
     */
    private synchronized void removeProfileFetchTask(int uid) {
    	mProfileFetchQueue.remove(Integer.valueOf(uid));    	
    	Global.removeTodoProfileUpdateId(uid);
    }
    
    /**
     * Same batching as the update task, with at most GET_PROFILE_PAGE_SIZE uids per request.
     * Polled uids leave the in-memory queue at once but stay in the Global to-do list until a
     * reply removes them.
     */
    private class FetchProfileAsyncTask extends AsyncTask<Object,Void,Object> 
    {
        @Override
        protected Object doInBackground(Object... o) {
        	int[] uids = batchGetProfileUids();
        	Arrays.sort(uids);//会按照标准的升序进行排列
        	sendFetchFriendProfile(uids);
        	Log.v(TAG, "Sent fetch profile command, wait a moment to send next one.");
        	try {
				Thread.sleep(5*1000);
			} catch (InterruptedException e) {}
			return null;
        }
        /**
         * With 3 uids queued, len is 3 and ids[0..2] are filled; with 14 queued, 10 are taken and
         * 4 remain for the next task.
         */
        private int[] batchGetProfileUids() {
        	int len = GET_PROFILE_PAGE_SIZE;
        	if (mProfileFetchQueue.size() < len) {
        		len = mProfileFetchQueue.size();
        	}

        	int[] ids = new int[len];
        	int i = 0;
        	Integer id;
        	do {
        		id = mProfileFetchQueue.poll();
        		if (id == null) {
        			break;
        		}
        		ids[i] = id;
        		++i;
        	} while (i != len);
        	
        	return ids;
        }
		@Override
		protected final void onPostExecute(Object o) {
			//Start the next batch if uids are still queued.
			asyncFetchFriendsProfileFromServer();
		}
    }
    
    /**
     * Does nothing on an empty queue; otherwise it starts one task, which chains itself until the
     * queue is empty.
     */
    void asyncFetchFriendsProfileFromServer() {
    	Log.v(TAG, "action:asyncFetchFriendsProfileFromServer");
    	if (mProfileFetchQueue.size() != 0) {
    		new FetchProfileAsyncTask().execute();
    	}
    }
    
    void fetchFriendInfoFromServer(int uid){
       sendFetchFriendInfo(uid);
    }
    
    /**
     * Uids waiting for a single-user info fetch; the head stays in place until its reply has been
     * stored.
     */
    private ConcurrentLinkedQueue<Integer> mFriendInfoFetchQueue = new ConcurrentLinkedQueue<Integer>();

    /**
     * Single-uid form of sendGetInfoByType with the same info types. The location comes from the
     * saved point in KKPreferenceManager, not from mCurrentGeoPoint.
     */
    private void sendFetchFriendInfo(int uid){
    	ArrayList<Integer> infoList= new ArrayList<Integer>();
        infoList.add(1);
        infoList.add(2);
        infoList.add(7);
        GeoPoint geoPoint = KKPreferenceManager.getAroundCurrentGeo();
        RequestCommand requestCommand = RequestBuilder.buildGetInfoByUidReq(uid, infoList,geoPoint,false);
        mConnection.sendCommand(requestCommand);
    }
    
    private void sendFetchFriendProfile(int[] fuid) {
    	GetProfileRequestCommand getProfile = new GetProfileRequestCommand(fuid);
    	mConnection.sendCommand(getProfile);
    }
    
    /**
     * Writes one page of relations, then decides on paging. Pages are counted as 80 entries: after
     * a successful write the round advances, and another request goes out while round*80 is below
     * the server total. Example: with a total of 170, rounds 0, 1 and 2 are fetched, and after
     * round 2 (3*80 = 240) paging stops. A failed write keeps the round, so the same page is
     * requested again.
     */
    void processGotRelations(ResponseCommand command) {
    	GetRelationsResponseCommand responseCommand = (GetRelationsResponseCommand)command;
    	Object[] results = processGotRelation(responseCommand.userList);
    	// Guards the casts from the untyped result pair returned by processGotRelation.
    	if (results.length == 2 && results[0] instanceof Boolean && results[1] instanceof ArrayList<?>) {
        	if ((Boolean)results[0]) {
        		@SuppressWarnings("unchecked")
				ArrayList<Integer> list = (ArrayList<Integer>)results[1];
        		if (list.size() > 0) {
        			// Only a non-empty uid list is handed on with code 3001.
        			mHandler.sendMessage(mHandler.obtainMessage(3001, list));
        		}
        		
        		_currentFetchRelationRound++;
        	}
        }
        
        //fetch the next page while relations remain
        if ( _currentFetchRelationRound*80 < responseCommand.total) {
        	fetchFriendRelationsFromServer();
        } else {
            Log.v(TAG, "Got last relation response!");
        }
    }
    
    /**
     * Parses the reply for the own user. Basic and extended info only update a chat-friend row
     * that already exists, with no insert. Dynamic entries become chat messages attributed to the
     * own profile, and gifts are stored as received. Each section is optional, but a JSONException
     * stops the sections after it.
     */
    void processMyInfoRespContent(final String resp){
    	if (SU.isEmpty(resp)) {
    		return;
    	}
    	try {
    		JSONObject respObj = new JSONObject(resp);
    		JSONObject basicInfoObj = respObj.optJSONObject("basic_info");
    		JSONObject extInfoObj = respObj.optJSONObject("ex_info");
    		JSONArray  dynInfoArray = respObj.optJSONArray("dyn_info");
    		JSONArray  giftInfoArray = respObj.optJSONArray("gift_info");
    		
    		// Both objects must be present; Profile.fromBaseAndExtInfoJson is never called with
    		// only one of them.
    		if((basicInfoObj != null) && (extInfoObj != null)){
    			Log.d(TAG, "process myInfoRespContent .....");
        		Profile profile = Profile.fromBaseAndExtInfoJson(basicInfoObj, extInfoObj);
        		if( profile != null){
        			ChatFriend chatFriend = ChatFriend.getChatFriendByUid(mResolver, profile.uid);
        			if(chatFriend != null){
        				chatFriend.profile = profile;
        				chatFriend.initByProfile();
        				chatFriend.updateOrAddChatFriend(mResolver);
        			}
        			
        		}
      	    }else{
      	    	Log.d(TAG, "processMyInfoRespContent,basicInfo json is null or extInfo json is null");
      	    }
    		
            if (dynInfoArray != null) {
                // generate your own chat friend
                ChatFriend chatFriend = new ChatFriend();
                chatFriend.profile = Profile.getMyProfile(mResolver);
                chatFriend.initByProfile();
                ArrayList<UpdateInfo> dynInfoList = UpdateInfo.parseJsonArray(dynInfoArray, chatFriend);
                //insert date into ChatMsg
                if (dynInfoList != null && dynInfoList.size() > 0) {
                    ArrayList<ChatMsg> chatMsgs = ChatMsg.convertFrom(mResolver, dynInfoList);
                    ChatMsg.batchInsertChatMsg(mResolver, chatMsgs);
                    Log.d(TAG, "processMyInfoRespContent, dynInfoList:" + dynInfoList);
                } else {
                    Log.d(TAG, "processMyInfoRespContent, dynInfList is null or size is 0");
                }
                
            } else {
                Log.d(TAG, "processMyInfoRespContent, dynInfo json is null");
            }
            
            if (giftInfoArray != null) {
                // add Gift info
                Gift.batchAddReceiveGift(mResolver, giftInfoArray);
            } else {
            	Log.d(TAG, "processMyInfoRespContent, giftInfo json is null");
            }
    	} catch (JSONException e) {
    		Log.d(TAG, "processMyInfoRespContent, parse getinfo resp json error", e);
    	};
    	
    	
    }
    
    
    /**
     * Stores one friend's info reply, inserting a row when none exists, then moves
     * mFriendInfoFetchQueue forward. The next head is requested, or 1241 is sent to clients once
     * the queue is empty. loc_time arrives in seconds and is stored in milliseconds, e.g. 1700
     * becomes 1700000.
     */
    void processFriendInfoRespContent(final String resp){
    	if (SU.isEmpty(resp)) {
    		return;
    	}
    	try {
    		JSONObject respObj = new JSONObject(resp);
    		JSONObject basicInfoObj = respObj.optJSONObject("basic_info");
    		JSONObject extInfoObj = respObj.optJSONObject("ex_info");
    		long locTime = respObj.optLong("loc_time") * 1000;
    		
    		if((basicInfoObj != null) && (extInfoObj != null)){
        		Profile profile = Profile.fromBaseAndExtInfoJson(basicInfoObj, extInfoObj);
        		if( profile != null){
        			ChatFriend chatFriend = ChatFriend.getChatFriendByUid(mResolver, profile.uid);
        			if(chatFriend == null){
        				chatFriend = new ChatFriend();
        			}
        			
        			chatFriend.profile = profile;
    				chatFriend.initByProfile();
    				chatFriend.location_friend_distance = profile.distance;
    				chatFriend.locationTime = locTime;
    				chatFriend.updateOrAddChatFriend(mResolver);
    				// profile.uid autoboxes, so the element is removed by value; a uid not in the
    				// queue leaves it unchanged.
    				mFriendInfoFetchQueue.remove(profile.uid);
    				if(mFriendInfoFetchQueue.size() > 0){
    					initFriendInfoFetchTask();
    					
    				}else{
    					mTalkService.sendMessage2Client(1241, 0, null);
    				}
        		}
      	    }else{
      	    	// Without both info objects the queue is not advanced and no further request is
      	    	// sent.
      	    	Log.d(TAG, "processFriendInfoRespContent ,basicInfo json is null or extInfo json is null");
      	    }
    	} catch (JSONException e) {
    		Log.d(TAG, "processFriendInfoRespContent,parse getinfo resp json error", e);
    	};
    	
    	
    }
    
    /**
     * Each of the four process*Infos methods only moves the payload to a new thread and tags it
     * with its relation code: 6 here, then 7, 4 and 3 below.
     */
    void processFriendInfos(final String friendInfos){
    	new Thread(){
    		public void run() {
    			processGetInfo(friendInfos,6);
    		};
    	}.start();
    	
    }
    
    void processAttentionInfos(final String attentionInfos){
    	new Thread(){
    		public void run() {
    			processGetInfo(attentionInfos,7);
    		};
    	}.start();
    
    }
    
    void processConcernedInfos(final String concernedInfos){
    	new Thread(){
    		public void run() {
    			processGetInfo(concernedInfos,4);
    		};
    	}.start();
    	
    }
    
    void processBlackFriendInfos(final String blackFriendInfos){
    	new Thread(){
    		public void run() {
    			processGetInfo(blackFriendInfos,3);
    		};
    	}.start();
    	
    }
    
    /**
     * Handles one page for one relation code. All rows of the page go into one ContentProvider
     * batch: an insert when the object has no id, otherwise an update by uid. Once the batch
     * succeeds, the offset grows by the page length and the next page is requested until offset
     * reaches total. At that point the snapshot queue holds only uids the server did not return,
     * and clearFetchUid resets that relation on them. A failed batch requests the same offset
     * again.
     */
    void processGetInfo(final String infos,final int relation){
    	if (SU.isEmpty(infos)) {
    		return;
    	}
    	
    	try {
    		JSONObject queryInfoJson = new JSONObject(infos);
    		JSONArray profileArray = queryInfoJson.optJSONArray("info");
    		// total and offset are required, since getInt throws JSONException when they are
    		// absent; info may be missing and is handled in the else branch.
    		int total = queryInfoJson.getInt("total");
    		int offset = queryInfoJson.getInt("offset");

    		if(profileArray != null){
    			ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
    			int availablFriendNum = profileArray.length();
    			Log.d(TAG, "attention MeFriend length is: " + availablFriendNum
						+ " total num is: " + total
						+ " pull offset is: " + offset);
    			JSONObject timesJsonObject = null;
    			ArrayList<Integer> uidList = new ArrayList<Integer>();
    			// times maps uid strings to optional per-relation timestamps and an optional
    			// remark name.
    			if (queryInfoJson.has("times")) {
    				timesJsonObject = queryInfoJson.getJSONObject("times");
    			}
    			for(int i=0; i<availablFriendNum; i++){
    				JSONObject profileJsonObject = profileArray.optJSONObject(i);
    				// getJSONObject throws on a missing basic_info or ex_info, which abandons the
    				// whole page before anything is written.
    				JSONObject baseInfoJson = profileJsonObject.getJSONObject("basic_info");
					JSONObject extInfoJson = profileJsonObject.getJSONObject("ex_info");
					long locTime = profileJsonObject.optLong("loc_time") * 1000;
					Profile profile = Profile.fromBaseAndExtInfoJson(baseInfoJson, extInfoJson);
					ChatFriend chatFriend = ChatFriend.getChatFriendByUid(mResolver, profile.uid);
					if(chatFriend == null){
						chatFriend = new ChatFriend();
    				}else {
    					// For relation 4, the remark name stored for a friend of type 0 or an
    					// attention row is carried into the new profile; a remark_name in times
    					// can still overwrite it below.
    					if (relation == 4  && (chatFriend.friendType == 0 || chatFriend.attention == ChatFriend.ATTENTION_STATUS)) {
    						profile.remarkName = chatFriend.profile.remarkName;
						}
    				}
					chatFriend.profile = profile;
    				chatFriend.initByProfile();
    				chatFriend.location_friend_distance = profile.distance;
    				chatFriend.locationTime = locTime;
    				uidList.add(profile.uid);
    				if (timesJsonObject != null) {
						if (timesJsonObject.has(String.valueOf(profile.uid))) {
							JSONObject uidTimeJson = timesJsonObject.getJSONObject(String.valueOf(profile.uid));
							if (uidTimeJson.has("att_time")) {
								// Server timestamps are seconds; 1700000000 is stored as
								// 1700000000000 ms. The same scaling applies to at_time and
								// add_time.
								chatFriend.concernedTime = uidTimeJson.optLong("att_time") * 1000;
							}
							if (uidTimeJson.has("at_time")) {
								chatFriend.attentionTime = uidTimeJson.optLong("at_time") * 1000;
							}
							if (uidTimeJson.has("add_time")) {
								chatFriend.friendTime = uidTimeJson.optLong("add_time") * 1000;
							}
							if (uidTimeJson.has("remark_name")) {
								profile.remarkName = uidTimeJson.optString("remark_name");
								// An empty remark leaves the display name and first letter set by
								// initByProfile unchanged.
								if (!SU.isEmpty(profile.remarkName)) {
									chatFriend.firstLetter = SU.getDisplayNameFirstLetter(profile.remarkName);
									chatFriend.displayName = profile.remarkName;
								}
							}
						}
					}
    				// Only the flag that belongs to this page's relation code is set here.
    				if(relation == 7){
    					chatFriend.attention = ChatFriend.ATTENTION_STATUS;
    				}
    				
    				if(relation == 4){
    					Log.d(TAG, "concerned friend");
    					chatFriend.concerned = ChatFriend.CONCERNED_STATUS;
    				}
    				
    				if(relation== 3){
    					Log.d(TAG, "black friend");
    					chatFriend.isBlack = 1;
    				}
    				// A non-positive id means no local row was loaded, so the row is inserted. New
    				// rows get friendType 1 unless the page is relation 6, which uses 0. For
    				// existing rows friendType is set here only for relation 6.
    				if(chatFriend.id <= 0){
    					chatFriend.friendType =1;
    					if(relation == 6){
    						chatFriend.friendType = 0;
    					}
    					contentProviderOperations.add(ContentProviderOperation
    												 .newInsert(ChatFriend.URI_CHATFRIEND)
    												 .withValues(chatFriend.toContentValues())
    												 .build());
    				}else{
    					if(relation == 6){
    						chatFriend.friendType = 0;
    					}
    					contentProviderOperations.add(ContentProviderOperation
    												 .newUpdate(ChatFriend.URI_CHATFRIEND)
    												 .withValues(chatFriend.toContentValues())
    												 .withSelection("uid=?", new String[]{String.valueOf(chatFriend.uid)})
    												 .build());
    				}
    	    				
    			}
    			
    			try {
					// Paging state moves only after this call returns; an exception jumps to the
					// retry branches with the offset unchanged.
					mResolver.applyBatch("com.elvara.android", contentProviderOperations);
					
					if(relation == 6){
						// An offset of 0 marks the first page, so 1289 goes to clients before the
						// offset advances.
						if (mCurrentFetchFriendOffset == 0) {
							Log.d(TAG, "processGetInfo , FETCH_FRIEND_INFO_SUCCESS");
							mTalkService.sendMessage2Client(1289, 0, null);
						}
						
						mCurrentFetchFriendOffset = mCurrentFetchFriendOffset + availablFriendNum;
						removeFetchUid(uidList,6);
						// Example: with a total of 45 served in pages of 20, the offsets become
						// 20, 40 and 45, and the third page ends paging.
						if(mCurrentFetchFriendOffset < total){
							fetchFriendsInfoFromServer();
						}else{
							// The fixed uids 1000000002, 1000000001 and 3615 are removed from the
							// leftovers, so clearFetchUid does not reset them.
							mFetchFriendUids.remove(1000000002);
							mFetchFriendUids.remove(1000000001);
							mFetchFriendUids.remove(3615);
							// Leftover uids are local members the server did not list;
							// clearFetchUid polls the queue empty while building its update.
							clearFetchUid(relation,mFetchFriendUids);
							Global.setDoneFetchRelation(true);
						}
					}
					
					if(relation == 7){
						if (mCurrentFetchAttentionOffset == 0) {
							mTalkService.sendMessage2Client(1290, 0, null);
						}
						
						mCurrentFetchAttentionOffset = mCurrentFetchAttentionOffset + availablFriendNum;
						removeFetchUid(uidList,7);
						if(mCurrentFetchAttentionOffset < total){
							fetchAttentionInfoFromServer();
						}else{
							mFetchAttentionUids.remove(1000000002);
							mFetchAttentionUids.remove(1000000001);
							mFetchAttentionUids.remove(3615);
							clearFetchUid(relation,mFetchAttentionUids);
							Global.setDoneFetchAttentionList(true);
						}
					}
					if(relation == 4){
						if (mCurrentFetchConcernedOffset == 0) {
							mTalkService.sendMessage2Client(1291, 0, null);
						}
						
						mCurrentFetchConcernedOffset = mCurrentFetchConcernedOffset+ availablFriendNum;
						removeFetchUid(uidList,4);
						if(mCurrentFetchConcernedOffset < total){
							fetchConcernedInfoFromServer();
						}else{
							mFetchConcernedUids.remove(1000000002);
							mFetchConcernedUids.remove(1000000001);
							mFetchConcernedUids.remove(3615);
							clearFetchUid(relation,mFetchConcernedUids);
							Global.setDoneFetchConcernedList(true);
						}
					}
					if(relation == 3){
						if (mCurrentFetchBlackFriendOffset == 0) {
							mTalkService.sendMessage2Client(1312, 0, null);
						}
						
						mCurrentFetchBlackFriendOffset = mCurrentFetchBlackFriendOffset+ availablFriendNum;
						removeFetchUid(uidList,3);
						if(mCurrentFetchBlackFriendOffset < total){
							fetchBlackListFromServer();
						}else{
							// The black list excludes no fixed uids before the reset.
							clearFetchUid(relation,mFetchBlackFriendUids);
							Global.setDoneFetchBlackList(true);
						}
					}
				} catch (RemoteException e) {
					// Requests the page again at the unchanged offset for the relation that
					// failed; the first-page message may then be sent again.
					if(relation == 6){
						fetchFriendsInfoFromServer();
					}
					if(relation == 7){
						fetchAttentionInfoFromServer();
					}
					if(relation == 4){
						fetchConcernedInfoFromServer();
					}
					if(relation == 3){
						fetchBlackListFromServer();
					}
					Log.d(TAG, "processGetInfo,RemoteException", e);
				} catch (OperationApplicationException e) {
					if(relation == 6){
						fetchFriendsInfoFromServer();
					}
					if(relation == 7){
						fetchAttentionInfoFromServer();
					}
					if(relation == 4){
						fetchConcernedInfoFromServer();
					}
					if(relation == 3){
						fetchBlackListFromServer();
					}
					Log.d(TAG, "processGetInfo,OperationApplicationException", e);
				}
    		}else{
    			// With no info array, only a total of 0 ends the fetch; it sends the first-page
    			// message and resets every snapshot uid. With a non-zero total and no array,
    			// nothing more is requested.
    			if(total == 0){
    				if(relation == 6){
    					mFetchFriendUids.remove(1000000002);
    					mFetchFriendUids.remove(1000000001);
    					mFetchFriendUids.remove(3615);
    					mTalkService.sendMessage2Client(1289, 0, null);
        				clearFetchUid(relation,mFetchFriendUids);
    					Global.setDoneFetchRelation(true);
    				}
    				if(relation == 7){
    					mFetchAttentionUids.remove(1000000002);
    					mFetchAttentionUids.remove(1000000001);
    					mFetchAttentionUids.remove(3615);
    					mTalkService.sendMessage2Client(1290, 0, null);
        				clearFetchUid(relation,mFetchAttentionUids);
    					Global.setDoneFetchAttentionList(true);
    				}
    				if(relation == 4){
    					mFetchConcernedUids.remove(1000000002);
    					mFetchConcernedUids.remove(1000000001);
    					mFetchConcernedUids.remove(3615);
    					mTalkService.sendMessage2Client(1291, 0, null);
    					clearFetchUid(relation,mFetchConcernedUids);
    					Global.setDoneFetchConcernedList(true);
    				}
    				if(relation == 3){
    					mTalkService.sendMessage2Client(1312, 0, null);
        				clearFetchUid(relation,mFetchBlackFriendUids);
    					Global.setDoneFetchBlackList(true);
    				}
    			}
    		}
    	} catch (JSONException e) {
    		   Log.d(TAG, "parse getinfo json error" , e); 
       }
	}
    
    /**
     * Each deleteUid autoboxes, so removal is by value. Example: after a relation-6 page with uids
     * 5 and 9, a snapshot of [5, 7, 9] becomes [7].
     */
    private void removeFetchUid(ArrayList<Integer> deleteUids,int relation){
    
    	for(int deleteUid:deleteUids){
    		if(relation == 6){
    			if(mFetchFriendUids.contains(deleteUid)){
    				mFetchFriendUids.remove(deleteUid);
    			}
    		}
    		if(relation == 7){
    			if(mFetchAttentionUids.contains(deleteUid)){
    				mFetchAttentionUids.remove(deleteUid);
    			}
    		}
    		if(relation == 4){
    			if(mFetchConcernedUids.contains(deleteUid)){
    				mFetchConcernedUids.remove(deleteUid);
    			}
    		}
    		
    		if(relation == 3){
    			if(mFetchBlackFriendUids.contains(deleteUid)){
    				mFetchBlackFriendUids.remove(deleteUid);
    			}
    		}
    	}
    }
    
	/**
	 * Builds one UPDATE with one placeholder per queued uid and resets only the columns of that
	 * relation. Example: uids 4, 8 and 15 give "uid in (?,?,?)" with arguments "4", "8", "15". The
	 * polling loop drains the queue, and an empty queue writes nothing.
	 */
	private void clearFetchUid(int relation,
			ConcurrentLinkedQueue<Integer> deleteUids) {
		StringBuffer buffer = new StringBuffer();
		String[] selectionArgs = new String[deleteUids.size()];
		if (deleteUids.size() > 0) {
			buffer.append("uid");
			buffer.append(" in (");
			int count = 0;
			int size = deleteUids.size();
			for (;;) {
				Integer uid = deleteUids.poll();
				if (uid == null) {
					break;
				}
				buffer.append("?");
				selectionArgs[count] = String.valueOf(uid);
				count++;
				// A comma follows every placeholder except the size-th one, so the list closes
				// without a trailing comma.
				if (count != size) {
					buffer.append(",");
				}
			}
			buffer.append(")");
			ContentValues values = new ContentValues();

			switch (relation) {
			case 6:
				// Leaving relation 6 or 7 also wipes the remark and display names; relations 4 and
				// 3 only reset their own flag and, for 4, its time.
				values.put("friendType", 1);
				values.put(ChatFriend.FRIEND_TIME, 0);
				values.put("remarkName", "");
				values.put(ChatFriend.DISPLAY_NAME, "");
				break;
			case 7:
				values.put(ChatFriend.ATTENTION, ChatFriend.UNATTENTION_STATUS);
				values.put(ChatFriend.ATTENTION_TIME, 0);
				values.put("remarkName", "");
				values.put(ChatFriend.DISPLAY_NAME, "");
				break;
			case 4:
				values.put(ChatFriend.CONCERNED, ChatFriend.UNCONCERNED_STATUS);
				values.put(ChatFriend.CONCERNED_TIME, 0);
				break;
			case 3:
				values.put(ChatFriend.IS_BLACK, 0);
				break;
			}
			mResolver.update(ChatFriend.URI_CHATFRIEND, values,
					buffer.toString(), selectionArgs);
		}
	}
    
    /**
     * Returns a Boolean success flag and the list of handled uids for processGotRelations. Uids
     * for which Global.isSpecialFriend is true are skipped and not counted. Each remaining uid
     * yields an insert or an update built by ChatFriend.toFriendRelationValues, with a 100 ms
     * pause per entry on the calling thread.
     */
    private Object[]  processGotRelation(ArrayList<FriendRelation> userList) {
    	Object[] results = new Object[2];
    	ArrayList<Integer> uidList = new ArrayList<Integer>();
    	ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
    	    	
    	for (FriendRelation user : userList) {
    		if (Global.isSpecialFriend(user.uid)) {
    			continue;
    		}
    		uidList.add(user.uid);
    		// A negative result from containsUid takes the insert path.
    		if (ChatFriend.containsUid(mResolver, user.uid) < 0) {
    			contentProviderOperations.add(ContentProviderOperation.newInsert(ChatFriend.URI_CHATFRIEND)
											 .withValues(ChatFriend.toFriendRelationValues(mResolver, user.uid, user.remarkName))
											 .build());
    		} else {
    			contentProviderOperations.add(ContentProviderOperation
					 .newUpdate(ChatFriend.URI_CHATFRIEND)
					 .withValues(ChatFriend.toFriendRelationValues(mResolver, user.uid, user.remarkName))
					 .withSelection("uid=?", new String[]{String.valueOf(user.uid)})
					 .build());
    		}
    		try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
    	}
    	
    	try {
    		mResolver.applyBatch("com.elvara.android", contentProviderOperations);
    		results[0] = true;
    	} catch (RemoteException e) {
    		results[0] = false;
    		 Log.d(TAG, "processGotRelation,RemoteException", e);
		} catch (OperationApplicationException e) {
			results[0] = false;
            Log.d(TAG, "processGotRelation,OperationApplicationException", e);
		}
    	
    	// Sent after the write attempt, whether it succeeded or failed.
    	mTalkService.sendMessage2Client(124, 0, null);
    	
    	if (uidList.size() == 0) {
            Log.v(TAG, "The user has no any relation friends yet!");
            // An empty filtered list marks relations done here; processGotRelations still decides
            // paging from round and total.
            Global.setDoneFetchRelation(true);
    	} else {
            Log.d(TAG, "Got relation friends number: " + uidList.size());
    	}
    	
    	results[1] = uidList;
    	return results;
    }
    
    /**
     * Marks every given uid as followed. Unknown uids get a new friendType 1 row and a queued
     * profile fetch; known rows are read again and updated in full. A null array does nothing, not
     * even the 3002 message. When the batch fails, the done flag is cleared and the whole list is
     * requested again.
     */
    void processGotFriendsAttention(int[] friendsAttentionUids) {
    	if(friendsAttentionUids != null) {
    		ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
    		for (int i = 0; i < friendsAttentionUids.length; i++) {
    			if (Log.isVerboseEnabled()) {
    				Log.v(TAG, "Process Attention uid: " + friendsAttentionUids[i]);
    			}
    			int friendId = ChatFriend.containsUid(mResolver, friendsAttentionUids[i]);
    			if(friendId < 0){
    				ChatFriend chatFriend = new ChatFriend();
    				chatFriend.uid = friendsAttentionUids[i];
    				chatFriend.friendType =1;
    				chatFriend.attention = ChatFriend.ATTENTION_STATUS;
    				contentProviderOperations.add(ContentProviderOperation.newInsert(ChatFriend.URI_CHATFRIEND)
    											 .withValues(chatFriend.toContentValues())
    											 .build());
    				putProfileFetchTask(friendsAttentionUids[i]);
    			} else {
    				// containsUid found a row, but the load can still return null; that uid is
    				// then logged and left out of the batch.
    				ChatFriend chatFriend = ChatFriend.getChatFriendByUid(mResolver, friendsAttentionUids[i]);
    				if(chatFriend != null){
    					chatFriend.attention = ChatFriend.ATTENTION_STATUS;
    					contentProviderOperations.add(ContentProviderOperation.newUpdate(ChatFriend.URI_CHATFRIEND)
												 .withValues(chatFriend.toContentValues())
												 .withSelection("uid=?", new String[]{String.valueOf(chatFriend.uid)})
												 .build());   				
    				} else {
    					Log.w(TAG, "process got friend is null !");
    				}    			
    			}
    		}
    		
    		try {
    			mResolver.applyBatch("com.elvara.android", contentProviderOperations);
    			Global.setDoneFetchAttentionList(true);
    		} catch (RemoteException e) {
    			Global.setDoneFetchAttentionList(false);
    			fetchFriendAttentionListFromServer();
    			Log.d(TAG, "processGotFriendsAttention,RemoteException", e);
    		} catch (OperationApplicationException e) {
    			Global.setDoneFetchAttentionList(false);
    			fetchFriendAttentionListFromServer();
    			Log.d(TAG, "processGotFriendsAttention,OperationApplicationException", e);
    		}
    		mHandler.sendMessage(mHandler.obtainMessage(3002));
    	}
    }
    
    /**
     * Same shape as the attention handler, setting the black flag to SETBLACKSTATUS. Completion is
     * recorded through Global.setDoneFetchKitList, and 3002 is posted only after a successful
     * batch; a failure re-requests the list.
     */
    void processGotBlackList(int[] uids) {
    	if(uids != null) {
    		ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
    		for(int i=0; i<uids.length; i++) {
    			Log.d(TAG , "------------------------------" + uids[i] + "---------------------------");
    			int friendId = ChatFriend.containsUid(mResolver, uids[i]);
    			if(friendId < 0){
    				ChatFriend chatFriend = new ChatFriend();
    				chatFriend.uid = uids[i];
    				chatFriend.friendType =1;
    				chatFriend.isBlack = ChatFriend.SETBLACKSTATUS;
    				contentProviderOperations.add(ContentProviderOperation.newInsert(ChatFriend.URI_CHATFRIEND)
    											 .withValues(chatFriend.toContentValues())
    											 .build());
    				putProfileFetchTask(uids[i]);
    			}else{
    				ChatFriend chatFriend = ChatFriend.getChatFriendByUid(mResolver, uids[i]);
    				chatFriend.isBlack = ChatFriend.SETBLACKSTATUS;
    				contentProviderOperations.add(ContentProviderOperation
    												.newUpdate(ChatFriend.URI_CHATFRIEND)
    												.withValues(chatFriend.toContentValues())
    												.withSelection("uid=?", new String[]{String.valueOf(chatFriend.uid)})
    												.build());
    				
    			}
    		}
    		
    		try {
    			mResolver.applyBatch("com.elvara.android", contentProviderOperations);
    			Global.setDoneFetchKitList(true);
    			mHandler.sendMessage(mHandler.obtainMessage(3002));
    		} catch (RemoteException e) {
    			Global.setDoneFetchKitList(false);
    			fetchBlackListFromServer();
    			Log.d(TAG, "batchGotBlackList,RemoteException", e);
    		} catch (OperationApplicationException e) {
    			Global.setDoneFetchKitList(false);
    			fetchBlackListFromServer();
    		    Log.d(TAG, "batchGotBlackList,OperationApplicationException", e);
    		}
    	}
    }
    
    /**
     * Compares each server update with the local update map. Unknown uids are inserted and queued
     * for a profile fetch. Known uids whose lastInfoUpdate is 0 or newer than the stored time are
     * updated and queued. Server times are seconds and stored times milliseconds: a stored
     * 1700000000500 ms compares as 1700000000 s, so a server value of 1700000001 counts as
     * changed.
     */
    void processFriendUpdates(GetUpdatesResponseCommand getUpdatesResponseCommand) {
    	HashMap<Integer, UserUpdate> localProfileUpdates = Profile.getProfileUpdates(mResolver);
    	ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
    	
    	ArrayList<Integer> fetchUpdate = new ArrayList<Integer>();
    	for (FriendUpdate friendUpdate : getUpdatesResponseCommand.userList) {
    		int uid = friendUpdate.uid;
    		fetchUpdate.add(uid);
    		UserUpdate oldUpdate = localProfileUpdates.get(uid);
    		if (oldUpdate == null) {
    			//new friend
    			Log.v(TAG, "New friend - " + uid);
    			putProfileFetchTask(uid); //try my best to get profile
    			contentProviderOperations.add(ContentProviderOperation.newInsert(ChatFriend.URI_CHATFRIEND)
											 .withValues(Profile.toAddFriendUpdateValue(mResolver, friendUpdate, oldUpdate))
											 .build());
    			try {
					// This pause, and the one in the changed branch, run on the calling thread for
					// every such uid.
					Thread.sleep(200);
				} catch (InterruptedException e) {}
    			continue;
    		}
    		if (0 == friendUpdate.lastInfoUpdate 
    				|| friendUpdate.lastInfoUpdate > (oldUpdate.lastUpdateTime/1000)) {
    			// friend with profile updates, or no last update time given
    			Log.v(TAG, "Old friend but profile changed - " + uid);
    			putProfileFetchTask(uid); //try my best to get profile
    			contentProviderOperations.add(ContentProviderOperation.newUpdate(ChatFriend.URI_CHATFRIEND)
						 .withValues(Profile.toUpdateFriendUpdateValue(mResolver, friendUpdate, oldUpdate))
						 .withSelection("uid=?", new String[]{String.valueOf(friendUpdate.uid)})
						 .build());
    			try {
					Thread.sleep(200);
				} catch (InterruptedException e) {}
    		} else {
    			if (Log.isVerboseEnabled()) {
    				Log.v(TAG, "Old friend NO profile changed - " + uid);
    			}
    			// Rows of friendType 0, 9 or 3 are left as they are; any other type is set to 0
    			// even though the profile did not change.
    			if (oldUpdate.friendType != 0 && oldUpdate.friendType != 9 && oldUpdate.friendType != 3) {
    				Log.v(TAG, "=============================");
    				Log.v(TAG, "=============================");
    				Log.v(TAG, "=============================");
    				Log.d(TAG, "NOTE: special friend type of not update profile - " + oldUpdate.friendType);
    				contentProviderOperations.add(ContentProviderOperation.newUpdate(ChatFriend.URI_CHATFRIEND)
							 .withValues(ChatFriend.toUpdateFriendTypeValue(mResolver, uid, 0))
							 .withSelection("uid=?", new String[]{String.valueOf(friendUpdate.uid)})
							 .build());
    			}
    		}
    	}
    	
    	try {
    		mResolver.applyBatch("com.elvara.android", contentProviderOperations);
    		
    		// Runs only after a successful batch, so uids in a failed write stay in the queue.
    		for ( Integer fetchUid : fetchUpdate){
    			_mToGetUpdateQueue.remove(fetchUid);
    		}

		} catch (RemoteException e) {
            Log.d(TAG, "processFriendUpdates,RemoteException", e);
		} catch (OperationApplicationException e) {
            Log.d(TAG, "processFriendUpdates,OperationApplicationException", e);
		}
    	
    	// End of an update run: with the profile to-do list empty the run is closed, otherwise
    	// 3000 is posted; any other state posts 3002.
    	if (_isGettingUpdate && _mToGetUpdateQueue.size() == 0) {
    		Log.v(TAG, "All todo get updates finished.");
    		// check profile update todo
    		if (Global.isTodoProfileUpdateTaskEmpty()) {
    			 doneFetchRelation();
    		} else {
    			mHandler.sendMessage(mHandler.obtainMessage(3000));
    		}
    	} else {
    		Log.v(TAG, "still have todo get update unfinished - " + _mToGetUpdateQueue.size());
            mHandler.sendMessage(mHandler.obtainMessage(3002));
    	}
    }
    
    /**
     * Clearing _isGettingUpdate keeps processFriendUpdates and gotServerProfile from closing the
     * same run again.
     */
    private void doneFetchRelation() {
    	Log.v(TAG, "action:doneFetchRelation");
    	//now this is done
    	_isGettingUpdate = false;
    	Global.setDoneFetchRelation(true);
    	// log down that today's get updates is done
    	Global.setDoneTodayFetchUpdates(true);
    }

    /**
     * Uids the server reports as errors leave both profile to-do stores, so they are not requested
     * again; correct profiles are stored by gotServerProfile.
     */
    void processGotServerProfile(ResponseCommand command) {
    	GetProfileResponseCommand responseProfile = (GetProfileResponseCommand) command;
    	if (responseProfile.errorCount > 0) {
    		//clean task
    		for (int errUid : responseProfile.errorUid) {
    			Log.d(TAG, "Not found profile for uid - " + errUid);
    			removeProfileFetchTask(errUid);
    		}
    	}
    	if (responseProfile.correctCount > 0) {
    		gotServerProfile(responseProfile.serverProfile);
    	}
    }

    /**
     * Stores a batch of server profiles as chat-friend rows: an update by uid when the row has a
     * positive id, an insert otherwise. To-do entries are removed only after the batch is written.
     */
    private void gotServerProfile(ServerProfile[] serverProfiles) {
    	ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
    	ArrayList<Integer> fetchUids = new ArrayList<Integer>();

    	for (ServerProfile sp : serverProfiles) {
        	int friendUid = sp.uid;
        	// Returns at once, so none of the operations already built for this array are written
        	// and their to-do entries stay.
        	if (friendUid <= 0) {
        		Log.w(TAG, "Unexpected: profile uid is invalid!");
        		return; //we should not run here
        	}
        	int myUid = Global.getCommonUid();
        	// The own profile is never written through this path; only its to-do entry is removed.
        	if (myUid == friendUid) {
        		//it is me!
        		removeProfileFetchTask(myUid);
        		continue; 
        	}
        	if (TextUtils.isEmpty(sp.nickName)) {
        		Log.d(TAG, "NOTE: profile nickname should not be empty!");
            }
        	Profile profile = Profile.convertFrom(sp);
        	fetchUids.add(profile.uid);
        	
        	ChatFriend friend = ChatFriend.getChatFriendByUid(mResolver, friendUid);
        	if (friend == null) {
        		Log.d(TAG, "Unexpected: got profile have not chatFriend - " + sp.nickName);
        		friend = new ChatFriend();
        		friend.uid = profile.uid;
        		friend.vid = profile.vid;
        		friend.friendType = 1;
        	}

        	getChatFriendByGotProfile(friend, profile);
        	if (friend.id > 0) {
        		contentProviderOperations.add(ContentProviderOperation.newUpdate(ChatFriend.URI_CHATFRIEND)
        				 .withValues(friend.toContentValues())
					 	 .withSelection("uid=?", new String[]{String.valueOf(friend.uid)})
					 	 .build());
        	} else {
        		contentProviderOperations.add(ContentProviderOperation.newInsert(ChatFriend.URI_CHATFRIEND)
												 .withValues(friend.toContentValues()).build());
        	}
        	
        	// This check runs before this batch is written and before its uids leave the to-do
        	// list.
        	if (_isGettingUpdate && Global.isTodoProfileUpdateTaskEmpty()) {
        		Log.v(TAG, "All profile updates are done.");
        		doneFetchRelation();
        	    mTalkService.sendMessage2Client(1241, 0, null);
        	}
    	}
    	
    	try {
    		mResolver.applyBatch("com.elvara.android", contentProviderOperations);
    		// After a failed write the entries stay in the to-do list for a later run.
    		for ( Integer fetchUid : fetchUids){
    			removeProfileFetchTask(fetchUid);
    		}
		} catch (RemoteException e) {
            Log.d(TAG, "gotServerProfile,RemoteException", e);
		} catch (OperationApplicationException e) {
            Log.d(TAG, "gotServerProfile,OperationApplicationException", e);
		}
    }

    /**
     * Makes sure a row exists for the profile and returns its display name, or "" when it has
     * none; null is returned only for a uid of 0 or less. A new friend takes the remark name, or
     * failing that the nickname, as display name. An existing row is rewritten only when its uid
     * is 0 or the profile carries a vid different from the stored one, ignoring case.
     */
    public static String gotServerProfile(Context context, ContentResolver resolver, Profile profile) {
    	String displayName = null;
    	if (profile.uid <= 0) {
    		Log.v(TAG, "=============================");
    		Log.v(TAG, "=============================");
    		Log.w(TAG, "Unexpected: profile uid is invalid!");
    		Log.v(TAG, "=============================");
    		Log.v(TAG, "=============================");
    		return displayName; //we should not run here
    	}
    	
    	if (TextUtils.isEmpty(profile.jid)) {
    		Log.w(TAG, "Unexpected: profile jid is empty!");
    	}
    	
    	ChatFriend chatFriend = null;
    	
    	int friendId = ChatFriend.containsUid(resolver, profile.uid);
    	if (friendId <= 0) {
    		Log.v(TAG, "The friend is not locally yet - " + profile.uid);
    		chatFriend = new ChatFriend();
    		chatFriend.profile = profile;
            chatFriend.initByProfile();
            
            //set up display name if the friend is special
            TalkDelegate.initSpecialFriendDisplayIfNeeded(context, chatFriend);
            
            if (!TextUtils.isEmpty(profile.remarkName)) {
            	chatFriend.displayName = profile.remarkName;
            } else {
            	chatFriend.displayName = profile.nickName;
            }
            
            //check it again for multi-thread case
            friendId = ChatFriend.containsUid(resolver, profile.uid);
            if (friendId <= 0) {
            	chatFriend.updateOrAddChatFriend(resolver);
            }
        }
        
    	// After a fresh insert friendId is still 0 or less, so the in-memory object supplies the
    	// returned name.
    	if (friendId > 0) {
			chatFriend = ChatFriend.getChatFriendByUid(resolver, profile.uid);
			Log.v(TAG, "The friend already exist - " + chatFriend.uid);
			if (chatFriend.uid == 0
					|| (!TextUtils.isEmpty(profile.vid) && !(profile.vid.equalsIgnoreCase(chatFriend.vid)))) {
				chatFriend.uid = profile.uid;
				getChatFriendByGotProfile(chatFriend, profile);
				chatFriend.updateOrAddChatFriend(resolver);
			}			
		}

        return TextUtils.isEmpty(chatFriend.displayName) ? "" : chatFriend.displayName;
    }

    /**
     * Does nothing when contactId is 999999. Otherwise it copies vid, jid and the profile onto the
     * friend. A profile without a remark name takes the friend's old one, which also changes the
     * passed profile. The display name is replaced only for friends that are not real contacts or
     * that have no display name yet; an empty result becomes "" with first letter ZZZZZA.
     */
    private static void getChatFriendByGotProfile(ChatFriend friend, Profile profile) {
        if (friend.contactId != 999999) {
            friend.vid = profile.vid;
            friend.jid = profile.jid;
            
            if (TextUtils.isEmpty(profile.remarkName) && friend.profile != null) {
            	// Keep the remark name already known for this friend when the profile has none.
            	profile.remarkName = friend.profile.remarkName;
            }
            
            if (!friend.isRealContact() || TextUtils.isEmpty(friend.displayName)) {
            	if (!TextUtils.isEmpty(profile.remarkName)) {
                	friend.displayName = profile.remarkName;
                } else {
                	friend.displayName = profile.nickName;
                }
            }
            
            if (!TextUtils.isEmpty(friend.displayName)) {
                friend.firstLetter = SU.getDisplayNameFirstLetter(friend.displayName);            
            } else {
                friend.displayName = "";
                friend.firstLetter = "ZZZZZA";
            }
            
            friend.profile = profile;
        }
    }
    
    /**
     * Expects "fileId,uid"; any other number of parts is ignored, and a non-numeric uid throws
     * NumberFormatException. After a successful download the cached avatar of that uid is dropped:
     * always for the own uid, for other uids only with needRefreshNow, which also posts 124.
     */
    private void getUserAvatar(String newTodoPhoto, boolean needRefreshNow, boolean isLoginFetching) {
        if (!TextUtils.isEmpty(newTodoPhoto)) {
            String[] todo = newTodoPhoto.split(",");
            if (todo.length == 2) {
            	int uid = Integer.parseInt(todo[1]);
                if (UserPhotoManager.download(todo[0], 1)) {
	    			if (uid == Global.getCommonUid()) {
	    				AvatarCache.remove(uid);
	    			} else if (needRefreshNow) {
	    				AvatarCache.remove(uid);
	    				mHandler.sendEmptyMessage(124);
	    			}
	    		}
            }
        }
    }
    
    /**
     * True only for a non-empty id whose file exists at the avatar path given by UserPhotoManager.
     */
    private static boolean isMyAvatarFileExist(String avatarFileId) {
    	if (!TextUtils.isEmpty(avatarFileId)) {
            //If we have any avatar, we need not get it from server 
            File f = new File(UserPhotoManager.getAvatarPathfile(avatarFileId));
            if (f.exists()) {
                return true;
            }
    	}
    	
    	return false;
    }
    
    /**
     * Downloads every id of the comma list on one background thread, each paired with friendUid.
     * needRefreshNow is false, so cached avatars of other uids are kept.
     */
    private void getMyOwnAvatars(String mainAvatarFileId, int friendUid, String avatarFileIds) {
		// we don't have our own avatar file, get it from server
    	if (mainAvatarFileId != null) {
    		new Thread() {
    			public void run() {
		    		String[] fids = avatarFileIds.split(",");
		    		for (String fileId : fids) {
		    			getUserAvatar(fileId + "," + friendUid, false, false);
		    		}
    			}
    		}.start();
    		
    	}
    }
    
    /**
     * Posts the local media file of the given id as an image message to spaceUid, using the file
     * length cast to int as its size; a missing file sends nothing.
     */
    private void sendOldAvatar2Space(final int spaceUid, final String oldAvatar) {
    	Log.v(TAG, "正在发送老头像UPDATE - " + oldAvatar);
    	File file = new File(MediaFileManager.getLocalMediaPathfile(oldAvatar));
    	if (file.exists()) {
    		MediaMessage mediaMessage = MediaMessage.newImageMessage(oldAvatar, (int)file.length(), null);
    		String msgContent = mediaMessage.toJSON().toString();
    		mediaMessage.messageCommand = ChatMsg.prepareSendMessage(
    				 21, 
                     msgContent, 
                     spaceUid,
                     mResolver,
                     3);
    		mTalkService.chatSendOutMediaMessage(mediaMessage);
    	}
    }
    
    /**
     * The serial number is saved in Global before the send, so the stored value and the command's
     * serial match; step 40 is reported for the stored registration id.
     */
    public void reportRegisterSuccessStep() {
    	String regId = Global.getOldRegId();
    	String value = StatManager.getRegisterStepJsonStr(40, regId);
    	int serialNo = Global.getNextIqId();
    	Global.setRegisterSuccessSerailNo(serialNo);
        ReportRequestCommand reportRequestCommand = new ReportRequestCommand(serialNo,
                1, value);
        reportRequestCommand.mCommand = 40;
    	mConnection.sendCommand(reportRequestCommand);
    }
    
    /**
     * Resends every queued relation JSON; this method does not remove entries from the to-do list.
     */
    public void uploadFriendshipsToServer2() {
    	String[] friendships = Global.getTodoUploadFriendshipArray();
    	if (friendships.length == 0) {
    		return;
    	}
    	
    	if (Log.isVerboseEnabled()) {
    		Log.v(TAG, "To upload friendship - len:" + friendships.length + ", content:" + Global.getTodoUploadFriendships());
    	}
    	
    	for (String friendship : friendships) {
    		sendSetRelatioinRequestCommand(friendship);
    	}
    }
    
    /**
     * Integer.parseInt throws on a non-numeric entry, and the remaining entries are then not sent.
     */
    public void uploadFriendsAttentionToServer2() {
    	String[] uids = Global.getTodoAddFriendsAttentionUidArray();
    	if(uids.length == 0){
    		return;
    	}
    	for(String uid:uids){
    		sendAddFriendsAttentionRequestCommand(Integer.parseInt(uid));
    	}
    }
    
    /**
     * Each queued uid gets its own remove-relation command with a fresh iq id; the list itself is
     * left as it is.
     */
    public void deleteFriendshipToServer() {
    	Log.v(TAG, "actipn:deleteFriendshipToServer");
    	String[] uids = Global.getTodoDeleteFriendUidArray();
    	if (uids.length == 0) {
    		return;
    	}
    	if (Log.isVerboseEnabled()) {
    		Log.v(TAG, "To delete friendship - len:" + uids.length + ", content:" + Global.getTodoUploadFriendships());
    	}
    	for (String uid : uids) {
    		sendRemoveRelatioinRequestCommand(Integer.parseInt(uid));
    	}
    }
    
    /**
     * Same pattern for queued attention removals: one business command per uid.
     */
    public void deleteFriendAttentionToServer(){
    	Log.v(TAG, "actipn:deleteFriendAttentionToServer");
    	String[] uids = Global.getTodoDeleteFriendsAttentionUidArray();
    	if(uids.length == 0){
    		return;
    	}
    	for(String uid:uids){
    		sendRemoveFriendsAttentionRequestCommand(Integer.parseInt(uid));
    	}
    }

    /**
     * Adds the uid to the Global delete list, then sends every queued delete, including ones
     * queued earlier.
     */
    public void deleteFriendUidToServer(int uid) {
    	Global.putTodoDeleteFriendUid(uid);
    	deleteFriendshipToServer();
    }

    /**
     * Creates or refreshes the own row, with friendType 9 marking it as the user's own entry. A
     * null serverProfile gives a bare profile carrying only the uid. The email bind status is
     * stored as 1 only when emailbind is exactly 1, and as 0 for any other value.
     */
    void generateMyselfChatFriend(int uid, String phone, ServerProfile serverProfile) {
    	Profile profile;
    	if (serverProfile == null) {
    		profile = new Profile();
    		profile.uid = uid;
    	} else {
    		 profile = Profile.convertFrom(serverProfile);
    	}
    	ChatFriend chatFriend = ChatFriend.getChatFriendByUid(mResolver, uid);
        if (chatFriend == null){
        	chatFriend = new ChatFriend();
        }
        chatFriend.profile = profile;
        chatFriend.initByProfile();   
        // 不保存lbs
        chatFriend.lbs_info = null;
        // mark as myself
        chatFriend.friendType = 9;	
        // remember email bind status
        Global.setMyEmailBindStatus(profile.emailbind != 1 ? 0 : 1);
        chatFriend.updateOrAddChatFriend(mResolver);
        Log.v(TAG, "Got my profile when registered - " + profile.toString());
    }
    
    /**
     * Picks the text by flag priority: active wins over passiveOrReverse, and with neither set the
     * reverse-match text is used.
     */
    void notifyNewFriendFound(int fromUid, String name, boolean active, boolean passiveOrReverse) {
        String msg;
        if (active) {
        	msg = mTalkService.getString(R.string.notify_new_friend_found, name);
        } else if (passiveOrReverse) {
            msg = mTalkService.getString(R.string.notify_new_friend_registered, name);
        } else {
            msg = mTalkService.getString(R.string.notify_new_friend_reverse_match, name);
        }
        sendMessageInternally(msg, fromUid);
    }
    
    /**
     * Builds a message addressed to the own uid with a generated message id and hands it to the
     * connection's received-command path instead of sending it.
     */
    void sendMessageInternally(String msg, int fromUid) {
    	Log.v(TAG, "Send a internal message to THE user - " + msg);
    	MessageResponseCommand command = new MessageResponseCommand();
        command.mFromUid = fromUid;
        command.msgFinalId = Global.generateMessageId(0);
        command.msgContent = msg;
        command.mToUid = Global.getCommonUid();
        mConnection.fireCommandReceived(command);
    }
    
    /**
     * Reads uid, contact id and display name for rows of friendType 0 or 3, and skips rows with
     * uid 0 or contact id 999999.
     */
    private void getProfileUpdateUidList(ConcurrentLinkedQueue<Integer> queue) {
    	Cursor cursor = mResolver.query(ChatFriend.URI_CHATFRIEND,
                new String[]{"uid", ChatFriend.CONTACT_ID, ChatFriend.DISPLAY_NAME},
                "friendType in (0,3)",
                null,
                null);
    	int uid, contactId;
    	String displayName;
    	while (cursor.moveToNext()) {
    		//uid
    		uid = DataUtils.getCursorInt(cursor, "uid");
    		contactId = DataUtils.getCursorInt(cursor, ChatFriend.CONTACT_ID);
    		displayName = DataUtils.getCursorString(cursor, ChatFriend.DISPLAY_NAME);
    		if (uid == 0) {
    			Log.d(TAG, "Unexpected: uid should not be 0 - " + displayName);
    			continue;
    		}
    		if (contactId == 999999) {
    			//just profile cache, not a real friend
    			continue;
    		}
    		queue.add(uid);
    	}
        
        cursor.close();
    }
    
    /**
     * Parses "uid,phone" into one Long pair; any other number of parts, or a non-numeric part, is
     * logged and dropped. The pair is handled with active set to false.
     */
    private void addFriendsWithDiscovery(String newUserid, boolean passiveOrReverse) {
    	ArrayList<Long[]> userids = new ArrayList<Long[]>();
    	String[] userid = TextUtils.split(newUserid, ",");
    	if (userid.length != 2) {
    		Log.w(TAG, "Bad api return: should have only 2 items");
    		return;
    	}
    	try {
    		// uid and phone number
    		userids.add(new Long[]{ Long.parseLong(userid[0]), Long.parseLong(userid[1]) });
    	} catch (NumberFormatException e) {
    		Log.e(TAG, "Bad api return: should be number - " + newUserid);
    		return;
    	}
    	addFriendsWithDiscovery(userids, false, passiveOrReverse);
    }
    
    /**
     * Handles each matched uid and phone pair, skipping the own uid. A phone not found in the
     * contacts is only logged when passiveOrReverse is true; otherwise its profile is fetched over
     * HTTP and queued as a friendship. A found contact is inserted as a new friend or switched to
     * friendType 0, and its relation is queued. The queue is then uploaded and 3002 posted.
     */
    private void addFriendsWithDiscovery(ArrayList<Long[]> userids, boolean active, boolean passiveOrReverse) {
    	Log.v(TAG, "action: addFriendsWithDiscovery. active:" + active);

    	if (userids == null) {
    		return;
    	}
    	
    	HashMap<Integer, ChatFriend> friendMap = null;
    	boolean bigMatchSize = userids.size() >= BIG_MATCHED_SIZE;
    	if (bigMatchSize) {
    		friendMap = FriendDiscovery.buildFriendMap(mResolver);
    	}
    	ChatFriend tmp = null;
    	for (Long[] userid : userids) {
    		int friendUid = (int) userid[0].longValue();
    		String phoneNumber = String.valueOf(userid[1]);
    		
    		if (friendUid == Global.getCommonUid()) {
    			Log.d(TAG, "NOTE: friend matched myself as a friend. Ignore it!");
    			continue;
    		}

    		ChatFriend chatFriend = FriendDiscovery.getContactFriend(mTalkService, phoneNumber); 
    		String displayName;
    		if (chatFriend == null) {
    			if (passiveOrReverse) {
    				Log.d(TAG, "NOTICE: server passive matched friend is not in my contact? - " + userid);
    			} else {
    				Log.d(TAG, "It is a passive/reverse-matched friend");
    				// Blocking HTTP call on the current thread; a failed response sleeps five
    				// seconds and returns null, and the uid is then only logged.
    				displayName = updateFriendProfile(String.valueOf(friendUid));
    				if (displayName != null) {
    					notifyNewFriendFound(friendUid, displayName, active, false);
    					Global.putTodoUploadFriendship(new Relation(friendUid, displayName).toJSONString());
    				} else {
    					Log.d(TAG, "Unexpected: reverse-matched friend has no nickname ? ");
    				}
    			}
    			continue;
    		}
    		if (TextUtils.isEmpty(chatFriend.displayName)) {
    			// Without a contact display name, the mobile number is used in the notification
    			// text.
    			displayName = chatFriend.mobile;
    		} else {
    			displayName = chatFriend.displayName;
    		}
    		
    		boolean existTheFriend;
			if (bigMatchSize && friendMap != null) {
				existTheFriend = friendMap.containsKey(friendUid);
			} else {
				tmp = ChatFriend.getChatFriendByUid(mResolver, friendUid);
				if (tmp == null) {
					existTheFriend = false;
				} else {
					existTheFriend = true;
				}
			}
			if (!existTheFriend) {
				chatFriend.uid = (int) userid[0].longValue();
				chatFriend.resetContactNameAndFirstLetter();
				DBHelper.insertChatFriend(mResolver, chatFriend);
	    		
    			// notify new friend
				notifyNewFriendFound(friendUid, displayName, active, passiveOrReverse);
				putProfileFetchTask(chatFriend.uid);
			} else {
				// Without the map, tmp holds the row read during the existence check; it is loaded
				// again only if that read returned null.
				if (friendMap == null) {
					chatFriend = tmp;
					if (chatFriend == null) {
						chatFriend = ChatFriend.getChatFriendByUid(mResolver, friendUid);
					}
				} else {
					chatFriend = friendMap.get(friendUid);
				}
    			
				chatFriend.uid = (int) userid[0].longValue();
				chatFriend.friendType = 0;
				chatFriend.updateFriendType(mResolver);
				
				Log.v(TAG, "Matched friend already exist locally - " + phoneNumber + ", for system recommend? ");
				DBHelper.updateChatFriendWithUid(mResolver, chatFriend);
			}
    		
			// Queued for existing friends too, so their relation is uploaded again.
			Global.putTodoUploadFriendship(new Relation(chatFriend.uid, chatFriend.displayName).toJSONString());
    	}
		
		if (friendMap != null) {
			friendMap.clear();
		}
		
		uploadFriendshipsToServer2();
		mHandler.sendMessage(mHandler.obtainMessage(3002));
    }
    
    /**
     * Push variant: one profile parsed from server JSON, handled with active set to false; an
     * unparsable payload is only logged.
     */
    void addFriendsWithDiscoveryPush(String friendsContacts, boolean passiveOrReverse) {
    	Profile profile = Profile.fromServerJson(friendsContacts);
    	if (profile == null) {
    		Log.d(TAG, "Unexpected: push matched friend is invalid - " + friendsContacts);
    	} else {
    		addFriendsWithDiscovery(new Profile[]{ profile }, false, passiveOrReverse);
    	}
    }

	/**
	 * Profile-based variant. Entries with an empty nickname or phone are skipped before the
	 * contact lookup. When passiveOrReverse is false, non-contacts are stored straight from the
	 * profile as friendType 0 and queued for a profile fetch, without an HTTP lookup. Contacts
	 * without a display name are announced as Global.mDisplayUnknown.
	 */
	void addFriendsWithDiscovery(Profile[] friendsProfile, boolean active, boolean passiveOrReverse) { 
    	Log.v(TAG, "action: addFriendsWithDiscovery. active:" + active);

    	if (friendsProfile == null) {
    		return;
    	}
    	
    	boolean bigMatchSize, existTheFriend;
    	HashMap<Integer, ChatFriend> friendMap = null;
    	bigMatchSize = friendsProfile.length >= BIG_MATCHED_SIZE;
    	if (bigMatchSize) {
    		friendMap = FriendDiscovery.buildFriendMap(mResolver);
    	}
    	ChatFriend tmp = null;
    	ChatFriend chatFriend = null;
    	for (Profile profile : friendsProfile) {
    		int friendUid = profile.uid;
    		String phoneNumber = profile.phone;
    		
    		if (friendUid == Global.getCommonUid()) {
    			Log.d(TAG, "NOTE: friend matched myself as a friend. Ignore it!");
    			continue;
    		}
    		// 当nickName为空时，不进行通讯录的匹配。
    		if(SU.isEmpty(profile.nickName)){
    			Log.v(TAG, "Matched friend's nickName is empty。Ignore it. uid:" + profile.uid);
    			continue;
    		}
    		if (SU.isEmpty(phoneNumber)) {
    			Log.v(TAG, "Unexpected: matched friend hone number is empty - " + profile.nickName);
    			continue;
    		}

    		chatFriend = FriendDiscovery.getContactFriend(mTalkService, phoneNumber); 
    		if (chatFriend == null) {
    			if (passiveOrReverse) {
    				Log.d(TAG, "NOTICE: server passive matched friend is not in my contact? - " + profile);
    			} else {
    				Log.d(TAG, "It is a passive/reverse matched friend");
    				
    				chatFriend = new ChatFriend();
    				chatFriend.profile = profile;
    				chatFriend.initByProfile();
    				chatFriend.friendType = 0;
    				chatFriend.updateOrAddChatFriend(mResolver);
    				
    				putProfileFetchTask(friendUid);
    				
    				String displayName = profile.nickName;
    				if (displayName != null) {
    					notifyNewFriendFound(friendUid, displayName, active, false);
    					Global.putTodoUploadFriendship(new Relation(friendUid, displayName).toJSONString());
    				} else {
    					Log.d(TAG, "Unexpected: reverse-matched friend has no nickname ? ");
    				}
    			}
    			continue;
    		}
    		String displayName;
    		if (!SU.isEmpty(chatFriend.displayName)) {
    			displayName = chatFriend.displayName;
    		} else {
    			displayName = Global.mDisplayUnknown;
    		}
    		
			if (bigMatchSize && friendMap != null) {
				existTheFriend = friendMap.containsKey(friendUid);
			} else {
				tmp = ChatFriend.getChatFriendByUid(mResolver, friendUid);
				if (tmp == null) {
					existTheFriend = false;
				} else {
					existTheFriend = true;
				}
			}
			// New contacts are inserted here without queueing a profile fetch, unlike the
			// Long-pair variant.
			if (!existTheFriend) {
				chatFriend.uid = friendUid;
				chatFriend.resetContactNameAndFirstLetter();
				DBHelper.insertChatFriend(mResolver, chatFriend);
	    		
    			// notify new friend
				notifyNewFriendFound(friendUid, displayName, active, passiveOrReverse);
			} else {
				if (friendMap == null) {
					if (tmp == null) {
						tmp = ChatFriend.getChatFriendByUid(mResolver, friendUid);
					}
					chatFriend = tmp;
				} else {
					chatFriend = friendMap.get(friendUid);
				}
    			
				chatFriend.uid = friendUid;
				chatFriend.friendType = 0;
				chatFriend.updateFriendType(mResolver);
				
				DBHelper.updateChatFriendWithUid(mResolver, chatFriend);
				Log.v(TAG, "Matched friend already exist locally - " + phoneNumber + ", for system recommend? ");
			}
    		
			Global.putTodoUploadFriendship(new Relation(friendUid, chatFriend.displayName).toJSONString());
    	}
		
		uploadFriendshipsToServer2();
		mHandler.sendMessage(mHandler.obtainMessage(3002));
    }

	/**
	 * Synchronous HTTP GET of one uid's profile. A bad response waits five seconds and returns
	 * null. A parsed profile drops the uid from the profile to-do stores, is stored through the
	 * static gotServerProfile, and its display name is returned, or null if that name is empty.
	 */
	private String updateFriendProfile(String fuid) {
		String response = FroyoHelper.httpSimpleGet(ServerAddress.getFroyoServer() + "/vfriend" +
                                    "?m=getProfile" +
                                  "&friendUid=" + fuid
                                  , 1, 0L, true);	
		if (!FroyoHelper.isResponseOk(response)) {
			//wait 5s before giving up
	        try {
	            Thread.sleep(5000); 
	        } catch (InterruptedException ex) { }
	        return null;
		} else {
			Log.v(TAG, "Server response profile - " + response);
			Profile profile = Profile.fromServerJson(response);
			if (profile != null) {
				removeProfileFetchTask(Integer.parseInt(fuid));
				String displayName = UserDelegate.gotServerProfile(mTalkService, mResolver, profile);
				return TextUtils.isEmpty(displayName) ? null : displayName;
			} else {
				return null;
			}
		}
	}
}
