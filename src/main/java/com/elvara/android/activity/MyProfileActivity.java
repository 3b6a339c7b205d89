/*
 * Shows and edits the signed-in user's own profile screen: big and small avatars, editable text
 * fields, birthday and star sign, mail and social account binding, received gifts and the latest
 * three updates. Most data comes from Profile, Photo, ChatMsg and Gift queries on the content
 * resolver. Server work goes out through sendMessage2Service, and answers come back in
 * handleServiceMessage, which re-reads local data and redraws. Downloads and photo saving run on
 * plain threads that post their results to mHandler, so views are only touched on the main thread.
 * Static flags let other screens request refreshes, which onResume and onServiceConnectedCallback
 * consume once.
 */
package com.elvara.android.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.EmotionParser;
import com.elvara.android.components.LatentDynamicRow;
import com.elvara.android.components.PhotoLoader;
import com.elvara.android.components.wheel.ArrayWheelAdapter;
import com.elvara.android.components.wheel.NumericWheelAdapter;
import com.elvara.android.components.wheel.OnWheelChangedListener;
import com.elvara.android.components.wheel.WheelView;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.Gift;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.Photo;
import com.elvara.android.data.Profile;
import com.elvara.android.data.UpdateInfo;
import com.elvara.android.data.UpdatesDetailInfo;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.CustomizedContextMenuDialog;
import com.elvara.android.helper.IqIdSynchronizer;
import com.elvara.android.helper.RequestBuilder;
import com.elvara.android.helper.ResponseParser;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.helper.WebHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.DataUtils;
import com.elvara.android.utils.SU;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.common.utils.ImageUtils;
import com.elvara.im.protocol.breq.DelCommentsMsgWeiboRequest;
import com.elvara.im.protocol.breq.RenRenUnbindRequest;
import com.elvara.im.protocol.breq.Tlv2Request;
import com.elvara.im.protocol.breq.WeiboUnbindRequest;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.utils.ScheduledAction;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements LatentDynamicRow.LatentCallback so the update rows it inflates can call back into
 * deleteItem, refreshView and jumpDetailInfo. Photo capture state lives in static fields, so it
 * outlives this instance between startActivityForResult and onActivityResult.
 */
public class MyProfileActivity extends BaseActivity implements
		LatentDynamicRow.LatentCallback {
	private static final String TAG = "MyProfileActivity";
	private static final int OPTIONS_MENU_SETTING = 0;
	private static final int OPTIONS_MENU_EXIT_APPLICATION = 1;
	private static final int RENREN = 1;
	private static final int WEIBO = 0;
	/**
	 * Edit codes passed to showEditDialog and the CustomizedAlertDialog. getDialogEidtStr later
	 * switches on them to pick which Profile field the typed text updates.
	 */
	private static final int CODE_NAME = 0;
	private static final int CODE_AGE = 1;
	private static final int CODE_JOB = 2;
	private static final int CODE_WEIBO = 3;
	private static final int CODE_LOVE = 4;
	private static final int CODE_HAUNT = 5;
	private static final int CODE_SIGNATRUE = 6;
	/**
	 * Public static flags are set by other screens and read in onResume or
	 * onServiceConnectedCallback. Each consumer resets its flag, so one request causes one
	 * refresh. The exception is mDeleteUpdates: onResume reads it without clearing it, and
	 * onServiceConnectedCallback clears it.
	 */
	public static boolean isClickedSetMainAvatar = false;
	public static boolean isMakeAction = false;
	public static boolean mDeleteUpdates = false;
	public static boolean mRefreshProfile = false;
	public static boolean mSetMainAvatar = false;
	/**
	 * Set while the camera, gallery or crop screen is pending, so onResume skips reloading the
	 * gift list on return. The cancel branch and the crop result in onActivityResult clear it, as
	 * does a launch that does not happen.
	 */
	private static boolean isTakePhotoOrSelectPhotoOrPickData = false;
	public static boolean isJustBindRenren = false;
	/**
	 * Set after any local profile change. onPause then sends service code 1101 once and clears the
	 * flag, so several edits in one visit produce a single message.
	 */
	private boolean modefyFlag = false;
	private static final int LOGOUT = 405;
	private static final int MSG_REFRESH_AVATAR = 100;
	private static final int MSG_UPLOAD_PHOTO = 101;
	/**
	 * Request codes for the photo flow. CAMERA_REQUEST_CODE and PICKED_LOCATION_IMAGE both lead to
	 * a crop request under PHOTO_PICKED_WITH_DATA, whose result triggers saving and upload.
	 */
	private static final int CAMERA_REQUEST_CODE = 300;
	private static final int PHOTO_PICKED_WITH_DATA = 302;
	private static final int PICKED_LOCATION_IMAGE = 303;
	/**
	 * Id generated by takePhoto or choicePhoto before launching. The crop output file, the
	 * thumbnails and the upload all use this same id, so it must not change until the crop result
	 * has been handled.
	 */
	private static String mCurrentAvatarFileId;
	private static File mCurrentCameraFile;
	private static final int TYPE_SETAGE_FLAG = 401;
	private static final int TYPE_SETSTARTSIGN_FLAG = 402;
	/**
	 * Message codes handled by MyHandler. They share one number space with UPDATE_GIFT,
	 * MSG_UPLOAD_PHOTO and the REFRESH_ constants declared further down, so new codes must not
	 * collide with any of these values.
	 */
	private static final int EDIT_DIALOG_SHOW_SOFTINPUT = 888;
	private static final int REFRESH_SMALL_AVATAR_VIEW = 777;
	private static final int FRESH_AVATAR_AGAIN = 738;
	private static final int SET_DEAFAULT = 0x15D;
	private static final int UPDATE_GIFT = 999;
	/**
	 * Last result of DataUtils.matchesProfile for the name being typed; only 1 lets
	 * getDialogEidtStr accept a new nickname. It starts at 1 and keeps its old value while the
	 * typed text is blank.
	 */
	private int currentInputStatus = 1;
	private Context mContext;
	/**
	 * Selected birthday parts. updateDays writes them whenever a wheel moves, and the confirm
	 * button and initValueView read them; mMonth is 1-based.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private DateNumericAdapter mdateNumericAdapter_1, mdateNumericAdapter_2;
	private Dialog msetAgeDialog;
	private String mageStr = "";
	private int muser_age;
	private int mstarindex;
	/**
	 * Makes updateDays place the day wheel on the saved birthday day only on its first run per
	 * dialog. The confirm and cancel buttons and onDestroy reset it, so the next dialog
	 * repositions the wheel again.
	 */
	private boolean mIsSetDayPosition = false;
	static int currentClickIndex;
	private ArrayList<ChatMsg> chatMsgs;

	/**
	 * Updates shown in the latest-updates list, filtered from chatMsgs by initLatestDynamic.
	 * jumpDetailInfo passes this list, and an index into it, to UpdatesDetailActivity.
	 */
	private ArrayList<UpdatesDetailInfo> mUpdatesInfos = null;
	private TextView btnSeeMoreLatest;
	private LinearLayout userLatestContext;
	private EmotionParser mEmotionParser;
	private CustomizedAlertDialog mDefineAlertDialog;
	/**
	 * First id of the comma-separated myProfile.avatarFileId, set by initMyBigAvatarView.
	 * initMySmallAvatarView skips this id, so the main avatar never also appears among the small
	 * ones.
	 */
	private String mainAvatarFileId;
	private Profile myProfile;
	private View dynamicItemView;
	private TextView signature;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_profile_setting);
		mContext = this;
		myProfile = Profile.getMyProfile(getContentResolver());
		((TextView) findViewById(R.id.view_title))
				.setText(getString(R.string.my_space));
		((RelativeLayout) findViewById(R.id.my_profile_top_layout))
				.setBackgroundDrawable(Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1));
		// One listener serves both the container and the inner add button, so either one opens the
		// camera-or-gallery chooser.
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSetPhotoDialog();
			}
		};
		View photoContainer = findViewById(R.id.click_add_photo_container);
		photoContainer.setClickable(true);
		photoContainer.setOnClickListener(ocl);
		
		View addPhotoButton = findViewById(R.id.click_add_photo);
		addPhotoButton.setClickable(true);
		addPhotoButton.setOnClickListener(ocl);

		// Created before initView because initLatestDynamic passes it to every LatentDynamicRow it
		// builds.
		mEmotionParser = new EmotionParser(getApplicationContext());

		// initMyBigAvatarView runs before initSmallAvatar2 because it sets mainAvatarFileId, which
		// the small avatar view uses to skip the main avatar.
		initMyBigAvatarView();
		initAvatarSignature();
		initSmallAvatar2();
		initMailBoxView();
		initTitleButton();
		initView();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		if(chatMsgs != null){
			chatMsgs.clear();
		}
		if(mUpdatesInfos != null){
			mUpdatesInfos.clear();
		}
		mIsSetDayPosition = false;
		// Drops pending retries, delayed soft-input pops and refresh posts so none of them run
		// after destroy. MyHandler holds the activity only weakly, so it skips later messages once
		// the activity has been collected.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		// Clearing mFetchPhoto makes handleServiceMessage ignore a code 1279 answer that arrives
		// after the screen is left. sendGetPhotoRequest sets it again.
		mFetchPhoto = 0;
		if (modefyFlag) {
			sendMessage2Service(1101, 0, null);
			modefyFlag = false;
		}
		// Recomputes the imperfect-profile preference from the in-memory profile on every pause.
		setInfoImperfectStatues();
		super.onPause();
	}

	@Override
	protected void handleServiceMessage(int msgArg1, Object msg) {
		if (Log.isVerboseEnabled()) {
			Log.v(TAG, "Received service message - code:" + msgArg1 + ",obj="
					+ msg);
		}

		// The base class sees every message first; the switch below only adds this screen's
		// reactions.
		super.handleServiceMessage(msgArg1, msg);

		switch (msgArg1) {
		// Parsed only while a fetch started by sendGetPhotoRequest is outstanding. The result is
		// stored with Photo.batchUpdatePhoto, then the small avatars are rebuilt from the
		// database. A null parse result leaves the stored photos untouched.
		case 1279: {
			if (mFetchPhoto > 0) {
				String respStr = (String) msg;
				ArrayList<UpdatesDetailInfo> updatesDetailInfos = ResponseParser
						.parseGetPhoto2Resp(respStr, myProfile.uid,
								myProfile.getPossibleName());
				if (updatesDetailInfos != null) {
					Photo.batchUpdatePhoto(getContentResolver(),
							updatesDetailInfos);
					initSmallAvatar2();
					Log.i(TAG, "取第一页图返回数量" + updatesDetailInfos.size());
				} else {
					Log.i(TAG, "取第一页图返回数量" + "  null");
				}
			}
			break;
		}
		case 1234:
			initMailBoxView();
			break;
		// The uploaded-photo flag in mMemoryAccesor is cleared first, so onResume does not refresh
		// a second time for the same upload.
		case 142: {
			Log.i(TAG, "上传成功，刷新3个小图");
			if (mMemoryAccesor != null) {
				try {
					mMemoryAccesor.setUploadedPhoto(false);
				} catch (RemoteException e) {
					Log.d(TAG, "set uploaded photo exception", e);
				}
			}
			initSmallAvatar2();
			initLatestDynamic();
			break;
		}
		case 162:
			Log.v(TAG, "已经成功更新到服务器");
			break;
		// After the toast, re-requests info type 4 from the server and redraws the small avatars
		// from local data.
		case 1215: {
			SU.showOwnToast(getApplicationContext(), R.string.send_del_action_ok);
			ArrayList<Integer> infoList = new ArrayList<Integer>();
			infoList.add(4);
			sendGetInfoRequest(infoList);
			// 刷新3个小图
			initSmallAvatar2();
			break;
		}
		// All response cases here act only when isCommandResponseDelayedAndMakeDefaultStatus()
		// returns false. On success the stored weibo_uid is set to 0, which setBindWeiboUI(0) and
		// the binding row's click handler treat as not bound.
		case 1202: {
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				ContentValues cv = new ContentValues();
				cv.put("weibo_uid", 0);
				Profile.updateProfile(getContentResolver(), cv,
						Global.getCommonUid());
				setBindWeiboUI(0);
				SU.showOwnToast(getApplicationContext(), R.string.unbind_success);
			}
			break;
		}
		// A failure only closes the progress dialog and shows a toast; stored binding data is left
		// as it was.
		case 1203: {
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				SU
						.showOwnToast(getApplicationContext(), R.string.unbind_fail);
			}
			break;
		}
		// Mirrors the weibo case using renren_uid: the stored uid becomes 0 and the renren row
		// shows not bound.
		case 1257: {
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				ContentValues renrenValues = new ContentValues();
				renrenValues.put("renren_uid", 0);
				Profile.updateProfile(getContentResolver(), renrenValues,
						Global.getCommonUid());
				setBindRenrenUI(0);
				SU
						.showOwnToast(getApplicationContext(), R.string.unbind_success);
			}
			break;
		}
		case 1258: {
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				SU
						.showOwnToast(getApplicationContext(), R.string.unbind_fail);
			}
			break;
		}
		// Share answers only report the result; no local data changes.
		case 1262: {
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				SU.showOwnToast(getApplicationContext(), R.string.renren_share_success);
			}
			break;
		}
		case 1263: {
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				SU.showOwnToast(getApplicationContext(), R.string.renren_share_fail);
			}
			break;
		}
		// Reloads everything from the database: updates, gifts, then myProfile before initView, so
		// the text fields show the new values.
		case 1285: {
			initLatestDynamic();
			ArrayList<Gift> rGiftList = getReceiveGiftList();
			processGiftQuery(rGiftList);
			myProfile = Profile.getMyProfile(getContentResolver());
			initView();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Three states. A uid above 0 whose Global.getWeiboEndTime() has already passed shows the gray
	 * invalid label. A uid above 0 otherwise shows the green bound label. A uid of 0 or below
	 * shows the red not-bound label. The summary text is the same in all three.
	 */
	private void setBindWeiboUI(long weiboUid) {
		Log.i(TAG, "weiboUid:" + weiboUid);
		if (weiboUid > 0) {
			if (Common.isBeforeTimeInCurrent(Global.getWeiboEndTime())) {
				((TextView) findViewById(R.id.bind_sina_status))
						.setTextColor(Color.GRAY);
				((TextView) findViewById(R.id.bind_sina_status))
						.setText(R.string.bind_is_invalid);
				((TextView) findViewById(R.id.sina_weibo_summary))
						.setText(R.string.bind_sina_weibo_title);
			} else {
				((TextView) findViewById(R.id.bind_sina_status))
						.setTextColor(Color.rgb(0x58, 0x94, 0x1c));
				((TextView) findViewById(R.id.bind_sina_status))
						.setText(R.string.bind_account_yet);
				((TextView) findViewById(R.id.sina_weibo_summary))
						.setText(R.string.bind_sina_weibo_title);
			}
		} else {
			((TextView) findViewById(R.id.bind_sina_status))
					.setTextColor(Color.RED);
			((TextView) findViewById(R.id.bind_sina_status))
					.setText(R.string.bind_account_not);
			((TextView) findViewById(R.id.sina_weibo_summary))
					.setText(R.string.bind_sina_weibo_title);
		}
	}

	/**
	 * Two states only: any uid above 0 counts as bound, with no expiry check, unlike the weibo
	 * row.
	 */
	private void setBindRenrenUI(long renrenUid) {
		Log.i(TAG, "renrenUid:" + renrenUid);
		if (renrenUid > 0) {
			((TextView) findViewById(R.id.bind_renren_status))
					.setTextColor(Color.rgb(0x58, 0x94, 0x1c));
			((TextView) findViewById(R.id.bind_renren_status))
					.setText(R.string.bind_account_yet);
			((TextView) findViewById(R.id.renren_summary))
					.setText(R.string.bind_renren);
		} else {
			((TextView) findViewById(R.id.bind_renren_status))
					.setTextColor(Color.RED);
			((TextView) findViewById(R.id.bind_renren_status))
					.setText(R.string.bind_account_not);
			((TextView) findViewById(R.id.renren_summary))
					.setText(R.string.bind_renren);
		}
	}

	/**
	 * Reads received gifts from the local store; processGiftQuery then displays them and downloads
	 * any missing pictures.
	 */
	private ArrayList<Gift> getReceiveGiftList() {
		return Gift.getReceiveGiftList(getContentResolver());
	}

	private void initMyThreeSmallAvatarView(String[] value) {
		initMySmallAvatarView(value);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		
		// The service binding is started on every resume; requests that need the connection are
		// sent from onServiceConnectedCallback.
		startBindService();

		initMailBoxView();
		// Each static flag below is consumed once: it is reset first, then the matching views
		// redraw from local data.
		if (isClickedSetMainAvatar) {
			isClickedSetMainAvatar = false;
			initMyBigAvatarView();
			initSmallAvatar2();
		}
		if (isMakeAction) {
			isMakeAction = false;
			initSmallAvatar2();
			initLatestDynamic();
		}
		// The uploaded-photo flag lives in mMemoryAccesor rather than in this activity, so an
		// upload that finished while another screen was showing is still noticed here. It is
		// cleared before redrawing so the next resume does not repeat the work.
		boolean uploadedPhoto = false;
		if (mMemoryAccesor != null) {
			try {
				uploadedPhoto = mMemoryAccesor.getUploadedPhoto();
			} catch (RemoteException e) {
				Log.d(TAG, "get uploaded photo exception", e);
			}
		}
		if (uploadedPhoto) {
			if (mMemoryAccesor != null) {
				try {
					mMemoryAccesor.setUploadedPhoto(false);	
				} catch (RemoteException e) {
					Log.d(TAG, "set uploaded photo exception", e);
				}
			}
			initSmallAvatar2();
			initLatestDynamic();
		}
		if (mSetMainAvatar) {
			mSetMainAvatar = false;
			initMyBigAvatarView();
			initSmallAvatar2();
			initLatestDynamic();
		}
		
		// mDeleteUpdates is only read here; onServiceConnectedCallback clears it after
		// re-requesting info type 4.
		if(mDeleteUpdates){
			initSmallAvatar2();
		}
		
		// Skipped while returning from the camera, gallery or crop screen. The photo flow sets
		// this flag before leaving and clears it on cancel or on the crop result.
		if (isTakePhotoOrSelectPhotoOrPickData == false) {
			ArrayList<Gift> rGiftList = getReceiveGiftList();
			processGiftQuery(rGiftList);
		}
		
		// Uses a fresh profile read, not myProfile, so binding changes written by other screens
		// show at once.
		Profile p = Profile.getMyProfile(getContentResolver());
		setBindWeiboUI(p.getWeiboUid());
		setBindRenrenUI(p.getRenrenUid());
		// One-shot prompts after a new binding. isJustBindRenren and the share-weibo preference
		// are both cleared before their dialog appears, so each prompt is offered only once.
		if (isJustBindRenren) {
			isJustBindRenren = false;
			showShareRenrenDialog(false);
		}
		if (KKPreferenceManager.getShareWeiboStatus()) {
			KKPreferenceManager.setShareWeiboStatus(false);
			showShareWeiboDialog();
		}
	}

	/**
	 * Weibo sharing reuses the renren dialog with isSinaWeibo true, which only changes the texts
	 * and the request type.
	 */
	private void showShareWeiboDialog() {
		showShareRenrenDialog(true);
	}

	/**
	 * Any open alert is dismissed first because mDefineAlertDialog is shared with the edit and
	 * unbind dialogs. Yes sends share type 2 for weibo or RENREN (1) otherwise, and
	 * sendShareRequest picks its progress text from the same type.
	 */
	private void showShareRenrenDialog(final boolean isSinaWeibo) {
		if (mDefineAlertDialog != null) {
			mDefineAlertDialog.dismiss();
		}
		CustomizedAlertDialog.OnClickYesListener listener;
		CustomizedAlertDialog.OnClickNoListener listener2;
		String title;
		String msg;
		if (isSinaWeibo) {
			title = getString(R.string.share_kkaccount_to_sina);
			msg = getString(R.string.share_KK_to_sina);
		} else {
			title = getString(R.string.share_kkaccount_to_renren);
			msg = getString(R.string.share_KK_to_renren);
		}
		listener = new CustomizedAlertDialog.OnClickYesListener() {
			@Override
			public void onClickYes() {
				if (isSinaWeibo) {
					sendWeiboShareRequest(2);
				} else {
					sendShareRequest(RENREN);
				}
			}
		};
		listener2 = new CustomizedAlertDialog.OnClickNoListener() {
			@Override
			public void onClickNo() {
			}
		};
		
		mDefineAlertDialog = new CustomizedAlertDialog(this,
				R.drawable.define_dialog_info_icon,
				title, msg, listener, listener2);
		if (mDefineAlertDialog != null) {
			showAndManageDialog(mDefineAlertDialog);
		}
	}

	/**
	 * Asks Photo for the 4 most recent photo updates and keeps them in mPhotoUpdatesInfos, which
	 * onUpdatesClickListener later searches. Only their file ids go on to the view, which fills at
	 * most three slots and skips mainAvatarFileId.
	 */
	private void initSmallAvatar2() {
		mPhotoUpdatesInfos = Photo.getRecentNPhotoUpdates(getContentResolver(), myProfile.avatarFileId, 4, Global.getCommonUid());
		String[] fileIds = new String[mPhotoUpdatesInfos.size()];
		int start = 0;
		for (UpdatesDetailInfo photoUpdatesInfo : mPhotoUpdatesInfos) {
			fileIds[start] = photoUpdatesInfo.fileId;
			start++;
		}
		Log.i(TAG, "fileIds,length:" + fileIds.length);
		initMyThreeSmallAvatarView(fileIds);
	}

	

	/**
	 * Runs on each service connection. The first connection per instance asks for info types 1, 2,
	 * 4 and 5 plus the first photo page. Later connections only serve a pending mDeleteUpdates or
	 * mRefreshProfile request, each cleared before its request is sent.
	 */
	@Override
	protected void onServiceConnectedCallback() {
		super.onServiceConnectedCallback();
		if(isFirstCreate){
			isFirstCreate = false;
			ArrayList<Integer> infoList = new ArrayList<Integer>();
			infoList.add(1);
			infoList.add(2);
			infoList.add(4);
			infoList.add(5);
			sendGetInfoRequest(infoList);
			sendGetPhotoRequest(Global.getCommonUid());
		}
		
		if(mDeleteUpdates){
			ArrayList<Integer> infoList = new ArrayList<Integer>();
			infoList.add(4);
			mDeleteUpdates = false;
			sendGetInfoRequest(infoList);
		}
		
		if(mRefreshProfile){
			ArrayList<Integer> infoList = new ArrayList<Integer>();
			infoList.add(1);
			infoList.add(2);
			mRefreshProfile = false;
			sendGetInfoRequest(infoList);
		}
	}

	/**
	 * Stamps the request with the next iq id and records it in IqIdSynchronizer.LASTEST_GET_INFO,
	 * overwriting any earlier id there. The current around geo point from preferences travels with
	 * the request.
	 */
	private void sendGetInfoRequest(ArrayList<Integer> infoList) {
		GeoPoint geoPoint = KKPreferenceManager.getAroundCurrentGeo();
		RequestCommand requestCommand = RequestBuilder.buildGetInfoByUidReq(
				Global.getCommonUid(), infoList, geoPoint, false);
		requestCommand.mIqId = Global.getNextIqId();// 设置iq id
		IqIdSynchronizer.LASTEST_GET_INFO = requestCommand.mIqId;
		sendMessage2Service(1110,
				3, requestCommand);
	}

	/**
	 * Requests page 1 of the user's photos. The iq id is kept both in IqIdSynchronizer and in
	 * mFetchPhoto; a non-zero mFetchPhoto is what lets handleServiceMessage accept the code 1279
	 * answer.
	 */
	private void sendGetPhotoRequest(int uid) {
		RequestCommand requestCommand = RequestBuilder.buildGetPhoto2ReqCmd(
				uid, 1);
		IqIdSynchronizer.LASTEST_GET_PHOTO = requestCommand.mIqId;
		mFetchPhoto = requestCommand.mIqId;
		sendMessage2Service(1110,
				3, requestCommand);
	}

	/**
	 * Re-reads the profile and shows the main avatar, the first of the comma-separated ids. It
	 * tries, in order: a readable big file on storage; otherwise the small avatar now and the big
	 * file again after 1500 ms; otherwise, when the big file is missing, the small avatar now
	 * while a thread downloads the big one. With no avatar id at all, the default picture for the
	 * user's sex is used.
	 */
	private void initMyBigAvatarView() {
		myProfile = Profile.getMyProfile(getContentResolver());
		String avatarFileIds = myProfile.avatarFileId;
		imageView = (ImageView) findViewById(R.id.my_big_avatar);
		if (!SU.isEmpty(avatarFileIds)) {
			final String[] split = avatarFileIds.split(",");
			mainAvatarFileId = split[0];
			// The tag carries the file id that onUpdatesClickListener looks up in
			// mPhotoUpdatesInfos.
			imageView.setTag(mainAvatarFileId);
			imageView.setOnClickListener(onUpdatesClickListener);
			String filePath = UserPhotoManager.getSpaceBigPhotoPathfile(mainAvatarFileId);
			File file = new File(filePath);
			if (file.exists() && file.length() > 0) {
				Bitmap bitmap = Common.readBitmap(filePath);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else { // 大头像文件存在但是bitmap读取出错
					Log.e(TAG,
							"大头像文件存在，但是从SDCARD读取失败。先设置自己的小头像，1.5秒后重试加载大头像..");
					String smallFilePath = UserPhotoManager
							.getAvatarPathfile(mainAvatarFileId);
					Bitmap smallBitmap = Common.readBitmap(smallFilePath);
					if (smallBitmap != null) {
						imageView.setImageBitmap(smallBitmap);
					}
					// FRESH_AVATAR_AGAIN carries the big file path and always redraws the
					// imageView field, the big avatar view.
					Message msg = mHandler.obtainMessage(FRESH_AVATAR_AGAIN,
							filePath);
					mHandler.sendMessageDelayed(msg, 1500);
				}
			} else { // 大头像文件不存在，下载
				Log.i(TAG, "自己的大主头像文件不存在，下载ing...尝试先设置小头像");
				String smallFilePath = UserPhotoManager
						.getAvatarPathfile(mainAvatarFileId);
				Bitmap smallBitmap = Common.readBitmap(smallFilePath);
				if (smallBitmap != null) {
					imageView.setImageBitmap(smallBitmap);
				}
				// 开始下载大头像图片
				new Thread() {
					@Override
					public void run() {
						// Runs off the main thread; download type 2 fetches the big picture. The
						// view update is posted to mHandler with isBig true, so
						// refreshMyAvatarView reads the big-photo path. On failure, SET_DEAFAULT
						// carries the sex in arg1.
						if (UserPhotoManager.download(mainAvatarFileId,
								2)) { // 区分小图大图
							Log.i(TAG, "自己的大主头像下载完成...");
							Message msg = mHandler
									.obtainMessage(MSG_REFRESH_MY_MAINAVATAR,
											imageView);
							Bundle b = new Bundle();
							b.putString("fileId", mainAvatarFileId);
							b.putBoolean("isBig", true);
							msg.setData(b);
							msg.sendToTarget();
						} else { // 下载失败显示默认的头像
							Log.i(TAG, "自己的大主头像下载失败...设置默认的系统头像");
							mHandler.obtainMessage(SET_DEAFAULT,
									myProfile.sex, 0,
									imageView).sendToTarget();
						}
					}
				}.start();
			}
		} else {
			setDefaultBigAvatar(imageView, myProfile.sex);
			Log.e(TAG, "avatarFileId为空!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}
	
	/**
	 * Sex 2 gets the female default picture and every other value the male one. This sets the
	 * background, not the image drawable, so an image set earlier stays drawn on top of it.
	 */
	private void setDefaultBigAvatar(ImageView bigImageView, int sex) {
		
		if (sex == 2) {
			bigImageView.setBackgroundResource(R.drawable.female_defulte_big_avatar);
		} else {
			bigImageView.setBackgroundResource(R.drawable.male_default_big_avatar);
		}
	}

	/**
	 * The middle signature strip is shown only when the profile description is non-empty.
	 */
	private void initAvatarSignature() {
		TextView avatar_signature = (TextView) findViewById(R.id.show_avatar_middle_sinature);
		if (!TextUtils.isEmpty(myProfile.desc)) {
			findViewById(R.id.big_avatar_middle_sinature).setVisibility(View.VISIBLE);
			avatar_signature.setText(myProfile.desc);
		} else {
			findViewById(R.id.big_avatar_middle_sinature).setVisibility(View.GONE);
		}
	}

	/**
	 * Shared by every LatentDynamicRow that initLatestDynamic builds.
	 */
	private final PhotoLoader mPhotoLoader = new PhotoLoader();
	/**
	 * Iq id of the outstanding photo-page request, or 0 when none is expected.
	 */
	private int mFetchPhoto = 0;
	private ImageView imageView;
	/**
	 * Cleared on the first service connection, so the full info and photo requests go out only
	 * once per instance.
	 */
	private boolean isFirstCreate = true;

	/**
	 * At most three update rows are shown; initLatestDynamic loads one extra message.
	 */
	private final int DYNAMIC_SHOW_COUNT = 3;
	/**
	 * File ids currently placed in the small avatar slots, rebuilt on each initMySmallAvatarView
	 * call; its size reaching 3 ends that loop.
	 */
	private final LinkedList<String> smallFileIds = new LinkedList<String>();
	private ArrayList<UpdatesDetailInfo> mPhotoUpdatesInfos;
	private ImageButton makeDynamic;
	/**
	 * Shared by the big and small avatars. It finds the clicked view's tag in mPhotoUpdatesInfos
	 * and opens UpdatesDetailActivity at that position. When the id is not in the list, index
	 * stays -1 and nothing starts. A view with no drawable yet does nothing, so a tap before the
	 * picture loads is ignored.
	 */
	private final View.OnClickListener onUpdatesClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			ImageView imageView = (ImageView) v;
			if (imageView.getDrawable() != null) {
				intent = new Intent(MyProfileActivity.this,
						UpdatesDetailActivity.class);
				
				int index = -1;
				int i = 0;
				for (final UpdatesDetailInfo updatesInfo : mPhotoUpdatesInfos) {
					String fileId = (String) v.getTag();
					if (updatesInfo.fileId.equals(fileId)) {
						index = i;
						break;
					}
					i++;
				}
				
				intent.putExtra("fromDynamic", false);
				intent.putExtra("imgInfo", mPhotoUpdatesInfos);
				intent.putExtra("position", index);
				if (index != -1) {
					startActivity(intent);
				}

			} else {
				Log.d(TAG, "Unexpected: no drawable in clicked imageView");
			}
		}
	};
	
	/**
	 * Clears all three slots first so images and listeners from the previous call do not survive,
	 * then fills slots left to right. Example: ids [main, a, b, c], with main equal to
	 * mainAvatarFileId, give slots a, b, c; an empty id is skipped without using a slot. Each slot
	 * shows the local thumbnail with corner radius 10. If none is available, a thread downloads
	 * thumbnail type 1 and posts MSG_REFRESH_MY_MAINAVATAR with isBig false.
	 */
	private void initMySmallAvatarView(final String[] arrayFileIds) {

		int[] smallAvatarImageViewIds = {R.id.small_avatar0, R.id.small_avatar1,
				R.id.small_avatar2 };
		for (int id : smallAvatarImageViewIds) {
			ImageView iv = (ImageView) findViewById(id);
			iv.setImageDrawable(null);
			iv.setOnClickListener(null);
		}
		int avatarIndex = 0;
		smallFileIds.clear();
		if (arrayFileIds != null && arrayFileIds.length > 0) {
			for ( final String fileId : arrayFileIds) {
				if (SU.isEmpty(fileId)) {
					Log.e(TAG, "数组有元素为null，请找张三，多谢合作");
					continue;
				}
				if (!fileId.equals(mainAvatarFileId)) {
					Log.i(TAG, "小头像fileId:" + fileId);
					// avatarIndex advances only for ids that get a slot, and smallFileIds grows in
					// step with it, so the check at size 3 stops the loop before the index passes
					// the last slot.
					final ImageView avatarView = (ImageView) findViewById(smallAvatarImageViewIds[avatarIndex]);
					avatarView.setClickable(true);
					avatarIndex++;
					avatarView.setTag(fileId);
					avatarView.setOnClickListener(onUpdatesClickListener);
					String filePath = UserPhotoManager.getAvatarPathfile(fileId);
					Bitmap bitmap = Common.toRoundCorner(BitmapFactory.decodeFile(filePath), 10);
					smallFileIds.add(fileId);
					if (bitmap != null) {
						avatarView.setImageBitmap(bitmap);
					} else {
						new Thread() {
							@Override
							public void run() {
								Log.v(TAG, "正在下载缩略图头像...");
								if (UserPhotoManager.download(fileId, 1)) {
									Log.v(TAG, "下载缩略图成功");
									Message msg = mHandler.obtainMessage(MSG_REFRESH_MY_MAINAVATAR, avatarView);
									Bundle b = new Bundle();
									b.putString("fileId", fileId);
									b.putBoolean("isBig", false);
									msg.setData(b);
									msg.sendToTarget();
								} else {
									Log.v(TAG, "下载缩略图失败");
								}
							}
						}.start();
					}
					if (smallFileIds.size() == 3) {
						break;
					}
				}
			}
		} else {
			Log.v(TAG, "没有小头像");
		}
	}
	private CustomizedContextMenuDialog mContextMenuDialog;

	/**
	 * Item 0 starts the camera and item 1 the gallery. Both set isTakePhotoOrSelectPhotoOrPickData
	 * before leaving, so onResume skips the gift reload on return. The chooser is dismissed after
	 * any choice.
	 */
	private void showSetPhotoDialog() {
		int[] itemArray = new int[] { R.string.take_photo_by_mobile,
				R.string.photo_choice };
		
		mContextMenuDialog = new CustomizedContextMenuDialog(this, R.drawable.define_appear_icon,
				getString(R.string.please_select), itemArray,
				new CustomizedContextMenuDialog.ContextOnClickNoListener() {
					@Override
					public void onContextClickNo() {
					}
				});
		
		if (mContextMenuDialog != null) {
			showAndManageDialog(mContextMenuDialog);
		}
		mContextMenuDialog.setContentTextView(getString(R.string.upload_avatar_alert_msg));
		mContextMenuDialog
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView< ? > parent, View view,
							int position, long id) {
						switch (position) {
						case 0:
							 isTakePhotoOrSelectPhotoOrPickData = true;
							 takePhoto();
							break;
						case 1:
							isTakePhotoOrSelectPhotoOrPickData = true;
							choicePhoto();
							break;
						default:
							break;
						}
						mContextMenuDialog.dismiss();
					}
				});

	}

	/**
	 * Fills every profile section from myProfile, so myProfile must be current before this is
	 * called; the code 1285 handler re-reads it first.
	 */
	private void initView() {

		initCharmView();
		initNameView();
		initSexView();
		initAgeView();
		initMailBoxView();
		initStartSignView();
		initJobView();
		initLatestDynamic();
		initsignature();
		setInfoImperfectStatues();
	}

	/**
	 * The charm row appears only for a charm value above 0, and tapping it opens the ranking web
	 * page.
	 */
	private void initCharmView() {
		if (myProfile.charm > 0) {
			findViewById(R.id.usercp_layout).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.usercp_value_tx)).setText(String.valueOf(myProfile.charm));
			findViewById(R.id.usercp_layout).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					WebHelper.startWebAppWithPath(mContext, 113, true,
							getString(R.string.charm_ranking), "/ranking.do");
				}
			});
		} else {
			findViewById(R.id.usercp_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Job, hobby and haunt rows share one pattern. The TextView is filled from myProfile, and its
	 * container opens showEditDialog with the row's edit code. getDialogEidtStr then uses that
	 * code to update the matching field and this same TextView.
	 */
	private void initJobView() {
		final TextView job = (TextView) findViewById(R.id.show_my_job_textview);
		job.setText(myProfile.job);
		findViewById(R.id.job_conatiner).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showEditDialog(job, R.string.edit_my_job,
								CODE_JOB);
					}
				});
		final TextView fond_of = (TextView) findViewById(R.id.show_my_fond_of_tx);
		fond_of.setText(myProfile.hobby);
		findViewById(R.id.be_fond_of_container).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showEditDialog(fond_of, R.string.edit_my_love,
								CODE_LOVE);
					}
				});

		final TextView haunt_of_the = (TextView) findViewById(R.id.show_my_haunt_tx);
		haunt_of_the.setText(myProfile.uplace);
		findViewById(R.id.haunt_of_container).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showEditDialog(haunt_of_the, R.string.edit_my_haunt,
								CODE_HAUNT);
					}
				});

	}

	/**
	 * The VIP icon shows only when vip is above 0 and Common.isBeforeTimeInCurrent(vipEnd) is
	 * false. The second text shows accountId, which has no edit handler.
	 */
	private void initNameView() {
		final TextView name = (TextView) findViewById(R.id.show_my_name_textview);
		ImageView vip_status_view = (ImageView) findViewById(R.id.vip_status_view);
		boolean isPassEndTime = Common.isBeforeTimeInCurrent(myProfile.vipEnd);
		name.setText(myProfile.nickName);
		findViewById(R.id.name_conatiner).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showEditDialog(name, R.string.edit_my_name,
								CODE_NAME);
					}
				});
		if (myProfile.vip > 0 && !isPassEndTime ) {
			vip_status_view.setVisibility(View.VISIBLE);
		} else {
			vip_status_view.setVisibility(View.GONE);
		}
		TextView kkname = (TextView) findViewById(R.id.show_my_kk_name_textview);
		kkname.setText(String.valueOf(myProfile.accountId));
	}

	/**
	 * Sex 1 shows the male label and 2 the female one; any other value leaves both labels as the
	 * layout set them.
	 */
	private void initSexView() {
		TextView male_TextView = (TextView) findViewById(R.id.my_profile_male_tx);
		TextView female_TextView = (TextView) findViewById(R.id.my_profile_female_tx);
		if (myProfile.sex == 1) {
			male_TextView.setVisibility(View.VISIBLE);
			female_TextView.setVisibility(View.GONE);
		} else if (myProfile.sex == 2) {
			female_TextView.setVisibility(View.VISIBLE);
			male_TextView.setVisibility(View.GONE);
		}
	}

	/**
	 * An age of 0 or below leaves the layout's text. This row and the star sign row open the same
	 * birthday wheel dialog, differing only in its title.
	 */
	private void initAgeView() {

		TextView age = (TextView) findViewById(R.id.show_age_textview);
		if (myProfile.age > 0) {
			age.setText(String.valueOf(myProfile.age));
		}
		findViewById(R.id.age_conatiner).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setAgeSelectorDialog(TYPE_SETAGE_FLAG);
					}
				});
	}
	
	/**
	 * starSign is 1-based: value 1 shows the first entry of array_startSign, and 0 leaves the
	 * layout's text.
	 */
	private void initStartSignView() {
		
		TextView startSign = (TextView) findViewById(R.id.show_startsign_textview);
		if (myProfile.starSign > 0) {
			startSign.setText(getResources().getStringArray(R.array.array_startSign)[myProfile.starSign - 1]);
		}
		findViewById(R.id.startSign_conatiner).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setAgeSelectorDialog(TYPE_SETSTARTSIGN_FLAG);
					}
				});
	}

	/**
	 * Kept in a field so the edit dialog can write the new signature back into it.
	 */
	private void initsignature() {
		signature = (TextView) findViewById(R.id.tv_signature_in_setting);
		if (!TextUtils.isEmpty(myProfile.desc)) {
			signature.setText(myProfile.desc);
			signature.setVisibility(View.VISIBLE);
		}

		findViewById(R.id.go_edit_signature).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showEditDialog(signature, R.string.edit_signature,
								CODE_SIGNATRUE);
					}
				});
	}

	/**
	 * Typed signatures longer than this are cut back by the dialog's watcher.
	 */
	private static final int maxSignatureLength = 60;

	/**
	 * The TextView's current text becomes the dialog's starting text. On yes, the typed value is
	 * applied through getDialogEidtStr, the imperfect-profile preference is recomputed, and an
	 * infoimperfect broadcast is sent. The name dialog validates through mTextWatcher; the
	 * signature dialog truncates to maxSignatureLength with a toast. The soft keyboard pops 200 ms
	 * later via EDIT_DIALOG_SHOW_SOFTINPUT.
	 */
	private void showEditDialog(final TextView textView, int TitleRes,
			final int code) {
		String hintStr = textView.getText().toString();
		if (mDefineAlertDialog != null) {
			mDefineAlertDialog.dismiss();
		}
		CustomizedAlertDialog.OnClickYesListener listener = new CustomizedAlertDialog.OnClickYesListener() {
			@Override
			public void onClickYes() {
				getDialogEidtStr(code, mDefineAlertDialog, textView);
				setInfoImperfectStatues();
				Intent intent = new Intent(
						"com.elvara.action.infoimperfect");
				intent.putExtra("com.elvara.action.infoimperfect", true);
				sendBroadcast(intent);
			}
		};
		CustomizedAlertDialog.OnClickNoListener listener2 = new CustomizedAlertDialog.OnClickNoListener() {
			@Override
			public void onClickNo() {
			}
		};
		mDefineAlertDialog = new CustomizedAlertDialog(this,
				R.drawable.define_settings_icon, getString(TitleRes), "",
				hintStr, code, listener, listener2);
		if (mDefineAlertDialog != null) {
			showAndManageDialog(mDefineAlertDialog);
		}

		if (code == CODE_NAME) {
			mDefineAlertDialog.setEditTextWatcherListener(mTextWatcher);
		} else if (code == CODE_SIGNATRUE) {
			mDefineAlertDialog
					.setEditTextWatcherListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							// Example: pasting 75 characters replaces the text with its first 60
							// and shows the over-limit toast.
							if (s.length() > maxSignatureLength) {

								mDefineAlertDialog
										.setTextStr(s.subSequence(0,
												maxSignatureLength));
								SU
										.showOwnToast(getApplicationContext(), R.string.over_numbers);
							}
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {

						}
					});
		}

		// pop the soft input method
		mHandler.sendEmptyMessageDelayed(EDIT_DIALOG_SHOW_SOFTINPUT, 200);
	}

	/**
	 * Re-classifies the typed name on each change. Blank or whitespace-only text is not checked,
	 * so currentInputStatus keeps the previous result.
	 */
	private final TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String nowString = s.toString();
			if (!TextUtils.isEmpty(nowString.trim())) {
				currentInputStatus = DataUtils.matchesProfile(
						getApplicationContext(), nowString);
				Log.d("MyProfileActivity", "the current input status is: "
						+ currentInputStatus);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Copies the dialog's text into the myProfile field chosen by editCode and saves the profile.
	 * It then marks modefyFlag for onPause and writes the final text into the row's TextView.
	 */
	private void getDialogEidtStr(int editCode,
			final CustomizedAlertDialog defineAlertDialog, TextView textView) {
		String getValueStr = defineAlertDialog.getEditTextStr();

		Log.v(TAG, "get define dialog out put string is: " + getValueStr
				+ "  current input status is: " + currentInputStatus);
		switch (editCode) {
		case CODE_NAME:
			if (!TextUtils.isEmpty(getValueStr)) {
				// Only status 1 accepts the name; 3, 4 and 5 have their own toasts, and anything
				// else gets a general one. Example: a 25-character name with status 1 is cut to
				// its first 20 characters and saved.
				switch (currentInputStatus) {
				case 1: {
					if (getValueStr.length() > 20) {
						getValueStr = getValueStr.substring(0, 20);
						SU
								.showOwnToast(mContext, R.string.input_name_length_over_limit);
					}

					myProfile.nickName = getValueStr;
					break;
				}
				case 3:{
					SU
							.showOwnToast(mContext, R.string.vid_matches_endLetter_error);
					break;
				}
				case 4:{
					SU
							.showOwnToast(mContext, R.string.vid_matches_number_error);
					break;
				}
				case 5:{
					SU
							.showOwnToast(mContext, R.string.vid_matches_allblank_error);
					break;
				}
					
					default:
						SU.showOwnToast(getApplicationContext(), 
										R.string.input_the_right_name);
						break;
				}
			} else {
				SU.showOwnToast(mContext,
						R.string.input_no_allow_null);
			}
			// On any rejected status or empty text, the text shown is put back to the stored
			// nickname, so the row does not display the refused input.
			if (currentInputStatus != 1 || TextUtils.isEmpty(getValueStr)) {
				getValueStr = myProfile.nickName;
			}
			break;
		case CODE_AGE:
			if (!SU.isEmpty(getValueStr)) {
				myProfile.age = Integer.valueOf(getValueStr);
			} else {
				myProfile.age = 0;
			}
			break;
		case CODE_JOB:
			if (!SU.isEmpty(getValueStr)) {
				myProfile.job = getValueStr;
			} else {
				myProfile.job = "";
			}
			break;
		case CODE_WEIBO:
			if (!SU.isEmpty(getValueStr)) {
				myProfile.weibo = getValueStr;
			} else {
				myProfile.weibo = "";
			}
			break;
		case CODE_LOVE:
			if (!SU.isEmpty(getValueStr)) {
				myProfile.hobby = getValueStr;
			} else {
				myProfile.hobby = "";
			}
			break;
		case CODE_HAUNT:
			if (!SU.isEmpty(getValueStr)) {
				myProfile.uplace = getValueStr;
			} else {
				myProfile.uplace = "";
			}
			break;
		// Besides desc, the signature also updates the strip over the big avatar, hiding it when
		// the new text is empty.
		case CODE_SIGNATRUE:
			if (!SU.isEmpty(getValueStr)) {
				myProfile.desc = getValueStr;
			} else {
				myProfile.desc = "";
			}
			if (!SU.isEmpty(getValueStr)) {
				findViewById(R.id.big_avatar_middle_sinature).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.show_avatar_middle_sinature))
						.setText(getValueStr);
			} else {
				findViewById(R.id.big_avatar_middle_sinature).setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
		// Saved for every edit code, even when the name was rejected, since the field then simply
		// keeps its old value.
		myProfile.updateProfile(getContentResolver());
		modefyFlag = true;
		textView.setText(getValueStr);
	}

	/**
	 * Needs writable storage. Creates a temporary camera file in Constants.DIR_EXTERNAL_CACHE and
	 * records its path in the static cameraFilePath. When Config.isSonyErisson() is true, the
	 * camera is asked to return the picture in the result extras; otherwise it writes into that
	 * file via the output extra. If the temp file cannot be created, the camera is not launched.
	 */
	private void takePhoto() {
		if (!AndroidUtil.hasStorage(true)) {
			SU
					.showOwnToast(this, R.string.sdcard_no_writable);
			isTakePhotoOrSelectPhotoOrPickData = false;
			return;
		}
		// A new id per attempt; the crop output file is named from it.
		mCurrentAvatarFileId = Global.generateFileId();

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		try {
			mCurrentCameraFile = File
					.createTempFile("camera", ".jpg", new File(
							Constants.DIR_EXTERNAL_CACHE));
			cameraFilePath = mCurrentCameraFile.getAbsolutePath();
			if (Config.isSonyErisson()) {
				intent.putExtra("return-data", true);
			} else {
				intent.putExtra("output", Uri
						.fromFile(mCurrentCameraFile));
			}
			startActivityForResult(intent, CAMERA_REQUEST_CODE);
		} catch (IOException e) {
			Log.e(TAG, "Create tmp camera image failed", e);
			isTakePhotoOrSelectPhotoOrPickData = false;
		}
	}

	/**
	 * Same storage check and fresh file id as takePhoto, but picks an existing image instead. A
	 * missing gallery app is reported by toast.
	 */
	private void choicePhoto() {
		if (!AndroidUtil.hasStorage(true)) {
			SU
					.showOwnToast(this, R.string.sdcard_no_writable);
			isTakePhotoOrSelectPhotoOrPickData = false;
			return;
		}
		mCurrentAvatarFileId = Global.generateFileId();

		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		try {
			startActivityForResult(intent, PICKED_LOCATION_IMAGE);
		} catch (ActivityNotFoundException e) {
			SU
					.showOwnToast(mContext, R.string.not_install_open_this_app);
			isTakePhotoOrSelectPhotoOrPickData = false;
		}
	}

	
	/**
	 * Static like the other photo-flow state, so the path is still there when the camera result
	 * arrives.
	 */
	private static String cameraFilePath = null;

	/**
	 * Three paths feed the photo flow. A camera result is cropped from the temp file, a gallery
	 * result is cropped from its Uri, and a crop result becomes thumbnails and an upload on a
	 * background thread. A cancelled request of any of the three, with no data, resets
	 * MainTabActivity.backLocation and the photo flag and deletes the temp camera file. A LOGOUT
	 * result from SettingsActivity finishes this screen and returns to login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LOGOUT && resultCode == RESULT_OK && data != null) {
			finish();
			sendMessage2Service(1191, 0, null);
			Common.logoutToLogin(this);
		}
		if (((requestCode == CAMERA_REQUEST_CODE)
				|| (requestCode == PICKED_LOCATION_IMAGE) 
				|| (requestCode == PHOTO_PICKED_WITH_DATA))
				&& resultCode == RESULT_CANCELED && data == null) {
			MainTabActivity.backLocation = true;
			isTakePhotoOrSelectPhotoOrPickData = false;
			if (mCurrentCameraFile != null && mCurrentCameraFile.exists()) {
				mCurrentCameraFile.delete();
				mCurrentCameraFile = null;
			}
		} 
		if (resultCode == RESULT_OK && requestCode == CAMERA_REQUEST_CODE) {
			/**
			 * 系统相机后处理
			 */
			if (!SU.isEmpty(cameraFilePath)) {
				// In the return-data mode the picture arrives as a Bitmap extra. It is written as
				// JPEG at quality 80 to the prepared path, so the rest of the flow always reads
				// from the file.
				if (data != null && Config.isSonyErisson()) {
					Bitmap bitmap = (Bitmap) data.getExtras().get("data");
					if (bitmap != null) {
						try {
							saveBitmapToJpegFile(bitmap, cameraFilePath, 80);
						} catch (Exception e) {
							Log.e(TAG, "拍照压缩图片出错!");
						}
					}
				}
				mCurrentCameraFile = new File(cameraFilePath);
				if (mCurrentCameraFile != null) {
					if (!mCurrentCameraFile.exists()) {
						Log.e(TAG,
								"Unexpected: taked photo does not exist - "
										+ mCurrentCameraFile.getAbsolutePath());
					} else {
						Log
								.v(TAG, "Got camera file - "
										+ mCurrentCameraFile.getAbsolutePath());
						Uri cameraUri = Uri.fromFile(mCurrentCameraFile);
						if (cameraUri != null) {
							MainTabActivity.backLocation = false;
							cropCameraImage(cameraUri);
						}
					}
				}
			}
		} else if (requestCode == PICKED_LOCATION_IMAGE
				&& resultCode == RESULT_OK) {
			Uri galleryPhotoUri = data.getData();
			if (galleryPhotoUri != null) {
				cropCameraImage(galleryPhotoUri);
			} else {
				Log.d(TAG, "galleryPhotoUri is null");
			}
		} else if (resultCode == RESULT_OK
				&& requestCode == PHOTO_PICKED_WITH_DATA) {
			MainTabActivity.backLocation = true;
			isTakePhotoOrSelectPhotoOrPickData = false;
			// A zero-length crop file is reported as a storage problem when
			// Common.isAvaiableSpace(3) is false, and nothing is uploaded.
			if (mBigAvatarFile != null && mBigAvatarFile.exists()) {
				if (mBigAvatarFile.length() == 0) {
					if (!Common
							.isAvaiableSpace(3)) {
						SU.showOwnToast(this,
										R.string.loading_fail_no_space);
					}
					Log.w(TAG, "Unexpected: crop rturned image length is 0");
				} else {
						// Off the main thread: remove the original camera file, create the
						// thumbnails, upload, then ask mHandler to redraw the update list.
						// mBigAvatarFile is cleared whether or not saving worked.
						new Thread() {
							@Override
							public void run() {
								deleteOriginalCameraFileIfPossible();
								String oFileId = saveProfilePhoto(mBigAvatarFile);
								if (oFileId != null) {
									Log.v(TAG, "To be processed avatar fileId - " + oFileId);
									uploadUserPhoto(oFileId);
									mHandler.sendEmptyMessage(REFRESH_MY_UPDATES);
								}
								mBigAvatarFile = null;
							}
						}.start();
				}
			} else {
				Log.w(TAG, "Crop image returned NULL");
			}
		}
	}

	/**
	 * Writes the bitmap as JPEG at the given quality. The bitmap is always recycled in the finally
	 * block, so callers must not use it afterwards; the buffered stream is closed before the file
	 * stream.
	 */
	private void saveBitmapToJpegFile(final Bitmap bitmap, final String filepath, int jpegQuality)
			throws IOException {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(filepath);
			bos = new BufferedOutputStream(fos);
			bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bos);
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
			if (bos != null) {
				bos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}
	
	/**
	 * Crop target file, created empty before the crop starts; its length afterwards tells whether
	 * an image was written.
	 */
	private static File mBigAvatarFile = null;

	/**
	 * Names the output file after mCurrentAvatarFileId with the big-photo path and creates it
	 * before the crop app writes to it. If it cannot be created, the crop is not started and the
	 * photo flag is cleared.
	 */
	private void cropCameraImage(Uri photoUri) {
		isTakePhotoOrSelectPhotoOrPickData = true;
		Intent intent = Common.getCropIntent(this);
		intent.setDataAndType(photoUri, "image/*");
		String imageFilePath = UserPhotoManager
				.getSpaceBigPhotoPathfile(mCurrentAvatarFileId);
		mBigAvatarFile = new File(imageFilePath);
		try {
			mBigAvatarFile.createNewFile();
		} catch (IOException e) {
			Log.w(TAG, "create big avatar file error", e);
			isTakePhotoOrSelectPhotoOrPickData = false;
			return;
		}
		intent.putExtra("output", Uri.fromFile(mBigAvatarFile));
		startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
	}

	/**
	 * Removes only the temp capture held in mCurrentCameraFile, then forgets it.
	 */
	private void deleteOriginalCameraFileIfPossible() {
		if (mCurrentCameraFile != null && mCurrentCameraFile.exists()) {
			mCurrentCameraFile.delete();
			mCurrentCameraFile = null;
		}
	}

	/**
	 * Called from a background thread, hence postInvalidate. Sends service code 1621 with arg 1
	 * and value 21, then sends the big photo through sendImage2Space with uid 1000000003. Finally
	 * it posts REFRESH_SMALL_AVATAR_VIEW so the small avatars redraw on the main thread.
	 */
	final void uploadUserPhoto(String originalFileId) {
		Log.v(TAG, "uploadFile");
		userLatestContext.postInvalidate();
		sendMessage2Service(1621, 1,
				21);
		sendImage2Space(1000000003, originalFileId);
		mHandler.sendEmptyMessage(REFRESH_SMALL_AVATAR_VIEW);
	}

	/**
	 * Wraps the big photo as an image MediaMessage with its byte length, prepares a ChatMsg for
	 * the given uid, and hands it to the service with code 151. A missing or empty file sends
	 * nothing.
	 */
	private void sendImage2Space(int uid, String fileId) {
		File file = new File(UserPhotoManager.getSpaceBigPhotoPathfile(fileId));
		if (file.exists() && file.length() > 0) {
			MediaMessage mediaMessage = MediaMessage.newImageMessage(fileId,
					(int) file.length(), null);
			String jsonStr = mediaMessage.toJSON().toString();
			mediaMessage.messageCommand = ChatMsg.prepareSendMessage(
					21, jsonStr, uid,
					getContentResolver(), 3);
			sendMessage2Service(151,
					3, mediaMessage);
		} else {
			Log.w(TAG, "头像文件不存在，无法发送");
		}
	}

	/**
	 * From the cropped big file, writes two fixed-width thumbnails at quality 90: the small avatar
	 * at 74 dp and the middle photo at 139 dp, both converted by Common.dip2px. A failed thumbnail
	 * is only logged, and the id is still returned as long as the big file exists and is
	 * non-empty. Returns null when the id or the file is missing, and then nothing is uploaded.
	 */
	private String saveProfilePhoto(File bigAvatarFile) {
		String savedFileId = null;
		if (mCurrentAvatarFileId != null && bigAvatarFile != null) {
			Log.v(TAG, "Try save user photo with big avatar - " + bigAvatarFile.getAbsolutePath());

			if (bigAvatarFile.exists() && bigAvatarFile.length() != 0) {
				
				String smallAvatar = UserPhotoManager
						.getAvatarPathfile(mCurrentAvatarFileId);
				try {
					ImageUtils.createThumbnailForFixedWidth(
							bigAvatarFile,
							smallAvatar,
							Common.dip2px(this,
									74.0F), 90); // 小头像缩略图尺寸
				} catch (IOException e) {
					Log.e(TAG, "Create small avatar thumb error", e);
				}
				String defaultPhoto = UserPhotoManager
						.getSpaceMiddlePhotoPathfile(mCurrentAvatarFileId);
				try {
					ImageUtils.createThumbnailForFixedWidth(
							bigAvatarFile,
							defaultPhoto,
							Common.dip2px(this,
									139.0F), 90);
				} catch (IOException e) {
					Log.e(TAG, "Create small avatar thumb error", e);
				}
				savedFileId = mCurrentAvatarFileId;
			} else {
				Log.e(TAG, "Unexpected: big avatar does not exist - " + bigAvatarFile.getAbsolutePath());
			}
		} else {
			Log.v(TAG, "Null fileId or file to be save profile");
		}

		return savedFileId;
	}

	/**
	 * Shows a picture that a download thread finished. The Bundle gives the file id and whether
	 * the big or the thumbnail path applies; the bitmap gets corner radius 10. A big picture that
	 * fails to decode is retried once after 1500 ms through FRESH_AVATAR_AGAIN; a thumbnail
	 * failure is only logged.
	 */
	private synchronized void refreshMyAvatarView(Message msg) {
		ImageView imageView = (ImageView) msg.obj;
		String fileId = msg.getData().getString("fileId");
		boolean isBig = msg.getData().getBoolean("isBig");
		String filePath;
		if (isBig) {
			filePath = UserPhotoManager.getSpaceBigPhotoPathfile(fileId);
		} else {
			filePath = UserPhotoManager.getAvatarPathfile(fileId);
		}
		File file = new File(filePath);
		if (file.exists() && file.length() > 0) {
			Bitmap bitmap = Common.toRoundCorner(BitmapFactory.decodeFile(filePath), 10);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else if (isBig) {
				Log.e(TAG, "小概率事件：设置下载完成的图出错，drawable为null，1.5秒后重试");
				mHandler.sendMessageDelayed(mHandler.obtainMessage(FRESH_AVATAR_AGAIN, filePath), 1500);
			} else {
				Log.e(TAG, "小概率事件：设置下载完成的图出错，drawable为null");
			}
		} else {
			Log.e(TAG, "下载成功的文件不存在或者长度为0");
		}
	}

	private static final int REFRESH_MY_UPDATES = 103;
	private static final int MSG_REFRESH_MY_MAINAVATAR = 102;
	
	/**
	 * Static and holding only a weak reference, so queued messages do not keep a finished activity
	 * alive; every case runs only while the activity is still reachable. All view work requested
	 * by background threads goes through here.
	 */
	static class MyHandler extends Handler {
		private final WeakReference<MyProfileActivity> mActivity;
		
		private MyHandler(Context context){
			mActivity = new WeakReference<MyProfileActivity>((MyProfileActivity) context);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mActivity != null && mActivity.get() != null) {
				final MyProfileActivity activity = mActivity.get();
				switch (msg.what) {
				// A downloaded gift: arg1 is its slot index and obj its file id. The middle photo
				// is decoded at sample size 2 and passed to Common.bitmapToPng with the small-gift
				// server folder that initMyGift checks. It is then shown in that slot.
				case UPDATE_GIFT: {
					int resIdIndex;
					String fileId = (String) msg.obj;
					resIdIndex = msg.arg1;

					Bitmap bitmap = Common.getBitmapInSample(
							UserPhotoManager.getSpaceMiddlePhotoPathfile(fileId), 2);
					if (bitmap != null) {
						Common.bitmapToPng(bitmap, Constants.SMALL_GIFT_PHOTO_FROM_SERVER_FOLDER,
								fileId, false);
						activity.findViewById(activity.giftContainer[resIdIndex]).setVisibility(
								View.VISIBLE);
						((ImageView) activity.findViewById(activity.giftImageViewIds[resIdIndex]))
								.setImageBitmap(bitmap);
					} else {
						Log.e(TAG, "更新礼物出错！");
					}
					break;
				}
				// Uploads, on a new thread, the avatar at currentClickIndex of the stored profile's ids.
				case MSG_UPLOAD_PHOTO: { // 真正执行上传图片
					new MyPhotoUploadThread(this, activity).start();
					break;
				}
				case MSG_REFRESH_MY_MAINAVATAR: { // 真正设置图片到imageView

					activity.refreshMyAvatarView(msg);
					break;
				}
				case SET_DEAFAULT: {
					mActivity.get().setDefaultBigAvatar((ImageView) msg.obj, msg.arg1);
					break;
				}
				case FRESH_AVATAR_AGAIN: {
					String filePath = (String) msg.obj;
					Bitmap b = Common.readBitmap(filePath);
					if (b != null) {
						activity.imageView.setImageBitmap(b);
					} else {
						Log.e(TAG, "重试设置主头像失败！！");
					}
					break;
				}
				case EDIT_DIALOG_SHOW_SOFTINPUT: {
					Common.popSoftInput(activity.getApplicationContext());
					break;
				}
				case REFRESH_SMALL_AVATAR_VIEW: {
					activity.initSmallAvatar2();
					break;
				}
				case REFRESH_MY_UPDATES: {
					activity.initLatestDynamic();
					break;
				}
				default:
					break;
				}
			}
		}
		
		
	}

	/**
	 * Adds an image button to the title bar's right area that opens MakeActionActivity; onResume
	 * redraws when the static isMakeAction flag is set.
	 */
	private void initTitleButton() {
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		makeDynamic = new ImageButton(getApplicationContext());
		makeDynamic.setPadding(-1, 0, -1, 0);
		makeDynamic.setImageResource(R.drawable.around_latent_enter_icon);
		makeDynamic.setBackgroundResource(R.drawable.go_next_icon_selector);
		makeDynamic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyProfileActivity.this, MakeActionActivity.class);
				startActivity(intent);
			}
		});
	
		((LinearLayout) findViewById(R.id.add_rightView)).addView(makeDynamic, lParams);
	}

	/**
	 * Created with this in a field initializer; MyHandler keeps only a weak reference to it.
	 */
	private final Handler mHandler = new MyHandler(this);

	/**
	 * Reloads up to DYNAMIC_SHOW_COUNT + 1 (4) update messages and shows at most 3 rows. The
	 * bottom button: with none loaded it shows the empty text and has no click; with 1 or 2 it is
	 * hidden; with 3 or more it shows the see-more link to UpdatesGroupActivity. Example with 2
	 * messages: row 0 gets the top-corner background, row 1 the bottom-corner one, and the button
	 * is hidden.
	 */
	private void initLatestDynamic() {
		
		if (chatMsgs == null) {
			chatMsgs = new ArrayList<ChatMsg>();
		}
		if (mUpdatesInfos == null) {
			mUpdatesInfos = new ArrayList<UpdatesDetailInfo>();
		}
		// Both lists are cleared and refilled in place; mUpdatesInfos must match the rows shown,
		// because jumpDetailInfo indexes into it.
		chatMsgs.clear();
		mUpdatesInfos.clear();
		chatMsgs.addAll(ChatMsg.getNSpaceUpdatesInfo(getContentResolver(), DYNAMIC_SHOW_COUNT + 1));
		mUpdatesInfos.addAll(UpdatesDetailInfo.filterUpdatesInfo(chatMsgs, myProfile.uid, myProfile.nickName));
		Log.d(TAG, "chatMsgs count -- " + chatMsgs.size());
		
		btnSeeMoreLatest = (TextView) findViewById(R.id.button_see_more_latest);
		userLatestContext = (LinearLayout) findViewById(R.id.user_latest_context);
		userLatestContext.removeAllViews();
		
		int chatmsgSize = chatMsgs.size();
		
		if (chatmsgSize == 0) {
			btnSeeMoreLatest.setText(getString(R.string.updatas_empty));
			btnSeeMoreLatest.setOnClickListener(null);
			btnSeeMoreLatest.setBackgroundResource(R.drawable.all_corner);
			btnSeeMoreLatest.setVisibility(View.VISIBLE);
		}else if(chatmsgSize < 3){
			btnSeeMoreLatest.setVisibility(View.GONE);
		} else {
			btnSeeMoreLatest.setVisibility(View.VISIBLE);
			btnSeeMoreLatest.setText(getString(R.string.btn_see_more));
			btnSeeMoreLatest.setBackgroundResource(R.drawable.bottom_corner_item_selector);
			btnSeeMoreLatest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(MyProfileActivity.this, UpdatesGroupActivity.class);
					intent.putExtra("userId", myProfile.uid);
					startActivity(intent);
				}
			});
		}
		
		for (int i = 0; i < chatmsgSize && i < DYNAMIC_SHOW_COUNT; i++) {
			dynamicItemView = LayoutInflater.from(this).inflate(
					R.layout.latest_dynamic_item, null);
			LatentDynamicRow latentDynamicRow = new LatentDynamicRow(this, chatMsgs
					.get(i), this, mEmotionParser, mPhotoLoader, false,
					dynamicItemView, DYNAMIC_SHOW_COUNT);
			// Background choice: a lone row has all corners rounded. With 3 or more rows only the
			// first row is special, and the see-more button closes the bottom.
			if(chatmsgSize == 1){
				latentDynamicRow.setBackground(R.drawable.all_corner_selector);
			}else if(i == 0){
				latentDynamicRow.setBackground(R.drawable.top_corner_item_selector);
			}else if(chatmsgSize < DYNAMIC_SHOW_COUNT && i == chatmsgSize -1){
				latentDynamicRow.setBackground(R.drawable.bottom_corner_item_selector);
			}
			latentDynamicRow.processContent(false);
			userLatestContext.addView(dynamicItemView);
		}
		userLatestContext.postInvalidate();
	}
	/**
	 * Refuses, with a toast, to delete the main avatar, the first id of the profile's avatar list.
	 * Otherwise msgType 23 is deleted as a comment update and any other type as a message update;
	 * a null chatMsg sends nothing.
	 */
	@Override
	public void deleteItem(ChatMsg chatMsg,int oMsgID,final String fileId) {
		Profile p = Profile.getMyProfile(getContentResolver());
		if (p != null && !SU.isEmpty(p.avatarFileId)
				&& !SU.isEmpty(fileId)) {
			Log.i(TAG, "avatarFileId:" + p.avatarFileId);
			String mainAvatarFileId = SU.getFirstAvatarFileId(p.avatarFileId);
			if (mainAvatarFileId.equals(fileId)) {
				SU
						.showOwnToast(getApplicationContext(), R.string.avatar_not_delete);
				return;
			}
		}
		if (chatMsg != null) {
			Log.v(TAG, " delete item info -- kid : " + chatMsg.msgType + ", omsgId : " + oMsgID);
			if(chatMsg.msgType == 23){
				sendDelMsgCommentWeibo(DelCommentsMsgWeiboRequest.TYPE_COMMENT_UPDATES, chatMsg.msgId,oMsgID);
			}else{
				sendDelMsgCommentWeibo(DelCommentsMsgWeiboRequest.TYPE_MSG_UPDATES, chatMsg.msgId,oMsgID);
			}
		}
	}
	
	@Override
	public void deleteItem(UpdateInfo updateInfo,int oMsgID,final String fileId) {
		
	}

	/**
	 * Stores the iq id with its delete details through putIqCommand before sending: ["1", msgId,
	 * omsgId] for comments and ["0", msgId] for messages. The request itself carries only msgId as
	 * text.
	 */
	private void sendDelMsgCommentWeibo(int type,int msgId,int omsgId){
		int iqId = Global.getNextIqId();
		String ids = String.valueOf(msgId);
		if(type == DelCommentsMsgWeiboRequest.TYPE_COMMENT_UPDATES){
			putIqCommand(iqId, new String[]{String.valueOf(1),String.valueOf(msgId),String.valueOf(omsgId)});
		}else if(type == DelCommentsMsgWeiboRequest.TYPE_MSG_UPDATES){
			putIqCommand(iqId, new String[]{String.valueOf(0),String.valueOf(msgId)});
		}
		DelCommentsMsgWeiboRequest delCommentsMsgWeiboRequest = new DelCommentsMsgWeiboRequest(ids, type);
		BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(
				8, delCommentsMsgWeiboRequest);
		businessRequestCommand.mIqId = iqId;
		sendMessage2Service(1110,
				3, businessRequestCommand);
	}
	
	@Override
	public void refreshView() {
		initLatestDynamic();
	}

	/**
	 * Fills gift slots from local images and collects the slots still lacking a picture, then
	 * downloads those in the background.
	 */
	private void processGiftQuery(ArrayList<Gift> mGiftList){
		Log.d("MyProfileActivity", mGiftList.toString());
		Log.i("MyProfileActivity", "加载礼物ing...");
		final ConcurrentHashMap<Integer, String> fildIds = new ConcurrentHashMap<Integer, String>();
		initMyGift(mGiftList, fildIds);
		fetchGiftPhoto(fildIds);//异步下载礼物图片
	}
	
	/**
	 * Two threads drain one queue of slot indexes. The queue can empty between isEmpty and poll
	 * when the other thread takes the last entry, so a null poll ends the loop. Each successful
	 * download posts UPDATE_GIFT with the slot index and file id.
	 */
	private void fetchGiftPhoto(final ConcurrentHashMap<Integer, String> fildIds) {
		if (fildIds != null && fildIds.size() > 0) {
			final ConcurrentLinkedQueue<Integer> concurrentLinkedQueue = new ConcurrentLinkedQueue<Integer>();
			Set<Integer> indexs = fildIds.keySet();
			for (Integer index : indexs) {
				concurrentLinkedQueue.add(index);
			}
			int size = 2; //两个线程
			for (int i = 0; i < size; i++) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						while (!concurrentLinkedQueue.isEmpty()) {
							int index;
							String fileId;
							// the other thread may have taken the last index
							Integer polledIndex = concurrentLinkedQueue.poll();
							if (polledIndex == null) {
								break;
							}
							index = polledIndex;
							fileId = fildIds.get(index);
							Log.v(TAG, "开始下载:" + fileId);
							if (UserPhotoManager.download(fileId, 0)) {
								Log.v(TAG, "下载成功:" + fileId);
								mHandler.obtainMessage(UPDATE_GIFT, index, 0, fileId).sendToTarget();
							} else {
								Log.v(TAG, "下载失败:" + fileId);
							}
							
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Shows up to 16 gifts. More than 8 gifts inflates stub vs1, and more than 12 also vs2. Once a
	 * stub has inflated, findViewById no longer finds it, hence the null checks. Example: 10 gifts
	 * inflate vs1 only and fill slots 0 to 9. Each picture comes from the smallgift assets, else
	 * from the server folder. A slot with neither is put into fildIds under its index.
	 */
	private void initMyGift(ArrayList<Gift> giftList, final ConcurrentHashMap<Integer, String> fildIds) {
		if (giftList != null && giftList.size() > 0) {
			findViewById(R.id.user_receive_gift_list_container).setVisibility(View.VISIBLE);
			findViewById(R.id.gift_empty).setVisibility(View.GONE);
			int i = 0;
			int gSize = giftList.size();
			if (gSize > 8) {
				ViewStub vs1 = (ViewStub) findViewById(R.id.vs1);
				if (vs1 != null) {
					vs1.inflate();
				}
			}
			if (gSize > 12) {
				ViewStub vs2 = (ViewStub) findViewById(R.id.vs2);
				if (vs2 != null) {
					vs2.inflate();
				}
			}

			for (Gift gift : giftList) {
				String giftFileId = gift.fileId;
				String giftNum = new StringBuilder(String.valueOf(gift.count)).toString();
				
				if (!SU.isEmpty(giftNum)) {
					TextView giftNameTextView = (TextView) findViewById(giftTextViewIds[i]);
					giftNameTextView.setText(giftNum);
				} else {
					Log.d(TAG, "没有礼物名字，giftFileId:" + giftFileId);
				}

				Bitmap bitmap = Common.getImageBitmapFromAsset(this, "smallgift" + "/"
						+ giftFileId);
				if (bitmap == null) {
					Log.d(TAG, "bitmap is null ,giftFileId:" + giftFileId);
					File file = new File(Constants.SMALL_GIFT_PHOTO_FROM_SERVER_FOLDER,
							giftFileId);
					if (file.exists() && file.length() > 0) {
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					}
				} else {
					Log.d(TAG, "bitmap is not null ,giftFileId:" + giftFileId);
				}

				if (bitmap != null) {
					ImageView giftImageView = (ImageView) findViewById(giftImageViewIds[i]);
					giftImageView.setImageBitmap(bitmap);
					findViewById(giftContainer[i])
							.setVisibility(View.VISIBLE);
				} else {
					Log.v(TAG, "文件不存在，存进队列等待下载:" + giftFileId);
					fildIds.put(i, giftFileId);
				}
				i++;
				// After slot index 15 the loop stops, matching the 16 ids in each array below.
				if (i > 15) { 
					break;
				}
			}
		} else {
			findViewById(R.id.user_receive_gift_list_container).setVisibility(View.GONE);
			findViewById(R.id.gift_empty).setVisibility(View.VISIBLE);
			Log.v(TAG, "没有礼物");
		}

	}

	/**
	 * Parallel arrays indexed by gift slot, holding the image, count text and container view for
	 * each of the 16 slots.
	 */
	private final int[] giftImageViewIds = { R.id.gift_1, R.id.gift_2,
			R.id.gift_3, R.id.gift_4, R.id.gift_5, R.id.gift_6, R.id.gift_7,
			R.id.gift_8, R.id.gift_9, R.id.gift_10, R.id.gift_11,
			R.id.gift_12, R.id.gift_13, R.id.gift_14, R.id.gift_15,
			R.id.gift_16 };
	private final int[] giftTextViewIds = { R.id.gift_name1, R.id.gift_name2,
			R.id.gift_name3, R.id.gift_name4, R.id.gift_name5, R.id.gift_name6,
			R.id.gift_name7, R.id.gift_name8, R.id.gift_name9,
			R.id.gift_name10, R.id.gift_name11, R.id.gift_name12,
			R.id.gift_name13, R.id.gift_name14, R.id.gift_name15,
			R.id.gift_name16 };
	private final int[] giftContainer = { R.id.gift_container_1,
			R.id.gift_container_2, R.id.gift_container_3,
			R.id.gift_container_4, R.id.gift_container_5,
			R.id.gift_container_6, R.id.gift_container_7,
			R.id.gift_container_8, R.id.gift_container_9,
			R.id.gift_container_10, R.id.gift_container_11,
			R.id.gift_container_12, R.id.gift_container_13,
			R.id.gift_container_14, R.id.gift_container_15,
			R.id.gift_container_16 };

	/**
	 * Builds a three-wheel birthday dialog. The year wheel spans the current year minus 80 to
	 * minus 10, so a saved year Y sits at position Y - (curYear - 80); a year 30 before the
	 * current one is position 50. Without a saved birthday, year position 55 (25 years back),
	 * month position 7 (the eighth month) and day position 7 (day 8) are used. Confirm stores the
	 * date and applies it through initValueView.
	 */
	private void setAgeSelectorDialog(int typeFlag) {
		if (msetAgeDialog != null) {
			msetAgeDialog.cancel();
			msetAgeDialog.dismiss();
		}
		mIsSetDayPosition = false;
		String[] months_en = new String[12];
		months_en[0] = "January";
		months_en[1] = "February";
		months_en[2] = "March";
		months_en[3] = "April";
		months_en[4] = "May";
		months_en[5] = "June";
		months_en[6] = "July";
		months_en[7] = "August";
		months_en[8] = "September";
		months_en[9] = "October";
		months_en[10] = "November";
		months_en[11] = "December";

		String[] months = new String[12];
		months[0] = "01";
		months[1] = "02";
		months[2] = "03";
		months[3] = "04";
		months[4] = "05";
		months[5] = "06";
		months[6] = "07";
		months[7] = "08";
		months[8] = "09";
		months[9] = "10";
		months[10] = "11";
		months[11] = "12";
		View.OnClickListener butClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsSetDayPosition = false;
				if (v.getId() == R.id.alert_comfirm_but) {
					if (msetAgeDialog != null) {
						// mYear, mMonth and mDay already hold the wheel values because updateDays
						// runs on every wheel change. They are joined into the compact text that
						// getSavedBirthValue reads back, which it accepts only at exactly 8
						// characters.
						mageStr = new StringBuilder(String.valueOf(mYear))
								.append(Common.format(mMonth))
								.append(Common.format(mDay)).toString();
						KKPreferenceManager.setUserAgeValue(mageStr);

						initValueView();

						msetAgeDialog.dismiss();
					}
				}
				if (v.getId() == R.id.alert_cancle_but) {
					if (msetAgeDialog != null) {
						msetAgeDialog.dismiss();
					}

				}
			}
		};

		Calendar mcalendar = Calendar.getInstance();
		LayoutInflater inflater = LayoutInflater.from(this);
		View convertView = inflater.inflate(R.layout.set_age_dialog_view, null);
		final WheelView mdateOfyear = (WheelView) convertView
				.findViewById(R.id.date_of_year);
		final WheelView mdateOfmonth = (WheelView) convertView
				.findViewById(R.id.date_of_month);
		final WheelView mdateOfday = (WheelView) convertView
				.findViewById(R.id.date_of_day);
		TextView mLableText = (TextView) convertView.findViewById(R.id.diff_set_birthday_label_tx);
		mLableText.setText(R.string.set_birthday_alert_info);
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays(mdateOfyear, mdateOfmonth, mdateOfday);
			}
		};

		TextView mAlertTitle = (TextView) convertView
				.findViewById(R.id.alert_title_view);
		final Button mComfirmBut = (Button) convertView
				.findViewById(R.id.alert_comfirm_but);
		final Button mCancleBut = (Button) convertView
				.findViewById(R.id.alert_cancle_but);
		// Turns the button text white while pressed, as the touch action tells, and restores the
		// dialog button color otherwise; returning false lets the click listener still run.
		View.OnTouchListener butTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && v.isPressed())) {
					if (v.getId() == R.id.alert_comfirm_but) {
						mComfirmBut.setTextColor(android.graphics.Color.WHITE);
					} else if (v.getId() == R.id.alert_cancle_but) {
						mCancleBut.setTextColor(android.graphics.Color.WHITE);
					}
				} else {
					if (v.getId() == R.id.alert_comfirm_but) {
						mComfirmBut.setTextColor(getResources().getColor(
								R.color.define_dialog_but_color));
					} else if (v.getId() == R.id.alert_cancle_but) {
						mCancleBut.setTextColor(getResources().getColor(
								R.color.define_dialog_but_color));
					}

				}
				return false;
			}
		};

		mComfirmBut.setOnClickListener(butClickListener);
		mCancleBut.setOnClickListener(butClickListener);
		mComfirmBut.setOnTouchListener(butTouchListener);
		mCancleBut.setOnTouchListener(butTouchListener);

		final int curYear = mcalendar.get(Calendar.YEAR);
		mdateNumericAdapter_1 = new DateNumericAdapter(this, curYear - 80, curYear - 10,
				0);
		mdateOfyear.setViewAdapter(mdateNumericAdapter_1);
		if (getSavedBirthValue() != null) {
			int itemPosition = getSavedBirthValue()[0] - (curYear - 80);
			mdateOfyear.setCurrentItem(itemPosition);
		} else {
			mdateOfyear.setCurrentItem(55);
		}
		mdateOfyear.addChangingListener(listener);

		int curMonth = mcalendar.get(Calendar.MONTH);
		DateArrayAdapter mdateArrayAdapter;
		// English month names or two-digit numbers depending on locale; either way the wheel index
		// is the month minus 1.
		if (Common.isEnglishEnvironment(this)) {
			mdateArrayAdapter = new DateArrayAdapter(this, months_en, curMonth);
		} else {
			mdateArrayAdapter = new DateArrayAdapter(this, months, curMonth);
		}
		mdateOfmonth.setViewAdapter(mdateArrayAdapter);
		if (getSavedBirthValue() != null) {
			mdateOfmonth.setCurrentItem(getSavedBirthValue()[1] - 1);
		} else {
			mdateOfmonth.setCurrentItem(7);
		}
		mdateOfmonth.addChangingListener(listener);

		// set day each month
		mdateOfday.addChangingListener(listener);
		// This first call sets the day wheel range and the saved day before the dialog shows.
		updateDays(mdateOfyear, mdateOfmonth, mdateOfday);
		if (typeFlag == TYPE_SETAGE_FLAG) {
			mAlertTitle.setText(getString(R.string.please_set_your_age));
		} else if (typeFlag == TYPE_SETSTARTSIGN_FLAG) {
			mAlertTitle.setText(getString(R.string.please_set_your_starsing));
		}
		// A new Dialog each time; the previous one was dismissed at the top, so only one is open.
		msetAgeDialog = new Dialog(this, R.style.MyDialog);
		msetAgeDialog.setContentView(convertView);
		msetAgeDialog.show();
	}

	/**
	 * Updates day wheel. Sets max days according to selected month and year
	 */
	private void updateDays(WheelView year, WheelView month, WheelView day) {
		// mYear comes from the year adapter's item text, and mMonth is the month index plus 1. The
		// day wheel is rebuilt with 1 up to the calendar's actual maximum day for the month set on
		// it. Only on the first run after the dialog opens is it placed on the saved or default
		// day. mDay is clamped: day position 30 with a 28-day maximum gives mDay 28.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		mYear = Integer.parseInt((String) (mdateNumericAdapter_1.getItemText(year.getCurrentItem())));
		calendar.set(Calendar.YEAR, mYear);
		calendar.set(Calendar.MONTH, month.getCurrentItem());
		mMonth = (month.getCurrentItem() + 1);
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		mdateNumericAdapter_2 = new DateNumericAdapter(this, 1, maxDays, calendar
				.get(Calendar.DAY_OF_MONTH) - 1);
		day.setViewAdapter(mdateNumericAdapter_2);
		if (!mIsSetDayPosition) {
			if (getSavedBirthValue() != null) {
				day.setCurrentItem(getSavedBirthValue()[2] - 1);
			} else {
				day.setCurrentItem(7);
			}
			mIsSetDayPosition = true;
		}
		int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
		mDay = (curDay);
	}

	/**
	 * Takes the birthday from myProfile.birthday when non-zero, otherwise from the preference
	 * written by the dialog. The text must be exactly 8 characters: characters 0-3 are the year,
	 * 4-5 the month and 6-7 the day. Any other length returns null, and callers then use the
	 * default wheel positions.
	 */
	private int[] getSavedBirthValue() {
		String birthValue;
		if (myProfile.birthday != 0) {
			birthValue = Common.getBirthDayStr(myProfile.birthday);
		} else {
			birthValue = KKPreferenceManager.getUserAgeValue();
		}
		if (!TextUtils.isEmpty(birthValue) && birthValue.length() == 8) {
			int birthYear = Integer.valueOf(birthValue.substring(0, 4)
					.toString());
			int birthMoth = Integer.valueOf(birthValue.subSequence(4, 6)
					.toString());
			int birthDay = Integer.valueOf(birthValue.subSequence(6, 8)
					.toString());
			return new int[] { birthYear, birthMoth, birthDay };
		} else {
			return null;
		}
	}

	/**
	 * Adapter for string based wheel.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
		/**
		 * Every month item uses text size 19 in black, and configureTextView adds a sans-serif
		 * typeface.
		 */
		public DateArrayAdapter(Context context, String[] items, int current) {
			super(context, items);
			setTextSize(19);
			setTextColor(android.graphics.Color.BLACK);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Adapter for numeric wheels.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {

		/**
		 * Same look as the month adapter, over the numeric range given; used for both the year and
		 * the day wheels.
		 */
		public DateNumericAdapter(Context context, int minValue, int maxValue,
				int current) {
			super(context, minValue, maxValue);
			setTextSize(19);
			setTextColor(android.graphics.Color.BLACK);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Derives the age from mageStr, the 1-based star sign index from month and day, and the birth
	 * time in milliseconds, then shows them. Constellation, age and birth are written straight to
	 * the stored profile. myProfile is re-read afterwards so the in-memory copy matches what was
	 * written, and modefyFlag makes onPause notify the service.
	 */
	private void initValueView() {
		TextView age = (TextView) findViewById(R.id.show_age_textview);
		TextView startSign = (TextView) findViewById(R.id.show_startsign_textview);
		muser_age = Common.getYearByBirthday(mageStr);

		mstarindex = Common.getStar(mMonth, mDay);
		long birth = Common.getScheduledDateTimeMillis(mYear, mMonth, mDay);
		age.setText(String.valueOf(muser_age));
		startSign.setText(getResources().getStringArray(R.array.array_startSign)[mstarindex - 1]);
		ContentValues cv = new ContentValues();
		cv.put("Constellation", mstarindex);
		cv.put("age", muser_age);
		cv.put("birth", birth);
		Profile.updateProfile(getContentResolver(), cv, Global.getCommonUid());
		myProfile = Profile.getMyProfile(getContentResolver());
		modefyFlag = true;
	}

	/**
	 * Two items: settings opens SettingsActivity and expects the LOGOUT result; exit just finishes
	 * this screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, OPTIONS_MENU_SETTING, 0, R.string.menu_settings).setIcon(
				R.drawable.setting_icon);
		menu.add(0, OPTIONS_MENU_EXIT_APPLICATION, 0,
				R.string.menu_exit_application).setIcon(
				R.drawable.exit_application);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OPTIONS_MENU_SETTING: {
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivityForResult(settingsIntent, LOGOUT);
			break;
		}
		case OPTIONS_MENU_EXIT_APPLICATION:
			finish();
			break;
		}
		return true;
	}

	/**
	 * Back always finishes this screen and consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * With bind status 1 the email row shows the green checked text and hides the arrow. Otherwise
	 * the text is red and reads not checked when an email exists, or shows the bind prompt and not
	 * bound when it is empty. Tapping opens BindMailBoxActivity only while not bound. The weibo
	 * and renren rows read a fresh profile on tap: a bound account opens the unbind dialog,
	 * otherwise WebPageActivity opens with type 1 for weibo or 6 for renren.
	 */
	private void initMailBoxView() {
		Log.v(TAG, "get email:" + myProfile.email);
		final TextView email_box = (TextView) findViewById(R.id.mail_account);
		RelativeLayout email_content_layout = (RelativeLayout) findViewById(R.id.input_mail_box_layout);
		final TextView email_box_ischecking = (TextView) findViewById(R.id.checking_result);
		ImageView Click_flag_icon = (ImageView) findViewById(R.id.bind_email_click_flag_icon);
		email_box.setText(myProfile.email);
		email_box_ischecking.setVisibility(View.VISIBLE);
		email_content_layout.setVisibility(View.VISIBLE);
		if (Global.getMyEmailBindStatus() == 1) {
			if (TextUtils.isEmpty(myProfile.email)) {
				Click_flag_icon.setVisibility(View.GONE);
				
			}
			email_box_ischecking.setTextColor(Color.rgb(0x58, 0x94, 0x1c));
			email_box_ischecking.setText(R.string.email_ischeck);
			Click_flag_icon.setVisibility(View.GONE);
		} else {
			email_box_ischecking.setTextColor(Color.RED);
			if (!SU.isEmpty(myProfile.email)) {
				email_box_ischecking.setText(R.string.email_notcheck);
			} else {
				email_box.setText(R.string.bind_email_title);
				email_box_ischecking.setText(R.string.bind_account_not);
			}
		}
		findViewById(R.id.bind_email_account_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Global.getMyEmailBindStatus() != 1) {
							Intent mailIntent = new Intent(
									MyProfileActivity.this,
									BindMailBoxActivity.class);
							startActivityForResult(mailIntent, MSG_REFRESH_AVATAR);
						}
					}
				});
		
		findViewById(R.id.bind_weibo_account_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Profile profile = Profile.getMyProfile(getContentResolver());
						// An expired weibo binding counts as unbound here, so tapping it opens the
						// bind page again rather than the unbind dialog.
						if (profile.getWeiboUid() > 0 && !Common.isBeforeTimeInCurrent(Global.getWeiboEndTime())) {
							doUnBindDialog(0);
						} else {
							Intent intent = new Intent(MyProfileActivity.this, WebPageActivity.class).putExtra("type", 1);
							startActivity(intent);
						}
					}
				});
		findViewById(R.id.bind_renren_account_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Profile p = Profile.getMyProfile(getContentResolver());
						if (p.getRenrenUid() > 0) {
							doUnBindDialog(1);
						} else {
							Intent intent = new Intent(MyProfileActivity.this, WebPageActivity.class).putExtra("type", 6);
							startActivity(intent);
						}
					}
				});
	}

	private String unBindMsgInfo = "";
	/**
	 * Type 0 is weibo and 1 renren. The shared mDefineAlertDialog is dismissed before the new one
	 * replaces it, and yes sends the matching unbind request.
	 */
	private void doUnBindDialog(final int type) { 
		if (type == 0) {
			unBindMsgInfo = getString(R.string.need_unbind_sina_weibo);
		} else if (type == 1) {
			unBindMsgInfo = getString(R.string.need_unbind_renren);
		}
		if (mDefineAlertDialog != null) {
			mDefineAlertDialog.dismiss();
		}
		CustomizedAlertDialog.OnClickYesListener listener;
		CustomizedAlertDialog.OnClickNoListener listener2;
		listener = new CustomizedAlertDialog.OnClickYesListener() {
			@Override
			public void onClickYes() {
				Log.i(TAG, "解除绑定ing...");
				if (type == 0) {
					sendWeiboUnbindRequest();
				} else if (type == 1) {
					sendRenrenUnbindRequest();
				}
			}
		};
		listener2 = new CustomizedAlertDialog.OnClickNoListener() {
			@Override
			public void onClickNo() {
			}
		};
		mDefineAlertDialog = new CustomizedAlertDialog(this,
				R.drawable.define_dialog_info_icon,
				getString(R.string.remove_bind), unBindMsgInfo, listener, listener2);
		if (mDefineAlertDialog != null) {
			showAndManageDialog(mDefineAlertDialog);
		}
	}
	/**
	 * The three request senders follow one pattern, and only act when no other command awaits a
	 * response. They show a cancellable progress dialog, schedule a timeout action that posts what
	 * 2 to mBindHandler, then send the command with code 1110. While a command is pending the call
	 * does nothing, with no message to the user. Renren answers come back as codes 1257 and 1258.
	 */
	private void sendRenrenUnbindRequest() {
		Log.i(TAG, "发送解除绑定人人网请求");
		RenRenUnbindRequest renRenUnbindRequest = new RenRenUnbindRequest(0);
		final BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(
				8, renRenUnbindRequest);
		if (!isWaitingCommandResponse()) {
			showProgressDialog(this, R.string.unbinding, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelRequestCommand(businessRequestCommand);
					isCommandResponseDelayedAndMakeDefaultStatus();
				}
			}, true);

			scheduleCommandResponse(0, new ScheduledAction() {
				@Override
				public void run() {
					if (mBindHandler != null) {
						mBindHandler.sendMessage(mBindHandler.obtainMessage(2, businessRequestCommand));
					}
				}
			});
			sendMessage2Service(1110,
					3, businessRequestCommand);
		}
	}

	/**
	 * Timeout path for the scheduled actions: closes the progress dialog, cancels the command
	 * carried in obj and shows the timeout toast.
	 */
	private final Handler mBindHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2: {
				dismissDialog(mProgressDialog);
				Object obj = msg.obj;
				if (obj != null && obj instanceof RequestCommand) {
					RequestCommand requestCommand = (RequestCommand) obj;
					cancelRequestCommand(requestCommand);
				}
				SU.showOwnToast(getApplicationContext(), R.string.request_timeout);
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Builds a share request string from accountId and uid with a new message id and sends it as a
	 * Tlv2Request of type 19. Type 2 shows the weibo progress text and any other value the renren
	 * one.
	 */
	private void sendShareRequest(int type) {
		int msgId = Global.generateMessageId();
		String reqStr = RequestBuilder.buildShareReqStr(myProfile.accountId,myProfile.uid,msgId,type);
		Tlv2Request request = new Tlv2Request(
				19,reqStr);
		final BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(
				8, request);
		if (!isWaitingCommandResponse()) {
			int id;
			if (type == 2) {
				id = R.string.weibo_sharing;
			} else {
				id = R.string.renren_sharing;
			}
			showProgressDialog(this,id , new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelRequestCommand(businessRequestCommand);
					isCommandResponseDelayedAndMakeDefaultStatus();
				}
			}, true);

			scheduleCommandResponse(0, new ScheduledAction() {
				@Override
				public void run() {
					if (mBindHandler != null) {
						mBindHandler.sendMessage(mBindHandler.obtainMessage(2, businessRequestCommand));
					}
				}
			});
			sendMessage2Service(1110,3, businessRequestCommand);
		}
	}

	private void sendWeiboShareRequest(int type) {
		sendShareRequest(type);
	}
	/**
	 * 发送解除绑定微薄的请求
	 */
	private void sendWeiboUnbindRequest() {
		// Same send pattern as the renren unbind; its answer arrives as code 1202 or 1203 in
		// handleServiceMessage.
		Log.i(TAG, "发送解除绑定微博请求");
		WeiboUnbindRequest weiboUnbindRequest = new WeiboUnbindRequest();
		final BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(
				8, weiboUnbindRequest);
		if (!isWaitingCommandResponse()) {
			showProgressDialog(this, R.string.unbinding, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelRequestCommand(businessRequestCommand);
					isCommandResponseDelayedAndMakeDefaultStatus();
				}
			}, true);

			scheduleCommandResponse(0, new ScheduledAction() {
				@Override
				public void run() {
					if (mBindHandler != null) {
						mBindHandler.sendMessage(mBindHandler.obtainMessage(2, businessRequestCommand));
					}
				}
			});

			sendMessage2Service(1110,
					3, businessRequestCommand);
		}
	}

	/**
	 * Marks the profile imperfect when any of job, hobby, desc or uplace is empty; name, age and
	 * sex do not count.
	 */
	private void setInfoImperfectStatues(){
		if (TextUtils.isEmpty(myProfile.job) || TextUtils.isEmpty(myProfile.hobby)
				|| TextUtils.isEmpty(myProfile.desc) || TextUtils.isEmpty(myProfile.uplace)) {
			KKPreferenceManager.setImperfectStatus(true);
		} else {
			KKPreferenceManager.setImperfectStatus(false);
		}
	}
	
	/**
	 * Opens UpdatesDetailActivity at the entry of mUpdatesInfos with the given msgId. When no
	 * entry matches, index stays 0 and the first update opens. An empty or null list only logs.
	 */
	@Override
	public void jumpDetailInfo(int msgId,int uid) {
		
		if(mUpdatesInfos != null&&mUpdatesInfos.size()>0){
			Log.v(TAG,"jumpPhotoShow msgId : "+msgId+",uid : "+uid+",imgUpdatesInfos.size() : "+mUpdatesInfos.size());
			int index = 0;
			int tmpIndex = 0;
			for (final UpdatesDetailInfo imgUpdatesInfo : mUpdatesInfos) {
				if (msgId == imgUpdatesInfo.msgId) {
					index = tmpIndex;
					break;
				}
				tmpIndex++;
			}
			Intent intent = new Intent();
			intent.setClass(MyProfileActivity.this, UpdatesDetailActivity.class);
			intent.putExtra("position", index);
			intent.putExtra("fromDynamic", true);
			intent.putExtra("imgInfo", mUpdatesInfos);
			startActivity(intent);
			return;
		}
		if(mUpdatesInfos!=null){
			Log.v(TAG,"jumpPhotoShow error msgId : "+msgId+",uid : "+uid+",imgUpdatesInfos.size() : "+mUpdatesInfos.size());
		}else{
			Log.v(TAG,"jumpPhotoShow error imgUpdatesInfos is null !");
		}
	}
	
}
