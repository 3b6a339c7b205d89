/*
 * UI helpers for chat views: show a Base64 thumbnail in an ImageView, set a voice message's status
 * icon from its direction and mediaStatus, and open ShowPhotoInformationActivity on an image file
 * path.
 */
package com.elvara.android.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvara.android.R;
import com.elvara.android.activity.ShowPhotoInformationActivity;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.ImageUtils;

public class MediaShowHelper {

	private static final String TAG = "MediaShowHelper";
	
	public static int mScreenWidth = 0;
	public static int mScreenHeight = 0;
	
	/**
	 * Only thumb is used. context, container and inPathfile are ignored, and an empty thumb leaves
	 * the ImageView as it was.
	 */
	public static void processImageShow(Context context, LinearLayout container, ImageView imageView, String thumb, String inPathfile) 
	{
		if (!SU.isEmpty(thumb)) {
    		Bitmap bitmap = ImageUtils.decodeBase64String2Bitmap(thumb);
    		imageView.setImageBitmap(bitmap);
		}
	}
	
	// 处理声音展示情况，以及针对不同类型状态给出不同处理
	public static void processVoiceShow(ImageView imageViewMoreStatus, ChatMsg chatMsg) 
	{
		// A sent message hides the icon. A received one shows the undownloaded icon for
		// mediaStatus 1, the unread icon for 2, and hides it otherwise. Any other type only logs
		// and leaves the view unchanged.
		if (chatMsg.type == 0) {//发送
			// 均不显示状态
			imageViewMoreStatus.setVisibility(View.GONE);
			
    	} else if (1 == chatMsg.type) {//接收
    		if( 1 == chatMsg.mediaStatus ){//未下载
    			imageViewMoreStatus.setVisibility(View.VISIBLE);
    			imageViewMoreStatus.setImageResource(R.drawable.voice_status_undownloaded);
    			
    		} else if( 2 == chatMsg.mediaStatus ) {//已下载 未读
    			imageViewMoreStatus.setVisibility(View.VISIBLE);
    			
    			imageViewMoreStatus.setImageResource(R.drawable.voice_status_unread);
    		} else {//已下载 已读
    			imageViewMoreStatus.setVisibility(View.GONE);
    		}
    		
    	} else {
    		Log.e(TAG, "消息居然没有类型，不知道是发送还是接收!!");
    	}
		
	}
	
	public static void showLargeActualImage(Context context, String imageFilePath) {
		Intent intent = new Intent(context, ShowPhotoInformationActivity.class);
		// The path travels to the activity under the extra key "imageFilePath".
		intent.putExtra("imageFilePath", imageFilePath);
		context.startActivity(intent);
	}
}
