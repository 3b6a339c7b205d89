/*
 * Puts a downloaded update photo into its ImageView on the thread that owns the handler. Message
 * what 1, posted by the download threads, carries the view and progress bar in obj and the fileId
 * in its data; other what values are ignored.
 */
package com.elvara.android.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.utils.Common;

class UpdatesPhotoHandler extends Handler {

	final UpdatesDetailActivity.CommentAdapter commentAdapter;

	UpdatesPhotoHandler(UpdatesDetailActivity.CommentAdapter commentAdapter) {
		this.commentAdapter = commentAdapter;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 1:
			Object[] obj = (Object[]) msg.obj;
			ImageView updatesImg = (ImageView) obj[0];
			ProgressBar updatesImgProgress = (ProgressBar) obj[1];
			String fileId = msg.getData().getString("fileId");
			// 显示大图
			String filePath = UserPhotoManager.getSpaceBigPhotoPathfile(fileId);
			Bitmap bitmap = Common.readBitmap(filePath);
			// The progress bar is hidden even when neither file decodes, in which case the image
			// view keeps whatever it showed before.
			updatesImgProgress.setVisibility(View.GONE);
			if (bitmap != null) {
				updatesImg.setImageBitmap(bitmap);
			} else {
				// This runs only when the big photo path gave no bitmap.
				filePath = UserPhotoManager.getSpaceMiddlePhotoPathfile(fileId);
				bitmap = Common.readBitmap(filePath);
				if (bitmap != null) {
					updatesImg.setImageBitmap(bitmap);
				}
			}
			break;
		}
	}
}
