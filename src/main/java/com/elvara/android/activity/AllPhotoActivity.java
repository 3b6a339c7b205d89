/*
 * Shows one user's photo album as a list whose rows each hold up to four thumbnails, loaded page
 * by page from a bound service and downloaded in the background. When the service first connects,
 * a request for page mPhotoPage is sent. The reply (message 1279) appends entries to
 * mPhotoUpdatesInfo and their fileIds to mPhotoList, which the adapter reads. When a cell's image
 * file is missing, the adapter queues its fileId and records its views; three worker threads take
 * ids from that queue, download them and post each fileId to the UI handler, which decodes the
 * file and fills the view. Workers run until onDestroy clears canThreadRun.
 */
package com.elvara.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.R;
import com.elvara.android.components.InertiaListView;
import com.elvara.android.data.UpdatesDetailInfo;
import com.elvara.android.helper.IqIdSynchronizer;
import com.elvara.android.helper.RequestBuilder;
import com.elvara.android.helper.ResponseParser;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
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

/**
 * Serves as the click listener for every thumbnail; each ImageView's tag holds its index into
 * mPhotoList.
 */
public class AllPhotoActivity extends BaseActivity implements View.OnClickListener {

	private final static String TAG = "AllPhotoActivity";
	
	private int userId = 0;
	private Button beforeBut;											//返回button
	
	private static final int THREAD_NUMS = 3;
	
	/**
	 * Filled on the UI thread by the adapter and drained by the worker threads, hence a concurrent
	 * queue; the adapter skips an id that is still waiting here.
	 */
	private final ConcurrentLinkedQueue<String> linkedListFileIds = new ConcurrentLinkedQueue<String>();  // 要请求的fileids
	/**
	 * Holds the last ImageView bound for each queued fileId, which the UI handler reads when that
	 * download finishes.
	 */
	private final ConcurrentHashMap<String, ImageView> imageViewHashMap = new ConcurrentHashMap<String, ImageView>();
	private final ConcurrentHashMap<String, ProgressBar> mProgressHashMap = new ConcurrentHashMap<String, ProgressBar>();
	private final ArrayList<String> arrayList = new ArrayList<String>();
	
	/**
	 * Cleared on the first service connection, so only that connection sends the first-page
	 * request; rebinding in later onResume calls sends nothing.
	 */
	private boolean isFirstCreate = true;
	
	private InertiaListView mPhotoGridView;
	private BaseAdapter mPhotoAdapter;
	/**
	 * A 1-based page number sent with each request, raised by the more button and lowered again on
	 * timeout.
	 */
	private int mPhotoPage = 1;									//获取头像页数
	private LinearLayout mPhotoGridViewFootView;				//获取更多按钮布局
	private Button mNextPagePhotoBtn;							//获取更多按钮
	private ProgressBar mFootViewProgress;
	/**
	 * Index i here matches entry i of mPhotoUpdatesInfo, because both are appended from the same
	 * reply in the same order; onClick relies on this.
	 */
	private ArrayList<String> mPhotoList = new ArrayList<String>();			//需要显示的photoid
	private final ArrayList<UpdatesDetailInfo> mPhotoUpdatesInfo = new ArrayList<UpdatesDetailInfo>();        // 大图显示需要的信息
	
    private String mPossibleName;
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_layout);
		((TextView)findViewById(R.id.view_title)).setText(R.string.photo_album);		//标题
		
		((RelativeLayout)findViewById(R.id.all_photo_bg)).setBackgroundDrawable(
				 Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1));
		initPhotoGridViewFootView();
		initAllView();
		initBeforeBut();
		
		// A missing extra yields -1, which the check below treats as invalid, and the activity
		// finishes.
		userId = getIntent().getIntExtra("userId", -1);
		mPossibleName = getIntent().getStringExtra("possibleName");
		
		if(userId < 0) 
		{
			Log.e(TAG, "userId没有传过来!");
			this.finish();
		} else 
		{
			canThreadRun = true;		// 启动下载线程
			getPhoto();				
		}
	}
	
	protected void onDestroy() 
	{
		// 停止下载线程并清空缓存
		canThreadRun = false;
		// The workers check the flag cleared above, so each stops after its current download or
		// sleep; clearing the queue drops ids not yet taken.
		linkedListFileIds.clear();
		imageViewHashMap.clear();
		arrayList.clear();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Binding happens on every resume, but only the first connection callback sends a request.
		startBindService();			// 绑定Service
	}
	
	@Override
	protected void onServiceConnectedCallback() {
		super.onServiceConnectedCallback();
		if(isFirstCreate) {
			isFirstCreate = false;
			sendGetPhotoIdsRequest();					// 第一次进入界面，就发送请求
		}
	}
	
	private void sendGetPhotoIdsRequest() {
		Log.i(TAG, "发送获取头像ID请求, UID:" + userId); 
		
		//第一次获取图片或者获取更多图片的请求命令。
		final RequestCommand requestCommand = RequestBuilder.buildGetPhoto2ReqCmd(userId, mPhotoPage);
		// Records the iq id of the newest photo request in a shared static field, even when the
		// send below is skipped.
		IqIdSynchronizer.LASTEST_GET_PHOTO = requestCommand.mIqId;
		// While an earlier command still awaits a reply, nothing is sent. Cancelling the dialog
		// cancels this command.
		if(!isWaitingCommandResponse()) {																// 过滤重复点击
			showProgressDialog(this, 0, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelRequestCommand(requestCommand);									// 取消请求
					isCommandResponseDelayedAndMakeDefaultStatus();
				}
			}, true);
			// After 40000 ms, message 2 carrying the command goes to mHandler, which dismisses the
			// dialog, cancels the command and rolls the page back.
			scheduleCommandResponse(40000, new ScheduledAction() {
				@Override
				public void run() {
					if(mHandler != null) {
						mHandler.sendMessage(mHandler.obtainMessage(2, requestCommand));
					}
				}});
			sendMessage2Service(1110, 3, requestCommand);	// 发送消息
		}
	}
	
	protected void handleServiceMessage(int msgArg1, Object msg) {					// 处理Service返回的消息
		super.handleServiceMessage(msgArg1, msg);
		switch(msgArg1)
		{
			case 1279:
			// The reply is handled only when this call returns false; a true result drops it
			// without touching the list.
			if(!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				String respStr = (String) msg;
				ArrayList<UpdatesDetailInfo> updatesDetailInfos = ResponseParser.parseGetPhoto2Resp(respStr, userId, mPossibleName);
				if(updatesDetailInfos != null) {
					setFooterView(false);
					// Exactly 40 entries shows the footer so another page can be asked for; any
					// other count, including zero, hides it.
					if(updatesDetailInfos.size() == 40)
					{
						mPhotoGridViewFootView.setVisibility(View.VISIBLE);
					} else {
						mPhotoGridViewFootView.setVisibility(View.GONE);
					}
					mPhotoUpdatesInfo.addAll(updatesDetailInfos);				//将获取图片信息 进行缓存
					
					for(UpdatesDetailInfo updatesDetailInfo: updatesDetailInfos) {
						mPhotoList.add(updatesDetailInfo.fileId);				//缓存图片对应的fileId
					}
					// getCount recomputes the row count from the grown list, so new rows appear
					// below the existing ones.
					mPhotoAdapter.notifyDataSetChanged();
				} else {
					Log.i(TAG, "取第一页图返回数量  null");
					setFooterView(false);
					SU.showOwnToast(getApplicationContext(),R.string.fail_to_get_photoid);
				}
			}
			break;
		}
	}
	
	 /** 初始化加载更多的底部视图 */
	 private void initPhotoGridViewFootView() {
	  mPhotoGridViewFootView = (LinearLayout) LayoutInflater.from(this)
	    .inflate(R.layout.around_friend_list_footer, null);
	  mPhotoGridViewFootView.setBackgroundResource(R.drawable.list_item_selector);

	  mNextPagePhotoBtn = (Button) mPhotoGridViewFootView
	    .findViewById(R.id.btn_footMsg);
	  mFootViewProgress = (ProgressBar) mPhotoGridViewFootView
	    .findViewById(R.id.progressBar_getting);
	  
	  mNextPagePhotoBtn.setOnClickListener(new View.OnClickListener() {
	   @Override
	   public void onClick(View v) {
	    
	    // The page is raised before sending; a timeout lowers it back, so the next click asks for
	    // the same page.
	    mPhotoPage++;
	    setFooterView(true);
	    sendGetPhotoIdsRequest();
	   }
	  });
	  if(!Config.isRecorderNewNeeded()) {
			mFootViewProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar)); 
	  }
	  mPhotoGridViewFootView.setVisibility(View.GONE);
	 }
	 
	 //设置按钮显示状态
	 private void setFooterView(boolean b)
	 {
		 // Passing true swaps the button for the spinner while a page loads; false restores the
		 // button.
		 mFootViewProgress.setVisibility(b?View.VISIBLE:View.GONE);
		 mNextPagePhotoBtn.setVisibility(b?View.GONE:View.VISIBLE);
	 }
    
	private void initAllView() {
		mPhotoAdapter = new AllPhotoAdapter(this,mPhotoList);
		mPhotoGridView = ((InertiaListView)findViewById(R.id.all_photo_gridview));
		mPhotoGridView.setAdapter(mPhotoAdapter);
		mPhotoGridView.setDividerHeight(0);
		mPhotoGridView.addFooterView(mPhotoGridViewFootView);
	}
	
	/**
	 * Volatile, so the worker threads see the change made on the UI thread.
	 */
	private volatile boolean canThreadRun = true;
	/**
	 * Receives fileIds posted by the workers after each successful download.
	 */
	private final Handler handler = new Handler(){
		public void handleMessage(Message msg) 		//更新UI
		{
			super.handleMessage(msg);
			String fileId = (String) msg.obj;
			ImageView imageView = imageViewHashMap.get(fileId);
			mProgressHashMap.get(fileId).setVisibility(View.GONE);
			String filePath = UserPhotoManager.getAvatarPathfile(fileId);
			Bitmap bitmap = Common.readBitmap(filePath);
			if(bitmap != null)
			{
				if(imageView != null)
				{
					// The view may have been recycled for another cell. Its tag gives its current
					// index, and the bitmap is set only if mPhotoList at that index still holds
					// this fileId.
					if(fileId.equals(mPhotoList.get((Integer) imageView.getTag())))
						imageView.setImageBitmap(bitmap);
				} else {
					Log.e(TAG, "ImageView为null");
				}
			} else {
				Log.e(TAG, "handler更新UI：drawable为null "+fileId);
			}
		}
	};
	
	private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
			case 2:
				Log.i(TAG,"获取相册超时");
				Object model = msg.obj;
				dismissDialog(mProgressDialog);
				if(model != null && (model instanceof RequestCommand)) {
					RequestCommand requestCommand = (RequestCommand)model;
					cancelRequestCommand(requestCommand);
				}
				setFooterView(false);
				// Undoes the increment from the more button; page 1 is never lowered.
				if(mPhotoPage > 1) mPhotoPage--;
				SU.showOwnToast(getApplicationContext(),R.string.request_timeout);
			}
		}
	};
	
	/**
	 * Static, holding only a weak reference to the activity, so the adapter does not itself keep
	 * the activity alive.
	 */
	private static class AllPhotoAdapter extends BaseAdapter {
		private final WeakReference<AllPhotoActivity> mActivity;
		private final ArrayList<String> mPhotoList;
		
		public AllPhotoAdapter(AllPhotoActivity activity,ArrayList<String> photoList) {
			mActivity = new WeakReference<AllPhotoActivity>(activity);
			mPhotoList = photoList;
		}

		@Override
		public int getCount() {
			// Rows = ceil(size / 4); for example, 10 ids give 10 / 4 + 1 = 3 rows, and 8 ids give
			// 2.
			return mPhotoList.size()%4 == 0 ? mPhotoList.size()/4 : mPhotoList.size()/4+1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		private void addFileId(String fileId)
		{
			AllPhotoActivity activity = mActivity.get();
			// Only the UI thread adds ids. An id already taken by a worker is no longer in the
			// queue.
			if(!activity.linkedListFileIds.contains(fileId)) {
				activity.linkedListFileIds.add(fileId);
			}
		}
		
		private void addImageView(String fileId,ImageView view)
		{
			AllPhotoActivity activity = mActivity.get();
			activity.imageViewHashMap.put(fileId, view);
		}
		
		private void addProgressBar(String fileId,ProgressBar progress)
		{
			AllPhotoActivity activity = mActivity.get();
			if(!activity.mProgressHashMap.containsKey(fileId))
				activity.mProgressHashMap.put(fileId, progress);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AllPhotoActivity activity = mActivity.get();
			if(convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.photo_grid_item, parent, false);
			}
			
			final View photoLayout1  = convertView.findViewById(R.id.photo_layout_1);
			final View photoLayout2  = convertView.findViewById(R.id.photo_layout_2);
			final View photoLayout3  = convertView.findViewById(R.id.photo_layout_3);
			final View photoLayout4  = convertView.findViewById(R.id.photo_layout_4);
			// All four cells are hidden first, because a recycled row may have shown four photos
			// and now be the last, partial row.
			photoLayout1.setVisibility(View.INVISIBLE);
			photoLayout2.setVisibility(View.INVISIBLE);
			photoLayout3.setVisibility(View.INVISIBLE);
			photoLayout4.setVisibility(View.INVISIBLE);
			for(int i = 1;i<=4;i++){
				View photoView = null;
				switch(i)
				{
				case 1:photoView = photoLayout1;;break;
				case 2:photoView = photoLayout2;;break;
				case 3:photoView = photoLayout3;;break;
				case 4:photoView = photoLayout4;;break;
				}
				photoView.setVisibility(View.VISIBLE);
				final ImageView photoImageView = (ImageView) photoView.findViewById(R.id.photo_img);
				ProgressBar photoProgress = (ProgressBar) photoView.findViewById(R.id.photo_progress);
				 if(!Config.isRecorderNewNeeded()) {
			     	photoProgress.setIndeterminateDrawable(activity.getResources().getDrawable(R.drawable.progressbar)); 
			     }
				photoProgress.setVisibility(View.GONE);
				photoImageView.setImageResource(R.drawable.around_friend_grid_selector_bg);
				final String fileId = mPhotoList.get(position*4+i-1);
				// The tag is the index into mPhotoList, read later by onClick and by the UI
				// handler.
				photoImageView.setTag(position*4+i-1);
				photoImageView.setOnClickListener(activity);
				String filePath = UserPhotoManager.getAvatarPathfile(fileId);
				File file = new File(filePath);
				// An empty file counts as missing, so it is queued for download again.
				if(file.exists() && file.length() > 0) 
				{
					Bitmap bitmap = Common.readBitmap(filePath);
					if(bitmap != null) {
						photoImageView.setImageBitmap(bitmap);
					} else {
						Log.e(TAG, "drawable为null");
					}
				}
				else
				{
					// The file is missing or empty, so a download is queued. The last ImageView
					// registered for a fileId is kept, and the handler fills it only while it
					// still shows that id; only the first ProgressBar is kept.
					photoProgress.setVisibility(View.VISIBLE);
					addFileId(fileId);
					addImageView(fileId,photoImageView);
					addProgressBar(fileId, photoProgress);
				}
				//最后一行只显示余下的图片
				if(position>mPhotoList.size()/4-1)
				{
					// A row past the full ones (position >= size / 4) stops after size % 4 cells.
					// With 10 ids, row 2 shows indices 8 and 9 and breaks at i == 2, leaving cells
					// 3 and 4 hidden.
					if(i == mPhotoList.size()%4)
						break;
				}
			}
			return convertView;
		}
	}
	
	private void getPhoto()
	{
		// Three identical tasks run on a cached pool; each repeatedly drains the shared queue,
		// then sleeps.
		final ExecutorService executorService = Executors.newCachedThreadPool();
		canThreadRun = true;
		for(int i=0;i<THREAD_NUMS;i++) {
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					while(canThreadRun) {
						while((!linkedListFileIds.isEmpty()) && canThreadRun) {
							String fileId = linkedListFileIds.poll();
							Log.i(TAG, "开始下载:" + fileId);
							if(UserPhotoManager.download(fileId, 1)) {
								Log.i(TAG, "下载成功:" + fileId);
								// The handler ignores the what value and reads only the fileId in
								// obj.
								handler.obtainMessage(0,fileId).sendToTarget();
							} else {
								Log.i(TAG, "下载失败:" + fileId);
							}
						}
						try {
							// While the queue is empty, each worker checks it again every half
							// second.
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}
				}
			});
		}
	}
	
	public void onClick(View v) {
		ImageView mImageView = (ImageView)v;
		if(mImageView.getDrawable() != null) {
			// The tag index also serves as the position in mPhotoUpdatesInfo, which is passed
			// whole to the detail screen.
			int position = (Integer) v.getTag();
			Intent intent = new Intent(this, UpdatesDetailActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("fromDynamic", false);
			intent.putExtra("imgInfo", mPhotoUpdatesInfo);
			startActivity(intent);	// 启动查看大图
		}
	}
	
	private void initBeforeBut()
	{
		LinearLayout.LayoutParams lParams =   new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		beforeBut = Common.getBackBut(this);
		((LinearLayout)findViewById(R.id.add_leftView)).addView(beforeBut,lParams);
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		boolean ret =false;
		// Back always finishes the activity without passing the key to super; all other keys go to
		// super.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
