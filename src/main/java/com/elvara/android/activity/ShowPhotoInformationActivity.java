/*
 * Shows one image file whose path arrives in the "imageFilePath" intent extra, together with its
 * pixel dimensions, size in KB and last-modified time. Tapping the image toggles an info panel and
 * the share and save buttons, and showFlag records which of the two states is current. Share hands
 * the file to other apps through an ACTION_SEND intent. Save copies it into a folder on external
 * storage and asks the media scanner connection to index the copy; that connection is opened in
 * onCreate and closed in onDestroy. The decoded bitmap is kept in lastBitmap so onDestroy can
 * recycle it.
 */
package com.elvara.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.DialogUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowPhotoInformationActivity extends Activity{

	/**
	 * logcat tag
	 */
	private static final String TAG = "ShowPhotoInformation";
	private ImageView imageView_photoInformation;
	private ImageButton btn_share;
	private ImageButton btn_save;
	private ImageView imageView_bg;
	private TextView tv_resolution;
	private TextView tv_size;
	private TextView tv_date;
	private View view;
	private Bitmap lastBitmap;
	private String imagePath;
	private boolean showFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_information);
		// Both the share and save handlers and setValue read imagePath, so the extra must be
		// present; setValue builds a File from it straight away.
		imagePath = this.getIntent().getStringExtra("imageFilePath");
		setListener();
		setValue(imagePath);
		// The save handler calls scanFile on this connection, so it is connected here, before any
		// button can be shown.
		if (!mediaScannerConnection.isConnected()) {
			mediaScannerConnection.connect();
		}
	}

	/**
	 * Looks up the views and wires the handlers; the panel and both buttons start hidden, so the
	 * first tap shows them.
	 */
	private void setListener() {
		imageView_photoInformation = (ImageView) findViewById(R.id.imageview_photoinfo);
		btn_share = (ImageButton) findViewById(R.id.btn_share);
		tv_resolution = (TextView) findViewById(R.id.tv_resolution);
		tv_size = (TextView) findViewById(R.id.tv_size);
		tv_date = (TextView) findViewById(R.id.tv_date);
		imageView_bg = (ImageView) findViewById(R.id.imageview_bg);
		btn_save = (ImageButton) findViewById(R.id.save_chat_photo);
		view = findViewById(R.id.info_layout);
		view.setVisibility(View.GONE);
		btn_share.setVisibility(View.GONE);
		btn_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent imageIntent = new Intent();
				imageIntent.setType("image/*");
				imageIntent.setAction(Intent.ACTION_SEND);
				imageIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
				try {
					ShowPhotoInformationActivity.this.startActivity(imageIntent);
				} catch (ActivityNotFoundException e) {
					SU.showOwnToast(ShowPhotoInformationActivity.this, R.string.not_install_open_this_app);
				}
			}
		});
		
		btn_save.setVisibility(View.GONE);
		btn_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/**
				 * 保存聊天图片
				 */
				String storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "kktalk_photos";
				File dir = new File(storePath);
				if(!dir.exists()) {
					dir.mkdir();
				}
				
				// Naming the copy by the current time in milliseconds keeps repeated saves from
				// reusing one name.
				File saveFile = new File(storePath, System.currentTimeMillis() + ".jpg");
				try {
					saveFile.createNewFile();
					String dest = saveFile.getAbsolutePath();
					Common.copyFile(imagePath, dest);
					//把图片更新到多媒体库中，手机上更新成功后就可以浏览到图片
					mediaScannerConnection.scanFile(saveFile.getAbsolutePath(), null);					
					DialogUtil.showDefineToast(ShowPhotoInformationActivity.this, R.string.zpybcdmlx, R.drawable.wait_dialog_bg_icon);
				} catch (IOException e) {
					Log.e(TAG, "保存图片失败", e);
					DialogUtil.showDefineToast(ShowPhotoInformationActivity.this, R.string.zpbcsb, R.drawable.wait_dialog_bg_icon);
				}
			}
		});
		imageView_photoInformation.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Only ACTION_DOWN toggles, so one tap flips the state once; returning true
				// consumes the gesture, so its later MOVE and UP events also arrive here and are
				// ignored.
				if(MotionEvent.ACTION_DOWN == action){
					if(false == showFlag)
					{
						imageView_bg.setBackgroundResource(R.drawable.imageinfo_bottom2);
						imageView_bg.setVisibility(View.VISIBLE);
						view.setVisibility(View.VISIBLE);
						btn_share.setVisibility(View.VISIBLE);
						btn_save.setVisibility(View.VISIBLE);
						showFlag=true;
					}else{
						view.setVisibility(View.GONE);
						imageView_bg.getBackground().setVisible(false, false);
						imageView_bg.setVisibility(View.GONE);
						btn_share.setVisibility(View.GONE);
						btn_save.setVisibility(View.GONE);
						showFlag=false;
					}
				}
				return true;
			}
		});
	}
	private void setValue(String imageFilePath){
		File file = new File(imageFilePath);
		long timestamp = file.lastModified();
		final Date createDate = new Date(timestamp);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		String time = df.format(createDate);
		// Integer division truncates: a 1500-byte file shows as 1KB, and anything under 1024 bytes
		// shows 0KB.
		long size = file.length()/1024;
		BitmapFactory.Options opts = new BitmapFactory.Options();    
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels.
        opts.inJustDecodeBounds = true;  
        BitmapFactory.decodeFile(imageFilePath, opts);  
        int imageWidth = opts.outWidth;  
        int imageHeight = opts.outHeight;
    	
    	int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
    	int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
    	
    	// Example: a 4000x3000 image on a 1080x1920 screen gives w=3 and h=1, so w stays 3; an
    	// 800x600 image gives w=0, which becomes 1.
    	int w = imageWidth/screenWidth;
    	int h = imageHeight/screenHeight;
    	
    	if (w <= 0) {
    		// 无需缩放
    		w = 1;
    	} else if (w < h){
    		w = h;
    	}
    	tv_resolution.setText(getText(R.string.imageinfo_resolution).toString() + imageWidth +"x"+imageHeight );
    	tv_size.setText(getText(R.string.imageinfo_size).toString()+ size+"KB" );
    	tv_date.setText(getText(R.string.imageinfo_date)+time);
    	
    	opts.inJustDecodeBounds = false;  
        // inSampleSize takes effect only in the decodes that pass opts, which are the retries in
        // the two catch blocks.
        opts.inSampleSize = w;  //例如 2,则表示缩小为原图的 1/2
    	try {
        	// The first attempt decodes the whole image at full resolution.
        	lastBitmap = BitmapFactory.decodeFile(imageFilePath);
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "OOM!!", e);
			//重新加载图片
        	lastBitmap = BitmapFactory.decodeFile(imageFilePath, opts);
		} catch (Exception e) {
			Log.w(TAG, "获取大图bitmap出错", e);
			//重新加载图片
        	lastBitmap = BitmapFactory.decodeFile(imageFilePath, opts);
		}
        // decodeFile returns null when the file cannot be decoded; the image view then keeps
        // whatever the layout gave it.
        if(null != lastBitmap){
    		imageView_photoInformation.setImageBitmap(lastBitmap);
        } else {
			Log.w(TAG, "lastBitmap为null");
        }
	}
	
	/**
	 * 多媒体库连接
	 */
	private final MediaScannerConnection mediaScannerConnection = new MediaScannerConnection(ShowPhotoInformationActivity.this, new MediaScannerConnection.MediaScannerConnectionClient() {
		
		@Override
		public void onScanCompleted(String path, Uri uri) {
			Log.i(TAG, "多媒体扫描完成   path:" + path + " Uri:" + uri);
		}
		
		@Override
		public void onMediaScannerConnected() {
			Log.i(TAG, "多媒体扫描服务连接成功");
		}
	});
	
	@Override
	protected void onDestroy() {
		// Disconnects only when connected, matching the connect in onCreate.
		if (mediaScannerConnection.isConnected()) {
			mediaScannerConnection.disconnect();
		}

		// Recycling frees the bitmap's pixel memory once the activity that displayed it is being
		// destroyed.
		if(null != lastBitmap)
			lastBitmap.recycle();
		super.onDestroy();
	}
}
