/*
 * Fetches an update's photo on a background thread and, on success, asks the adapter's
 * mRefreshPhoto handler to show it. The thread is started with start(). run then blocks on
 * UserPhotoManager.download with the fileId and argument 2. After that it posts message what 1,
 * carrying the image view and progress bar in obj and the fileId in a Bundle. On failure only a
 * log line is written, so the progress bar is not touched.
 */
package com.elvara.android.activity;

import android.os.Bundle;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elvara.android.data.UpdatesDetailInfo;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.common.log.Log;

class UpdatesBigPhotoDownload extends Thread {
	private final UpdatesDetailInfo updatesInfo;
	private final ImageView updatesImg;
	private final ProgressBar updatesImgProgress;

	UpdatesBigPhotoDownload(UpdatesDetailActivity.CommentAdapter commentAdapter, UpdatesDetailInfo updatesInfo, ImageView updatesImg, ProgressBar updatesImgProgress) {
        this.commentAdapter = commentAdapter;
		this.updatesInfo = updatesInfo;
		this.updatesImg = updatesImg;
		this.updatesImgProgress = updatesImgProgress;
	}

    final UpdatesDetailActivity.CommentAdapter commentAdapter;
	
	@Override
	public void run() {
		// 开始下载
		boolean downSuccess = UserPhotoManager.download(updatesInfo.fileId, 2);
		if (downSuccess) {
			Log.d("UpdatesDetailActivity", "下载主头像成功,开始更新..");
			Bundle data = new Bundle();
			data.putString("fileId", updatesInfo.fileId);
			// UpdatesPhotoHandler unpacks what 1 by position, so the image view must stay first
			// and the progress bar second.
			Message msg = commentAdapter.mRefreshPhoto
					.obtainMessage(1,
							new Object[] { updatesImg, updatesImgProgress });
			msg.setData(data);
			msg.sendToTarget();
		} else {
			Log.d("UpdatesDetailActivity", "下载大头像失败");
		}
	}
}
