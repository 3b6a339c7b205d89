/*
 * Asks the bound service for a preview of group recipients chosen by sex, count, level and stored
 * location, then shows each recipient's photo four to a row and hands the collected uids to the
 * next screen. The first service connection sends the request. A 1307 reply fills mPhotoList and
 * the uid buffer, refreshes the list and enables Next. While drawing rows, the adapter queues file
 * ids whose photo is not yet on disk; three worker threads poll that queue, download each photo
 * and post the id to a handler that draws it. The volatile canThreadRun flag, cleared in
 * onDestroy, is what stops the workers.
 */
package com.elvara.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.InertiaListView;
import com.elvara.android.helper.IqIdSynchronizer;
import com.elvara.android.helper.LocationHelper;
import com.elvara.android.helper.RequestBuilder;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.utils.ScheduledAction;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreViewUserAvatarActivity extends BaseActivity {

	private static final String TAG = "PreViewUserAvatarActivity";

	private Context mContext;
	private Intent mIntent;
	private InertiaListView mPhotoGridView;
	private BaseAdapter mPhotoAdapter;
	/**
	 * File ids waiting for download. getView adds to it and the worker threads drain it with poll,
	 * so it must stay a concurrent queue.
	 */
	private final ConcurrentLinkedQueue<String> linkedListFileIds = new ConcurrentLinkedQueue<String>();
	/**
	 * Maps a file id to the ImageView it was last bound to. Each bind replaces the entry, so a
	 * finished download goes to the newest view for that id.
	 */
	private final ConcurrentHashMap<String, ImageView> imageViewHashMap = new ConcurrentHashMap<String, ImageView>();
	/**
	 * Only the first progress bar registered for a file id is kept; later binds of the same id do
	 * not replace it.
	 */
	private final ConcurrentHashMap<String, ProgressBar> mProgressHashMap = new ConcurrentHashMap<String, ProgressBar>();
	private final static int THREAD_NUMS = 3;
	private final ArrayList<String> arrayList = new ArrayList<String>();
	private boolean isFirstCreate = true;
	private Button mBeforeBut;
	private Button mNextBut;
	private static final int REQUEST_REGARDS_OK = 200;
	/**
	 * Turns true only after a 1307 reply is handled, and gates the Next button.
	 */
	private boolean mCanGoNext = false;
	
	/**
	 * 发送群的等级
	 */
	private int mSendGroupLevel;
	/**
	 * 发送群的人数
	 */
	private int mSendGroupCount;
	/**
	 * 性别
	 */
	private int mSexValue;
	
	/**
	 * Each uid is followed by a comma, e.g. "12,34,"; the trailing comma is cut before the string
	 * is sent on.
	 */
	private StringBuffer mReplyUidsBuffer = new StringBuffer();
	private String mSendUids = ""; 
	
	private int mNeededMoney;
	
	private ArrayList<String> mPhotoList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_layout);
		mContext = this;
		mIntent = this.getIntent();
		this.findViewById(R.id.all_photo_bg).setBackgroundDrawable(
				Common.setModeREPEAT(mContext, R.drawable.all_bg_repeat_icon, 1));
		initTitleView();
		initAllView();
		// If an extra is missing, COUNT falls back to 10 and the other three to 0. All four are
		// passed unchanged to MakeSendGroupRegardsActivity.
		mSendGroupLevel = mIntent.getIntExtra("LEVEL", 0);
		mSendGroupCount = mIntent.getIntExtra("COUNT", 10);
		mSexValue = mIntent.getIntExtra("SEX", 0);
		mNeededMoney = mIntent.getIntExtra("NEEDEDMONEY", 0);
		canThreadRun = true;
		getPhoto();
	}

	/**
	 * Holds the activity only through a WeakReference. It shares the activity's mPhotoList by
	 * reference, so photos added on a 1307 reply appear after notifyDataSetChanged.
	 */
	private static class AllPhotoAdapter extends BaseAdapter {
		private final WeakReference<PreViewUserAvatarActivity> mActivity;
		private final ArrayList<String> mPhotoList;

		public AllPhotoAdapter(PreViewUserAvatarActivity activity, ArrayList<String> photoList) {
			this.mActivity = new WeakReference<PreViewUserAvatarActivity>(activity);
			this.mPhotoList = photoList;
		}

		@Override
		public int getCount() {
			// Rows of four, rounded up: 9 photos give 9/4 = 2 plus 1 for the remainder, so 3 rows;
			// 8 photos give exactly 2.
			return mPhotoList.size() % 4 == 0 ? mPhotoList.size() / 4 : mPhotoList
					.size() / 4 + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private void addFileId(String fileId) {
			PreViewUserAvatarActivity activity =  mActivity.get();
			// Keeps an id from being queued twice while it is still waiting, even when several
			// rows bind it.
			if (!activity.linkedListFileIds.contains(fileId)) {
				activity.linkedListFileIds.add(fileId);
			}
		}

		private void addImageView(String fileId, ImageView imageView) {
			PreViewUserAvatarActivity activity = mActivity.get();
			activity.imageViewHashMap.put(fileId, imageView);
		}
		private void addProgressBar(String fileId, ProgressBar progress) {
			PreViewUserAvatarActivity activity =  mActivity.get();
			if (!activity.mProgressHashMap.containsKey(fileId)) {
				activity.mProgressHashMap.put(fileId, progress);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			PreViewUserAvatarActivity activity = mActivity.get();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.photo_grid_item, parent, false);
			}

			View photoLayout1 = convertView.findViewById(R.id.photo_layout_1);
			View photoLayout2 = convertView.findViewById(R.id.photo_layout_2);
			View photoLayout3 = convertView.findViewById(R.id.photo_layout_3);
			View photoLayout4 = convertView.findViewById(R.id.photo_layout_4);
			// All four cells start hidden so that a recycled full row leaves no stale cells when
			// it is reused as a short last row.
			photoLayout1.setVisibility(View.INVISIBLE);
			photoLayout2.setVisibility(View.INVISIBLE);
			photoLayout3.setVisibility(View.INVISIBLE);
			photoLayout4.setVisibility(View.INVISIBLE);
			View photoView = null;
			for (int i = 1; i <= 4; i++) {
				switch (i) {
				case 1:
					photoView = photoLayout1;
					break;
				case 2:
					photoView = photoLayout2;
					break;
				case 3:
					photoView = photoLayout3;
					break;
				case 4:
					photoView = photoLayout4;
					break;
				}
				photoView.setVisibility(View.VISIBLE);

				ImageView photoImageView = (ImageView) photoView
						.findViewById(R.id.photo_img);
				ProgressBar photoProgress = (ProgressBar) photoView
						.findViewById(R.id.photo_progress);
				
				if (!Config.isRecorderNewNeeded()) {
					final Resources resources = activity.getResources();
					photoProgress.setIndeterminateDrawable(resources
							.getDrawable(R.drawable.progressbar));
				}
				
				photoProgress.setVisibility(View.GONE);
				photoImageView
						.setImageResource(R.drawable.around_friend_grid_selector_bg);

				// Flat list index of cell i in this row; row 2, cell 3 gives 2*4+3-1 = 10. The tag
				// keeps this index so the handler can check the view still shows this file.
				final String fileId = mPhotoList.get(position * 4 + i - 1);
				photoImageView.setTag(position * 4 + i - 1);
				String filePath = UserPhotoManager.getAvatarPathfile(fileId);
				File file = new File(filePath);
				// A photo already on disk with nonzero length is decoded at once. Otherwise the
				// spinner shows and the id, view and bar are registered for a background download.
				if (file.exists() && file.length() > 0) {
					Bitmap bitmap = Common.readBitmap(filePath);
					if (bitmap != null) {
						photoImageView.setImageBitmap(bitmap);
					} else {
						Log.e(TAG, "drawable为null");
					}
				} else {
					photoProgress.setVisibility(View.VISIBLE);
					addFileId(fileId);
					addImageView(fileId, photoImageView);
					addProgressBar(fileId, photoProgress);
				}

				// Stops early in a short last row. With 10 photos, rows above 10/4-1 = 1 are
				// short, so row 2 returns after cell 10%4 = 2 and cells 3 and 4 stay hidden. When
				// the count is a multiple of four, no row passes this test and all four cells are
				// filled.
				if (position > mPhotoList.size() / 4 - 1) {
					if (i == mPhotoList.size() % 4) {
						return convertView;
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * Volatile so the worker threads see the write made on the main thread in onDestroy.
	 */
	private volatile boolean canThreadRun = true;
	/**
	 * Created while the activity is constructed on the main thread, so it runs there and may touch
	 * views.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String fileId = (String) msg.obj;
			ImageView imageView = imageViewHashMap.get(fileId);
			ProgressBar progress = mProgressHashMap.get(fileId);
			progress.setVisibility(View.GONE);
			String filePath = UserPhotoManager.getAvatarPathfile(fileId);
			Bitmap bitmap = Common.readBitmap(filePath);
			if (bitmap != null) {
				if (imageView != null) {
					Object tag = imageView.getTag();
					// A recycled row may now show a different photo, so the bitmap is set only if
					// the view's index still maps to the downloaded id.
					if (tag instanceof Integer && fileId.equals(mPhotoList.get((Integer) tag))) {
						imageView.setImageBitmap(bitmap);
					}
				} else {
					Log.e(TAG, "ImageView为null");
				}
			} else {
				Log.e(TAG, "handler更新UI：drawable为null " + fileId);
			}
		}
	};

	private void getPhoto() {
		// The three runnables loop until canThreadRun is false. They sleep 500 ms between passes
		// when the queue is empty, instead of blocking.
		ExecutorService exec = Executors.newCachedThreadPool();
		canThreadRun = true;
		for (int i = 0; i < THREAD_NUMS; i++) {
			exec.execute(new Runnable() {
				@Override
				public void run() {
					while (canThreadRun) {
						String fileId;
						// poll returns null once the queue is empty, which ends this pass. A
						// failed download is not requeued here, but the next getView for that cell
						// will queue it again because the file is still missing.
						while (canThreadRun && (fileId = linkedListFileIds.poll()) != null) {
							Log.i(TAG, "开始下载:" + fileId);
							if (UserPhotoManager.download(fileId, 1)) {
								Log.i(TAG, "下载成功:" + fileId);
								// Hands the id to the main-thread handler, which reads the file
								// back from disk itself.
								handler.obtainMessage(0, fileId).sendToTarget();
							} else {
								Log.i(TAG, "下载失败:" + fileId);
							}
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {

						}
					}
				}
			});
		}
	}

	private void initAllView() {
		mPhotoAdapter = new AllPhotoAdapter(this, mPhotoList);
		mPhotoGridView = (InertiaListView) this.findViewById(R.id.all_photo_gridview);
		mPhotoGridView.setAdapter(mPhotoAdapter);
		mPhotoGridView.setDividerHeight(0);
	}

	private void initTitleView() {
		((TextView) this.findViewById(R.id.view_title))
				.setText(R.string.preview_image);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mBeforeBut = Common.getBackBut(mContext);
		mNextBut = Common.getFunctionBut(mContext, R.string.set_next);
		mNextBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before a 1307 reply arrives, Next only shows a toast.
				if (mCanGoNext) {
					Intent intent = new Intent(mContext, MakeSendGroupRegardsActivity.class);
					intent.putExtra("COUNT", mSendGroupCount);
					intent.putExtra("LEVEL", mSendGroupLevel);
					intent.putExtra("SEX", mSexValue);
					intent.putExtra("NEEDEDMONEY", mNeededMoney);
					// e.g. "12,34," becomes "12,34".
					mSendUids = mReplyUidsBuffer.toString();
					if (mSendUids.endsWith(",")) {
						mSendUids = mSendUids.substring(0, mSendUids.length() - 1);
					}
					intent.putExtra("SEND_UIDS", mSendUids);
					// The result is handled in onActivityResult, which may finish this screen.
					startActivityForResult(intent, REQUEST_REGARDS_OK);
				} else {
					SU.showOwnToast(mContext, R.string.get_preview_fail_cannot_next);
				}
			}
		});
		((LinearLayout)this.findViewById(R.id.add_leftView)).addView(mBeforeBut, lParams);
		((LinearLayout)this.findViewById(R.id.add_rightView)).addView(mNextBut, lParams);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always finishes this screen and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Workers end after their current download or sleep. Clearing the queue keeps them from
		// starting any new ids.
		canThreadRun = false;
		linkedListFileIds.clear();
		imageViewHashMap.clear();
		arrayList.clear();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binds on every resume; isFirstCreate in onServiceConnectedCallback makes sure the
		// preview request goes out only once.
		startBindService();
	}

	@Override
	protected void onServiceConnectedCallback() {
		super.onServiceConnectedCallback();
		if (isFirstCreate) {
			isFirstCreate = false;
			sendGroupPreViewRequest();
		}
	}

	private void sendGroupPreViewRequest() {
		double[] geos;
		GeoPoint nowGeo = KKPreferenceManager.getAroundCurrentGeo();

		if (nowGeo == null) {
			// With no stored location, zeros are sent as both coordinates.
			geos = new double[] { 0, 0 };
		} else {
			// 获取经纬度
			geos = LocationHelper.getLatAndLngByGeo(nowGeo);
		}
		final RequestCommand requestCommand = RequestBuilder.buildGetSendGroupPreView2ReqCmd(Global.getCommonUid(),
				geos[1], geos[0], mSexValue, mSendGroupCount, mSendGroupLevel);
		IqIdSynchronizer.LASTEST_GET_SENDGROUP_PREVIEW = requestCommand.mIqId;
		// If a command is still waiting for a reply, no new request is sent.
		if (!isWaitingCommandResponse()) {
			showProgressDialog(mContext, 0, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelRequestCommand(requestCommand);
					isCommandResponseDelayedAndMakeDefaultStatus();
				}
			}, true);
			// After 30 seconds with no reply, a what=2 message carrying the command is posted to
			// mHandler, which cancels the command and shows a timeout toast.
			scheduleCommandResponse(30 * 1000, new ScheduledAction() {
				@Override
				public void run() {
					if (mHandler != null) {
						mHandler.sendMessage(mHandler.obtainMessage(2, requestCommand));
					}
				}
			});
			sendMessage2Service(1110, 3, requestCommand);
		}
	}

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				Log.i(TAG, "获取相册超时");
				dismissDialog(mProgressDialog);
				// 向服务器申请询问列表超时
				final Object obj = msg.obj;
				// Cancels only when the message carries the RequestCommand posted by the timeout.
				if (obj != null && obj instanceof RequestCommand) {
					RequestCommand requestCommand = (RequestCommand) obj;
					cancelRequestCommand(requestCommand);
				}
				SU.showOwnToast(getApplicationContext(), R.string.request_timeout);
				break;
			}
		}
	};

	@Override
	protected void handleServiceMessage(int msgArg1, Object msg) {
		super.handleServiceMessage(msgArg1, msg);
		switch (msgArg1) {
		case 1307: {
			// When this returns true the reply is dropped and the dialog is left as is. Otherwise
			// the reply is parsed and shown.
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				String respStr = (String) msg;
				processSendGroupPreViewQuery(respStr);
				
				if (mPhotoList != null) {
					mPhotoAdapter.notifyDataSetChanged();
				}
				// Next is enabled even when the reply was empty or failed to parse.
				mCanGoNext = true;
			}
		}
			break;
		case 1308: {
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				SU.showOwnToast(mContext, R.string.get_preview_fail);
			}
		
		}
			break;
		}
	}
	
	private void processSendGroupPreViewQuery(String queryInfoStr) {
		// An empty reply adds nothing. On a JSON error, entries parsed before the failure stay in
		// the list.
		boolean isError = SU.isEmpty(queryInfoStr);
		try {
			if (!isError) {
				JSONArray locUiListArray = new JSONArray(queryInfoStr);

				for (int i = 0; i < locUiListArray.length(); i++) {

					JSONObject jsonChild = locUiListArray.optJSONObject(i);

					String phoId = jsonChild.optString("photo_id");
					// optInt yields 0 and optString yields "" when a key is missing, so such
					// entries still add a photo id and a uid.
					int uid = jsonChild.optInt("uid");
					mPhotoList.add(phoId);
					mReplyUidsBuffer.append(uid);
					mReplyUidsBuffer.append(",");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Finishes after a successful send from the next screen, and also on any canceled result,
		// whatever the request code.
		if ((requestCode == REQUEST_REGARDS_OK && resultCode == RESULT_OK) || resultCode == RESULT_CANCELED) {
			this.finish();
		}
	}

}
