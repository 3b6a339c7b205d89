/*
 * Returns a big face bitmap from BigFaceParserCache, or on a miss downloads it on a new thread and
 * reports the outcome through BigFaceCallBack. Requests for the same face code share one download.
 * The first request is recorded in mBigFaceCallBackMap and starts the thread, and later ones are
 * queued in mWaitingCallBacks. Both entries are cleared together when the download ends. Callbacks
 * run on the download thread, not on the caller's thread.
 */
package com.elvara.android.helper;

import android.graphics.Bitmap;

import com.elvara.common.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class BigFaceListener {
	/**
	 * Static and guarded by its own lock; it is read on the caller's thread and changed on download
	 * threads.
	 */
	public static HashMap<String, BigFaceCallBack> mBigFaceCallBackMap = new HashMap<String, BigFaceCallBack>();
	/**
	 * Guarded by the mBigFaceCallBackMap lock, like that map.
	 */
	private static final HashMap<String, ArrayList<BigFaceCallBack>> mWaitingCallBacks = new HashMap<String, ArrayList<BigFaceCallBack>>();
	String faceCode;
	BigFaceCallBack callBack;
	File file = null;
	String url = "";
	int uid;
	String token = "";
	private static final String TAG = "BigFaceListener";

	public BigFaceListener(String faceCode, int uid) {
		this.faceCode = faceCode;
		this.uid = uid;
	}

	/**
	 * 获取的是大表情
	 * 
	 * @param callBack
	 * @return
	 */
	public Bitmap getLargeBitmap(final BigFaceCallBack callBack) {
		this.callBack = callBack;
		
		Bitmap bitmap = BigFaceParserCache.getLargeBitmapForCode(faceCode);
		
		if (bitmap != null) {
			if (Log.isVerboseEnabled()) {
				Log.v(TAG, " getLargeDrawable : the faceCode in the cache : "
					+ faceCode);
			}
			
			return bitmap;
		}
		
		// Only the first request for a face code starts a download; later callers get null and
		// their callbacks are called when that download ends.
		synchronized (mBigFaceCallBackMap) {
		if (mBigFaceCallBackMap.get(faceCode) == null) {
			url = "http://m.facehost.example/face?id=" + faceCode + "&uid=" + uid
					+ "&token=" + token;
			file = null;
			
			mBigFaceCallBackMap.put(faceCode, callBack);
			if (Log.isVerboseEnabled()) {
				Log.v(TAG, "put " + faceCode + " callback int mBigFaceCallBackMap");
			}
			
			new Thread() {
				public void run() {
					file = BigFaceDownload.download(faceCode, url, 1, 1);
					
					if (file != null) {
						if (Log.isVerboseEnabled()) {
							Log.d(TAG, "download big success -" + faceCode);
						}
						
						// The downloaded file is named after the face code, so looking up its name
						// is a lookup by face code.
						Bitmap bitmap = BigFaceParserCache.getLargeBitmapForCode(file.getName());
						callBack.onDownLoadSuccess(bitmap);
						
						// removeCallBacks also drops the map entry, so a request after this point
						// starts a new download.
						for (BigFaceCallBack waiting : removeCallBacks(faceCode)) {
							waiting.onDownLoadSuccess(bitmap);
						}
					} else {
						if (Log.isVerboseEnabled()) {
							Log.d(TAG, "download big fail - " + faceCode);
						}
						
						callBack.onDownLoadfail();
						
						for (BigFaceCallBack waiting : removeCallBacks(faceCode)) {
							waiting.onDownLoadfail();
						}
					}
					
				};
			}.start();
		} else {
			Log.v(TAG, "getLargeDrawable : the callback in the map - code :"
					+ faceCode);
			ArrayList<BigFaceCallBack> waiting = mWaitingCallBacks.get(faceCode);
			if (waiting == null) {
				waiting = new ArrayList<BigFaceCallBack>();
				mWaitingCallBacks.put(faceCode, waiting);
			}
			waiting.add(callBack);
		}
		}
		
		// null tells the caller that the bitmap is pending and will arrive through the callback.
		return null;
	}

	/**
	 * Returns an empty list when no one was waiting, so the loops above need no null check.
	 */
	private static ArrayList<BigFaceCallBack> removeCallBacks(String faceCode) {
		synchronized (mBigFaceCallBackMap) {
			mBigFaceCallBackMap.remove(faceCode);
			ArrayList<BigFaceCallBack> waiting = mWaitingCallBacks.remove(faceCode);
			return waiting != null ? waiting : new ArrayList<BigFaceCallBack>();
		}
	}

	public interface BigFaceCallBack {
		public void onDownLoadSuccess(Bitmap bitmap);

		public void onDownLoadfail();
	}
}
