/*
 * On construction, queues a pair of face code and download URL for each code in
 * BigFaceParserCache.mapKey that is not already in mFaceList, with the caller's uid in the query.
 */
package com.elvara.android.helper;

import android.os.Handler;

import com.elvara.common.log.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AllFaceDownload {
	// 下载线程数
	int threadNum = 3;
	// 下载队列
	ConcurrentLinkedQueue<String[]> queue;
	int uid;
	Handler handler;
	String token = "";

	public static boolean isDownLoad = false;
	private static final String TAG = "AllFaceDownload";

	public AllFaceDownload(int uid, Handler handler) {
		this.uid = uid;
		this.handler = handler;
		queue = new ConcurrentLinkedQueue<String[]>();
		initQueueData();

	}

	private void initQueueData() {
		int uid = this.uid;
		// Walks the keys from last to first, so the head of the queue holds the last key that is
		// not yet present.
		for (int i = BigFaceParserCache.mapKey.length - 1; i >= 0; i--) {
			String url = "http://m.facehost.example/face";
			boolean isfind = false;
			for(String str : BigFaceParserCache.mFaceList){
				if(str.equals(BigFaceParserCache.mapKey[i])){
					isfind = true;
					break;
				}
			}
			if(isfind){
				continue;
			}
			// For code k and uid 5 this gives .../face?id=k&uid=5&token= with the empty token.
			url += "?id=" + BigFaceParserCache.mapKey[i]
					+ "&uid=" + uid + "&token=" + token;
			if (Log.isVerboseEnabled()) {
				Log.d(TAG, "download url : " + url + "   faceCode : " +BigFaceParserCache.mapKey[i] );
			}
			queue.add(new String[] { BigFaceParserCache.mapKey[i], url });
		}
	}

}
