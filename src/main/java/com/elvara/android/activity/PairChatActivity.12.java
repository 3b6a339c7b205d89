/*
 * Holds the parts of a one-to-one chat screen: two background recording paths, adapters for the
 * plain and animated face pickers, a long-press menu builder and a face-package downloader. Both
 * recording threads write an AMR file through MediaRecorder and report only by posting numbered
 * empty messages to the voice handlers, sharing state through atomic flags and recorder fields.
 * The animated-face adapter and the downloader post what 404 messages carrying downloaded and
 * total sizes to mHandler. A long press reads the row's tag as a message code, loads the stored
 * message through DBHelper and builds a list of menu string resources for showOptDialog.
 */
package com.elvara.android.activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.DetectSoftKeyboard;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.DynamicPhiz;
import com.elvara.android.helper.MediaFileManager;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.download.FileDownloader;
import com.elvara.common.log.Log;
import com.elvara.common.utils.FileUtil;
import com.elvara.im.protocol.req.MessageRequestCommand;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 点对点聊天对话框的界面
 */
public class PairChatActivity extends BaseActivity implements
		DetectSoftKeyboard.Listener, View.OnTouchListener, GestureDetector.OnGestureListener {

	/**
	 * Static, so it is shared by every instance of the activity; ItemClickListener indexes into it
	 * with the position given to its constructor.
	 */
	private static List<DynamicPhiz> mDynamicPhizList = null;

	/**
	 * Used only by NormalRecordThread, which creates a new instance each run; the M9 path uses
	 * mMediaRecorder instead.
	 */
	private MediaRecorder mediaRecorder;

	private int i;
	private ContentResolver mResolver;
	private Context mContext;
	/**
	 * Set from the long-pressed view's tag and handed to showOptDialog together with the menu
	 * entries.
	 */
	String mOperateMsgCode;

	/**
	 * 当前的联系人友邻
	 */
	private ChatFriend mCurrentChatFriend;

	/**
	 * Switched to always-scroll before a face message is sent, so the list follows the new row.
	 */
	private AbsListView mChatMsgListView;

	/**
	 * Stamped right after NormalRecordThread's recorder starts, before it posts 1.
	 */
	private long mStartTime;

	/**
	 * Created on first use, then either reset() or replaced on each M9 recording, depending on
	 * Config.isRecorderNewNeeded().
	 */
	private MediaRecorder mMediaRecorder;

	/**
	 * Gets a fresh id from Global.generateFileId() for every M9 recording; MediaFileManager turns
	 * it into the output path.
	 */
	private String mRecorderGUID;

	/**
	 * Rebuilt on every long click, so the contains checks only prevent duplicates within one build
	 * of the menu.
	 */
	private ArrayList<Integer> moptResArray;
	/**
	 * 当前按下录音按钮的事件
	 */
	private boolean mIsVoiceButtonDown;

	/**
	 * Carries the target view and bitmap through LoadViewHandler's what 501 message to setImage.
	 */
	private class ImageViewMsgObj {
		public ImageView image;
		public Bitmap bitmap;
		public boolean resize = false;
	}

	/**
	 * A downloader is added before its transfer starts and removed only after its package has been
	 * unzipped.
	 */
	private List<FileDownloader> downloaderList;
	
	/**
	 * Read by the M9 thread right after the recorder starts; when set, that recording is cancelled
	 * instead of continuing.
	 */
	private final AtomicBoolean _isM9MovedInVoiceState;
	
    /**
	 * Runnable 是否已经拿到请求录音的动作，即线程是否已经执行
	 */
	private final AtomicBoolean _isRecorderActionStarted;

	/**
	 * 判断Recorder是否已经被启动
	 */
	private final AtomicBoolean _isMediaRecorderStarted;

	/**
	 * Receives what 404 progress messages from the adapter's status threads and from
	 * FacePackageDownloadThread.
	 */
	private final Handler mHandler;

	/**
	 * NormalRecordThread's channel: 1 on start, 4 when prepare fails, 2 when start fails, 7 on any
	 * other error.
	 */
	private final Handler myVoiceHandler;

	/**
	 * RecorderForM9Thread's channel; it posts 7, 3, 1, 8, 14 and 996 at the steps below.
	 */
	private final Handler mVoiceHandler;

	/**
	 * 录音线程
	 */
	private static class RecorderForM9Thread extends Thread {

		/**
		 * 上下文环境变量
		 */
		private final WeakReference<PairChatActivity> mActivity;

		/**
		 * Casts the context to PairChatActivity, so any other Context type throws
		 * ClassCastException; the weak reference keeps the thread from holding the activity alive.
		 */
		public RecorderForM9Thread(Context activity) {
			mActivity = new WeakReference<PairChatActivity>(
					(PairChatActivity) activity);
		}

		@Override
		public void run() {

			PairChatActivity self = this.mActivity.get();

			Log.d("PairChatActivity", "action:RecorderThread started 录音线程启动");
			try {
				// A first 100 ms wait lets a quick tap release the button; if it is already up,
				// the thread only clears _isRecorderActionStarted.
				sleep(100);
			} catch (Exception e1) {
			}
			if (self.mIsVoiceButtonDown) {
				// Posts 7, then waits another 200 ms and checks again, so the button must stay
				// down about 300 ms before any file is created.
				self.mVoiceHandler.sendEmptyMessage(7);
				try {
					sleep(200);
				} catch (Exception e1) {
				}
				if (self.mIsVoiceButtonDown) {
					String filePath;
					self.mRecorderGUID = Global.generateFileId();
					filePath = MediaFileManager
							.getLocalMediaPathfile(self.mRecorderGUID);

					File file = new File(filePath);
					boolean noWritable = false;
					try {
						// createNewFile returns false when the file already exists; that is
						// handled like an IOException: post 8, clear the started flag, post 14 and
						// stop.
						if (!file.createNewFile()) {
							noWritable = true;
						}
					} catch (IOException e) {
						noWritable = true;
					}
					if (noWritable) {
						Log.d("PairChatActivity", "FATAL: no writable storage to record");
						self.mVoiceHandler.sendEmptyMessage(8);
						self._isRecorderActionStarted.set(false);
						self.mVoiceHandler.sendEmptyMessage(14);
						return;
					}

					// 3 is posted only once the output file exists.
					self.mVoiceHandler.sendEmptyMessage(3);

					try {
						if (null == self.mMediaRecorder) {
							self.mMediaRecorder = new MediaRecorder();
						} else {
							if (Config.isRecorderNewNeeded()) {
								Log.v("PairChatActivity",
										"M9 new media recorder");
								self.mMediaRecorder = new MediaRecorder();
							} else {
								self.mMediaRecorder.reset();
							}
						}
						Log.v("PairChatActivity", "Media recorder is created");
						// MediaRecorder requires this order: source, format, encoder, output file,
						// prepare, then start; calls out of order throw IllegalStateException,
						// caught below.
						self.mMediaRecorder
								.setAudioSource(MediaRecorder.AudioSource.MIC); // 收音设备麦克风
						self.mMediaRecorder
								.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR); // 输出文件格式
						self.mMediaRecorder
								.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); // 使用的编码格式
						self.mMediaRecorder.setOutputFile(filePath); // 输出路径 录音文件
						self.mMediaRecorder.prepare(); // 准备录音

						try {
							// A start failure is handled on its own: post 8, cancel, release, post
							// 996 and return without setting _isMediaRecorderStarted.
							self.mMediaRecorder.start();
						} catch (RuntimeException e) {
							Log.w("PairChatActivity",
									"The media recorder hardware resource had not release",
									e);
							self.mVoiceHandler.sendEmptyMessage(8);
							self.cancelVoiceRecorder(); // 取消录音
							self.mMediaRecorder.release();
							self.mVoiceHandler.sendEmptyMessage(996);
							return;
						}

						Log.d("PairChatActivity",
								"Media recorder is started 录音设备已启动");
						// Set only after start succeeded, so the flag means the hardware is
						// actually recording.
						self._isMediaRecorderStarted.set(true);

						if (self._isM9MovedInVoiceState.get()) {
							// 已经移动，取消录音
							Log.v("PairChatActivity",
									"Moved to cancel recorder");
							self.cancelVoiceRecorder();
						} else {
							try {
								sleep(100);
							} catch (Exception e) {
							}

							// After a further 100 ms the thread posts 1, unless a move cancelled
							// the recording first.
							self.mVoiceHandler.sendEmptyMessage(1);
						}

					} catch (IOException e) {
						Log.e("PairChatActivity", "recorder io error", e);
						self.cancelVoiceRecorder();

					} catch (IllegalStateException e) {
						Log.e("PairChatActivity", "recorder abnormal", e);
						self.cancelVoiceRecorder();
					} catch (Exception e) {
						Log.e("PairChatActivity",
								"Start media recorder runtime error", e);
						self.cancelVoiceRecorder();
						if (!Config.isRecorderNewNeeded()) {
							self.mMediaRecorder.release();
							self.mMediaRecorder = new MediaRecorder();
						}
					}
				} else {
					// The button was released during the second wait: posts 8 and clears the flag;
					// no file has been created yet.
					self.mVoiceHandler.sendEmptyMessage(8);
					self._isRecorderActionStarted.set(false);
				}
			} else {
				self._isRecorderActionStarted.set(false);
			}
		}
	}

	/**
	 * 普通录音线程
	 */
	private class NormalRecordThread implements Runnable {

		/**
		 * Output path chosen by the caller; the thread only writes to it.
		 */
		private final String voiceFilePath;

		public NormalRecordThread(String voiceFilePath) {
			this.voiceFilePath = voiceFilePath;
		}

		@Override
		public void run() {
			try {
				mediaRecorder = new MediaRecorder();
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mediaRecorder.setOutputFile(voiceFilePath);
				// A prepare failure posts 4 and returns before start is tried.
				try {
					mediaRecorder.prepare();
				} catch (Exception e) {
					Log.w("PairChatActivity",
							"\u51c6\u5907\u5f55\u97f3\u53d1\u751f\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u63d2\u5165\u4e86SDCARD",
							e);
					myVoiceHandler.sendEmptyMessage(4);
					return;
				}
				try {
					mediaRecorder.start();
					// The start time is taken before 1 is posted, so the handler can measure
					// duration from mStartTime.
					mStartTime = System.currentTimeMillis();
					myVoiceHandler.sendEmptyMessage(1);
					Log.d("PairChatActivity",
							"\u5f55\u97f3\u8d44\u6e90\u51c6\u5907\u5b8c\u6bd5\uff0c\u5f00\u59cb\u521d\u6b65\u8ba1\u65f6 \u8fdb\u5165\u5f55\u97f3\u7b49\u5f85\u72b6\u6001\uff0c\u4ee5\u5224\u65ad\u5f55\u97f3\u65f6\u95f4\u662f\u5426\u6709\u6548...   startTime");
				} catch (Exception e) {
					Log.w("PairChatActivity", "\u786c\u4ef6\u8d44\u6e90\u88ab\u5360\u7528", e);
					myVoiceHandler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				Log.e("PairChatActivity",
						"\u975e\u5e38\u4e25\u91cd\u7684\u672a\u77e5\u9519\u8bef\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01",
						e);
				// The outer catch covers failures in construction and the setters, posting 7.
				myVoiceHandler.sendEmptyMessage(7);
			}
		}
	}

	private class LoadViewHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only 501 is handled; other codes are ignored.
			case 501:
				setImage((ImageViewMsgObj) msg.obj);
				break;
			}
		}

	}

	static class GifViewHolder {
		ImageView icon;
	}

	/**
	 * 增强型表情选择
	 */
	class ExaggerateFaceSelectAdapter extends BaseAdapter {

		LayoutInflater mInflate;
		int mResource;
		/**
		 * Keyed by face image; soft references can be cleared, so getView checks for null and
		 * recycled bitmaps before reusing one.
		 */
		HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
		List<DynamicPhiz> phizList = null;
		Context mContext = null;
		/**
		 * The view built for position 0 is kept and returned again for position 0 without
		 * rebinding.
		 */
		View firstRow = null;

		public ExaggerateFaceSelectAdapter(Context context, int resource,
				List<DynamicPhiz> mList) {
			mResource = resource;
			mContext = context;
			phizList = mList;
			mInflate = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return phizList.size();
		}

		public DynamicPhiz getItem(int position) {
			return phizList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final DynamicPhiz phiz = phizList.get(position);
			boolean findFace = false; // 标识是否在缓存中找到表情---如果找到就不再去本地文件获取了。
			if (position == 0 && firstRow != null) {
				convertView = firstRow;
			} else {
				// A recycled view tagged with the first package's URL is not reused, so the cached
				// first row never gets rebound to another position.
				if (convertView == null
						|| convertView.getTag().equals(
								phizList.get(0).getDownloadUrl())) {
					convertView = mInflate.inflate(mResource, parent, false);
				}
				ImageView face = (ImageView) convertView
						.findViewById(R.id.face_item);
				if (imageCache.containsKey(phiz.getFaceImage())) {
					SoftReference<Bitmap> s = imageCache.get(phiz
							.getFaceImage());
					Bitmap bitmap = s.get();
					if (null != bitmap && !bitmap.isRecycled()) {
						face.setImageBitmap(bitmap);
						findFace = true;
					}

				}

				// Shows the default face first, then lets setDynamicPhizFace load the real image
				// into the same view and cache.
				if (!findFace) {

					face.setImageResource(R.drawable.face_default);
					setDynamicPhizFace(face, phiz, imageCache);
				}
				// 设置进度条
				ProgressBar progressBar = (ProgressBar) convertView
						.findViewById(R.id.face_progress_bar);
				// 8 is View.GONE.
				progressBar.setVisibility(8);
				// 记录当前表情包地址。
				convertView.setTag(phiz.getDownloadUrl());
				convertView.setFocusable(false);

				/** 设置表情icon的状态---是否下载 是否购买 是否解压 */
				int status = phiz.getStatus();

				setDynamicPhizStatusIcon(phiz, convertView);
				// For status 1 or 2 a short thread posts 404 with downloaded size as arg1, total
				// as arg2 and the phiz as obj, the same shape the downloader uses.
				if (status == 2 || status == 1) {
					new Thread() {
						public void run() {
							int totalSize = phiz.getSize();
							int downloadSize = phiz.getDownloadedSize();
							((PairChatActivity) mContext).mHandler
									.sendMessage(((PairChatActivity) mContext).mHandler
											.obtainMessage(404, downloadSize,
													totalSize, phiz));
						};
					}.start();

				}

				// 特殊处理第一行数据。
				if (position == 0 && firstRow == null) {
					// The first row inflated for position 0 becomes the cached firstRow.
					firstRow = convertView;
				}

			}

			return convertView;
		}

	}

	public static class FaceSelectAdapter extends BaseAdapter {

		LayoutInflater mInflate;
		int mResource;
		ArrayList<Bitmap> mIcons;

		public FaceSelectAdapter(Context context, int resource,
				ArrayList<Bitmap> icons) {
			mResource = resource;
			mIcons = icons;
			mInflate = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mIcons.size();
		}

		public Bitmap getItem(int position) {
			return mIcons.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView faceItem;
			// Holder pattern: a new row stores its ImageView as its tag, and a recycled row gets
			// it back from the tag.
			if (convertView == null) {
				convertView = mInflate.inflate(mResource, parent, false);
				convertView.setFocusable(false);
				faceItem = (ImageView) convertView.findViewById(R.id.face_item);
				convertView.setTag(faceItem);
			} else {
				faceItem = (ImageView) convertView.getTag();
			}
			faceItem.setImageBitmap(getItem(position));
			return convertView;
		}
	}

	private static class ListRow {
		LinearLayout msgDirect;
		LinearLayout msgAddition;
		TextView msg;
		TextView state;
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {

		int position;

		/**
		 * This position selects the face package; the position passed to onItemClick selects the
		 * face inside it.
		 */
		public ItemClickListener(int position) {
			this.position = position;

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			DynamicPhiz phiz = mDynamicPhizList.get(this.position);
			// Purchase is required when the package is not bought, VIP status is not available and
			// the price is above 0; nothing is sent then.
			if (!phiz.isBuy() && !Common.isAvailableVipStatus(mResolver)
					&& (phiz.getPrice() > 0)) {

				buyDynamicPhiz(phiz.getPhizPName(), phiz.getPrice());
				return;
			}
			String phizId = (String) parent.getItemAtPosition(position);
			// The item string must split on "/" into exactly three parts; e.g. "a/b/smile.gif"
			// becomes "[smile]", any other count gives "[wrong]".
			String[] contents = phizId.split("/");
			String msgStr = null;
			if (contents.length != 3) {
				msgStr = "[wrong]";
			} else {
				contents[2] = contents[2].replace(".gif", "");
				msgStr = "[" + contents[2] + "]";
			}

			// Sent as message kind 13 to the current friend's uid, after the picker is hidden.
			MessageRequestCommand msg = ChatMsg.prepareSendMessage(
					13, msgStr,
					mCurrentChatFriend.uid, mResolver, 0);

			// 隐藏表情选择对话框
			findViewById(R.id.dynamic_phiz_container).setVisibility(View.GONE);
			mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			sendMessageOut(msg);

		}

	}

	private class KKOnLongClickListener implements View.OnLongClickListener {

		public boolean onLongClick(View v) {
			moptResArray = new ArrayList<Integer>();
			if (v != null) {
				mOperateMsgCode = (String) v.getTag();
				Log.v("PairChatActivity", "long click view to operate on - "
						+ mOperateMsgCode);
				int msgKind;
				// A view without a tag shows no dialog.
				if (null != mOperateMsgCode) {
					msgKind = Global.getMessageKindFromId(mOperateMsgCode);
				} else {
					return false;
				}
				// 每条短信肯定都有删除功能
				if (!moptResArray.contains(R.string.cmenu_delete)) {
					moptResArray.add(R.string.cmenu_delete);
				}

				if (!moptResArray.contains(R.string.cmenu_copy)
						&& msgKind == 0) {
					moptResArray.add(R.string.cmenu_copy);
				}

				// Resend is offered only when the stored message has non-empty content,
				// mediaStatus 1 and type 0.
				if (!moptResArray.contains(R.string.cmenu_resend)) {
					ChatMsg msg = DBHelper.getChatMsg(mResolver,mOperateMsgCode);
					if (null != msg && null != msg.content
							&& msg.content.length() > 0) {
						if (msg.mediaStatus == 1
								&& msg.type == 0) {
							moptResArray.add(R.string.cmenu_resend);
						}
					}
				}

				// 状态为 1 或 -1 的语音消息以及类型 2-9 的消息不能内部转发
				boolean shouldWithAccessory = !moptResArray
						.contains(R.string.cmenu_inner_forward);
				if (shouldWithAccessory) {
					// Kind 1 messages with mediaStatus 1 or -1 and kinds 2 to 9 lose inner
					// forwarding; kinds 10 and 11 never get it.
					switch (msgKind) {
					case 1: {
						ChatMsg chatMsg = DBHelper.getChatMsg(mResolver,mOperateMsgCode);
						if (chatMsg.mediaStatus == 1
								|| chatMsg.mediaStatus == -1) {
							shouldWithAccessory = false;
						}
						break;
					}
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9: {
						shouldWithAccessory = false;
						break;
					}
					}
				}

				if ((msgKind != 10)
						 && (msgKind != 11)) {
					if (shouldWithAccessory) {
						moptResArray.add(R.string.cmenu_inner_forward);
					}
				}

				if (!moptResArray.contains(R.string.cmenu_outer_forward)
						&& msgKind == 0) {// 仅文本消息才能外部转发
					moptResArray.add(R.string.cmenu_outer_forward);
				}
				// Entries keep their insertion order: e.g. a kind 0 text message that does not
				// qualify for resend gets delete, copy, inner forward, outer forward.
				Integer[] opRes = moptResArray.toArray(new Integer[moptResArray
						.size()]);
				int[] data = new int[opRes.length];
				for (int i = 0; i < opRes.length; i++) {
					data[i] = (int) opRes[i];
				}
				showOptDialog(data, mOperateMsgCode);// 弹出对话框
				// Returns false even after showing the dialog, so the long click is not reported
				// as consumed.
				return false;
			}
			return false;
		}
	}

	class FacePackageDownloadThread extends Thread {

		Context mContext;
		DynamicPhiz mPhiz;
		int mSize;

		public FacePackageDownloadThread(Context context, DynamicPhiz phiz) {
			mContext = context;
			mPhiz = phiz;
		}

		@Override
		public void run() {
			try {
				String path = mPhiz.getDownloadUrl();
				// The zip is saved under the app's files directory in dynamic_phiz and unzipped
				// into that same folder.
				final String savePath = mContext.getFilesDir()
						+ "/dynamic_phiz" + "/" + mPhiz.getPhizPName() + ".zip";

				final FileDownloader downloader = new FileDownloader(mContext,
						path, savePath, 1);
				// The total size is fetched before downloading and stored on the phiz, so progress
				// messages can report it.
				mSize = downloader.getFileSize();
				mPhiz.setSize(mSize);
				downloaderList.add(downloader);
				downloader
						.download(new FileDownloader.DownloadProgressListener() {
							@Override
							public void onDownloadSize(int size) {

								Log.v("PairChatActivity", "一共下载了:" + size);
								// Completion is detected when the reported size equals the total;
								// the zip is then unzipped and deleted, the downloader removed and
								// status 3 persisted.
								if (mSize == size) {
									Log.v("PairChatActivity", "下载完成！！");
									try {
										File f = new File(savePath);
										FileUtil.unzipStream(
												new FileInputStream(f),
												mContext.getFilesDir()
														+ "/dynamic_phiz");
										f.delete();
										downloaderList.remove(downloader);
										mPhiz.setStatus(3);
										mPhiz.updatePhiz(mResolver);
									} catch (FileNotFoundException e) {

										e.printStackTrace();
									}

								}

								if (size / mSize * 100 % 5 == 0) {
									Log.v("PairChatActivity", "更新进度：size," + size + " mSize,"
											+ mSize);
									mHandler.sendMessage(mHandler
											.obtainMessage(404, size, mSize,
													mPhiz));
								}
							}

							@Override
							public void onCatchReadTimeOutException(
									int exceptionCount) {
							}
						});

			} catch (Exception e) {
				// Errors from the whole transfer are only printed; the phiz status is left as it
				// was.
				e.printStackTrace();

			}
		}

	}

}
